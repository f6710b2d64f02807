/*
 * Holds a clinic id and its list of courses so that the set can travel between Android components
 * as a Parcelable. It is written and read back as the id followed by the course list.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExaminationDto implements Parcelable {
    public String clinicid;
    public ArrayList<CourseDto> course;

    public ExaminationDto(String clinicid, ArrayList<GroupDto> group, ArrayList<CourseDto> course) {
        this.clinicid = clinicid;
        this.course = course;
    }

    private ExaminationDto (Parcel parcel) {
        this.clinicid = parcel.readString();
        // Each course is rebuilt through its own parcel constructor, found with CourseDto's class
        // loader.
        this.course = parcel.readArrayList(CourseDto.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clinicid);
        dest.writeList(course);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ExaminationDto createFromParcel(Parcel source) {
            return new ExaminationDto(source);
        }

        @Override
        public ExaminationDto[] newArray(int size) {
            return new ExaminationDto[size];
        }
    };
}
