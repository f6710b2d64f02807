package net.elrivex.mysos.dto;

/**
 * One blood pressure record of the day history (Gson, "bp" array): high and low pressure and heart
 * rate. manual_flg is "1" for a record entered by hand.
 */
public class BPHistoryDto {

    private String id;
    private String date;
    private String high;
    private String low;
    private String hr;
    private String manual_flg;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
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

    public String getManual_flg() {
        return manual_flg;
    }
}
