/*
 * Keeps the app's local records in one SQLite file: medicines, prescriptions, illnesses, visits,
 * dialysis results, primary doctors, check results, pictures, contacts, rescue calls with
 * facilities, and received messages. Most write methods open the helper's database, run their
 * statements in one transaction and end it in finally, so a statement that throws rolls back the
 * whole call. onUpgrade reads old rows and shared preferences before dropping tables, then hands
 * them to migration methods that use the passed-in handle instead of opening one. Readers that
 * return a Cursor leave closing to the caller, and contact-directory lookups query the platform
 * contacts provider instead of this file's tables.
 */
package net.elrivex.mysos.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.db.dao.RescueItem;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.dto.DialysisItem;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.dto.HospitalHistoryDto;
import net.elrivex.mysos.dto.MedicalCheckResultDto;
import net.elrivex.mysos.dto.Medicine;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.dto.Rescue;
import net.elrivex.mysos.dto.Sickness;
import net.elrivex.mysos.network.api.MedicalCheckResultApi;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.data.ThumbData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database helper holding the local medicine, rescue and history tables.
 *
 * Open helper for the app database. onUpgrade runs its version blocks top to bottom, each guarded
 * by oldVersion, so a device several versions behind runs every later block in turn. Writes to the
 * contact table are serialized on LOCK.
 *
 * Every method that touches this helper's own database runs inside synchronized (LOCK). Because
 * LOCK is static, this also serializes callers that hold different instances. Each of these
 * methods ends with LOCK.notifyAll(), which is reached only when no exception escapes.
 *
 * SQLiteOpenHelper for rescue, rescue_facility and receivehistory. Writes run in a transaction
 * under the shared LOCK, while the receive-history cursor and count reads do not take it.
 *
 * 電子版お薬手帳 DBクラス
 *
 * Every method synchronizes on the one static LOCK, so database access is serialized across all
 * instances. Each call gets its own database handle and ends its own transaction before releasing
 * the lock.
 *
 * Helper for the app's SQLite tables. Every method except getDialysisHistory runs its database
 * work while holding LOCK, so those calls never overlap with each other.
 *
 * SQLite helper for the primaryCareDoctor and medical_check_result tables. Every method shown
 * takes the static LOCK, so calls are serialized across all instances of this class, not just one.
 *
 * Public methods that take LOCK serialize their database work on that monitor. The migration
 * methods use the database passed in by the caller and take no lock themselves.
 *
 * データベース操作クラス
 */
public class MySosDb extends SQLiteOpenHelper {

    /**
     * Log tag passed to LogEx.d by each catch block here that logs a stack trace, so all of this
     * class's logged failures share one tag.
     */
    private static final String TAG = "MySosDb";

    /**
     * File name of the database. SQLiteOpenHelper creates it in the app's database directory on
     * first open, so renaming this value would make existing installs open a new, empty file and
     * run onCreate instead of onUpgrade.
     */
    private static final String DB_NAME = "MyMedicineDb";

    /**
     * Schema version handed to SQLiteOpenHelper. A device whose file reports a lower number gets
     * onUpgrade with that number as oldVersion, so raising this value needs a matching oldVersion
     * block there; the last block handles anything below 14.
     */
    private static final int DB_VERSION = 14;

    /** ロック用オブジェクト */
    private static final Object[] LOCK = new Object[0];

    /**
     * Value 0 matches what updateReceiveHistoryOldmsgId writes into alreadyreadflag;
     * getReceiveHistoryAlreadyCount counts only rows whose flag differs from 0.
     */
    public static final long READED_TEXT = 0L;
    /**
     * Any non-zero alreadyreadflag, whether this 1 or the Long.MAX_VALUE that
     * insertReceiveHistoryMedId stores, is counted alike by getReceiveHistoryAlreadyCount, because
     * that query only tests for <> 0.
     */
    public static final long BEFORE_READ_TEXT = 1L;
    /**
     * These key strings equal the Bundle keys insertReceiveHistoryMedId reads: "messageid",
     * "message", "type", "date" and "htmltext". That method spells the keys out literally, so
     * changing a value here does not change what it reads.
     */
    public static final String MESSAGE_ID_STR = "messageid";
    public static final String MESSAGE_STR = "message";
    public static final String TYPE_STR = "type";
    public static final String DATE_STR = "date";
    public static final String HTML_STR = "htmltext";

    /** CREATE SQL medicine */
    private static final String CREATE_MEDICINE_TABLE = "create table if not exists medicine (_id text primary key, user_id text, id integer not null default 0, qr_flg integer not null default 0, prescription_id text, rp text, medicine_name text, dose text, dose_unit text, usage text, usage_info text, medicinecomment text, dispense text, dispense_unit text, rp_comment text, image_data text)";
    /**
     * Same statement as the medicine drop in onUpgrade's version 12 block; IF EXISTS lets it run
     * on a database that never had the table.
     */
    private static final String DELETE_MEDICINE_TABLE = "DROP TABLE IF EXISTS medicine";
    /** INSERT SQL medicine */
    private static final String SQL_INSERT_MEDICINE = "insert into medicine (user_id, id, qr_flg, prescription_id, rp, medicine_name, dose, dose_unit, usage, usage_info, medicinecomment, dispense, dispense_unit, rp_comment, image_data) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /** SELECT SQL medicine 薬リスト取得 */
    private static final String SQL_SELECT_MEDICINE_LIST_ALL = "select * from medicine";
    /**
     * Same query selectMedicineList() runs inline. Rows come back ordered by the text _id column,
     * not by the numeric id column the other medicine statements key on.
     */
    private static final String SQL_SELECT_MEDICINE_LIST = "select * from medicine order by _id desc";
    /** SELECT SQL medicine 処方に紐づかない薬のみ取得 */
    public static final String SQL_SELECT_MEDICINE_OTC_LIST = "select * from medicine where prescription_id = 0 order by _id desc";
    /** 期限切れ以外の処方に紐づくお薬を取得 */
    public static final String SQL_SELECT_MEDICINE_PRESCRIPTION_LIST = "select medicine.* from (select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription left outer join medicine as medicine where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc";
    /** DELETE SQL medicine */
    private static final String SQL_DELETE_MEDICINE = "delete from medicine where id = ?";
    /**
     * Same text deleteMedicineAll compiles inline; it removes every medicine row but keeps the
     * table.
     */
    private static final String SQL_DELETE_ALL_MEDICINE = "delete from medicine";
    /** UPDATE SQL medicine */
    private static final String SQL_UPDATE_ALL_COLUMN_MEDICINE = "update medicine set user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?, medicine_name = ?, dose = ?, dose_unit = ?, usage = ?, usage_info = ?, medicinecomment = ?, dispense = ?, dispense_unit = ?, rp_comment = ?, image_data = ? where id = ?";
    /**
     * Identical text to the all-column update above: fourteen set columns followed by the id in
     * the where clause, which is the bind order updateMedicine and updateAllClumnMedicine both
     * use.
     */
    private static final String SQL_UPDATE_MEDICINE = "update medicine set user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?, medicine_name = ?, dose = ?, dose_unit = ?, usage = ?, usage_info = ?, medicinecomment = ?, dispense = ?, dispense_unit = ?, rp_comment = ?, image_data = ? where id = ?";
    /** SELECT SQL medicine */
    private static final String SQL_SELECT_MEDICINE_WITH_MEDID = "select * from medicine where id = ? order by _id desc";
    /**
     * Same query selectMedicineWithPreId runs; the prescription id is passed as a string and
     * matched against the text prescription_id column.
     */
    private static final String SQL_SELECT_MEDICINE_WITH_PREID = "select * from medicine where prescription_id = ? order by _id desc";

    /** CREATE SQL contact */
    private static final String CREATE_CONTACT_TABLE =
                                   "create table if not exists contact (_id integer primary key,"
                                   + " sortnumber integer not null,"
                                   + " contactid integer not null,"
                                   + " type text not null,"
                                   + " checked integer default 0)";

    /**
     * illid holds the illness id the other sickness statements key on, genre splits the lists
     * selectSicknessList returns, and _id is a text primary key that the inserts here never set.
     */
    private static final String CREATE_SICKNESS_TABLE =
            "create table if not exists sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)";

    /**
     * Parameter order is user_id, illid, genre, name, the order insertIllness binds.
     */
    private static final String SQL_ILLNESS_INSERT =
            "insert into sickness (user_id, illid, genre, name) values (?, ?, ?, ?)";

    /**
     * Same query selectSicknessList runs for one genre.
     */
    private static final String SQL_SELECT_MSICKNESS_LIST =
            "select * from sickness where genre = ? order by _id";

    /**
     * Same query countIllness runs; only its row count is used.
     */
    private static final String SQL_SELECT_MSICKNESS_ILLID =
            "select * from sickness where illid = ? order by _id";

    /**
     * name is the second parameter and genre the third, with illid last; updateIllness binds in
     * exactly this order, so reordering the set list means reordering its binds.
     */
    private static final String SQL_UPDATE_ILLNESS =
            "update sickness set user_id = ?, name = ?, genre = ? where illid = ?";

    /**
     * Same drop onUpgrade's version 12 block runs before recreating sickness.
     */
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
     * Same ALTER onUpgrade runs in its version 4 block; SQLite gives every existing row NULL in
     * the new column.
     */
    private static final String ADD_EMERGENCYCALLID_RESCUE = "alter table rescue add emergencycallid integer";
    /**
     * Same query getRescueColumnCount runs. Only the column names of the result are read, so it
     * works on an empty table.
     */
    private static final String RESCUE_COLUMNS_CHK_SQL = "select * from rescue";
    /**
     * Same statement as the drop in onUpgrade's version 9 block. Without IF EXISTS it throws
     * SQLException when rescue is absent.
     */
    private static final String DELETE_RESCUE_TABLE = "drop table rescue";
    /**
     * Column count compared in onUpgrade: a rescue table with exactly 12 columns gets the
     * emergencycallid column added. A table built from CREATE_RESCUE_TABLE has 15 columns, _id
     * through accepted, so it is left as is.
     */
    private static final int OLD_RESCUE_COLUMNS = 12;
    /**
     * Same insert insertRescue compiles inline: eight parameters, from ecode through confirm.
     */
    private static final String INSERT_RESCUE_SQL = "insert into rescue(ecode, latitude, longitude, dateregistered, message, emergencycallid, manualcall, confirm) values (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Instance field, unlike the static SQL above. The trailing space lets the four statements
     * below append a column definition directly; onUpgrade's version 10 block runs the same four
     * statements as literals.
     */
    private final String SQL_ADD_COLUMN_BASE = "alter table rescue_facility add column ";

    /**
     * The four added columns match the last four of CREATE_RESCUE_FACILITY and the last four
     * parameters, 16 to 19, that importFacility and insertFacility bind.
     */
    private final String SQL_ADD_ODFLG = SQL_ADD_COLUMN_BASE + "odflg text";

    /**
     * Second of the four; it must stay in the same position relative to the others as the src
     * column holds in the facility insert.
     */
    private final String SQL_ADD_SRC = SQL_ADD_COLUMN_BASE + "src text";

    /**
     * Third of the four; existing facility rows read NULL for this column after the ALTER.
     */
    private final String SQL_ADD_CHD = SQL_ADD_COLUMN_BASE + "chd text";

    /**
     * Last of the four; a further rescue_facility column would need both a new ALTER block in
     * onUpgrade and a twentieth parameter in both facility inserts.
     */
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
     * Fourteen parameters with prescription_id first; insertPrescriptionHistory builds the same
     * text and binds in this order.
     */
    private static final String SQL_INSERT_PRESCRIPTION_HISTORY = "insert into prescriptionhistory (prescription_id, user_id, date, hospital, department, doctor, " +
            "pharmacy, pharmacist, content, medicinefee, datetakestart, datetakeend, takecomment, qrflg) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Same delete deletePrescriptionHistory compiles. Every row with the id goes, since the table
     * puts no unique constraint on prescription_id.
     */
    private static final String SQL_DELETE_PRESCRIPTION_HISTORY = "delete from prescriptionhistory where prescription_id = ?";
    /**
     * Same delete deletePrescriptionHistoryAll compiles; the table itself is kept.
     */
    private static final String SQL_DELETE_ALL_PRESCRIPTION_HISTORY = "delete from prescriptionhistory";
    /**
     * Thirteen set columns then prescription_id in the where clause, the order
     * updatePrescriptionHistory binds.
     */
    private static final String SQL_UPDATE_PRESCRIPTION_HISTORY = "update prescriptionhistory set user_id = ?, date = ?, hospital = ?, department = ?, doctor = ?, " +
            "pharmacy = ?, pharmacist = ?, content = ?, medicinefee = ?, datetakestart = ?, datetakeend = ?, takecomment = ?, qrflg = ? where prescription_id = ?";
    /**
     * date is a text column, so the descending order compares text; selectPrescriptionList runs
     * the same query.
     */
    private static final String SQL_SELECT_PRESCRIPTION_HISTORY_LIST = "select * from prescriptionhistory order by date desc";

    /**
     * Same drop onUpgrade's version 12 block runs before recreating prescriptionhistory with no
     * rows copied.
     */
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

    /**
     * Five parameters; insertHospitalHistory and the insert branch of updateHospitalHistory bind
     * user_id, id, day, hospitalname and department in this order.
     */
    private static final String SQL_INSERT_HOSPITAL_HISTORY =
            "insert into hospitalhistory (user_id, id, day, hospitalname, department) values (?, ?, ?, ?, ?)";

    /**
     * Same drop onUpgrade's version 12 block runs; the table is recreated empty there.
     */
    private static final String DELETE_HOSPITAL_HISTORY_TABLE = "DROP TABLE IF EXISTS hospitalhistory";
    /**
     * Same query selectHospitalHistoryList runs; day is an integer column, so the order is
     * numeric.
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

    /**
     * Same drop onUpgrade's version 12 block runs before recreating dialysis_history.
     */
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
     * Keyed on user_id, which is bound twice: first to set the column and last for the where
     * clause. updatePrimaryCareDoctor instead keys on primary_doctor_id.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_UPDATE =
            "update primaryCareDoctor set user_id = ?, primary_doctor_id = ?," +
                    " institute_name = ?, department = ?, doctor_name = ?, address = ?, tel = ?, message = ?" +
                    " where user_id = ?";

    /**
     * Same query selectPrimaryCareDoctor runs; that method reads only the first matching row.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_SELECT =
            "select * from primaryCareDoctor where user_id = ?";

    /**
     * Same query selectPrimaryCareDoctorList runs, returning rows in table order.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_SELECT_LIST = "select * from primaryCareDoctor";

    private static final String SQL_PRIMARY_CARE_DOCTOR_DELETE_ALL = "delete from primaryCareDoctor";
    /**
     * Removes rows by user_id; deletePrimaryCareDoctor removes by primary_doctor_id instead.
     */
    private static final String SQL_PRIMARY_CARE_DOCTOR_DELETE = "delete from primaryCareDoctor where user_id = ?";
    /**
     * Same drop onUpgrade's version 12 block runs before creating primaryCareDoctor again.
     */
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
     * Has no where clause, so it rewrites every row of medical_check_result;
     * updateMedicalCheckResulAll runs the same text with pictures and comments interleaved in this
     * order.
     */
    private static final String SQL_UPDATE_MEDICAL_CHECK_RESULT_ALL =
            "update medical_check_result set picture1 = ?, comment1 = ?," +
                    " picture2 = ?, comment2 = ?, picture3 = ?, comment3 = ?, picture4 = ?, comment4 = ?," +
                    " picture5 = ?, comment5 = ?";

    /**
     * Also without a where clause: every row gets the five comments while its picture columns stay
     * as they are. updateMedicalCheckResul runs the same text.
     */
    private static final String SQL_UPDATE_MEDICAL_CHECK_RESULT =
            "update medical_check_result set comment1 = ?, comment2 = ?," +
                    " comment3 = ?, comment4 = ?, comment5 = ?";

    /**
     * Deletes by the integer id column; deleteMedicalCheckResul runs this once per id in one
     * transaction.
     */
    private static final String SQL_MEDICAL_CHECK_RESULT =
            "delete from medical_check_result where id = ?";

    /**
     * Same delete deleteMedicalCheckResulAll compiles; the table stays.
     */
    private static final String SQL_DELETE_ALL_MEDICAL_CHECK_RESULT =
            "delete from medical_check_result";

    /**
     * Same query selectMedicalCheckResult and selectMedicalCheckResultUpgradeVer run; both keep
     * only the first row it returns.
     */
    private static final String SQL_SELECT_MEDICAL_CHECK_RESULT_LIST =
            "select * from medical_check_result order by _id desc";

    /**
     * Same drop the version 12 and version 13 blocks of onUpgrade run.
     */
    private static final String DELETE_MEDICAL_CHECK_RESULT_TABLE =
            "DROP TABLE IF EXISTS medical_check_result";

    /**
     * Eight header columns followed by five image slots of seven columns each: id, type, original,
     * thumbnail, PDF path, comment and size. Originals and thumbnails are blobs holding the bytes
     * of text values, as createPictureInfo writes them through convertToByte, and id is text,
     * which is why the list query casts it for ordering.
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
     * 43 parameters: the 8 header columns plus 5 slots of 7 columns. createPictureInfo binds them
     * in exactly this order, so a column added here must be added there at the same position.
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

    /**
     * Same query selectPictureInfo runs; id is compared as text.
     */
    private static final String SQL_SELECT_PICTURE_INFO =
            "select * from picture_info where id = ?";
    /**
     * Three parameters: the type and an inclusive date range, bound as strings against the text
     * date column, so the range test compares text; digit strings of equal length compare as their
     * numbers do. Rows with equal dates fall back to id cast to integer, so id "10" sorts before
     * "9" in this descending order.
     */
    private static final String SQL_SELECT_PICTURE_INFO_LIST =
            "select * from picture_info where picture_info_type = ? and date between ? and ? order by date desc , cast(id as integer) desc";
    /**
     * Same delete deletePictureInfo runs once per id.
     */
    private static final String SQL_DELETE_PICTURE_INFO =
            "delete from picture_info where id = ?";
    /**
     * Same delete deletePictureInfoAll compiles.
     */
    private static final String SQL_DELETE_PICTURE_INFO_ALL = "delete from picture_info";
    private static final String DELETE_SHARED_INFO_TABLE = "DROP TABLE IF EXISTS picture_info";

    /**
     * 44 parameters: the 43 of the insert in the same order, then the id again for the where
     * clause, as updatePictureInfo binds it.
     */
    private static final String SQL_UPDATE_PICTURE_INFO = "update picture_info set user_id = ?, id = ?, picture_info_type = ?, hospitalFlg = ?, date = ?, category = ?," +
            " hospital_name = ?, department = ?, picture_id_1 = ?, picture_type_1 = ?, picture_original_1 = ?, picture_thumbnail_1 = ?, pdt_file_path_1 = ?, comment_1 = ?," +
            " size_1 = ?, picture_id_2 = ?, picture_type_2 = ?, picture_original_2 = ?, picture_thumbnail_2 = ?, pdt_file_path_2 = ?, comment_2 = ?, size_2 = ?," +
            " picture_id_3 = ?, picture_type_3 = ?, picture_original_3 = ?, picture_thumbnail_3 = ?, pdt_file_path_3 = ?, comment_3 = ?, size_3 = ?, picture_id_4 = ?," +
            " picture_type_4 = ?, picture_original_4 = ?, picture_thumbnail_4 = ?, pdt_file_path_4 = ?, comment_4 = ?, size_4 = ?, picture_id_5 = ?, picture_type_5 = ?," +
            " picture_original_5 = ?, picture_thumbnail_5 = ?, pdt_file_path_5 = ?, comment_5 = ?, size_5 = ? where id = ?";

    /**
     * Hands SQLiteOpenHelper the application context, which lives as long as the process, rather
     * than the caller's context. The file is opened lazily by the first getReadableDatabase or
     * getWritableDatabase call, and that call is what runs onCreate or onUpgrade.
     */
    public MySosDb(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the file has no schema yet and builds all twelve tables at their current
     * layout. SQLiteOpenHelper then records version 14, so onUpgrade does not run for this file
     * until DB_VERSION rises.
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

    /**
     * Worked path for oldVersion 11: the blocks for 1 to 10 are skipped, except that the version 4
     * test still queries rescue's column count, and blocks 12, 13 and 14 then run in order.
     * Because || short-circuits, getRescueColumnCount runs only when oldVersion is above 4.
     * SQLiteOpenHelper runs this whole method inside one transaction, so the migration helpers'
     * own beginTransaction calls nest inside it, and an exception thrown out of here leaves the
     * file at its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB更新

        // version 1～
        if (oldVersion < 2) {
            // These repeat onCreate's statements as literals; if not exists leaves any table that
            // already exists unchanged, columns included.
            db.execSQL("create table if not exists contact (_id integer primary key, sortnumber integer not null, contactid integer not null, type text not null, checked integer default 0)");
            db.execSQL("create table if not exists sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)");
            db.execSQL("create table if not exists rescue (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, name text, address text, dateregistered integer not null, userstatus text, principal tex, callcount integer not null default 1, message text, emergencycallid integer not null default 0, manualcall text, confirm text, accepted integer not null default 0)");
            db.execSQL("create table if not exists rescue_facility (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, no integer not null, type integer not null, name text, area text, address text, tel text, url text, detail text, opentime text, closetime text, holidaydetail text, facilitytype integer not null, odflg text, src text, chd text, updated text)");
            // 受信履歴テーブル作成
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }
        // version 2
        if (oldVersion == 2) {
            // For oldVersion 2 this create runs here and again in the <= 3 block below; the second
            // run changes nothing because of if not exists.
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }
        /* ============================================================ */
        /* version 3 */
        if (oldVersion <= 3) {
            // Covers oldVersion 2 and 3; a version 1 database already received receivehistory in
            // the first block.
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }

        /* ============================================================ */
        /* version 4 */
        // rescue テーブルのカラム数は version 4 より後の場合のみ確認する
        if (oldVersion <= 4 || getRescueColumnCount(db) == OLD_RESCUE_COLUMNS) {
            // DBカラム追加
            db.execSQL("alter table rescue add emergencycallid integer");
        }
        /* ============================================================ */
        /* version 9～ */
        if (oldVersion <= 9) {
            // New for versions up to 9: the two history tables and dialysis_history are created,
            // and rescue is replaced, so its stored calls are discarded while rescue_facility
            // keeps its rows.
            db.execSQL("create table if not exists prescriptionhistory(_id integer primary key, user_id text, date text not null, prescription_id integer not null default 0, hospital text not null, department text not null, doctor text, pharmacy text, pharmacist text, content text, medicinefee integer default 0, datetakestart text not null, datetakeend text not null, takecomment text, qrflg integer default 0)");
            db.execSQL("create table if not exists hospitalhistory(_id integer primary key, user_id text, id integer not null default 0, day integer not null default 0, hospitalname text not null, department text not null)");
            // Has no IF EXISTS, so this block succeeds only when rescue is present; the create
            // that follows restores the current 15-column layout, with emergencycallid, whatever
            // the version 4 step did.
            db.execSQL("drop table rescue");
            db.execSQL("create table if not exists rescue (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, name text, address text, dateregistered integer not null, userstatus text, principal tex, callcount integer not null default 1, message text, emergencycallid integer not null default 0, manualcall text, confirm text, accepted integer not null default 0)");
            db.execSQL("create table if not exists dialysis_history(_id integer primary key, user_id text, index_num integer not null, clinic_name text not null, update_date text not null, item_name text not null, item_alignment text not null, item_value text not null)");
        }
        /* ============================================================ */
        /* version 10～ */
        if (oldVersion < 10) {
            // カラム追加
            db.execSQL("alter table rescue_facility add column odflg text");
            // These ALTERs append the columns CREATE_RESCUE_FACILITY ends with; existing facility
            // rows get NULL in each.
            db.execSQL("alter table rescue_facility add column src text");
            db.execSQL("alter table rescue_facility add column chd text");
            db.execSQL("alter table rescue_facility add column updated text");
        }
        /* ============================================================ */
        /* version 11～ */
        if (oldVersion < 11) {
            // かかりつけ医テーブル作成
            db.execSQL("create table if not exists primaryCareDoctor(_id integer primary key, user_id text, primary_doctor_id integer not null default 0, institute_name text, department text, doctor_name text, address text, tel text, message text)");
        }
        /* ============================================================ */
        /* version 12～ */
        if (oldVersion < 12) {
            // from medicine table
            List<Medicine> oldMedicineList = selectMedicineOldList(db);
            // 内服薬テーブル削除
            db.execSQL("DROP TABLE IF EXISTS medicine");
            // 作成
            db.execSQL("create table if not exists medicine (_id text primary key, user_id text, id integer not null default 0, qr_flg integer not null default 0, prescription_id text, rp text, medicine_name text, dose text, dose_unit text, usage text, usage_info text, medicinecomment text, dispense text, dispense_unit text, rp_comment text, image_data text)");

            // The old medicine rows were read before the drop, since the new table replaces them.
            // onUpgrade receives no context, so the application singleton supplies one for the
            // user id, image files and preferences. Of the tables dropped in this block only
            // medicine and medical_check_result are refilled, the first from those rows and the
            // second from preferences, and dataMigrationForCheckResult also sends an API request
            // from inside the upgrade; prescriptionhistory, sickness, hospitalhistory,
            // dialysis_history and primaryCareDoctor come back empty.
            Context context = MySosApplication.getInstance().getApplicationContext();
            // データ移行
            dataMigrationForMedicine(context, db, oldMedicineList);

            // 処方履歴テーブル削除
            db.execSQL("DROP TABLE IF EXISTS prescriptionhistory");
            // 作成
            db.execSQL("create table if not exists prescriptionhistory(_id integer primary key, user_id text, date text not null, prescription_id integer not null default 0, hospital text not null, department text not null, doctor text, pharmacy text, pharmacist text, content text, medicinefee integer default 0, datetakestart text not null, datetakeend text not null, takecomment text, qrflg integer default 0)");
            // sicknessテーブル削除
            db.execSQL("DROP TABLE IF EXISTS sickness");
            // 作成
            db.execSQL("create table if not exists sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)");
            // 検診結果テーブル削除
            db.execSQL("DROP TABLE IF EXISTS medical_check_result");
            // 作成
            db.execSQL("create table if not exists medical_check_result (_id text primary key, user_id text, id integer not null default 0, picture1 text, comment1 text, picture2 text, comment2 text, picture3 text, comment3 text, picture4 text, comment4 text, picture5 text, comment5 text)");
            // データ移行
            dataMigrationForCheckResult(context, db);

            // 通院履歴テーブル削除
            db.execSQL("DROP TABLE IF EXISTS hospitalhistory");
            // 作成
            db.execSQL("create table if not exists hospitalhistory(_id integer primary key, user_id text, id integer not null default 0, day integer not null default 0, hospitalname text not null, department text not null)");

            // 透析履歴テーブル削除
            db.execSQL("DROP TABLE IF EXISTS dialysis_history");
            // 作成
            db.execSQL("create table if not exists dialysis_history(_id integer primary key, user_id text, index_num integer not null, clinic_name text not null, update_date text not null, item_name text not null, item_alignment text not null, item_value text not null)");


            // かかりつけ医テーブル削除
            db.execSQL("DROP TABLE IF EXISTS primaryCareDoctor");
            // かかりつけ医テーブル作成
            db.execSQL("create table if not exists primaryCareDoctor(_id integer primary key, user_id text, primary_doctor_id integer not null default 0, institute_name text, department text, doctor_name text, address text, tel text, message text)");

        }
        /* ============================================================ */
        /* version 13～ */
        if (oldVersion < 13) {
            // 画像保存テーブル作成
            db.execSQL("create table if not exists picture_info (_id text primary key, user_id text, id text, picture_info_type text, hospitalFlg text, date text, category text, hospital_name text, department text, picture_id_1 text, picture_type_1 text, picture_original_1 blob, picture_thumbnail_1 blob, pdt_file_path_1 text, comment_1 text, size_1 text, picture_id_2 text, picture_type_2 text, picture_original_2 blob, picture_thumbnail_2 blob, pdt_file_path_2 text, comment_2 text, size_2 text, picture_id_3 text, picture_type_3 text, picture_original_3 blob, picture_thumbnail_3 blob, pdt_file_path_3 text, comment_3 text, size_3 text, picture_id_4 text, picture_type_4 text, picture_original_4 blob, picture_thumbnail_4 blob, pdt_file_path_4 text, comment_4 text, size_4 text, picture_id_5 text, picture_type_5 text, picture_original_5 blob, picture_thumbnail_5 blob, pdt_file_path_5 text, comment_5 text, size_5 text)");
            // 画像保存テーブルにデータ登録
            MedicalCheckResultDto resultDto = selectMedicalCheckResultUpgradeVer(db);
            // selectMedicalCheckResultUpgradeVer returns a dto even when the table is empty, so
            // this test decides: with every picture and comment empty no picture_info row is
            // written, and medical_check_result is dropped below either way.
            if (checkResultDto(resultDto)) {
                // createPictureData keeps only slots with a picture or comment, so positions close
                // up: with only slots 2 and 4 filled the list is [slot 2, slot 4] and they land in
                // picture_info slots 1 and 2. Because the test above passed, the list holds
                // between one and five items.
                PictureData data = createPictureData(resultDto);
                // Only the image list is taken from data; the header below is set afresh, with
                // type "0", category "99" and the current time in milliseconds as date, whereas
                // data.date holds seconds.
                Context context = MySosApplication.getInstance().getApplicationContext();

                // データ登録
                PictureInfoDto pictureInfo = new PictureInfoDto();
                // ID
                pictureInfo.setId(String.valueOf(0));
                // ユーザID
                pictureInfo.setUserId(PreferenceUtil.getUserId(context));
                // 画像情報種別
                pictureInfo.setPictureInfoType(String.valueOf(0));
                // 医療機関フラグ
                pictureInfo.setHospitalFlg("");
                // 日付
                pictureInfo.setDate(String.valueOf(new GregorianCalendar().getTimeInMillis()));
                // カテゴリ
                pictureInfo.setCategory("99");
                // 医療機関名
                pictureInfo.setHospitalName("");
                // 科
                pictureInfo.setDepartment("");
                // 画像情報
                List<PictureInfoImageItem> list
                        = data.sharedInfoImageList;
                // Since checkResultDto passed, createPictureData produced at least one item here,
                // so this branch is the one taken.
                if (list != null && list.size() > 0) {
                    // The index, not the item, picks the slot: i from 0 to 4 maps to slots 1 to 5,
                    // and an index past 4 would match no case, though createPictureData never
                    // builds more than five items.
                    for (int i = 0; i < list.size(); i++) {
                        PictureInfoImageItem item = list.get(i);
                        switch (i) {
                            // Slot 1 copies the item as createPictureData built it: id 0 becomes
                            // "0", and the thumbnail and PDF path are empty strings.
                            case 0:
                                // データID
                                pictureInfo.setPictureId_1(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_1(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_1(item.getPictureOriginal());
                                // サムネイル
                                pictureInfo.setPictureThumbnail_1(item.getPictureThumbnail());
                                // PDFファイルパス
                                pictureInfo.setPdfFilePath_1(item.getPdfFilePath());
                                // サイズ
                                pictureInfo.setSize_1(item.getSize());
                                // コメント
                                pictureInfo.setComment_1(item.getComment());
                                break;
                            // Slots 2 to 4 repeat slot 1 with their own setters; only slot 5 below
                            // re-encodes its original.
                            case 1:
                                // データID
                                pictureInfo.setPictureId_2(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_2(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_2(item.getPictureOriginal());
                                // サムネイル
                                pictureInfo.setPictureThumbnail_2(item.getPictureThumbnail());
                                // PDFファイルパス
                                pictureInfo.setPdfFilePath_2(item.getPdfFilePath());
                                // サイズ
                                pictureInfo.setSize_2(item.getSize());
                                // コメント
                                pictureInfo.setComment_2(item.getComment());
                                break;
                            // Third slot, filled only when at least three of the five check-result
                            // slots had content.
                            case 2:
                                // データID
                                pictureInfo.setPictureId_3(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_3(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_3(item.getPictureOriginal());
                                // サムネイル
                                pictureInfo.setPictureThumbnail_3(item.getPictureThumbnail());
                                // PDFファイルパス
                                pictureInfo.setPdfFilePath_3(item.getPdfFilePath());
                                // サイズ
                                pictureInfo.setSize_3(item.getSize());
                                // コメント
                                pictureInfo.setComment_3(item.getComment());
                                break;
                            // Fourth slot, filled only when at least four check-result slots had
                            // content.
                            case 3:
                                // データID
                                pictureInfo.setPictureId_4(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_4(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_4(item.getPictureOriginal());
                                // サムネイル
                                pictureInfo.setPictureThumbnail_4(item.getPictureThumbnail());
                                // PDFファイルパス
                                pictureInfo.setPdfFilePath_4(item.getPdfFilePath());
                                // サイズ
                                pictureInfo.setSize_4(item.getSize());
                                // コメント
                                pictureInfo.setComment_4(item.getComment());
                                break;
                            // Slot 5 first stores the original as given and then tries to replace
                            // it: if decoding, decryption or bitmap rebuilding yields null, the
                            // value set here stays.
                            case 4:
                                // データID
                                pictureInfo.setPictureId_5(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_5(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_5(item.getPictureOriginal());

                                // BASE64の原本をBitmapとして読み直し、再暗号化して登録する
                                if (item.getPictureOriginal() != null) {
                                    // Util.decodeBse64 turns the stored Base64 text back into
                                    // encrypted bytes; a null result keeps the original string
                                    // untouched.
                                    byte[] decoded = Util.decodeBse64(item.getPictureOriginal());

                                    if (decoded != null) {
                                        // Decrypts with the same key string that is passed to
                                        // encryptFromByte below, so the rewritten value uses that
                                        // key as well; a null result keeps the original.
                                        byte[] convertByte = Util.decryptToByte("APP_SHARE_KEY_PLACEHOLDER", decoded);

                                        if (convertByte != null) {
                                            // Round-trips the image through a Bitmap, so what gets
                                            // stored is BitmapUtil.getBytes output rather than the
                                            // decrypted bytes as they came.
                                            Bitmap bitmap = BitmapUtil.getImage(convertByte);
                                            if (bitmap != null) {
                                                // Unlike the earlier steps, a null from encryption
                                                // does not keep the original: pictureData becomes ""
                                                // and slot 5 is stored empty.
                                                byte[] encrypted = Util.encryptFromByte("APP_SHARE_KEY_PLACEHOLDER", BitmapUtil.getBytes(bitmap));
                                                // 暗号化済みバイナリをBASE64に変換して登録する
                                                String pictureData = (encrypted != null) ? Util.encodeBase64(encrypted) : "";
                                                pictureInfo.setPictureOriginal_5(pictureData);
                                            }
                                        }
                                    }
                                }

                                // サムネイル
                                pictureInfo.setPictureThumbnail_5(item.getPictureThumbnail());
                                // PDFファイルパス
                                pictureInfo.setPdfFilePath_5(item.getPdfFilePath());
                                // サイズ
                                pictureInfo.setSize_5(item.getSize());
                                // コメント
                                pictureInfo.setComment_5(item.getComment());
                                break;
                        }
                    }
                }

                // Runs a transaction nested in onUpgrade's, on this same handle, and returns 1
                // without the value being checked here.
                insertPictureInfoUpgradeVer(db, pictureInfo);
            }

            // 検診結果テーブル削除
            db.execSQL("DROP TABLE IF EXISTS medical_check_result");
        }
        /* ============================================================ */
        /* version 14～ */
        if (oldVersion < 14) {
            // onUpgrade has no context parameter, so the application singleton supplies one, as in
            // the version 12 block.
            Context context = MySosApplication.getInstance().getApplicationContext();
            // プロフィール画像の移行
            Common.saveProfileImageData(context);

            // 内服薬の移行
            // サムネイルのデータが登録されていない場合にのみ移行処理を行う
            if (PreferenceUtil.getThumbData(context) == null) {
                // Reads the new-layout medicine table through the upgrade handle; calling
                // getReadableDatabase from inside onUpgrade would throw IllegalStateException,
                // because the helper is still opening the file.
                Common.saveMedicineImageData(context, selectMedicineListForVerUp(db));

            }
        }
    }

    // rescue テーブルのカラム数を取得する
    private static int getRescueColumnCount(SQLiteDatabase db) {
        // A select * over an empty table still reports its column names, so the count reflects the
        // schema, not the data.
        Cursor cursor = db.rawQuery("select * from rescue", null);
        try {
            // The finally closes the cursor after the length has been read, on both normal return
            // and exception.
            return cursor.getColumnNames().length;
        } finally {
            cursor.close();
        }
    }

    // 検診結果に画像かコメントが1件でもあるか
    private boolean checkResultDto(MedicalCheckResultDto dto) {
        // No dto means nothing to migrate, so the caller skips the picture_info insert.
        if (dto == null) {
            return false;
        }
        // TextUtils.isEmpty treats null and "" alike, so one non-empty picture or comment among
        // the ten fields is enough for true.
        return !TextUtils.isEmpty(dto.getComment1())
                || !TextUtils.isEmpty(dto.getComment2())
                || !TextUtils.isEmpty(dto.getComment3())
                || !TextUtils.isEmpty(dto.getComment4())
                || !TextUtils.isEmpty(dto.getComment5())
                || !TextUtils.isEmpty(dto.getPicture1())
                || !TextUtils.isEmpty(dto.getPicture2())
                || !TextUtils.isEmpty(dto.getPicture3())
                || !TextUtils.isEmpty(dto.getPicture4())
                || !TextUtils.isEmpty(dto.getPicture5());
    }

    // 検診結果から画像情報を作成する
    private PictureData createPictureData(MedicalCheckResultDto dto) {
        // Builds the input for the version 13 migration; the caller reads only sharedInfoImageList
        // from it and sets its own header fields.
        PictureData data = new PictureData();
        data.id = 0;
        data.type = String.valueOf(0);
        // Trace: now 1,700,000,000,000 exceeds 2,147,500,000, so date becomes 1,700,000,000; a
        // value at or below the threshold is kept as is.
        long now = new GregorianCalendar().getTimeInMillis();
        // ミリ秒の場合は秒に変換する
        data.date = String.valueOf(now > 2147500000L ? now / 1000L : now);
        data.category = "3";
        data.hospitalName = "";
        data.department = "";

        // The two arrays share indices, so slot i pairs picture i with comment i.
        String[] pictures = {dto.getPicture1(), dto.getPicture2(), dto.getPicture3(), dto.getPicture4(), dto.getPicture5()};
        String[] comments = {dto.getComment1(), dto.getComment2(), dto.getComment3(), dto.getComment4(), dto.getComment5()};
        List<PictureInfoImageItem> list = new ArrayList<>();
        for (int i = 0; i < pictures.length; i++) {
            // A slot counts when either part is present, so a comment-only slot yields an item
            // whose original is null or empty.
            if (!TextUtils.isEmpty(pictures[i]) || !TextUtils.isEmpty(comments[i])) {
                PictureInfoImageItem item = new PictureInfoImageItem();
                item.setViewType(1);
                item.setId(0);
                item.setPictureOriginal(pictures[i]);
                item.setPictureThumbnail("");
                item.setPdfFilePath("");
                item.setComment(comments[i]);
                list.add(item);
            }
        }
        // The list holds at most five items, one per check-result slot, in slot order.
        data.sharedInfoImageList = list;
        return data;
    }

    /**
     * sortnumber is the array index, so the first id gets 0; ids must parse as longs and types
     * needs at least as many entries as contactIds. Existing rows are neither checked nor removed,
     * so importing an id twice stores it twice. A NumberFormatException or index error skips
     * setTransactionSuccessful, so every insert of the call is rolled back and the exception
     * reaches the caller through rethrow$.
     */
    public void importContactList(String[] contactIds, String[] types) {
        try {
            synchronized (LOCK) {
                SQLiteDatabase db = null;
                SQLiteStatement statement = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    // Compiled once and rebound for every contact, so the loop reuses one prepared
                    // statement.
                    statement = db.compileStatement("insert into contact(sortnumber, contactid, type) values (?, ?, ?)");
                    for (int i = 0; i < contactIds.length; i++) {
                        // Clearing before each row keeps no binding left over from the previous
                        // contact.
                        statement.clearBindings();
                        statement.bindLong(1, i);
                        statement.bindLong(2, Long.parseLong(contactIds[i]));
                        statement.bindString(3, types[i]);
                        statement.execute();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // otherwise the inserts of this call are undone.
                    if (db != null) {
                        db.endTransaction();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                LOCK.notifyAll();
            }
        } catch (Throwable t) {
            // rethrow$ throws t itself, so callers see the original exception type, checked or
            // not; the throw keyword only marks that this statement never completes.
            throw rethrow$(t);
        }
    }

    /**
     * Removes every row with this contactid, duplicates included; an id with no row changes
     * nothing and raises no error.
     */
    public void deleteContact(long contactId) {
        try {
            synchronized (LOCK) {
                SQLiteDatabase db = null;
                SQLiteStatement statement = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    statement = db.compileStatement("delete from contact where contactid = ?");
                    statement.bindLong(1, contactId);
                    statement.execute();
                    db.setTransactionSuccessful();
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                LOCK.notifyAll();
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Empties contact in one statement; the table stays and sortnumbers restart from 1 on the next
     * updateContact.
     */
    public void clearContact() {
        try {
            synchronized (LOCK) {
                SQLiteDatabase db = null;
                SQLiteStatement statement = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    statement = db.compileStatement("delete from contact");
                    statement.execute();
                    db.setTransactionSuccessful();
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                LOCK.notifyAll();
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Runs without LOCK and outside a transaction; the caller owns the cursor and must close it.
     * Rows come back in sortnumber order, the order importContactList and updateContact assign.
     */
    public Cursor getContactCursor() {
        return getReadableDatabase().rawQuery("select * from contact order by sortnumber", null);
    }

	/**
	 * コンタクトを登録する。既に存在する場合はtypeを更新する。
	 * @param phoneId
	 * @param contactName
	 */
	public void updateContact(long phoneId, String contactName) {
		// Trace: with sortnumbers 0, 1 and 2 stored, a new phoneId is inserted with sortnumber 3.
		// An existing phoneId keeps its place and gets contactName in its type column, in every
		// row that shares the id.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			Cursor cursor = null;
			try {

				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "select count(_id) _count from contact where contactid = ?";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(phoneId) });
				// The count query always returns one row, so one of the two branches below always
				// runs.
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(cursor.getColumnIndex("_count"));
					if (count == 0) {
						// The count cursor is closed before the variable is reused, because the
						// finally only closes the one held last.
						cursor.close();
						sql = "select max(sortnumber) maxsortnumber from contact";
						cursor = db.rawQuery(sql, null);
						// max over an empty table yields NULL, which getInt reads as 0, so the
						// first contact gets sortnumber 1.
						cursor.moveToFirst();
						int nextSortnumber = cursor.getInt(0) + 1;

						sql = "insert into contact(sortnumber, contactid, type) values (?, ?, ?)";
						stmt = db.compileStatement(sql);
						stmt.bindLong(1, nextSortnumber);
						stmt.bindLong(2, phoneId);
						stmt.bindString(3, contactName);
						stmt.execute();
					} else {
						sql = "update contact set type = ? where contactid = ?";

						stmt = db.compileStatement(sql);
						stmt.bindString(1, contactName);
						stmt.bindLong(2, phoneId);
						stmt.execute();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (cursor != null) {
					cursor.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * すべてのコンタクトのcheckedを0にし、指定されたものを1にする
	 * @param list
	 */
	public void updateContactChecked(long[] list) {
		// Both updates run in one transaction under LOCK, so another LOCK holder never sees the
		// table with all flags cleared but the new ones not yet set. An empty array leaves every
		// contact unchecked, and ids with no row are ignored.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				{
					String sql = "update contact set checked = 0";
					stmt = db.compileStatement(sql);
					stmt.execute();
				}
				// The first statement is closed before the second is compiled; the finally then
				// closes only the second.
				stmt.close();
				{
					String sql = "update contact set checked = 1 where contactid = ?";
					stmt = db.compileStatement(sql);
					for (long id : list) {
						stmt.clearBindings();
						stmt.bindLong(1, id);
						stmt.execute();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * checkedにするコンタクトを切り替える
	 * @param contactID
	 * @param checked
	 */
	public void updateContactChecked(long contactID, boolean checked) {
		// The flag becomes a 1 or 0 literal in the SQL text and only the contact id is bound;
		// every row sharing that id changes.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				StringBuilder sql = new StringBuilder();
				sql.append("update contact set checked = ").append(checked ? 1 : 0);
				sql.append(" where contactid = ?");
				stmt = db.compileStatement(sql.toString());
				stmt.clearBindings();
				stmt.bindLong(1, contactID);
				stmt.execute();
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * True when at least one contact row has checked = 1; the count query always returns one row,
	 * so flg stays false only for a zero count.
	 */
	public boolean hasCheckedContact() {
		synchronized (LOCK) {
			Cursor c = null;
			boolean flg = false;
			try {
				c = getReadableDatabase().rawQuery("select count(_id) _count from contact where checked = 1", null);
				if (c.moveToFirst()) {
					long contactdata = c.getLong(0);
					if (0 < contactdata) {
						flg = true;
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			LOCK.notifyAll();
			return flg;
		}
	}

	/**
	 * No duplicate check on illid: calling twice with the same list stores every illness twice,
	 * and countIllness is what can tell whether an illid is already stored. Null userId or name
	 * are stored as "". One failing row rolls back the whole list.
	 */
	public void insertIllness(List<Sickness> sicknesses) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "insert into sickness (user_id, illid, genre, name) values (?, ?, ?, ?)";
				stmt = db.compileStatement(sql);
				for (Sickness sickness : sicknesses) {
					stmt.clearBindings();
					stmt.bindString(1, convertString(sickness.userId));
					// Long.valueOf boxes the long id and bindLong unboxes it, so the value stored
					// is the id unchanged.
					stmt.bindLong(2, Long.valueOf(sickness.id));
					stmt.bindLong(3, sickness.genre);
					stmt.bindString(4, convertString(sickness.name));
					stmt.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * Updates every row with this illid; when none exists nothing is inserted and no error is
	 * raised.
	 */
	public void updateIllness(Sickness sickness) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "update sickness set user_id = ?, name = ?, genre = ? where illid = ?";
				stmt = db.compileStatement(sql);
				stmt.clearBindings();
				stmt.bindString(1, convertString(sickness.userId));
				stmt.bindString(2, convertString(sickness.name));
				stmt.bindLong(3, sickness.genre);
				stmt.bindLong(4, sickness.id);
				stmt.executeUpdateDelete();
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * Counts rows by fetching them and reading getCount. A query that throws returns 0, the same
	 * as no match, so a caller cannot tell failure from absence.
	 */
	public int countIllness(long id) {
		synchronized (LOCK) {
			int result = 0;
			SQLiteDatabase db = null;
			try {
				db = getReadableDatabase();
				String sql = "select * from sickness where illid = ? order by _id";
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(id) });
				
				result = cursor.getCount();
				cursor.close();
			} catch (Exception e) {
				// 失敗時のみデータベースを閉じる
				if (db != null) {
					db.close();
				}
			}
			LOCK.notifyAll();
			return result;
		}
	}

	/**
	 * Returns an empty list when no row has the genre. An exception is not caught here; it
	 * propagates to the caller after the finally closes the handles.
	 */
	public List<Sickness> selectSicknessList(int genre) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			List<Sickness> sicknesses = new ArrayList<Sickness>();
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				String sql = "select * from sickness where genre = ? order by _id";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(genre) });
				// Presized to the row count so adding every row does not grow the list.
				sicknesses = new ArrayList<Sickness>(cursor.getCount());
				while (cursor.moveToNext()) {
					Sickness sickness = new Sickness();
					sickness.userId = cursor.getString(cursor
							.getColumnIndex("user_id"));
					sickness.id = cursor.getLong(cursor.getColumnIndex("illid"));
					sickness.genre = cursor.getInt(cursor
							.getColumnIndex("genre"));
					sickness.name = cursor.getString(cursor
							.getColumnIndex("name"));
					sicknesses.add(sickness);
				}
			} finally {
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			LOCK.notifyAll();
			return sicknesses;
		}
	}

	/**
	 * Deletes every row with this illid in one statement.
	 */
	public void deleteSickness(long illid) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				String sqlDeleteSickness = "delete from sickness where illid = ?";
				stmt = db.compileStatement(sqlDeleteSickness);
				stmt.bindLong(1, illid);
				stmt.execute();
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}
	
	/**
	 * Empties sickness; the table stays.
	 */
	public void clearSickness() {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				String sqlDeleteSickness = "delete from sickness";
				stmt = db.compileStatement(sqlDeleteSickness);
				stmt.execute();
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * contactにデータが存在するかを返す。
	 * @return contactにデータが存在すればtrue、そうでなければfalseを返す。
	 */
	public boolean isContactData() {
		// Counts all contact rows, checked or not; true for one or more.
		synchronized (LOCK) {
			Cursor c = null;
			boolean flg = false;
			try {
				c = getReadableDatabase()
						.rawQuery(
								"select count(_id) _count from contact", null);
				if (c.moveToFirst()) {
					long contactdata = c.getLong(0);
					if (0 < contactdata) {
						flg = true;
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			LOCK.notifyAll();
			return flg;
		}
	}

	//アドレス帳確認
	public boolean isContactListData(Context context, long phoneId) {
		// Looks the id up in the device's contacts provider, not in this file's contact table, and
		// takes no LOCK. A null cursor or any exception, such as a SecurityException when contact
		// read access is denied, yields false.
		boolean bResult = false;
		Cursor c = null;
		try {

			ContentResolver resolver = context.getContentResolver();
			c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ? ", new String[] { String.valueOf(phoneId) }, null);
			if (c == null) {
				return false;
			} else if (c.getCount() > 0) {
				// 見つかった場合
				bResult = true;
			}
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bResult;
	}

	//コンタクト表示名取得
	public String getContactDispName(Context context, long phoneId) {
		// Returns "" when the contact is absent or the query fails; a null cursor makes
		// moveToFirst throw NullPointerException, which the catch also turns into "".
		String strDispName = "";
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ? ", new String[] { String.valueOf(phoneId) }, null);
			if (c.moveToFirst()){
				strDispName = c.getString(0);
			}
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
			return "";
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return strDispName;
	}

	//コンタクト電話番号取得
	public List<String> getContactPhoneData(Context context, long phoneId) {
		// Collects every phone number the provider holds for the contact, in provider order. An
		// exception is logged and the numbers read before it are returned, so the list may be
		// partial or empty.
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?", new String[] { String.valueOf(phoneId) }, null);
			if (c.moveToFirst()){
				do{
					list.add(c.getString(0));
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	//コンタクトメールアドレス取得
	public List<String> getContactEmailData(Context context, long contactID) {
		// Email.DATA holds the address itself; failures behave as in getContactPhoneData,
		// returning what was read so far.
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			c = resolver.query(Email.CONTENT_URI, new String[] { Email.DATA }, Email.CONTACT_ID + "=?", new String[] { String.valueOf(contactID) }, null);
			if (c.moveToFirst()){
				do{
					list.add(c.getString(0));
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Runs two passes in one transaction: first one rescue row per item, then its facilities,
	 * group ones with facType 0 and universal ones with facType 1. Any throwing bind, such as a
	 * non-numeric facility type, rolls back both passes. Rows with the same ecode already stored
	 * are not checked for, so a repeated import adds duplicates.
	 */
	public void importRescue(List<RescueItem> items) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				{
					// dateregistered gets item.date in milliseconds, the unit getRescueCursor
					// compares against when expiring calls.
					String sql = "insert into rescue(ecode, latitude, longitude, dateregistered, name, address, userstatus, principal) values (?, ?, ?, ?, ?, ?, ?, ?)";
					stmt = db.compileStatement(sql);
					for (RescueItem item : items) {
						stmt.clearBindings();
						stmt.bindString(1, item.code);
						stmt.bindDouble(2, item.lat);
						stmt.bindDouble(3, item.lon);
						stmt.bindLong(4, item.date.getTime());
						// Only request items carry name, address, status and principal; other
						// items store NULL in all four columns.
						if (item.isRequest) {
							if (item.name == null) {
								stmt.bindNull(5);
							} else {
								stmt.bindString(5, item.name);
							}
							if (item.add == null) {
								stmt.bindNull(6);
							} else {
								stmt.bindString(6, item.add);
							}
							stmt.bindLong(7, item.userStatus);
							stmt.bindLong(8, item.principal);
						} else {
							stmt.bindNull(5);
							stmt.bindNull(6);
							stmt.bindNull(7);
							stmt.bindNull(8);
						}
						stmt.executeInsert();
					}
				}
				// The rescue statement is closed before the facility statement takes its variable;
				// the finally closes the latter.
				stmt.close();
				{
					String sql = "insert into rescue_facility(ecode, latitude, longitude, no, type, name, area, address, tel, url, detail, opentime, closetime, holidaydetail, facilitytype, odflg, src, chd, updated) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					stmt = db.compileStatement(sql);
					for (RescueItem item : items) {
						// getRescueCall reads facType 1 into facilityList and anything else into
						// groupFacilityList, so these two numbers decide which list a facility
						// lands in.
						if (item.group != null) {
							importFacility(stmt, item.code, item.group, 0);
						}
						if (item.universal != null) {
							importFacility(stmt, item.code, item.universal, 1);
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * レスキュー位置情報の登録
	 * @param ecode
	 * @param latitude		緯度
	 * @param longitude		経度
	 * @param dateRegistered	登録日時
	 * @param message			メッセージ
	 * @param emergencyCallId
	 * @param manualCall
	 * @param confirm
	 * @return 同じecodeが既に存在し更新した場合false、それ以外はtrue
	 */
	public boolean insertRescue(String ecode, double latitude, double longitude, long dateRegistered, String message, long emergencyCallId, String manualCall, String confirm) {
		// Trace: the first call for an ecode inserts and returns true; a second call sets
		// callcount to 2 and returns false, and a third sets it to 2 again, so the count stops at
		// 2. message, manualCall and confirm must be non-null, since bindString rejects null with
		// IllegalArgumentException, which rolls back the call.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			Cursor cursor = null;
			boolean result;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				result = true;
				// The count query always yields one row, so moveToFirst succeeds and one of the
				// two branches below runs.
				String sql = "select count(_id) _count from rescue where ecode = ?";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(ecode) });
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(cursor.getColumnIndex("_count"));
					if (count == 0) {
						String sqlGeocode = "insert into rescue(ecode, latitude, longitude, dateregistered, message, emergencycallid, manualcall, confirm) values (?, ?, ?, ?, ?, ?, ?, ?)";
						stmt = db.compileStatement(sqlGeocode);
						stmt.bindString(1, ecode);
						stmt.bindDouble(2, latitude);
						stmt.bindDouble(3, longitude);
						stmt.bindLong(4, dateRegistered);
						stmt.bindString(5, message);
						stmt.bindLong(6, emergencyCallId);
						stmt.bindString(7, manualCall);
						stmt.bindString(8, confirm);
						stmt.execute();
					} else {
						String sqlGeocode = "update rescue set callcount = 2 where ecode = ?";
						stmt = db.compileStatement(sqlGeocode);
						stmt.bindString(1, ecode);
						stmt.execute();
						result = false;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (cursor != null) {
					cursor.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			LOCK.notifyAll();
			return result;
		}
	}

    // --------------------------------------------------------------
    // 避難・救助要請のTRANSACTION（トランザクション）系メソッド
    // --------------------------------------------------------------

    /**
     * 避難・救助要請情報を更新し、設備情報を登録し直す。
     * @param ecode 対象のecode
     * @param receivedRescueCall 受け取ったJSONオブジェクト
     * @param address 住所
     */
    public void updateRescue(String ecode, JSONObject receivedRescueCall,
            String address) {
        // The rescue row is updated in place, then every facility of the ecode is deleted and
        // rebuilt from gFac (facType 0) and fac (facType 1). When no rescue row has the ecode the
        // update touches nothing, but the facilities are still replaced, all inside one
        // transaction.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement updateStmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // Trace: dateregistered_ut 1,700,000,000 becomes 1,700,000,000,000 milliseconds;
                // an absent key gives 0.
                final long dateRegister =
                        receivedRescueCall.optLong("dateregistered_ut") * 1000L;
                final String UPDATE_RESCUE_SQL = "update rescue"
                        + " set name = ?"
                        + ", userstatus = ?"
                        + ", principal = ?"
                        + ", address = ?"
                        + " where ecode = ?";
                updateStmt = db.compileStatement(UPDATE_RESCUE_SQL);
                // An absent name key yields null, which is stored as NULL rather than an empty
                // string.
                String name = receivedRescueCall.optString("name", null);
                if (name == null) {
                    updateStmt.bindNull(1);
                } else {
                    updateStmt.bindString(1, name);
                }
                // optLong gives 0 for an absent or non-numeric userStatus or principal; address
                // must be non-null, since bindString rejects null.
                updateStmt.bindLong(2, receivedRescueCall.optLong("userStatus"));
                updateStmt.bindLong(3,
                        receivedRescueCall.optLong("principal"));
                updateStmt.bindString(4, address);
                updateStmt.bindString(5, ecode);
                updateStmt.execute();
                // Each statement is closed before the variable is reassigned, leaving only the
                // last one for the finally.
                updateStmt.close();

                updateStmt = db.compileStatement(
                        "delete from rescue_facility"
                        + " where ecode = ?");
                // Old facilities go first so the inserts below leave exactly the facilities of
                // this JSON for the ecode.
                updateStmt.bindString(1, ecode);
                updateStmt.execute();
                updateStmt.close();

                final String INSERT_FACILITY_SQL =
                        "insert into rescue_facility(ecode, latitude, longitude, no, type, name, area, address, tel, url, detail, opentime, closetime, holidaydetail, facilitytype, odflg, src, chd, updated)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                updateStmt = db.compileStatement(INSERT_FACILITY_SQL);
                // Either array may be absent; only present ones are inserted, so a call without
                // both keeps no facilities for the ecode.
                JSONArray group = receivedRescueCall.optJSONArray("gFac");
                if (group != null) {
                    insertFacility(updateStmt, ecode, group, 0, dateRegister);
                }
                JSONArray facilities = receivedRescueCall.optJSONArray("fac");
                if (facilities != null) {
                    insertFacility(updateStmt, ecode, facilities, 1,
                            dateRegister);
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * confirm列を更新する。
     * @param ecode 対象のecode
     * @param confirm confirm列に設定する値
     * @return 常にtrue
     */
    public boolean updateConfim(String ecode, String confirm) {
        // Sets confirm on every row with the ecode, NULL when confirm is null; the result is true
        // even when no row matched.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement updateStmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                
                final String UPDATE_RESCUE_SQL = "update rescue"
                    + " set confirm = ?"
                    + " where ecode = ?";
                updateStmt = db.compileStatement(UPDATE_RESCUE_SQL);
                if (confirm == null) {
                    updateStmt.bindNull(1);
                } else {
                    updateStmt.bindString(1, confirm);
                }
                updateStmt.bindString(2, ecode);
                updateStmt.execute();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
            LOCK.notifyAll();
            return true;
        }
    }

    /**
     * 避難・救助要請をDBから削除する。
     * @param ecode 対象のecode
     */
    public void removeRescue(String ecode) {
        // Removes only the rescue row; its rescue_facility rows stay until getRescueCursor removes
        // facilities whose ecode has no rescue row, which it does only after deleting at least one
        // expired call.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                db.execSQL(
                        "DELETE FROM rescue WHERE ecode = ?",	// レスキュー情報削除
                        new String[] { String.valueOf(ecode) });

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * 通報を取得。
     * @param ecode 対象のecode
     * @return 通報。見つからない場合はnull
     */
    public Rescue getRescueCall(String ecode) {
        // Returns null when no rescue row has the ecode, and facilities are then not read.
        // userStatus and principal are read as strings even though importRescue binds them as
        // longs.
        synchronized (LOCK) {
            Rescue rlt = null;
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();

                // 通報の取得
                cursor = db.rawQuery(
                        "select * from rescue where ecode = ?",
                        new String[] { ecode });
                if (cursor.moveToFirst()) {
                    rlt = new Rescue();
                    
                    // eCode is taken from the argument rather than the column; the row was matched
                    // on it, so both hold the same text.
                    rlt.eCode = ecode;
                    rlt.latitude = cursor.getDouble(
                            cursor.getColumnIndex("latitude"));
                    rlt.longitude = cursor.getDouble(
                            cursor.getColumnIndex("longitude"));
                    rlt.name = cursor.getString(
                            cursor.getColumnIndex("name"));
                    rlt.address = cursor.getString(
                            cursor.getColumnIndex("address"));
                    rlt.dateregistered = cursor.getLong(
                            cursor.getColumnIndex("dateregistered"));
                    rlt.userStatus = cursor.getString(
                            cursor.getColumnIndex("userstatus"));
                    rlt.principal = cursor.getString(
                            cursor.getColumnIndex("principal"));
                    rlt.callCount = cursor.getInt(
                            cursor.getColumnIndex("callcount"));
                    rlt.message = cursor.getString(
                    		cursor.getColumnIndex("message"));
                    rlt.emergencycallid = cursor.getLong(
                    		cursor.getColumnIndex("emergencycallid"));
                    rlt.manualcall = cursor.getString(
                    		cursor.getColumnIndex("manualcall"));
                    rlt.confirm = cursor.getString(
							cursor.getColumnIndex("confirm"));
                }
                // Closed before reuse; the finally closes the facility cursor.
                cursor.close();

                // 設備の取得
                cursor = db.rawQuery(
                        "select * from rescue_facility"
                        + " where ecode = ?",
                        new String[] { ecode });
                // 通報が無い場合は設備を追加しない
                if (rlt != null && cursor.moveToFirst()) {
                    do {
                        Facility facility = new Facility();
                        facility.lat = cursor.getDouble(
                                cursor.getColumnIndex(
                                        "latitude"));
                        facility.lon = cursor.getDouble(
                                cursor.getColumnIndex(
                                        "longitude"));
                        facility.no = cursor.getString(
                                cursor.getColumnIndex(
                                        "no"));
                        facility.type = cursor.getString(
                                cursor.getColumnIndex(
                                        "type"));
                        facility.name = cursor.getString(
                                cursor.getColumnIndex(
                                        "name"));
                        facility.area = cursor.getString(
                                cursor.getColumnIndex(
                                        "area"));
                        facility.add = cursor.getString(
                                cursor.getColumnIndex(
                                        "address"));
                        facility.tel = cursor.getString(
                                cursor.getColumnIndex(
                                        "tel"));
                        facility.url = cursor.getString(
                                cursor.getColumnIndex(
                                        "url"));
                        facility.opentime = cursor.getString(
                                cursor.getColumnIndex(
                                        "opentime"));
                        facility.closetime = cursor.getString(
                                cursor.getColumnIndex(
                                        "closetime"));
                        facility.holidaydetail = cursor.getString(
                                cursor.getColumnIndex(
                                        "holidaydetail"));
                        facility.facType = cursor.getInt(
                                cursor.getColumnIndex(
                                        "facilitytype"));
                        facility.odflg = cursor.getString(
                                cursor.getColumnIndex(
                                        "odflg"));
                        facility.src = cursor.getString(
                                cursor.getColumnIndex(
                                        "src"));
                        facility.chd = cursor.getString(
                                cursor.getColumnIndex(
                                        "chd"));
                        facility.updated = cursor.getString(
                                cursor.getColumnIndex(
                                        "updated"));
                        
                        // Only facilitytype 1 counts as a regular facility; 0 and any other value
                        // go to groupFacilityList.
                        if (facility.facType == 1) {
                            rlt.facilityList.add(facility);
                        } else {
                            rlt.groupFacilityList.add(facility);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            LOCK.notifyAll();
            return rlt;
        }
    }

    /**
     * 期限切れ通報を削除する
     * @return Rescueデータ用カーソル(登録日時の新しい順)
     */
    public Cursor getRescueCursor() {
        // Returns all remaining calls, newest first. Before that it deletes calls registered more
        // than 12 hours ago: 12 * 60 * 60 * 1000 is 43,200,000 ms, so at 1,700,000,000,000 the
        // cutoff is 1,699,956,800,000. The returned cursor is queried after LOCK is released and
        // must be closed by the caller.
        SQLiteDatabase db = null;
        synchronized (LOCK) {
            SQLiteStatement removeStmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // 期限切れになっている通報を削除し、
                // その結果削除したRescueに連鎖して紐づく
                // RescueFacilityも併せて削除する
                // (通報は、登録＋12時間で期限切れとする)
                long expirationDatetime = System.currentTimeMillis()
                        - 12 * 60 * 60 * 1000;
                removeStmt = db.compileStatement(
                        "delete from rescue"
                        + " where dateregistered"
                        + " < ?");
                removeStmt.bindLong(1, expirationDatetime);
                // The facility cleanup runs only when this delete removed a row, so orphans left
                // by removeRescue wait for the next expiry.
                if (removeStmt.executeUpdateDelete() > 0) {
                    removeStmt.close();

                    // rescueテーブル内に無いecodeのrescue_facilityを削除対象とする
                    removeStmt = db.compileStatement(
                            "delete from rescue_facility"
                            + " where ecode"
                            + " not in ("
                            + " select ecode"
                            + " from rescue"
                            + " )");
                    removeStmt.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } catch(Exception e) {
                // A failed purge is logged and skipped: without setTransactionSuccessful the
                // deletes are undone and the query below still runs.
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (removeStmt != null) {
                    removeStmt.close();
                }
            }
            LOCK.notifyAll();
        }
        return db.rawQuery("select * from rescue order by dateregistered desc",
                null);
    }

    /**
     * 救助要請設備情報を登録する。
     * @param stmt SQLiteStatement
     * @param ecode 対象のecode
     * @param facilities 設備情報
     * @param facType 設備種類
     */
    private void importFacility(SQLiteStatement stmt, String ecode,
            RescueItem.RescueFacility[] facilities, int facType) {

        // Binds the 19 facility columns in insert order for each facility and runs the insert;
        // null text fields go in as NULL. type is parsed with Long.parseLong, so a non-numeric
        // type throws NumberFormatException and, through importRescue's transaction, undoes the
        // whole import.
        for (RescueItem.RescueFacility facility : facilities) {
            stmt.clearBindings();
            stmt.bindString(1, ecode);
            stmt.bindDouble(2, facility.lat); // 緯度
            stmt.bindDouble(3, facility.lon); // 経度
            stmt.bindLong(4, facility.no); // 番号
            // The facility's type string becomes the integer type column here, separate from
            // facType, which goes to column 15.
            stmt.bindLong(5, Long.parseLong(facility.type)); // 種類
            if (facility.name == null) {
                stmt.bindNull(6); // 施設名
            } else {
                stmt.bindString(6, facility.name); // 施設名
            }
            if (facility.area == null) {
                stmt.bindNull(7); // 区分
            } else {
                stmt.bindString(7, facility.area); // 区分
            }
            if (facility.add == null) {
                stmt.bindNull(8); // 住所
            } else {
                stmt.bindString(8, facility.add); // 住所
            }
            if (facility.tel == null) {
                stmt.bindNull(9); // 電話番号
            } else {
                stmt.bindString(9, facility.tel); // 電話番号
            }
            if (facility.url == null) {
                stmt.bindNull(10); // URL
            } else {
                stmt.bindString(10, facility.url); // URL
            }
            if (facility.detail == null) {
                stmt.bindNull(11); // 詳細
            } else {
                stmt.bindString(11, facility.detail); // 詳細
            }
            if (facility.opentime == null) {
                stmt.bindNull(12); // 開館時間
            } else {
                stmt.bindString(12, facility.opentime); // 開館時間
            }
            if (facility.closetime == null) {
                stmt.bindNull(13); // 閉館時間
            } else {
                stmt.bindString(13, facility.closetime); // 閉館時間
            }
            if (facility.holidaydetail == null) {
                stmt.bindNull(14); // 休館日
            } else {
                stmt.bindString(14, facility.holidaydetail); // 休館日
            }
            stmt.bindLong(15, facType); // 設備種類
            if (facility.odflg == null) {
                stmt.bindNull(16); // 有事フラグ
            } else {
                stmt.bindString(16, facility.odflg); // 有事フラグ
            }
            if (facility.src == null) {
                stmt.bindNull(17); // データ取得種別
            } else {
                stmt.bindString(17, facility.src); // データ取得種別
            }
            if (facility.chd == null) {
                stmt.bindNull(18); // データ変更フラグ
            } else {
                stmt.bindString(18, facility.chd); // データ変更フラグ
            }
            if (facility.updated == null) {
                stmt.bindNull(19); // データ更新日付
            } else {
                stmt.bindString(19, facility.updated); // データ更新日付
            }
            stmt.executeInsert();
        }
    }

    /**
     * 救助要請設備情報を登録する。
     * @param stmt SQLiteStatement
     * @param ecode 対象のecode
     * @param facilities 設備情報
     * @param facType 設備種類
     * @param dateRegister 登録日時(ミリ秒、未使用)
     */
    private void insertFacility(SQLiteStatement stmt, String ecode,
            JSONArray facilities, int facType, long dateRegister) {
        // Reads each JSON facility with defaults: lat and lon 0, no 1, type 0, and NULL for any
        // absent text field; facType goes into column 15 as given.
        int count = facilities.length();

        for (int i = 0; i < count; i++) {
            // optJSONObject returns the element at i only when it is a JSON object.
            JSONObject facility = facilities.optJSONObject(i);
            stmt.clearBindings();
            stmt.clearBindings();
            stmt.bindString(1, ecode);
            stmt.bindDouble(2, facility.optDouble("lat", 0)); // 緯度
            stmt.bindDouble(3, facility.optDouble("lon", 0)); // 経度
            stmt.bindLong(4, facility.optInt("no", 1)); // 番号
            stmt.bindLong(5, facility.optInt("type", 0)); // 種類
            String did = facility.optString("name", null);
            if (did == null) {
                stmt.bindNull(6); // 施設名
            }
            else {
                stmt.bindString(6, did); // 施設名
            }
            did = facility.optString("area", null);
            if (did == null) {
                stmt.bindNull(7); // 区分
            }
            else {
                stmt.bindString(7, did); // 区分
            }
            did = facility.optString("add", null);
            if (did == null) {
                stmt.bindNull(8); // 住所
            }
            else {
                stmt.bindString(8, did); // 住所
            }
            did = facility.optString("tel", null);
            if (did == null) {
                stmt.bindNull(9); // 電話番号
            }
            else {
                stmt.bindString(9, did); // 電話番号
            }
            did = facility.optString("url", null);
            if (did == null) {
                stmt.bindNull(10); // URL
            }
            else {
                stmt.bindString(10, did); // URL
            }
            did = facility.optString("detail", null);
            if (did == null) {
                stmt.bindNull(11); // 詳細
            }
            else {
                stmt.bindString(11, did); // 詳細
            }
            did = facility.optString("opentime", null);
            if (did == null) {
                stmt.bindNull(12); // 開館時間
            }
            else {
                stmt.bindString(12, did); // 開館時間
            }
            did = facility.optString("closetime", null);
            if (did == null) {
                stmt.bindNull(13); // 閉館時間
            }
            else {
                stmt.bindString(13, did); // 閉館時間
            }
            did = facility.optString("holidaydetail", null);
            if (did == null) {
                stmt.bindNull(14); // 休館日
            }
            else {
                stmt.bindString(14, did); // 休館日
            }
            stmt.bindLong(15, facType); // 設備種類
            did = facility.optString("odflg", null);
            if (did == null) {
                stmt.bindNull(16); // 有事フラグ
            }
            else {
                stmt.bindString(16, did); // 有事フラグ
            }
            did = facility.optString("src", null);
            if (did == null) {
                stmt.bindNull(17); // データ取得種別
            }
            else {
                stmt.bindString(17, did); // データ取得種別
            }
            did = facility.optString("chd", null);
            if (did == null) {
                stmt.bindNull(18); // データ変更フラグ
            }
            else {
                stmt.bindString(18, did); // データ変更フラグ
            }
            did = facility.optString("updated", null);
            if (did == null) {
                stmt.bindNull(19); // データ更新日付
            }
            else {
                stmt.bindString(19, did); // データ更新日付
            }
            stmt.executeInsert();
        }
    }
    // --------------------------------------------------------------
    // 受信履歴のTRANSACTION（トランザクション）系メソッド
    // --------------------------------------------------------------

    /**
     * 受信履歴データ用カーソルを取得する。
     * @return Cursor
     */
    public Cursor getReceiveHistoryCursor() {
        // Runs without LOCK; the caller owns the cursor and must close it. Rows are ordered by
        // messagesenddate, newest first.
        return getReadableDatabase().rawQuery("select * from receivehistory"
        		+ " order by messagesenddate desc",
                null);
    }
    
    /**
     * 既読の受信履歴件数を取得する。
     * @return int
     */
    public int getReceiveHistoryAlreadyCount() {
        // Counts rows whose flag is not 0: rows from insertReceiveHistoryMedId, flagged
        // Long.MAX_VALUE, are counted, rows reset to 0 by updateReceiveHistoryOldmsgId are not.
        // Takes no LOCK.
        Cursor cursor = getReadableDatabase().rawQuery("select * from receivehistory"
                + " where alreadyreadflag <> 0",
                null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    /**
     * 受信メッセージタイプを取得する。
     * @param msgid メッセージID
     * @return 受信メッセージタイプ
     */
    private String getReceiveHistoryMsgType(long msgid){
    	// Returns message_type of the first row with the id, or "" when none; msgid is a long, so
    	// the concatenated SQL text holds only digits and possibly a minus sign.
    	String typeval = "";
        SQLiteDatabase db = null;
        Cursor cursor  = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(
                "select message_type from receivehistory"
                + " where messageid = " + String.valueOf(msgid), null);
            if(cursor.getCount() > 0){
            	cursor.moveToNext();
            	typeval = cursor.getString(0);
            }
        } finally {
	        if (cursor != null) {
                cursor.close();
            }
        	if(db != null){
        		db.close();
        	}
        }
        return typeval;
    }
    
    /**
     * 受信メッセージタイプからステータスコードを取得する。
     * @param msgid メッセージID
     * @return ステータスコード
     */
    public int getReceiveHistoryNotifyCode(long msgid){
    	// Trace: type "3:200" splits at the colon and "200" parses to 200. A type without a colon,
    	// including the "" of an absent row, leaves the text of Integer.MIN_VALUE to parse, so the
    	// result is that value if Util.isNumeric accepts it and 0 otherwise.
    	int code = 0;
    	String typeval = getReceiveHistoryMsgType(msgid);
    	String codeStr = String.valueOf(Integer.MIN_VALUE);
    	if (typeval.contains(":")) {
    		String values[] = typeval.split(":");
    		codeStr = values[1];
    	}
    	if (Util.isNumeric(codeStr)) {
    		code = Integer.parseInt(codeStr);
    	} else {
    		codeStr = String.valueOf(Integer.MIN_VALUE);
    	}
        return code;
    }
    
    /**
     * 通知コードを更新する。
     * @param msgid メッセージID
     * @param code 通知コード
     */
    public void updateReceiveHistoryNotifyCode(long msgid, long code) {
    	// The current type is read before LOCK is taken, then rewritten inside it. Trace with code
    	// 404: "3:200" becomes "3:404", "3" becomes "3:404", and "3:200:9" becomes "3:404" because
    	// only the first two parts are kept. For an absent row the update matches nothing.
    	String typeono;
    	String typeval = getReceiveHistoryMsgType(msgid);
    	// メッセージタイプの":"以降を通知コードに置き換える
    	if (typeval.contains(":")) {
    		String values[] = typeval.split(":");
    		values[1] = String.valueOf(code);
    		typeono = values[0] + ":" + values[1];
    	} else {
    		typeono = typeval + ":" + code;
    	}
    	synchronized (LOCK) {
    		SQLiteDatabase db = null;
    		SQLiteStatement statement = null;
    		try {
    			db = getWritableDatabase();
    			db.beginTransaction();

                String UPDATE_ALREADY_SQL = "update receivehistory"
                        + " set message_type = ?"
                                + " where messageid = ? ";
    			statement = db.compileStatement(UPDATE_ALREADY_SQL);
    			statement.clearBindings();
    			statement.bindString(1, typeono);
    			statement.bindLong(2, msgid);
    			statement.execute();
    			db.setTransactionSuccessful();
    		} finally {
    			if (db != null) {
    				db.endTransaction();
    			}
    			if (statement != null) {
    				statement.close();
    			}
    		}
    		LOCK.notifyAll();
    	}
    }
    
    /**
	 * 既読フラグを更新する。
	 * @param msgid メッセージID
	 * @param flg 既読フラグ
	 */
	public void updateReceiveHistoryAlreadyFlg(long msgid, long flg) {
		// Writes flg to every row with the message id; nothing is inserted when none matches.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement statement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				
				String UPDATE_ALREADY_SQL = "update receivehistory"
						+ " set alreadyreadflag = ?"
						+ " where messageid = ? ";
				statement = db.compileStatement(UPDATE_ALREADY_SQL);
				statement.clearBindings();
				statement.bindLong(1, flg);
				statement.bindLong(2, msgid);
				statement.execute();	
				
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (statement != null) {
					statement.close();
				}
			}
			LOCK.notifyAll();
		}
	}

    /** スレッド間の排他制御用オブジェクト */

    /**
     * receivehistory:データベースにInsert
     * 
     * @param bundle 受信メール情報バンドル
     */
    public void insertReceiveHistoryMedId(Bundle bundle) {

        // 同期処理
        synchronized (LOCK) {
            
            // インサートするメール（処方ID）を判定
            String messageId = bundle.getString("messageid", "");
            // The id may arrive as a String or a long: getString returns the "" default when the
            // value is a long, so getLong's value is kept, and a numeric string such as "12345"
            // replaces getLong's 0 with 12345.
            long msgLongId = bundle.getLong("messageid");
            if (Util.isNumeric(messageId)) {
                msgLongId = Long.parseLong(messageId);
            }
            // The duplicate check runs inside LOCK, so no other LOCK holder can insert the same id
            // between check and insert; a duplicate returns before a transaction is opened.
            boolean chk = chkReceiveHistoryOverlap(msgLongId);
            if (chk) {
                return;
            }
            
            SQLiteDatabase db = null;
            SQLiteStatement st = null;
            try {

                db = this.getWritableDatabase();

                db.beginTransaction();

                st = db.compileStatement("insert into receivehistory (" + "messageid, "
                        + "messagesenddate, " + "message, " + "htmltext, " + "alreadyreadflag, "
                        + "message_type" + ") values (" + "?, " + "?, " + "?, " + "?, " + "?, "
                        + "? " + ")");

                st.clearBindings();

                st.bindLong(1, msgLongId);
                
                // The date is resolved the same way as the id, from either a string or a long
                // value.
                long msgLongDate = bundle.getLong("date");
                String msgDate = bundle.getString("date", "");
                if (Util.isNumeric(msgDate)) {
                    msgLongDate = Long.parseLong(msgDate);
                }
                st.bindLong(2, msgLongDate);
                
                // Absent texts are stored as "", since message and htmltext are not null columns.
                st.bindString(3, bundle.getString("message", ""));
                st.bindString(4, bundle.getString("htmltext", ""));
                // The flag starts at Long.MAX_VALUE; getReceiveHistoryAlreadyCount counts it
                // because it is not 0, and updateReceiveHistoryOldmsgId later resets it to 0.
                st.bindLong(5, Long.MAX_VALUE);
                // The type is stored unchanged; getReceiveHistoryNotifyCode later parses whatever
                // follows its first colon.
                st.bindString(6, bundle.getString("type", ""));			

                st.execute();

                db.setTransactionSuccessful();

            } finally {

                if (db != null) {
                    db.endTransaction();
                }
                if (st != null) {
                    st.close();
                }
            }
            LOCK.notifyAll();

        }
    }


    /**
     * 電子お薬手帳新規DB対応用：処方箋情報重複判定
     *
     * @param msgId 処方ID
     * @return　boolean true:DBに既にinsertされてる
     */
    public boolean chkReceiveHistoryOverlap(long msgId) {

        // True when any row has the id. Takes no LOCK itself; insertReceiveHistoryMedId calls it
        // while holding LOCK.
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = this.getReadableDatabase();

            cursor = db.rawQuery("select * from receivehistory where messageid = " + msgId, null);

            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 電子版お薬手帳新規DB対応用：旧仕様の受信データ有無判定
     *
     * @return　boolean true:旧仕様の受信残あり（messageidが負の値）
     */
    public boolean hasOldTypeReceiveMessage() {
        // True when any row has a negative messageid; takes no LOCK.
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from receivehistory where messageid < 0 ", null);

            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * messageidに「:」を含む不正なレコードを受信履歴から削除する
     */
    public void deleteErrRecordReceiveHistory() {
        // glob '*:*' matches messageid values containing a colon, which an integer value cannot,
        // so only rows whose id was stored as text go. getReadableDatabase normally returns the
        // same writable handle as getWritableDatabase, so the delete runs; an SQLException is
        // ignored and nothing is reported.
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL("delete from receivehistory where messageid glob '*:*'");
        } catch (SQLException e) {
        } finally {
            db.close();
        }

    }

    /**
     * 電子版お薬手帳新規DB対応用：処方箋に対する処方IDの更新
     * 
     * 処方IDがない状態で受信した処方箋情報について、処方IDを更新し、"alreadyreadflag"を0(既読)にする。
     * ("alreadyreadflag"がLong.MAX_VALUEで未読)
     * 
     * @param oldMsgId 更新するメールの元処方ID
     * @param newMsgId 新しい処方ID
     */
    public void updateReceiveHistoryOldmsgId(String oldMsgId, long newMsgId) {

        // 同期処理
        synchronized (LOCK) {

            // oldMsgId is bound as text, and SQLite converts it to a number when comparing with
            // the integer messageid column, so "-5" matches a row stored as -5. Any exception is
            // logged and the update rolled back without reaching the caller.
            SQLiteDatabase db = null;
            SQLiteStatement st = null;
            try {

                db = this.getWritableDatabase();

                db.beginTransaction();

                st = db.compileStatement("update receivehistory set " + "messageid = ? "				
                		+	",alreadyreadflag = ? "
                        + "where messageid = ? ");

                st.clearBindings();

                st.bindLong(1, newMsgId);
                // Sets alreadyreadflag to 0 in the same statement that assigns the new id.
                st.bindLong(2, 0);
                st.bindString(3, oldMsgId);

                st.execute();

                db.setTransactionSuccessful();

            } catch (Exception e) {

                LogEx.d(TAG, Log.getStackTraceString(e));

            } finally {

                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
                if (st != null) {
                    st.close();
                }
            }

            LOCK.notifyAll();
        }
    }

    /**
     * 電子版お薬手帳新規DB対応用：電子処方箋DBデータ全削除
     * 
     */
    public void deleteReceiveHistory() {

        // Deletes every received message without LOCK or transaction; an SQLException is ignored.
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL("delete from receivehistory");
        } catch (SQLException e) {
        } finally {
            db.close();
        }
    }

    /**
     * 受信履歴からのデータ削除
     * 
     * @param msgId メッセージID
     */
    public void removeReceiveHistory(String msgId) {

        // 同期処理
        synchronized (LOCK) {

            // msgId is bound as text and converted by SQLite for the integer column, as in
            // updateReceiveHistoryOldmsgId; all rows with the id go.
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction();

                db.execSQL("delete from receivehistory where "
                        + "messageid = ?", new String[] {
                    String.valueOf(msgId)
                    });

                // トランザクション成功フラグを立てる。
                db.setTransactionSuccessful();

            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * medicine: 参照用 旧medicineTBLから薬品情報を取得
     *
     * @param db 参照元DB
     * @return 薬品情報リスト
     */
    public List<Medicine> selectMedicineOldList(SQLiteDatabase db) {

        // Reads the pre-12 layout (mediid, name, path1, path2, sortnumber) through the handle
        // onUpgrade passes in. An absent column or a non-numeric mediid or sortnumber throws
        // inside the loop; the exception is logged and the rows read before it are returned, so
        // later rows are left out of the migration. LOCK is reentrant, so this also works when
        // onUpgrade runs inside another LOCK holder's getWritableDatabase call.
        List<Medicine> resultList = new ArrayList<Medicine>();

        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select * from medicine", null);
                resultList = new ArrayList<Medicine>(cursor.getCount());
                while (cursor.moveToNext()) {
                    Medicine medicine = new Medicine();
                    medicine.mediId = Long.parseLong(cursor.getString(cursor.getColumnIndex("mediid")));
                    medicine.name = convertString(cursor.getString(cursor.getColumnIndex("name")));
                    medicine.path1 = convertString(cursor.getString(cursor.getColumnIndex("path1")));
                    medicine.path2 = convertString(cursor.getString(cursor.getColumnIndex("path2")));
                    medicine.sortNumber = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("sortnumber")));
                    resultList.add(medicine);
                }
            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            LOCK.notifyAll();
        }
        return resultList;
    }

    /**
     * medicine: 新規DB作成用 データを保持したまま、列が変更したmedicineTBLへインサート
     * 
     * @param db 挿入先DB
     * @param mediList 薬品情報リスト    
     */
    public void insertOldMedicine(SQLiteDatabase db, List<MedicineDto> mediList) {
        // 同期処理
        synchronized (LOCK) {

            // Opens a transaction nested in the one onUpgrade holds. Android rolls back the whole
            // outer transaction when a nested one ends without being marked successful, so a
            // failed insert here undoes the upgrade when onUpgrade's transaction ends, even though
            // dataMigrationForMedicine catches the exception.
            SQLiteStatement st = null;
            try {

                db.beginTransaction();

                st = db.compileStatement("insert into medicine (" + "user_id, "
                        + "id, " + "qr_flg, " + "prescription_id, " + "rp, " + "medicine_name, "
                        + "dose, " + "dose_unit, " + "usage, " + "usage_info, " + "medicinecomment, "
                        + "dispense, " + "dispense_unit, " + "rp_comment, "+ "image_data" + ") values ("
                        + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, "
                        + "?, " + "?, " + "?, " + "?, " + "?, " +"?" + ")");

                for (MedicineDto medi : mediList) {

                    st.clearBindings();

                    st.bindString(1, convertString(medi.getUserId()));
                    st.bindLong(2, medi.getId());
                    st.bindLong(3, medi.getQrFlg());
                    st.bindLong(4, medi.getPrescriptionId());
                    st.bindLong(5, medi.getRp());
                    st.bindString(6, convertString(medi.getMedicineName()));
                    st.bindString(7, convertString(medi.getDose()));
                    st.bindString(8, convertString(medi.getDoseUnit()));
                    st.bindString(9, convertString(medi.getUsage()));
                    st.bindString(10, convertString(medi.getUsageInfo()));
                    st.bindString(11, convertString(medi.getMedicinecomment()));
                    // dispense is bound as given, so it must be non-null; dataMigrationForMedicine
                    // sets it to "".
                    st.bindString(12, medi.getDispense());
                    st.bindString(13, convertString(medi.getDispenseUnit()));
                    st.bindString(14, convertString(medi.getComment()));
                    st.bindString(15, convertString(medi.getImageData()));

                    st.executeInsert();

                }

                db.setTransactionSuccessful();

            } finally {

                if (db != null) {
                    db.endTransaction();
                }
                if (st != null) {
                    st.close();
                }
            }

            LOCK.notifyAll();
        }
    }

    /**
     * update前の既存medicineTBLのデータを取得
     * 
     * @param db 参照元DB
     * @return medicineTBLの既存データをリストにして戻す
     */
    public List<MedicineDto> selectMedicineListForVerUp(SQLiteDatabase db) {

        // Reads the new medicine layout through the caller's handle for the version 14 step; an
        // empty table gives an empty list, and an exception is logged and returns the rows read so
        // far.
        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select * from medicine", null);
            
                // レコードが存在する場合のみ
                if (cursor != null 
                    && cursor.getCount() > 0 && cursor.moveToFirst()) {
            
                    do {
                        MedicineDto medicineDto = new MedicineDto();
                        medicineDto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                        medicineDto.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        medicineDto.setQrFlg(cursor.getInt(cursor.getColumnIndex("qr_flg")));
                        medicineDto.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
                        medicineDto.setMedicineName(cursor.getString(cursor.getColumnIndex("medicine_name")));
                        medicineDto.setDose(cursor.getString(cursor.getColumnIndex("dose")));
                        medicineDto.setDoseUnit(cursor.getString(cursor.getColumnIndex("dose_unit")));
                        medicineDto.setUsage(cursor.getString(cursor.getColumnIndex("usage")));
                        medicineDto.setUsageInfo(cursor.getString(cursor.getColumnIndex("usage_info")));
                        medicineDto.setMedicinecomment(cursor.getString(cursor.getColumnIndex("medicinecomment")));
                        medicineDto.setDispense(cursor.getString(cursor.getColumnIndex("dispense")));
                        medicineDto.setDispenseUnit(cursor.getString(cursor.getColumnIndex("dispense_unit")));
                        medicineDto.setComment(cursor.getString(cursor.getColumnIndex("rp_comment")));
                        medicineDto.setImageData(cursor.getString(cursor.getColumnIndex("image_data")));
                        resultList.add(medicineDto);
                        
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            LOCK.notifyAll();
        }

        return resultList;
    }

    /**
     * medicine: 参照用
     * 
     * @return 薬品情報リスト
     */
    public List<MedicineDto> selectMedicineList() {

        // Returns every medicine ordered by the text _id, with an empty list when the table is
        // empty or the query fails; rows read before a failure are kept.
        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                cursor = db.rawQuery("select * from medicine order by _id desc", null);
                resultList = new ArrayList<MedicineDto>(cursor.getCount());
                while (cursor.moveToNext()) {
                    MedicineDto medicineDto = new MedicineDto();
                    medicineDto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    medicineDto.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    medicineDto.setQrFlg(cursor.getInt(cursor.getColumnIndex("qr_flg")));
                    medicineDto.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
                    medicineDto.setMedicineName(cursor.getString(cursor.getColumnIndex("medicine_name")));
                    medicineDto.setDose(cursor.getString(cursor.getColumnIndex("dose")));
                    medicineDto.setDoseUnit(cursor.getString(cursor.getColumnIndex("dose_unit")));
                    medicineDto.setUsage(cursor.getString(cursor.getColumnIndex("usage")));
                    medicineDto.setUsageInfo(cursor.getString(cursor.getColumnIndex("usage_info")));
                    medicineDto.setMedicinecomment(cursor.getString(cursor.getColumnIndex("medicinecomment")));
                    medicineDto.setDispense(cursor.getString(cursor.getColumnIndex("dispense")));
                    medicineDto.setDispenseUnit(cursor.getString(cursor.getColumnIndex("dispense_unit")));
                    medicineDto.setComment(cursor.getString(cursor.getColumnIndex("rp_comment")));
                    medicineDto.setImageData(cursor.getString(cursor.getColumnIndex("image_data")));
                    resultList.add(medicineDto);
                }
            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (db != null) {
                    db.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            LOCK.notifyAll();
        }
        return resultList;
    }

    /**
     * medicine: 参照用 引数prescriptionIdを持つmedicine情報を取得
     *
     * @param prescriptionId 処方Id
     * @return 薬品情報
     */
    public List<MedicineDto> selectMedicineWithPreId(int prescriptionId) {

        // Returns all medicines whose prescription_id matches, the id passed as text; a failure
        // yields the rows read so far.
        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                cursor = db.rawQuery("select * from medicine where prescription_id = ? order by _id desc", new String[] {
                    String.valueOf(prescriptionId)
                    });
                while (cursor.moveToNext()) {
                    MedicineDto medicineDto = new MedicineDto();
                    medicineDto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    medicineDto.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    medicineDto.setQrFlg(cursor.getInt(cursor.getColumnIndex("qr_flg")));
                    medicineDto.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
                    medicineDto.setMedicineName(cursor.getString(cursor.getColumnIndex("medicine_name")));
                    medicineDto.setDose(cursor.getString(cursor.getColumnIndex("dose")));
                    medicineDto.setDoseUnit(cursor.getString(cursor.getColumnIndex("dose_unit")));
                    medicineDto.setUsage(cursor.getString(cursor.getColumnIndex("usage")));
                    medicineDto.setUsageInfo(cursor.getString(cursor.getColumnIndex("usage_info")));
                    medicineDto.setMedicinecomment(cursor.getString(cursor.getColumnIndex("medicinecomment")));
                    medicineDto.setDispense(cursor.getString(cursor.getColumnIndex("dispense")));
                    medicineDto.setDispenseUnit(cursor.getString(cursor.getColumnIndex("dispense_unit")));
                    medicineDto.setComment(cursor.getString(cursor.getColumnIndex("rp_comment")));
                    medicineDto.setImageData(cursor.getString(cursor.getColumnIndex("image_data")));
                    resultList.add(medicineDto);
                }
            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (db != null) {
                    db.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            LOCK.notifyAll();
        }
        return resultList;
    }

    /**
     * medicine: 参照用 引数medIdを持つmedicine情報を取得
     *
     * @param medId 薬品Id
     * @return 薬品情報
     */
    public MedicineDto selectMedicineWithMedId(int medId) {

        // Returns an empty dto, not null, when no row has the id; with several matches only the
        // first is used. Exceptions are not caught here.
        MedicineDto resultList = new MedicineDto();

        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                cursor = db.rawQuery("select * from medicine where id = ? order by _id desc", new String[] {
                    String.valueOf(medId)
                    });
                if (cursor.moveToFirst()) {
                    resultList.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    resultList.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    resultList.setQrFlg(cursor.getInt(cursor.getColumnIndex("qr_flg")));
                    resultList.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
                    resultList.setMedicineName(cursor.getString(cursor.getColumnIndex("medicine_name")));
                    resultList.setDose(cursor.getString(cursor.getColumnIndex("dose")));
                    resultList.setDoseUnit(cursor.getString(cursor.getColumnIndex("dose_unit")));
                    resultList.setUsage(cursor.getString(cursor.getColumnIndex("usage")));
                    resultList.setUsageInfo(cursor.getString(cursor.getColumnIndex("usage_info")));
                    resultList.setMedicinecomment(cursor.getString(cursor.getColumnIndex("medicinecomment")));
                    resultList.setDispense(cursor.getString(cursor.getColumnIndex("dispense")));
                    resultList.setDispenseUnit(cursor.getString(cursor.getColumnIndex("dispense_unit")));
                    resultList.setComment(cursor.getString(cursor.getColumnIndex("rp_comment")));
                    resultList.setImageData(cursor.getString(cursor.getColumnIndex("image_data")));
                }
            } finally {
                if (db != null) {
                    db.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            LOCK.notifyAll();
        }
        return resultList;
    }

	/**
	 * Runs any select the caller passes. Only the exact text of
	 * SQL_SELECT_MEDICINE_PRESCRIPTION_LIST gets a bound argument, the current time in
	 * milliseconds; any other SQL must have no placeholders. The result must expose the medicine
	 * columns, or getColumnIndex returns -1, the read throws, and the rows read before it are
	 * returned.
	 */
	public List<MedicineDto> selectMedicineList(String sql) {
		synchronized (LOCK) {
			List<MedicineDto> result = new ArrayList<MedicineDto>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				if ("select medicine.* from (select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription left outer join medicine as medicine where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc".equals(sql)) {
					cursor = db.rawQuery(sql, new String[] { String.valueOf(Util.getCurrentTime().getTimeInMillis()) });
				} else {
					cursor = db.rawQuery(sql, null);
				}
				result = new ArrayList<MedicineDto>(cursor.getCount());
				while (cursor.moveToNext()) {
					MedicineDto row = new MedicineDto();
					row.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
					row.setId(cursor.getInt(cursor.getColumnIndex("id")));
					row.setQrFlg(cursor.getInt(cursor.getColumnIndex("qr_flg")));
					row.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
					row.setMedicineName(cursor.getString(cursor.getColumnIndex("medicine_name")));
					row.setDose(cursor.getString(cursor.getColumnIndex("dose")));
					row.setDoseUnit(cursor.getString(cursor.getColumnIndex("dose_unit")));
					row.setUsage(cursor.getString(cursor.getColumnIndex("usage")));
					row.setUsageInfo(cursor.getString(cursor.getColumnIndex("usage_info")));
					row.setMedicinecomment(cursor.getString(cursor.getColumnIndex("medicinecomment")));
					row.setDispense(cursor.getString(cursor.getColumnIndex("dispense")));
					row.setDispenseUnit(cursor.getString(cursor.getColumnIndex("dispense_unit")));
					row.setComment(cursor.getString(cursor.getColumnIndex("rp_comment")));
					row.setImageData(cursor.getString(cursor.getColumnIndex("image_data")));
					result.add(row);
				}
			} catch (Exception e) {
				LogEx.d(TAG, Log.getStackTraceString(e));
			} finally {
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				LOCK.notifyAll();
			}
			return result;
		}
	}

	/**
	 * One transaction for the whole list, so a failing row leaves none inserted; _id is left
	 * unset. dispense must be non-null because it is bound without convertString. Here notifyAll
	 * sits in the finally, so it runs even when an exception escapes.
	 */
	public void insertMedicine(List<MedicineDto> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = new StringBuilder()
					.append("insert into medicine (")
					.append("user_id, id, qr_flg, prescription_id")
					.append(", rp, medicine_name, dose, dose_unit")
					.append(", usage, usage_info, medicinecomment")
					.append(", dispense, dispense_unit, rp_comment")
					.append(", image_data").append(") values (")
					.append("?, ?, ?, ?").append(", ?, ?, ?, ?")
					.append(", ?, ?, ?").append(", ?, ?, ?").append(", ?")
					.append(")").toString();
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (MedicineDto value : valueList) {
					stmt.clearBindings();
					stmt.bindString(1, MySosDb.convertString(value.getUserId()));
					stmt.bindLong(2, value.getId());
					stmt.bindLong(3, value.getQrFlg());
					stmt.bindLong(4, value.getPrescriptionId());
					stmt.bindLong(5, value.getRp());
					stmt.bindString(6, MySosDb.convertString(value.getMedicineName()));
					stmt.bindString(7, MySosDb.convertString(value.getDose()));
					stmt.bindString(8, MySosDb.convertString(value.getDoseUnit()));
					stmt.bindString(9, MySosDb.convertString(value.getUsage()));
					stmt.bindString(10, MySosDb.convertString(value.getUsageInfo()));
					stmt.bindString(11, MySosDb.convertString(value.getMedicinecomment()));
					stmt.bindString(12, value.getDispense());
					stmt.bindString(13, MySosDb.convertString(value.getDispenseUnit()));
					stmt.bindString(14, MySosDb.convertString(value.getComment()));
					stmt.bindString(15, MySosDb.convertString(value.getImageData()));
					stmt.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Updates each medicine by id, with no insert for an id that has no row; null texts other than
	 * dispense become "".
	 */
	public void updateAllClumnMedicine(List<MedicineDto> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = new StringBuilder()
					.append("update medicine set ")
					.append("user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?")
					.append(", medicine_name = ?, dose = ?, dose_unit = ?, usage = ?")
					.append(", usage_info = ?, medicinecomment = ?, dispense = ?")
					.append(", dispense_unit = ?, rp_comment = ?, image_data = ?")
					.append(" where id = ?").toString();
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (MedicineDto value : valueList) {
					stmt.clearBindings();
					stmt.bindString(1, MySosDb.convertString(value.getUserId()));
					stmt.bindLong(2, value.getQrFlg());
					stmt.bindLong(3, value.getPrescriptionId());
					stmt.bindLong(4, value.getRp());
					stmt.bindString(5, MySosDb.convertString(value.getMedicineName()));
					stmt.bindString(6, MySosDb.convertString(value.getDose()));
					stmt.bindString(7, MySosDb.convertString(value.getDoseUnit()));
					stmt.bindString(8, MySosDb.convertString(value.getUsage()));
					stmt.bindString(9, MySosDb.convertString(value.getUsageInfo()));
					stmt.bindString(10, MySosDb.convertString(value.getMedicinecomment()));
					stmt.bindString(11, value.getDispense());
					stmt.bindString(12, MySosDb.convertString(value.getDispenseUnit()));
					stmt.bindString(13, MySosDb.convertString(value.getComment()));
					stmt.bindString(14, MySosDb.convertString(value.getImageData()));
					stmt.bindLong(15, value.getId());
					stmt.executeUpdateDelete();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Same update as updateAllClumnMedicine, except that image data is bound without
	 * convertString, so a null image data throws IllegalArgumentException and rolls back the list.
	 */
	public void updateMedicine(List<MedicineDto> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = new StringBuilder()
					.append("update medicine set ")
					.append("user_id = ?, qr_flg = ?, prescription_id = ?, rp = ?")
					.append(", medicine_name = ?, dose = ?, dose_unit = ?, usage = ?")
					.append(", usage_info = ?, medicinecomment = ?, dispense = ?")
					.append(", dispense_unit = ?, rp_comment = ?, image_data = ?")
					.append(" where id = ?").toString();
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (MedicineDto value : valueList) {
					stmt.clearBindings();
					stmt.bindString(1, MySosDb.convertString(value.getUserId()));
					stmt.bindLong(2, value.getQrFlg());
					stmt.bindLong(3, value.getPrescriptionId());
					stmt.bindLong(4, value.getRp());
					stmt.bindString(5, MySosDb.convertString(value.getMedicineName()));
					stmt.bindString(6, MySosDb.convertString(value.getDose()));
					stmt.bindString(7, MySosDb.convertString(value.getDoseUnit()));
					stmt.bindString(8, MySosDb.convertString(value.getUsage()));
					stmt.bindString(9, MySosDb.convertString(value.getUsageInfo()));
					stmt.bindString(10, MySosDb.convertString(value.getMedicinecomment()));
					stmt.bindString(11, value.getDispense());
					stmt.bindString(12, MySosDb.convertString(value.getDispenseUnit()));
					stmt.bindString(13, MySosDb.convertString(value.getComment()));
					stmt.bindString(14, value.getImageData());
					stmt.bindLong(15, value.getId());
					stmt.executeUpdateDelete();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Deletes each id in one transaction; a null element throws when unboxed and undoes the
	 * deletes already run.
	 */
	public void deleteMedicine(List<Integer> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = "delete from medicine where id = ?";
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (Integer id : valueList) {
					stmt.clearBindings();
					stmt.bindLong(1, id);
					stmt.executeUpdateDelete();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * 服薬情報を全て削除
	 */
	public void deleteMedicineAll() {
		// Empties medicine in one statement; the table stays.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = "delete from medicine";
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				stmt.clearBindings();
				stmt.executeUpdateDelete();
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * 服薬情報の件数を取得
	 * 
	 * @param id
	 * @return (int)　count
	 */
	public int countMedicine(int id) {
		// Same pattern as countIllness: the row count for the id, or 0 when the query throws.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			int result = 0;
			try {
				db = getReadableDatabase();
				Cursor cursor = db.rawQuery("select * from medicine where id = ? order by _id desc", new String[] { String.valueOf(id) });
				result = cursor.getCount();
				cursor.close();
			} catch (Exception e) {
				// the database is only closed when the query fails
				if (db != null) {
					db.close();
				}
			}
			LOCK.notifyAll();
			return result;
		}
	}

	/**
	 * Returns every prescription ordered by text date, descending; a failure returns the rows read
	 * so far.
	 */
	public List<PrescriptionHistoryDto> selectPrescriptionList() {
		synchronized (LOCK) {
			List<PrescriptionHistoryDto> result = new ArrayList<PrescriptionHistoryDto>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				cursor = db.rawQuery("select * from prescriptionhistory order by date desc", null);
				result = new ArrayList<PrescriptionHistoryDto>(cursor.getCount());
				while (cursor.moveToNext()) {
					PrescriptionHistoryDto row = new PrescriptionHistoryDto();
					row.setPrescriptionId(cursor.getInt(cursor.getColumnIndex("prescription_id")));
					row.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
					row.setDate(cursor.getString(cursor.getColumnIndex("date")));
					row.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
					row.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
					row.setDoctor(cursor.getString(cursor.getColumnIndex("doctor")));
					row.setPharmacy(cursor.getString(cursor.getColumnIndex("pharmacy")));
					row.setPharmacist(cursor.getString(cursor.getColumnIndex("pharmacist")));
					row.setContent(cursor.getString(cursor.getColumnIndex("content")));
					row.setMedicineFee(cursor.getInt(cursor.getColumnIndex("medicinefee")));
					row.setDataTakeStart(cursor.getString(cursor.getColumnIndex("datetakestart")));
					row.setDataTakeEnd(cursor.getString(cursor.getColumnIndex("datetakeend")));
					row.setTakeComment(cursor.getString(cursor.getColumnIndex("takecomment")));
					row.setQrFlg(cursor.getInt(cursor.getColumnIndex("qrflg")));

					result.add(row);
				}
			} catch (Exception e) {
				LogEx.d(TAG, Log.getStackTraceString(e));
			} finally {
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				LOCK.notifyAll();
			}
			return result;
		}
	}

	/**
	 * Returns the number of rows inserted, which on success equals the list size: three dtos give
	 * 3. If any insert throws, the exception escapes, the whole list is rolled back and no count
	 * is returned.
	 */
	public int insertPrescriptionHistory(List<PrescriptionHistoryDto> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = new StringBuilder()
					.append("insert into prescriptionhistory (")
					.append("prescription_id, user_id, date, hospital")
					.append(", department, doctor, pharmacy, pharmacist, content")
					.append(", medicinefee, datetakestart, datetakeend, takecomment")
					.append(", qrflg").append(") values (")
					.append("?, ?, ?, ?").append(", ?, ?, ?, ?, ?")
					.append(", ?, ?, ?, ?").append(", ?")
					.append(")").toString();
			int count = 0;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (PrescriptionHistoryDto value : valueList) {
					stmt.clearBindings();
					stmt.bindLong(1, value.getPrescriptionId());
					stmt.bindString(2, MySosDb.convertString(value.getUserId()));
					stmt.bindString(3, MySosDb.convertString(value.getDate()));
					stmt.bindString(4, MySosDb.convertString(value.getHospital()));
					stmt.bindString(5, MySosDb.convertString(value.getDepartment()));
					stmt.bindString(6, MySosDb.convertString(value.getDoctor()));
					stmt.bindString(7, MySosDb.convertString(value.getPharmacy()));
					stmt.bindString(8, MySosDb.convertString(value.getPharmacist()));
					stmt.bindString(9, MySosDb.convertString(value.getContent()));
					stmt.bindLong(10, value.getMedicineFee());
					stmt.bindString(11, MySosDb.convertString(value.getDataTakeStart()));
					stmt.bindString(12, MySosDb.convertString(value.getDataTakeEnd()));
					stmt.bindString(13, MySosDb.convertString(value.getTakeComment()));
					stmt.bindLong(14, value.getQrFlg());
					stmt.executeInsert();
					count++;
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
			return count;
		}
	}

	/**
	 * Rewrites every row with each dto's prescription_id; ids without a row insert nothing.
	 */
	public void updatePrescriptionHistory(List<PrescriptionHistoryDto> valueList) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			final String SQL = new StringBuilder()
					.append("update prescriptionhistory set ")
					.append("user_id = ?, date = ?, hospital = ?, department = ?")
					.append(", doctor = ?, pharmacy = ?, pharmacist = ?")
					.append(", content = ?, medicinefee = ?, datetakestart = ?")
					.append(", datetakeend = ?, takecomment = ?, qrflg = ?")
					.append(" where prescription_id = ?").toString();
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				for (PrescriptionHistoryDto value : valueList) {
					stmt.clearBindings();
					stmt.bindString(1, MySosDb.convertString(value.getUserId()));
					stmt.bindString(2, MySosDb.convertString(value.getDate()));
					stmt.bindString(3, MySosDb.convertString(value.getHospital()));
					stmt.bindString(4, MySosDb.convertString(value.getDepartment()));
					stmt.bindString(5, MySosDb.convertString(value.getDoctor()));
					stmt.bindString(6, MySosDb.convertString(value.getPharmacy()));
					stmt.bindString(7, MySosDb.convertString(value.getPharmacist()));
					stmt.bindString(8, MySosDb.convertString(value.getContent()));
					stmt.bindLong(9, value.getMedicineFee());
					stmt.bindString(10, MySosDb.convertString(value.getDataTakeStart()));
					stmt.bindString(11, MySosDb.convertString(value.getDataTakeEnd()));
					stmt.bindString(12, MySosDb.convertString(value.getTakeComment()));
					stmt.bindLong(13, value.getQrFlg());
					stmt.bindLong(14, value.getPrescriptionId());
					stmt.executeUpdateDelete();
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				if (stmt != null) {
					stmt.close();
				}
				LOCK.notifyAll();
			}
		}
	}

    /**
     * prescriptionId must parse as a long; Long.valueOf throws NumberFormatException otherwise,
     * before anything is deleted.
     */
    public void deletePrescriptionHistory(String prescriptionId) {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                String sqlDelete = "delete from prescriptionhistory where prescription_id = ?";
                stmt = db.compileStatement(sqlDelete);
                stmt.clearBindings();
                stmt.bindLong(1, Long.valueOf(prescriptionId));
                stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Empties prescriptionhistory; the table stays.
     */
    public void deletePrescriptionHistoryAll() {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                String sqlDelete = "delete from prescriptionhistory";
                stmt = db.compileStatement(sqlDelete);
                stmt.clearBindings();
                stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Maps day to dto.date and hospitalname to dto.hospital; a failure returns the rows read so
     * far.
     */
    public List<HospitalHistoryDto> selectHospitalHistoryList() {

        List<HospitalHistoryDto> listDto = new ArrayList<HospitalHistoryDto>();

        synchronized (LOCK) {

            Cursor c = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                String sqlSelect = "select * from hospitalhistory order by day desc";
                c = db.rawQuery(sqlSelect, null);

                listDto = new ArrayList<HospitalHistoryDto>(c.getCount());

                while (c.moveToNext()) {
                    HospitalHistoryDto dto = new HospitalHistoryDto();
                    dto.id = c.getLong(c.getColumnIndex("id"));
                    dto.date = c.getLong(c.getColumnIndex("day"));
                    dto.hospital = c.getString(c.getColumnIndex("hospitalname"));
                    dto.department = c.getString(c.getColumnIndex("department"));
                    listDto.add(dto);
                }
            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (db != null) db.close();
                if (c != null) c.close();
            }

            LOCK.notifyAll();
        }

        return listDto;

    }

    /**
     * Passes no handle, so the two-argument form opens the helper's writable database itself.
     */
    public void updateHospitalHistory(HospitalHistoryDto dto) {
        updateHospitalHistory(dto, null);
    }

    /**
     * Inserts each dto as given, with no seconds-to-milliseconds step and no check for an existing
     * id, unlike updateHospitalHistory; userId must be non-null.
     */
    public void insertHospitalHistory(List<HospitalHistoryDto> listdto) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                String insertSql = "insert into hospitalhistory (user_id, id, day, hospitalname, department) values (?, ?, ?, ?, ?)";

                stmt = db.compileStatement(insertSql);
                for (HospitalHistoryDto dto : listdto) {
                    stmt.clearBindings();
                    stmt.bindString(1, dto.userId);
                    stmt.bindLong(2, dto.id);
                    stmt.bindLong(3, dto.date);
                    stmt.bindString(4, convertString(dto.hospital));
                    stmt.bindString(5, convertString(dto.department));
                    stmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }
    }

    /**
     * Inserts the visit if no row has dto.id, otherwise rewrites that row. A caller that already
     * holds a handle can pass it as useDB; the transaction here then nests in the caller's.
     */
    public void updateHospitalHistory(HospitalHistoryDto dto, SQLiteDatabase useDB) {

        // The dto itself is changed, its text fields here and its date below, so calling again
        // with the same object converts a small date twice: 5 becomes 5,000 and then 5,000,000.
        dto.hospital = TextUtil.null2nullChr(dto.hospital);
        dto.department = TextUtil.null2nullChr((dto.department));

        // dates given in seconds are converted to milliseconds
        if (dto.date <= 2147500000L) dto.date *= 1000L;

        synchronized (LOCK) {

            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                if (useDB == null) {
                    db = getWritableDatabase();
                } else {
                    db = useDB;
                }

                db.beginTransaction();

                // --select
                String sqlSelect = "select id from hospitalhistory where id = ?";
                cursor = db.rawQuery(sqlSelect, new String[]{String.valueOf(dto.id)});
                // moveToNext on a fresh cursor is true exactly when some row has the id.
                boolean exists = cursor.moveToNext();
                cursor.close();

                if (!exists) {

                    //--insert
                    String insertSql = "insert into hospitalhistory (user_id,id,day,hospitalname,department) values (?, ?, ?, ?, ?)";
                    stmt = db.compileStatement(insertSql);
                    stmt.bindString(1, dto.userId);
                    stmt.bindLong(2, dto.id);
                    stmt.bindLong(3, dto.date);
                    stmt.bindString(4, dto.hospital);
                    stmt.bindString(5, dto.department);
                    stmt.execute();


                } else {
                    //--update

                    String sqlUpdate = "update hospitalhistory set user_id = ?,day = ?,hospitalname = ?,department = ? where id = " + dto.id;
                    // dto.id is a long, so the concatenated where clause holds only a number.
                    stmt = db.compileStatement(sqlUpdate);
                    stmt.bindString(1, dto.userId);
                    stmt.bindLong(2, dto.date);
                    stmt.bindString(3, dto.hospital);
                    stmt.bindString(4, dto.department);
                    stmt.execute();

                }
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (cursor != null) cursor.close();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }

    }

    public void clearHospitalHistory() {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                String sqlDelete = "delete from hospitalhistory";
                stmt = db.compileStatement(sqlDelete);
                stmt.execute();
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }
    }

    /**
     * Deletes every row with this id; an id with no row is not an error.
     */
    public void deleteHospitalHistory(long id) {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                String sqlDelete = "delete from hospitalhistory where id = ?";
                stmt = db.compileStatement(sqlDelete);
                stmt.bindLong(1, id);
                stmt.execute();
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }
    }

    /**
     * Runs without LOCK or transaction. Columns are read by position: 1 user_id, 2 index_num, 3
     * clinic_name, 4 update_date, 5 to 7 the item. Consecutive rows with one index_num form one
     * Dialysis; the select has no order by, so grouping follows the order SQLite returns rows.
     * Trace: index values 0, 0, 1 give two entries, the first holding two items.
     */
    public ArrayList<Dialysis> getDialysisHistory() {
        ArrayList<Dialysis> dialysisList = new ArrayList<Dialysis>();
        ArrayList<DialysisItem> itemList = new ArrayList<DialysisItem>();


        SQLiteDatabase db = getReadableDatabase();

        String sqlSelect = "select * from dialysis_history";
        Cursor cursor = db.rawQuery(sqlSelect, null);

        if (cursor.getCount() > 0) {
            boolean nResult = cursor.moveToFirst();
            cursor.getString(1);
            int preIndex = cursor.getInt(2);
            String clinicName = cursor.getString(3);
            String updateDate = cursor.getString(4);
            Dialysis data = new Dialysis();
            while (nResult) {
                // a new entry starts whenever the value in column 2 changes
                if (preIndex != cursor.getInt(2)) {
                    // Closes the group just finished with its clinic, date and items before
                    // starting the next one.
                    data.setClinicname(clinicName);
                    data.setDate(updateDate);
                    data.setItems(itemList);
                    dialysisList.add(data);
                    cursor.getString(1);
                    preIndex = cursor.getInt(2);
                    clinicName = cursor.getString(3);
                    updateDate = cursor.getString(4);
                    data = new Dialysis();
                    itemList = new ArrayList<DialysisItem>();
                }

                DialysisItem item = new DialysisItem();

                item.setName(cursor.getString(5));
                item.setAlignment(cursor.getString(6));
                item.setValue(cursor.getString(7));

                itemList.add(item);

                nResult = cursor.moveToNext();
            }

            // The last group is never closed inside the loop, so it is added here after the cursor
            // runs out.
            data.setClinicname(clinicName);
            data.setDate(updateDate);
            data.setItems(itemList);
            dialysisList.add(data);
        }

        cursor.close();
        db.close();

        return dialysisList;
    }

    /**
     * Rows are appended, so existing rows stay; each Dialysis gets the next index_num starting at
     * 0 and all its items share it, which is what getDialysisHistory groups on. db.insert returns
     * -1 on failure instead of throwing, so a row with a null clinic name violates not null and is
     * skipped while the others commit.
     */
    public void insertDialysisHistory(ArrayList<Dialysis> dialysisList) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            ContentValues values = new ContentValues();

            try {
                db = getWritableDatabase();

                db.beginTransaction();

                int i = 0;
                for (Dialysis dialysis : dialysisList) {
                    for (DialysisItem item : dialysis.getItems()) {
                        values.clear();

                        // The user id is read from preferences once per item, so every row of the
                        // call carries the value current at that moment.
                        String userId = PreferenceUtil.getUserId(MySosApplication.getInstance().getApplicationContext());

                        values.put("user_id", userId);
                        values.put("index_num", i);
                        values.put("clinic_name", dialysis.getClinicname());
                        values.put("update_date", dialysis.getDate());
                        values.put("item_name", item.getName());
                        values.put("item_alignment", item.getAlignment());
                        values.put("item_value", item.getValue());
                        db.insert("dialysis_history", null, values);
                    }
                    i++;
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
            }

            LOCK.notifyAll();
        }
    }

    /**
     * Empties dialysis_history; insertDialysisHistory alone only appends.
     */
    public void clearDialysisHistory() {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                String sqlDelete = "delete from dialysis_history";
                stmt = db.compileStatement(sqlDelete);
                stmt.execute();
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }
    }

    /**
     * Returns null for a null or empty user id, otherwise a dto that stays empty when no row
     * matches. The while loop breaks after one pass, so only the first matching row is read.
     */
    public PrimaryCareDoctorDto selectPrimaryCareDoctor(String userid) {
        if (TextUtils.isEmpty(userid)) return null;

        final PrimaryCareDoctorDto dto = new PrimaryCareDoctorDto();
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                final String sqlSelect = "select * from primaryCareDoctor where user_id = ?";
                cursor = db.rawQuery(sqlSelect, new String[]{userid});

                while (cursor.moveToFirst()) {
                    dto.setPrimaryDoctorId(cursor.getInt(cursor.getColumnIndex("primary_doctor_id")));
                    dto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    dto.setInstituteName(cursor.getString(cursor.getColumnIndex("institute_name")));
                    dto.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
                    dto.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
                    dto.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    dto.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                    dto.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                    break;
                }
            } finally {
                if (null != db) db.close();
                if (null != cursor) cursor.close();
            }
            LOCK.notifyAll();
            return dto;
        }
    }

    /**
     * Returns every primary doctor row in table order; a failure returns the rows read so far.
     */
    public ArrayList<PrimaryCareDoctorDto> selectPrimaryCareDoctorList() {

        ArrayList<PrimaryCareDoctorDto> dtoList = new ArrayList<PrimaryCareDoctorDto>();

        synchronized (LOCK) {

            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {

                db = getReadableDatabase();
                String sqlSelect = "select * from primaryCareDoctor";
                cursor = db.rawQuery(sqlSelect, null);

                dtoList = new ArrayList<PrimaryCareDoctorDto>(cursor.getCount());

                while (cursor.moveToNext()) {
                    PrimaryCareDoctorDto dto = new PrimaryCareDoctorDto();

                    dto.setPrimaryDoctorId(cursor.getInt(cursor.getColumnIndex("primary_doctor_id")));
                    dto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    dto.setInstituteName(cursor.getString(cursor.getColumnIndex("institute_name")));
                    dto.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
                    dto.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
                    dto.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    dto.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                    dto.setMessage(cursor.getString(cursor.getColumnIndex("message")));

                    dtoList.add(dto);
                }
            } catch (Exception e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            } finally {
                if (db != null) db.close();
                if (cursor != null) cursor.close();
            }

            LOCK.notifyAll();
        }

        return dtoList;
    }

    /*************************************************************
     * primaryCareDoctor
     *************************************************************/
    public void insertPrimaryCareDoctor(List<PrimaryCareDoctorDto> dtoList) {
        // Inserts each dto in one transaction with null texts stored as ""; no check for an
        // existing user or doctor id.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("insert into primaryCareDoctor ("
                                + "user_id, primary_doctor_id, institute_name, "
                                + "department, doctor_name, address, tel, message"
                                + ") values "
                                + "(?, ?, ?, ?, ?, ?, ?, ?)");

                for (PrimaryCareDoctorDto dto : dtoList) {
                    stmt.clearBindings();
                    stmt.bindString(1, convertString(dto.getUserId()));
                    stmt.bindLong(2, dto.getPrimaryDoctorId());
                    stmt.bindString(3, convertString(dto.getInstituteName()));
                    stmt.bindString(4, convertString(dto.getDepartment()));
                    stmt.bindString(5, convertString(dto.getDoctorName()));
                    stmt.bindString(6, convertString(dto.getAddress()));
                    stmt.bindString(7, convertString(dto.getTel()));
                    stmt.bindString(8, convertString(dto.getMessage()));

                    stmt.executeInsert();
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Matches the row by primary_doctor_id and rewrites all its columns. A dto with no matching row
     * changes nothing; no row is inserted.
     */
    public void updatePrimaryCareDoctor(ArrayList<PrimaryCareDoctorDto> dtoList) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db.compileStatement("update primaryCareDoctor set "
                        + "user_id = ?, "
                        + "primary_doctor_id = ?, "
                        + "institute_name = ?, "
                        + "department = ?, "
                        + "doctor_name = ?, "
                        + "address = ?, "
                        + "tel = ?, "
                        + "message = ? where "
                        + "primary_doctor_id = ?");
                for (PrimaryCareDoctorDto dto : dtoList) {
                    stmt.clearBindings();
                    stmt.bindString(1, convertString(dto.getUserId()));
                    stmt.bindLong(2, dto.getPrimaryDoctorId());
                    stmt.bindString(3, convertString(dto.getInstituteName()));
                    stmt.bindString(4, convertString(dto.getDepartment()));
                    stmt.bindString(5, convertString(dto.getDoctorName()));
                    stmt.bindString(6, convertString(dto.getAddress()));
                    stmt.bindString(7, convertString(dto.getTel()));
                    stmt.bindString(8, convertString(dto.getMessage()));
                    // The same id goes to both the set list and the where clause, so a matched row
                    // keeps its id.
                    stmt.bindLong(9, dto.getPrimaryDoctorId());

                    stmt.executeUpdateDelete();
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Deletes the row of each primary doctor id in one transaction.
     */
    public void deletePrimaryCareDoctor(ArrayList<String> doctorIdList) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("delete from primaryCareDoctor"
                                + " where "
                                + "primary_doctor_id = ?");

                for (String doctorId : doctorIdList) {
                    stmt.clearBindings();
                    // The id is bound as text; SQLite converts it to a number for the integer
                    // primary_doctor_id column, so "12" matches a row holding 12.
                    stmt.bindString(1, doctorId);
                    stmt.executeUpdateDelete();
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * Empties primaryCareDoctor; the table stays.
     */
    public void deletePrimaryCareDoctorAll() {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("delete from primaryCareDoctor");
                stmt.clearBindings();
                stmt.executeUpdateDelete();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Counts rows, returning 0 when the query throws.
     */
    public int countMedicalCheckResult() {
    	synchronized (LOCK) {
        	int rowCount = 0;
            SQLiteDatabase db = null;

            try {
                db = getReadableDatabase();

                final Cursor result = db.rawQuery("select * from "
                        + "medical_check_result order by "
                        + "_id desc", null);
                rowCount = result.getCount();
                result.close();
            } catch (Exception e) {
                // the database is only closed when the count fails
                if(db != null){
            		db.close();
            	}
            	rowCount = 0;
            }
            LOCK.notifyAll();
            return rowCount;
		}
	}
    
    /**
     * Reads through the handle onUpgrade passes in and returns a dto even when the table is empty
     * or absent; an absent table throws inside, is logged, and leaves every field at the dto's
     * default.
     */
    public MedicalCheckResultDto selectMedicalCheckResultUpgradeVer(SQLiteDatabase db) {
   		MedicalCheckResultDto dto = new MedicalCheckResultDto();
   		synchronized (LOCK) {
	   		Cursor cursor = null;
	        try{
	            cursor = db.rawQuery(
	            	"select * from medical_check_result"
	                    + " order by _id desc", null);
	
	            if (cursor.moveToFirst()) {
	            	dto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
	            	dto.setId(cursor.getInt(cursor.getColumnIndex("id")));
	            	dto.setPicture1(cursor.getString(cursor.getColumnIndex("picture1")));
	            	dto.setComment1(cursor.getString(cursor.getColumnIndex("comment1")));
	            	dto.setPicture2(cursor.getString(cursor.getColumnIndex("picture2")));
	            	dto.setComment2(cursor.getString(cursor.getColumnIndex("comment2")));
	            	dto.setPicture3(cursor.getString(cursor.getColumnIndex("picture3")));
	            	dto.setComment3(cursor.getString(cursor.getColumnIndex("comment3")));
	            	dto.setPicture4(cursor.getString(cursor.getColumnIndex("picture4")));
	            	dto.setComment4(cursor.getString(cursor.getColumnIndex("comment4")));
	            	dto.setPicture5(cursor.getString(cursor.getColumnIndex("picture5")));
	            	dto.setComment5(cursor.getString(cursor.getColumnIndex("comment5")));
	            }
	            
	        } catch (Exception e) {
        		LogEx.d(TAG, Log.getStackTraceString(e));
	        }finally {
	            if ( cursor != null ) {
	            cursor.close();
	            }
	        }
	        LOCK.notifyAll();
	        return dto;
		}
   }
    
    /**
     * Same read through the helper's own database; the dto is returned with default fields when no
     * row exists or the read fails.
     */
    public MedicalCheckResultDto selectMedicalCheckResult() {
   		MedicalCheckResultDto dto = new MedicalCheckResultDto();
    	synchronized (LOCK) {
    	   SQLiteDatabase db = null;
	       Cursor cursor = null;
	        try{
	            db = this.getReadableDatabase();
	            cursor = db.rawQuery(
	            	"select * from medical_check_result"
	                    + " order by _id desc", null);
	
	            if (cursor.moveToFirst()) {
	            	dto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
	            	dto.setId(cursor.getInt(cursor.getColumnIndex("id")));
	            	dto.setPicture1(cursor.getString(cursor.getColumnIndex("picture1")));
	            	dto.setComment1(cursor.getString(cursor.getColumnIndex("comment1")));
	            	dto.setPicture2(cursor.getString(cursor.getColumnIndex("picture2")));
	            	dto.setComment2(cursor.getString(cursor.getColumnIndex("comment2")));
	            	dto.setPicture3(cursor.getString(cursor.getColumnIndex("picture3")));
	            	dto.setComment3(cursor.getString(cursor.getColumnIndex("comment3")));
	            	dto.setPicture4(cursor.getString(cursor.getColumnIndex("picture4")));
	            	dto.setComment4(cursor.getString(cursor.getColumnIndex("comment4")));
	            	dto.setPicture5(cursor.getString(cursor.getColumnIndex("picture5")));
	            	dto.setComment5(cursor.getString(cursor.getColumnIndex("comment5")));
	            }
	        } catch (Exception e) {
        		LogEx.d(TAG, Log.getStackTraceString(e));
	        }finally {
	        	if(db != null){
	        		db.close();
	        	}
	            if ( cursor != null ) {
		        	cursor.close();
		    	}
	        }
	        LOCK.notifyAll();
    	}
        return dto;
    }
    
    /**
     * Nested in onUpgrade's transaction when called from dataMigrationForCheckResult; a failing
     * insert makes Android roll back that outer transaction when it ends.
     */
    public void insertMedicalCheckResultMigration(SQLiteDatabase db, MedicalCheckResultDto dto) {
        
        synchronized (LOCK) {
            
        	SQLiteStatement stmt = null;
            try {
            	db.beginTransaction(); // トランザクション開始
                stmt = db
                        .compileStatement("insert into medical_check_result ("
                                + "user_id, id, picture1, comment1, picture2, "
                                + "comment2, picture3, comment3, picture4, "
                                + "comment4, picture5, comment5"
                                + ") values "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                stmt.clearBindings();
                stmt.bindString(1, convertString(dto.getUserId()));
                stmt.bindLong(2, dto.getId());
                stmt.bindString(3, convertString(dto.getPicture1()));
                stmt.bindString(4, convertString(dto.getComment1()));
                stmt.bindString(5, convertString(dto.getPicture2()));
                stmt.bindString(6, convertString(dto.getComment2()));
                stmt.bindString(7, convertString(dto.getPicture3()));
                stmt.bindString(8, convertString(dto.getComment3()));
                stmt.bindString(9, convertString(dto.getPicture4()));
                stmt.bindString(10, convertString(dto.getComment4()));
                stmt.bindString(11, convertString(dto.getPicture5()));
                stmt.bindString(12, convertString(dto.getComment5()));
                
                stmt.executeInsert();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * One row with the dto's id and all ten fields, nulls stored as ""; no check for an existing
     * row.
     */
    public void insertMedicalCheckResult(MedicalCheckResultDto dto) {
        synchronized (LOCK) {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("insert into medical_check_result ("
                                + "user_id, id, picture1, comment1, picture2, "
                                + "comment2, picture3, comment3, picture4, "
                                + "comment4, picture5, comment5"
                                + ") values "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                stmt.clearBindings();
                stmt.bindString(1, convertString(dto.getUserId()));
                stmt.bindLong(2, dto.getId());
                stmt.bindString(3, convertString(dto.getPicture1()));
                stmt.bindString(4, convertString(dto.getComment1()));
                stmt.bindString(5, convertString(dto.getPicture2()));
                stmt.bindString(6, convertString(dto.getComment2()));
                stmt.bindString(7, convertString(dto.getPicture3()));
                stmt.bindString(8, convertString(dto.getComment3()));
                stmt.bindString(9, convertString(dto.getPicture4()));
                stmt.bindString(10, convertString(dto.getComment4()));
                stmt.bindString(11, convertString(dto.getPicture5()));
                stmt.bindString(12, convertString(dto.getComment5()));

                stmt.executeInsert();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Writes the five comments to every row, since the update has no where clause.
     */
    public void updateMedicalCheckResul(MedicalCheckResultDto dto) {
        synchronized (LOCK) {

        	SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("update medical_check_result"
                                + " set "
                                + "comment1 = ?, "
                                + "comment2 = ?, "
                                + "comment3 = ?, "
                                + "comment4 = ?, "
                                + "comment5 = ?");

                stmt.clearBindings();
                stmt.bindString(1, convertString(dto.getComment1()));
                stmt.bindString(2, convertString(dto.getComment2()));
                stmt.bindString(3, convertString(dto.getComment3()));
                stmt.bindString(4, convertString(dto.getComment4()));
                stmt.bindString(5, convertString(dto.getComment5()));
                stmt.executeUpdateDelete();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * Writes all ten fields to every row; dataMigrationForCheckResultBailout stores its merged
     * values through it.
     */
    public void updateMedicalCheckResulAll(MedicalCheckResultDto dto) {
        synchronized (LOCK) {
        	
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();
                
                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("update medical_check_result"
                                + " set "
                                + "picture1 = ?, "
                                + "comment1 = ?, "
                                + "picture2 = ?, "
                                + "comment2 = ?, "
                                + "picture3 = ?, "
                                + "comment3 = ?, "
                                + "picture4 = ?, "
                                + "comment4 = ?, "
                                + "picture5 = ?, "
                                + "comment5 = ?");

                stmt.clearBindings();
                
                stmt.bindString(1, convertString(dto.getPicture1()));
                stmt.bindString(2, convertString(dto.getComment1()));
                stmt.bindString(3, convertString(dto.getPicture2()));
                stmt.bindString(4, convertString(dto.getComment2()));
                stmt.bindString(5, convertString(dto.getPicture3()));
                stmt.bindString(6, convertString(dto.getComment3()));
                stmt.bindString(7, convertString(dto.getPicture4()));
                stmt.bindString(8, convertString(dto.getComment4()));
                stmt.bindString(9, convertString(dto.getPicture5()));
                stmt.bindString(10, convertString(dto.getComment5()));
                
                stmt.executeUpdateDelete();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Deletes each id in one transaction; a null element throws on unboxing and undoes the list.
     */
    public void deleteMedicalCheckResul(List<Integer> idList) {
        synchronized (LOCK) {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("delete from medical_check_result"
                                + " where id = ?");

                for (Integer id : idList) {
                    stmt.clearBindings();
                    stmt.bindLong(1, id);
                    stmt.executeUpdateDelete();
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * Empties medical_check_result; the table stays.
     */
    public void deleteMedicalCheckResulAll() {
        synchronized (LOCK) {

            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                stmt = db.compileStatement("delete from medical_check_result");
                stmt.clearBindings();
                stmt.executeUpdateDelete();

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            LOCK.notifyAll();
        }
    }
    
    /**
     * Uses the platform default charset, which is UTF-8 on Android. A null argument (an empty
     * image slot) gives no bytes, as convertString does for text.
     */
    public static byte[] convertToByte(String str) {
        return convertString(str).getBytes();
    }

    /**
     * byteArray must be non-null, since new String throws NullPointerException on null.
     */
    public static String convertToString(byte[] byteArray) {
        return new String(byteArray);
    }

    /**
     * 連絡先情報を削除
     *
     * @param context   コンテキスト情報
     * @param tenantIds 連絡先テーブルID
     * @return 成功：true
     */
    public boolean deleteTenantInfo(final Context context, final String tenantIds) {
        // Deletes the local contact rows first and then the device's raw contacts with that
        // contact id. The provider delete is outside the SQLite transaction: if it throws, the
        // local delete is rolled back and the exception propagates, but the SQLite rollback never
        // undoes a provider delete. Returns true whenever no exception escapes.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // 連絡先
                stmt = db.compileStatement("delete from contact where contactid = ?");
                // tenantIds must parse as a long; Long.valueOf throws NumberFormatException
                // otherwise, before either delete runs.
                stmt.bindLong(1, Long.valueOf(tenantIds));
                stmt.execute();

                // 連絡先の削除
                context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, // 削除URI
                        ContactsContract.RawContacts.CONTACT_ID + " = ? ", new String[]{tenantIds});

                // コミット
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            LOCK.notifyAll();
        }
        return true;
    }

    /**
     * 連絡先テーブルID削除
     *
     * @param context   コンテキスト情報
     * @param tenantIds 連絡先テーブルID
     * @return 成功：true
     */
    public boolean deleteTenantContent(final Context context, final String tenantIds) {
        // The transaction wraps no SQL; only the provider delete of the raw contacts runs, and
        // true is returned unless it throws.
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // 連絡先の削除
                context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, // 削除URI
                        ContactsContract.RawContacts.CONTACT_ID + " = ? ", new String[]{tenantIds});

                // コミット
                db.setTransactionSuccessful();
            } finally {
                if (db != null) db.endTransaction();
            }

            LOCK.notifyAll();
        }
        return true;
    }

    /**
     * 薬データ移行処理
     *
     * @param context  context
     * @param db       db
     * @param medicines 薬リスト
     * @return true:成功／false:失敗
     */
    public boolean dataMigrationForMedicine(final Context context, final SQLiteDatabase db, List<Medicine> medicines) {
        // Each old medicine becomes a dto with prescription 0 and placeholder texts; if its path1
        // file exists, the image is resized, encrypted and Base64-encoded into image data and also
        // queued as thumb data. Thumbs are saved to preferences before the insert, so a failed
        // insert leaves them saved. Any exception returns false.
        try {
            List<MedicineDto> medicineDtos = new ArrayList<>();
            final List<ThumbData> thumbDatas = new ArrayList<>();

            for (Medicine medicine : medicines) {
                MedicineDto medicineDto = new MedicineDto();
                medicineDto.setUserId(PreferenceUtil.getUserId(context));
                // The long id is narrowed through Integer.parseInt, so a mediId above
                // 2,147,483,647 throws NumberFormatException and the method returns false before
                // inserting anything.
                medicineDto.setId(Integer.parseInt(String.valueOf(medicine.mediId)));
                medicineDto.setQrFlg(0);
                medicineDto.setPrescriptionId(0);
                medicineDto.setRp(0);
                medicineDto.setMedicineName(medicine.name);
                medicineDto.setDose("0");
                medicineDto.setDoseUnit("0");
                medicineDto.setUsage("0");
                medicineDto.setUsageInfo("0");
                medicineDto.setMedicinecomment("");
                medicineDto.setDispense("");
                medicineDto.setDispenseUnit("");
                medicineDto.setComment("");

                // path1 was passed through convertString, so an absent path is "", and new
                // File("").exists() is false, giving empty image data.
                if (!new File(medicine.path1).exists()) {
                    medicineDto.setImageData("");
                } else {
                    medicineDto.setImageData(convertString(convEncodeBase64Str(context, Uri.fromFile(new File(medicine.path1)))));

                    ThumbData thumbData = new ThumbData();
                    thumbData.userId = PreferenceUtil.getUserId(context);
                    thumbData.id = medicineDto.getId();
                    // The thumb carries the same encoded text as the medicine row, keyed by user
                    // id and medicine id.
                    thumbData.thumbnailData = convertString(medicineDto.getImageData());
                    thumbDatas.add(thumbData);
                }
                medicineDtos.add(medicineDto);
            }

            // Preferences are written only when at least one image migrated, so an upgrade with no
            // image files leaves earlier thumb data as it was.
            if (thumbDatas.size() > 0) {
                PreferenceUtil.saveThumbData(context, thumbDatas);
            }

            // Inserts all dtos in one nested transaction on the upgrade handle.
            insertOldMedicine(db, medicineDtos);

            // 送信用データの作成（送信はしない）
            for (Medicine medicine : medicines) {
                MedicineData medicineData = new MedicineData();
                medicineData.id = Integer.parseInt(String.valueOf(medicine.mediId));
                medicineData.prescriptionId = 0;
                medicineData.name = convertString(medicine.name);
                medicineData.dose = convertString("");
                medicineData.doseUnit = convertString("");
                medicineData.usage = convertString("");
                medicineData.usageInfo = convertString("");
                medicineData.medicinecomment = convertString("");
                medicineData.dispense = convertString("");
                medicineData.dispenseUnit = convertString("");
                medicineData.comment = convertString("");
                medicineData.imageData = convertString("");
            }

        } catch (Exception ex) {
            LogEx.d(TAG, Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * 検査結果画像、コメント 移行処理
     *
     * @param context context
     * @param db      db
     * @return true:成功／false:失敗
     */
    public boolean dataMigrationForCheckResult(Context context, SQLiteDatabase db) {
        // Builds one check-result row with id 0 from preference values: the five comments and, for
        // each stored image URI, the image resized, encrypted and Base64-encoded. An image that
        // fails to convert gives "" for its slot, since convEncodeBase64Str returns "" on error.
        // Any other exception returns false.
        try {
            MedicalCheckResultDto medicalCheckResultDto = new MedicalCheckResultDto();
            medicalCheckResultDto.setId(0);
            medicalCheckResultDto.setUserId(convertString(PreferenceUtil.getUserId(context)));
            medicalCheckResultDto.setComment1(convertString(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT1", context)));
            medicalCheckResultDto.setComment2(convertString(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT2", context)));
            medicalCheckResultDto.setComment3(convertString(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT3", context)));
            medicalCheckResultDto.setComment4(convertString(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT4", context)));
            medicalCheckResultDto.setComment5(convertString(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT5", context)));

            String resultUri1 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI1", context);
            if (!TextUtils.isEmpty(resultUri1)) {
                medicalCheckResultDto.setPicture1(convertString(convEncodeBase64Str(context, Uri.parse(resultUri1))));
            }
            String resultUri2 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI2", context);
            if (!TextUtils.isEmpty(resultUri2)) {
                medicalCheckResultDto.setPicture2(convertString(convEncodeBase64Str(context, Uri.parse(resultUri2))));
            }
            String resultUri3 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI3", context);
            if (!TextUtils.isEmpty(resultUri3)) {
                medicalCheckResultDto.setPicture3(convertString(convEncodeBase64Str(context, Uri.parse(resultUri3))));
            }
            String resultUri4 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI4", context);
            if (!TextUtils.isEmpty(resultUri4)) {
                medicalCheckResultDto.setPicture4(convertString(convEncodeBase64Str(context, Uri.parse(resultUri4))));
            }
            String resultUri5 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI5", context);
            if (!TextUtils.isEmpty(resultUri5)) {
                medicalCheckResultDto.setPicture5(convertString(convEncodeBase64Str(context, Uri.parse(resultUri5))));
            }

            // The row is inserted before the API call, so it is stored whatever the request does;
            // the request sends the same ten values.
            insertMedicalCheckResultMigration(db, medicalCheckResultDto);

            // API
            execMedicalCheckResultApi(context, medicalCheckResultDto);

        } catch (Exception ex) {
            LogEx.d(TAG, Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * 検査結果画像、コメント 移行処理のバイパス
     *
     * @param context context
     * @return MedicalCheckResultDto
     */
    public MedicalCheckResultDto dataMigrationForCheckResultBailout(Context context) {
        // Merges the stored row with preferences: each comment or picture keeps its stored value
        // and falls back to the preference only when that value is empty. selectMedicalCheckResult
        // always returns a dto, so the merge runs and updateMedicalCheckResulAll rewrites every
        // row. Returns null on an exception.
        MedicalCheckResultDto medicalCheckResultDto = new MedicalCheckResultDto();
        try {
            MedicalCheckResultDto medicalCheckResultDtoOld = selectMedicalCheckResult();
            if (medicalCheckResultDtoOld != null) {
                medicalCheckResultDto.setId(medicalCheckResultDtoOld.getId());
                medicalCheckResultDto.setUserId(convertString(PreferenceUtil.getUserId(context)));
                medicalCheckResultDto.setComment1(convertString(medicalCheckResultDtoOld.getComment1()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment1())) {
                    medicalCheckResultDto.setComment1(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT1", context));
                }
                medicalCheckResultDto.setComment2(convertString(medicalCheckResultDtoOld.getComment2()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment2())) {
                    medicalCheckResultDto.setComment2(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT2", context));
                }
                medicalCheckResultDto.setComment3(convertString(medicalCheckResultDtoOld.getComment3()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment3())) {
                    medicalCheckResultDto.setComment3(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT3", context));
                }
                medicalCheckResultDto.setComment4(convertString(medicalCheckResultDtoOld.getComment4()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment4())) {
                    medicalCheckResultDto.setComment4(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT4", context));
                }
                medicalCheckResultDto.setComment5(convertString(medicalCheckResultDtoOld.getComment5()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment5())) {
                    medicalCheckResultDto.setComment5(Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_COMMENT5", context));
                }

                medicalCheckResultDto.setPicture1(convertString(medicalCheckResultDtoOld.getPicture1()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getPicture1())) {
                    String resultUri1 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI1", context);
                    if (!TextUtils.isEmpty(resultUri1)) {
                        medicalCheckResultDto.setPicture1(convertString(convEncodeBase64Str(context, Uri.parse(resultUri1))));
                    }
                }
                medicalCheckResultDto.setPicture2(convertString(medicalCheckResultDtoOld.getPicture2()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getPicture2())) {
                    String resultUri2 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI2", context);
                    if (!TextUtils.isEmpty(resultUri2)) {
                        medicalCheckResultDto.setPicture2(convertString(convEncodeBase64Str(context, Uri.parse(resultUri2))));
                    }
                }
                medicalCheckResultDto.setPicture3(convertString(medicalCheckResultDtoOld.getPicture3()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getPicture3())) {
                    String resultUri3 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI3", context);
                    if (!TextUtils.isEmpty(resultUri3)) {
                        medicalCheckResultDto.setPicture3(convertString(convEncodeBase64Str(context, Uri.parse(resultUri3))));
                    }
                }
                medicalCheckResultDto.setPicture4(convertString(medicalCheckResultDtoOld.getPicture4()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getPicture4())) {
                    String resultUri4 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI4", context);
                    if (!TextUtils.isEmpty(resultUri4)) {
                        medicalCheckResultDto.setPicture4(convertString(convEncodeBase64Str(context, Uri.parse(resultUri4))));
                    }
                }
                medicalCheckResultDto.setPicture5(convertString(medicalCheckResultDtoOld.getPicture5()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getPicture5())) {
                    String resultUri5 = Common.getPref("KEY_MY_RESULTS_PREFERENCE_NAME", "KEY_MY_RESULTS_URI5", context);
                    if (!TextUtils.isEmpty(resultUri5)) {
                        medicalCheckResultDto.setPicture5(convertString(convEncodeBase64Str(context, Uri.parse(resultUri5))));
                    }
                }

                updateMedicalCheckResulAll(medicalCheckResultDto);
            }

        } catch (Exception ex) {
            LogEx.d(TAG, Log.getStackTraceString(ex));
            return null;
        }
        return medicalCheckResultDto;
    }

    /**
     * 画像変換
     *
     * @param context コンテキスト
     * @param uri     Uri
     * @return 画像（文字列）
     */
    private static String convEncodeBase64Str(Context context, Uri uri) {
        // Returns "" for a null uri or when any step throws; otherwise the image is resized by
        // BitmapUtil, encrypted and Base64-encoded, and a null from encryption also leaves "".
        String strImage = "";
        try {
            if (uri != null) {
                byte[] encData = Util.encryptFromByte("YOUR_16_BYTE_KEY", BitmapUtil.getBytes(BitmapUtil.resizeBitmap(context, uri)));
                if (encData != null) {
                    strImage = Util.encodeBase64(encData);
                }
            }
        } catch (Exception ex) {
            LogEx.d(TAG, Log.getStackTraceString(ex));
        }
        return strImage;
    }

    /**
     * 検査結果API発行
     */
    public void execMedicalCheckResultApi(Context context, MedicalCheckResultDto medicalCheckResultDto) {
        //api発行変数
        GetMedicalCheckResultData getMedicalCheckResultData = new GetMedicalCheckResultData();

        //API用変数セット
        getMedicalCheckResultData.compressionImage1 = convertString(medicalCheckResultDto.getPicture1());
        // convertString sends "" for every null picture or comment.
        getMedicalCheckResultData.comment1 = convertString(medicalCheckResultDto.getComment1());
        getMedicalCheckResultData.compressionImage2 = convertString(medicalCheckResultDto.getPicture2());
        getMedicalCheckResultData.comment2 = convertString(medicalCheckResultDto.getComment2());
        getMedicalCheckResultData.compressionImage3 = convertString(medicalCheckResultDto.getPicture3());
        getMedicalCheckResultData.comment3 = convertString(medicalCheckResultDto.getComment3());
        getMedicalCheckResultData.compressionImage4 = convertString(medicalCheckResultDto.getPicture4());
        getMedicalCheckResultData.comment4 = convertString(medicalCheckResultDto.getComment4());
        getMedicalCheckResultData.compressionImage5 = convertString(medicalCheckResultDto.getPicture5());
        getMedicalCheckResultData.comment5 = convertString(medicalCheckResultDto.getComment5());

        //医療情報API発行
        MedicalCheckResultApi api = new MedicalCheckResultApi(context, new MedicalCheckResultApi.MedicalCheckResultApiCallback() {
            // Every callback body is empty, so success, error and cancel all end silently; nothing
            // here waits for or stores the result.
            @Override
            public void medicalCheckResultApiSuccessful() {
            }

            @Override
            public void medicalCheckResultApiResponseError(JSONObject responseJson) {
            }

            @Override
            public void medicalCheckResultApiError(ErrorResponse errorResponse) {
            }

            @Override
            public void medicalCheckResultApiCancel(JSONObject json) {
            }
        }, true);
        api.execMedicalCheckResultApi(getMedicalCheckResultData, false);
    }

    /**
     * 画像・コメント取得
     *
     * @param type 画像種別
     * @param from From日
     * @param to   To日
     * @return picture_infoStrList
     */
    public List<PictureInfoDto> selectPictureInfoList(int type, long from, long to) {
        // Returns an empty list when nothing matches or the read fails, otherwise the rows in the
        // order the list query gives.
        List<PictureInfoDto> pictureInfoList = new ArrayList<>();
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // ミリ秒指定の場合は秒に変換
                if (from > 2147500000L) from = from / 1000;
                if (to > 2147500000L) to = to / 1000;

                String sql =
                        "select * from picture_info where picture_info_type = ? and date between ? and ? order by date desc , cast(id as integer) desc";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(from), String.valueOf(to)});

                pictureInfoList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    pictureInfoList.add(setPictureInfo(cursor));
                }
            } catch (Exception ex) {
                LogEx.d(TAG, Log.getStackTraceString(ex));
            } finally {
                if (db != null) db.close();
                if (cursor != null) cursor.close();
            }

            LOCK.notifyAll();
        }
        return pictureInfoList;
    }

    /**
     * 画像・コメント取得
     *
     * @param strId strId
     * @return picture_info
     */
    public PictureInfoDto selectPictureInfo(String strId) {
        // Returns null when no row has the id or the read fails; with several matches only the
        // first is used.
        synchronized (LOCK) {
            PictureInfoDto pictureInfo = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();

                String sql = "select * from picture_info where id = ?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(strId)});

                if (cursor.moveToFirst()) {
                    pictureInfo = setPictureInfo(cursor);
                }
            } catch (Exception ex) {
                LogEx.d(TAG, Log.getStackTraceString(ex));
            } finally {
                if (db != null) db.close();
                if (cursor != null) cursor.close();
            }

            LOCK.notifyAll();
            return pictureInfo;
        }
    }

	/**
	 * DBバージョンアップ用データ(PictureInfoDto)を登録します
	 * @param db
	 * @param pictureInfoDto 写真情報
	 * @return 結果コード
	 */
	public int insertPictureInfoUpgradeVer(SQLiteDatabase db, PictureInfoDto pictureInfoDto) {
		// Nested in onUpgrade's transaction when called from there; returns 1 whenever no
		// exception escapes, the only value it returns.
		synchronized (LOCK) {
			SQLiteStatement sqLiteStatement = null;
			try {
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("insert into picture_info (user_id, id, picture_info_type, hospitalFlg, date, category, hospital_name, department, picture_id_1, picture_type_1, picture_original_1, picture_thumbnail_1, pdt_file_path_1, comment_1, size_1, picture_id_2, picture_type_2, picture_original_2, picture_thumbnail_2, pdt_file_path_2, comment_2, size_2, picture_id_3, picture_type_3, picture_original_3, picture_thumbnail_3, pdt_file_path_3, comment_3, size_3, picture_id_4, picture_type_4, picture_original_4, picture_thumbnail_4, pdt_file_path_4, comment_4, size_4, picture_id_5, picture_type_5, picture_original_5, picture_thumbnail_5, pdt_file_path_5, comment_5, size_5) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				sqLiteStatement.clearBindings();
				createPictureInfo(sqLiteStatement, pictureInfoDto);
				sqLiteStatement.executeInsert();
				db.setTransactionSuccessful();
			} finally {
				if(db != null){
					db.endTransaction();
				}
				if(sqLiteStatement != null){
					sqLiteStatement.close();
				}
			}
			LOCK.notifyAll();
		}
		return 1;
	}
	
	/**
	 * 画像/共有情報を登録します
	 *
	 * @param pictureInfoDto - 画像/共有情報Dto
	 * @return 結果コード
	 */
	public int insertPictureInfo(PictureInfoDto pictureInfoDto) {
		// Returns 1 whenever no exception escapes; failures propagate after the transaction rolls
		// back.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("insert into picture_info (user_id, id, picture_info_type, hospitalFlg, date, category, hospital_name, department, picture_id_1, picture_type_1, picture_original_1, picture_thumbnail_1, pdt_file_path_1, comment_1, size_1, picture_id_2, picture_type_2, picture_original_2, picture_thumbnail_2, pdt_file_path_2, comment_2, size_2, picture_id_3, picture_type_3, picture_original_3, picture_thumbnail_3, pdt_file_path_3, comment_3, size_3, picture_id_4, picture_type_4, picture_original_4, picture_thumbnail_4, pdt_file_path_4, comment_4, size_4, picture_id_5, picture_type_5, picture_original_5, picture_thumbnail_5, pdt_file_path_5, comment_5, size_5) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				sqLiteStatement.clearBindings();
				createPictureInfo(sqLiteStatement, pictureInfoDto);
				sqLiteStatement.executeInsert();
				db.setTransactionSuccessful();
			} finally {
				if(db != null){
					db.endTransaction();
				}
				if(sqLiteStatement != null){
					sqLiteStatement.close();
				}
			}
			LOCK.notifyAll();
		}
		return 1;
	}

	/**
	 * 画像/共有情報を更新します
	 *
	 * @param pictureInfoDto - 画像/共有情報Dto
	 */
	public void updatePictureInfo(PictureInfoDto pictureInfoDto) {
		// Binds the 43 insert values, then the id again as parameter 44 for the where clause.
		// Because parameter 2 is the same id, the row's id cannot be changed this way; an id with
		// no row updates nothing.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("update picture_info set user_id = ?, id = ?, picture_info_type = ?, hospitalFlg = ?, date = ?, category = ?, hospital_name = ?, department = ?, picture_id_1 = ?, picture_type_1 = ?, picture_original_1 = ?, picture_thumbnail_1 = ?, pdt_file_path_1 = ?, comment_1 = ?, size_1 = ?, picture_id_2 = ?, picture_type_2 = ?, picture_original_2 = ?, picture_thumbnail_2 = ?, pdt_file_path_2 = ?, comment_2 = ?, size_2 = ?, picture_id_3 = ?, picture_type_3 = ?, picture_original_3 = ?, picture_thumbnail_3 = ?, pdt_file_path_3 = ?, comment_3 = ?, size_3 = ?, picture_id_4 = ?, picture_type_4 = ?, picture_original_4 = ?, picture_thumbnail_4 = ?, pdt_file_path_4 = ?, comment_4 = ?, size_4 = ?, picture_id_5 = ?, picture_type_5 = ?, picture_original_5 = ?, picture_thumbnail_5 = ?, pdt_file_path_5 = ?, comment_5 = ?, size_5 = ? where id = ?");
				sqLiteStatement.clearBindings();
				createPictureInfo(sqLiteStatement, pictureInfoDto);
				sqLiteStatement.bindString(44, convertString(pictureInfoDto.getId()));
				sqLiteStatement.executeUpdateDelete();
				db.setTransactionSuccessful();
			} finally {
				if(db != null){
					db.endTransaction();
				}
				if(sqLiteStatement != null){
					sqLiteStatement.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * 写真情報Dtoを作成します
	 *
	 * @param context - Context
	 * @param parsedJsonByMessageData - 写真データ
	 * @return 写真情報Dto
	 */
	public PictureInfoDto createPictureInfoDto(Context context, PictureData parsedJsonByMessageData) {
		// Copies the header and fills up to five slots from the image list in order; items past
		// the fifth match no case and are dropped. Only when the list is null or empty are all
		// slot fields set to ""; with a shorter list the remaining slots are left unset here.
		List<PictureInfoImageItem> pictureInfoImageItemList;
		PictureInfoDto pictureInfoDto;
		PictureInfoImageItem pictureInfoImageItem;

		pictureInfoDto = new PictureInfoDto();
		pictureInfoDto.setId(String.valueOf(parsedJsonByMessageData.id));
		pictureInfoDto.setUserId(PreferenceUtil.getUserId(context));
		pictureInfoDto.setPictureInfoType(parsedJsonByMessageData.type);
		pictureInfoDto.setHospitalFlg(parsedJsonByMessageData.hospitalFlg);
		pictureInfoDto.setDate(parsedJsonByMessageData.date);
		pictureInfoDto.setCategory(parsedJsonByMessageData.category);
		pictureInfoDto.setHospitalName(parsedJsonByMessageData.hospitalName);
		pictureInfoDto.setDepartment(parsedJsonByMessageData.department);

		pictureInfoImageItemList = parsedJsonByMessageData.sharedInfoImageList;
		if (pictureInfoImageItemList != null && pictureInfoImageItemList.size() > 0) {
			for (int i = 0; i < pictureInfoImageItemList.size(); i++) {
				pictureInfoImageItem = pictureInfoImageItemList.get(i);
				switch (i) {
					case 0:
						pictureInfoDto.setPictureId_1(String.valueOf(pictureInfoImageItem.getId()));
						pictureInfoDto.setPictureType_1(pictureInfoImageItem.getType());
						pictureInfoDto.setPictureOriginal_1(pictureInfoImageItem.getPictureOriginal());
						pictureInfoDto.setPictureThumbnail_1(pictureInfoImageItem.getPictureThumbnail());
						pictureInfoDto.setPdfFilePath_1(pictureInfoImageItem.getPdfFilePath());
						pictureInfoDto.setComment_1(pictureInfoImageItem.getComment());
						pictureInfoDto.setSize_1(pictureInfoImageItem.getSize());
						break;
					case 1:
						pictureInfoDto.setPictureId_2(String.valueOf(pictureInfoImageItem.getId()));
						pictureInfoDto.setPictureType_2(pictureInfoImageItem.getType());
						pictureInfoDto.setPictureOriginal_2(pictureInfoImageItem.getPictureOriginal());
						pictureInfoDto.setPictureThumbnail_2(pictureInfoImageItem.getPictureThumbnail());
						pictureInfoDto.setPdfFilePath_2(pictureInfoImageItem.getPdfFilePath());
						pictureInfoDto.setComment_2(pictureInfoImageItem.getComment());
						pictureInfoDto.setSize_2(pictureInfoImageItem.getSize());
						break;
					case 2:
						pictureInfoDto.setPictureId_3(String.valueOf(pictureInfoImageItem.getId()));
						pictureInfoDto.setPictureType_3(pictureInfoImageItem.getType());
						pictureInfoDto.setPictureOriginal_3(pictureInfoImageItem.getPictureOriginal());
						pictureInfoDto.setPictureThumbnail_3(pictureInfoImageItem.getPictureThumbnail());
						pictureInfoDto.setPdfFilePath_3(pictureInfoImageItem.getPdfFilePath());
						pictureInfoDto.setComment_3(pictureInfoImageItem.getComment());
						pictureInfoDto.setSize_3(pictureInfoImageItem.getSize());
						break;
					case 3:
						pictureInfoDto.setPictureId_4(String.valueOf(pictureInfoImageItem.getId()));
						pictureInfoDto.setPictureType_4(pictureInfoImageItem.getType());
						pictureInfoDto.setPictureOriginal_4(pictureInfoImageItem.getPictureOriginal());
						pictureInfoDto.setPictureThumbnail_4(pictureInfoImageItem.getPictureThumbnail());
						pictureInfoDto.setPdfFilePath_4(pictureInfoImageItem.getPdfFilePath());
						pictureInfoDto.setComment_4(pictureInfoImageItem.getComment());
						pictureInfoDto.setSize_4(pictureInfoImageItem.getSize());
						break;
					case 4:
						pictureInfoDto.setPictureId_5(String.valueOf(pictureInfoImageItem.getId()));
						pictureInfoDto.setPictureType_5(pictureInfoImageItem.getType());
						pictureInfoDto.setPictureOriginal_5(pictureInfoImageItem.getPictureOriginal());
						pictureInfoDto.setPictureThumbnail_5(pictureInfoImageItem.getPictureThumbnail());
						pictureInfoDto.setPdfFilePath_5(pictureInfoImageItem.getPdfFilePath());
						pictureInfoDto.setComment_5(pictureInfoImageItem.getComment());
						pictureInfoDto.setSize_5(pictureInfoImageItem.getSize());
						break;
				}
			}
		} else {
			pictureInfoDto.setPictureId_1("");
			pictureInfoDto.setPictureType_1("");
			pictureInfoDto.setPictureOriginal_1("");
			pictureInfoDto.setPictureThumbnail_1("");
			pictureInfoDto.setPdfFilePath_1("");
			pictureInfoDto.setComment_1("");
			pictureInfoDto.setSize_1("");

			pictureInfoDto.setPictureId_2("");
			pictureInfoDto.setPictureType_2("");
			pictureInfoDto.setPictureOriginal_2("");
			pictureInfoDto.setPictureThumbnail_2("");
			pictureInfoDto.setPdfFilePath_2("");
			pictureInfoDto.setComment_2("");
			pictureInfoDto.setSize_2("");

			pictureInfoDto.setPictureId_3("");
			pictureInfoDto.setPictureType_3("");
			pictureInfoDto.setPictureOriginal_3("");
			pictureInfoDto.setPictureThumbnail_3("");
			pictureInfoDto.setPdfFilePath_3("");
			pictureInfoDto.setComment_3("");
			pictureInfoDto.setSize_3("");

			pictureInfoDto.setPictureId_4("");
			pictureInfoDto.setPictureType_4("");
			pictureInfoDto.setPictureOriginal_4("");
			pictureInfoDto.setPictureThumbnail_4("");
			pictureInfoDto.setPdfFilePath_4("");
			pictureInfoDto.setComment_4("");
			pictureInfoDto.setSize_4("");

			pictureInfoDto.setPictureId_5("");
			pictureInfoDto.setPictureType_5("");
			pictureInfoDto.setPictureOriginal_5("");
			pictureInfoDto.setPictureThumbnail_5("");
			pictureInfoDto.setPdfFilePath_5("");
			pictureInfoDto.setComment_5("");
			pictureInfoDto.setSize_5("");
		}

		return pictureInfoDto;
	}

	/**
	 * 写真情報をSQLiteStatementにバインドします
	 *
	 * @param sqLiteStatement - SQLiteStatement
	 * @param pictureInfoDto - 写真情報Dto
	 */
	private void createPictureInfo(SQLiteStatement sqLiteStatement, PictureInfoDto pictureInfoDto) {
		// Binds parameters 1 to 43 in the order of the insert and update column lists. Text goes
		// through convertString and image fields through convertToByte, so a null becomes "" or an
		// empty blob; setPictureInfo turns the blobs back into strings with convertToString.
		sqLiteStatement.bindString(1, convertString(pictureInfoDto.getUserId()));
		sqLiteStatement.bindString(2, convertString(pictureInfoDto.getId()));
		sqLiteStatement.bindString(3, convertString(pictureInfoDto.getPictureInfoType()));
		sqLiteStatement.bindString(4, convertString(pictureInfoDto.getHospitalFlg()));
		sqLiteStatement.bindString(5, convertString(pictureInfoDto.getDate()));
		sqLiteStatement.bindString(6, convertString(pictureInfoDto.getCategory()));
		sqLiteStatement.bindString(7, convertString(pictureInfoDto.getHospitalName()));
		sqLiteStatement.bindString(8, convertString(pictureInfoDto.getDepartment()));
		sqLiteStatement.bindString(9, convertString(pictureInfoDto.getPictureId_1()));
		sqLiteStatement.bindString(10, convertString(pictureInfoDto.getPictureType_1()));
		sqLiteStatement.bindBlob(11, convertToByte(pictureInfoDto.getPictureOriginal_1()));
		sqLiteStatement.bindBlob(12, convertToByte(pictureInfoDto.getPictureThumbnail_1()));
		sqLiteStatement.bindString(13, convertString(pictureInfoDto.getPdfFilePath_1()));
		sqLiteStatement.bindString(14, convertString(pictureInfoDto.getComment_1()));
		sqLiteStatement.bindString(15, convertString(pictureInfoDto.getSize_1()));
		sqLiteStatement.bindString(16, convertString(pictureInfoDto.getPictureId_2()));
		sqLiteStatement.bindString(17, convertString(pictureInfoDto.getPictureType_2()));
		sqLiteStatement.bindBlob(18, convertToByte(pictureInfoDto.getPictureOriginal_2()));
		sqLiteStatement.bindBlob(19, convertToByte(pictureInfoDto.getPictureThumbnail_2()));
		sqLiteStatement.bindString(20, convertString(pictureInfoDto.getPdfFilePath_2()));
		sqLiteStatement.bindString(21, convertString(pictureInfoDto.getComment_2()));
		sqLiteStatement.bindString(22, convertString(pictureInfoDto.getSize_2()));
		sqLiteStatement.bindString(23, convertString(pictureInfoDto.getPictureId_3()));
		sqLiteStatement.bindString(24, convertString(pictureInfoDto.getPictureType_3()));
		sqLiteStatement.bindBlob(25, convertToByte(pictureInfoDto.getPictureOriginal_3()));
		sqLiteStatement.bindBlob(26, convertToByte(pictureInfoDto.getPictureThumbnail_3()));
		sqLiteStatement.bindString(27, convertString(pictureInfoDto.getPdfFilePath_3()));
		sqLiteStatement.bindString(28, convertString(pictureInfoDto.getComment_3()));
		sqLiteStatement.bindString(29, convertString(pictureInfoDto.getSize_3()));
		sqLiteStatement.bindString(30, convertString(pictureInfoDto.getPictureId_4()));
		sqLiteStatement.bindString(31, convertString(pictureInfoDto.getPictureType_4()));
		sqLiteStatement.bindBlob(32, convertToByte(pictureInfoDto.getPictureOriginal_4()));
		sqLiteStatement.bindBlob(33, convertToByte(pictureInfoDto.getPictureThumbnail_4()));
		sqLiteStatement.bindString(34, convertString(pictureInfoDto.getPdfFilePath_4()));
		sqLiteStatement.bindString(35, convertString(pictureInfoDto.getComment_4()));
		sqLiteStatement.bindString(36, convertString(pictureInfoDto.getSize_4()));
		sqLiteStatement.bindString(37, convertString(pictureInfoDto.getPictureId_5()));
		sqLiteStatement.bindString(38, convertString(pictureInfoDto.getPictureType_5()));
		sqLiteStatement.bindBlob(39, convertToByte(pictureInfoDto.getPictureOriginal_5()));
		sqLiteStatement.bindBlob(40, convertToByte(pictureInfoDto.getPictureThumbnail_5()));
		sqLiteStatement.bindString(41, convertString(pictureInfoDto.getPdfFilePath_5()));
		sqLiteStatement.bindString(42, convertString(pictureInfoDto.getComment_5()));
		sqLiteStatement.bindString(43, convertString(pictureInfoDto.getSize_5()));
	}
	
	/**
	 * 画像/共有情報を削除します
	 *
	 * @param sharedInfoIdList - 画像/共有情報のIDリスト
	 */
	public void deletePictureInfo(List<String> sharedInfoIdList) {
		// Each id must parse as a long; a NumberFormatException ends the call before commit, so no
		// id of the list is deleted.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("delete from picture_info where id = ?");
				for (String id : sharedInfoIdList) {
					sqLiteStatement.clearBindings();
					sqLiteStatement.bindLong(1, Long.valueOf(id));
					sqLiteStatement.executeUpdateDelete();
				}
				db.setTransactionSuccessful();
			} finally {
				if(db != null){
					db.endTransaction();
				}
				if(sqLiteStatement != null){
					sqLiteStatement.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * 画像/共有情報を全て削除します
	 */
	public void deletePictureInfoAll() {
		// Any exception is logged and swallowed; the delete is then rolled back and the caller is
		// not told.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("delete from picture_info");
				sqLiteStatement.clearBindings();
				sqLiteStatement.executeUpdateDelete();
				db.setTransactionSuccessful();
			} catch ( Exception e ) {
				LogEx.d(TAG, Log.getStackTraceString(e));
			}finally {
				if(db != null){
					db.endTransaction();
				}
				if(sqLiteStatement != null){
					sqLiteStatement.close();
				}
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * 写真情報レコード取得
	 *
	 * @param cursor - カーソル
	 * @return 写真情報レコード
	 */
	private PictureInfoDto setPictureInfo(Cursor cursor) {
		// Reads one picture_info row by column name; blob columns go through convertToString,
		// which throws on a NULL blob, and the calling readers catch and log that.
		PictureInfoDto pictureInfoDto;
		
		pictureInfoDto = new PictureInfoDto();
		pictureInfoDto.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
		pictureInfoDto.setId(cursor.getString(cursor.getColumnIndex("id")));
		pictureInfoDto.setPictureInfoType(cursor.getString(cursor.getColumnIndex("picture_info_type")));
		pictureInfoDto.setHospitalFlg(cursor.getString(cursor.getColumnIndex("hospitalFlg")));
		pictureInfoDto.setDate(cursor.getString(cursor.getColumnIndex("date")));
		pictureInfoDto.setCategory(cursor.getString(cursor.getColumnIndex("category")));
		pictureInfoDto.setHospitalName(cursor.getString(cursor.getColumnIndex("hospital_name")));
		pictureInfoDto.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
		pictureInfoDto.setPictureId_1(cursor.getString(cursor.getColumnIndex("picture_id_1")));
		pictureInfoDto.setPictureType_1(cursor.getString(cursor.getColumnIndex("picture_type_1")));
		pictureInfoDto.setPictureOriginal_1(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_original_1"))));
		pictureInfoDto.setPictureThumbnail_1(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_thumbnail_1"))));
		pictureInfoDto.setPdfFilePath_1(cursor.getString(cursor.getColumnIndex("pdt_file_path_1")));
		pictureInfoDto.setComment_1(cursor.getString(cursor.getColumnIndex("comment_1")));
		pictureInfoDto.setSize_1(cursor.getString(cursor.getColumnIndex("size_1")));
		pictureInfoDto.setPictureId_2(cursor.getString(cursor.getColumnIndex("picture_id_2")));
		pictureInfoDto.setPictureType_2(cursor.getString(cursor.getColumnIndex("picture_type_2")));
		pictureInfoDto.setPictureOriginal_2(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_original_2"))));
		pictureInfoDto.setPictureThumbnail_2(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_thumbnail_2"))));
		pictureInfoDto.setPdfFilePath_2(cursor.getString(cursor.getColumnIndex("pdt_file_path_2")));
		pictureInfoDto.setComment_2(cursor.getString(cursor.getColumnIndex("comment_2")));
		pictureInfoDto.setSize_2(cursor.getString(cursor.getColumnIndex("size_2")));
		pictureInfoDto.setPictureId_3(cursor.getString(cursor.getColumnIndex("picture_id_3")));
		pictureInfoDto.setPictureType_3(cursor.getString(cursor.getColumnIndex("picture_type_3")));
		pictureInfoDto.setPictureOriginal_3(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_original_3"))));
		pictureInfoDto.setPictureThumbnail_3(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_thumbnail_3"))));
		pictureInfoDto.setPdfFilePath_3(cursor.getString(cursor.getColumnIndex("pdt_file_path_3")));
		pictureInfoDto.setComment_3(cursor.getString(cursor.getColumnIndex("comment_3")));
		pictureInfoDto.setSize_3(cursor.getString(cursor.getColumnIndex("size_3")));
		pictureInfoDto.setPictureId_4(cursor.getString(cursor.getColumnIndex("picture_id_4")));
		pictureInfoDto.setPictureType_4(cursor.getString(cursor.getColumnIndex("picture_type_4")));
		pictureInfoDto.setPictureOriginal_4(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_original_4"))));
		pictureInfoDto.setPictureThumbnail_4(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_thumbnail_4"))));
		pictureInfoDto.setPdfFilePath_4(cursor.getString(cursor.getColumnIndex("pdt_file_path_4")));
		pictureInfoDto.setComment_4(cursor.getString(cursor.getColumnIndex("comment_4")));
		pictureInfoDto.setSize_4(cursor.getString(cursor.getColumnIndex("size_4")));
		pictureInfoDto.setPictureId_5(cursor.getString(cursor.getColumnIndex("picture_id_5")));
		pictureInfoDto.setPictureType_5(cursor.getString(cursor.getColumnIndex("picture_type_5")));
		pictureInfoDto.setPictureOriginal_5(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_original_5"))));
		pictureInfoDto.setPictureThumbnail_5(convertToString(cursor.getBlob(cursor.getColumnIndex("picture_thumbnail_5"))));
		pictureInfoDto.setPdfFilePath_5(cursor.getString(cursor.getColumnIndex("pdt_file_path_5")));
		pictureInfoDto.setComment_5(cursor.getString(cursor.getColumnIndex("comment_5")));
		pictureInfoDto.setSize_5(cursor.getString(cursor.getColumnIndex("size_5")));

		return pictureInfoDto;
	}

	/**
	 * nullかどうかを判定して空文字に、nullでなければそのまま返却します
	 *
	 * @param str - 文字
	 * @return 文字
	 */
	public static String convertString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 旧形式のメッセージレコード
	 */
	public class oldRecType {
		/**
		 * Non-static inner class, so an instance needs an enclosing MySosDb; fields start as "", 0
		 * and false.
		 */
		public String msgId = "";
		public long sendTime = 0L;
		public String message = "";
		public String htmlMessage = "";
		public long alreadyRead = 0L;
		public long msgType = 0L;
		public boolean chked = false;
	}

    /**
     * Rethrows t as it is, checked or not, for the catch blocks of the contact writes.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        // Erasure turns the cast into a cast to Throwable, which never fails, so t is thrown
        // unchanged; T is inferred as RuntimeException at the call site, which lets checked
        // exceptions pass without a throws clause.
        throw (T) t;
    }
}
