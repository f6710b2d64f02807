/*
 * Tenant record with a name and an emergency contact, both kept as strings and filled from a
 * JSONObject.
 */
package net.elrivex.mysos.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * テナント情報
 *
 */
public class TenantDto {
    //テナント名
    private String name;
    //緊急連絡先
    private String emergencycontact;

    /**
     * Both keys are required: a missing key makes get throw JSONException. A null obj leaves both
     * fields null, and a JSON null value becomes the text "null".
     */
    public TenantDto(JSONObject obj) throws JSONException {
        if (obj != null) {
            setName(obj.get("name").toString());
            setEmergencycontact(obj.get("emergencycontact").toString());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmergencycontact() {
        return emergencycontact;
    }

    public void setEmergencycontact(String emergencycontact) {
        this.emergencycontact = emergencycontact;
    }
}
