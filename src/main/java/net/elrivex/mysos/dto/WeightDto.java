package net.elrivex.mysos.dto;

import java.util.ArrayList;

/**
 * Body of api/set_weight.aspx: the weight measurements, written by Gson as {"weight":[...]}.
 */
public class WeightDto {

    private ArrayList<WeightItem> weight;

    public void setWeight(ArrayList<WeightItem> weight) {
        this.weight = weight;
    }
}
