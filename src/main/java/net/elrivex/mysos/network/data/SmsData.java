package net.elrivex.mysos.network.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An SMS to send after an SOS request: the phone numbers to send it to and its text. Serializable,
 * so it can travel in the result Bundle of the emergency call dialog.
 */
public class SmsData implements Serializable {

    private static final long serialVersionUID = -2040751381716391536L;

    private final ArrayList<String> phoneList;
    private final String smsMessage;

    public SmsData(ArrayList<String> phoneList, String smsMessage) {
        this.phoneList = phoneList;
        this.smsMessage = smsMessage;
    }

    public ArrayList<String> getPhoneList() {
        return phoneList;
    }

    public String getSmsMessage() {
        return smsMessage;
    }
}
