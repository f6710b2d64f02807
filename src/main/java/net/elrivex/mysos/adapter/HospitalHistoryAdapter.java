/*
 * Binds a RecyclerView of hospital visits in which each HospitalItem declares its own view type.
 * ITEM rows show a formatted date and the hospital with department; FOOTER rows are blank spacers
 * of fabSpaceHeight. Both types inflate into MySOSViewHolder, and ITEM rows also push their item
 * into data binding before their fields are set by hand. Footer height and whether rows take
 * clicks are read from MyKarteActivity at construction, and clicks reach the
 * HospitalHistoryEventListener with the bound position and item. The caller's list is held by
 * reference, and no notify method is called here.
 */
package net.elrivex.mysos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.constants.Constants;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.HospitalItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

public class HospitalHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row taps with the clicked view, the adapter position at bind time, and the item
     * itself.
     */
    public interface HospitalHistoryEventListener {
        void onRecyclerViewClicked(View v, int position, HospitalItem hospitalItem);
    }

    /**
     * These values must match what HospitalItem.getViewType returns, since that drives both layout
     * choice and binding.
     */
    public static final int ITEM = 1;
    public static final int FOOTER = 2;
    private Context context;
    private HospitalHistoryEventListener listener;
    private List<HospitalItem> items;

    /**
     * When true, ITEM rows get no click listener and their arrow is hidden.
     */
    private boolean isLockScreenExecFlg;
    // FAB分のスペースを追加
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;

    /**
     * Footer height and the lock flag are read from MyKarteActivity only once, here. Other hosts
     * keep FB_SPACE_HEIGHT_DEFAULT and false. The context must be an Activity for the cast.
     */
    public HospitalHistoryAdapter(Context context, HospitalHistoryEventListener listener, List<HospitalItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        Activity activity = (Activity) context;
        if(activity!=null && (activity instanceof MyKarteActivity)) {
            final MyKarteActivity myKarteActivity = (MyKarteActivity)activity;
            fabSpaceHeight = myKarteActivity.getFabSpaceHeight();
            isLockScreenExecFlg = MyKarteActivity.isLockScreenExecFlg;

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewTypes) {
	    // Only ITEM and FOOTER map to a layout; layoutId keeps 0 for any other value.
	    int layoutId = 0;
	    switch (viewTypes) {

            case ITEM:
                layoutId = R.layout.hospital_history_item_view;
                break;
            case FOOTER:
                layoutId = R.layout.recycler_view_footer_item_view;
                break;
        }

	    return new MySOSViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type is read again from the item so the branch matches the holder created for
        // it.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM:
                final HospitalItem item = items.get(position);

	            MySOSViewHolder mysosViewHolder = (MySOSViewHolder)holder;
	            // The item is passed to the binding under variable id 12, and
	            // executePendingBindings applies it now instead of on the next frame.
	            mysosViewHolder.getBinding().setVariable(12, item);
	            mysosViewHolder.getBinding().executePendingBindings();

	            // 日付
            	String sHospitalDate = item.getHospitalDate();

            	if (!TextUtils.isEmpty(sHospitalDate)) {
		            // parseLong throws NumberFormatException on non-digit text. Values up to
		            // 2147500000 are taken as seconds: 1600000000 becomes 1600000000000 ms, while
		            // 1600000000000 is already above the limit and is used as is.
		            long hospitalDateLong = Long.parseLong(sHospitalDate);
		            // sec?
		            if (hospitalDateLong <= 2147500000L) {
			            // sec to msec
			            hospitalDateLong *= 1000;
		            }

		            // The millisecond date is turned into an API date string, then formatted with
		            // the pattern "yyyy/MM/dd".
		            sHospitalDate = Util.getFormattedDate(context, Common.toApiDateString(new Date(hospitalDateLong)), "yyyy/MM/dd");
	            }

	            ((android.widget.TextView)holder.itemView.findViewById(R.id.hospitalDate)).setText(sHospitalDate);

                // 医療機関と診療科
                final String strHospital = item.getHospital();
                final String strDoctor = item.getDepartment();

                // Hospital and department are joined with a full-width space. One empty part
                // leaves just the other, and both empty leaves an empty string.
                StringBuilder fullName = new StringBuilder();

                if (!TextUtils.isEmpty(strHospital)) {
                    fullName.append(strHospital);
                }

                if (!TextUtils.isEmpty(strDoctor)){
                    // The separator is added only when a hospital name precedes it.
                    if (!TextUtils.isEmpty(fullName.toString())) fullName.append("　");
                    fullName.append(strDoctor);
                }


	            ((android.widget.TextView)holder.itemView.findViewById(R.id.departmentAndDoctorName)).setText(fullName.toString());
	            if (isLockScreenExecFlg) {
		            ((ImageView)holder.itemView.findViewById(R.id.consentArrow)).setVisibility(View.GONE);
	            } else {
		            // The lambda captures the position and item at bind time.
		            holder.itemView.setOnClickListener(v -> {
		            	listener.onRecyclerViewClicked(v, position, item);
		            });
		            ((ImageView)holder.itemView.findViewById(R.id.consentArrow)).setVisibility(View.VISIBLE);
	            }
	            // Background and divider are set on each bind so a reused ITEM holder always shows
	            // white with a visible divider.
	            holder.itemView.findViewById(R.id.prescriptionLayout).setBackgroundColor(Color.WHITE);
	            holder.itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                break;
            case FOOTER:
	            // The footer only reserves space: minimum height fabSpaceHeight, transparent
	            // background, and an INVISIBLE divider that still takes up its room.
	            holder.itemView.setMinimumHeight(fabSpaceHeight);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
	            holder.itemView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);

                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the default implementation; no stable ids are set here.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The list must be non-null and the position in range, as every item supplies its own
        // type.
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(HospitalItem item) {
        return items.indexOf(item);
    }

    /**
     * Replaces the held reference only when the current list is non-null; the new list is not
     * copied and no change is notified.
     */
    public void addHospitalItemList(List<HospitalItem> items) {
        if (this.items != null) {
            this.items = items;
        }
    }

    public List<HospitalItem> getHospitalItems() {
        return items;
    }

    /**
     * Clears the held list in place, so the caller's list object is emptied too.
     */
    public void clearHospitalItemList() {
        if (items != null) {
            items.clear();
        }
    }

}
