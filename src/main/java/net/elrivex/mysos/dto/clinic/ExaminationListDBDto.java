/*
 * Holds one row of the examination list, with clinic, course, date, age, grade, abnormality and
 * manual-entry flag, plus an int sort order. It is built from database values and passed between
 * components as a Parcelable. The public constructor runs every string through
 * MySosDb.convertString. The private Parcel constructor restores the values exactly as they were
 * written, so only the public constructor applies the conversion.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

import net.elrivex.mysos.db.MySosDb;

/**
 * 受診一覧情報を保持するDTOクラス。
 */
public class ExaminationListDBDto implements Parcelable {
    /** 医療機関 */
    public String clinicid;
    /** クリニック名 */
    public String clinicName;
    /** コースコード */
    public String courseCode;
    /** コース名 */
    public String courseName;
    /** 受診日 */
    public String courseDate;
    /** 年齢 */
    public String courseAge;
    /** 総合評価 */
    public String courseGrade;
    /** 異常所見 */
    public String courseAbnormality;
    /** 手動データ登録有無フラグ */
    public String manualFlg;
    /** ソート */
    public int sortOrder;

    public ExaminationListDBDto(String clinicid, String clinicName, String courseCode, String courseName,
                                String courseDate, String courseAge, String courseGrade,
                                String courseAbnormality, String manualFlg, int sortOrder) {
        // Every one of the nine string arguments goes through convertString; sortOrder is an int
        // and is stored unchanged.
        this.clinicid = MySosDb.convertString(clinicid);
        this.clinicName = MySosDb.convertString(clinicName);
        this.courseCode = MySosDb.convertString(courseCode);
        this.courseName = MySosDb.convertString(courseName);
        this.courseDate = MySosDb.convertString(courseDate);
        this.courseAge = MySosDb.convertString(courseAge);
        this.courseGrade = MySosDb.convertString(courseGrade);
        this.courseAbnormality = MySosDb.convertString(courseAbnormality);
        this.manualFlg = MySosDb.convertString(manualFlg);
        this.sortOrder = sortOrder;
    }

    /**
     * Reads nine strings and then one int, matching writeToParcel; because the values were
     * converted before they were written, they are not converted again here.
     */
    private ExaminationListDBDto (Parcel parcel) {
        this.clinicid = parcel.readString();
        this.clinicName = parcel.readString();
        this.courseCode = parcel.readString();
        this.courseName = parcel.readString();
        this.courseDate = parcel.readString();
        this.courseAge = parcel.readString();
        this.courseGrade = parcel.readString();
        this.courseAbnormality = parcel.readString();
        this.manualFlg = parcel.readString();
        // sortOrder is the only value here that is not a string, so it must be read with readInt
        // at the same position where writeInt wrote it.
        this.sortOrder = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clinicid);
        dest.writeString(clinicName);
        dest.writeString(courseCode);
        dest.writeString(courseName);
        dest.writeString(courseDate);
        dest.writeString(courseAge);
        dest.writeString(courseGrade);
        dest.writeString(courseAbnormality);
        dest.writeString(manualFlg);
        dest.writeInt(sortOrder);
    }

    /**
     * CREATOR sends the framework to the private Parcel constructor rather than the public one,
     * which is why convertString is skipped on this path.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ExaminationListDBDto createFromParcel(Parcel source) {
            return new ExaminationListDBDto(source);
        }

        @Override
        public ExaminationListDBDto[] newArray(int size) {
            return new ExaminationListDBDto[size];
        }
    };
}
