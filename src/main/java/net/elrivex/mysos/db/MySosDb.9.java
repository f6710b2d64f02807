package net.elrivex.mysos.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.dto.MedicalCheckResultDto;
import net.elrivex.mysos.dto.Medicine;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.api.MedicalCheckResultApi;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.data.ThumbData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import org.json.JSONObject;

/**
 * Public methods that take LOCK serialize their database work on that monitor. The migration
 * methods use the database passed in by the caller and take no lock themselves.
 */
public class MySosDb extends SQLiteOpenHelper {

    private static final String TAG;
    /**
     * This is the shared monitor for all database access in this helper. Each locked method calls
     * notifyAll on it before releasing.
     */
    private static final Object[] LOCK;

    /**
     * 連絡先情報を削除
     *
     * @param context   コンテキスト情報
     * @param tenantIds 連絡先テーブルID
     * @return 成功：true
     */
    public boolean deleteTenantInfo(final Context context, final String tenantIds) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // 連絡先
                stmt = db.compileStatement("delete from contact where contactid = ?");
                // Long.valueOf throws on a null or non-numeric id. The exception leaves the method
                // before setTransactionSuccessful, so the contact row delete is rolled back and
                // nothing is returned.
                stmt.bindLong(1, Long.valueOf(tenantIds));
                stmt.execute();

                // 連絡先の削除
                context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, // 削除URI
                        ContactsContract.RawContacts.CONTACT_ID + " = ? ", new String[]{tenantIds});

                // コミット
                db.setTransactionSuccessful();
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached, and
                // otherwise rolls back.
                if (db != null) db.endTransaction();
                if (stmt != null) stmt.close();
            }

            // notifyAll must be called while holding LOCK. It wakes any thread waiting on LOCK so
            // it can continue once this block exits.
            LOCK.notifyAll();
        }
        // Reached only when no exception occurred, so this method never returns false. Failures
        // reach the caller as exceptions.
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
        // As with deleteTenantInfo, the only non-exceptional result is true.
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
        try {
            List<MedicineDto> medicineDtos = new ArrayList<>();
            final List<ThumbData> thumbDatas = new ArrayList<>();

            for (Medicine medicine : medicines) {
                MedicineDto medicineDto = new MedicineDto();
                medicineDto.setUserId(PreferenceUtil.getUserId(context));
                // parseInt throws if mediId is not numeric or is outside the int range. The outer
                // catch then returns false before any thumbnail is saved or any row is inserted.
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

                // new File throws NullPointerException on a null path, which fails the whole
                // migration. A path to a missing file only leaves the image empty.
                if (!new File(medicine.path1).exists()) {
                    medicineDto.setImageData("");
                } else {
                    medicineDto.setImageData(convertString(convEncodeBase64Str(context, Uri.fromFile(new File(medicine.path1)))));

                    ThumbData thumbData = new ThumbData();
                    thumbData.userId = PreferenceUtil.getUserId(context);
                    thumbData.id = medicineDto.getId();
                    // The thumbnail holds the same encrypted Base64 string as the image data, not
                    // a separately scaled copy.
                    thumbData.thumbnailData = convertString(medicineDto.getImageData());
                    thumbDatas.add(thumbData);
                }
                medicineDtos.add(medicineDto);
            }

            // Thumbnails are saved before the medicine rows are inserted. If insertOldMedicine
            // throws afterwards, the saved thumbnails remain while this method returns false.
            if (thumbDatas.size() > 0) {
                PreferenceUtil.saveThumbData(context, thumbDatas);
            }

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
                // A picture whose URI preference is empty is left unset rather than set to an
                // empty string. convEncodeBase64Str also yields "" when reading or encryption
                // fails.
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

            // The local insert comes before the API call, so an exception from the API setup
            // returns false even though the row is already written.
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
        MedicalCheckResultDto medicalCheckResultDto = new MedicalCheckResultDto();
        try {
            // Values from the existing row take priority. The preferences only fill in fields that
            // are empty there.
            MedicalCheckResultDto medicalCheckResultDtoOld = selectMedicalCheckResult();
            if (medicalCheckResultDtoOld != null) {
                medicalCheckResultDto.setId(medicalCheckResultDtoOld.getId());
                medicalCheckResultDto.setUserId(convertString(PreferenceUtil.getUserId(context)));
                medicalCheckResultDto.setComment1(convertString(medicalCheckResultDtoOld.getComment1()));
                if (TextUtils.isEmpty(medicalCheckResultDto.getComment1())) {
                    // Comment fallbacks are stored as read from the preference, without
                    // convertString, unlike the comments in dataMigrationForCheckResult.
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

                // This update runs only when an existing row was found. Otherwise the returned
                // object is empty but not null.
                updateMedicalCheckResulAll(medicalCheckResultDto);
            }

        } catch (Exception ex) {
            LogEx.d(TAG, Log.getStackTraceString(ex));
            // Null means an exception occurred. An empty object means there was no row to migrate.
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
        // The result is "" for a null URI, a null encryption result, or any exception, so callers
        // cannot tell a failure from an absent image.
        String strImage = "";
        try {
            if (uri != null) {
                // The bitmap is resized, then encrypted, then Base64-encoded. Callers store and
                // send this encrypted form, not raw image bytes.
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
        // The result is never null. On an exception it holds the rows read before the failure,
        // possibly none.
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
        synchronized (LOCK) {
            // The result is null when no row matches or an error occurs.
            PictureInfoDto pictureInfo = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();

                String sql = "select * from picture_info where id = ?";
                // String.valueOf on a null id gives the text "null", so a null id is bound as that
                // literal rather than failing.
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

}
