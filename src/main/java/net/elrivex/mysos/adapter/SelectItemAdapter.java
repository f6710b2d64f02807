/*
 * Shows a list of selectable rows, each with a check icon, and keeps every SelectItem's checked
 * flag in step with what the user taps. onBindViewHolder fills each row from its item and records
 * the last checked row it binds in selectedPosition. The tap handler uses that field to uncheck
 * the row that was selected before, then tells the listener which row was tapped. The item list is
 * the caller's own list, so flags changed by taps are visible to the caller. getCheckedSymptomList
 * reads those flags back as position strings.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.SelectItem;

public class SelectItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type values are compared with each item's getViewType. Only ITEM rows get data
     * bound, because onCreateViewHolder inflates the same layout for every type.
     */
    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private ArrayList<SelectItem> items;
    private SelectSingleEventListener listener;
    private Context context;
    private MODE mode;
    /**
     * Position of the last checked row seen in onBindViewHolder or tapped. A tap unchecks the row at this
     * position when it differs from the tapped one.
     */
    private int selectedPosition = 0;

    /**
     * Only MULTIPLE has its own branch in the tap handler; SINGLE, ETC_SINGLE and ETC_MULTIPLE all
     * fall into the default branch.
     */
    public enum MODE {
        MULTIPLE,       // 選択可能(None,All 有)
        SINGLE,         // 単一選択のみ
        ETC_SINGLE,
        ETC_MULTIPLE,
    }

    public interface SelectSingleEventListener {
        public void onRecyclerViewClicked(View v, int position, SelectItem data);
    }

    /**
     * The list is kept by reference, not copied.
     */
    public SelectItemAdapter(Context context, MODE mode, SelectSingleEventListener listener, ArrayList<SelectItem> items) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is not consulted, so FOOTER rows also get this layout and are left unbound by
        // onBindViewHolder.
        int layoutId = R.layout.select_item_view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MySOSViewHolder holder;

        holder = new MySOSViewHolder(inflater.inflate(layoutId, parent, false));

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM) {
            final SelectItem item = items.get(position);

            MySOSViewHolder viewHolder = (MySOSViewHolder) holder;
            // 27: data binding variable id of the select item
            viewHolder.getBinding().setVariable(27, item);
            viewHolder.getBinding().executePendingBindings();

            TextView itemName = holder.itemView.findViewById(R.id.itemName);
            itemName.setText(item.getItemName());

            final ImageView checkBox = holder.itemView.findViewById(R.id.checkbox);
            // Row views are recycled, so the icon is hidden first; otherwise a reused view could
            // keep the check of the row it showed before.
            checkBox.setVisibility(View.INVISIBLE);

            if (item.isChecked()) {
                checkBox.setVisibility(View.VISIBLE);
                // If several items are checked, the one bound last wins, because binding runs row
                // by row as rows scroll in.
                selectedPosition = position;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (mode) {
                        case MULTIPLE:
                            // Resetting to 0 makes the shared check below uncheck row 0 on any tap
                            // of another row. For example, tapping row 3 unchecks row 0 (the "All"
                            // row) and sets selectedPosition to 3.
                            selectedPosition = 0;
                            if (checkBox.getVisibility() == View.VISIBLE) {
                                checkBox.setVisibility(View.INVISIBLE);
                                items.get(position).setChecked(false);
                            } else {
                                checkBox.setVisibility(View.VISIBLE);
                                items.get(position).setChecked(true);
                                // position == 0 でAllを選んだ場合は他のすべてをcheckedをfalseにする
                                if (position == 0) {
                                    // Each cleared row is notified so that its rebind hides the
                                    // icon.
                                    for (int i = 1; i< items.size(); i++) {
                                        items.get(i).setChecked(false);
                                        notifyItemChanged(i);
                                    }
                                }
                            }
                            break;
                        default: // SINGLE, ETC_SINGLE, ETC_MULTIPLE
                            // Tapping a row that is already checked leaves it checked, but the
                            // previous selection below is still cleared if it was a different row.
                            if (checkBox.getVisibility() == View.VISIBLE) break;
                            checkBox.setVisibility(View.VISIBLE);
                            items.get(position).setChecked(true);
                            break;
                    }
                    // 同じPositionでなければ(一度タップしてcheckedがtrueになっている場合は)、falseに変更する
                    if (selectedPosition != position) {
                        // Example: row 1 is checked (selectedPosition 1) and the user taps row 4.
                        // Row 4 becomes checked, row 1 is unchecked and rebound, and
                        // selectedPosition becomes 4.
                        items.get(selectedPosition).setChecked(false);
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                    }
                    // position and item are the values captured when this row was bound.
                    listener.onRecyclerViewClicked(v, position, item);
                }
            });

            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(SelectItem item) {
        return this.items.indexOf(item);
    } 

    /**
     * Replaces the list only when one is already set. With a null current list the call does
     * nothing.
     */
    public void addSelectItemList(ArrayList<SelectItem> items) {
        if (this.items != null) {
            this.items = items;
        }
    }

    public ArrayList<SelectItem> getSelectItems() { return this.items; }

    public void clearSelectItemList() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    /**
     * Each checked item is reported by indexOf, which finds the first equal entry, so equal items
     * all report the same index.
     */
    public List<String> getCheckedSymptomList() {
        List<String> list = new ArrayList<>();
        for (SelectItem item : this.items) {
            if (item.isChecked()) list.add(String.valueOf(indexOf(item)));
        }
        return list;
    }

}
