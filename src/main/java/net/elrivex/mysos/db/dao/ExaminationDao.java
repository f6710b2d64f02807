/*
 * Stores and reads downloaded medical examination data through a ContentResolver against two
 * provider tables: a course summary list and a flat table of individual test item results. Bulk
 * writes wipe a table and re-insert everything between start and commit/rollback signals, which
 * are sent as inserts to special provider URIs, so callers must pass the complete replacement
 * data. Reads filter by clinic, course code and date, or by item code, map each cursor row to a
 * DTO and close the cursor. A null cursor yields null rather than an empty list. Deletes remove
 * one course code from both tables or clear both tables.
 */
package net.elrivex.mysos.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.db.ExaminationProvider;
import net.elrivex.mysos.dto.clinic.CourseDto;
import net.elrivex.mysos.dto.clinic.CourseItemDto;
import net.elrivex.mysos.dto.clinic.ExaminationDetailDto;
import net.elrivex.mysos.dto.clinic.ExaminationItemDto;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.dto.clinic.GroupDto;

public class ExaminationDao {

	/**
	 * Projection for summary list queries; getExaminationListByClinicId looks up each column by
	 * name, so every name it reads must stay in this array or getColumnIndex returns -1 for it.
	 */
	private static final String[] EXAMINATION_LIST_COLUMNS = {
		"_id",
		"clinicId",
		"clinicName",
		"courseCode",
		"courseName",
		"courseDate",
		"courseAge",
		"courseGrade",
		"courseAbnormality",
		"manualFlg",
		"sortOrder"
	};
	
	/**
	 * Projection shared by all three item readers; each reads columns by name, so any column they
	 * use must be listed here.
	 */
	private static final String[] EXAMINATION_COLUMNS = {
		"_id",
		"clinicId",
		"courseCode",
		"courseDate",
		"groupCode",
		"groupName",
		"groupNameClinic",
		"groupSort",
		"itemCode",
		"itemDisplayName",
		"itemNameClinic",
		"itemSort",
		"unit",
		"description",
		"graphtype",
		"value",
		"reference",
		"level",
		"sortOrder"
	};

	/**
	 * Set once in the constructor; every read, write and delete in this class goes through this
	 * resolver and the provider URIs.
	 */
	private ContentResolver mContentResolver;

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 * 
	 * @param contentResolver
	 *            ContentResolver
	 */
	public ExaminationDao(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}
	
	/**
	 * <p>
	 * ExaminationListTableにデータを1行追加する。
	 * </p>
	 * 
	 * @param dataToken
	 *            追加するデータ
	 * @return Uri 追加したデータの行URI
	 */
	private Uri addExaminationListItem(ExaminationListDBDto dataToken) {
		// データをセットする
		ContentValues cv = new ContentValues();
		cv.put("clinicId", dataToken.clinicid);
		cv.put("clinicName", dataToken.clinicName);
		cv.put("courseCode", dataToken.courseCode);
		cv.put("courseName", dataToken.courseName);
		cv.put("courseDate", dataToken.courseDate);
		cv.put("courseAge", dataToken.courseAge);
		cv.put("courseGrade", dataToken.courseGrade);
		cv.put("courseAbnormality", dataToken.courseAbnormality);
		cv.put("manualFlg", dataToken.manualFlg);
		// Boxed so it is stored as an integer; getExaminationListByClinicId orders by this column
		// and reads it back with getInt.
		cv.put("sortOrder", Integer.valueOf(dataToken.sortOrder));

		// The returned row URI is ignored by addAllExaminationList, which only relies on
		// exceptions to detect failure.
		return mContentResolver.insert(ExaminationProvider.EXAMINATION_LIST_DATA_TOKEN_URI, cv);
	}
	
	/**
	 * <p>
	 * ExaminationTableにデータを1行追加する。
	 * </p>
	 * 
	 * @param clinicid
	 *            クリニックID
	 * @param course
	 *            コース
	 * @param group
	 *            グループ
	 * @param item
	 *            検査項目
	 * @param preSortOrd
	 *            並び順
	 * @return Uri 追加したデータの行URI
	 */
	private Uri addExaminationItem(String clinicid,CourseDto course,GroupDto group,CourseItemDto item,int preSortOrd) {
		// データをセットする
		ContentValues cv = new ContentValues();
		// addAllExaminationItemList passes the course's own clinicid here, so each row carries the
		// clinic, course code and course date that the item readers filter on.
		cv.put("clinicId", clinicid);
		cv.put("courseCode", course.code);
		cv.put("courseDate", course.date);
		cv.put("groupCode", group.code);
		cv.put("groupName", group.name);
		cv.put("groupNameClinic", group.namebyclinic);
		cv.put("groupSort", group.sortnum);
		cv.put("itemCode", item.code);
		cv.put("itemDisplayName", item.displayname);
		cv.put("itemNameClinic", item.namebyclinic);
		cv.put("itemSort", item.sortnum);
		cv.put("unit", item.unit);
		cv.put("description", item.description);
		cv.put("graphtype", item.graph);
		cv.put("value", item.value);
		cv.put("reference", item.reference);
		cv.put("level", item.level);
		// preSortOrd is a running position across every course, group and item of one bulk load,
		// so "sortOrder ASC" reproduces the nesting order of the input.
		cv.put("sortOrder", Integer.valueOf(preSortOrd));

		return mContentResolver.insert(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI, cv);
	}
	
	
	/**
	 * <p>
	 * ExaminationListTableの内容をすべて削除し、指定したリストで置き換える。
	 * </p>
	 * 
	 * @param dateList
	 *            追加するデータ
	 * @return 追加された場合はtrue,追加されなかった場合はfalse
	 */
	public boolean addAllExaminationList(List<ExaminationListDBDto> dateList) {
		
		// Sending the start signal before the delete puts both the wipe and the inserts between
		// start and commit or rollback.
		mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_LIST_TRANSACTION_START, null);
		
		mContentResolver.delete(ExaminationProvider.EXAMINATION_LIST_DATA_TOKEN_URI, null, null);
		
		try {
		
		// Each entry becomes one row, in list order. An empty list leaves the table empty but
		// still commits and returns true. A null list throws inside the try, which leads to
		// rollback and false.
		for(ExaminationListDBDto listIem : dateList){
			addExaminationListItem(listIem);
		}

		
		mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_LIST_TRANSACTION_COMMIT, null);
		return true;
		
			} catch (Exception e) {
				// Any exception from an insert or from the commit ends up here; callers only get
				// false, not the cause.
				mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_LIST_TRANSACTION_ROLLBACK, null);
				return false;
			}
	}
	
	
	/**
	 * <p>
	 * ExaminationTableの内容をすべて削除し、指定したコースの検査項目で置き換える。
	 * </p>
	 * 
	 * @param dateList
	 *            追加するコースのリスト
	 * @return 追加された場合はtrue,追加されなかった場合はfalse
	 */
	public boolean addAllExaminationItemList(List<CourseDto> dateList) {
		
		mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_TRANSACTION_START, null);
		
		mContentResolver.delete(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI, null, null);
		
		try {
		// Example: course A with groups of 2 and 1 items, then course B with one group of 3 items,
		// gives sortOrder 0 to 2 for A and 3 to 5 for B.
		int preSortOrd = 0;
		for(CourseDto itemCourse : dateList){
			
			// A null group or item list throws here and rolls back the whole load, not just that
			// course.
			for(GroupDto itemGroup : itemCourse.group){
				
				for(CourseItemDto item : itemGroup.item){
					
					addExaminationItem(itemCourse.clinicid,itemCourse,itemGroup,item,preSortOrd);
					preSortOrd++;
					Log.d("database1", "---------------group-------------="+itemGroup.code);
					Log.d("database1", "---------------item-------------="+item.code);
					
				}
			}
		}
		
		mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_TRANSACTION_COMMIT, null);
		return true;
		
			} catch (Exception e) {
				mContentResolver.insert(ExaminationProvider.URI_EXAMINATION_TRANSACTION_ROLLBACK, null);
				return false;
			}
	}
	

	/**
	 * <p>
	 * ダウンロードしたリストをすべて取得する
	 * </p>
	 * 
	 * @return 取得できなかった場合、nullを返す。
	 */
	public List<ExaminationListDBDto> getExaminationListByClinicId() {
	
		// No selection is passed, so every stored row is returned regardless of clinic, ordered by
		// the sortOrder assigned at load time.
		Cursor cursor = mContentResolver.query(ExaminationProvider.EXAMINATION_LIST_DATA_TOKEN_URI,
				EXAMINATION_LIST_COLUMNS, null, null,
				"sortOrder ASC");

		// Null signals a failed query; an empty table instead gives an empty list, so callers must
		// handle both cases.
		if (cursor != null) {
			List<ExaminationListDBDto> resultList = new ArrayList<ExaminationListDBDto>();

			try {
				// On an empty cursor moveToFirst returns false and the do-while is skipped, so no
				// read happens at an invalid position.
				if (cursor.moveToFirst()) {
					do {
						ExaminationListDBDto item = new ExaminationListDBDto(
								cursor.getString(cursor.getColumnIndex("clinicId")),
								cursor.getString(cursor.getColumnIndex("clinicName")),
								cursor.getString(cursor.getColumnIndex("courseCode")),
								cursor.getString(cursor.getColumnIndex("courseName")),
								cursor.getString(cursor.getColumnIndex("courseDate")),
								cursor.getString(cursor.getColumnIndex("courseAge")),
								cursor.getString(cursor.getColumnIndex("courseGrade")),
								cursor.getString(cursor.getColumnIndex("courseAbnormality")),
								cursor.getString(cursor.getColumnIndex("manualFlg")),
								cursor.getInt(cursor.getColumnIndex("sortOrder")));
						resultList.add(item);
					} while (cursor.moveToNext());
				}
			} finally {
				// Closing in finally releases the cursor even if a column read throws.
				cursor.close();
			}
			return resultList;

		} else {
			return null;
		}
	}
	
	/**
	 * <p>
	 * 指定したクリニックID・コース日付・コースコードの値が入っている検査項目を取得する
	 * </p>
	 * 
	 * @param clinicid
	 *            クリニックID
	 * @param couserCode
	 *            コースコード
	 * @param couserDate
	 *            コース日付
	 * @return 取得できなかった場合、nullを返す。
	 */
	public List<ExaminationItemDto> getExaminationItemList(String clinicid,String couserCode,String couserDate) {
		
		// The placeholders are bound in the order clinicId, courseDate, courseCode, which differs
		// from the parameter order (clinicid, code, date). The literal "not value = ''" drops rows
		// with an empty value, and also drops rows with a NULL value, because NOT (NULL = '')
		// evaluates to NULL. No sort order is given.
		Cursor cursor = mContentResolver.query(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI,
				EXAMINATION_COLUMNS, "clinicId = ? and courseDate = ? and not value = '"
				+ "' and courseCode = ? ",
				new String[] {
				clinicid, couserDate, couserCode }, null);

		if (cursor != null) {
			List<ExaminationItemDto> resultList = new ArrayList<ExaminationItemDto>();

			try {
				if (cursor.moveToFirst()) {
					do {
						// Every column is read as a string, including groupSort, itemSort and
						// sortOrder, so the DTO receives numeric orderings as text.
						ExaminationItemDto exDto = new ExaminationItemDto(
								cursor.getString(cursor.getColumnIndex("groupCode")),
								cursor.getString(cursor.getColumnIndex("groupName")),
								cursor.getString(cursor.getColumnIndex("groupNameClinic")),
								cursor.getString(cursor.getColumnIndex("groupSort")),
								cursor.getString(cursor.getColumnIndex("itemCode")),
								cursor.getString(cursor.getColumnIndex("itemDisplayName")),
								cursor.getString(cursor.getColumnIndex("itemNameClinic")),
								cursor.getString(cursor.getColumnIndex("itemSort")),
								cursor.getString(cursor.getColumnIndex("unit")),
								cursor.getString(cursor.getColumnIndex("description")),
								cursor.getString(cursor.getColumnIndex("graphtype")),
								cursor.getString(cursor.getColumnIndex("value")),
								cursor.getString(cursor.getColumnIndex("reference")),
								cursor.getString(cursor.getColumnIndex("level")),
								cursor.getString(cursor.getColumnIndex("sortOrder")));
						resultList.add(exDto);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return resultList;

		} else {
			return null;
		}
	}
	
	
	/**
	 * <p>
	 * 指定したクリニックID・コース日付・コースコードの検査項目をすべて取得する
	 * </p>
	 * 
	 * @param clinicid
	 *            クリニックID
	 * @param couserCode
	 *            コースコード
	 * @param couserDate
	 *            コース日付
	 * @return 取得できなかった場合、nullを返す。
	 */
	public List<ExaminationItemDto> getExaminationItemListEdit(String clinicid,String couserCode,String couserDate) {
		
		// Uses the same filter as getExaminationItemList without the empty-value exclusion, and
		// sorts by sortOrder, so it returns every item of the course, blank ones included.
		Cursor cursor = mContentResolver.query(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI,
				EXAMINATION_COLUMNS, "clinicId = ? and courseDate = ? and "
				+ "courseCode = ? ", new String[] {clinicid, couserDate, couserCode },
				"sortOrder ASC");

		if (cursor != null) {
			List<ExaminationItemDto> resultList = new ArrayList<ExaminationItemDto>();

			try {
				if (cursor.moveToFirst()) {
					do {
						ExaminationItemDto exDto = new ExaminationItemDto(
								cursor.getString(cursor.getColumnIndex("groupCode")),
								cursor.getString(cursor.getColumnIndex("groupName")),
								cursor.getString(cursor.getColumnIndex("groupNameClinic")),
								cursor.getString(cursor.getColumnIndex("groupSort")),
								cursor.getString(cursor.getColumnIndex("itemCode")),
								cursor.getString(cursor.getColumnIndex("itemDisplayName")),
								cursor.getString(cursor.getColumnIndex("itemNameClinic")),
								cursor.getString(cursor.getColumnIndex("itemSort")),
								cursor.getString(cursor.getColumnIndex("unit")),
								cursor.getString(cursor.getColumnIndex("description")),
								cursor.getString(cursor.getColumnIndex("graphtype")),
								cursor.getString(cursor.getColumnIndex("value")),
								cursor.getString(cursor.getColumnIndex("reference")),
								cursor.getString(cursor.getColumnIndex("level")),
								cursor.getString(cursor.getColumnIndex("sortOrder")));
						resultList.add(exDto);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return resultList;

		} else {
			return null;
		}
	}
	
	
	public List<ExaminationDetailDto> getExaminationItemValue(String itemCode) {
		
		// Filters only by itemCode, so results span every clinic, course and date in the table.
		// They are ordered by load position, which gives one value per loaded course in input
		// order.
		Cursor cursor = mContentResolver.query(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI,
				EXAMINATION_COLUMNS, "itemCode = ? ",
				new String[] {
				itemCode }, "sortOrder ASC");

		if (cursor != null) {
			List<ExaminationDetailDto> resultList = new ArrayList<ExaminationDetailDto>();

			try {
				if (cursor.moveToFirst()) {
					do {
						// Only course code, value, course date, level and sortOrder are used from
						// the full projection.
						ExaminationDetailDto detailDto = new ExaminationDetailDto(
								cursor.getString(cursor.getColumnIndex("courseCode")),
								cursor.getString(cursor.getColumnIndex("value")),
								cursor.getString(cursor.getColumnIndex("courseDate")),
								cursor.getString(cursor.getColumnIndex("level")),
								cursor.getString(cursor.getColumnIndex("sortOrder")));
						
						resultList.add(detailDto);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return resultList;

		} else {
			return null;
		}
	}
	
	
	/**
	 * <p>
	 * 指定したコースコードのデータを削除する
	 * </p>
	 * 
	 * @param courseCode
	 *            コースコード
	 */
	public void removeCourseCodeTable(String courseCode) {
		// Matches on courseCode alone, so rows with that code under any clinic or date are
		// removed. These two deletes are separate calls and are not wrapped in the start and
		// commit signals used by the bulk loads.
		mContentResolver.delete(ExaminationProvider.EXAMINATION_LIST_DATA_TOKEN_URI, "courseCode = ? ",
				new String[] { courseCode });
		mContentResolver.delete(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI, "courseCode = ? ",
				new String[] { courseCode });
	}
	
	/**
	 * Clears both tables unconditionally, with no transaction signals.
	 */
	public void removeAllTable() {
		mContentResolver.delete(ExaminationProvider.EXAMINATION_LIST_DATA_TOKEN_URI, null, null);
		mContentResolver.delete(ExaminationProvider.EXAMINATION_DATA_TOKEN_URI, null, null);
	}
}
