package net.elrivex.mysos.db;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import net.elrivex.mysos.dto.Medicine;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

/**
 * 電子版お薬手帳 DBクラス
 * 
 */
public class MySosDb extends SQLiteOpenHelper {

    /**
     * Tag used for the debug stack traces logged by the read methods.
     */
    private static final String TAG;

    /** スレッド間の排他制御用オブジェクト */
    private static final Object[] LOCK;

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
            // messageid may arrive either as a long or as a numeric string; when the string form
            // passes Util.isNumeric it wins. For example, a string "1024" gives 1024. A missing or
            // non-long value gives 0 from getLong.
            long msgLongId = bundle.getLong("messageid");
            if (Util.isNumeric(messageId)) {
                msgLongId = Long.parseLong(messageId);
            }
            // A row with the same id already present makes this insert a no-op. The check and the
            // insert both run under LOCK, so they do not interleave with the other locked writers
            // in this class.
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
                
                // The date follows the same rule as messageid: a numeric string form overrides the
                // long value.
                long msgLongDate = bundle.getLong("date");
                String msgDate = bundle.getString("date", "");
                if (Util.isNumeric(msgDate)) {
                    msgLongDate = Long.parseLong(msgDate);
                }
                st.bindLong(2, msgLongDate);
                
                st.bindString(3, bundle.getString("message", ""));
                st.bindString(4, bundle.getString("htmltext", ""));
                // Long.MAX_VALUE in alreadyreadflag marks the message as unread.
                // updateReceiveHistoryOldmsgId later sets it to 0, which means read.
                st.bindLong(5, Long.MAX_VALUE);
                st.bindString(6, bundle.getString("type", ""));			

                st.execute();

                db.setTransactionSuccessful();

            } finally {

                if (db != null) {
                    // Ending without setTransactionSuccessful rolls the insert back. Any exception
                    // from execute still propagates to the caller after the rollback.
                    db.endTransaction();
                }
                if (st != null) {
                    st.close();
                }
            }
            // notifyAll must be called while holding LOCK, or it throws
            // IllegalMonitorStateException. Keep it inside the synchronized block.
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

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = this.getReadableDatabase();

            // msgId is a long, so the concatenated SQL only ever holds digits and an optional
            // minus sign.
            cursor = db.rawQuery("select * from receivehistory where messageid = " + msgId, null);

            // Any matching row counts as a duplicate, regardless of how many there are.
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
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            // A negative messageid is what marks a record received under the old specification.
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
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The glob pattern matches any messageid containing a colon. SQLException is
            // swallowed, so a failed delete leaves those rows in place without notice.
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

            SQLiteDatabase db = null;
            SQLiteStatement st = null;
            try {

                db = this.getWritableDatabase();

                db.beginTransaction();

                // Every row whose messageid equals oldMsgId gets the new id and is marked read
                // (0). oldMsgId is bound as text, so it is compared exactly as given.
                st = db.compileStatement("update receivehistory set " + "messageid = ? "				
                		+	",alreadyreadflag = ? "
                        + "where messageid = ? ");

                st.clearBindings();

                st.bindLong(1, newMsgId);
                st.bindLong(2, 0);
                st.bindString(3, oldMsgId);

                st.execute();

                // Any exception skips this line, so the update is rolled back in finally. The
                // exception is not rethrown, so the caller cannot tell success from failure.
                db.setTransactionSuccessful();

            } catch (Exception e) {

                e.toString();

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

        SQLiteDatabase db = getReadableDatabase();
        try {
            // Removes every receivehistory row without taking LOCK. SQLException is swallowed.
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

            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction();

                // msgId is bound as a parameter rather than concatenated. A null msgId becomes the
                // text "null" through String.valueOf.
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

        List<Medicine> resultList = new ArrayList<Medicine>();

        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                // The caller owns db, so only the cursor is closed here. This reads the old table
                // layout: mediid, name, path1, path2 and sortnumber.
                cursor = db.rawQuery("select * from medicine", null);
                resultList = new ArrayList<Medicine>(cursor.getCount());
                while (cursor.moveToNext()) {
                    Medicine medicine = new Medicine();
                    // A null or non-numeric mediid or sortnumber throws NumberFormatException.
                    // That ends the loop, and the rows read so far are still returned after the
                    // stack trace is logged.
                    medicine.mediId = Long.parseLong(cursor.getString(cursor.getColumnIndex("mediid")));
                    medicine.name = convertString(cursor.getString(cursor.getColumnIndex("name")));
                    medicine.path1 = convertString(cursor.getString(cursor.getColumnIndex("path1")));
                    medicine.path2 = convertString(cursor.getString(cursor.getColumnIndex("path2")));
                    medicine.sortNumber = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("sortnumber")));
                    resultList.add(medicine);
                }
            } catch (Exception e) {
                // Errors are only logged, and the caller receives whatever was collected before
                // the failure.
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

            SQLiteStatement st = null;
            try {

                // All rows are inserted in one transaction on the caller's db. One failure rolls
                // back every insert and propagates. An empty list commits nothing.
                db.beginTransaction();

                st = db.compileStatement("insert into medicine (" + "user_id, "
                        + "id, " + "qr_flg, " + "prescription_id, " + "rp, " + "medicine_name, "
                        + "dose, " + "dose_unit, " + "usage, " + "usage_info, " + "medicinecomment, "
                        + "dispense, " + "dispense_unit, " + "rp_comment, "+ "image_data" + ") values ("
                        + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, "
                        + "?, " + "?, " + "?, " + "?, " + "?, " +"?" + ")");

                for (MedicineDto medi : mediList) {

                    // Clearing the bindings on each pass keeps values from the previous row out of
                    // the next insert.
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
                    // Unlike the other text columns, dispense is bound as is. bindString rejects
                    // null, so a null dispense aborts the whole transaction.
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

        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                // The caller owns db, so only the cursor is closed here. Any exception is logged,
                // and the rows collected before it are returned.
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

        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                // Rows come back highest _id first. A failure part way through returns the rows
                // read so far.
                cursor = db.rawQuery("select * from medicine order by _id desc", null);
                // The list is pre-sized to the row count before the loop fills it.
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

        List<MedicineDto> resultList = new ArrayList<MedicineDto>();

        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                // prescriptionId is passed as a bound string argument. The result is ordered
                // highest _id first, like selectMedicineList.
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

        // When no row matches, an empty MedicineDto is returned rather than null. Only the first
        // row (highest _id) is used if several share the id.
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

}
