package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.DialysisHistoryItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

/**
 * Adapter class for the Dialysis history list
 */
public class DialysisHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Minimum height of the footer row. setMinimumHeight takes pixels, so the on-screen space
     * varies with screen density.
     */
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;
    private Context context;
    private DialysisHistoryEventListener listener;
    /**
     * The adapter holds the caller's list reference, not a copy, and the field is public.
     */
    public  List<DialysisHistoryItem> items;

    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    public static interface DialysisHistoryEventListener {
        void onRecyclerViewClicked(View view, int position, DialysisHistoryItem item);
    }

    public int indexOf(DialysisHistoryItem item) { return items.indexOf(item); }

    /**
     * The held list is replaced only when one is already held; with a null list the call is
     * ignored. No change is notified.
     */
    public void addDialysisHistoryItemList(List<DialysisHistoryItem> items){
        if(this.items != null){
            this.items = items;
        }
    }

    public List<DialysisHistoryItem> getDialysisHistoryItems(){
        return items;
    }

    public void clearDialysisHistoryItemList() {
        if(this.items != null){
            this.items.clear();
        }
    }

    /**
     * Adapter constructor
     */
    public DialysisHistoryAdapter(final Context context, DialysisHistoryEventListener listener, ArrayList<DialysisHistoryItem> items)
    {
        this.listener = listener;
        this.items = items;
        this.context = context;
    }



    /**
     * This method inflates the appropriate layout according to the view type and returns the
     * corresponding ViewHolder instance.
     *
     * @param parent The ViewGroup into which the new View is added after it is bound to an adapter
     *               position
     * @param viewType The view type of the new View
     * @return A new ViewHolder that holds a View of the given view type
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        // An unknown view type leaves layoutId at 0, and inflating resource 0 throws
        // Resources.NotFoundException. Every item must therefore report ITEM or FOOTER.
        switch (viewType) {
            case ITEM:
                layoutId = R.layout.dialysis_history_item;
                break;
            case FOOTER:
                layoutId = R.layout.recycler_view_footer_item_view;
                break;
            default:
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MySOSViewHolder(view);
    }

    /**
     * Method to set the values for the recycler view
     * @param holder The ViewHolder for the view represented by this recycler view
     * @param position The position of the view in the adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM:
                DialysisHistoryItem item = items.get(position);
                // Bind the data item for this Item view (variable id 7 in the generated binding)
                MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
                mySOSViewHolder.getBinding().setVariable(7, item);
                mySOSViewHolder.getBinding().executePendingBindings();
                // Dialysis Date
                String dialysisDate = item.getDialysisDate();
                // Values that fit in seconds are converted to milliseconds
                if(!TextUtils.isEmpty(dialysisDate) && Long.parseLong(dialysisDate) <= 2147500000L){
                    // For example, "1600000000" becomes "1600000000000". Larger values are taken
                    // as milliseconds already. Non-numeric text throws NumberFormatException.
                    dialysisDate = String.valueOf(Long.valueOf(dialysisDate) * 1000);
                }
                // An empty date skips formatting and shows as blank text.
                if (!TextUtils.isEmpty(dialysisDate)) {
                    dialysisDate = Util.getFormattedDate(context, Common.toApiDateString(new Date(Long.parseLong(dialysisDate))),"yyyy/MM/dd");
                }
                TextView dialysisDateView = holder.itemView.findViewById(R.id.dialysisDate);
                dialysisDateView.setText(dialysisDate);
                // Register the listener to Recycler View item
                holder.itemView.setOnClickListener(view -> {int adapterPosition = position;
                    listener.onRecyclerViewClicked(view, adapterPosition, item);
                });
                // Arrow Icon
                ImageView consentArrow = (ImageView) holder.itemView.findViewById(R.id.consentArrow);
                consentArrow.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(Color.WHITE);
                // View Under Border
                holder.itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                break;
            case FOOTER:
                // The footer is an ordinary list item of type FOOTER. It carries no data and only
                // reserves space below the last row.
                holder.itemView.setMinimumHeight(fabSpaceHeight);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                // Hide View Under Border
                holder.itemView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * Method to get the item id at the specified position.
     *
     * @param position Position of the item whose data we want within the adapter's
     * data set.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Method to get the view type of the item at the specified position
     * @param position The position to query
     * @return The fixed view type integer of the item at the specified position
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Method to get the number of items in the adapter
     * @return The number of items in the adapter
     */
    @Override
    public int getItemCount() {
        return items.size();
    }
}
