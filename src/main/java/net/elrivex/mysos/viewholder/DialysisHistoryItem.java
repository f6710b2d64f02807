/*
 * Holds one dialysis history entry for a list row: a view type, a clinic name, a date string and a
 * list of DialysisItem records. Only the clinic name is observable, so a bound layout refreshes
 * when setClinicName runs; the other fields are plain values.
 */
package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;
import java.util.List;

import net.elrivex.mysos.dto.DialysisItem;

public class DialysisHistoryItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = -6612826667144398629L;

    private int viewType;

    /* Clinic Info */
    private String clinicName;

    /* Dialysis History Info */
    private String dialysisDate;
    /**
     * Stored as given by setItems; no default is set, so it stays null until then.
     */
    private List<DialysisItem> items;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Bindable
    public String getClinicName() {
        return clinicName;
    }

    public void setClinicName(String clinicName) {

        this.clinicName = clinicName;
        // binding id of clinicName
        notifyPropertyChanged(3);
    }

    public String getDialysisDate() {
        return dialysisDate;
    }

    public void setDialysisDate(String dialysisDate) {
        this.dialysisDate = dialysisDate;
    }

    public List<DialysisItem> getItems() {
        return items;
    }

    public void setItems(List<DialysisItem> items) {
        this.items = items;
    }
}
