package net.elrivex.mysos.network.data;

import java.io.Serializable;

/**
 * A blood pressure record entered by hand (api/set_bp_measure_man.aspx). Serializable, so all
 * fields are strings to keep the serialized form simple.
 */
public class BloodPressureData implements Serializable {

    private static final long serialVersionUID = -3371952461787027456L;

    public String id;   // server id of the record
    public String date; // measurement date
    public String high; // systolic pressure
    public String low;  // diastolic pressure
    public String hr;   // heart rate
    public String manual_flg;   // 1: entered by hand, 0: automatic
}
