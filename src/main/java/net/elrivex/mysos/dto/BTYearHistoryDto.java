/*
 * Plain holder for one entry of a yearly body-temperature history: a month string, the temperature
 * as a string, a Date and a symptom flag string. It has no parsing, validation or serialization of
 * its own.
 */
package net.elrivex.mysos.dto;

import java.util.Date;

/**
 * 体温の年間履歴
 *
 */
public class BTYearHistoryDto {

    private String month;

    // 体温
    private String bt;
    // 日付
    private Date date;

    private String symptom_flg;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getBt() {
        return bt;
    }

    public void setBt(String bt) {
        this.bt = bt;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSymptom_flg() {
        return symptom_flg;
    }

    public void setSymptom_flg(String symptom_flg) {
        this.symptom_flg = symptom_flg;
    }

}
