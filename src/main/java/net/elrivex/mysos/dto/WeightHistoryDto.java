package net.elrivex.mysos.dto;

/**
 * One weight record of the day history (Gson, "weight" array): body weight (bw) and body fat (bf).
 * manual_flg is "1" for a record entered by hand.
 */
public class WeightHistoryDto {

    private String id;
    private String date;
    private String bw;
    private String bf;
    private String manual_flg;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getBw() {
        return bw;
    }

    public String getBf() {
        return bf;
    }

    public String getManual_flg() {
        return manual_flg;
    }
}
