/*
 * Builds one row per body temperature record with a date and time, the temperature, a symptom mark
 * or a hyphen, and an edit arrow. The temperature is drawn in red when the country preference is
 * "JP" and the reading is at or above the warning limit. Manually entered records get a click
 * handler that builds a BodyTemperatureData and hands it to HealthHistoryActivity. Every state
 * that a recycled row could carry over (text color, click listener, arrow) is reset on each bind.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.HealthHistoryActivity;
import net.elrivex.mysos.dto.BTHistoryDto;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the Body Temperature list
 */
public class BTHistoryAdapter extends ArrayAdapter<BTHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Because the comparison uses >=, a reading of exactly 37.5 is already shown in red.
     */
    private static final double BT_NUM_WARNING=37.5;

    public BTHistoryAdapter(
            Context context,
            ArrayList<BTHistoryDto> bTPressureHistoryDtoList)
    {
        super(context, 0, bTPressureHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Method to create a view for each row in the list
     * @param position The position of the item in the adapter's data set whose view we want
     * @param convertView The view that can be reused if it is not null
     * @param parent The parent that this view will eventually be attached to
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.row_body_temperature, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.row_history_date);
        TextView temperate = (TextView) convertView.findViewById(R.id.row_history_temperature);
        ImageView symptom = (ImageView) convertView.findViewById(R.id.row_symptom);
        TextView hyphen = (TextView) convertView.findViewById(R.id.row_hyphen);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);

        BTHistoryDto dto = getItem(position);

        if (dto != null) {
            date.setText(Util.getFormattedDateTime2(
                    mContext, dto.getDate(), "yyyy-MM-dd HH:mm"));

            String bt = dto.getTemperature();
            // Reset to black before the check because a recycled view may still be red from an
            // earlier row.
            temperate.setTextColor(Color.BLACK);

            // For example, "37.5" parses to 37.5 and turns red, while "37.4" stays black. The
            // temperature string must parse as a number, or parseDouble throws. "0" parses to 0.0
            // and stays black.
            if (PreferenceUtil.getCountry(mContext).equals("JP")){
                if (Double.parseDouble(bt) >= BT_NUM_WARNING){
                    temperate.setTextColor(Color.RED);
                }
            }

            // "0" marks a missing reading, and the placeholder "-" goes through the same formatter
            // as real values. A value such as "0.0" does not match here and is shown as a number.
            if ( bt.equals("0")){
                temperate.setText(Util.ifNumericAddPointZero("-"));
            }
            else {
                temperate.setText(Util.ifNumericAddPointZero(bt));
            }

            String symptom_flg = dto.getSymptom_flg();
            // Codes "1", "2" and "3" each pick one of three drawables and hide the hyphen. Any
            // other code hides the icon and shows the hyphen. A null flag throws
            // NullPointerException in the switch.
            switch (symptom_flg) {
                case "1": //maru
                    symptom.setImageResource(R.drawable.maru);
                    symptom.setVisibility(View.VISIBLE);
                    hyphen.setVisibility(View.GONE);
                    break;
                case "2": //sankaku
                    symptom.setImageResource(R.drawable.sankaku);
                    symptom.setVisibility(View.VISIBLE);
                    hyphen.setVisibility(View.GONE);
                    break;
                case "3": //batu
                    symptom.setImageResource(R.drawable.batu);
                    symptom.setVisibility(View.VISIBLE);
                    hyphen.setVisibility(View.GONE);
                    break;
                default: //none
                    symptom.setVisibility(View.GONE);
                    hyphen.setVisibility(View.VISIBLE);
                    break;
            }

            // The constant-first equals treats a null manual flag as not manual instead of
            // throwing.
            if ("1".equals(dto.getManual_flg())) {
                convertView.setOnClickListener(view -> {
                    // The data is built when the row is clicked, using the dto captured at bind
                    // time. The date string and its pattern go to Util.getCalendarDateFormat, and
                    // the resulting Calendar's epoch milliseconds are stored as a string.
                    BodyTemperatureData bodyTemperatureData = new BodyTemperatureData();
                    bodyTemperatureData.id = dto.getId();
                    bodyTemperatureData.date = String.valueOf(Util.getCalendarDateFormat("yyyy-MM-dd HH:mm", dto.getDate()).getTimeInMillis());
                    bodyTemperatureData.temperature = dto.getTemperature();
                    bodyTemperatureData.symptom = dto.getSymptom();

                    // The click only has an effect when the adapter was created with a
                    // HealthHistoryActivity as its context.
                    if (mContext instanceof HealthHistoryActivity) {
                        ((HealthHistoryActivity) mContext).startSetBodyTempManActivity(bodyTemperatureData);
                    }
                });
                arrow.setVisibility(View.VISIBLE);
            } else {
                // Clearing the listener stops a recycled row from keeping the handler of an
                // earlier manual row. INVISIBLE keeps the arrow's space, so the rows stay aligned.
                convertView.setOnClickListener(null);
                arrow.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
