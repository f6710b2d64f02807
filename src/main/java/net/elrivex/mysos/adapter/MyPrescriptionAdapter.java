/*
 * A cursor-backed list adapter that shows one row per prescription, with the prescription day as a
 * formatted date and the institution name and department on a second line. getView positions the
 * cursor, inflates or reuses the row and binds it; bindView and newView do nothing. An optional
 * checkbox column records the positions of checked rows in chkList. Turning the column off empties
 * that list.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

public class MyPrescriptionAdapter extends CursorAdapter {

	/**
	 * チェックボックス項目を表示するかのフラグ<br>
	 * 既定値は false
	 */
	private boolean useCheckBox = false;
	public boolean isUseCheckBox() {
		return useCheckBox;
	}
	/**
	 * Turning the column off also clears every recorded selection, so turning it back on starts
	 * with nothing checked.
	 */
	public void setUseCheckBox(boolean useCheckBox) {
		this.useCheckBox = useCheckBox;

		if(useCheckBox == false) {
			// 選択リスト初期化
			chkList.clear();
		}
	}

	/**
	 * 選択状態を保持する情報.<br>
	 * 選択状態にあるアイテムグ開始位置(0):を持つ
	 */
	public ArrayList<Integer> chkList = null;

	private LayoutInflater inflater;

	/**
	 * デフォルトコンストラクタ
	 * @param context データベースなどの Context
	 * @param c MyPrescription データベースへのカーソル
	 */
	public MyPrescriptionAdapter(Context context, Cursor c) {
		// The false flag turns off automatic requery, so whoever owns the cursor must swap or
		// refresh it when the data changes.
		super(context, c, false);
		inflater = LayoutInflater.from(context);

		useCheckBox = false;
		// chkList is null until this line, so no selection method may run before construction
		// finishes.
		chkList = new ArrayList<Integer>();
	}

	/**
	 * ビューへ内容を設定
	 * @param position 表示位置
	 * @param convertView 表示ビューオブジェクト
	 * @param parent
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;

		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		if(convertView == null){
			v = inflater.inflate(R.layout.myprescription_row, parent, false);
		} else {
			v =  convertView;
		}

		// getItem returns the same cursor, already moved to this position by the check above.
		Cursor cursor = (Cursor)this.getItem(position);

		CheckBox checkBox = (CheckBox)v.findViewById(R.id.listCheck);
		if(useCheckBox == true) {
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.INVISIBLE);
		}
		// Rows are recycled, so the checked state is set from chkList on every bind rather than
		// left over from the row's previous position.
		if(findChkList(position) >= 0) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		// A fresh listener on each bind captures this row's position: checking rows 2 then 5 gives
		// [2, 5], and unchecking 2 then leaves [5].
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// チェックボックスクリックイベント
				CheckBox cb = (CheckBox)v;
				if(cb.isChecked() == true) {
					chkList.add(position);
				} else {
					int index = findChkList(position);
					if(index >= 0) {
						chkList.remove(index);
					}
				}
			}
		});

		// 一行目(タイトル)に処方日表示
		TextView title = (TextView)v.findViewById(R.id.dayText);
		long day = cursor.getLong(cursor.getColumnIndex("prescriptionday"));
		title.setText(Util.getFormattedDateYMDE(v.getContext().getApplicationContext(), day));

		// 医療機関名・診療科を連結
		StringBuffer text = new StringBuffer();
		text.append(cursor.getString(cursor.getColumnIndex("medicalinstitutionname")));
		text.append(" ");
		text.append(cursor.getString(cursor.getColumnIndex("department")));
		// The id is read only to log rows whose id is zero or negative.
		long id = cursor.getLong(cursor.getColumnIndex("id"));

		if (id <= 0) {
			LogEx.d("********err id", (String.valueOf(id) + ':' + text));
		}

		// 選択された医療機関欄に医療機関名・診療科を表示
		TextView deptText = (TextView)v.findViewById(R.id.text2);
		deptText.setText(text.toString());

		return v;
	}

	/**
	 * 選択リストの位置を取得
	 * @param position 検索値
	 * @return 位置 (データなし：-1)
	 */
	public int findChkList(int position) {
		// Returns the index within chkList, not the row position: with chkList [4, 7],
		// findChkList(7) returns 1.
		for(int i = 0; i < chkList.size(); i++) {
			if(chkList.get(i) == position) {
				return(i);
			}
		}

		return(-1);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

}
