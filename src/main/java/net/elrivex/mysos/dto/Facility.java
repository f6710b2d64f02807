/*
 * Map facility record with public fields, constants for facility type and category values, and an
 * enum that pairs a stored key with a display string resource. Objects come from the no-argument
 * constructor, with holidaydetail marked for Gson by its JSON name, or from a Parcel.
 * writeToParcel and the Parcel constructor share one fixed order that differs from the declaration
 * order: area comes before add, detail comes after url, and facType, declared last, sits between
 * holidaydetail and distance. Any new field must be added at the same position in both methods.
 */
package net.elrivex.mysos.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import net.elrivex.mysos.R;

/**
 * 地図画面の施設データ
 *
 */
public final class Facility implements Parcelable {
	
	/**施設データ種別**/
	public static final int FACILITY_TYPE_GFAC    = 0;
	/**施設データ種別**/
	public static final int FACILITY_TYPE_FAC     = 1;
	
	//施設種別：AED
	public static final String TYPE_AED = "0";
	//施設種別：病院
	public static final String TYPE_HOSPITAL = "1";
	//施設種別：その他
	public static final String TYPE_ETC = "2";
	//施設種別：クリニック
	public static final String TYPE_CLINIC = "3";
	//施設種別：薬局
	public static final String TYPE_PHARMACY = "4";

	/**カテゴリ番号：緑**/
	public static final String CAT_NO_GREEN         = "1";
	/**カテゴリ番号：橙**/
	public static final String CAT_NO_ORANGE        = "2";

	//データ種類:一般
	public static final String TYPE_DATA_GENERAL = "0";
	//データ種類:地方自治体
	public static final String TYPE_DATA_LOCAL_GOVERNMENT     = "1";

	/**就学前の子供向け機能**/
	public enum PreschoolerFunction {
		/**
		 * getKey gives the "0"/"1" text stored in data; getValue gives the string resource ID to
		 * pass to getString for display.
		 */
		NO ("0", R.string.FunctionForPreschoolers_No),
		YES("1", R.string.FunctionForPreschoolers_Yes);
		private final String key;
		private final int value;
		private PreschoolerFunction(String key, int value) {
			this.key = key;
			this.value = value;
		}
		public String getKey() {
			return key;
		}
		public int getValue() {
			return value;
		}
	}
	
	/** 緯度 */
	public double lat;
	/** 経度 */
	public double lon;
	/** 施設番号 */
	public String no;
	/** 施設分類 */
	public String type;
	/** 施設名 */
	public String name;
	/** 施設情報 */
	public String detail;
	public String odflg;
	/** 住所 */
	public String add;
	/** 市区町村 */
	public String area;
	/** 利用開始時間 */
	public String opentime;
	/** 利用終了時間 */
	public String closetime;
	/** 休日の詳細 */
	@SerializedName("holidaydetail")
	public String holidaydetail;
	/** 電話番号 */
	public String tel;
	/** URL */
	public String url;
	public String src;
	public String chd;
	public String updated;
	/** 距離 */
	public long distance;

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeString(no);
		out.writeString(type);
		out.writeString(name);
		out.writeString(area);
		out.writeString(add);
		out.writeString(tel);
		out.writeString(url);
		out.writeString(detail);
		out.writeString(opentime);
		out.writeString(closetime);
		out.writeString(holidaydetail);
		// facType is written as an int at this exact position; the reader at the matching step
		// must use readInt.
		out.writeInt(facType);
		out.writeLong(distance);
		out.writeString(odflg);
		out.writeString(src);
		out.writeString(chd);
		out.writeString(updated);
	}

	/**
	 * Fields start at Java defaults, so facType is 0, which equals FACILITY_TYPE_GFAC, and
	 * distance is 0 until assigned.
	 */
	public Facility() {
	}

	/**
	 * Parcelからの復元用コンストラクタ。
	 * 復元順序はwriteToParcelと同じでなければならない。
	 * 
	 * @param in {@link android.os.Parcel}
	 */
	public Facility(Parcel in) {
		lat = in.readDouble();
		lon = in.readDouble();
		no = in.readString();
		type = in.readString();
		name = in.readString();
		area = in.readString();
		add = in.readString();
		tel = in.readString();
		url = in.readString();
		detail = in.readString();
		opentime = in.readString();
		closetime = in.readString();
		holidaydetail = in.readString();
		// Read here, after holidaydetail and before distance, to mirror writeToParcel.
		facType = in.readInt();
		distance = in.readLong();
		odflg = in.readString();
		src = in.readString();
		chd = in.readString();
		updated = in.readString();
	}
	
	/**
	 * Used by Android to rebuild Facility objects and arrays from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Facility> CREATOR = new Parcelable.Creator<Facility>() {
		@Override
		public Facility createFromParcel(Parcel parcel) {
			return new Facility(parcel);
		}

		@Override
		public Facility[] newArray(int size) {
			return new Facility[size];
		}
	};
	/** 施設データ種別 */
	public int facType;
}
