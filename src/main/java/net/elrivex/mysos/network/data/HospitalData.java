/*
 * Hospital record with id, name, department and registration date, all strings bound to JSON keys
 * of the same names.
 */
package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

public class HospitalData {

    @SerializedName("id")
    public String id;//	データベースのID
    @SerializedName("hospital")
    public String hospital;//　病院名
    @SerializedName("department")
    public String department;//  診療科
    @SerializedName("date")
    public String date;  //登録日

}
