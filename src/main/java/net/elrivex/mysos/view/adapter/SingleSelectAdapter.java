/*
 * Displays SingleSelectItem rows with a checkmark that follows each item's checked flag. Each bind
 * rescans the flags to find the selected index. A tap checks the tapped item, unchecks the
 * previous one and rebinds it, then reports the tap to the listener. The list is held by
 * reference, so changes the caller makes to it show here.
 */
package net.elrivex.mysos.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.SingleSelectItem;

public class SingleSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ITEM = 1;

    // Item Position Setting;
    private int selectedPosition = 0;

    private SingleSelectEventListener listener;
    private ArrayList<SingleSelectItem> items;

    public SingleSelectAdapter(SingleSelectEventListener listener, ArrayList<SingleSelectItem> items) {

        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_select_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Other view types get the same layout but are left unbound.
        if (getItemViewType(position) == ITEM) {
            final SingleSelectItem item = items.get(position);
            MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
            // binding variable id of the single select item
            mySOSViewHolder.getBinding().setVariable(30, item);
            mySOSViewHolder.getBinding().executePendingBindings();

            TextView tv_itemName = holder.itemView.findViewById(R.id.itemName);
            tv_itemName.setText(item.getItem());

            ImageView imgcheck = holder.itemView.findViewById(R.id.checkbox);
            // Ends at the last checked index: with items 1 and 3 checked it is 3, and with none
            // checked it keeps its old value.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    selectedPosition = i;
                }
            }
            // Reset first because a recycled row may still show the previous item's mark.
            imgcheck.setVisibility(View.INVISIBLE);
            if (item.isChecked()) {
                imgcheck.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Position is the one captured when this row was bound. Tapping row 2 while
                    // row 0 is selected checks item 2, unchecks item 0, rebinds row 0 to hide its
                    // mark, reports 2 and stores 2.
                    if (imgcheck.getVisibility() != View.VISIBLE) {
                        imgcheck.setVisibility(View.VISIBLE);
                        items.get(position).setChecked(true);
                    }

                    if (selectedPosition != position) {
                        items.get(selectedPosition).setChecked(false);
                        notifyItemChanged(selectedPosition);
                    }

                    listener.onRecyclerViewClicked(v, position, item);
                    selectedPosition = position;
                }
            });
            //Item色設定
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemViewType(int i) {
        return items.get(i).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(SingleSelectItem item) {
        return items.indexOf(item);
    }

    /**
     * Replaces the list only when one is already held, and sends no change notification.
     */
    public void addSingleSelectItemList(ArrayList<SingleSelectItem> items) {
        if (this.items != null) {
            this.items = items;
        }
    }

    public ArrayList<SingleSelectItem> getSingleSelectItems() {
        return items;
    }

    /**
     * Empties the shared list in place and sends no change notification.
     */
    public void clearSingleSelectList() {
        if (items != null) {
            items.clear();
        }
    }

    public interface SingleSelectEventListener {
        void onRecyclerViewClicked(View view, int position, SingleSelectItem item);
    }

}
