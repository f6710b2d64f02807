/*
 * Lists examination results as rows of name, formatted date and age, inflating
 * row_examination_result only when no recycled view is given.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.ExaminationResult;
import net.elrivex.mysos.util.Util;

public class ExaminationResultAdapter extends ArrayAdapter<ExaminationResult> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ExaminationResultAdapter(Context context, ArrayList<ExaminationResult> data) {
        super(context, 0, data);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_examination_result, parent, false);
        }

        TextView tvState = convertView.findViewById(R.id.examination_row_state);
        TextView tvDate = convertView.findViewById(R.id.examination_row_date);
        TextView tvAge = convertView.findViewById(R.id.examination_row_age);

        ExaminationResult mExaminationResult = getItem(position);

        // A null item leaves the three texts as the recycled row had them.
        if (mExaminationResult != null) {
            tvState.setText(mExaminationResult.getName());
            // The date goes through Util.getFormattedDateYMDE with the context. The age is
            // concatenated with the YearsOld string, so age 45 shows "45" followed by that string.
            tvDate.setText(Util.getFormattedDateYMDE(mContext, mExaminationResult.getDate()));
            tvAge.setText(mExaminationResult.getAge() + mContext.getString(R.string.YearsOld));
        }

        // The divider is made visible on every row, including rows whose item is null.
        convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

        return convertView;
    }
}
