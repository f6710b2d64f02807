/*
 * Fills list rows with weight records: the date and time, weight to two decimals and body fat to
 * one decimal, with "-" in place of a zero value. Only entries whose manual flag is "1" get a tap
 * action and a visible arrow. The tap builds a WeightData from the row and hands it to
 * HealthHistoryActivity to edit.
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
import net.elrivex.mysos.dto.WeightHistoryDto;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.util.Util;

public class WeightHistoryAdapter extends ArrayAdapter<WeightHistoryDto> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public WeightHistoryAdapter(Context context, ArrayList<WeightHistoryDto> froms) {
        super(context,0,froms);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // We get the recycled row view, if any
        View rowView = convertView;
        // We check if this row exists or not. If not, we create it.
        if (rowView == null)
            rowView = mLayoutInflater.inflate(R.layout.row_weight_history, parent, false);
        // Now we initialize our views
        TextView date = (TextView) rowView.findViewById(R.id.row_blood_history_date);
        TextView weight = (TextView) rowView.findViewById(R.id.row_health_value_1);
        TextView body_fat = (TextView) rowView.findViewById(R.id.row_health_value_2);
        ImageView arrow = (ImageView) rowView.findViewById(R.id.arrow);

        // Now we set the data into our ListRow
        WeightHistoryDto data = getItem(position);
        if (data != null) {
            date.setText(Util.getFormattedDateTime2(this.mContext, data.getDate(), "yyyy-MM-dd HH:mm"));

            // Both values must parse as floats; null or non-numeric text throws. String.format
            // uses the default locale, so 65.5 shows as "65.50" in English and as "65,50" where a
            // comma is the decimal mark.
            float weight_float = Float.valueOf(data.getBw());
            float body_fat_float = Float.valueOf(data.getBf());
            String weight_str = String.format("%.2f", weight_float);
            String body_fat_str = String.format("%.1f", body_fat_float);
            body_fat_str = (body_fat_float == 0) ? "-" : body_fat_str;

            weight.setText((weight_float == 0) ? "-" : weight_str);
            body_fat.setText(body_fat_str);

            if ("1".equals(data.getManual_flg())) {
                rowView.setOnClickListener(v -> {
                    WeightData weightData = new WeightData();
                    weightData.id = data.getId();
                    // The displayed date string is parsed back with the same pattern and passed on
                    // as epoch milliseconds in string form.
                    long time = Util.getCalendarDateFormat("yyyy-MM-dd HH:mm", data.getDate()).getTimeInMillis();
                    weightData.date = String.valueOf(time);
                    weightData.weight = data.getBw();
                    weightData.bodyfat = data.getBf();

                    // Nothing happens on tap unless the context is a HealthHistoryActivity.
                    if (this.mContext instanceof HealthHistoryActivity) ((HealthHistoryActivity) this.mContext).startSetWeightActivity(weightData);
                });
                arrow.setVisibility(View.VISIBLE);
            } else {
                // The listener is cleared because a recycled row may still carry the tap action of
                // a manual entry it showed before.
                rowView.setOnClickListener(null);
                arrow.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;
    }
}
