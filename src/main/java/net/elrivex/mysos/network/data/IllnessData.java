package net.elrivex.mysos.network.data;

/**
 * An illness of the user on the server (Gson, "illness" array); sent to api/illness.aspx as illid,
 * illname and illType.
 */
public class IllnessData {

    public String id;   //病気ID
    public String type; //病気の種類(ジャンル)
    public String name; //病名
}
