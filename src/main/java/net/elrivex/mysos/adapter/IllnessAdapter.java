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
import net.elrivex.mysos.viewholder.IllnessItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

/**
 * Illnesses grouped by genre. Each IllnessItem reports its own view type: HEADER (the genre
 * title), ITEM (one illness) or FOOTER (space for the floating button).
 */
public class IllnessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SicknessEventListener {
        void onRecyclerViewClicked(View view, int position, IllnessItem item);
    }

    public static final int HEADER = 0;
    public static final int ITEM = 1;
    public static final int FOOTER = 2;

    private final Context context;
    private final SicknessEventListener listener;
    private final List<IllnessItem> items;
    private boolean isLockScreenExecFlg;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * Footer height and the lock flag come from MyKarteActivity when it is the host.
     */
    public IllnessAdapter(Context context, SicknessEventListener listener, List<IllnessItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        if (context instanceof MyKarteActivity) {
            fabSpaceHeight = ((MyKarteActivity) context).getFabSpaceHeight();
            isLockScreenExecFlg = MyKarteActivity.isLockScreenExecFlg;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == HEADER ? R.layout.recycler_view_header_item_view
                : viewType == ITEM ? R.layout.illness_item_view : R.layout.recycler_view_footer_item_view;
        return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final IllnessItem item = items.get(position);
        switch (item.getViewType()) {
            case HEADER:
                String[] titles = context.getResources().getStringArray(R.array.illness_genre_titles);
                ((TextView) holder.itemView.findViewById(R.id.headerTitle))
                        .setText(item.getGenre() >= 0 && item.getGenre() < titles.length ? titles[item.getGenre()] : "");
                break;
            case ITEM:
                MySOSViewHolder mySOSViewHolder = (MySOSViewHolder) holder;
                // Variable id 13 is "illness" in the generated binding.
                mySOSViewHolder.getBinding().setVariable(13, item);
                mySOSViewHolder.getBinding().executePendingBindings();
                // On the lock screen rows are read only: no listener, no arrow.
                if (isLockScreenExecFlg) {
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.findViewById(R.id.consentArrow).setVisibility(View.GONE);
                } else {
                    holder.itemView.setOnClickListener(v -> listener.onRecyclerViewClicked(v, holder.getAdapterPosition(), item));
                    holder.itemView.findViewById(R.id.consentArrow).setVisibility(View.VISIBLE);
                }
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
    public void clearSicknessItemList() {
        items.clear();
    }

    /**
     * Appends to the held list; the adapter is not notified.
     */
    public void addIllnessItemList(List<IllnessItem> illnessItems) {
        if (illnessItems != null) items.addAll(illnessItems);
    }
}
