/*
 * A second set of column names for "prescriptionhistory": date, department, institution, content
 * and an image path. Apart from "department", none of them match PrescriptionColumns.
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface PrescriptionHistoryColumns extends BaseColumns{

    public static final String TABLE_NAME = "prescriptionhistory";

    public static final String ID = "id";           // ID
    public static final String PRESCRIPTION_DAY = "prescriptionday"; 	// 処方日
    public static final String DEPARTMENT = "department"; // 科名
    public static final String MEDICAL_INSTITUTION_NAME = "medicalinstitutionname"; // 病院名
    public static final String PRESCRIPTION_CONTENT = "prescriptioncontent";	 //処方の内容
    public static final String PRESCRIPTION_IMAGE_PATH = "prescriptionimagepath";	 //処方の画像パス

}
