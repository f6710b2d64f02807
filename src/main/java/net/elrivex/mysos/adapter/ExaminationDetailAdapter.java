/*
 * Shows one row per ExaminationDetailDto with its date and value text, inflating a row layout only
 * when no recycled view is passed in.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.clinic.ExaminationDetailDto;

public class ExaminationDetailAdapter extends ArrayAdapter<ExaminationDetailDto> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ExaminationDetailAdapter(Context context, List<ExaminationDetailDto> data) {
        super(context, 0, data);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the view to it.
            convertView = mLayoutInflater.inflate(R.layout.row_examination_detail, parent, false);
        }

        TextView tvDate = convertView.findViewById(R.id.row_examination_detail_date);
        TextView tvValue = convertView.findViewById(R.id.row_examination_detail_value);

        ExaminationDetailDto mExaminationDetail = getItem(position);

        // A null item returns the row untouched, so a recycled view keeps the previous row's date
        // and value.
        if (mExaminationDetail == null)
            return convertView;

        tvDate.setText(mExaminationDetail.getDate());
        tvValue.setText(mExaminationDetail.getValue());

        return convertView;
    }
}
