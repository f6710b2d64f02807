/*
 * Keeps one prescription row in private fields exposed by getters and setters, with no checks or
 * conversions. The three ints (prescriptionId, medicineFee, qrFlg) read 0 when unset and the
 * eleven strings read null, so a partly filled object mixes 0s and nulls that callers must tell
 * apart from real values.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the local prescriptionhistory table: a prescription with its hospital, pharmacy and
 * dates of taking.
 */
public class PrescriptionHistoryDto {

    /**
     * Key of the row; an unset value is 0, which cannot be told apart from a stored 0.
     */
    private int prescriptionId;
    private String userId;
    /**
     * A date held as text; no format is checked, so readers must agree on one form with every
     * writer.
     */
    private String date;
    private String hospital;
    private String department;
    private String doctor;
    private String pharmacy;
    private String pharmacist;
    /**
     * Free text with no length limit or check here; null until set.
     */
    private String content;
    /**
     * A whole-number int, so a fractional fee cannot be held, and the largest value it can take is
     * 2147483647.
     */
    private int medicineFee;
    /**
     * Start and end of taking are independent text fields; nothing here checks that start comes
     * before end or that either is set.
     */
    private String dataTakeStart;
    private String dataTakeEnd;
    /**
     * Null until set, like the other strings; callers check before displaying or trimming it.
     */
    private String takeComment;
    /**
     * An int flag read back as 0 until set.
     */
    private int qrFlg;

    public int getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(int prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(String pharmacy) {
        this.pharmacy = pharmacy;
    }

    public String getPharmacist() {
        return pharmacist;
    }

    public void setPharmacist(String pharmacist) {
        this.pharmacist = pharmacist;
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

    public String getDataTakeStart() {
        return dataTakeStart;
    }

    public void setDataTakeStart(String dataTakeStart) {
        this.dataTakeStart = dataTakeStart;
    }

    public String getDataTakeEnd() {
        return dataTakeEnd;
    }

    public void setDataTakeEnd(String dataTakeEnd) {
        this.dataTakeEnd = dataTakeEnd;
    }

    public String getTakeComment() {
        return takeComment;
    }

    public void setTakeComment(String takeComment) {
        this.takeComment = takeComment;
    }

    public int getQrFlg() {
        return qrFlg;
    }

    public void setQrFlg(int qrFlg) {
        this.qrFlg = qrFlg;
    }
}
