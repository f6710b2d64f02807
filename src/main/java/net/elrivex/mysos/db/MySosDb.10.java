package net.elrivex.mysos.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.List;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * データベース操作クラス
 */
public class MySosDb extends SQLiteOpenHelper {
	/**
	 * TAG名
	 */
	private static final String TAG;

	/**
	 * 排他制御
	 */
	private static final Object[] LOCK;
	
	/**
	 * DBバージョンアップ用データ(PictureInfoDto)を登録します
	 * @param db
	 * @param pictureInfoDto 写真情報
	 * @return 結果コード
	 */
	public int insertPictureInfoUpgradeVer(SQLiteDatabase db, PictureInfoDto pictureInfoDto) {
		// Writes through the db handle given by the caller instead of calling getWritableDatabase.
		// This lets it run while the helper is still creating or upgrading the database. The
		// caller owns that handle, and this method does not close it.
		synchronized (LOCK) {
			SQLiteStatement sqLiteStatement = null;
			try {
				db.beginTransaction();
				// The 43 placeholders follow the column order that createPictureInfo binds by
				// index. This list, the update statement and createPictureInfo must change
				// together.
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
			// Wakes every thread waiting on LOCK. This is only reached when the write completed.
			// If an exception escapes the try block, waiters are not notified by this call.
			LOCK.notifyAll();
		}
		// Always returns 1 when it returns at all. Failures reach the caller as exceptions, not as
		// a result code.
		return 1;
	}
	
	/**
	 * 画像/共有情報を登録します
	 *
	 * @param pictureInfoDto - 画像/共有情報Dto
	 * @return 結果コード
	 */
	public int insertPictureInfo(PictureInfoDto pictureInfoDto) {
		// LOCK is static, so database writes through any MySosDb instance in this process run one
		// at a time.
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				// If opening the database throws, db stays null. The finally block then skips
				// endTransaction, because no transaction was begun.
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
		// Always returns 1 when it returns at all. Failures reach the caller as exceptions, not as
		// a result code.
		return 1;
	}

	/**
	 * 画像/共有情報を更新します
	 *
	 * @param pictureInfoDto - 画像/共有情報Dto
	 */
	public void updatePictureInfo(PictureInfoDto pictureInfoDto) {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("update picture_info set user_id = ?, id = ?, picture_info_type = ?, hospitalFlg = ?, date = ?, category = ?, hospital_name = ?, department = ?, picture_id_1 = ?, picture_type_1 = ?, picture_original_1 = ?, picture_thumbnail_1 = ?, pdt_file_path_1 = ?, comment_1 = ?, size_1 = ?, picture_id_2 = ?, picture_type_2 = ?, picture_original_2 = ?, picture_thumbnail_2 = ?, pdt_file_path_2 = ?, comment_2 = ?, size_2 = ?, picture_id_3 = ?, picture_type_3 = ?, picture_original_3 = ?, picture_thumbnail_3 = ?, pdt_file_path_3 = ?, comment_3 = ?, size_3 = ?, picture_id_4 = ?, picture_type_4 = ?, picture_original_4 = ?, picture_thumbnail_4 = ?, pdt_file_path_4 = ?, comment_4 = ?, size_4 = ?, picture_id_5 = ?, picture_type_5 = ?, picture_original_5 = ?, picture_thumbnail_5 = ?, pdt_file_path_5 = ?, comment_5 = ?, size_5 = ? where id = ?");
				sqLiteStatement.clearBindings();
				createPictureInfo(sqLiteStatement, pictureInfoDto);
				// Parameter 44 is the where-clause id. createPictureInfo fills 1 to 43 and also
				// writes the same id into the id column, so the matched row keeps its id. If no
				// row has that id, nothing is changed and no error is raised.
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
			// Notifies waiters only after the transaction has been closed.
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
		List<PictureInfoImageItem> pictureInfoImageItemList;
		PictureInfoDto pictureInfoDto;
		PictureInfoImageItem pictureInfoImageItem;

		pictureInfoDto = new PictureInfoDto();
		// The numeric id is stored as text. updatePictureInfo later matches the row by this same
		// string.
		pictureInfoDto.setId(String.valueOf(parsedJsonByMessageData.id));
		// The user id comes from the stored preference, not from the received data. The record
		// belongs to whoever is signed in when it is saved.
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
				// Only the first five images are kept, in list order, in slots 1 to 5. An item at
				// index 5 or later matches no case and is dropped without notice.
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
			// An empty or null image list resets every slot to an empty string. With one to four
			// images, the slots past the last image are not set here and keep the new Dto's
			// initial values.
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
		// Binds parameters 1 to 43 by position, matching the column lists of the insert and update
		// statements. Text values pass through convertString, because bindString rejects null. An
		// unset field is therefore stored as an empty string, not NULL.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				sqLiteStatement = db.compileStatement("delete from picture_info where id = ?");
				// An empty list deletes nothing but still commits the empty transaction.
				for (String id : sharedInfoIdList) {
					sqLiteStatement.clearBindings();
					// Each id is parsed as a long. A non-numeric id throws NumberFormatException,
					// and a null list throws before the loop. Either way the transaction ends
					// without success, so ids deleted earlier in the same call are rolled back
					// too.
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
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			SQLiteStatement sqLiteStatement = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				// With no where-clause, every user's picture records are removed, not only the
				// current user's.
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
		PictureInfoDto pictureInfoDto;
		
		pictureInfoDto = new PictureInfoDto();
		// getColumnIndex returns -1 for a column missing from the query, and the getter then
		// fails. The cursor must be positioned on a row and must select every picture_info column
		// read here. Blob columns are turned back into strings, which is the reverse of the
		// conversion in createPictureInfo.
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
		// Used before every bindString, so a missing text value is stored as an empty string.
		return str == null ? "" : str;
	}

	/**
	 * 旧形式のメッセージレコード
	 */
	public class oldRecType {
		public String msgId = "";
		public long sendTime = 0L;
		public String message = "";
		public String htmlMessage = "";
		public long alreadyRead = 0L;
		public long msgType = 0L;
		public boolean chked = false;
	}
}
