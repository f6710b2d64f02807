package net.elrivex.mysos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the dialysis records: the date of each record and the clinic that made it.
 */
public class DialysisListAdapter extends ArrayAdapter<Dialysis> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public DialysisListAdapter(Context context, ArrayList<Dialysis> dialysisList) {
        super(context, 0, dialysisList);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Dialysis dialysis = getItem(position);
        if (dialysis != null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(formatEpochDate(mContext, dialysis.getDate()));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(dialysis.getClinicname());
        }
        return convertView;
    }

    /**
     * An epoch date in text as "yyyy/MM/dd" of the app's format. Values up to 2147500000 are taken
     * as seconds, larger ones as milliseconds; text that is not a number is shown as it is.
     */
    static String formatEpochDate(Context context, String epoch) {
        if (TextUtils.isEmpty(epoch) || !epoch.matches("\\d+")) return epoch;
        long time = Long.parseLong(epoch);
        if (time <= 2147500000L) time *= 1000;
        return Util.getFormattedDate(context, Common.toApiDateString(new Date(time)), "yyyy/MM/dd");
    }
}
