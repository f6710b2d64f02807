package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

public class MedicineData {

    @SerializedName("id")
    public int id;  //レコードID
    public int prescriptionId;//	処方ID
    public String name;//　医薬品名
    public String imageData;//  薬情写真データ
    public String usage;  //用法
    public String usageInfo;  //用法補足
    public String dose;   //投与量
    public String doseUnit;   //投与量単位
    public String dispense;   //調剤数
    public String dispenseUnit;   //調剤数単位
    public String comment;   //コメント(投与日数)
    public String medicinecomment;   //コメント(医薬品毎)
}
