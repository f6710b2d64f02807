package net.elrivex.mysos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.dto.RescueHistoryDto;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the SOS requests received: when each came in, its rescue status (in the
 * status colour) and where it was sent from.
 */
public class RescueHistoryAdapter extends ArrayAdapter<RescueHistoryDto> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public RescueHistoryAdapter(Context context, ArrayList<RescueHistoryDto> rescueList) {
        super(context, 0, rescueList);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView dateAndStatus = (TextView) convertView.findViewById(android.R.id.text1);
        TextView address = (TextView) convertView.findViewById(android.R.id.text2);
        RescueHistoryDto dto = getItem(position);
        if (dto != null) {
            String text = Util.getFormattedDateYMDEHM(dto.getDate(), Common.getLocale(mContext));
            // The status is the index of Common's status tables; an index without a label adds
            // nothing.
            int label = Common.getRescueStatusText(dto.getStatus());
            if (label > 0) text += "  " + mContext.getString(label);
            dateAndStatus.setText(text);
            dateAndStatus.setTextColor(label > 0 ? Common.getRescueStatusColor(dto.getStatus()) : Color.BLACK);
            address.setText(dto.getAddress());
        }
        return convertView;
    }

    /**
     * The rows come from lists, not from a cursor: a cursor handed over is closed, and the rows
     * are emptied, as the screens do when they are destroyed.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
        clear();
    }
}
