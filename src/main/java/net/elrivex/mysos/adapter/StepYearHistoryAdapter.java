/*
 * Fills a list with one row per month of a year: the month name on the left and its step count on
 * the right. The ArrayAdapter holds the list passed to the constructor. getView reuses a recycled
 * row when one is offered, then fills it from getItem. The month name follows the app locale from
 * Common, and the step count follows the default number format.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.StepYearHistoryDto;

/**
 * Adapter class for the step year list: one row per month with its step count.
 */
public class StepYearHistoryAdapter extends ArrayAdapter<StepYearHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public StepYearHistoryAdapter(
            Context context,
            ArrayList<StepYearHistoryDto> stepYearHistoryDtoList)
    {
        super(context, 0, stepYearHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // A row is inflated only when no recycled view is offered. Passing false keeps the
            // ListView in charge of attaching the row.
            convertView = mLayoutInflater.inflate(R.layout.row_active_history, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.row_step_history_date);
        TextView value = (TextView) convertView.findViewById(R.id.row_step_history_value);

        StepYearHistoryDto dto = getItem(position);
        if (dto != null) {
            // "MMMM" gives the full month name. For example, a date in March shows as March under
            // an English locale. A new formatter is built for each row.
            date.setText(new SimpleDateFormat("MMMM", Common.getLocale(mContext)).format(dto.getDate().getTime()));
            // The step count must be a whole number string; zero shows "-".
            String steps = NumberFormat.getNumberInstance().format(Integer.valueOf(dto.getStep()));
            // Zero is detected on the formatted text. Under an English default locale, 12345 shows
            // as 12,345 and 0 shows as -.
            value.setText(steps.equals("0") ? "-" : steps);
        }
        return convertView;
    }
}
