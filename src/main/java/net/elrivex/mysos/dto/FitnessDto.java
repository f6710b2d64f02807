package net.elrivex.mysos.dto;

import java.util.ArrayList;

/**
 * Body of api/set_step.aspx: the daily steps, written by Gson as {"steps":[...]}.
 */
public class FitnessDto {

    private ArrayList<FitnessItemDto> steps;

    public void setSteps(ArrayList<FitnessItemDto> steps) {
        this.steps = steps;
    }
}
