package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

/**
 * Primary care doctors (institute, department, doctor, address, phone) and a footer row. Each
 * PrimaryCareDoctorItem reports its own view type, ITEM or FOOTER.
 */
public class PrimaryCareDoctorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PrimaryCareDoctorEventListener {
        void onRecyclerViewClicked(View view, int position, PrimaryCareDoctorItem item);
    }

    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private final PrimaryCareDoctorEventListener listener;
    /**
     * The caller's list, not a copy; callers add and remove rows in it directly.
     */
    public final List<PrimaryCareDoctorItem> items;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * The footer height comes from MyKarteActivity when it is the host.
     */
    public PrimaryCareDoctorAdapter(Context context, PrimaryCareDoctorEventListener listener, List<PrimaryCareDoctorItem> items) {
        this.listener = listener;
        this.items = items;
        if (context instanceof MyKarteActivity) {
            fabSpaceHeight = ((MyKarteActivity) context).getFabSpaceHeight();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == ITEM ? R.layout.primary_care_doctor_item : R.layout.recycler_view_footer_item_view;
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PrimaryCareDoctorItem item = items.get(position);
        if (item.getViewType() != ITEM) {
            holder.itemView.setMinimumHeight(fabSpaceHeight);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
        // Variable id 25 is "primary" in the generated binding.
        mySOSViewHolder.getBinding().setVariable(25, item);
        mySOSViewHolder.getBinding().executePendingBindings();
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

    public int indexOf(PrimaryCareDoctorItem item) {
        return items.indexOf(item);
    }

    public List<PrimaryCareDoctorItem> getPrimaryCareDoctorItems() {
        return items;
    }

    /**
     * Empties the held list in place; the adapter is not notified.
     */
    public void clearPrimaryCareDoctorItemList() {
        items.clear();
    }

    /**
     * Appends to the held list; the adapter is not notified.
     */
    public void addPrimaryCareDoctorItemList(List<PrimaryCareDoctorItem> doctorItems) {
        if (doctorItems != null) items.addAll(doctorItems);
    }
}
