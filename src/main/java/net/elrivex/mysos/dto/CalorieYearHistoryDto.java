package net.elrivex.mysos.dto;

import java.util.Calendar;

/**
 * The calories of one month (Gson, "calories" array). The caller sets the date from the month.
 */
public class CalorieYearHistoryDto {

    private String month;
    private String calorie;
    /** Set by the caller; Gson neither reads nor writes it. */
    private transient Calendar date;

    public String getMonth() {
        return month;
    }

    public String getCalorie() {
        return calorie;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
