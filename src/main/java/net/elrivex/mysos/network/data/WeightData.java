package net.elrivex.mysos.network.data;

import java.io.Serializable;

/**
 * A weight record entered by hand (api/set_weight_man.aspx). Serializable, so all fields are
 * strings to keep the serialized form simple.
 */
public class WeightData implements Serializable {

    private static final long serialVersionUID = 5106377281196526807L;

    public String id;      // server id of the record
    public String date;    // measurement date, epoch milliseconds as text
    public String weight;  // body weight
    public String bodyfat; // body fat
    public String manual_flg;   // 1: entered by hand, 0: automatic
}
