package net.elrivex.mysos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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
import net.elrivex.mysos.viewholder.PictureInfoItem;

/**
 * Picture records (own images or shared information): the date, category and hospital of each,
 * and a footer row. Each PictureInfoItem reports its own view type, ITEM or FOOTER.
 */
public class PictureInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SharedInfoEventListener {
        void onRecyclerViewClicked(View view, int position, PictureInfoItem item);
    }

    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private final Context context;
    private final SharedInfoEventListener listener;
    private final List<PictureInfoItem> items;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * The footer height comes from MyKarteActivity when it is the host.
     */
    public PictureInfoListAdapter(Context context, SharedInfoEventListener listener, List<PictureInfoItem> items) {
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
        int layoutId = viewType == ITEM ? R.layout.picture_info_item_view : R.layout.recycler_view_footer_item_view;
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PictureInfoItem item = items.get(position);
        if (item.getViewType() != ITEM) {
            holder.itemView.setMinimumHeight(fabSpaceHeight);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        View row = holder.itemView;
        // The date is kept as epoch text.
        ((TextView) row.findViewById(R.id.pictureInfoDate)).setText(DialysisListAdapter.formatEpochDate(context, item.getSharingDate()));
        ((TextView) row.findViewById(R.id.pictureInfoCategory)).setText(item.getCategory());
        // Hospital and department are joined by a full-width space only when both are present.
        StringBuilder hospital = new StringBuilder();
        if (!TextUtils.isEmpty(item.getHospitalName())) hospital.append(item.getHospitalName());
        if (!TextUtils.isEmpty(item.getDepartment())) {
            if (hospital.length() > 0) hospital.append("　");
            hospital.append(item.getDepartment());
        }
        ((TextView) row.findViewById(R.id.pictureInfoHospital)).setText(hospital);
        // Details open read only on the lock screen, so rows stay tappable there too.
        row.setOnClickListener(v -> listener.onRecyclerViewClicked(v, holder.getAdapterPosition(), item));
        row.findViewById(R.id.consentArrow).setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<PictureInfoItem> getSharedInfoItems() {
        return items;
    }

    /**
     * Empties the held list in place; the adapter is not notified.
     */
    public void clearSharedInfoList() {
        items.clear();
    }

    /**
     * Appends to the held list; the adapter is not notified.
     */
    public void addSharedInfoList(List<PictureInfoItem> pictureInfoItems) {
        if (pictureInfoItems != null) items.addAll(pictureInfoItems);
    }
}
