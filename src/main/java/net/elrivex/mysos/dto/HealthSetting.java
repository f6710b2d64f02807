package net.elrivex.mysos.dto;

/**
 * One health category row of the settings: its index (0 steps or body temperature, 1 blood
 * pressure, 2 weight) and the type of its data source.
 */
public class HealthSetting {

    private String type;
    private int index;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
