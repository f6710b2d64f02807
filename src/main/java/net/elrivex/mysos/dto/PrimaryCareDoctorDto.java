/*
 * Holds one doctor row as private fields, each with a getter and setter and no other behaviour.
 * The strings start null and primaryDoctorId starts 0, so an object is only complete once every
 * setter the caller needs has run.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the local primaryCareDoctor table: a primary care doctor of the user.
 */
public class PrimaryCareDoctorDto {

    /**
     * Row key; 0 until set, which cannot be told apart from a stored 0.
     */
    private int primaryDoctorId;
    private String userId;
    private String instituteName;
    private String department;
    private String doctorName;
    private String address;
    /**
     * Kept as text so leading zeros and separators survive; as a number, "0312" would become 312.
     */
    private String tel;
    /**
     * Free text, null until set; nothing here limits its length.
     */
    private String message;

    public int getPrimaryDoctorId() {
        return primaryDoctorId;
    }

    public void setPrimaryDoctorId(int primaryDoctorId) {
        this.primaryDoctorId = primaryDoctorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInstituteName() {
        return instituteName;
    }

    public void setInstituteName(String instituteName) {
        this.instituteName = instituteName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
