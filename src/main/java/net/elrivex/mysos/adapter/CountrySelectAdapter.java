/*
 * Binds Country objects to single-choice rows and keeps the checked position as a plain int.
 * getView compares each row's position against that int, so at most one row shows checked.
 * setSelectedIndex redraws the list.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.elrivex.mysos.dto.Country;

/**
 * The country list: one row per country name, the selected row checked.
 */
public class CountrySelectAdapter extends ArrayAdapter<Country> {

    private final LayoutInflater inflater;
    /**
     * Starts at 0, so the first row is checked until a caller sets another index; an index outside
     * the list checks no row.
     */
    private int selectedIndex;

    public CountrySelectAdapter(Context context, List<Country> countries) {
        super(context, 0, countries);
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(getItem(position).getName());
        text.setChecked(position == selectedIndex);
        return convertView;
    }
}
