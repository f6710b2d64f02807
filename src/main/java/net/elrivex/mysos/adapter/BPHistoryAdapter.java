/*
 * Fills the shared health-history row with one blood pressure reading per position, reusing any
 * row view it is given. Values of "0", empty or null show as a hyphen through valueOrHyphen, which
 * BPYearHistoryAdapter also uses. Rows entered by hand get an arrow and a click that builds a
 * BloodPressureData and hands it to HealthHistoryActivity to open the editor.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.HealthHistoryActivity;
import net.elrivex.mysos.dto.BPHistoryDto;
import net.elrivex.mysos.network.data.BloodPressureData;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the Blood Pressure list: date, high / low pressure and heart rate. Rows
 * entered by hand open the blood pressure editor.
 */
public class BPHistoryAdapter extends ArrayAdapter<BPHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public BPHistoryAdapter(
            Context context,
            ArrayList<BPHistoryDto> bPHistoryDtoList)
    {
        super(context, 0, bPHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps its old views, so every field and the listener are set again below.
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.row_weight_history, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.row_blood_history_date);
        TextView pressure = (TextView) convertView.findViewById(R.id.row_health_value_1);
        TextView heartRate = (TextView) convertView.findViewById(R.id.row_health_value_2);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);

        BPHistoryDto dto = getItem(position);
        // A null item leaves a reused row's old contents in place.
        if (dto != null) {
            date.setText(Util.getFormattedDateTime2(mContext, dto.getDate(), "yyyy-MM-dd HH:mm"));
            // bp_value_format takes the high value, then the low. Example: "120" and "0" fill it
            // with 120 and "-".
            pressure.setText(mContext.getString(R.string.bp_value_format, valueOrHyphen(dto.getHigh()), valueOrHyphen(dto.getLow())));
            heartRate.setText(valueOrHyphen(dto.getHr()));

            // Only manual entries ("1") open the editor; other rows clear the listener so a
            // recycled row cannot keep one.
            if ("1".equals(dto.getManual_flg())) {
                convertView.setOnClickListener(view -> {
                    BloodPressureData bloodPressureData = new BloodPressureData();
                    bloodPressureData.id = dto.getId();
                    // The stored date (yyyy-MM-dd HH:mm) is parsed and passed as epoch ms text.
                    bloodPressureData.date = String.valueOf(Util.getCalendarDateFormat("yyyy-MM-dd HH:mm", dto.getDate()).getTimeInMillis());
                    bloodPressureData.high = dto.getHigh();
                    bloodPressureData.low = dto.getLow();
                    bloodPressureData.hr = dto.getHr();
                    bloodPressureData.manual_flg = dto.getManual_flg();
                    // The click does nothing when the adapter was made with any other context.
                    if (mContext instanceof HealthHistoryActivity) {
                        ((HealthHistoryActivity) mContext).startSetBloodPressureActivity(bloodPressureData);
                    }
                });
                arrow.setVisibility(View.VISIBLE);
            } else {
                convertView.setOnClickListener(null);
                // INVISIBLE keeps the arrow's space in the row, unlike GONE.
                arrow.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * "0", empty or missing means no measurement and shows "-".
     */
    static String valueOrHyphen(String value) {
        return value == null || value.isEmpty() || "0".equals(value) ? "-" : value;
    }
}
