package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the old medicine table (before the medicine and prescription tables): a name and up
 * to two photo paths. Read only to migrate it.
 */
public class Medicine implements Parcelable {

    public long mediId;
    public String name;
    /** Paths of the two photos; empty when not taken. */
    public String path1;
    public String path2;
    public int sortNumber;

    public Medicine() {
    }

    /**
     * Restores a Medicine in the order writeToParcel writes it.
     */
    public Medicine(Parcel in) {
        mediId = in.readLong();
        name = in.readString();
        path1 = in.readString();
        path2 = in.readString();
        sortNumber = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mediId);
        out.writeString(name);
        out.writeString(path1);
        out.writeString(path2);
        out.writeInt(sortNumber);
    }

    public static final Parcelable.Creator<Medicine> CREATOR = new Parcelable.Creator<Medicine>() {
        @Override
        public Medicine createFromParcel(Parcel parcel) {
            return new Medicine(parcel);
        }

        @Override
        public Medicine[] newArray(int size) {
            return new Medicine[size];
        }
    };
}
