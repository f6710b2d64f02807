package net.elrivex.mysos.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.dto.MedicalCheckResultDto;
import net.elrivex.mysos.dto.Medicine;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * Open helper for the app database. onUpgrade runs its version blocks top to bottom, each guarded
 * by oldVersion, so a device several versions behind runs every later block in turn. Writes to the
 * contact table are serialized on LOCK.
 */
public class MySosDb extends SQLiteOpenHelper {

    /**
     * Static monitor shared by every instance. All contact writes hold it, and each write calls
     * notifyAll on it once it finishes without an exception.
     */
    private static final Object[] LOCK;


    /**
     * Block order matters because later blocks read tables that earlier ones leave behind. The
     * version 12 block reads the old medicine rows before dropping that table. The version 13
     * block reads the medical_check_result table built in block 12 and then drops it.
     * SQLiteOpenHelper runs this inside one transaction, so an exception rolls back every block
     * and keeps the old version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB更新

        // version 1～
        if (oldVersion < 2) {
            // "if not exists" makes this a no-op when the table is already there. An existing
            // table keeps its old columns, which is why later blocks add columns with alter table.
            db.execSQL("create table if not exists contact (_id integer primary key, sortnumber integer not null, contactid integer not null, type text not null, checked integer default 0)");
            db.execSQL("create table if not exists sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)");
            db.execSQL("create table if not exists rescue (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, name text, address text, dateregistered integer not null, userstatus text, principal tex, callcount integer not null default 1, message text, emergencycallid integer not null default 0, manualcall text, confirm text, accepted integer not null default 0)");
            db.execSQL("create table if not exists rescue_facility (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, no integer not null, type integer not null, name text, area text, address text, tel text, url text, detail text, opentime text, closetime text, holidaydetail text, facilitytype integer not null, odflg text, src text, chd text, updated text)");
            // 受信履歴テーブル作成
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }
        // version 2
        if (oldVersion == 2) {
            // For oldVersion 2 this runs and then the version 3 block runs the same statement
            // again. The second run does nothing because of "if not exists".
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }
        /* ============================================================ */
        /* version 3 */
        if (oldVersion <= 3) {
            db.execSQL("create table if not exists receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        }

        /* ============================================================ */
        /* version 4 */
        // rescue テーブルのカラム数は version 4 より後の場合のみ確認する
        if (oldVersion <= 4 || db.rawQuery("select * from rescue", null).getColumnNames().length == 12) {
            // DBカラム追加
            db.execSQL("alter table rescue add emergencycallid integer");
        }
        /* ============================================================ */
        /* version 9～ */
        if (oldVersion <= 9) {
            // Block 12 drops and recreates these tables without copying their rows, so anything
            // stored in them is lost for devices below version 12.
            db.execSQL("create table if not exists prescriptionhistory(_id integer primary key, user_id text, date text not null, prescription_id integer not null default 0, hospital text not null, department text not null, doctor text, pharmacy text, pharmacist text, content text, medicinefee integer default 0, datetakestart text not null, datetakeend text not null, takecomment text, qrflg integer default 0)");
            db.execSQL("create table if not exists hospitalhistory(_id integer primary key, user_id text, id integer not null default 0, day integer not null default 0, hospitalname text not null, department text not null)");
            // Dropping rescue discards every stored rescue row. The new definition already holds
            // emergencycallid.
            db.execSQL("drop table rescue");
            db.execSQL("create table if not exists rescue (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, name text, address text, dateregistered integer not null, userstatus text, principal tex, callcount integer not null default 1, message text, emergencycallid integer not null default 0, manualcall text, confirm text, accepted integer not null default 0)");
            db.execSQL("create table if not exists dialysis_history(_id integer primary key, user_id text, index_num integer not null, clinic_name text not null, update_date text not null, item_name text not null, item_alignment text not null, item_value text not null)");
        }
        /* ============================================================ */
        /* version 10～ */
        if (oldVersion < 10) {
            // カラム追加
            db.execSQL("alter table rescue_facility add column odflg text");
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

            // onUpgrade receives no Context, so the application singleton supplies one. It is used
            // for the user id and for the data migration calls.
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
            // A picture_info row is written only when the old check result has at least one
            // picture or comment. A missing or empty result is still dropped below without any row
            // being written.
            if (checkResultDto(resultDto)) {
                PictureData data = createPictureData(resultDto);
                // The row gets id "0", picture info type "0" and the user id from preferences.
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
                // Each list position maps to one numbered slot, up to five. An item at index 5 or
                // above matches no case and is ignored. createPictureData never returns more than
                // five items.
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        PictureInfoImageItem item = list.get(i);
                        switch (i) {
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
                            case 4:
                                // データID
                                pictureInfo.setPictureId_5(String.valueOf(item.getId()));
                                // 画像種別
                                pictureInfo.setPictureType_5(item.getType());
                                // 原本
                                pictureInfo.setPictureOriginal_5(item.getPictureOriginal());

                                // BASE64の原本をBitmapとして読み直し、再暗号化して登録する
                                if (item.getPictureOriginal() != null) {
                                    // Only slot 5 is re-encoded. If the decode, the first key step
                                    // or the Bitmap read returns null, the base64 value set just
                                    // above stays in place.
                                    byte[] decoded = Util.decodeBse64(item.getPictureOriginal());

                                    if (decoded != null) {
                                        byte[] convertByte = Util.encryptToByte("APP_SHARE_KEY_PLACEHOLDER", decoded);

                                        if (convertByte != null) {
                                            Bitmap bitmap = BitmapUtil.getImage(convertByte);
                                            if (bitmap != null) {
                                                byte[] encrypted = Util.encryptFromByte("APP_SHARE_KEY_PLACEHOLDER", BitmapUtil.getBytes(bitmap));
                                                // 暗号化済みバイナリをBASE64に変換して登録する
                                                String pictureData = (encrypted != null) ? Util.encodeBase64(encrypted) : "";
                                                // This replaces the value copied above. It becomes
                                                // an empty string when the final encryption returns
                                                // null.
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

                // Inserted through the db handle passed to onUpgrade, so it is part of the same
                // upgrade transaction.
                insertPictureInfoUpgradeVer(db, pictureInfo);
            }

            // 検診結果テーブル削除
            db.execSQL("DROP TABLE IF EXISTS medical_check_result");
        }
        /* ============================================================ */
        /* version 14～ */
        if (oldVersion < 14) {
            // Runs for every device below version 14, including those that just ran the earlier
            // blocks.
            Context context = MySosApplication.getInstance().getApplicationContext();
            // プロフィール画像の移行
            Common.saveProfileImageData(context);

            // 内服薬の移行
            // サムネイルのデータが登録されていない場合にのみ移行処理を行う
            if (PreferenceUtil.getThumbData(context) == null) {
                // Runs only when no thumbnail data is stored in preferences yet, so existing
                // thumbnails are never overwritten.
                Common.saveMedicineImageData(context, selectMedicineListForVerUp(db));

            }
        }
    }

    // 検診結果に画像かコメントが1件でもあるか
    private boolean checkResultDto(MedicalCheckResultDto dto) {
        // Null means there was no old check result, so no picture_info row is written.
        if (dto == null) {
            return false;
        }
        // True as soon as any one of the five comments or five pictures is non-empty. Both null
        // and "" count as empty.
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
        // Fixed values for the migrated record: id 0, type "0", category "3", empty hospital name
        // and department.
        PictureData data = new PictureData();
        data.id = 0;
        data.type = String.valueOf(0);
        long now = new GregorianCalendar().getTimeInMillis();
        // ミリ秒の場合は秒に変換する
        data.date = String.valueOf(now > 2147500000L ? now / 1000L : now);
        data.category = "3";
        data.hospitalName = "";
        data.department = "";

        // Index i of both arrays refers to the same slot, so picture i is always paired with
        // comment i.
        String[] pictures = {dto.getPicture1(), dto.getPicture2(), dto.getPicture3(), dto.getPicture4(), dto.getPicture5()};
        String[] comments = {dto.getComment1(), dto.getComment2(), dto.getComment3(), dto.getComment4(), dto.getComment5()};
        List<PictureInfoImageItem> list = new ArrayList<>();
        for (int i = 0; i < pictures.length; i++) {
            // Empty slots are skipped, which shifts the remaining ones forward. For example, if
            // only picture2 and comment4 are set, they become items 0 and 1, which end up in
            // picture_info slots 1 and 2.
            if (!TextUtils.isEmpty(pictures[i]) || !TextUtils.isEmpty(comments[i])) {
                PictureInfoImageItem item = new PictureInfoImageItem();
                item.setViewType(1);
                item.setId(0);
                item.setPictureOriginal(pictures[i]);
                // Migrated items have no thumbnail or PDF, so empty strings are stored instead of
                // null.
                item.setPictureThumbnail("");
                item.setPdfFilePath("");
                item.setComment(comments[i]);
                list.add(item);
            }
        }
        data.sharedInfoImageList = list;
        return data;
    }

    /**
     * Appends one row per id and does not clear the table first. sortnumber is the array index, so
     * getContactCursor returns the rows in input order. types must be at least as long as
     * contactIds, and every id must parse as a long. If one fails, nothing from this call is
     * committed.
     */
    public void importContactList(String[] contactIds, String[] types) {
        try {
            synchronized (LOCK) {
                SQLiteDatabase db = null;
                SQLiteStatement statement = null;
                try {
                    db = getWritableDatabase();
                    // Every insert shares this single transaction, so the batch is all or nothing.
                    db.beginTransaction();
                    statement = db.compileStatement("insert into contact(sortnumber, contactid, type) values (?, ?, ?)");
                    for (int i = 0; i < contactIds.length; i++) {
                        statement.clearBindings();
                        statement.bindLong(1, i);
                        // A non-numeric id throws NumberFormatException here, which skips
                        // setTransactionSuccessful and rolls back every row inserted so far.
                        statement.bindLong(2, Long.parseLong(contactIds[i]));
                        statement.bindString(3, types[i]);
                        statement.execute();
                    }
                    // With an empty contactIds array, this commits an empty transaction.
                    db.setTransactionSuccessful();
                } finally {
                    if (db != null) {
                        // endTransaction commits only if setTransactionSuccessful was reached.
                        // Otherwise it rolls back.
                        db.endTransaction();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                // Reached only after a successful commit, because an exception leaves the
                // synchronized block first.
                LOCK.notifyAll();
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Deletes every row with this contactid, since the column has no unique constraint and
     * duplicates can exist. An unknown id deletes nothing and still commits. The sortnumbers of
     * the remaining rows keep gaps, but their order is kept.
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
                // Waiters are woken even when no row matched.
                LOCK.notifyAll();
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Empties the contact table inside a transaction under LOCK. The schema stays, so
     * importContactList can refill it.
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
     * Reads without taking LOCK, so it can run alongside a write. The caller owns the returned
     * cursor and must close it.
     */
    public Cursor getContactCursor() {
        return getReadableDatabase().rawQuery("select * from contact order by sortnumber", null);
    }
}
