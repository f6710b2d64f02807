package net.elrivex.mysos.dto;

/**
 * The steps of one day (Gson, "steps" array); date is yyyy-MM-dd.
 */
public class StepHistoryDto {

    private String date;
    private String step;

    public String getDate() {
        return date;
    }

    public String getStep() {
        return step;
    }
}
