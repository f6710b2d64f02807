package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;

import java.io.Serializable;

/**
 * Row model of a single-choice list: the item text and whether it is the chosen one (viewType 1 is
 * a row). Serializable, so the list travels between screens.
 */
public class SingleSelectItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = -3616005775493121215L;

    private int viewType;
    private String item;
    private boolean checked;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
