/*
 * Shows the user's saved contacts in a vertical list, built by a background task that reads
 * contact ids from the app database and checks each one against the device address book. Ids that
 * are gone are deleted from the database unless they match the tenant entry. That entry is kept in
 * preferences and is always placed first. The floating button opens the system contact picker; the
 * picked id waits until onResume, which opens a relation dialog whose callback saves the relation
 * and reloads the list. Tapping a row opens the detail screen, and lastConnectedID lets its update
 * or delete result be applied to that one row.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.MyContactAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MyContactRelationDialogFragment;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.viewholder.MyContactItem;

/**
 * マイ連絡先リストアクティビティ
 */
public class MyContactActivity extends BaseFragmentActivity implements View.OnClickListener, MyContactRelationDialogFragment.MyContactRelationDialogFragmentCallback, MyContactAdapter.MyContactEventListener {

    // 電話帳 -> 連絡先選択
    private static final int REQUEST_CONTACT = 1;
    // 電話帳 -> 連絡先詳細
    private static final int START_TEL_EMAIL_ACTIVITY = 121;

    /**
     * Extra keys sent to the detail screen; SEND_ZOKUGARA and SEND_AUTO_SMS are also read back
     * from its result intent in onActivityResult.
     */
    public static final String SEND_NAME = "SEND_NAME";
    public static final String SEND_ZOKUGARA = "SEND_ZOKUGARA";
    public static final String SEND_TEL_LIST = "SEND_TEL_LIST";
    public static final String SEND_EMAIL_LIST = "SEND_EMAIL_LIST";
    public static final String SEND_AUTO_SMS = "SEND_AUTO_SMS";
    public static final String SEND_AUTO_SMS_CT = "SEND_AUTO_SMS_CT";
    public static final String SEND_TENANT_FLAG = "SEND_TENANT_FLAG";
    public static final String SEND_CONTACT_ID = "SEND_CONTACT_ID";
    /**
     * Used only to find a dialog left over after the activity is restored, so it can be dismissed.
     */
    private static final String TAG_SMS = "TAG_SMS";

    // 連続タップ防止間隔
    private static final long EXECUTABLE_INTERVAL = 2000;
    // 電話帳アイテム取得タスク実行間隔
    private static final long TASK_INTERVAL = 500;
    /**
     * Set from the picker result and read in onResume, which clears it back to null so the
     * relation dialog opens once per pick.
     */
    private Long contactId;
    /**
     * Id of the row last opened in the detail screen; onActivityResult uses it for both the
     * database call and the row lookup, so it must be set before that screen starts.
     */
    private long lastConnectedID= 0;

    /**
     * Always holds a MyContactAdapter, which is why the code casts it wherever it needs the list
     * methods.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private MySosDb mySosDb;

    private static final String TAG_RELATION = "TAG_RELATION";
    /**
     * Bundle key for the picked contact id, written in onResume and read back in onReletionClick.
     */
    private static final String KEY_CONTACT_ID = "KEY_CONTACT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycontact_list_view);
        // 復元時に残っているダイアログを閉じる
        if (savedInstanceState != null) {
            // fm is inherited; the lookup returns null when no dialog with that tag survived, and
            // then nothing is dismissed.
            DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(TAG_SMS);
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
        }
        // DBインスタンス生成
        mySosDb = getMySosDb();
        // コントロールセットアップ
        setupLayout();
    }

    /**
     * Builds the views, then loads data only if both permissions are already granted. On a first
     * run it requests them instead, and onRequestPermissionsResult calls this whole method again,
     * which rebuilds the views with a new empty adapter.
     */
    private void setupLayout() {
        // ヘッダ部タイトルテキスト
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.ConTitle);
        // 戻るボタン
        View imgBack = this.findViewById(R.id.img_back);
        imgBack.setOnClickListener((v) -> {
            this.finish();
        });
        // ProgressBar を表示
        showProgress("");
        //RecyclerViewへ表示データ格納
        adapter = new MyContactAdapter(this, new ArrayList<>(), false);

        // RecyclerView 生成
        recyclerView = (RecyclerView) findViewById(R.id.myContactList);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // RecyclerView側で要素の縦サイズを変更しない場合
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound so they are not rebound when scrolled back into
        // view.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // アダプターセット
        recyclerView.swapAdapter(adapter, true);
        final CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.floating_action_button_layout);
        // The floating button area is used only when this activity has no parent activity; when it
        // is embedded, the area is hidden and the button gets no click listener.
        if(getParent() == null) {
            // Waits for the first layout pass so the layout's real height is known, gives it to
            // the adapter as spacing, redraws, then removes itself so it runs only once.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ((MyContactAdapter) adapter).setFabSpaceHeight(layout.getHeight());
                    adapter.notifyDataSetChanged();
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }

        final FloatingActionButton button = (FloatingActionButton) findViewById(R.id.floating_action_button);
        if(getParent() == null) {
            button.setOnClickListener(this);
        }
        // Both permissions are needed together; the request uses code 0, the value
        // onRequestPermissionsResult checks.
        if(checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            getContactData();
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Results follow the order of the requested array: index 0 is READ_CONTACTS and index
            // 1 is CALL_PHONE. If either is denied, the activity finishes.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                setupLayout();
            } else {
                finish();
            }
        }
    }

    /**
     * @category openAddAdress
     * 電話帳アプリを開き、外部アプリ起動フラグをセットする。
     */
    private void openAddAdress() {
        // Checks that some app can handle the pick before launching; if none can, only a toast is
        // shown and the flag is left unset.
        Intent openIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (openIntent.resolveActivity(this.getPackageManager()) == null) {
            Toast.makeText(this, R.string.noApplications, Toast.LENGTH_SHORT).show();
        } else {
            // The flag is set only when the picker is really launched.
            PreferenceUtil.setOpeningExternalAppFlag(this, true);
            startActivityForResult(openIntent, REQUEST_CONTACT);
        }
    }

    /**
     * RecyclerView へ アイテムのデータ更新
     * @param item[MyContactItem] データ更新する
     */
    public void updateToRecyclerView(MyContactItem item) {
        if (null != adapter) {
            // indexOf gives -1 when the item is not in the list; then no row is refreshed.
            int itemIndex = ((MyContactAdapter) adapter).indexOf(item);
            if (-1 != itemIndex) {
                // The item is passed as the payload for this rebind of its one row.
                adapter.notifyItemRangeChanged(itemIndex, 1, item);
            }
        }
    }

    /**
     * RecyclerView へ アイテムのデータ削除
     * @param item[MyContactItem] データ削除する
     */
    public void deleteFromRecyclerView(MyContactItem item) {
        if (null != adapter) {
            // The index is taken before removal so notifyItemRemoved gets the row's old position,
            // and it is sent only if remove actually found the item.
            int itemIndex = ((MyContactAdapter) adapter).indexOf(item);
            if (-1 != itemIndex) {
                if (((MyContactAdapter) adapter).getMyContactItems().remove(item)) {
                    adapter.notifyItemRemoved(itemIndex);
                }
            }
        }
    }
    /**
     *  @category getContactData
     *  電話帳データ取得処理
     */
    private void getContactData() {
        // AsyncTask<, , ArrayList<MyContactItem>> データ取得
        new Handler(Looper.getMainLooper()).postDelayed(() -> new GetContactAsyncTask().execute(), TASK_INTERVAL);
    }

    /**
     * Plain string compare; for example, a stored tenant id of "0" matches contact id 0 passed as
     * "0".
     */
    private boolean isTenantInfo(final String myContactId) {
        return PreferenceUtil.getTenantPhoneBookId(this).equals(myContactId);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case START_TEL_EMAIL_ACTIVITY:
                // On update, the new relation and auto-SMS flag are written to the database first.
                // The same values are then copied into the in-memory item, and only its row is
                // rebound, without a full reload.
                if (resultCode == MyContastTelEmailActivity.RET_UPDATE) {
                    String valZokugara = intent.getExtras().getString(SEND_ZOKUGARA);
                    mySosDb.updateContact(lastConnectedID, valZokugara);

                    boolean isSendAutoSMS = intent.getExtras().getBoolean(SEND_AUTO_SMS);
                    mySosDb.updateContactChecked(lastConnectedID, isSendAutoSMS);

                    final MyContactItem changeItem = ((MyContactAdapter) adapter).getMyContactItem(lastConnectedID);
                    changeItem.setRelationId(valZokugara);
                    // The stored relation id is turned into display text through Common.getString.
                    changeItem.setRelationStr(Common.getString( valZokugara, this));
                    changeItem.setSendSwitch(isSendAutoSMS);
                    updateToRecyclerView(changeItem);
                } else if(resultCode == MyContastTelEmailActivity.RET_DELETE) {
                    // The database row is deleted first, then the list item with the same id is
                    // found and its row removed.
                    mySosDb.deleteContact(lastConnectedID);
                    deleteFromRecyclerView(((MyContactAdapter) adapter).getMyContactItem(lastConnectedID));
                }
                break;
            case REQUEST_CONTACT:
                // Only the picked contact's _ID is read here; the relation dialog for it is opened
                // later in onResume.
                if (resultCode == Activity.RESULT_OK) {
                    ContentResolver contentResolver = getContentResolver();
                    Uri data = intent.getData();
                    Cursor currentCursor = null;
                    try {
                        currentCursor = contentResolver.query(data, null, null, null, null);
                        if (currentCursor.moveToFirst()) {
                            contactId = currentCursor.getLong(currentCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even if reading the
                        // row throws.
                        if (currentCursor != null)
                            currentCursor.close();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.floating_action_button:
                // Disables the button for EXECUTABLE_INTERVAL (2000 ms) to block double taps, then
                // re-enables it and attaches this listener again.
                v.setEnabled(false);
                Common.sendTrackingEvent(MyContactActivity.this, Constants.TRACKING_NAME.MY_CONTACT_CAT_STR, "", Constants.TRACKING_NAME.MY_CONTACT_ADD_LAB_STR);
                openAddAdress();
                new Handler(Looper.myLooper()).postDelayed(() -> {
                    v.setEnabled(true);
                    v.setOnClickListener(MyContactActivity.this);
                }, EXECUTABLE_INTERVAL);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-null only after the picker has returned a contact.
        if (contactId != null) {
            Bundle args = new Bundle();
            args.putLong(KEY_CONTACT_ID, contactId);
            showDialogFragment(MyContactRelationDialogFragment.getInstance(args), TAG_RELATION);
            contactId = null;
        }
        // When MySosLifecycleHandler.isApplicationActiveBack() returns true, the list is fetched
        // again.
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            getContactData();
        }
    }

    @Override
    public void onReletionClick(String result, Bundle args) {
        // The id is the one onResume put into the dialog arguments. The relation is saved for it
        // and the whole list is reloaded rather than one row updated.
        long contactId = args.getLong(KEY_CONTACT_ID);
        mySosDb.updateContact(contactId, result);
        getContactData();
    }

//----------------------Recycler System---------------------------//

    @Override
    public void onRecyclerViewClicked(View v, int position, MyContactItem item) {
        Intent intent = new Intent(getApplication(), MyContastTelEmailActivity.class);
        // For the tenant row, the name sent is the one in preferences, not the item's own name.
        if (PreferenceUtil.getTenantPhoneBookId(this).equals(String.valueOf(item.getContactid()))) {
            intent.putExtra(SEND_NAME, PreferenceUtil.getTenantName(this));
        } else {
            intent.putExtra(SEND_NAME, item.getName());
        }
        intent.putExtra(SEND_ZOKUGARA, item.getRelationId());
        // Phone and email lists are sent as String arrays.
        intent.putExtra(SEND_TEL_LIST, item.getPhoneNumberList().toArray(new String[0]));
        intent.putExtra(SEND_EMAIL_LIST, item.getEmailList().toArray(new String[0]));
        intent.putExtra(SEND_AUTO_SMS, item.isSendSwitch());
        intent.putExtra(SEND_TENANT_FLAG, item.isTenantFlag());
        // 自動＆手動送信ともに１に設定
        intent.putExtra(SEND_AUTO_SMS_CT, 1);
        intent.putExtra(SEND_CONTACT_ID, item.getContactid());
        // Recorded before launch so the result can be matched to this row.
        lastConnectedID = item.getContactid();
        startActivityForResult(intent, START_TEL_EMAIL_ACTIVITY);
    }

    @Override
    public void onSwitchButtonClicked(MyContactItem item, boolean checked) {
        Common.sendTrackingEvent(MyContactActivity.this, Constants.TRACKING_NAME.MY_CONTACT_CAT_STR, "", Constants.TRACKING_NAME.MY_CONTACT_AUTO_SMS_LAB_STR);
        // Writes the switch state straight to the database; the in-memory item is not changed
        // here.
        mySosDb.updateContactChecked(item.getContactid(), checked);
    }

    /**
     * doInBackground runs off the main thread and onPostExecute runs on it. getContactData starts
     * the task on the main looper after TASK_INTERVAL (500 ms).
     */
    private class GetContactAsyncTask extends AsyncTask<Void, Void, ArrayList<MyContactItem>> {
        @Override
        protected ArrayList<MyContactItem> doInBackground(Void... params) {

            // テナント情報がきていたら
            if(!TextUtils.isEmpty(PreferenceUtil.getTenantName(MyContactActivity.this))) {
                // テナントの電話帳IDを取得
                String strPhoneLoginId = PreferenceUtil.getTenantPhoneBookId(MyContactActivity.this);
                // With a tenant name but no address-book id, "0" (BigDecimal.ZERO as text) is
                // stored as the tenant id and database contact 0 gets an empty relation. A
                // database row with id 0 is then kept as the tenant row whenever it fails the
                // address-book check.
                if (TextUtils.isEmpty(strPhoneLoginId)) {
                    // 電話帳に追加済ではないので無効の電話帳IDとする
                    String df = String.valueOf(BigDecimal.ZERO);
                    mySosDb.updateContact(Long.valueOf(df), "");
                    PreferenceUtil.setTenantPhoneBookId(MyContactActivity.this, df);
                } else {
                    // 電話帳に追加済の場合は、テナント情報を削除する
                    if (mySosDb.isContactListData(MyContactActivity.this, Long.valueOf(strPhoneLoginId))) {
                        mySosDb.deleteTenantContent(MyContactActivity.this, strPhoneLoginId);
                    }
                }
            }

            // RecyclerView のAdapterへ渡すリスト
            ArrayList<MyContactItem> myContactItems = new ArrayList<>();
            // 電話帳登録者ID取得
            Cursor cursor = mySosDb.getContactCursor();
            // A null or empty cursor gives an empty list, and then no trailing item is added.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    // mysos DBの電話帳登録のユーザーIDで、氏名を取得する
                    long id = cursor.getLong(cursor.getColumnIndex("contactid"));
                    // Each database id takes one of three paths: found in the address book, it
                    // becomes a normal row; else if it equals the tenant id, it becomes the tenant
                    // row; otherwise its database row is deleted.
                    if(mySosDb.isContactListData(MyContactActivity.this, id)) {
                        String strName = mySosDb.getContactDispName(MyContactActivity.this, id);
                        MyContactItem myContactItem = new MyContactItem();
                        myContactItem.setViewType(0);
                        myContactItem.setContactid(id);
                        String relation = cursor.getString(cursor.getColumnIndex("type"));
                        myContactItem.setRelationId(relation);
                        myContactItem.setRelationStr(Common.getString(relation, MyContactActivity.this));
                        long checked = cursor.getLong(cursor.getColumnIndex("checked"));
                        // Only a stored value of 1 turns the switch on; any other value leaves it
                        // off.
                        myContactItem.setSendSwitch(checked == 1);
                        myContactItem.setName(strName);
                        myContactItem.setPhoneNumberList(mySosDb.getContactPhoneData(MyContactActivity.this, id));
                        myContactItem.setEmailList(mySosDb.getContactEmailData(MyContactActivity.this, id));
                        myContactItem.setTenantFlag(false);
                        myContactItems.add(myContactItem);
                    } else if (isTenantInfo(String.valueOf(id))) {
                        MyContactItem myContactItem = new MyContactItem();
                        myContactItem.setViewType(0);
                        myContactItem.setContactid(id);
                        String relation = cursor.getString(cursor.getColumnIndex("type"));
                        myContactItem.setRelationId(relation);
                        myContactItem.setRelationStr(Common.getString(relation, MyContactActivity.this));
                        long checked = cursor.getLong(cursor.getColumnIndex("checked"));
                        myContactItem.setSendSwitch(checked == 1);
                        final String strName = PreferenceUtil.getTenantName(MyContactActivity.this);
                        myContactItem.setName(strName);
                        List<String> phoneList = new ArrayList<>();
                        // The tenant row has exactly one phone entry, read from preferences, and
                        // no email addresses.
                        phoneList.add(PreferenceUtil.getTenantEmergencyContact(MyContactActivity.this));
                        myContactItem.setPhoneNumberList(phoneList);
                        myContactItem.setEmailList(Collections.emptyList());
                        myContactItem.setTenantFlag(true);
                        // Inserting at index 0 puts the tenant row first whatever the cursor
                        // order.
                        myContactItems.add(0, myContactItem);
                    } else {
                        mySosDb.deleteContact(id);
                    }
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }

            // When at least one contact exists, one item of view type 1, with no contact data, is
            // appended after all contacts, so it is always the last row.
            if( myContactItems.size() > 0 ) {
                MyContactItem offsetItem = new MyContactItem();
                offsetItem.setViewType(1);
                myContactItems.add(offsetItem);
            }
            return myContactItems;
        }

        @Override
        protected void onPostExecute(ArrayList<MyContactItem> items) {
            // Runs on the main thread, so the progress view can be closed and the adapter changed
            // here.
            dismissProgress();
            ((MyContactAdapter) adapter).addMyContactItemList(items);
            adapter.notifyDataSetChanged();
        }
    }

}
