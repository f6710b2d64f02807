/*
 * Primary doctor record using the same JSON keys as GetPrimaryDoctorData, but with different field
 * names and no date field.
 */
package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

public class SetPrimaryDoctorData {

    /**
     * Written and read under the JSON key id.
     */
    @SerializedName("id")
    public int primaryDoctorId;  //レコードID
    @SerializedName("institute")
    public String instituteName;  //病院・医院名
    @SerializedName("docname")
    public String docName;  //ドクター名
    @SerializedName("address")
    public String address;  //病院・医院住所
    @SerializedName("tel")
    public String tel;  //電話番号
    @SerializedName("dept")
    public String deptName;  //診療科
    @SerializedName("docMsg")
    public String docMsg;  //ドクターメッセージ
}
