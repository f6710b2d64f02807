package net.elrivex.mysos.dto;

/**
 * The grade of one checkup item in the overall grading (Gson, "grading" array).
 */
public class Grading {

    private String item;
    private String grade;

    public String getItem() {
        return item;
    }

    public String getGrade() {
        return grade;
    }
}
