/*
 * Fills list rows with daily step counts: each StepHistoryDto becomes a formatted date and a step
 * count with grouping separators. A count of 10000 or more is drawn in a highlight color, and a
 * count of 0 is shown as "-". Recycled row views are reused, and every visible field is set on
 * each call.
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
import net.elrivex.mysos.dto.StepHistoryDto;
import net.elrivex.mysos.util.Util;

public class StepHistoryAdapter extends ArrayAdapter<StepHistoryDto> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public StepHistoryAdapter(Context context, ArrayList<StepHistoryDto> froms) {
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
            rowView = mLayoutInflater.inflate(R.layout.row_active_history, parent, false);
        // Now we initialize our two TextViews
        TextView date = (TextView) rowView.findViewById(R.id.row_step_history_date);
        TextView step = (TextView) rowView.findViewById(R.id.row_step_history_value);

        // Now we set the data into our ListRow
        StepHistoryDto value = getItem(position);
        if (value != null) {
            date.setText(Util.getFormattedDate(this.mContext, value.getDate(), "yyyy-MM-dd"));

            String numValue = value.getStep();
            // The step string must be an integer; any other text makes Integer.valueOf throw
            // NumberFormatException.
            int num = Integer.valueOf(numValue);
            if (num >= 10000) {
                step.setTextColor(Color.parseColor("#e9004c"));
            } else {
                step.setTextColor(Color.parseColor("#000000"));
            }
            // Grouping follows the default locale; for example, "12345" becomes "12,345" in an
            // English locale and is drawn in the highlight color.
            String value_str = NumberFormat.getNumberInstance().format(Integer.valueOf(numValue));
            value_str = (value_str.equals("0") ? "-" : value_str);
            step.setText(value_str);
        }

        return rowView;
    }
}
