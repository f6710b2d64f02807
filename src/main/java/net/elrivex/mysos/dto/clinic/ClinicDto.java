/*
 * Parcelable holder for one clinic's name; writeToParcel writes only the name, and the private
 * Parcel constructor reads it back.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of a clinic offered in the clinic list: its name.
 */
public class ClinicDto implements Parcelable {
    public String name;

    private ClinicDto(Parcel parcel) {
        this.name = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    /**
     * Non-generic Creator through which Android rebuilds a ClinicDto from a Parcel, and arrays of
     * them, when the object crosses a Bundle or Intent.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ClinicDto createFromParcel(Parcel source) {
            return new ClinicDto(source);
        }

        @Override
        public ClinicDto[] newArray(int size) {
            return new ClinicDto[size];
        }
    };
}
