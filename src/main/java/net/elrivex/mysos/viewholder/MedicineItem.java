/*
 * Holds one medicine entry of a prescription: ids, dose, usage, dispense and comment text, plus an
 * image string and a link flag. The constructor fills every field with empty or zero values
 * through init, so comparisons start from non-null strings. clone gives a field-by-field copy for
 * editing, and checkObject compares an edited copy with the original over the editable text
 * fields. Only the medicine name is observable for data binding.
 */
package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;
import java.util.Objects;

public class MedicineItem extends BaseObservable implements Serializable, Cloneable {

    /**
     * An explicit value keeps the serialization stream id stable across recompiles.
     */
    private static final long serialVersionUID = -2816256417289147698L;

    private int viewType;
    private String medicineType;
    private String userId;
    private int id;
    private int qrFlg;
    private int prescriptionId;
    private int rp;

    private String medicineName;

    private String dose;
    private String doseUnit;
    private String usage;
    private String usageInfo;
    private String medicinecomment;
    private String dispense;
    private String dispenseUnit;
    private String comment;

    //薬画像
    private String imageData;
    private boolean isLink;  //画像リンクしたかのチェック


    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getMedicineType() {
        return medicineType;
    }

    public void setMedicineType(String medicineType) {
        this.medicineType = medicineType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQrFlg() {
        return qrFlg;
    }

    public void setQrFlg(int qrFlg) {
        this.qrFlg = qrFlg;
    }

    public int getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(int prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public int getRp() {
        return rp;
    }

    public void setRp(int rp) {
        this.rp = rp;
    }

    @Bindable
    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {

        this.medicineName = medicineName;
        // binding id of medicineName
        notifyPropertyChanged(20);
    }

    public String getDose() {
        return dose;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getUsageInfo() {
        return usageInfo;
    }

    public void setUsageInfo(String usageInfo) {
        this.usageInfo = usageInfo;
    }


    public String getMedicinecomment() {
        return medicinecomment;
    }

    public void setMedicinecomment(String medicinecomment) {
        this.medicinecomment = medicinecomment;
    }

    public String getDispense() {
        return dispense;
    }

    public void setDispense(String dispense) {
        this.dispense = dispense;
    }

    public String getDispenseUnit() {
        return dispenseUnit;
    }

    public void setDispenseUnit(String dispenseUnit) {
        this.dispenseUnit = dispenseUnit;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public boolean isLink() {
        return isLink;
    }

    public void setLink(boolean link) {
        isLink = link;
    }

    /**
     * Public, so it also resets an existing item. Fields are assigned directly, so unlike
     * setMedicineName it fires no property change for the name.
     */
    public void init() {

        viewType = 0;
        medicineType = "";
        userId = "";
        id = 0;
        qrFlg = 0;
        prescriptionId = 0;
        rp = 0;

        medicineName = "";
        dose = "";
        doseUnit = "";

        usage = "";
        usageInfo = "";
        medicinecomment = "";
        dispense = "";
        dispenseUnit = "";
        comment = "";
        imageData = "";
        isLink = false;
    }

    public MedicineItem() {

        init();
    }

    @Override
    public MedicineItem clone() throws AssertionError {
        try {
            MedicineItem cloneMedicineItem = (MedicineItem) super.clone();
            cloneMedicineItem.setViewType(viewType);
            cloneMedicineItem.setMedicineType(medicineType);
            cloneMedicineItem.setUserId(userId);
            cloneMedicineItem.setId(id);
            cloneMedicineItem.setQrFlg(qrFlg);
            cloneMedicineItem.setPrescriptionId(prescriptionId);
            cloneMedicineItem.setMedicineName(medicineName);
            cloneMedicineItem.setDose(dose);
            cloneMedicineItem.setDoseUnit(doseUnit);
            cloneMedicineItem.setUsage(usage);
            cloneMedicineItem.setUsageInfo(usageInfo);
            cloneMedicineItem.setMedicinecomment(medicinecomment);
            cloneMedicineItem.setDispense(dispense);
            cloneMedicineItem.setDispenseUnit(dispenseUnit);
            cloneMedicineItem.setComment(comment);
            cloneMedicineItem.setImageData(imageData);
            cloneMedicineItem.setLink(isLink);
            return cloneMedicineItem;

        } catch (CloneNotSupportedException e) {

            // Cannot be reached because the class implements Cloneable; the AssertionError marks
            // that case.
            throw new AssertionError();
        }
    }

    /**
     * Returns true without comparing if either argument is null. Otherwise it returns false at the
     * first differing field among name, dose, dose unit, usage, usage info, medicine comment,
     * dispense, dispense unit and comment, and Objects.deepEquals treats two nulls as equal.
     * viewType, the ids, qrFlg, rp, the image and the link flag do not affect the result.
     */
    public static boolean checkObject(MedicineItem medicineItemOriginal, MedicineItem medicineItemChange, boolean isDeviation) {

        if (medicineItemOriginal != null && medicineItemChange != null) {

            if (!Objects.deepEquals(medicineItemOriginal.getMedicineName(), medicineItemChange.getMedicineName())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getDose(), medicineItemChange.getDose())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getDoseUnit(), medicineItemChange.getDoseUnit())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getUsage(), medicineItemChange.getUsage())) return false;

            if (!Objects.deepEquals(medicineItemOriginal.getUsageInfo(), medicineItemChange.getUsageInfo())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getMedicinecomment(), medicineItemChange.getMedicinecomment())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getDispense(), medicineItemChange.getDispense())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getDispenseUnit(), medicineItemChange.getDispenseUnit())) return false;
            if (!Objects.deepEquals(medicineItemOriginal.getComment(), medicineItemChange.getComment())) return false;

            // Identical items give true when isDeviation is false and false when it is true; a
            // differing dose gives false either way.
            return !isDeviation;
        }

        return true;
    }
}
