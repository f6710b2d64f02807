package net.elrivex.mysos.dto;

/**
 * One grade of the grading legend (Gson, "legend" array): the grade, whether it is abnormal ("1")
 * and what it means.
 */
public class Legend {

    private String grade;
    private String abnormality;
    private String description;

    public String getGrade() {
        return grade;
    }

    public String getAbonormality() {
        return abnormality;
    }

    public String getDescription() {
        return description;
    }
}
