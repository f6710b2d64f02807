/*
 * Fills daily calorie rows with a date that Util formats using the "yyyy-MM-dd" pattern and a
 * calorie count grouped by the default locale's number format. A zero count is shown as "-". It
 * reuses the row_active_history layout and its step history view ids.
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
import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.CalorieHistoryDto;
import net.elrivex.mysos.util.Util;

public class CalorieHistoryAdapter extends ArrayAdapter<CalorieHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public CalorieHistoryAdapter(
            Context context,
            ArrayList<CalorieHistoryDto> activeHistoryDtoList)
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


        CalorieHistoryDto activeHistoryDto = getItem(position);

        if (activeHistoryDto != null) {
            date.setText(Util.getFormattedDate(mContext, activeHistoryDto.getDate(), "yyyy-MM-dd"));

            // The calorie string must be a whole number. Values such as "12.5", an empty string or
            // null throw NumberFormatException.
            int calorie = Integer.valueOf(activeHistoryDto.getCalorie());
            // The color is set on every bind, so a recycled view always shows black text.
            value.setTextColor(Color.parseColor("#000000"));
            // getNumberInstance uses the default locale, so 12345 becomes "12,345" in an English
            // locale.
            String calorieValue = NumberFormat.getNumberInstance().format(calorie);

            // The check runs on the formatted text, so a value of 0 formats as "0" and is replaced
            // by "-".
            value.setText(calorieValue.equals("0") ? "-" : calorieValue);
        }
        return convertView;
    }

}
