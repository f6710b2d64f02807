/*
 * Holds one test item of a course: its code, display and clinic names, unit, value, reference and
 * level, plus a sort number, all as strings. The item moves across Android component boundaries as
 * a Parcelable. writeToParcel and the private Parcel constructor handle the same eleven strings in
 * the same order, and CREATOR connects the framework to that constructor.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseItemDto implements Parcelable {
    public String code;
    public String displayname;
    public String unit;
    public String description;
    public String graph;
    public String alignment;
    public String value;
    public String reference;
    public String level;
    public String namebyclinic;
    public String sortnum;

    public CourseItemDto(String code, String displayname, String unit, String description, String graph, String alignment, String value, String reference,
                         String level, String namebyclinic, String sortnum) {
        this.code = code;
        this.displayname = displayname;
        this.unit = unit;
        this.description = description;
        this.graph = graph;
        this.alignment = alignment;
        this.value = value;
        this.reference = reference;
        this.level = level;
        this.namebyclinic = namebyclinic;
        this.sortnum = sortnum;
    }

    /**
     * The reads must match the write order in writeToParcel one for one, from code through
     * sortnum; readString gives back null for any field that was written as null.
     */
    private CourseItemDto(Parcel parcel) {
        this.code = parcel.readString();
        this.displayname = parcel.readString();
        this.unit = parcel.readString();
        this.description = parcel.readString();
        this.graph = parcel.readString();
        this.alignment = parcel.readString();
        this.value = parcel.readString();
        this.reference = parcel.readString();
        this.level = parcel.readString();
        this.namebyclinic = parcel.readString();
        this.sortnum = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field, sortnum included, goes through writeString, so no value is parsed and the
        // parcel stores the text exactly as it is held.
        dest.writeString(code);
        dest.writeString(displayname);
        dest.writeString(unit);
        dest.writeString(description);
        dest.writeString(graph);
        dest.writeString(alignment);
        dest.writeString(value);
        dest.writeString(reference);
        dest.writeString(level);
        dest.writeString(namebyclinic);
        dest.writeString(sortnum);
    }

    /**
     * The framework calls createFromParcel to rebuild a single item and newArray to size typed
     * arrays when it unparcels a list.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public CourseItemDto createFromParcel(Parcel source) {
            return new CourseItemDto(source);
        }

        @Override
        public CourseItemDto[] newArray(int size) {
            return new CourseItemDto[size];
        }
    };
}
