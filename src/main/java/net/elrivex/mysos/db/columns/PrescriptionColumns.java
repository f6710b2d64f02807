/*
 * Columns of one prescription: prescribing, dispensing and intake-period details, fee, content and
 * a QR flag. TABLE_NAME is the same "prescriptionhistory" as in PrescriptionHistoryColumns, but
 * the two interfaces share only the "department" column name. Code must use the set that matches
 * the schema actually created.
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface PrescriptionColumns extends BaseColumns{
	public static final String TABLE_NAME = "prescriptionhistory";		// 処方箋テーブル名

	public static final String PRESCRIPTION_ID = "prescription_id";		// 処方箋ID
	public static final String USER_ID = "user_id";  	// ユーザID
	public static final String DATE = "date";			// 処方日
	public static final String DATE_TAKE_START = "datetakestart";		// 服用期間開始日
	public static final String DATE_TAKE_END = "datetakeend";			// 服用期間終了日
	public static final String HOSPITAL = "hospital";	// 病院
	public static final String DEPARTMENT = "department";	// 科名
	public static final String DOCTOR = "doctor";		// ドクター
	public static final String PHARMACY = "pharmacy";	// 薬局
	public static final String PHARMACIST = "pharmacist";	// 薬剤師
	public static final String TAKE_COMMENT = "takecomment";		// コメント
	public static final String MEDICINE_FEE = "medicinefee";	// 薬の料金
	public static final String CONTENT = "content";		// 内容
	public static final String QR_FLG = "qrflg";		// QRコードからの登録の場合はtrue
}
