/*
 * Holds the JSON payload of a QR code for Gson, which binds each public field to the exact key
 * named in its @SerializedName. Keys are matched case-sensitively, and keys missing from the JSON
 * leave the field null.
 */
package net.elrivex.mysos.barcode;

import com.google.gson.annotations.SerializedName;

/**
 * QRコードモデル
 * {"ServiceType" : "XXX", "Id1" : "ID1", "Id2" : "ID2", "Pass" : "PASS"}
 * ServiceTypeは連携種別
 * Passはパスワード
 */
public class QrCodeModel {

   /**
    * The annotation value, not the field name, is the JSON key, so renaming a field keeps the wire
    * format while changing the value breaks it.
    */
   @SerializedName(value = "ServiceType")
    public String serviceType;

    @SerializedName(value = "Id1")
    public String id1;

    @SerializedName(value = "Id2")
    public String id2;

    @SerializedName(value = "Pass")
    public String pass;

    @SerializedName(value = "OfficeCode")
    public String officecode;

    @SerializedName(value = "checkcode")
    public String checkcode;

    @SerializedName(value = "agreeflg")
    public String agreeflg;

}
