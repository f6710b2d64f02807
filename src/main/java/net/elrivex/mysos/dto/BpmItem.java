package net.elrivex.mysos.dto;

/**
 * One blood pressure measurement sent in the body of api/set_bp_measure.aspx (inside
 * {"bp":[...]}).
 */
public class BpmItem {

    private String date;
    private String high;
    private String low;

    public void setDate(String date) {
        this.date = date;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public void setLow(String low) {
        this.low = low;
    }
}
