/*
 * Column names for the hospitalhistory table. ID here is "id", a separate column from the "_id"
 * that BaseColumns supplies.
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface HospitalHistoryColumns extends BaseColumns{

    public static final String TABLE_NAME = "hospitalhistory";

    public static final String ID = "id";           // ID
    public static final String DAY = "day";         // 受診日
    public static final String DEPARTMENT = "department"; // 科名
    public static final String MEDICAL_INSTITUTION_NAME = "hospitalname"; // 病院名
    public static final String USER_ID = "user_id"; // ユーザーID

}
