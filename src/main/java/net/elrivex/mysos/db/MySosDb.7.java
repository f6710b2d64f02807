package net.elrivex.mysos.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.dto.DialysisItem;
import net.elrivex.mysos.dto.HospitalHistoryDto;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;

/**
 * Helper for the app's SQLite tables. Every method except getDialysisHistory runs its database
 * work while holding LOCK, so those calls never overlap with each other.
 */
public class MySosDb extends SQLiteOpenHelper {

    private static final String TAG;
    /**
     * Shared monitor for all database access here. notifyAll is only legal while holding it, which
     * is why every call sits inside the synchronized block.
     */
    private static final Object[] LOCK;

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
                // A null or non-numeric id throws NumberFormatException before anything is
                // deleted. The exception leaves the block before notifyAll.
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

    public void deletePrescriptionHistoryAll() {
        synchronized (LOCK) {
            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                // Removes every row, whatever its user.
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
     * Returns rows newest day first and never returns null. On an error it logs and returns the
     * rows read up to that point.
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

    public void updateHospitalHistory(HospitalHistoryDto dto) {
        updateHospitalHistory(dto, null);
    }

    /**
     * All rows go in under one transaction. If any bind or insert throws, none of the rows are
     * kept. A null dto.userId throws from bindString.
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

    public void updateHospitalHistory(HospitalHistoryDto dto, SQLiteDatabase useDB) {

        dto.hospital = TextUtil.null2nullChr(dto.hospital);
        dto.department = TextUtil.null2nullChr((dto.department));

        // dates given in seconds are converted to milliseconds
        if (dto.date <= 2147500000L) dto.date *= 1000L;

        synchronized (LOCK) {

            SQLiteStatement stmt = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // A caller-supplied database is neither opened nor closed here. Its transaction
                // nests inside any transaction the caller already has open, and a failure here
                // rolls back the caller's work as well.
                if (useDB == null) {
                    db = getWritableDatabase();
                } else {
                    db = useDB;
                }

                db.beginTransaction();

                // --select
                String sqlSelect = "select id from hospitalhistory where id = ?";
                // An insert or an update is chosen by id only. user_id plays no part in the
                // lookup.
                cursor = db.rawQuery(sqlSelect, new String[]{String.valueOf(dto.id)});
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

    public ArrayList<Dialysis> getDialysisHistory() {
        ArrayList<Dialysis> dialysisList = new ArrayList<Dialysis>();
        ArrayList<DialysisItem> itemList = new ArrayList<DialysisItem>();


        SQLiteDatabase db = getReadableDatabase();

        String sqlSelect = "select * from dialysis_history";
        Cursor cursor = db.rawQuery(sqlSelect, null);

        // Rows are grouped by runs of the same value in column 2. Example: values 0,0,1 give two
        // entries, the first with two items and the second with one. A value that shows up again
        // after a different one starts a new entry rather than joining the earlier one. An empty
        // table returns an empty list.
        if (cursor.getCount() > 0) {
            boolean nResult = cursor.moveToFirst();
            cursor.getString(1);
            // The clinic name and date for each entry come from the first row of its run.
            int preIndex = cursor.getInt(2);
            String clinicName = cursor.getString(3);
            String updateDate = cursor.getString(4);
            Dialysis data = new Dialysis();
            while (nResult) {
                // a new entry starts whenever the value in column 2 changes
                if (preIndex != cursor.getInt(2)) {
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

                // Columns are read by position, so this depends on the table's column order.
                item.setName(cursor.getString(5));
                item.setAlignment(cursor.getString(6));
                item.setValue(cursor.getString(7));

                itemList.add(item);

                nResult = cursor.moveToNext();
            }

            // The last run has no following change to flush it, so it is added here.
            data.setClinicname(clinicName);
            data.setDate(updateDate);
            data.setItems(itemList);
            dialysisList.add(data);
        }

        cursor.close();
        db.close();

        return dialysisList;
    }

    public void insertDialysisHistory(ArrayList<Dialysis> dialysisList) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            ContentValues values = new ContentValues();

            try {
                db = getWritableDatabase();

                db.beginTransaction();

                // i goes up once per Dialysis, not per item, so all items of one entry share an
                // index_num. This is what getDialysisHistory groups on. Example: entries with 3
                // and 2 items write index_num 0,0,0,1,1. An entry with no items writes no rows but
                // still uses up an index.
                int i = 0;
                for (Dialysis dialysis : dialysisList) {
                    for (DialysisItem item : dialysis.getItems()) {
                        values.clear();

                        String userId = PreferenceUtil.getUserId(MySosApplication.getInstance().getApplicationContext());

                        values.put("user_id", userId);
                        values.put("index_num", i);
                        values.put("clinic_name", dialysis.getClinicname());
                        values.put("update_date", dialysis.getDate());
                        values.put("item_name", item.getName());
                        values.put("item_alignment", item.getAlignment());
                        values.put("item_value", item.getValue());
                        // insert reports a failed row by returning -1 rather than throwing, so the
                        // transaction still commits without that row.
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
     * Returns null only for a null or empty userid. Otherwise it returns a dto, which keeps its
     * default fields when no row matches. Errors are not caught here.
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

                // The break makes this run at most once, so only the first matching row is used.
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
     * Returns rows for all users. On an error it logs and returns the rows read so far.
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
}
