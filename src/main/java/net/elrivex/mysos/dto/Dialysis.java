package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One dialysis record: the clinic, the date and its measured items. Gson reads it from the
 * "dialysis" array of api/get_dialysis.aspx; the local dialysis_history table keeps it.
 */
public class Dialysis implements Parcelable {

    private String clinicname;
    private String date;
    private ArrayList<DialysisItem> items = new ArrayList<>();

    public Dialysis() {
    }

    /**
     * Restores a Dialysis in the order writeToParcel writes it.
     */
    @SuppressWarnings("unchecked")
    protected Dialysis(Parcel in) {
        clinicname = in.readString();
        date = in.readString();
        items = (ArrayList<DialysisItem>) in.readSerializable();
    }

    public String getClinicname() {
        return clinicname;
    }

    public void setClinicname(String clinicname) {
        this.clinicname = clinicname;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<DialysisItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DialysisItem> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(clinicname);
        out.writeString(date);
        out.writeSerializable(items);
    }

    public static final Parcelable.Creator<Dialysis> CREATOR = new Parcelable.Creator<Dialysis>() {
        @Override
        public Dialysis createFromParcel(Parcel parcel) {
            return new Dialysis(parcel);
        }

        @Override
        public Dialysis[] newArray(int size) {
            return new Dialysis[size];
        }
    };
}
