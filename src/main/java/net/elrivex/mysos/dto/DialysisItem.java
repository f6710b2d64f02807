package net.elrivex.mysos.dto;

import java.io.Serializable;

/**
 * One measured item of a dialysis record: its name, alignment and value. Gson reads it from the
 * items of api/get_dialysis.aspx.
 */
public class DialysisItem implements Serializable {

    private static final long serialVersionUID = 2632249265242249033L;

    private String name;
    private String alignment;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
