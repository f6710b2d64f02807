/*
 * Fills monthly calorie rows for a year view with the full month name and a locale-grouped calorie
 * total. A zero total is shown as "-". It uses the same row_active_history layout and view ids as
 * the daily calorie list, and the row color is reset to black on every bind.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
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
import net.elrivex.mysos.dto.CalorieYearHistoryDto;

public class CalorieYearHistoryAdapter extends ArrayAdapter<CalorieYearHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public CalorieYearHistoryAdapter(
            Context context,
            ArrayList<CalorieYearHistoryDto> activeHistoryDtoList)
    {
        super(context, 0, activeHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.row_active_history, parent, false);
        }

        TextView date = (TextView) convertView.findViewById(R.id.row_step_history_date);
        TextView value = (TextView) convertView.findViewById(R.id.row_step_history_value);


        CalorieYearHistoryDto activeHistoryDto = getItem(position);

        if (activeHistoryDto != null) {

            // The result of getTime() goes to SimpleDateFormat.format, which accepts either a Date
            // or a number of epoch milliseconds. "MMMM" gives the full month name in the locale
            // from Common.getLocale, for example "July".
            String month = new SimpleDateFormat("MMMM", Common.getLocale(mContext)).format(activeHistoryDto.getDate().getTime());
            date.setText(month);

            // The calorie string must hold a whole number, or Integer.valueOf throws
            // NumberFormatException.
            int calorie = Integer.valueOf(activeHistoryDto.getCalorie());
            value.setTextColor(Color.parseColor("#000000"));
            // Uses the default locale's grouping, so 2500 becomes "2,500" in an English locale.
            String calorieValue = NumberFormat.getNumberInstance().format(calorie);

            // A total of 0 formats as "0" and is shown as "-". Any other value is shown formatted.
            value.setText(calorieValue.equals("0") ? "-" : calorieValue);
        }
        return convertView;
    }

}
