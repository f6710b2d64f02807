/*
 * Carries one medicine row in private fields behind getters and setters, with no logic of its own.
 * The strings default to null and the four ints (id, qrFlg, prescriptionId, rp) default to 0, so a
 * partly filled object reports 0 for each number it was never given.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the local medicine table: a prescribed (prescription id set) or over-the-counter
 * (prescription id 0) medicine.
 */
public class MedicineDto {

    private String userId;
    private int id;
    /**
     * An int flag with no default, read back as 0 until set.
     */
    private int qrFlg;
    /**
     * Left unset, this reads 0, the same value an over-the-counter row holds, so a prescribed
     * medicine must always have it set explicitly.
     */
    private int prescriptionId;
    private int rp;
    private String medicineName;
    /**
     * Amount and unit are held apart as text; nothing here parses dose as a number or checks that
     * a unit goes with it.
     */
    private String dose;
    private String doseUnit;
    private String usage;
    private String usageInfo;
    /**
     * medicinecomment and comment are two separate fields read by getMedicinecomment and
     * getComment, so copying a row must carry both.
     */
    private String medicinecomment;
    /**
     * Same pattern as dose: the quantity and its unit are two independent strings, neither
     * checked.
     */
    private String dispense;
    private String dispenseUnit;
    private String comment;
    /**
     * Held as a String, so any image content must already be encoded as text by whoever sets it.
     */
    private String imageData;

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

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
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
}
