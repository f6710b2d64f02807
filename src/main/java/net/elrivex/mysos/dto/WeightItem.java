package net.elrivex.mysos.dto;

/**
 * One weight measurement sent in the body of api/set_weight.aspx; date is yyyy-MM-dd HH:mm.
 */
public class WeightItem {

    private String date;
    private String weight;

    public void setDate(String date) {
        this.date = date;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
