package net.elrivex.mysos.dto;

/**
 * One input row of the checkup edit form: the item's name and code, its value and the type of
 * input it takes.
 */
public class ExaminationEdit {

    private String name;
    private String code;
    private String value;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
