/*
 * Fills list rows with weight and body fat summaries per month. The month is shown as its full
 * name in the app's locale. Weight is shown to two decimals and body fat to one, and a zero value
 * is shown as "-". Rows are reused through convertView and have no tap action.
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
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.WeightYearHistoryDto;

public class WeightYearHistoryAdapter extends ArrayAdapter<WeightYearHistoryDto> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public WeightYearHistoryAdapter(Context context, ArrayList<WeightYearHistoryDto> froms) {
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
        // Now we initialize our three TextViews
        TextView date = (TextView) rowView.findViewById(R.id.row_blood_history_date);
        TextView weight = (TextView) rowView.findViewById(R.id.row_health_value_1);
        TextView body_fat = (TextView) rowView.findViewById(R.id.row_health_value_2);

        WeightYearHistoryDto value = getItem(position);
        if (value != null) {
            Locale locale = Common.getLocale(mContext);
            // A new formatter is made for each row using the locale from Common. "MMMM" gives the
            // full month name, for example "March" in English.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", locale);

            date.setText(dateFormat.format(value.getDate()));

            // Both values must parse as floats, or Float.valueOf throws. String.format then uses
            // the default locale, not the locale used for the month name.
            float weight_float = Float.valueOf(value.getBw());
            float body_fat_float = Float.valueOf(value.getBf());

            String weight_str = String.format("%.2f", weight_float);
            String body_fat_str = String.format("%.1f", body_fat_float);
            body_fat_str = (body_fat_float == 0) ? "-" : body_fat_str;

            weight.setText((weight_float == 0) ? "-" : weight_str);
            body_fat.setText(body_fat_str);
        }

        return rowView;
    }
}
