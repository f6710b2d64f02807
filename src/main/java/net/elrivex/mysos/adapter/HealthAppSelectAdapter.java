/*
 * Shows HealthAppSetting entries in a RecyclerView, each row a framework checked-text item whose
 * check mark mirrors the setting's isCheck flag at bind time. The adapter never changes a setting
 * itself: a tap only hands the position to the listener, which has to update the list and notify
 * the adapter for the check mark to move.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.elrivex.mysos.dto.HealthAppSetting;
import net.elrivex.mysos.listener.onRecyclerViewItemListener;

/**
 * The sources a kind of health data can come from: one row per source with its title, the chosen
 * one checked. A tap reports the row's position.
 */
public class HealthAppSelectAdapter extends RecyclerView.Adapter<HealthAppSelectAdapter.ViewHolder> {

    private final List<HealthAppSetting> dataSet;
    private final LayoutInflater inflater;
    private final onRecyclerViewItemListener listener;

    /**
     * The inflated row is itself the CheckedTextView, so the holder keeps it typed and binding
     * needs no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView title;

        ViewHolder(CheckedTextView title) {
            super(title);
            this.title = title;
        }
    }

    public HealthAppSelectAdapter(List<HealthAppSetting> dataSet, Context context, onRecyclerViewItemListener listener) {
        this.dataSet = dataSet;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_checked, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HealthAppSetting setting = dataSet.get(position);
        holder.title.setText(setting.getTitle());
        holder.title.setChecked(setting.isCheck());
        // The position is read at tap time rather than captured at bind, so it stays right after
        // rows move; it can be NO_POSITION while the holder is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
