/*
 * Plain holder for a clinic link request: public fields with no logic, which callers fill and read
 * directly.
 */
package net.elrivex.mysos.barcode;

/**
 * クリニック連携要求
 */
public class QrCodeClinicModel {

    /**
     * クリニックID
     */
    public int clinicid;

    /**
     * 患者コード
     */
    public String patientcode;

    /**
     * クリニック名
     */
    public String clinicname;

    /**
     * 照合キー
     */
    public String keycode;

    public String checkcode;

    /**
     * 同意状態
     */
    public String agreeflg;

}
