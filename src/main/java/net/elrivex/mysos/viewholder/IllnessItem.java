/*
 * Holds one illness entry for a list row, with defaults set by the constructor through init. Only
 * the illness name is observable: setIllnessName notifies the bound layout, while the numeric
 * fields are plain values.
 */
package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

public class IllnessItem extends BaseObservable {

    private int viewType;
    private int genre;
    private int illnessId;
    private int illnessGenre;

    private String illnessName;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getGenre() {
        return genre;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public int getIllnessId() {
        return illnessId;
    }

    public void setIllnessId(int illnessId) {
        this.illnessId = illnessId;
    }

    public int getIllnessGenre() {
        return illnessGenre;
    }

    public void setIllnessGenre(int illnessGenre) {
        this.illnessGenre = illnessGenre;
    }

    @Bindable
    public String getIllnessName() {
        return illnessName;
    }

    public void setIllnessName(String illnessName) {

        this.illnessName = illnessName;
        // binding id of illnessName
        notifyPropertyChanged(14);
    }

    /**
     * Defaults are view type 1, zero for the ids and genres, and an empty name, so a new item's
     * name is empty rather than null. Fields are assigned directly, so no change notification
     * fires.
     */
    private void init() {
        viewType = 1;
        genre = 0;
        illnessId = 0;
        illnessGenre = 0;
        illnessName = "";
    }

    public IllnessItem() {

        init();
    }
}
