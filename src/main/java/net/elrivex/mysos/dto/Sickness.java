package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the local sickness table (a chronic illness of the user).
 */
public class Sickness implements Parcelable {

    /** Server id of the illness (column illid). */
    public long id;
    public String userId;
    /** Illness genre (the server's illness type). */
    public int genre;
    public String name;

    public Sickness() {
    }

    /**
     * Restores a Sickness in the order writeToParcel writes it.
     */
    public Sickness(Parcel in) {
        id = in.readLong();
        userId = in.readString();
        genre = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(userId);
        out.writeInt(genre);
        out.writeString(name);
    }

    public static final Parcelable.Creator<Sickness> CREATOR = new Parcelable.Creator<Sickness>() {
        @Override
        public Sickness createFromParcel(Parcel parcel) {
            return new Sickness(parcel);
        }

        @Override
        public Sickness[] newArray(int size) {
            return new Sickness[size];
        }
    };
}
