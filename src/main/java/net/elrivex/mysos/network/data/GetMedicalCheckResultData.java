package net.elrivex.mysos.network.data;

/**
 * The medical check result: up to five compressed pictures (Base64 text) with a comment each. Sent
 * to and read from api/medical_check_result.aspx and api/get_medical_check_result.aspx.
 */
public class GetMedicalCheckResultData {

    public String compressionImage1;
    public String comment1;
    public String compressionImage2;
    public String comment2;
    public String compressionImage3;
    public String comment3;
    public String compressionImage4;
    public String comment4;
    public String compressionImage5;
    public String comment5;
}
