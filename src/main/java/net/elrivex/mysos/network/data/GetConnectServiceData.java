package net.elrivex.mysos.network.data;

/**
 * One connection to a medical service (Gson, "connectservice" array): the institution, the
 * service type (see barcode.ServiceType), the date of consent and the text consented to.
 */
public class GetConnectServiceData {

    public String id;
    public String date;
    public String type;
    public String name;
    public String agreeText;
}
