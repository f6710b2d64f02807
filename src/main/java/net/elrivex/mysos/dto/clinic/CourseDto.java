/*
 * Holds one clinic's examination course, with its overall grade and its list of groups, and lets
 * Android hand it between components as a Parcelable. writeToParcel writes the fields in a fixed
 * order. The private Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so any change to one must be mirrored in the other.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CourseDto implements Parcelable {
    public String clinicid;
    public String clinicname;
    public String code;
    public String name;
    public String date;
    public String age;
    public String manualflg;
    public TotalGradeDto totalgrade;
    public String lastupdate;
    public ArrayList<GroupDto> group;

    public CourseDto(String clinicid, String clinicname, String code, String name, String date, String age, String manualflg,
                     TotalGradeDto totalgrade, String lastupdate, ArrayList<GroupDto> group) {
        this.clinicid = clinicid;
        this.clinicname = clinicname;
        this.code = code;
        this.name = name;
        this.date = date;
        this.age = age;
        this.manualflg = manualflg;
        this.totalgrade = totalgrade;
        this.lastupdate = lastupdate;
        this.group = group;
    }

    /**
     * Reads seven strings, the grade, lastupdate and then the group list, the exact order
     * writeToParcel uses; moving one read shifts every field after it.
     */
    private CourseDto (Parcel parcel) {
        this.clinicid = parcel.readString();
        this.clinicname = parcel.readString();
        this.code = parcel.readString();
        this.name = parcel.readString();
        this.date = parcel.readString();
        this.age = parcel.readString();
        this.manualflg = parcel.readString();
        // The TotalGradeDto class loader lets the parcel find the nested object's class when
        // rebuilding it.
        this.totalgrade = parcel.readParcelable(TotalGradeDto.class.getClassLoader());
        this.lastupdate = parcel.readString();
        // Each group element is rebuilt through its own CREATOR, found with GroupDto's class
        // loader.
        this.group = parcel.readArrayList(GroupDto.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clinicid);
        dest.writeString(clinicname);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(age);
        dest.writeString(manualflg);
        // The nested grade is written with flags 0 rather than the flags passed in.
        dest.writeParcelable(totalgrade, 0);
        dest.writeString(lastupdate);
        // writeList tags each element with its type so that readArrayList can rebuild it, and a
        // null list comes back as null.
        dest.writeList(group);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public CourseDto createFromParcel(Parcel source) {
            return new CourseDto(source);
        }

        @Override
        public CourseDto[] newArray(int size) {
            return new CourseDto[size];
        }
    };
}
