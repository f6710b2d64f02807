/*
 * Parcelable holder for a course's overall grade and its abnormality level, written to and read
 * from a Parcel as two strings.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of the overall grade of a course: the grade and its abnormality level.
 */
public class TotalGradeDto implements Parcelable {
    public String grade;
    public String abnormality;

    /**
     * Reads grade first, then abnormality, the order writeToParcel writes them; swapping either
     * side would put each value in the other field.
     */
    private TotalGradeDto(Parcel parcel) {
        this.grade = parcel.readString();
        this.abnormality = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(grade);
        dest.writeString(abnormality);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TotalGradeDto createFromParcel(Parcel source) {
            return new TotalGradeDto(source);
        }

        @Override
        public TotalGradeDto[] newArray(int size) {
            return new TotalGradeDto[size];
        }
    };
}
