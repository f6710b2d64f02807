/*
 * Shows the consent history returned by GetConnectServiceApi, with one row per connect service
 * entry of each family record, in a RecyclerView backed by ConsentHistoryAdapter. onCreate sets up
 * the list with an empty adapter and starts the API call only if the network is up. The success
 * callback clears and refills the rows, then toggles the empty-state text. Tapping a row opens
 * ConsentStatementWebActivity with that row's item, its consent button switched off. When offline,
 * a non-cancelable alert finishes the activity once it is confirmed, both at start and on return
 * to the foreground.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.ConsentHistoryAdapter;
import net.elrivex.mysos.dialog.APIResultDialogFragment;
import net.elrivex.mysos.network.api.GetConnectServiceApi;
import net.elrivex.mysos.network.data.FamilyConnectServiceData;
import net.elrivex.mysos.network.data.GetConnectServiceData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;

import org.json.JSONObject;

public class ConsentHistoryListActivity extends BaseFragmentActivity
        implements
        ConsentHistoryAdapter.ConsentHistoryEventListener, GetConnectServiceApi.GetConnectServiceApiCallback, APIResultDialogFragment.APIResultDialogFragmentCallback {

    //--------------------------------------------------
    // field
    //--------------------------------------------------
    private static final String TAG = "ConsentHistoryListActivity";

    /**
     * リサイクラービュー
     */
    private RecyclerView recyclerView;

    /**
     * リサイクラービューのアダプター
     */
    private RecyclerView.Adapter adapter;

    /**
     * レコード0件時用
     */
    private TextView viewEmpty;

    //API
    private GetConnectServiceApi getConnectServiceApi;

    //--------------------------------------------------
    // protected method
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.consent_history_list_view);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.MedicalInstitution_Setting_Title));

        //戻るボタン
        findViewById(R.id.img_back).setOnClickListener(view -> finish());

        viewEmpty = findViewById(R.id.view_empty);
        // The adapter starts empty; rows arrive only through getConnectServiceApiSuccessful.
        adapter = new ConsentHistoryAdapter(this, this, new ArrayList<>());
        recyclerView = findViewById(R.id.consentHistoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 初回のAdapter設定
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // Passing true to swapAdapter makes the RecyclerView remove and recycle any views it
        // already holds.
        recyclerView.swapAdapter(adapter, true);

        // A throwaway LinearLayoutManager, which defaults to vertical, supplies the divider
        // orientation; this matches the list's own vertical manager.
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_item));
        recyclerView.addItemDecoration(dividerItemDecoration);

        //Adapterを外部から変更するには以下を使用
        ArrayList<ConnectServiceDataItem> dummyItemList = new ArrayList<>();
        ((ConsentHistoryAdapter) adapter).addConsentHistoryItemList(dummyItemList);
        adapter.notifyDataSetChanged();

        // No empty-state switch happens before the call, so viewEmpty keeps its layout visibility
        // until a success callback arrives.
        execGetConnectServiceApi();
    }

    /**
     * 同意ステイトメントをAPIから取得
     */
    private void execGetConnectServiceApi() {
        // ネットワーク確認
        if (checkConnected()) {
            // The API object is kept in a field because the error callback reaches its webApi to
            // show the server error.
            getConnectServiceApi = new GetConnectServiceApi(this, this, false);
            getConnectServiceApi.execGetConnectServiceApi(false);
        }
    }

    /**
     * 同意ステイトメントをAPIから取得成功時コールバック
     *
     * @param results APIから受け取ったデータ(ConnectServiceData 結果（data）)
     */
    @Override
    public void getConnectServiceApiSuccessful(List<FamilyConnectServiceData> results) {
        //リストクリア
        ((ConsentHistoryAdapter) adapter).clearConnectServiceDataItemList();

        // 同意ステイトメント情報が存在する場合
        if (results.size() > 0) {

            // ユーザごと
            ArrayList<ConnectServiceDataItem> itemList = new ArrayList<>();
            // Example: two family records holding two and three services give five rows, each with
            // view type 1, ordered by record and then by service.
            for (FamilyConnectServiceData serviceData : results) {
                // 連携登録数分回す
                for (GetConnectServiceData connectServiceData : serviceData.connectservice) {
                    ConnectServiceDataItem item = new ConnectServiceDataItem();
                    item.setViewType(1);
                    item.setId(connectServiceData.id);
                    item.setAgreementDate(Util.getFormattedDateYMDE(this, connectServiceData.date));    //連携日をyyyy年m月dd日(曜日)で表記
                    item.setType(connectServiceData.type);
                    item.setMedicalInstitutionName(connectServiceData.name);
                    item.setContentAgreement(connectServiceData.agreeText);
                    itemList.add(item);
                }
            }

            ((ConsentHistoryAdapter) adapter).addConsentHistoryItemList(itemList);

            adapter.notifyDataSetChanged();
        }
        // Runs even for an empty result, so the empty text appears when the list has just been
        // cleared and nothing was added.
        switchEmptyView();
    }

    /***
     * 同意ステイトメントをAPIから取得エラーコールバック
     * @param errorResponse エラーレスポンス
     */
    @Override
    public void getConnectServiceApiError(ErrorResponse errorResponse) {
        //サーバエラーメッセージを表示
        getConnectServiceApi.webApi.setErrDspCaller(true);  //サーバエラーダイアログをWebApiでなく、Callerで表示
        getConnectServiceApi.webApi.ShowError(getString(R.string.SysServerErr));
    }

    /**
     * API取得エラー
     *
     * @param jsonObject Json
     */
    @Override
    public void getConnectServiceApiResponseError(JSONObject jsonObject) {
        //何もしない
    }

    @Override
    public void getConnectServiceApiCancel(JSONObject jsonObject) {
        //何もしない
    }

    //--------------------------------------------------
    // implement method
    //--------------------------------------------------
    /**
     * レコード0件時表示切り替え
     */
    private void switchEmptyView() {
        if (adapter != null && viewEmpty != null) {
            // Zero items shows the empty text; one or more items hides it.
            int visibility = ((ConsentHistoryAdapter) adapter).getItemCount() > 0 ? View.GONE : View.VISIBLE;
            viewEmpty.setVisibility(visibility);
        }
    }

    /**
     * リサイクラービュータップ時のコールバック
     *
     * @param view        タップしたView
     * @param position    タップした位置
     * @param contentItem タップしたアイテム
     */
    @Override
    public void onRecyclerViewClicked(View view, int position, ConnectServiceDataItem contentItem) {
        // 同意ボタンを表示しない
        contentItem.setConsentEnable(false);

        // 連携先同意ステイトメント（WEBview）に遷移
        Intent intent = new Intent(this, ConsentStatementWebActivity.class);
        // The web screen reads this item back with getSerializable under the same key. Because
        // setConsentEnable(false) runs before the intent is built, the web screen hides its
        // consent button.
        intent.putExtra(ConsentStatementWebActivity.KEY_CONSENT_HISTORY_ITEM, contentItem);
        startActivity(intent);
    }

    /**
     * Rechecks only when the lifecycle handler reports a return from the background. The result is
     * ignored because the alert finishes the activity on its own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // アプリ復帰時のネットワーク再確認
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            checkConnected();
        }
    }

    /**
     * ネットワーク未接続
     *
     * @return true:接続 false:未接続
     */
    private boolean checkConnected() {
        // The alert is non-cancelable, so OK is the only way out, and it finishes this activity.
        // Returning false lets execGetConnectServiceApi skip the API call.
        if (!Util.isConnected(this)) {
            // ネットワークエラー
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n")
                    .append(getString(R.string.SysWave)).toString());
            // アラートダイアログのボタンがクリックされた時に呼び出されるコールバック
            alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) -> {
                finish();
            });
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
            return false;
        }
        return true;
    }

}
