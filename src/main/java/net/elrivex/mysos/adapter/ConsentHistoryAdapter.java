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

import net.elrivex.mysos.R;
import net.elrivex.mysos.barcode.ServiceType;
import android.text.TextUtils;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

/**
 * Adapter class for the Consent history list
 */
public class ConsentHistoryAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ConsentHistoryEventListener listener;
    private ArrayList<ConnectServiceDataItem> items;

    public static final int ITEM = 1;

    public static interface ConsentHistoryEventListener {
        void onRecyclerViewClicked(View view, int position, ConnectServiceDataItem item);
    }

    public int indexOf(ConnectServiceDataItem item) { return items.indexOf(item); }

    /**
     * The held list is replaced only when one is already held; with a null list the call is
     * ignored. No change is notified, so the caller must refresh the view.
     */
    public void addConsentHistoryItemList(ArrayList<ConnectServiceDataItem> items){
        if(this.items != null){
            this.items = items;
        }
    }

    public ArrayList<ConnectServiceDataItem> getConsentHistoryItems(){
        return items;
    }

    /**
     * The list is cleared in place. Because the constructor keeps the caller's reference, that
     * list is emptied too. No change is notified here.
     */
    public void clearConnectServiceDataItemList() {
        if(this.items != null){
            this.items.clear();
        }
    }

    /**
     * Adapter constructor
     */
    public ConsentHistoryAdapter(final Context context,ConsentHistoryEventListener listener,ArrayList<ConnectServiceDataItem> items)
    {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }



    /**
     * This method inflates the consent history item layout and returns the
     * corresponding ViewHolder instance.
     *
     * @param parent The ViewGroup into which the new View is added after it is bound to an adapter
     *               position
     * @param viewType The view type of the new View
     * @return A new ViewHolder that holds the inflated View
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consent_history_item, parent, false);
        viewHolder = new MySOSViewHolder(view);
        return viewHolder;
    }

    /**
     * Method to set the values for the recycler view
     * @param holder The ViewHolder for the view represented by this recycler view
     * @param position The position of the view in the adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only items whose view type is ITEM are bound. Any other type still gets the consent row
        // layout from onCreateViewHolder but stays unbound.
        if (getItemViewType(position) == ITEM) { // Type Item
            ConnectServiceDataItem item = items.get(position);
            // Bind the data item for this Item view (variable id 10 in the generated binding)

            MySOSViewHolder consentHistoryViewHolder = (MySOSViewHolder) holder;
            consentHistoryViewHolder.getBinding().setVariable(10, item);
            consentHistoryViewHolder.getBinding().executePendingBindings();

            TextView cooperationType = holder.itemView.findViewById(R.id.cooperationType);

            if (ServiceType.CLINIC_REGISTRATION.getServiceType().equals(item.getType())) {
                cooperationType.setText(this.context.getString(R.string.MedicalInstitution_type_0));
            } else if (ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(item.getType())) {
                cooperationType.setText(this.context.getString(R.string.MedicalInstitution_type_1));
            } else if (ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(item.getType())) {
                cooperationType.setText(this.context.getString(R.string.MedicalInstitution_type_2));
            }

            ImageView consentArrow = (ImageView) holder.itemView.findViewById(R.id.consentArrow);
            // The arrow is hidden first because holders are reused. It is shown again only for
            // items with content agreement text.
            consentArrow.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);

            if (!TextUtils.isEmpty(item.getContentAgreement())) {
                consentArrow.setVisibility(View.VISIBLE);
                // The listener reports the position captured at bind time.
                holder.itemView.setOnClickListener(view -> {
                    listener.onRecyclerViewClicked(view, position, item);
                });
            }

            holder.itemView.setBackgroundColor(Color.WHITE);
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
        // This returns the RecyclerView default, NO_ID, so no stable ids are provided.
        return super.getItemId(position);
    }

    /**
     * Method to get the view type of the item at the specified position
     * @param position The position to query
     * @return The fixed view type integer of the item at the specified position
     */
    @Override
    public int getItemViewType(int position) {
        // Each item supplies its own view type. A null list throws here and in getItemCount.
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
