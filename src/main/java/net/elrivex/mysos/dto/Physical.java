/*
 * Holder for a step total kept as a string, a list of StepHours entries and a sign-in URL string;
 * it only stores and returns these references.
 */
package net.elrivex.mysos.dto;

import java.util.ArrayList;

public class Physical {

    private String steps;

    private ArrayList<StepHours> hours;

    private String signin_url;

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public ArrayList<StepHours> getHours() {
        return hours;
    }

    public void setHours(ArrayList<StepHours> hours) {
        this.hours = hours;
    }

    public String getSignin_url() {
        return signin_url;
    }

    public void setSignin_url(String signin_url) {
        this.signin_url = signin_url;
    }
}
