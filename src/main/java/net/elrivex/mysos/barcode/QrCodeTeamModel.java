/*
 * Holds the JSON payload of a team QR code for Gson: each public field is bound by @SerializedName
 * to the exact key shown, and keys missing from the JSON leave the field null. It repeats the keys
 * of QrCodeModel and adds person details; every value, including Sex and BirthDate, is kept as a
 * raw string with no parsing or checking.
 */
package net.elrivex.mysos.barcode;

import com.google.gson.annotations.SerializedName;

/**
 *  チーム用QRコードモデル
 */
public class QrCodeTeamModel {

    @SerializedName(value = "ServiceType")
    public String serviceType;

    @SerializedName(value = "TeamId")
    public String teamId;

    @SerializedName(value = "CustomerId")
    public String customerId;

    @SerializedName(value = "LastName")
    public String lastName;

    @SerializedName(value = "FirstName")
    public String firstName;

    @SerializedName(value = "Sex")
    public String sex;

    @SerializedName(value = "BirthDate")
    public String birthDate;

    @SerializedName(value = "LastNameKana")
    public String lastNameKana;

    @SerializedName(value = "FirstNameKana")
    public String firstNameKana;

    @SerializedName(value = "Mobile")
    public String mobile;

    @SerializedName(value = "Id1")
    public String id1;

    @SerializedName(value = "Id2")
    public String id2;

    @SerializedName(value = "Pass")
    public String pass;

    @SerializedName(value = "OfficeCode")
    public String officeCode;

    /**
     * These two keys are lower-case while the fields are camel-case; the JSON key comes from the
     * annotation, so renaming the field does not change what is read.
     */
    @SerializedName(value = "checkcode")
    public String checkCode;

    @SerializedName(value = "agreeflg")
    public String agreeFlg;
}
