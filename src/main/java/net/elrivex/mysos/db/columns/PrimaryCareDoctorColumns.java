/*
 * Column names for the primaryCareDoctor table, which holds a user's regular doctor and clinic
 * contact details. Each row is keyed by primary_doctor_id alongside the inherited "_id".
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface PrimaryCareDoctorColumns extends BaseColumns{

    public static final String DEPARTMENT = "department";           // 科名
    public static final String INSTITUTE_NAME = "institute_name"; 	// 医療機関名
    public static final String DOCTOR_NAME = "doctor_name";// 医師名
    public static final String TEL = "tel";//電話番号
    public static final String ADDRESS = "address";//住所
    public static final String MESSAGE = "message"; // メッセージ
    public static final String USER_ID = "user_id"; // ユーザーID
    public static final String PRIMARY_DOCTOR_ID = "primary_doctor_id"; // ドクターID


    /**
     * SQLite matches table names without regard to case, so "primarycaredoctor" refers to this
     * same table.
     */
    public static final String TABLE_NAME = "primaryCareDoctor";

}
