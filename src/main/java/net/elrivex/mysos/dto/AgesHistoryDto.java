/*
 * Parcelable record of three strings, a date, an ages value and a level, built either from a
 * JSONObject or from a Parcel. writeToParcel writes date, ages, level, and the Parcel constructor
 * reads them in that same order. A mismatch would shift values between fields.
 */
package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AgesHistoryDto implements Parcelable {

    //日付
    private String date;
    private String ages;
    private String level;


    protected AgesHistoryDto(Parcel in) {
        date = in.readString();
        ages = in.readString();
        level = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(ages);
        dest.writeString(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AgesHistoryDto> CREATOR = new Creator<AgesHistoryDto>() {
        @Override
        public AgesHistoryDto createFromParcel(Parcel in) {
            return new AgesHistoryDto(in);
        }

        @Override
        public AgesHistoryDto[] newArray(int size) {
            return new AgesHistoryDto[size];
        }
    };

    /**
     * Each key is required: JSONObject.get throws JSONException when it is missing. toString turns
     * numbers into text and JSON null into "null". A null obj leaves all three fields null.
     */
    public AgesHistoryDto(JSONObject obj) throws JSONException {
        if (obj != null) {
            setDate(obj.get("date").toString());
            setAges(obj.get("ages").toString());
            setLevel(obj.get("level").toString());
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAges() {
        return ages;
    }

    public void setAges(String ages) {
        this.ages = ages;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
