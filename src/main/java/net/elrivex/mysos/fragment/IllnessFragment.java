/*
 * Shows the user's illness names grouped by genre 0, 1 and 2, with a header item before each
 * non-empty group and a footer after the whole list. getData fetches from the server through
 * GetIllnessApi when connected, or reads SQLite in an AsyncTask when offline. On API success the
 * sickness table is cleared and refilled, and the list is rebuilt from the database. Both error
 * callbacks also rebuild from the database. Row taps and addSickness open MySicknessEditActivity
 * with request code 100, and RESULT_OK rebuilds the list.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.MySicknessEditActivity;
import net.elrivex.mysos.adapter.IllnessAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.Sickness;
import net.elrivex.mysos.network.api.GetIllnessApi;
import net.elrivex.mysos.network.data.IllnessData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.IllnessItem;

import org.json.JSONObject;

/**
 * 傷病名履歴の Fragment
 */
public class IllnessFragment extends BaseFragment implements IllnessAdapter.SicknessEventListener, GetIllnessApi.GetIllnessApiCallback {
    /** LOG TAG */
    @SuppressWarnings("unused")
    public static final String TAG = "IllnessFragment";
    /**
     * Not referenced in this class.
     */
    public static final String TAG_CONFIRM = "TAG_CONFIRM";

    /**
     * Extra carrying the Sickness; it is sent both when updating and when adding.
     */
    public static final String INTENT_KEY_SICKNESS = "INTENT_KEY_SICKNESS";

    // ********************************************************************************
    // ◆◆◆ インテントキー ◆◆◆
    // ********************************************************************************
    /** インテントキー：更新 **/
    public static final String INTENT_KEY_UPDATE = "INTENT_KEY_UPDATE";

    /** インテントキー：追加 **/
    public static final String INTENT_KEY_ADD = "INTENT_KEY_ADD";

    /** RecyclerView */
    private RecyclerView recyclerView;

    /** Adapter */
    private IllnessAdapter adapter;

    /** DB */
    private MySosDb mySosDb;

    /** 見出し */
    private TextView viewEmpty;

    private Activity activity;

    /**
     * Snapshot of the MyKarteActivity static taken in onAttach; while true, row taps do nothing.
     */
    private boolean isLockScreenExecFlg;

    /** WebAPI */
    private GetIllnessApi getIllnessApi;

    /**
     * 新インスタンスを生成
     * @return
     */
    public static IllnessFragment newInstance(Fragment targetFragment) {
        IllnessFragment f = new IllnessFragment();
        // Request code 100 is set on the target fragment but is not read here.
        f.setTargetFragment(targetFragment, 100);

        Bundle bundle = new Bundle();
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.illness_view, container, false);

        mySosDb = getMySosDb();
        viewEmpty = (TextView) view.findViewById(R.id.view_empty);

        adapter = new IllnessAdapter(activity, this, new ArrayList<IllnessItem>());
        adapter.notifyDataSetChanged();

        recyclerView = (RecyclerView) view.findViewById(R.id.illnessList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.swapAdapter(adapter, true);

        return view;
    }

    /**
     * サーバから傷病名データ取得・更新
     */
    public void execGetIllnessApi() {
        // Assigning the field makes getData's guard skip any later fetch.
        getIllnessApi = new GetIllnessApi(activity, this, true);
        getIllnessApi.execGetIllnessApi(false);
    }

    /**
     * 傷病名履歴取得 API成功。
     */
    @Override
    public void getIllnessApiSuccessful(List<IllnessData> illnessDataList) {
        // Unlike the hospital history screen, the database is rewritten even if the view has gone;
        // only the adapter refresh is skipped, through updateAdapter's null check.
        List<Sickness> sicknessList = new ArrayList<>();
        for(IllnessData illnessData : illnessDataList) {
            Sickness dto = new Sickness();
            // Both fields must be numeric strings; parseLong and parseInt throw on anything else.
            dto.id = Long.parseLong(illnessData.id);
            dto.userId = PreferenceUtil.getUserId(activity);
            // The server type becomes the genre; getIllnessList only queries genres 0 to 2, so a
            // row stored with any other genre is never listed.
            dto.genre = Integer.parseInt(illnessData.type);
            dto.name = illnessData.name;

            sicknessList.add(dto);
        }

        // データベースに保存
        // 一旦全削除してからインサート
        mySosDb.clearSickness();
        // Inserting after clearing keeps the table equal to the server list.
        mySosDb.insertIllness(sicknessList);

        // Adapter更新
        updateAdapter(getIllnessList());
    }

    /**
     * A cancelled request leaves the current list as it is.
     */
    @Override
    public void getIllnessApiCancel(JSONObject responseJson) {

    }

    @Override
    public void getIllnessApiResponseError(JSONObject responseJson) {
        // Webからデータを取得できなかった場合、もう一度ローカルから読み出しRecyclerViewにセット
        updateAdapter(getIllnessList());
    }

    @Override
    public void getIllnessApiError(ErrorResponse errorResponse) {
        // Webからデータを取得できなかった場合、もう一度ローカルから読み出しRecyclerViewにセット
        updateAdapter(getIllnessList());
    }

    /**
     * 傷病名情報取得
     * @return
     */
    private List<IllnessItem> getIllnessList() {
        List<IllnessItem> illnessItemList = new ArrayList<>();
        // Groups are added in genre order. For example, 2 rows in genre 0, none in genre 1 and 1
        // in genre 2 give header, row, row, header, row, then the footer: 6 items.
        illnessItemList = selectSicknessList(illnessItemList, 0);
        illnessItemList = selectSicknessList(illnessItemList, 1);
        illnessItemList = selectSicknessList(illnessItemList, 2);

        return addFooterView(illnessItemList);
    }

    /**
     * IllnessデータをDBから取得
     *
     * @param       illnessItemList Illnessデータリスト
     * @param       genre           傷病名の種別
     * @return      List            IllnessデータList
     */
    private List<IllnessItem> selectSicknessList(final List<IllnessItem> illnessItemList, final int genre) {
        // Called from the API callbacks on the main thread and from GetIllnessDataTask on a
        // background thread.
        List<Sickness> dbData = mySosDb.selectSicknessList(genre);

        // A genre with no rows gets no header either.
        if(dbData.size() <= 0) {
            return illnessItemList;
        }

        IllnessItem groupItem =new IllnessItem();
        // View type 0 is a group header, 1 a data row, and 2 the footer.
        groupItem.setViewType(0);
        groupItem.setGenre(genre);
        illnessItemList.add(groupItem);

        for (Sickness illnessLocalkey : dbData) {
            IllnessItem illnessItem = new IllnessItem();
            illnessItem.setViewType(1);

            // IllnessItem holds the id as an int, so the stored long is narrowed here.
            illnessItem.setIllnessId((int)illnessLocalkey.id);
            illnessItem.setIllnessGenre(illnessLocalkey.genre);
            illnessItem.setIllnessName(illnessLocalkey.name);

            illnessItemList.add(illnessItem);
        }

        return illnessItemList;
    }

    /**
     * 傷病名履歴用のfooterViewを追加する。
     * @param list 傷病名リスト
     */
    private List<IllnessItem> addFooterView(List<IllnessItem> list) {
        // リストが空でなければ末尾にフッター用のダミー項目を追加
        if(list != null && list.size() > 0) {
            // The footer item carries only its view type.
            IllnessItem item = new IllnessItem();
            item.setViewType(2);
            list.add(item);
        }

        return list;
    }

    /**
    * レコードなし用の見出し表示ハンドル。
    */
    private void switchEmptyView() {
        if(adapter == null) {
            return;
        }

        if(viewEmpty == null) {
            return;
        }

        // Headers and the footer count as items, so any stored row gives at least 3 items and
        // hides the heading.
        viewEmpty.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a tracking event on every start.
        Common.sendTrackingData(activity, Constants.TRACKING_NAME.SICKNESS_ACTIVITY_STR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(adapter != null) {
            // A null adapter makes late callbacks and task results return early.
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRecyclerViewClicked(final View view, final int position, final IllnessItem item) {
        // 項目がない場合は何もしない
        if(item == null) {
            return;
        }

        // ロック画面実行中は何もしない
        if (isLockScreenExecFlg){
            return;
        }

        Sickness sickness = new Sickness();
        // The int id from the item is widened back into the Sickness's id field.
        sickness.id = item.getIllnessId();
        sickness.userId = PreferenceUtil.getUserId(activity);
        sickness.genre = item.getIllnessGenre();
        sickness.name = item.getIllnessName();

        Intent intent = new Intent(activity.getApplicationContext(), MySicknessEditActivity.class);
        // The UPDATE flag marks an existing record; addSickness sends ADD instead.
        intent.putExtra(INTENT_KEY_UPDATE, true);
        intent.putExtra(INTENT_KEY_SICKNESS, sickness);

        // 100 must match the case in onActivityResult, or the list will not reload after editing.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads from the local database; unlike updateAdapter, this path does not
                    // check the adapter for null.
                    adapter.clearSicknessItemList();
                    adapter.addIllnessItemList(getIllnessList());
                    switchEmptyView();
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                // Other request codes get the default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 傷病名追加画面を表示
     */
    public void addSickness() {
        // Before onAttach there is no activity to start from.
        if(activity == null) return;

        Intent intent = new Intent(activity, MySicknessEditActivity.class);
        intent.putExtra(INTENT_KEY_ADD, true);
        // An empty Sickness plus the ADD flag asks the edit screen to create a new record.
        intent.putExtra(INTENT_KEY_SICKNESS, new Sickness());

        startActivityForResult(intent, 100);
    }

    /**
     * onAttach
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the hosting activity rather than the context argument; intents and the lock flag
        // depend on it.
        this.activity = getActivity();

        if(activity instanceof MyKarteActivity) {
            // Takes a snapshot of the static flag; later changes to it are not seen here.
            this.isLockScreenExecFlg = MyKarteActivity.isLockScreenExecFlg;
        }
    }

    /**
     * アダプタ更新
     */
    private void updateAdapter(List<IllnessItem> illnessItemList) {
        // Skips after onDestroy or before onCreateView, when the adapter is null.
        if(adapter == null) {
            return;
        }

        adapter.clearSicknessItemList();
        adapter.addIllnessItemList(illnessItemList);
        // The list passed in already contains any headers and the footer from getIllnessList.
        adapter.notifyDataSetChanged();

        switchEmptyView();
    }

    public void getData() {
        // Skips when detached or when no activity is known yet.
        if(isDetached() || activity == null) return;
        // Once an API fetch has started, later calls return here, because this class only assigns
        // the field and never clears it.
        if(getIllnessApi != null) return;

        // Connected: fetch from the server. Otherwise: read the stored rows in the background.
        if (Util.isConnected(activity)){
            // ネットワークに接続中の場合、APIを実行して最新の傷病名を取得する
            execGetIllnessApi();
        } else {
            new GetIllnessDataTask().execute();
        }
    }

    /**
     * 傷病名データをSQLiteから取得
     */
    class GetIllnessDataTask extends AsyncTask<Void, Void, List<IllnessItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<IllnessItem> doInBackground(Void... args) {
            // Runs on a background thread; the adapter is updated only in onPostExecute.
            List<IllnessItem> illnessItemList = getIllnessList();
            return illnessItemList;
        }

        @Override
        protected void onPostExecute(List<IllnessItem> illnessItemList) {
            super.onPostExecute(illnessItemList);

            // updateAdapter's null check covers a fragment destroyed while the read ran.
            updateAdapter(illnessItemList);
        }
    }
}
