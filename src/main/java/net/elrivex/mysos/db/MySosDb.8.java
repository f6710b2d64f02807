package net.elrivex.mysos.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import net.elrivex.mysos.dto.MedicalCheckResultDto;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.util.LogEx;

/**
 * SQLite helper for the primaryCareDoctor and medical_check_result tables. Every method shown
 * takes the static LOCK, so calls are serialized across all instances of this class, not just one.
 */
public class MySosDb extends SQLiteOpenHelper {
    
    private final static String TAG;
    
	/**
	 * Used only as a monitor. notifyAll() is called on it while it is held, which is required:
	 * calling it outside the synchronized block throws IllegalMonitorStateException.
	 */
	private static final Object[] LOCK;
	
    /*************************************************************
     * primaryCareDoctor
     *************************************************************/
    public void insertPrimaryCareDoctor(List<PrimaryCareDoctorDto> dtoList) {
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
                    // Clears the previous row's values so none carry over into this row.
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

                // This must run before endTransaction in finally. If an exception skips it,
                // endTransaction rolls the transaction back instead of committing it.
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    // The transaction is ended before the statement is closed, on both the commit
                    // and the rollback path.
                    db.endTransaction();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            // This is reached only when the try block finished normally. On an exception, the
            // finally block runs and the exception propagates to the caller, so no waiter is
            // notified.
            LOCK.notifyAll();
        }
    }

    /**
     * Matches rows by user_id and rewrites all columns, including user_id with the same value. A
     * dto with no matching row changes nothing; no row is inserted. Every matching row gets the
     * same values.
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
                        + "user_id = ?");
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
                    stmt.bindString(9, convertString(dto.getUserId()));

                    // The affected-row count is ignored, so a zero-row update is not reported.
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
     * Deletes every row for each user id in one transaction.
     */
    public void deletePrimaryCareDoctor(ArrayList<String> userIdList) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction(); // トランザクション開始

                stmt = db
                        .compileStatement("delete from primaryCareDoctor"
                                + " where "
                                + "user_id = ?");

                for (String userId : userIdList) {
                    stmt.clearBindings();
                    // bindString rejects null with IllegalArgumentException, so a null entry rolls
                    // back the whole batch.
                    stmt.bindString(1, userId);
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
     * Removes every row in the table. The clearBindings call has nothing to clear because the
     * statement has no parameters.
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
     * Returns 0 both when the table is empty and when the query fails. Callers cannot tell the two
     * cases apart.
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
     * Reads from the database passed in by the caller and never closes it, so the caller keeps
     * ownership.
     */
    public MedicalCheckResultDto selectMedicalCheckResultUpgradeVer(SQLiteDatabase db) {
   		MedicalCheckResultDto dto = new MedicalCheckResultDto();
   		synchronized (LOCK) {
	   		Cursor cursor = null;
	        try{
	            cursor = db.rawQuery(
	            	"select * from medical_check_result"
	                    + " order by _id desc", null);
	
	            // Only the row with the highest _id is read. With no rows, the fresh, unfilled dto
	            // is returned.
	            if (cursor.moveToFirst()) {
	            	// getColumnIndex returns -1 for a missing column. The getter then throws, and
	            	// the catch below returns the dto filled only up to that column.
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
     * Same as selectMedicalCheckResultUpgradeVer, but it opens the helper's own database and
     * closes it afterwards. The next call reopens it through the helper.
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
	        		// This closes the database shared by this helper instance. Later calls to
	        		// getReadableDatabase or getWritableDatabase open it again.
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
     * Works inside the caller's database. If the caller is already in a transaction, this one is
     * nested. If any nested transaction is ended without being marked successful, the outer
     * transaction also fails.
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
                // Binds all 12 placeholders in column order. Parameter 2 is the id column, not
                // _id.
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
     * Inserts one row in its own transaction on the helper's writable database.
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
     * The statement has no where clause, so every row in medical_check_result gets the same five
     * comments. The picture columns are left as they are.
     */
    public void updateMedicalCheckResul(MedicalCheckResultDto dto) {
        synchronized (LOCK) {

        	SQLiteDatabase db = null;
            SQLiteStatement stmt = null;

            try {
                db = this.getWritableDatabase();

                db.beginTransaction(); // トランザクション開始

                // Placeholders 1 to 5 map to comment1 to comment5, in the same order as the
                // bindings below.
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
     * Also has no where clause, so all rows get all ten picture and comment values from this dto.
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

                // Placeholders alternate picture and comment: an odd index n is picture((n+1)/2)
                // and an even index n is comment(n/2). For example, index 7 is picture4.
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
     * Deletes by the id column, not by _id, which the selects order by. All ids are handled in one
     * transaction.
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
                    // Auto-unboxing a null Integer throws NullPointerException. The transaction
                    // then rolls back any deletes already done for this list.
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
     * Removes every row in medical_check_result in one statement.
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
     * Uses the platform default charset, which is UTF-8 on Android. A null argument throws
     * NullPointerException.
     */
    public static byte[] convertToByte(String str) {
        return str.getBytes();
    }

    /**
     * Decodes with the same default charset, so bytes from convertToByte round-trip to the
     * original string.
     */
    public static String convertToString(byte[] byteArray) {
        return new String(byteArray);
    }
}
