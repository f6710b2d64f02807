package net.elrivex.mysos.network.data;

/**
 * A rescuer type of the SOS map (Gson, "rescuer_type" array) and the file name of its marker icon.
 */
public class RescuerTypeData {

    private String type;
    private String file;

    public String getType() {
        return type;
    }

    public String getFile() {
        return file;
    }
}
