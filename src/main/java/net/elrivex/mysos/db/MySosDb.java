package net.elrivex.mysos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper holding the local medicine, rescue and history tables.
 */
public class MySosDb extends SQLiteOpenHelper {

    private static final String TAG = "MySosDb";

    /**
     * This is the database file name. Changing it opens a new, empty database and leaves existing
     * rows in the old file.
     */
    private static final String DB_NAME = "MyMedicineDb";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases stored with a lower
     * version. onCreate runs only for a database with no version yet, so a schema change for
     * existing databases needs a new value here and matching upgrade steps.
     */
    private static final int DB_VERSION = 14;

    /** ロック用オブジェクト */
    private static final Object[] LOCK = new Object[0];

    /**
     * alreadyreadflag defaults to 0, the same value as READED_TEXT, so a receivehistory row
     * inserted without that flag holds READED_TEXT.
     */
    public static final long READED_TEXT = 0L;
    public static final long BEFORE_READ_TEXT = 1L;
    public static final String MESSAGE_ID_STR = "messageid";
    public static final String MESSAGE_STR = "message";
    public static final String TYPE_STR = "type";
    public static final String DATE_STR = "date";
    public static final String HTML_STR = "htmltext";

    /** CREATE SQL medicine */
    private static final String CREATE_MEDICINE_TABLE = "create table if not exists medicine (_id text primary key, user_id text, id integer not null default 0, qr_flg integer not null default 0, prescription_id text, rp text, medicine_name text, dose text, dose_unit text, usage text, usage_info text, medicinecomment text, dispense text, dispense_unit text, rp_comment text, image_data text)";
    private static final String DELETE_MEDICINE_TABLE = "DROP TABLE IF EXISTS medicine";
    /** INSERT SQL medicine */
    private static final String SQL_INSERT_MEDICINE = "insert into medicine (user_id, id, qr_flg, prescription_id, rp, medicine_name, dose, dose_unit, usage, usage_info, medicinecomment, dispense, dispense_unit, rp_comment, image_data) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /** SELECT SQL medicine 薬リスト取得 */
    private static final String SQL_SELECT_MEDICINE_LIST_ALL = "select * from medicine";
    /**
     * _id is declared text, so descending order compares strings: "9" sorts before "10". The same
     * holds for every "order by _id" on medicine, sickness and medical_check_result.
     */
    private static final String SQL_SELECT_MEDICINE_LIST = "select * from medicine order by _id desc";
    /** SELECT SQL medicine 処方に紐づかない薬のみ取得 */
    public static final String SQL_SELECT_MEDICINE_OTC_LIST = "select * from medicine where prescription_id = 0 order by _id desc";
    /** 期限切れ以外の処方に紐づくお薬を取得 */
    public static final String SQL_SELECT_MEDICINE_PRESCRIPTION_LIST = "select medicine.* from (select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription left outer join medicine as medicine where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc";
    /** DELETE SQL medicine */
    private static final String SQL_DELETE_MEDICINE = "delete from medicine where id = ?";
    private static final String SQL_DELETE_ALL_MEDICINE = "delete from medicine";
    /** UPDATE SQL medicine */
    private static final String SQL_UPDATE_ALL_COLUMN_MEDICINE = "update medicine set user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?, medicine_name = ?, dose = ?, dose_unit = ?, usage = ?, usage_info = ?, medicinecomment = ?, dispense = ?, dispense_unit = ?, rp_comment = ?, image_data = ? where id = ?";
    /**
     * This has the same text as SQL_UPDATE_ALL_COLUMN_MEDICINE, but editing one does not change
     * the other. There are 15 placeholders, 14 set values then id. id is not unique, so all rows
     * sharing it are updated.
     */
    private static final String SQL_UPDATE_MEDICINE = "update medicine set user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?, medicine_name = ?, dose = ?, dose_unit = ?, usage = ?, usage_info = ?, medicinecomment = ?, dispense = ?, dispense_unit = ?, rp_comment = ?, image_data = ? where id = ?";
    /** SELECT SQL medicine */
    private static final String SQL_SELECT_MEDICINE_WITH_MEDID = "select * from medicine where id = ? order by _id desc";
    private static final String SQL_SELECT_MEDICINE_WITH_PREID = "select * from medicine where prescription_id = ? order by _id desc";

    /** CREATE SQL contact */
    private static final String CREATE_CONTACT_TABLE =
                                   "create table if not exists contact (_id integer primary key,"
                                   + " sortnumber integer not null,"
                                   + " contactid integer not null,"
                                   + " type text not null,"
                                   + " checked integer default 0)";

    private static final String CREATE_SICKNESS_TABLE =
            "create table if not exists sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)";

    private static final String SQL_ILLNESS_INSERT =
            "insert into sickness (user_id, illid, genre, name) values (?, ?, ?, ?)";

    private static final String SQL_SELECT_MSICKNESS_LIST =
            "select * from sickness where genre = ? order by _id";

    private static final String SQL_SELECT_MSICKNESS_ILLID =
            "select * from sickness where illid = ? order by _id";

    /**
     * illid has no unique constraint, so this rewrites every sickness row with the given illid.
     * user_id, name and genre are bound in that order before illid.
     */
    private static final String SQL_UPDATE_ILLNESS =
            "update sickness set user_id = ?, name = ?, genre = ? where illid = ?";

    private static final String DELETE_SICKNESS_TABLE =
            "DROP TABLE IF EXISTS sickness";

    /** CREATE SQL rescue */
    private static final String CREATE_RESCUE_TABLE =
        "create table if not exists rescue (_id integer primary key," +
                                           " ecode text not null," +
                                           " latitude real not null," +
                                           " longitude real not null," +
                                           " name text," +
                                           " address text," +
                                           " dateregistered integer not null," +
                                           " userstatus text," +
                                           " principal tex," +
                                           " callcount integer not null default 1," +
                                           " message text," +
                                           " emergencycallid integer not null default 0," +
                                           " manualcall text," +
                                           " confirm text," +
                                           " accepted integer not null default 0)";

    /**
     * Unlike CREATE_RESCUE_TABLE, the added column has no not-null constraint and no default, so
     * rows already present when it is added read back null rather than 0.
     */
    private static final String ADD_EMERGENCYCALLID_RESCUE = "alter table rescue add emergencycallid integer";
    private static final String RESCUE_COLUMNS_CHK_SQL = "select * from rescue";
    /**
     * Without IF EXISTS, executing this throws SQLiteException when rescue is absent, unlike the
     * other drop statements here.
     */
    private static final String DELETE_RESCUE_TABLE = "drop table rescue";
    /**
     * CREATE_RESCUE_TABLE defines 15 columns, so this count describes a narrower rescue layout
     * than the one onCreate builds.
     */
    private static final int OLD_RESCUE_COLUMNS = 12;
    /**
     * Columns left out take their defaults: callcount 1 and accepted 0, the rest null. _id is
     * assigned as the rowid. ecode, latitude, longitude and dateregistered are not null and must
     * be bound.
     */
    private static final String INSERT_RESCUE_SQL = "insert into rescue(ecode, latitude, longitude, dateregistered, message, emergencycallid, manualcall, confirm) values (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The four statements built from this base add odflg, src, chd and updated, which
     * CREATE_RESCUE_FACILITY already defines. Run against a table that has them, SQLite fails with
     * a duplicate column error, so they apply only to a rescue_facility table lacking those
     * columns.
     */
    private final String SQL_ADD_COLUMN_BASE = "alter table rescue_facility add column ";

    private final String SQL_ADD_ODFLG = SQL_ADD_COLUMN_BASE + "odflg text";

    private final String SQL_ADD_SRC = SQL_ADD_COLUMN_BASE + "src text";

    private final String SQL_ADD_CHD = SQL_ADD_COLUMN_BASE + "chd text";

    private final String SQL_ADD_UPDATED = SQL_ADD_COLUMN_BASE + "updated text";

    /** CREATE SQL rescue_facility */
    private static final String CREATE_RESCUE_FACILITY =
            "create table if not exists rescue_facility (_id integer primary key," +
                                                       " ecode text not null," +
                                                       " latitude real not null," +
                                                       " longitude real not null," +
                                                       " no integer not null," +
                                                       " type integer not null," +
                                                       " name text," +
                                                       " area text," +
                                                       " address text," +
                                                       " tel text," +
                                                       " url text," +
                                                       " detail text," +
                                                       " opentime text," +
                                                       " closetime text," +
                                                       " holidaydetail text," +
                                                       " facilitytype integer not null," +
                                                       " odflg text," +
                                                       " src text," +
                                                       " chd text," +
                                                       " updated text)";

    /** CREATE SQL receivehistory */
    private static final String CREATE_RECEIVE_HISTORY_TABLE =
            "create table if not exists receivehistory(_id integer primary key," +
                                                       " messageid integer not null default 0," +
                                                       " messagesenddate integer  not null," +
                                                       " message text not null," +
                                                       " htmltext text not null," +
                                                       " alreadyreadflag integer not null default 0," +
                                                       " message_type integer not null default 0)";

    /** CREATE SQL prescriptionhistory */
    private static final String CREATE_PRESCRIPTION_TABLE =
            "create table if not exists prescriptionhistory(_id integer primary key," +
                    " user_id text,"+
                    " date text not null," +
                    " prescription_id integer not null default 0," +
                    " hospital text not null," +
                    " department text not null," +
                    " doctor text," +
                    " pharmacy text," +
                    " pharmacist text," +
                    " content text," +
                    " medicinefee integer default 0," +
                    " datetakestart text not null," +
                    " datetakeend text not null," +
                    " takecomment text," +
                    " qrflg integer default 0)";

    /**
     * The bind order differs from the column order in CREATE_PRESCRIPTION_TABLE: prescription_id
     * is bound first, then user_id. date, hospital, department, datetakestart and datetakeend are
     * not null, so binding null to any of them makes the insert fail.
     */
    private static final String SQL_INSERT_PRESCRIPTION_HISTORY = "insert into prescriptionhistory (prescription_id, user_id, date, hospital, department, doctor, " +
            "pharmacy, pharmacist, content, medicinefee, datetakestart, datetakeend, takecomment, qrflg) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * prescription_id has no unique constraint, so this removes all rows carrying that value.
     */
    private static final String SQL_DELETE_PRESCRIPTION_HISTORY = "delete from prescriptionhistory where prescription_id = ?";
    private static final String SQL_DELETE_ALL_PRESCRIPTION_HISTORY = "delete from prescriptionhistory";
    /**
     * There are 14 placeholders: the 13 set values in the listed order, then prescription_id last.
     * prescription_id is not unique, so every row sharing it is rewritten.
     */
    private static final String SQL_UPDATE_PRESCRIPTION_HISTORY = "update prescriptionhistory set user_id = ?, date = ?, hospital = ?, department = ?, doctor = ?, " +
            "pharmacy = ?, pharmacist = ?, content = ?, medicinefee = ?, datetakestart = ?, datetakeend = ?, takecomment = ?, qrflg = ? where prescription_id = ?";
    /**
     * date is a text column, so this sorts by string comparison. The order is chronological only
     * when every value uses the same zero-padded, year-first format.
     */
    private static final String SQL_SELECT_PRESCRIPTION_HISTORY_LIST = "select * from prescriptionhistory order by date desc";

    private static final String DELETE_PRESCRIPTION_TABLE = "DROP TABLE IF EXISTS prescriptionhistory";

    /** 受信履歴のクリア */
    private static final String CLEAR_RECEIVE_HISTORY_TABLE = "delete from receivehistory";
    /** messageidに区切り文字を含むメッセージのみ削除 */
    private static final String ERR_DATA_DELETE_RECEIVE_HISTORY_TABLE = "delete from receivehistory where messageid glob '*:*'";
    /** メッセージタイプ(recivehistoryテーブルにメッセージ格納時、messageidが重複しないようtypeと組み合わせる)の区切り文字 */
    private static final String MESSAGE_TYPE_SPLITTER = ":";

    /** CREATE SQL hospitalhistory */
    private static final String CREATE_HOSPITAL_HISTORY_TABLE =
            "create table if not exists hospitalhistory(_id integer primary key," +
            " user_id text,"+
            " id integer not null default 0," +
            " day integer not null default 0," +
            " hospitalname text not null," +
            " department text not null)";

    private static final String SQL_INSERT_HOSPITAL_HISTORY =
            "insert into hospitalhistory (user_id, id, day, hospitalname, department) values (?, ?, ?, ?, ?)";

    private static final String DELETE_HOSPITAL_HISTORY_TABLE = "DROP TABLE IF EXISTS hospitalhistory";
    /**
     * day is an integer column, so this sort is numeric, unlike the text date sorts on
     * prescriptionhistory and picture_info.
     */
    private static final String SQL_SELECT_HOSPITAL_HISTORY_LIST = "select * from hospitalhistory order by day desc";

    /** CREATE SQL Dialysis_history table */
    private static final String CREATE_DIALYSIS_HISTORY_TABLE =
            "create table if not exists dialysis_history(_id integer primary key," +
                    " user_id text,"+
                    " index_num integer not null," +
                    " clinic_name text not null," +
                    " update_date text not null," +
                    " item_name text not null," +
                    " item_alignment text not null,"+
                    " item_value text not null)";

    private static final String DELETE_DIALYSIS_HISTORY_TABLE = "DROP TABLE IF EXISTS dialysis_history";

    /** CREATE SQL primaryCareDoctor */
    private static final String CREATE_PRIMARY_CARE_DOCTOR_TABLE =
            "create table if not exists primaryCareDoctor(_id integer primary key," +
                    " user_id text," +
                    " primary_doctor_id integer not null default 0," +
                    " institute_name text," +
                    " department text," +
                    " doctor_name text," +
                    " address text," +
                    " tel text," +
                    " message text)";

    // add primaryCareDoctor
    private static final String SQL_PRIMARY_CARE_DOCTOR_INSERT =
            "insert into primaryCareDoctor (user_id, primary_doctor_id, institute_name," +
                    " department, doctor_name, address, tel, message) values (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * There are 9 placeholders. user_id is set first and matched again ninth, so both must carry
     * the same value to keep the key. Every row for that user_id is rewritten.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_UPDATE =
            "update primaryCareDoctor set user_id = ?, primary_doctor_id = ?," +
                    " institute_name = ?, department = ?, doctor_name = ?, address = ?, tel = ?, message = ?" +
                    " where user_id = ?";

    /**
     * "user_id = ?" never matches rows whose user_id is null, because a comparison with null is
     * never true in SQL.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_SELECT =
            "select * from primaryCareDoctor where user_id = ?";

    private static final String SQL_PRIMARY_CARE_DOCTOR_SELECT_LIST = "select * from primaryCareDoctor";

    private static final String SQL_PRIMARY_CARE_DOCTOR_DELETE_ALL = "delete from primaryCareDoctor";
    /**
     * This removes every primaryCareDoctor row for the given user_id.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_DELETE = "delete from primaryCareDoctor where user_id = ?";
    private static final String DELETE_PRIMARY_CARE_DOCTOR_TABLE = "DROP TABLE IF EXISTS primaryCareDoctor";

    /** CREATE SQL medical_check_result */
    private static final String CREATE_MEDICAL_CHECK_RESULT_TABLE =
            "create table if not exists medical_check_result (" +
                    "_id text primary key," +
                    " user_id text," +
                    " id integer not null default 0," +
                    " picture1 text," +
                    " comment1 text," +
                    " picture2 text," +
                    " comment2 text," +
                    " picture3 text," +
                    " comment3 text," +
                    " picture4 text," +
                    " comment4 text," +
                    " picture5 text," +
                    " comment5 text)";

    // add medical_check_result
    private static final String SQL_INSERT_MEDICAL_CHECK_RESULT =
            "insert into medical_check_result (user_id, id, picture1, comment1," +
                    " picture2, comment2, picture3, comment3, picture4, comment4, picture5, comment5)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * There is no where clause, so one execution overwrites the pictures and comments of every row
     * in medical_check_result, not one record.
     */
    private static final String SQL_UPDATE_MEDICAL_CHECK_RESULT_ALL =
            "update medical_check_result set picture1 = ?, comment1 = ?," +
                    " picture2 = ?, comment2 = ?, picture3 = ?, comment3 = ?, picture4 = ?, comment4 = ?," +
                    " picture5 = ?, comment5 = ?";

    /**
     * There is also no where clause here: each execution sets comment1 to comment5 on every row
     * and leaves the picture columns untouched.
     */
    private static final String SQL_UPDATE_MEDICAL_CHECK_RESULT =
            "update medical_check_result set comment1 = ?, comment2 = ?," +
                    " comment3 = ?, comment4 = ?, comment5 = ?";

    /**
     * This matches id, not _id. id is not unique, so all rows with that value are removed.
     */
    private static final String SQL_MEDICAL_CHECK_RESULT =
            "delete from medical_check_result where id = ?";

    private static final String SQL_DELETE_ALL_MEDICAL_CHECK_RESULT =
            "delete from medical_check_result";

    private static final String SQL_SELECT_MEDICAL_CHECK_RESULT_LIST =
            "select * from medical_check_result order by _id desc";

    private static final String DELETE_MEDICAL_CHECK_RESULT_TABLE =
            "DROP TABLE IF EXISTS medical_check_result";

    /**
     * This holds eight record columns, then five picture slots of seven columns each. id is text
     * here, unlike the integer id columns of the other tables.
     */
    private static final String CREATE_PICTURE_INFO_TABLE =
            "create table if not exists picture_info (" +
                "_id text primary key," +
                " user_id text," +
                " id text," +
                " picture_info_type text," +
                " hospitalFlg text," +
                " date text," +
                " category text," +
                " hospital_name text," +
                " department text," +
                " picture_id_1 text," +
                " picture_type_1 text," +
                " picture_original_1 blob," +
                " picture_thumbnail_1 blob," +
                " pdt_file_path_1 text," +
                " comment_1 text," +
                " size_1 text," +
                " picture_id_2 text," +
                " picture_type_2 text," +
                " picture_original_2 blob," +
                " picture_thumbnail_2 blob," +
                " pdt_file_path_2 text," +
                " comment_2 text," +
                " size_2 text," +
                " picture_id_3 text," +
                " picture_type_3 text," +
                " picture_original_3 blob," +
                " picture_thumbnail_3 blob," +
                " pdt_file_path_3 text," +
                " comment_3 text," +
                " size_3 text," +
                " picture_id_4 text," +
                " picture_type_4 text," +
                " picture_original_4 blob," +
                " picture_thumbnail_4 blob," +
                " pdt_file_path_4 text," +
                " comment_4 text," +
                " size_4 text," +
                " picture_id_5 text," +
                " picture_type_5 text," +
                " picture_original_5 blob," +
                " picture_thumbnail_5 blob," +
                " pdt_file_path_5 text," +
                " comment_5 text," +
                " size_5 text)";

    /**
     * There are 43 placeholders: 8 record columns, then 7 per picture slot for slots 1 to 5 (8 + 5
     * × 7 = 43). Values must be bound in exactly the listed order.
     */
    private static final String SQL_INSERT_PICTURE_INFO =
            "insert into picture_info (" +
            "user_id, id, picture_info_type, hospitalFlg, date, category," +
            " hospital_name, department, picture_id_1, picture_type_1," +
            " picture_original_1, picture_thumbnail_1, pdt_file_path_1, comment_1, size_1," +
            " picture_id_2, picture_type_2, picture_original_2, picture_thumbnail_2, pdt_file_path_2," +
            " comment_2, size_2, picture_id_3, picture_type_3, picture_original_3," +
            " picture_thumbnail_3, pdt_file_path_3, comment_3, size_3, picture_id_4," +
            " picture_type_4, picture_original_4, picture_thumbnail_4, pdt_file_path_4, comment_4," +
            " size_4, picture_id_5, picture_type_5, picture_original_5, picture_thumbnail_5," +
            " pdt_file_path_5, comment_5, size_5)" +
            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_SELECT_PICTURE_INFO =
            "select * from picture_info where id = ?";
    /**
     * between is inclusive at both ends and compares date as text. id is text, so it is cast for
     * numeric order: "10" comes before "9" here, whereas a plain text sort would put "9" first.
     */
    private static final String SQL_SELECT_PICTURE_INFO_LIST =
            "select * from picture_info where picture_info_type = ? and date between ? and ? order by date desc , cast(id as integer) desc";
    private static final String SQL_DELETE_PICTURE_INFO =
            "delete from picture_info where id = ?";
    private static final String SQL_DELETE_PICTURE_INFO_ALL = "delete from picture_info";
    /**
     * This drops picture_info, and with it every stored picture blob.
     */
    private static final String DELETE_SHARED_INFO_TABLE = "DROP TABLE IF EXISTS picture_info";

    /**
     * There are 44 placeholders: the 43 columns in insert order, then the id to match last. id is
     * also set as the second value, so passing a different value there changes the record's id.
     */
    private static final String SQL_UPDATE_PICTURE_INFO = "update picture_info set user_id = ?, id = ?, picture_info_type = ?, hospitalFlg = ?, date = ?, category = ?," +
            " hospital_name = ?, department = ?, picture_id_1 = ?, picture_type_1 = ?, picture_original_1 = ?, picture_thumbnail_1 = ?, pdt_file_path_1 = ?, comment_1 = ?," +
            " size_1 = ?, picture_id_2 = ?, picture_type_2 = ?, picture_original_2 = ?, picture_thumbnail_2 = ?, pdt_file_path_2 = ?, comment_2 = ?, size_2 = ?," +
            " picture_id_3 = ?, picture_type_3 = ?, picture_original_3 = ?, picture_thumbnail_3 = ?, pdt_file_path_3 = ?, comment_3 = ?, size_3 = ?, picture_id_4 = ?," +
            " picture_type_4 = ?, picture_original_4 = ?, picture_thumbnail_4 = ?, pdt_file_path_4 = ?, comment_4 = ?, size_4 = ?, picture_id_5 = ?, picture_type_5 = ?," +
            " picture_original_5 = ?, picture_thumbnail_5 = ?, pdt_file_path_5 = ?, comment_5 = ?, size_5 = ? where id = ?";

    /**
     * Only the application context is passed on, so the helper never keeps the caller's context,
     * such as an Activity, alive for as long as the helper lives.
     */
    public MySosDb(Context context) {
        // A null factory makes SQLiteDatabase use its default cursor.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * This runs only when the database is first created, inside a transaction that
     * SQLiteOpenHelper commits before recording DB_VERSION. If any statement throws, nothing is
     * kept and the next open retries. "if not exists" lets each statement be replayed against
     * tables already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // medicine テーブル作成
        db.execSQL(CREATE_MEDICINE_TABLE);

        // contact
        db.execSQL(CREATE_CONTACT_TABLE);

        db.execSQL(CREATE_SICKNESS_TABLE);

        // rescue
        db.execSQL(CREATE_RESCUE_TABLE);
        // rescue-facility
        db.execSQL(CREATE_RESCUE_FACILITY);
        // 受信メッセージ保存テーブル
        db.execSQL(CREATE_RECEIVE_HISTORY_TABLE);
        db.execSQL(CREATE_PRESCRIPTION_TABLE);
        db.execSQL(CREATE_HOSPITAL_HISTORY_TABLE);
        // 透析履歴テーブル
        db.execSQL(CREATE_DIALYSIS_HISTORY_TABLE);
        // 主治医テーブル
        db.execSQL(CREATE_PRIMARY_CARE_DOCTOR_TABLE);
        // 検査結果テーブル
        db.execSQL(CREATE_MEDICAL_CHECK_RESULT_TABLE);

        // 共有情報保存テーブル
        db.execSQL(CREATE_PICTURE_INFO_TABLE);
    }

}
