package net.elrivex.mysos.network.data;

/**
 * The "clinicinfo" object of the clinic register reply (Gson): the clinic's name, address and
 * phone, whether it offers itself as primary doctor ("1") and whether it does dialysis.
 */
public class ClinicRegisterData {

    public String name;
    public String address;
    public String tel;
    public String primaryFlg;
    public String dialysisFlg;
}
