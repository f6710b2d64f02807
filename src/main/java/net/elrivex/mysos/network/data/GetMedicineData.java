package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

/**
 * One medicine of the server (Gson, "medicine" array of api/get_medicine.aspx and of each
 * prescription). The keys are those api/medicine.aspx takes.
 */
public class GetMedicineData {

    @SerializedName("id")
    public int id;  //レコードID
    @SerializedName("rp")
    public int rp;  //処方番号(RP)
    @SerializedName("qrflg")
    public int qrFlg;   //QRフラグ
    /**
     * Text; empty for a medicine that belongs to no prescription.
     */
    @SerializedName("prescriptionid")
    public String prescriptionId;   //処方ID
    @SerializedName("medname")
    public String name; //医薬品名
    @SerializedName("dose")
    public String dose; //投与量
    @SerializedName("doseunit")
    public String doseUnit; //投与量単位
    @SerializedName("usage")
    public String usage;    //用法
    @SerializedName("usageinfo")
    public String usageInfo;    //用法補足
    @SerializedName("medicinecomment")
    public String medicinecomment;  //コメント(医薬品毎)
    @SerializedName("dispense")
    public String dispense; //調剤数
    @SerializedName("dispenseunit")
    public String dispenseUnit; //調剤数単位
    @SerializedName("comment")
    public String comment;  //コメント(投与日数)
    /**
     * URL of the medicine photo; callers replace it with the stored image once downloaded.
     */
    @SerializedName("url")
    public String url;  //薬情写真URL
}
