package net.elrivex.mysos.dto;

/**
 * One body temperature record of api/get_bodytemperature.aspx (Gson, "bt" array). manual_flg is
 * "1" for a record entered by hand.
 */
public class BTHistoryDto {

    private String id;
    private String date;
    private String temperature;
    private String symptom;
    private String symptom_flg;
    private String manual_flg;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getSymptom() {
        return symptom;
    }

    public String getSymptom_flg() {
        return symptom_flg;
    }

    public String getManual_flg() {
        return manual_flg;
    }
}
