package net.elrivex.mysos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import net.elrivex.mysos.db.dao.RescueItem;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.dto.Rescue;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper for rescue, rescue_facility and receivehistory. Writes run in a transaction
 * under the shared LOCK, while the receive-history cursor and count reads do not take it.
 */
public class MySosDb extends SQLiteOpenHelper {

    private static final String TAG;
    /**
     * 排他制御用のオブジェクト
     */
    private static final Object[] LOCK;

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
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            SQLiteStatement updateStmt = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // The JSON value is in seconds and is scaled to milliseconds, so 1,700,000,000
                // becomes 1,700,000,000,000. A missing key yields 0.
                final long dateRegister = (long)(
                        receivedRescueCall.optLong("dateregistered_ut") * 1000L);
                // If no rescue row has this ecode, the update changes nothing, yet facilities are
                // still inserted below. getRescueCall will not return them because it needs the
                // rescue row first.
                final String UPDATE_RESCUE_SQL = "update rescue"
                        + " set name = ?"
                        + ", userstatus = ?"
                        + ", principal = ?"
                        + ", address = ?"
                        + " where ecode = ?";
                updateStmt = db.compileStatement(UPDATE_RESCUE_SQL);
                String name = receivedRescueCall.optString("name", null);
                if (name == null) {
                    updateStmt.bindNull(1);
                } else {
                    updateStmt.bindString(1, name);
                }
                // A missing userStatus or principal key binds 0.
                updateStmt.bindLong(2, receivedRescueCall.optLong("userStatus"));
                updateStmt.bindLong(3,
                        receivedRescueCall.optLong("principal"));
                // bindString rejects null, so address and ecode must be non-null. Otherwise an
                // IllegalArgumentException ends the transaction without success.
                updateStmt.bindString(4, address);
                updateStmt.bindString(5, ecode);
                updateStmt.execute();
                updateStmt.close();

                // The facility set is replaced wholesale, delete first and then insert. Both run
                // in the same transaction as the rescue update, so an exception leaves the old
                // facilities in place.
                updateStmt = db.compileStatement(
                        "delete from rescue_facility"
                        + " where ecode = ?");
                updateStmt.bindString(1, ecode);
                updateStmt.execute();
                updateStmt.close();

                final String INSERT_FACILITY_SQL =
                        "insert into rescue_facility(ecode, latitude, longitude, no, type, name, area, address, tel, url, detail, opentime, closetime, holidaydetail, facilitytype, odflg, src, chd, updated)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                updateStmt = db.compileStatement(INSERT_FACILITY_SQL);
                JSONArray group = receivedRescueCall.optJSONArray("gFac");
                if (group != null) {
                    // gFac rows are stored with facilitytype 0 and fac rows with 1. getRescueCall
                    // relies on this to split them back into groupFacilityList and facilityList.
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
                // This closes only the last compiled statement. The earlier two were closed right
                // after use.
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
            // notifyAll must stay inside the synchronized block or it throws
            // IllegalMonitorStateException. It is skipped when the body throws.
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
            // Failures surface as exceptions, never as false.
            return true;
        }
    }

    /**
     * 避難・救助要請をDBから削除する。
     * @param ecode 対象のecode
     */
    public void removeRescue(String ecode) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                // Only the rescue row is deleted; its rescue_facility rows remain until
                // getRescueCursor's orphan sweep. A null ecode becomes the text "null" through
                // String.valueOf.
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
                // Only the first matching rescue row is read. If none exists, null is returned and
                // no facilities are attached.
                if (cursor.moveToFirst()) {
                    rlt = new Rescue();
                    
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
                // The first cursor is closed here because the variable is reused. The finally
                // block only closes the facility cursor.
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
                        
                        // This mirrors updateRescue: type 1 goes to facilityList and every other
                        // value goes to groupFacilityList.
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
                // Orphaned rescue_facility rows are only swept when at least one rescue row
                // expired in this call. Rows left behind by removeRescue therefore stay until some
                // later expiry happens.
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
        // This query runs after LOCK is released, so it is not serialized with other writers. The
        // caller owns the returned cursor and must close it. Rows older than 12 hours were deleted
        // just above unless that step threw.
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

        for (RescueItem.RescueFacility facility : facilities) {
            // Every slot is reset before each row, so no value from the previous facility carries
            // into the next insert.
            stmt.clearBindings();
            stmt.bindString(1, ecode);
            stmt.bindDouble(2, facility.lat); // 緯度
            stmt.bindDouble(3, facility.lon); // 経度
            stmt.bindLong(4, facility.no); // 番号
            // The type must be numeric text; a null or non-numeric value throws
            // NumberFormatException before the insert.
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
        int count = facilities.length();

        for (int i = 0; i < count; i++) {
            // optJSONObject returns null for a non-object element, and the next optDouble then
            // throws. That aborts the caller's whole transaction.
            JSONObject facility = facilities.optJSONObject(i);
            stmt.clearBindings();
            stmt.clearBindings();
            stmt.bindString(1, ecode);
            stmt.bindDouble(2, facility.optDouble("lat", 0)); // 緯度
            stmt.bindDouble(3, facility.optDouble("lon", 0)); // 経度
            // A missing key falls back to lat/lon 0, no 1 and type 0.
            stmt.bindLong(4, facility.optInt("no", 1)); // 番号
            stmt.bindLong(5, facility.optInt("type", 0)); // 種類
            // optString with a null fallback returns null for an absent key, which is stored as
            // SQL NULL rather than an empty string.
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
        // This read takes no lock, and the caller must close the returned cursor.
        return getReadableDatabase().rawQuery("select * from receivehistory"
        		+ " order by messagesenddate desc",
                null);
    }
    
    /**
     * 既読の受信履歴件数を取得する。
     * @return int
     */
    public int getReceiveHistoryAlreadyCount() {
        // Rows are counted by materializing them. A NULL alreadyreadflag fails "<> 0" in SQL and
        // is not counted as read.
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
    	String typeval = "";
        SQLiteDatabase db = null;
        Cursor cursor  = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(
                "select message_type from receivehistory"
                + " where messageid = " + String.valueOf(msgid), null);
            // Only the first matching row is used. "" is returned when the messageid is absent.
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
    	int code = 0;
    	String typeval = getReceiveHistoryMsgType(msgid);
    	String codeStr = String.valueOf(Integer.MIN_VALUE);
    	// The expected format is "prefix:code", and only the part after the first colon is parsed.
    	// For example, "alert:12" gives 12 and "alert:x" gives 0.
    	if (typeval.contains(":")) {
    		String values[] = typeval.split(":");
    		codeStr = values[1];
    	}
    	// With no colon, the Integer.MIN_VALUE text is what gets tested here. The result is then
    	// either MIN_VALUE or 0, depending on whether Util.isNumeric accepts a leading minus.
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
    	String typeono;
    	// The message type is read outside LOCK, so this read and the update below are not one
    	// atomic step.
    	String typeval = getReceiveHistoryMsgType(msgid);
    	// メッセージタイプの":"以降を通知コードに置き換える
    	if (typeval.contains(":")) {
    		// The code replaces the text between the first and second colon, and anything after a
    		// second colon is dropped. Example: "alert:3:x" with code 7 becomes "alert:7". A value
    		// ending in ":" splits to one element, and values[1] throws.
    		String values[] = typeval.split(":");
    		values[1] = String.valueOf(code);
    		typeono = values[0] + ":" + values[1];
    	} else {
    		// A type with no colon gets the code appended, so "alert" becomes "alert:7". When no
    		// row exists the type is "", giving ":7", and the update then matches nothing.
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


}
