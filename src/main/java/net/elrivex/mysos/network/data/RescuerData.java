package net.elrivex.mysos.network.data;

/**
 * A rescuer shown on the SOS map (Gson, "rescuer" array): name, rescuer type, date and position.
 * An empty latitude or longitude means no position.
 */
public class RescuerData {

    private String name;
    private String type;
    private String date;
    private String latitude;
    private String longitude;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
