package net.elrivex.mysos.dto;

/**
 * One data source choice of a health category: its title, type, whether it is chosen and whether
 * it is shown in the group of sources.
 */
public class HealthAppSetting {

    private String title;
    private String type;
    private boolean check;
    private boolean group;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
