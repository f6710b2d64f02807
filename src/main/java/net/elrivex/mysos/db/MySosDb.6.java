package net.elrivex.mysos.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

/**
 * Every method synchronizes on the one static LOCK, so database access is serialized across all
 * instances. Each call gets its own database handle and ends its own transaction before releasing
 * the lock.
 */
public class MySosDb extends SQLiteOpenHelper {
	private static final Object[] LOCK;
	private static final String TAG;

	/**
	 * Runs the caller's sql and reads each column by name, so the query must return every column
	 * read below. A missing column makes getColumnIndex return -1 and the read fails. Exceptions
	 * are logged, not thrown, so the caller gets whatever rows were read before the failure.
	 */
	public List<MedicineDto> selectMedicineList(String sql) {
		synchronized (LOCK) {
			List<MedicineDto> result = new ArrayList<MedicineDto>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				// Only this exact query text gets a bound argument: the current time in
				// milliseconds, as a string. Any other sql must have no ? placeholders, because it
				// runs with null arguments.
				if ("select medicine.* from (select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription left outer join medicine as medicine where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc".equals(sql)) {
					cursor = db.rawQuery(sql, new String[] { String.valueOf(Util.getCurrentTime().getTimeInMillis()) });
				} else {
					cursor = db.rawQuery(sql, null);
				}
				// Sized from the row count. If getReadableDatabase or rawQuery throws, the empty
				// list created above is returned.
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
				// notifyAll must stay inside the synchronized block, because calling it without
				// holding LOCK throws IllegalMonitorStateException.
				LOCK.notifyAll();
			}
			return result;
		}
	}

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
				// Nothing commits until setTransactionSuccessful. Any exception in the loop skips
				// that call, so endTransaction rolls back every row of this list and the exception
				// reaches the caller.
				db.beginTransaction();
				stmt = db.compileStatement(SQL);
				// Bind positions must follow the column order in SQL: 15 placeholders, with rp at
				// 5 and image_data at 15.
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
					// dispense is bound without convertString, so a null dispense makes bindString
					// throw IllegalArgumentException and the whole batch rolls back.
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
	 * The id only selects the row and is never changed. A value whose id matches no row updates
	 * nothing and raises no error. Every string except dispense goes through convertString here,
	 * image_data included.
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
					// A null dispense throws from bindString and rolls back all rows of this call.
					stmt.bindString(11, value.getDispense());
					stmt.bindString(12, MySosDb.convertString(value.getDispenseUnit()));
					stmt.bindString(13, MySosDb.convertString(value.getComment()));
					stmt.bindString(14, MySosDb.convertString(value.getImageData()));
					// The where key is bound last, as parameter 15, after the 14 set columns.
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
	 * Same statement as updateAllClumnMedicine, except that image_data is bound as is. Both
	 * dispense and image_data must be non-null here, or bindString throws and the batch rolls
	 * back.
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
					// A null image_data throws here and undoes the earlier rows of this call.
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
	 * Ids that match no row are skipped silently. An empty list commits an empty transaction.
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
					// A null element fails on unboxing with NullPointerException, which rolls back
					// every delete of this call.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			int result = 0;
			try {
				db = getReadableDatabase();
				// Counts the rows with this id. The result is 0 both when none match and when the
				// query throws, so callers cannot tell the two apart.
				result = db.rawQuery("select * from medicine where id = ? order by _id desc", new String[] { String.valueOf(id) }).getCount();
			} catch (Exception e) {
				// the database is only closed when the query fails
				if (db != null) {
					db.close();
				}
			}
			// Runs on both the success and the failure path, still while holding LOCK.
			LOCK.notifyAll();
			return result;
		}
	}

	/**
	 * Exceptions are logged and not thrown, so a failure gives an empty or partial list. The qrflg
	 * column here is named differently from qr_flg in medicine.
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
	 * Returns the number of rows inserted. Any failure throws instead of returning, so a returned
	 * value always equals valueList.size(): three DTOs give 3, and an empty list gives 0.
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
					// Counted only after executeInsert returns without throwing.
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
	 * prescription_id is the key and is bound last, at 14. Every other column is overwritten, and
	 * a value with no matching prescription_id changes nothing.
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

}
