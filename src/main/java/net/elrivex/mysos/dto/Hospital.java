/*
 * Parcelable hospital entry with public string fields: a key, name, a field named special, doctor,
 * address, telephone and a note. The Parcel constructor reads the seven strings in the same order
 * writeToParcel writes them. isEmpty checks every field except key. fill replaces null fields
 * except key with empty strings, which does not change the result of isEmpty.
 */
package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 病院情報
 *
 */
public final class Hospital implements Parcelable {

    /** キー */
    public String key;
    /** 施設名 */
    public String name;
    public String special;
    /** 医師 */
    public String doctor;
    /** 住所 */
    public String address;
    /** 電話番号 */
    public String telephone;
    /** メモ */
    public String message;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(name);
        out.writeString(special);
        out.writeString(doctor);
        out.writeString(address);
        out.writeString(telephone);
        out.writeString(message);
    }

    public Hospital() {
    }

    /**
     * Parcelからの復元用コンストラクタ。
     * 復元順序はwriteToParcelと同じでなければならない。
     *
     * @param in {@link Parcel}
     */
    public Hospital(Parcel in) {
        key = in.readString();
        name = in.readString();
        special = in.readString();
        doctor = in.readString();
        address = in.readString();
        telephone = in.readString();
        message = in.readString();
    }

    public static final Parcelable.Creator<Hospital> CREATOR = new Parcelable.Creator<Hospital>() {
        @Override
        public Hospital createFromParcel(Parcel parcel) {
            return new Hospital(parcel);
        }

        @Override
        public Hospital[] newArray(int size) {
            return new Hospital[size];
        }
    };

    /**
     * いずれも未入力か否か
     * @return キー以外の全項目が未入力ならtrue
     */
    public boolean isEmpty() {

        // Starts true and ANDs in each field check. TextUtils.isEmpty is true for null or "". With
        // name "" and doctor "Dr" the result becomes false at the doctor line. key is deliberately
        // left out, so an entry with only a key counts as empty.
        boolean isEmpty = true;

        isEmpty &= TextUtils.isEmpty(name);
        isEmpty &= TextUtils.isEmpty(special);
        isEmpty &= TextUtils.isEmpty(doctor);
        isEmpty &= TextUtils.isEmpty(address);
        isEmpty &= TextUtils.isEmpty(telephone);
        isEmpty &= TextUtils.isEmpty(message);

        return isEmpty;
    }

    /**
     * nullの項目を空文字で埋める
     */
    public void fill() {
        // Only null fields are changed, and existing text, even blank spaces, is kept; key is not
        // touched and may stay null.
        if (name == null) {
            name = "";
        }
        if (special == null) {
            special = "";
        }
        if (doctor == null) {
            doctor = "";
        }
        if (address == null) {
            address = "";
        }
        if (telephone == null) {
            telephone = "";
        }
        if (message == null) {
            message = "";
        }
    }
}
