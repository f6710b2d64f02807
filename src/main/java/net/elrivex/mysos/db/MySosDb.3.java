package net.elrivex.mysos.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import net.elrivex.mysos.db.dao.RescueItem;
import net.elrivex.mysos.dto.Sickness;
import net.elrivex.mysos.util.LogEx;

/**
 * Every method that touches this helper's own database runs inside synchronized (LOCK). Because
 * LOCK is static, this also serializes callers that hold different instances. Each of these
 * methods ends with LOCK.notifyAll(), which is reached only when no exception escapes.
 */
public class MySosDb extends SQLiteOpenHelper {

	private static final String TAG;
	private static final Object[] LOCK;

	/**
	 * コンタクトを登録する。既に存在する場合はtypeを更新する。
	 * @param phoneId
	 * @param contactName
	 */
	public void updateContact(long phoneId, String contactName) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			Cursor cursor = null;
			try {

				db = getWritableDatabase();
				db.beginTransaction();
				// The count check and the following insert or update share one transaction under
				// LOCK, so two calls for the same contactid cannot both insert.
				String sql = "select count(_id) _count from contact where contactid = ?";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(phoneId) });
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(cursor.getColumnIndex("_count"));
					if (count == 0) {
						// Close the count cursor before reusing the variable, because the finally
						// block only closes the last cursor assigned.
						cursor.close();
						sql = "select max(sortnumber) maxsortnumber from contact";
						cursor = db.rawQuery(sql, null);
						cursor.moveToFirst();
						// On an empty table max() yields NULL, which getInt reads as 0 here, so
						// the first contact gets sortnumber 1. Otherwise, a table whose largest
						// sortnumber is 4 gives 5.
						int nextSortnumber = cursor.getInt(0) + 1;

						sql = "insert into contact(sortnumber, contactid, type) values (?, ?, ?)";
						stmt = db.compileStatement(sql);
						stmt.bindLong(1, nextSortnumber);
						stmt.bindLong(2, phoneId);
						// The contact name is stored in the type column. bindString rejects null,
						// so contactName must be non-null.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				{
					// The reset must run before the loop; reversed, it would wipe the ids just
					// checked. An empty array leaves every contact unchecked. Duplicate ids only
					// repeat the same update.
					String sql = "update contact set checked = 0";
					stmt = db.compileStatement(sql);
					stmt.execute();
				}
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
				// Both steps commit together, so a failure part way keeps the previous checked
				// set.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				StringBuilder sql = new StringBuilder();
				// Only the literal 1 or 0 is ever inlined, and the id is still bound. An unknown
				// contactID updates no rows.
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

	public void insertIllness(List<Sickness> sicknesses) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				String sql = "insert into sickness (user_id, illid, genre, name) values (?, ?, ?, ?)";
				stmt = db.compileStatement(sql);
				// All rows go in one transaction, so one failing row rolls back the whole list. An
				// empty list commits nothing.
				for (Sickness sickness : sicknesses) {
					stmt.clearBindings();
					stmt.bindString(1, convertString(sickness.userId));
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

	public void updateIllness(Sickness sickness) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				// This rewrites every row with this illid, not just one.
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

	public int countIllness(long id) {
		synchronized (LOCK) {
			int result = 0;
			SQLiteDatabase db = null;
			try {
				db = getReadableDatabase();
				String sql = "select * from sickness where illid = ? order by _id";
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(id) });
				
				// The result is the number of rows with this illid, or 0 if the query failed.
				result = cursor.getCount();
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
				// Presize the list to the row count. With no matching genre, an empty list is
				// returned.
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

	public void deleteSickness(long illid) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				// This removes every row with this illid. An unknown id deletes nothing.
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
		synchronized (LOCK) {
			Cursor c = null;
			boolean flg = false;
			try {
				c = getReadableDatabase()
						.rawQuery(
								"select count(_id) _count from contact", null);
				if (c.moveToFirst()) {
					long contactdata = c.getLong(0);
					// True as soon as the contact table holds at least one row, checked or not.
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
		// This reads the system contacts provider, not this helper's database, so it does not take
		// LOCK.
		boolean bResult = false;
		Cursor c = null;
		try {

			ContentResolver resolver = context.getContentResolver();
			c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ? ", new String[] { String.valueOf(phoneId) }, null);
			// A null cursor from the resolver counts as not found.
			if (c == null) {
				return false;
			} else if (c.getCount() > 0) {
				// 見つかった場合
				bResult = true;
			}
		} catch (Exception e) {
			// Any exception, such as a SecurityException when contacts access is not granted, is
			// logged and reported as not found.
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
		// The result is "" when no contact matches or when anything throws, including a null
		// cursor.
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
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// phoneId is matched against Phone.CONTACT_ID, so it must be a contact id. A contact
			// can have several numbers, and all are returned.
			c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?", new String[] { String.valueOf(phoneId) }, null);
			if (c.moveToFirst()){
				do{
					list.add(c.getString(0));
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			// On failure the list built so far is returned, which may be empty or partial.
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
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// Failures are handled as in getContactPhoneData: log and return what was collected.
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

	public void importRescue(List<RescueItem> items) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			try {
				db = getWritableDatabase();
				// Rescue rows and their facility rows are written in one transaction, so a failure
				// in either phase rolls back both.
				db.beginTransaction();
				{
					String sql = "insert into rescue(ecode, latitude, longitude, dateregistered, name, address, userstatus, principal) values (?, ?, ?, ?, ?, ?, ?, ?)";
					stmt = db.compileStatement(sql);
					for (RescueItem item : items) {
						stmt.clearBindings();
						// bindString rejects null, so item.code must be set. item.date must also
						// be non-null.
						stmt.bindString(1, item.code);
						stmt.bindDouble(2, item.lat);
						stmt.bindDouble(3, item.lon);
						stmt.bindLong(4, item.date.getTime());
						if (item.isRequest) {
							// bindString rejects null, so a missing name or address is bound
							// explicitly with bindNull.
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
							// When the item is not a request, name, address, userstatus and
							// principal are always stored as NULL.
							stmt.bindNull(5);
							stmt.bindNull(6);
							stmt.bindNull(7);
							stmt.bindNull(8);
						}
						stmt.executeInsert();
					}
				}
				// Close the first statement before the variable is reused. The finally block
				// closes only the second.
				stmt.close();
				{
					String sql = "insert into rescue_facility(ecode, latitude, longitude, no, type, name, area, address, tel, url, detail, opentime, closetime, holidaydetail, facilitytype, odflg, src, chd, updated) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					stmt = db.compileStatement(sql);
					for (RescueItem item : items) {
						if (item.group != null) {
							// The last argument tells group entries (0) apart from universal
							// entries (1) in the shared statement.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement stmt = null;
			Cursor cursor = null;
			boolean result;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				result = true;
				// The check and the insert or update run in one transaction under LOCK, so the
				// same ecode is inserted at most once through this method.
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
						// message, manualCall and confirm go through bindString and must be
						// non-null.
						stmt.bindString(5, message);
						stmt.bindLong(6, emergencyCallId);
						stmt.bindString(7, manualCall);
						stmt.bindString(8, confirm);
						stmt.execute();
					} else {
						// callcount is set to 2, not incremented, so a third or later call for the
						// same ecode leaves it at 2.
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

}
