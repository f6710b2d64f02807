/*
 * A plain mutable holder: each setter stores its argument as given, with no check, trim or
 * conversion, and each getter returns that stored value unchanged.
 */
package net.elrivex.mysos.network.data;

/**
 * Parameters of the app start-up requests (api/app_init_first.aspx and api/app_init.aspx), and
 * whether the request shows its progress dialog.
 */
public class AppInitData {

    /**
     * Every String field stays null until its setter is called, and the setters also accept null
     * or empty strings, so code reading these values must allow for null.
     */
    private String lang;
    private String brand;
    private String model;
    private String regId;
    private String verNo;
    private String countrycode;
    private String soundname;
    private String forme;
    /**
     * Stays false unless setProgressSw(true) is called.
     */
    private boolean progressSw;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getVerNo() {
        return verNo;
    }

    public void setVerNo(String verNo) {
        this.verNo = verNo;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getSoundname() {
        return soundname;
    }

    public void setSoundname(String soundname) {
        this.soundname = soundname;
    }

    public String getForme() {
        return forme;
    }

    public void setForme(String forme) {
        this.forme = forme;
    }

    /**
     * Uses a get prefix rather than is, so any code that looks this flag up by name must use
     * getProgressSw.
     */
    public boolean getProgressSw() {
        return progressSw;
    }

    public void setProgressSw(boolean progressSw) {
        this.progressSw = progressSw;
    }
}
