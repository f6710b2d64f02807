/*
 * Prescription record bound by Gson, with hospital, doctor, pharmacy, date range, fee and the list
 * of medicines under the JSON key medicine.
 */
package net.elrivex.mysos.network.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PrescriptionData {

    @SerializedName("id")
    public int id;  //処方ID
    @SerializedName("hospital")
    public String hospital;  //病院名
    @SerializedName("doctor")
    public String doctor;  //主治医
    @SerializedName("department")
    public String department;  //科名
    @SerializedName("pharmacy")
    public String pharmacy;  //薬局名
    @SerializedName("pharmacist")
    public String pharmacist;  //薬剤師
    @SerializedName("date")
    public String date;  //日付
    @SerializedName("datetakestart")
    public String datetakestart;//開始日
    @SerializedName("datetakeend")
    public String datetakeend;//終了日
    /**
     * The fee is an int, so Gson needs a numeric JSON value here, and a missing key leaves it at
     * 0.
     */
    @SerializedName("medicinefee")
    public int medicinefee;//金額
    @SerializedName("content")
    public String content;  //コメント
    @SerializedName("takecomment")
    public String takecomment;  //コメント
    @SerializedName("qrflg")
    public int qrflg;//画像選別
    /**
     * Each entry of the medicine array is bound to GetMedicineData, not MedicineData.
     */
    @SerializedName("medicine")
    public List<GetMedicineData> medicineDataList;

}
