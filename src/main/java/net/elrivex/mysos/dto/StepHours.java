package net.elrivex.mysos.dto;

/**
 * The steps of one hour of the day (Gson, "hours" array).
 */
public class StepHours {

    private String step;

    public String getStep() {
        return step;
    }
}
