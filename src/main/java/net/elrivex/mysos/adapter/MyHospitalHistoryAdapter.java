/*
 * Shows hospital visit rows from a Cursor in a ListView row layout, with an optional checkbox on
 * each row for selecting several rows. getView does all the work itself, inflating or reusing a
 * row, reading the cursor columns "day", "hospitalname", "department" and "id", and restoring each
 * checkbox from chkList. chkList holds the positions of the checked rows; checkbox taps update it,
 * and turning off checkbox mode with setUseCheckBox(false) empties it.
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

public class MyHospitalHistoryAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private boolean useCheckBox = false;
    public boolean isUseCheckBox() {
        return useCheckBox;
    }
    public void setUseCheckBox(boolean useCheckBox) {
        this.useCheckBox = useCheckBox;
        if (!useCheckBox) {
            // Leaving selection mode drops every selected position.
            chkList.clear();
        }
    }

    /**
     * Positions of checked rows, in the order they were ticked; the list is public so callers can
     * read the selection directly.
     */
    public ArrayList<Integer> chkList = null;

    public MyHospitalHistoryAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        this.inflater = LayoutInflater.from(context);
        useCheckBox = false;
        chkList = new ArrayList<Integer>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // getView never calls newView or bindView, so these two hold no logic.
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Cursor cursor = null;
        // mDataValid and mCursor are CursorAdapter's own fields, and a missing cursor or a
        // position it cannot reach throws instead of returning a row.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.myhospital_history_row, parent, false);
        }

        cursor = (Cursor)getItem(position);

        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.listCheck);
        if (useCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
        // The checked state is set from chkList on every call, because a reused row would
        // otherwise show the checkbox state of the row it showed before.
        if (this.findChkList(position) >= 0) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                if (checkBox.isChecked()) {
                    chkList.add(position);
                } else {
                    // The unchecked position is looked up first because remove(int) deletes by
                    // index; its result is the index inside chkList, not the position.
                    int n = findChkList(position);
                    if (n >= 0) {
                        chkList.remove(n);
                    }
                }
            }
        });

        TextView my_hospitaltextView = (TextView) convertView.findViewById(R.id.dayText);

        long day = cursor.getLong(cursor.getColumnIndex("day"));
        my_hospitaltextView.setText(Util.getFormattedDateYMDE(convertView.getContext().getApplicationContext(), day));

        StringBuffer sb = new StringBuffer();
        // The two strings are joined with a single space, for example "Central Clinic" and
        // "Surgery" give "Central Clinic Surgery".
        String hospitalname = cursor.getString(cursor.getColumnIndex("hospitalname"));
        String department = cursor.getString(cursor.getColumnIndex("department"));
        sb.append(hospitalname);
        sb.append(" ");
        sb.append(department);

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        // A row with a non-positive id is still shown, and it is only logged.
        if (id <= 0) {
            LogEx.d("********err id", String.valueOf(id) + ":" + sb);
        }

        TextView textView2 = (TextView) convertView.findViewById(R.id.text2);
        textView2.setText(sb.toString());

        return convertView;
    }

    /**
     * Linear search that returns the index of position n in chkList, or -1 if n is not there.
     */
    public int findChkList(int n) {
        for (int i=0;i<chkList.size();i++) {
            if (chkList.get(i) == n) {
                return i;
            }
        }
        return -1;
    }
}
