/*
 * Holds one prescription: where and by whom it was issued and dispensed, the dispensing fee, the
 * intake period and memo, ids, and its list of MedicineItem entries. The constructor uses init to
 * fill every string with an empty value, the fee and ids with 0, and the medicine list with a new
 * empty list. The setters for hospital, department, doctor, pharmacy, pharmacist, intake dates and
 * memo notify bound layouts. clone gives a copy for editing, and checkObject tells whether that
 * copy differs from the original in its header fields.
 */
package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrescriptionItem extends BaseObservable implements Serializable, Cloneable {

    /**
     * An explicit value keeps the serialization stream id stable across recompiles.
     */
    private static final long serialVersionUID = -5690856228832906762L;

    private int viewType;
    private String userId;
    private String prescriptionDate;    // 処方箋日付

    private String hospital;            // 医療機関名

    private String department;          // 診療科

    private String doctor;              // 処方医師名

    private String pharmacy;            // 調剤薬局

    private String pharmacist;          // 薬剤師

    private String content;             // 処方情報

    private int medicineFee;            // 調剤料

    private String dataTakeStart;       // 服用開始日

    private String dataTakeEnd;         // 服用終了日

    private String takecomment;         // 服用メモ

    private int qrFlg;
    private int prescriptionId;
    /**
     * Held by reference; setMedicineList stores the given list as is.
     */
    private List<MedicineItem> medicineList;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrescriptionDate() {
        return prescriptionDate;
    }

    public void setPrescriptionDate(String prescriptionDate) {
        this.prescriptionDate = prescriptionDate;
    }

    @Bindable
    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {

        this.hospital = hospital;
        // binding id of hospital
        notifyPropertyChanged(11);
    }

    @Bindable
    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {

        this.department = department;
        // binding id of department
        notifyPropertyChanged(6);
    }

    @Bindable
    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {

        this.doctor = doctor;
        // binding id of doctor
        notifyPropertyChanged(8);
    }

    @Bindable
    public String getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(String pharmacy) {

        this.pharmacy = pharmacy;
        // binding id of pharmacy
        notifyPropertyChanged(23);
    }

    @Bindable
    public String getPharmacist() {
        return pharmacist;
    }

    public void setPharmacist(String pharmacist) {

        this.pharmacist = pharmacist;
        // binding id of pharmacist
        notifyPropertyChanged(22);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMedicineFee() {
        return medicineFee;
    }

    public void setMedicineFee(int medicineFee) {
        this.medicineFee = medicineFee;
    }

    @Bindable
    public String getDataTakeStart() {
        return dataTakeStart;
    }

    public void setDataTakeStart(String dataTakeStart) {

        this.dataTakeStart = dataTakeStart;
        // binding id of dataTakeStart
        notifyPropertyChanged(5);
    }

    @Bindable
    public String getDataTakeEnd() {
        return dataTakeEnd;
    }

    public void setDataTakeEnd(String dataTakeEnd) {

        this.dataTakeEnd = dataTakeEnd;
        // binding id of dataTakeEnd
        notifyPropertyChanged(4);
    }

    @Bindable
    public String getTakecomment() {
        return takecomment;
    }

    public void setTakecomment(String takecomment) {

        this.takecomment = takecomment;
        // binding id of takecomment
        notifyPropertyChanged(31);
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

    public List<MedicineItem> getMedicineList() {
        return medicineList;
    }

    public void setMedicineList(List<MedicineItem> medicineList) {
        this.medicineList = medicineList;
    }

    @Override
    public PrescriptionItem clone() throws AssertionError {
        try {
            // super.clone copies every field; the setters reassign the same values, and the bound
            // ones fire change notices on the copy. The medicine list is shared, so changes to its
            // membership or entries through either object are seen by both.
            PrescriptionItem clonePrescriptionItem = (PrescriptionItem) super.clone();
            clonePrescriptionItem.setViewType(viewType);
            clonePrescriptionItem.setUserId(userId);
            clonePrescriptionItem.setPrescriptionDate(prescriptionDate);
            clonePrescriptionItem.setHospital(hospital);
            clonePrescriptionItem.setDepartment(department);
            clonePrescriptionItem.setDoctor(doctor);
            clonePrescriptionItem.setPharmacy(pharmacy);
            clonePrescriptionItem.setPharmacist(pharmacist);
            clonePrescriptionItem.setContent(content);
            clonePrescriptionItem.setMedicineFee(medicineFee);
            clonePrescriptionItem.setDataTakeStart(dataTakeStart);
            clonePrescriptionItem.setDataTakeEnd(dataTakeEnd);
            clonePrescriptionItem.setTakecomment(takecomment);
            clonePrescriptionItem.setQrFlg(qrFlg);
            clonePrescriptionItem.setPrescriptionId(prescriptionId);
            clonePrescriptionItem.setMedicineList(medicineList);

            return clonePrescriptionItem;

        } catch (CloneNotSupportedException e) {

            // Cannot be reached because the class implements Cloneable.
            throw new AssertionError();
        }
    }

    /**
     * Returns true if either argument is null. Otherwise it returns false at the first difference
     * among date, hospital, department, doctor, pharmacy, pharmacist, content, fee and intake
     * start and end, then returns the memo comparison. userId, viewType, qrFlg, prescriptionId and
     * the medicine list are not compared here.
     */
    public static boolean checkObject(PrescriptionItem prescriptionItemOriginal, PrescriptionItem prescriptionItemChange) {

        if (prescriptionItemOriginal != null && prescriptionItemChange != null) {

            if (!Objects.deepEquals(prescriptionItemOriginal.getPrescriptionDate(), prescriptionItemChange.getPrescriptionDate()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getHospital(), prescriptionItemChange.getHospital()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getDepartment(), prescriptionItemChange.getDepartment()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getDoctor(), prescriptionItemChange.getDoctor()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getPharmacy(), prescriptionItemChange.getPharmacy()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getPharmacist(), prescriptionItemChange.getPharmacist()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getContent(), prescriptionItemChange.getContent()))
                return false;

            // The int fees are boxed to Integer and compared with equals, so equal amounts match:
            // 500 and 500 give true even outside the small-integer cache.
            if (!Objects.deepEquals(prescriptionItemOriginal.getMedicineFee(), prescriptionItemChange.getMedicineFee()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getDataTakeStart(), prescriptionItemChange.getDataTakeStart()))
                return false;

            if (!Objects.deepEquals(prescriptionItemOriginal.getDataTakeEnd(), prescriptionItemChange.getDataTakeEnd()))
                return false;

            // The last check decides the result directly; two null memos count as equal.
            return Objects.deepEquals(prescriptionItemOriginal.getTakecomment(), prescriptionItemChange.getTakecomment());
        }

        return true;
    }

    /**
     * Private and run only by the constructor; direct assignment means no property change fires.
     * viewType defaults to 1 here, unlike the 0 used in MedicineItem and PictureInfoItem.
     */
    private void init() {

        viewType = 1;
        userId = "";
        prescriptionDate = "";
        hospital = "";
        department = "";
        doctor = "";
        pharmacy = "";
        pharmacist = "";
        content = "";
        medicineFee = 0;
        dataTakeStart = "";
        dataTakeEnd = "";
        takecomment = "";
        qrFlg = 0;
        prescriptionId = 0;
        medicineList = new ArrayList<>();
    }

    public PrescriptionItem() {

        init();
    }
}
