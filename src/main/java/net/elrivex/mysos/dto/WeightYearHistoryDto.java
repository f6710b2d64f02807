package net.elrivex.mysos.dto;

import java.util.Date;

/**
 * One month of the yearly weight history (Gson, "weight" array). The caller sets the date from the
 * month.
 */
public class WeightYearHistoryDto {

    private String month;
    private String bw;
    private String bf;
    /** Set by the caller; Gson neither reads nor writes it. */
    private transient Date date;

    public String getMonth() {
        return month;
    }

    public String getBw() {
        return bw;
    }

    public String getBf() {
        return bf;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
