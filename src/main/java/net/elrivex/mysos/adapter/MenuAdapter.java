package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Rows of a menu dialog. Each item is a string resource id and shows as that text; getItem gives
 * the id back, so the dialog can tell the choice by its id.
 */
public class MenuAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;

    public MenuAdapter(Context context, List<Integer> stringIds) {
        super(context, 0, stringIds);
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
        return convertView;
    }
}
