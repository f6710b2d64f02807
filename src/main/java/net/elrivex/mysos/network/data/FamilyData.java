/*
 * Serializable family member profile in which Gson binds each field to the JSON key named in its
 * @SerializedName annotation.
 */
package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FamilyData implements Serializable {

    /**
     * A fixed serialVersionUID lets Java-serialized instances be read back as long as the class
     * shape stays compatible.
     */
    private static final long serialVersionUID = -5066027220462618038L;

    /**
     * The three id fields start as the string "0" and the text fields as empty strings, so a newly
     * built record has no null fields when serialized.
     */
    @SerializedName("id")
    public String id = "0";        //データベースID(=無くても)
    @SerializedName("user_id")
    public String user_id = "0";   //家族のユーザーID(検索したい場合)
    @SerializedName("team_id")
    public String team_id = "0";   //家族共有用のチームID(=無くても)
    @SerializedName("lastname")
    public String lastname = "";   //苗字
    @SerializedName("firstname")
    public String firstname = "";  //名前
    @SerializedName("lastkana")
    public String lastkana = "";   //苗字(ふりかな)
    @SerializedName("firstkana")
    public String firstkana = "";  //名前(ふりかな)
    @SerializedName("sex")
    public String sex = "";        //性別
    @SerializedName("birthdate")
    public String birthdate = "";  //生年月日
    @SerializedName("bloodtype")
    public String bloodtype = "";  //血液型(ABO式)
    @SerializedName("height")
    public String height = "";     //身長
    @SerializedName("weight")
    public String weight = "";     //体重
    @SerializedName("note")
    public String note = "";       //主治医や持病など　
    /**
     * The child flag is a string holding "1" or "0", not a boolean, so compare it as text.
     */
    @SerializedName("child_flg")
    public String child_flg = "";  //1:子供であること　0:子供でないこと
    @SerializedName("url")
    public String url = "";        //アイコンのurl(= 無くても)

}
