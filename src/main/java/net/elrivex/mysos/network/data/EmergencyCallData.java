package net.elrivex.mysos.network.data;

/**
 * An SOS request shown on the SOS map (Gson, "emergency_call" array): its number, status, date,
 * location text and position. An empty latitude or longitude means no position.
 */
public class EmergencyCallData {

    private String no;
    private String status;
    private String date;
    private String location;
    private String latitude;
    private String longitude;

    public String getNo() {
        return no;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
