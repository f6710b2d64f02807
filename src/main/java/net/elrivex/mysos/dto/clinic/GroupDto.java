package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable form of one group of examination items in a course. Parcel data carries no field
 * names, so writeToParcel and the Parcel constructor must keep the same field order.
 */
public class GroupDto implements Parcelable {
    public String code;
    public String name;
    public String namebyclinic;
    public String sortnum;
    public ArrayList<CourseItemDto> item;

    private GroupDto(Parcel parcel) {
        this.code = parcel.readString();
        this.name = parcel.readString();
        this.namebyclinic = parcel.readString();
        this.sortnum = parcel.readString();
        // Each element is rebuilt through CourseItemDto.CREATOR.
        this.item = parcel.readArrayList(CourseItemDto.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(namebyclinic);
        dest.writeString(sortnum);
        dest.writeList(item);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public GroupDto createFromParcel(Parcel source) {
            return new GroupDto(source);
        }

        @Override
        public GroupDto[] newArray(int size) {
            return new GroupDto[size];
        }
    };
}
