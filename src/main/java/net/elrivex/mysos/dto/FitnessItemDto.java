package net.elrivex.mysos.dto;

/**
 * The steps (and calories) of one day, sent in the body of api/set_step.aspx; date is yyyy-MM-dd.
 */
public class FitnessItemDto {

    private String date;
    private String step;
    private String calorie;

    public void setDate(String date) {
        this.date = date;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }
}
