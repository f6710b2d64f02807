package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An SOS request received from another user (one row of the local rescue table) with the
 * facilities sent with it.
 */
public final class Rescue implements Parcelable {

    /** Code of the emergency call. */
    public String eCode;
    public double latitude;
    public double longitude;
    /** Name of the requester. */
    public String name;
    public String address;
    public long dateregistered;
    public String userStatus;
    public String principal;
    public int callCount;
    public String message;
    public long emergencycallid;
    /** "1" when the requester sent the call by hand. */
    public String manualcall;
    public String confirm;
    /** Location text given with the push message. */
    public String location;
    /** Nearby facilities (facility type 1). */
    public List<Facility> facilityList = new ArrayList<>();
    /** Facilities of the requester's group (other facility types). */
    public List<Facility> groupFacilityList = new ArrayList<>();

    public Rescue() {
    }

    /**
     * Restores a Rescue in the order writeToParcel writes it.
     */
    public Rescue(Parcel in) {
        eCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
        address = in.readString();
        dateregistered = in.readLong();
        userStatus = in.readString();
        principal = in.readString();
        callCount = in.readInt();
        message = in.readString();
        emergencycallid = in.readLong();
        manualcall = in.readString();
        confirm = in.readString();
        location = in.readString();
        in.readTypedList(facilityList, Facility.CREATOR);
        in.readTypedList(groupFacilityList, Facility.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(eCode);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(name);
        out.writeString(address);
        out.writeLong(dateregistered);
        out.writeString(userStatus);
        out.writeString(principal);
        out.writeInt(callCount);
        out.writeString(message);
        out.writeLong(emergencycallid);
        out.writeString(manualcall);
        out.writeString(confirm);
        out.writeString(location);
        out.writeTypedList(facilityList);
        out.writeTypedList(groupFacilityList);
    }

    public static final Parcelable.Creator<Rescue> CREATOR = new Parcelable.Creator<Rescue>() {
        @Override
        public Rescue createFromParcel(Parcel parcel) {
            return new Rescue(parcel);
        }

        @Override
        public Rescue[] newArray(int size) {
            return new Rescue[size];
        }
    };
}
