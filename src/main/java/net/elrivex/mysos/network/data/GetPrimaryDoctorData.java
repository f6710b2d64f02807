/*
 * Primary doctor record read through Gson, which maps short JSON keys such as institute, docname,
 * dept and docMsg onto longer field names.
 */
package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

public class GetPrimaryDoctorData {

    @SerializedName("id")
    public int id;  //レコードID
    /**
     * Only the annotation ties this field to the JSON key institute, so the field can be renamed
     * but the annotation must stay.
     */
    @SerializedName("institute")
    public String institueName;  //病院・医院名
    @SerializedName("docname")
    public String doctorName;  //ドクター名
    @SerializedName("address")
    public String address;  //病院・医院住所
    @SerializedName("tel")
    public String tel;  //電話番号
    @SerializedName("dept")
    public String department;  //診療科
    @SerializedName("docMsg")
    public String message;  //主治医メッセージ
    @SerializedName("date")
    public String date;  //登録日
}
