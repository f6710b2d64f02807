package net.elrivex.mysos.dto;

import java.util.Calendar;

/**
 * The steps of one month (Gson, "steps" array). The caller sets the date from the month.
 */
public class StepYearHistoryDto {

    private String month;
    private String step;
    /** Set by the caller; Gson neither reads nor writes it. */
    private transient Calendar date;

    public String getMonth() {
        return month;
    }

    public String getStep() {
        return step;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
