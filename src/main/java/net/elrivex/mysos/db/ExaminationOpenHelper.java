/*
 * Defines the SQLite schema that stores health-checkup results in two tables: one row per checkup
 * visit in examinationlistdatatable, and one row per measured item in examinationdatatable. The
 * public constants are the table and column names that ExaminationProvider and callers share, and
 * the provider uses the two table names as URI path segments. The constructor opens the file at
 * the directory from Common.getDirectoryPath. onCreate issues both CREATE TABLE statements.
 * onUpgrade drops both tables and rebuilds them, so a version bump discards every stored record.
 */
package net.elrivex.mysos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FilePermission;

import net.elrivex.mysos.Common;

public class ExaminationOpenHelper extends SQLiteOpenHelper {
    /**
     * The name is appended straight after Common.getDirectoryPath with no separator, so that path
     * must already end in one for the file to land inside the directory.
     */
    private static final String DATABASE_NAME = "examination.db";
    /**
     * Raising this number makes the next open call onUpgrade, which deletes all rows in both
     * tables.
     */
    private static final int DATABASE_VERSION = 2;

    // 検診受診リスト表
    public static final String EXAMINATION_LIST_DATA_TABLE = "examinationlistdatatable";
    /**
     * Both tables use this name for their autoincrement primary key; Android cursor adapters
     * require a column named _id.
     */
    public static final String ID = "_id";
    public static final String CLINIC_ID = "clinicId";
    public static final String CLINIC_NAME = "clinicName";
    public static final String COURSE_CODE = "courseCode";
    public static final String COURSE_NAME = "courseName";
    public static final String COURSE_DATE = "courseDate";
    public static final String COURSE_AGE = "courseAge";
    public static final String COURSE_GRADE = "courseGrade";
    public static final String COURSE_ABNORMALITY = "courseAbnormality";
    public static final String MANUAL_FLAG = "manualFlg";
    /**
     * Both tables have this column, declared INTEGER so that ordering by it is numeric.
     */
    public static final String SORT_ORDER = "sortOrder";

    // 検診データ表
    public static final String EXAMINATION_DATA_TABLE = "examinationdatatable";
    //グループコード
    public static final String GROUP_CODE = "groupCode";
    //グループ名
    public static final String GROUP_NAME = "groupName";
    //項目コード
    public static final String ITEM_CODE = "itemCode";
    //項目名
    public static final String ITEM_DISPLAY_NAME = "itemDisplayName";
    //数値
    public static final String VALUE = "value";
    //単位
    public static final String UNIT = "unit";
    //基準値
    public static final String REFERENCE = "reference";
    //説明文
    public static final String DESCRIPTION = "description";
    //グループ並び順
    public static final String GROUP_SORT = "groupSort";
    //項目並び順
    public static final String ITEM_SORT = "itemSort";
    //グラフタイプ
    public static final String GRAPHTYPE = "graphtype";

    /**
     * These three columns exist only in the data table, and all are stored as TEXT.
     */
    public static final String GROUP_NAME_CLINIC = "groupNameClinic";
    public static final String ITEM_NAME_CLINIC = "itemNameClinic";
    public static final String LEVEL = "level";

    public ExaminationOpenHelper(Context context) {
        super(context, Common.getDirectoryPath(context) + DATABASE_NAME, null, DATABASE_VERSION);
        
        File f = context.getDatabasePath(DATABASE_NAME);

        FilePermission p1 = new FilePermission(
                context.getFilesDir() + "/*", "write");
        FilePermission p2 = new FilePermission(f.getAbsolutePath() + "/", "write");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is NOT NULL, so an insert that leaves any of them out fails.
        // Dates, ages and grades are TEXT, and SQLite compares them as strings: "10" sorts before
        // "9".
        StringBuilder sql;

        sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(EXAMINATION_LIST_DATA_TABLE);        //examinationlistdatatable
        sql.append(" ( ");
        sql.append(ID);                         //_id（レコードID）
        sql.append(" INTEGER ");
        sql.append(" PRIMARY ");
        sql.append(" KEY ");
        // With AUTOINCREMENT, SQLite never hands out the id of a deleted row again, even after the
        // table is emptied.
        sql.append(" AUTOINCREMENT, ");
        sql.append(CLINIC_ID);                 //クリニックコード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(CLINIC_NAME);                 //クリニック名
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_CODE);                 //コースコード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_NAME);                 //コース名
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_DATE);                     //受診年月日
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_AGE);         //受診年齢
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_GRADE);             //総合評価
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_ABNORMALITY);  //異常所見
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(MANUAL_FLAG);            //手動フラグ
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(SORT_ORDER);                          //並び順
        sql.append(" INTEGER ");
        sql.append(" NOT NULL ");
        sql.append("); ");

        db.execSQL(sql.toString());

        // Item rows link to their visit only by carrying the same clinicId, courseCode and
        // courseDate values. There is no foreign key, so deleting a visit row leaves its items in
        // place unless they are deleted as well.
        sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(EXAMINATION_DATA_TABLE);        //examinationdatatable
        sql.append(" ( ");
        sql.append(ID);                         //_id（レコードID）
        sql.append(" INTEGER ");
        sql.append(" PRIMARY ");
        sql.append(" KEY ");
        sql.append(" AUTOINCREMENT, ");
        sql.append(CLINIC_ID);                 //クリニックコード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_CODE);              //コースコード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(COURSE_DATE);                     //受診年月日
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(GROUP_CODE);             //グループコード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(GROUP_NAME);             //グループ名（カナ表記）
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(GROUP_NAME_CLINIC);             //グループ名
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        // groupSort and itemSort are TEXT, so ordering by them is lexical: "2" sorts after "10"
        // unless the values are padded or cast.
        sql.append(GROUP_SORT);             //グループ並び順
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(ITEM_CODE);         //項目コード
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(ITEM_DISPLAY_NAME);             //メモ(項目名（カナ表記）)
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(ITEM_NAME_CLINIC);             //項目名
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(ITEM_SORT);             //項目並び順
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(UNIT);     //単位名
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(DESCRIPTION);              //説明文
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(GRAPHTYPE);             //グラフタイプ
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        // Results and reference ranges are kept as strings, so any arithmetic or graphing has to
        // parse them first.
        sql.append(VALUE);             //数値
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(REFERENCE);             //基準値
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(LEVEL);             //レベル値
        sql.append(" TEXT ");
        sql.append(" NOT NULL, ");
        sql.append(SORT_ORDER);                          //並び順
        sql.append(" INTEGER ");
        sql.append(" NOT NULL ");
        sql.append("); ");

        db.execSQL(sql.toString());
    }

    // アップグレード
    @Override
    public void onUpgrade(SQLiteDatabase arg0, int olderVersion, int newerVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the new one,
        // and it runs the call inside its own transaction. DROP ... IF EXISTS lets this succeed
        // even if a table is already gone. For example, going from 1 to 2 empties both tables.
        if (olderVersion < newerVersion) {
            // スキーマの変更を行う
            // 検診受診リスト表
            arg0.execSQL("DROP TABLE IF EXISTS " + EXAMINATION_LIST_DATA_TABLE);
            // 検診データ表
            arg0.execSQL("DROP TABLE IF EXISTS " + EXAMINATION_DATA_TABLE);

            // onCreate reuses the same connection, so the fresh tables are built inside the
            // upgrade transaction.
            this.onCreate(arg0);
        }
    }

}
