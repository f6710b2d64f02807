/*
 * Column names for the medicine table, where each row is one drug within a prescription. A row
 * links to its prescription through prescription_id and to its user through user_id. ID is "id",
 * which is separate from the inherited "_id".
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface MedicineColumns extends BaseColumns{
	public static final String TABLE_NAME = "medicine";					// 薬管理テーブル名

	public static final String ID = "id";           		// ID
	public static final String PRESCRIPTION_ID = "prescription_id"; 	// 処方箋ID
	public static final String USER_ID = "user_id";  		// ユーザID
	public static final String MEDICINE_NAME = "medicine_name";	// 薬の名称
	public static final String DOSE = "dose";               // 一回の服用量
	public static final String DOSE_UNIT = "dose_unit";          // 一回の服用量の単位
	public static final String USAGE = "usage";     	// 用法/用量の略式表記
	public static final String USAGE_INFO = "usage_info";	 	// 用法用量の詳細情報
	public static final String RP_COMMENT = "rp_comment";	// RP備考
	public static final String DISPENSE = "dispense";          // 調剤数
	public static final String DISPENSE_UNIT = "dispense_unit";	// 調剤単位
	public static final String IMAGE_DATA = "image_data";       // 画像データ
	/**
	 * This column is spelled "qr_flg", while PrescriptionColumns uses "qrflg", so each table's own
	 * constant must be used.
	 */
	public static final String QR_FLG = "qr_flg";				// QRコードからの登録の場合はtrue
	public static final String RP = "rp";						// RP
	public static final String MEDICINE_COMMENT = "medicinecomment";			// 薬のコメント

	public static final String NAME = ""; //薬名
	public static final String MEDIID = ""; //薬ID
	public static final String SORTNUMBER = ""; //ソート番号


}
