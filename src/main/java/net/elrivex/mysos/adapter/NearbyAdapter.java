package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.dto.Facility;

/**
 * Facilities found near me. Rows are numbered from 1 like the markers on the map, and show the
 * address and, when known (distance not -1), how far away the facility is.
 */
public class NearbyAdapter extends ArrayAdapter<Facility> {

    private LayoutInflater mLayoutInflater;

    public NearbyAdapter(Context context, List<Facility> facilities) {
        super(context, 0, facilities);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Facility facility = getItem(position);
        if (facility != null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText((position + 1) + ". " + facility.name);
            String detail = facility.add != null ? facility.add : "";
            if (facility.distance >= 0) {
                detail += "  " + formatDistance(facility.distance);
            }
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(detail);
        }
        return convertView;
    }

    /**
     * Metres below 1 km ("850 m"), kilometres with one decimal above ("1.2 km").
     */
    private static String formatDistance(long metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
    }
}
