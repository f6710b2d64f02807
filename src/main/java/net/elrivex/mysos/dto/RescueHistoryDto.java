/*
 * Carries one history row in private fields behind getters and setters; nothing is computed or
 * checked here. Of its ten fields, five are strings that start null, two are longs, two are
 * doubles and status is the only int, all numbers starting at 0 until set.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the rescue history list: a received SOS request (from the local rescue table) with
 * the status of the emergency call. date is the time it was registered, in milliseconds.
 */
public class RescueHistoryDto {

    /**
     * A long, the same type as Rescue.emergencycallid, so copying that value in needs no narrowing
     * cast.
     */
    private long emergencycallid;
    /**
     * An int read as 0 until set, so an unset status cannot be told apart from a stored 0.
     */
    private int status;
    private String ecode;
    private String userstatus;
    /**
     * Latitude and longitude read 0.0 when unset, which is a real point, so a caller cannot tell a
     * missing position from one at 0, 0.
     */
    private double latitude;
    private double longitude;
    /**
     * A String rather than a boolean, so compare it with equals, not ==.
     */
    private String manualcall;
    /**
     * Milliseconds can be passed straight to new java.util.Date(date); dividing by 1000 gives
     * seconds, for example 1500 becomes 1.
     */
    private long date;
    private String address;
    /**
     * Text, null until set; callers check for null before comparing it.
     */
    private String confirm;

    public long getEmergencycallid() {
        return emergencycallid;
    }

    public void setEmergencycallid(long emergencycallid) {
        this.emergencycallid = emergencycallid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEcode() {
        return ecode;
    }

    public void setEcode(String ecode) {
        this.ecode = ecode;
    }

    public String getUserstatus() {
        return userstatus;
    }

    public void setUserstatus(String userstatus) {
        this.userstatus = userstatus;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getManualcall() {
        return manualcall;
    }

    public void setManualcall(String manualcall) {
        this.manualcall = manualcall;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }
}
