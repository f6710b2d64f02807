package net.elrivex.mysos.dto;

/**
 * One checkup of the checkup list: clinic, course name, date and the age at the checkup.
 */
public class ExaminationResult {

    private String clinic;
    private String name;
    private String date;
    private String age;

    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
