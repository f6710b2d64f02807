/*
 * Recycles row_grading rows and fills each from a Legend: the description in one text view, the
 * grade in the other, with the grade's colour chosen anew for every row.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Legend;

/**
 * Rows of the grading legend: what each grade means, and the grade, red when it marks an abnormal
 * result (as in the grading rows).
 */
public class LegendListAdapter extends ArrayAdapter<Legend> {

    private LayoutInflater mLayoutInflater;

    public LegendListAdapter(Context context, ArrayList<Legend> legendList) {
        super(context, 0, legendList);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_grading, parent, false);
        }
        TextView description = (TextView) convertView.findViewById(R.id.grade_row_item);
        TextView grade = (TextView) convertView.findViewById(R.id.grade_row_value);
        Legend legend = getItem(position);
        if (legend != null) {
            description.setText(legend.getDescription());
            grade.setText(legend.getGrade());
            // Colour is set on both branches because rows are recycled, so a reused red row goes
            // back to black. Only the exact string "1" turns it red; null or any other value gives
            // black.
            grade.setTextColor("1".equals(legend.getAbonormality()) ? Color.RED : Color.BLACK);
        }
        return convertView;
    }
}
