package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.PrescriptionItem;

/**
 * Prescription history: the date, hospital and department of each prescription, and a footer row.
 * Each PrescriptionItem reports its own view type, ITEM or FOOTER.
 */
public class PrescriptionHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PrescriptionHistoryEventListener {
        void onRecyclerViewClicked(View view, int position, PrescriptionItem item);
    }

    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private final Context context;
    private final PrescriptionHistoryEventListener listener;
    private final List<PrescriptionItem> items;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * The footer height comes from MyKarteActivity when it is the host.
     */
    public PrescriptionHistoryAdapter(Context context, PrescriptionHistoryEventListener listener, List<PrescriptionItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        if (context instanceof MyKarteActivity) {
            fabSpaceHeight = ((MyKarteActivity) context).getFabSpaceHeight();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == ITEM ? R.layout.medicine_prescription_history_item_view : R.layout.recycler_view_footer_item_view;
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PrescriptionItem item = items.get(position);
        if (item.getViewType() != ITEM) {
            holder.itemView.setMinimumHeight(fabSpaceHeight);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
        // Variable id 24 is "prescription" in the generated binding (hospital and department).
        mySOSViewHolder.getBinding().setVariable(24, item);
        mySOSViewHolder.getBinding().executePendingBindings();
        // The prescription date is kept as epoch text.
        ((TextView) holder.itemView.findViewById(R.id.prescriptionDate))
                .setText(DialysisListAdapter.formatEpochDate(context, item.getPrescriptionDate()));
        // Details open read only on the lock screen, so rows stay tappable there too.
        holder.itemView.setOnClickListener(v -> listener.onRecyclerViewClicked(v, holder.getAdapterPosition(), item));
        holder.itemView.findViewById(R.id.consentArrow).setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the held list in place; the adapter is not notified.
     */
    public void clearPrescriptionHistoryItemList() {
        items.clear();
    }

    /**
     * Appends to the held list; the adapter is not notified.
     */
    public void addPrescriptionHistoryItemList(List<PrescriptionItem> prescriptionItems) {
        if (prescriptionItems != null) items.addAll(prescriptionItems);
    }
}
