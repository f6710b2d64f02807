/*
 * Fills the same row layout as the daily list with one month per position: the month name plus the
 * high, low and heart-rate values passed through BPHistoryAdapter.valueOrHyphen. Rows get no click
 * listener, and their arrow is GONE, so unlike the daily list it takes no space.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.BPYearHistoryDto;

/**
 * Adapter class for the Blood Pressure year list: one row per month with its high / low pressure
 * and heart rate.
 */
public class BPYearHistoryAdapter extends ArrayAdapter<BPYearHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public BPYearHistoryAdapter(
            Context context,
            ArrayList<BPYearHistoryDto> bPYearHistoryDtoList)
    {
        super(context, 0, bPYearHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated only when no row is given to reuse.
            convertView = mLayoutInflater.inflate(R.layout.row_weight_history, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.row_blood_history_date);
        TextView pressure = (TextView) convertView.findViewById(R.id.row_health_value_1);
        TextView heartRate = (TextView) convertView.findViewById(R.id.row_health_value_2);

        BPYearHistoryDto dto = getItem(position);
        // A null item leaves a reused row as it was. Otherwise "MMMM" gives the full month name,
        // such as March in an English locale.
        if (dto != null) {
            // The month name, in the locale from Common.getLocale.
            date.setText(new SimpleDateFormat("MMMM", Common.getLocale(mContext)).format(dto.getDate()));
            pressure.setText(mContext.getString(R.string.bp_value_format,
                    BPHistoryAdapter.valueOrHyphen(dto.getHigh()), BPHistoryAdapter.valueOrHyphen(dto.getLow())));
            heartRate.setText(BPHistoryAdapter.valueOrHyphen(dto.getHr()));
            // Month rows are not editable.
            convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
        }
        return convertView;
    }
}
