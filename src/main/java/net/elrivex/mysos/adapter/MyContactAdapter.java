/*
 * Binds a list of contact rows and footer rows to a RecyclerView, taking each row's layout from
 * the item's own view type. A contact row shows an SMS notification switch only when the adapter
 * was built with bSmsBtn true and the contact has at least one phone number. A footer row is a
 * blank spacer whose minimum height is fabSpaceHeight. Row taps and user-made switch changes go to
 * the MyContactEventListener given to the constructor, and a switch change updates the item's send
 * flag before the listener is called.
 */
package net.elrivex.mysos.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MyContactItem;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

public class MyContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ITEM    = 0;    // アイテム画面のタイプ
    public static final int FOOTER  = 1;    // フッター画面のタイプ

    private MyContactEventListener listener;
    private ArrayList<MyContactItem> myContactItems;
    private boolean bSmsBtn;
    /**
     * One flag is shared by every row: a touch on any switch sets it, and the next checked-change
     * clears it, so only toggles that follow a touch reach the listener.
     */
    private Boolean isTouched = false;  // ユーザーのタッチによる変更か
    private int fabSpaceHeight;    // フローティングアクションボタン部分のスペースを確保

    //-- SMSボタンの表示/非表示を制御する。
    public MyContactAdapter(MyContactEventListener listener, ArrayList<MyContactItem> myContactItems, boolean bSmsBtn){
       this.listener = listener;
       this.myContactItems = myContactItems;
       this.bSmsBtn = bSmsBtn;
    }

    public int getFabSpaceHeight() {
        return fabSpaceHeight;
    }

    /**
     * The height is read when a footer is bound, so footers already on screen keep their old
     * height until they are bound again.
     */
    public void setFabSpaceHeight(int height) {
        fabSpaceHeight = height;
    }

    // Viewタイプ指定
    @Override
    public int getItemViewType(int position) {
        // Each item carries its own view type, which has to be ITEM or FOOTER for
        // onCreateViewHolder to pick a layout.
        return myContactItems.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Only ITEM and FOOTER map to a layout resource, and both layouts are wrapped in the same
        // MySOSViewHolder class.
        int resID = 0;
        switch (i) {
            case ITEM:
                resID = R.layout.mycontact_item;
                break;
            case FOOTER:
                resID = R.layout.mycontact_footer_item;
                break;
        }
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(resID, viewGroup, false);
        // create ViewHolder
        return new MySOSViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        switch (type) {
            case FOOTER:    // footer
                // The footer is empty space below the list: its height comes from fabSpaceHeight,
                // it has no background, and its divider is hidden.
                holder.itemView.setMinimumHeight(getFabSpaceHeight());
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                View divider = holder.itemView.findViewById(R.id.divider);
                divider.setVisibility(View.INVISIBLE);
                break;
            case ITEM:      // item
                final MyContactItem conItem = myContactItems.get(position);
                MySOSViewHolder vh = (MySOSViewHolder) holder;
                // データバインディング変数にアイテムをセット
                vh.getBinding().setVariable(17, conItem);
                vh.getBinding().executePendingBindings();

                //-- SMSボタンの表示/非表示をするためのレイアウトを取得する。
                LinearLayout sms_btn_layout = (LinearLayout)holder.itemView.findViewById(R.id.sendSmsLayout);
                //-- SMSボタン表示有り、電話番号がある場合に通知のスイッチを表示する。
                if( bSmsBtn && conItem.getPhoneNumberList().size() > 0 ){
                    sms_btn_layout.setVisibility(View.VISIBLE);
                    SwitchButton sendSms = (SwitchButton) sms_btn_layout.findViewById(R.id.sendSmsSw);
                    // 設定に応じて通知スイッチON/OFFを表示する。
                    sendSms.setOnCheckedChangeListener(null);
                    sendSms.setChecked( conItem.isSendSwitch() );
                    sendSms.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent ev) {
                            isTouched = true;
                            return false;
                        }
                    });
                    sendSms.setOnCheckedChangeListener((view, isChecked) -> {
                        // A change with no touch before it, such as one made from code, is
                        // ignored, and resetting the flag lets one touch allow exactly one change.
                        if (!isTouched) {
                            return;
                        }
                        isTouched = false;
                        conItem.setSendSwitch(isChecked);
                        listener.onSwitchButtonClicked(conItem, isChecked);
                    });
                }else{
                    // INVISIBLE rather than GONE keeps the switch's space in the row, so rows with
                    // and without a switch line up.
                    sms_btn_layout.setVisibility(View.INVISIBLE);
                }

                holder.itemView.setOnClickListener(view -> {
                    // position is the value captured when this row was bound.
                    listener.onRecyclerViewClicked(view, position, conItem);
                });
                // An item row gets a white background and a visible divider, the reverse of the
                // footer's settings.
                holder.itemView.setBackgroundColor(Color.WHITE);
                View div = holder.itemView.findViewById(R.id.divider);
                div.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


    @Override
    public int getItemCount() {
        return myContactItems.size();
    }

    public int indexOf(MyContactItem item) {
        return myContactItems.indexOf(item);
    }

    /**
     * The list reference is replaced, not appended to, and no notify call is made here, so the
     * caller has to refresh the view.
     */
    public void addMyContactItemList(ArrayList<MyContactItem> mycontactItems) {
        if (myContactItems != null) {
            myContactItems = mycontactItems;
        }
    }

    public  ArrayList<MyContactItem> getMyContactItems() {
        return  myContactItems;
    }

    public  MyContactItem getMyContactItem(long contact_id) {
        // When no item has a matching contact id, a new empty MyContactItem is returned instead of
        // null; when several match, the first one wins.
        MyContactItem ret_item = new MyContactItem();
        for (MyContactItem item: myContactItems) {
            if (item.getContactid().equals(contact_id)) {
                ret_item = item;
                break;
            }
        }
        return ret_item;
    }


    /**
     * The screen hosting the list implements this to receive row taps and switch changes made by
     * the user.
     */
    public interface MyContactEventListener {
        void onRecyclerViewClicked(View v, int position, MyContactItem item);
        void onSwitchButtonClicked(MyContactItem item, boolean isOn);
    }
}
