/*
 * Shows a yearly body temperature summary with one row per month: the full month name, the
 * temperature cut to two decimal places, and a symptom mark or a hyphen. It reuses the
 * row_body_temperature layout but always hides the arrow and sets no click handling. Recycled
 * views are reused and inflated only when the list passes none.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.BTYearHistoryDto;

/**
 * Adapter class for the Body Temperature year list
 */
public class BTYearHistoryAdapter extends ArrayAdapter<BTYearHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public BTYearHistoryAdapter(
            Context context,
            ArrayList<BTYearHistoryDto> bTYearHistoryDtoList)
    {
        super(context, 0, bTYearHistoryDtoList);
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

        BTYearHistoryDto bTYearHistoryDto = getItem(position);

        if (bTYearHistoryDto != null) {

            // "MMMM" gives the full month name in the locale from Common.getLocale, for example
            // "March" for a March date in English. A new formatter is created for each row.
            String month = new SimpleDateFormat("MMMM", Common.getLocale(mContext)).format(bTYearHistoryDto.getDate());
            date.setText(month);

            String bt = bTYearHistoryDto.getBt();
            // "0" means the month has no reading and is shown as "-".
            if ( bt.equals("0")){
                temperate.setText("-");
            }
            else {
                // Building the BigDecimal from the string keeps the exact decimal digits, and
                // RoundingMode.DOWN truncates toward zero. For example, "36.789" becomes 36.78 and
                // "36.5" becomes 36.50. toPlainString never uses exponent notation. A non-numeric
                // string throws NumberFormatException.
                BigDecimal errMCtemperature = new BigDecimal(bt);
                errMCtemperature = errMCtemperature.setScale(2, RoundingMode.DOWN);
                temperate.setText(errMCtemperature.toPlainString());
            }

            String symptom_flg = bTYearHistoryDto.getSymptom_flg();
            // Same code-to-icon mapping as the day list. A null flag throws NullPointerException.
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

            // GONE removes the arrow and its space entirely, because these rows have no detail to
            // open.
            arrow.setVisibility(View.GONE);

        }
        return convertView;
    }
}
