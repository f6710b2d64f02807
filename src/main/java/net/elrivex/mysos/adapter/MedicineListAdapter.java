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
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

/**
 * Medicines, in sections. Each MedicineItem reports its own view type: HEADER (the section title,
 * by medicineType: "1" prescribed, "2" others), ITEM (one medicine) or FOOTER (space for the
 * floating button).
 */
public class MedicineListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface MedicineEventListener {
        void onRecyclerViewClicked(View view, int position, MedicineItem medicineItem);
        void onRecyclerViewImageviewClicked(View view, MedicineItem medicineItem);
    }

    public static final int HEADER = 0;
    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private final MedicineEventListener listener;
    private final List<MedicineItem> items;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * The footer height comes from MyKarteActivity when it is the host.
     */
    public MedicineListAdapter(Context context, MedicineEventListener listener, List<MedicineItem> items) {
        this.listener = listener;
        this.items = items;
        if (context instanceof MyKarteActivity) {
            fabSpaceHeight = ((MyKarteActivity) context).getFabSpaceHeight();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == HEADER ? R.layout.recycler_view_header_item_view
                : viewType == ITEM ? R.layout.medicine_item_view : R.layout.recycler_view_footer_item_view;
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final MedicineItem item = items.get(position);
        switch (item.getViewType()) {
            case HEADER:
                ((TextView) holder.itemView.findViewById(R.id.headerTitle)).setText(
                        "1".equals(item.getMedicineType()) ? R.string.medicine_header_prescription : R.string.medicine_header_otc);
                break;
            case ITEM:
                MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
                // Variable id 19 is "medicine" in the generated binding.
                mySOSViewHolder.getBinding().setVariable(19, item);
                mySOSViewHolder.getBinding().executePendingBindings();
                // Details open read only on the lock screen, so rows stay tappable there too.
                holder.itemView.setOnClickListener(v -> listener.onRecyclerViewClicked(v, holder.getAdapterPosition(), item));
                holder.itemView.findViewById(R.id.consentArrow).setVisibility(View.VISIBLE);
                break;
            default:
                holder.itemView.setMinimumHeight(fabSpaceHeight);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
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
    public void clearMedicineItemList() {
        items.clear();
    }

    /**
     * Appends to the held list; the adapter is not notified.
     */
    public void addMedicineItemList(List<MedicineItem> medicineItems) {
        if (medicineItems != null) items.addAll(medicineItems);
    }
}
