/*
 * Holds one examination item for a clinic: its group data, its item data, its measured value, its
 * reference range, its level and its sort order, all as strings. The public constructor sets all
 * fifteen fields directly. writeToParcel and the private Parcel constructor move the same fields
 * in the same order, so the object can cross Android component boundaries. CREATOR is the
 * framework's entry point for rebuilding it.
 */
package net.elrivex.mysos.dto.clinic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 医療機関毎の検査項目情報を保持するDTOクラス。
 */

public class ExaminationItemDto implements Parcelable {
    /** グループコード */
    public String groupCode;
    /** グループ名 */
    public String groupName;
    /** グループ名（医療機関毎） */
    public String groupNameClinic;
    /** グループ内ソート番号 */
    public String groupSort;
    /** 項目コード */
    public String itemCode;
    /** 項目名 */
    public String displayname;
    /** 項目名（医療機関毎） */
    public String itemNameClinic;
    /** グループ内ソート番号 */
    public String itemSort;
    /** 項目単位 */
    public String unit;
    /** 項目説明 */
    public String description;
    /** 項目グラフ有無 */
    public String graph;
    /** 項目値 */
    public String value;
    /** 項目基準値 */
    public String reference;
    /** 項目状態コード */
    public String level;
    /** ソート */
    public String sortOrder;

    /**
     * @param groupCode グループコード
     * @param groupName グループ名
     * @param groupNameClinic グループ名（医療機関毎）
     * @param groupSort グループ内ソート番号
     * @param itemCode 項目コード
     * @param displayname 項目名
     * @param itemNameClinic 項目名（医療機関毎）
     * @param itemSort グループ内ソート番号
     * @param unit 項目単位
     * @param description 項目説明
     * @param graph 項目グラフ有無
     * @param value 項目値
     * @param reference 項目基準値
     * @param level 項目状態コード
     * @param sortOrder ソート
     */
    public ExaminationItemDto(String groupCode, String groupName, String groupNameClinic, String groupSort,
                              String itemCode, String displayname, String itemNameClinic, String itemSort,
                              String unit, String description, String graph, String value, String reference,
                              String level, String sortOrder) {
        // Values are stored as given and nothing is checked, so null or empty strings are kept as
        // they are.
        this.groupCode = groupCode;
        this.groupName = groupName;
        this.groupNameClinic = groupNameClinic;
        this.groupSort = groupSort;
        this.itemCode = itemCode;
        this.displayname = displayname;
        this.itemNameClinic = itemNameClinic;
        this.itemSort = itemSort;
        this.unit = unit;
        this.description = description;
        this.graph = graph;
        this.value = value;
        this.reference = reference;
        this.level = level;
        this.sortOrder = sortOrder;

    }

    /**
     * The fifteen reads follow the order of writeToParcel, from groupCode to sortOrder; inserting
     * a new field in only one place would shift every string after it into the wrong field.
     */
    private ExaminationItemDto (Parcel parcel) {
        this.groupCode = parcel.readString();
        this.groupName = parcel.readString();
        this.groupNameClinic = parcel.readString();
        this.groupSort = parcel.readString();
        this.itemCode = parcel.readString();
        this.displayname = parcel.readString();
        this.itemNameClinic = parcel.readString();
        this.itemSort = parcel.readString();
        this.unit = parcel.readString();
        this.description = parcel.readString();
        this.graph = parcel.readString();
        this.value = parcel.readString();
        this.reference = parcel.readString();
        this.level = parcel.readString();
        this.sortOrder = parcel.readString();
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both sort fields, groupSort/itemSort and sortOrder, are written as strings, so whoever
        // sorts the items has to handle the conversion.
        dest.writeString(groupCode);
        dest.writeString(groupName);
        dest.writeString(groupNameClinic);
        dest.writeString(groupSort);
        dest.writeString(itemCode);
        dest.writeString(displayname);
        dest.writeString(itemNameClinic);
        dest.writeString(itemSort);
        dest.writeString(unit);
        dest.writeString(description);
        dest.writeString(graph);
        dest.writeString(value);
        dest.writeString(reference);
        dest.writeString(level);
        dest.writeString(sortOrder);
    }

    /**
     * newArray lets the framework allocate typed arrays when it unparcels a list of items.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ExaminationItemDto createFromParcel(Parcel source) {
            return new ExaminationItemDto(source);
        }

        @Override
        public ExaminationItemDto[] newArray(int size) {
            return new ExaminationItemDto[size];
        }
    };
}
