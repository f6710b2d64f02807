/*
 * Renders each age history entry as one list row showing a formatted date, a level letter tinted
 * with a color chosen per letter, and the value text. The constructor keeps a LayoutInflater and
 * the Context, and getView uses both for every row. getView reuses the row view the list hands
 * back, or inflates row_ages_history when it gets none, and then fills it from the item at that
 * position.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.AgesHistoryDto;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the ages history list
 */
public class AgesHistoryAdapter extends ArrayAdapter<AgesHistoryDto> {

    /**
     * Fetched once in the constructor so that getView does not look up the system service for each
     * row.
     */
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public AgesHistoryAdapter(
            Context context,
            ArrayList<AgesHistoryDto> agesHistoryDtoList)
    {
        // The layout id passed here is 0 because the overridden getView inflates its own row
        // layout.
        super(context, 0, agesHistoryDtoList);
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list passes a view back when it recycles a row, and that view already has the row
        // layout, so inflation is skipped.
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.row_ages_history, parent, false);
        }

        // The child views are looked up on every call because no view holder caches them.
        TextView date = (TextView) convertView.findViewById(R.id.row_ages_history_date);
        TextView evaluation = (TextView) convertView.findViewById(R.id.row_ages_history_evaluation);
        TextView value = (TextView) convertView.findViewById(R.id.row_ages_history_value);

        AgesHistoryDto agesHistoryDto = getItem(position);

        // When the item is null, the view is returned without setting any text.
        if (agesHistoryDto != null) {
            date.setText(Util.getFormattedDate(mContext, agesHistoryDto.getDate(), "yyyy/MM/dd"));
            // Levels "A" to "E" each get their own color, and any other value, including lowercase
            // letters, falls to the default and gets the "E" color. Every branch sets a color, so
            // a recycled row never keeps the previous row's tint. A null level throws
            // NullPointerException in this switch.
            switch (agesHistoryDto.getLevel()) {
                case "A":
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_a));
                    break;
                case "B":
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_b));
                    break;
                case "C":
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_c));
                    break;
                case "D":
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_d));
                    break;
                case "E":
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_e));
                    break;
                default:
                    evaluation.setTextColor(mContext.getResources().getColor(R.color.ages_e));
                    break;
            }
            evaluation.setText(agesHistoryDto.getLevel());
            value.setText(agesHistoryDto.getAges());
        }

        return convertView;
    }
}
