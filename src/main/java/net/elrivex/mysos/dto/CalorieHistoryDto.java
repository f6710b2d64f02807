package net.elrivex.mysos.dto;

/**
 * The calories of one day (Gson, "calories" array); date is yyyy-MM-dd.
 */
public class CalorieHistoryDto {

    private String date;
    private String calorie;

    public String getDate() {
        return date;
    }

    public String getCalorie() {
        return calorie;
    }
}
