/*
 * Parcelable record of one hospital visit: user ID, record ID, visit date as a long, hospital name
 * and department. The no-argument constructor sets id to -1 to mark it as unset. The Parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 受診歴
 */
public final class HospitalHistoryDto implements Parcelable {

    //ユーザID
    public String userId;
    /** ID(未設定時は-1) */
    public long id;
    /**受診日*/
    public long date;
    /**医院名*/
    public String hospital;
    /**診療科*/
    public String department;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(userId);
        out.writeLong(id);
        out.writeLong(date);
        out.writeString(hospital);
        out.writeString(department);
    }
    public HospitalHistoryDto() {
        // -1 marks an id not yet assigned; a Parcel round trip keeps -1, since the stored value is
        // restored as written.
        id = -1;
    }

    /**
     * Parcelからの復元用コンストラクタ。
     * 復元順序はwriteToParcelと同じでなければならない。
     *
     * @param in {@link Parcel}
     */
    public HospitalHistoryDto(Parcel in) {
        // Order must match writeToParcel: userId, id, date, hospital, department.
        userId = in.readString();
        id = in.readLong();
        date = in.readLong();
        hospital = in.readString();
        department = in.readString();
    }

    public static final Parcelable.Creator<HospitalHistoryDto> CREATOR = new Parcelable.Creator<HospitalHistoryDto>() {
        @Override
        public HospitalHistoryDto createFromParcel(Parcel parcel) {
            return new HospitalHistoryDto(parcel);
        }

        @Override
        public HospitalHistoryDto[] newArray(int size) {
            return new HospitalHistoryDto[size];
        }
    };

}
