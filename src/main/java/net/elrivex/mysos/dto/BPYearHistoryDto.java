package net.elrivex.mysos.dto;

import java.util.Date;

/**
 * One month of the yearly blood pressure history (Gson, "bp" array). The caller sets the date
 * from the month.
 */
public class BPYearHistoryDto {

    private String month;
    private String high;
    private String low;
    private String hr;
    /** Set by the caller; Gson neither reads nor writes it. */
    private transient Date date;

    public String getMonth() {
        return month;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getHr() {
        return hr;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
