package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;

import java.io.Serializable;

/**
 * Row model of a select list: an item name and whether it is checked (viewType 1 is a row).
 * Serializable, so the list and the chosen item travel between screens.
 */
public class SelectItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = -2704730620743601821L;

    private int viewType;
    private String itemName;
    private boolean checked;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
