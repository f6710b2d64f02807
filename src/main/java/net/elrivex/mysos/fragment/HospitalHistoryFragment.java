/*
 * Shows the user's hospital visit history in a RecyclerView, taking fresh data from the server
 * when online and the local SQLite copy otherwise. getData picks the path: when connected,
 * GetAttendHospitalApi runs and its success callback replaces both the database table and the
 * adapter contents with the server list; when offline, an AsyncTask reads the database. Both API
 * error callbacks reload from the database through updateAdapter. Any non-empty list gets a
 * trailing footer item, and switchEmptyView shows the empty heading only when the adapter holds
 * nothing. Tapping a row or calling addHospitalHistory opens the edit activity, and RESULT_OK
 * reloads from the database.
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
import net.elrivex.mysos.activity.MyHospitalHistoryEditActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.adapter.HospitalHistoryAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.HospitalHistoryDto;
import net.elrivex.mysos.network.api.GetAttendHospitalApi;
import net.elrivex.mysos.network.data.HospitalData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.HospitalItem;

import org.json.JSONObject;

/**
 * 通院歴の Fragment
 */
public class HospitalHistoryFragment extends BaseFragment implements HospitalHistoryAdapter.HospitalHistoryEventListener, GetAttendHospitalApi.GetAttendHospitalApiCallback {
    /** LOG TAG */
    @SuppressWarnings("unused")
    public static final String TAG = "HospitalHistoryFragment";

    /** 編集画面呼び出しのリクエストコード */
    private static final int REQUEST_CODE_EDIT = 0;

    // ********************************************************************************
    // ◆◆◆ インテントキー ◆◆◆
    // ********************************************************************************
    /** インテントキー：追加 **/
    public static final String INTENT_KEY_ADD = "INTENT_KEY_ADD";

    /** RecyclerView */
    private RecyclerView recyclerView;

    /** Adapter */
    private HospitalHistoryAdapter adapter;

    /** DB */
    private MySosDb mySosDb;

    /** 見出し */
    private TextView viewEmpty;

    /** 親Activity */
    private Activity activity;

    /**
     * Copied from the MyKarteActivity static once in onAttach and not refreshed afterwards; while
     * true, row taps are ignored.
     */
    private boolean isLockScreenExecFlg;

    /** WebAPI */
    private GetAttendHospitalApi getAttendHospitalApi;

    /**
     * 新インスタンスを生成
     * @return
     */
    public static HospitalHistoryFragment newInstance(Fragment targetFragment) {
        HospitalHistoryFragment f = new HospitalHistoryFragment();
        // Request code 100 is only attached to the target fragment here; this class does not read
        // it.
        f.setTargetFragment(targetFragment, 100);

        Bundle bundle = new Bundle();
        // The arguments bundle is empty; newInstance passes no parameters.
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hospital_history_view, container, false);

        // Must be set before any callback or task reads the database, so onCreateView has to run
        // before getData.
        mySosDb = getMySosDb();
        viewEmpty = (TextView) view.findViewById(R.id.view_empty);

        // Starts with an empty list; rows arrive later from the API callback, the DB task or
        // updateAdapter.
        adapter = new HospitalHistoryAdapter(activity, this, new ArrayList<HospitalItem>());
        adapter.notifyDataSetChanged();

        recyclerView = (RecyclerView) view.findViewById(R.id.hospitalHistoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // Passing true removes and recycles any views bound by a previous adapter.
        recyclerView.swapAdapter(adapter, true);

        return view;
    }

    /**
     * サーバから通院歴データ取得・更新
     */
    public void execGetAttendHospitalApi() {
        // Storing the instance also records that a fetch has started, which getData checks so it
        // does not start a second one.
        getAttendHospitalApi = new GetAttendHospitalApi(activity, this, true);
        getAttendHospitalApi.execGetAttendHospitalApi(false);
    }

    /**
     * 通院歴取得 API成功。
     */
    @Override
    public void getAttendHospitalApiSuccessful(List<HospitalData> hospitalDataList) {
        // After onDestroy, or before onCreateView, the adapter is null; a late response is then
        // dropped and the database is left untouched.
        if(adapter == null) return;

        // Cleared first so the server list replaces the shown rows instead of being appended to
        // them.
        adapter.clearHospitalItemList();

        if(hospitalDataList.size() > 0) {
            List<HospitalHistoryDto> waitInsertHospitalHistoryDtoList = new ArrayList<>();
            List<HospitalItem> hospitalItemList = new ArrayList<>();
            for(HospitalData hospitalData : hospitalDataList) {
                HospitalHistoryDto dto = new HospitalHistoryDto();
                dto.userId = PreferenceUtil.getUserId(activity);
                // The same server record feeds two objects: a DTO to store and an item to display.
                dto.id = Long.valueOf(hospitalData.id);
                dto.date = Long.valueOf(hospitalData.date);
                dto.department = hospitalData.department;
                dto.hospital = hospitalData.hospital;
                waitInsertHospitalHistoryDtoList.add(dto);

                HospitalItem item = new HospitalItem();
                // View type 1 is a data row; addFooterView uses 2 for the footer.
                item.setViewType(1);
                item.setId(MySosDb.convertString(hospitalData.id));
                item.setDate(MySosDb.convertString(hospitalData.date));
                item.setHospital(MySosDb.convertString(hospitalData.hospital));
                item.setDepartment(MySosDb.convertString(hospitalData.department));
                hospitalItemList.add(item);
            }

            // Clearing before inserting makes the table mirror the server list exactly; reversing
            // the order would wipe the rows just inserted.
            deleteHospitalHistory();

            // インサート実行
            insertHospitalHistory(waitInsertHospitalHistoryDtoList);

            // Footer is appended before the list reaches the adapter. For example, 2 server rows
            // become 3 items.
            addFooterView(hospitalItemList);
            adapter.addHospitalItemList(hospitalItemList);
        } else {
            // サーバからデータが来なかった場合、端末のレコードも削除する
            deleteHospitalHistory();
        }

        // Runs on both branches; after an empty response the cleared adapter shows nothing and the
        // heading appears.
        adapter.notifyDataSetChanged();

        // 見出しの表示・非表示ハンドル
        switchEmptyView();
    }

    /**
     * A cancelled request leaves whatever the adapter already shows.
     */
    @Override
    public void getAttendHospitalApiCancel(JSONObject responseJson) {

    }

    @Override
    public void getAttendHospitalApiResponseError(JSONObject responseJson) {
        // Webからデータを取得できなかった場合、もう一度ローカルから読み出しRecyclerViewにセット
        updateAdapter();
    }

    @Override
    public void getAttendHospitalApiError(ErrorResponse errorResponse) {
        // Webからデータを取得できなかった場合、もう一度ローカルから読み出しRecyclerViewにセット
        updateAdapter();
    }

    /**
     * 通院歴のfooterViewを追加する。
     * @param list 通院歴リスト
     */
    private List<HospitalItem> addFooterView(List<HospitalItem> list) {
        // リストが空でなければ末尾にフッター用のダミー項目を追加
        if(list != null && list.size() > 0) {
            // The footer item carries only its view type and no visit data.
            HospitalItem hospitalItem = new HospitalItem();
            hospitalItem.setViewType(2);
            list.add(hospitalItem);
        }

        return list;
    }

    /**
     * 通院歴取得
     * @return
     */
    private List<HospitalItem> getHospitalHistoryList() {
        // Reads all stored rows; this also runs on the AsyncTask's background thread.
        List<HospitalHistoryDto> hospitalDataList = mySosDb.selectHospitalHistoryList();
        List<HospitalItem> hospitalItemList = new ArrayList<>();
        for(HospitalHistoryDto dto : hospitalDataList) {
            HospitalItem hospitalItem = new HospitalItem();
            hospitalItem.setId(String.valueOf(dto.id));
            hospitalItem.setViewType(1);
            hospitalItem.setDate(String.valueOf(dto.date));
            // Hospital goes through String.valueOf, so a null becomes the text "null", while
            // department is passed as it is.
            hospitalItem.setHospital(String.valueOf(dto.hospital));
            hospitalItem.setDepartment(dto.department);
            hospitalItemList.add(hospitalItem);
        }

        // Returns the same list with a footer added only if at least one row exists.
        return addFooterView(hospitalItemList);
    }

    /**
     * 通院歴インサート
     * @param dtoList インサート対象リスト
     */
    private void insertHospitalHistory(List<HospitalHistoryDto> dtoList) {
        // データベースに保存
        mySosDb.insertHospitalHistory(dtoList);
    }

    /**
     * 通院歴全削除
     */
    private void deleteHospitalHistory() {
        // データベースから削除
        mySosDb.clearHospitalHistory();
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

        // The footer counts as an item, so any data at all gives a count of at least 2 and hides
        // the heading.
        viewEmpty.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a tracking event on every start, not only the first.
        Common.sendTrackingData(activity, Constants.TRACKING_NAME.MY_PRESCRIPTION_ACTIVITY_STR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(adapter != null) {
            // Dropping the adapter makes late API callbacks and task results return early through
            // their null checks.
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRecyclerViewClicked(final View view, final int position, final HospitalItem item) {
        try {
            // ロック画面実行中は何もしない
            if (isLockScreenExecFlg) {
                return;
            }

            HospitalHistoryDto dto = new HospitalHistoryDto();
            // The item stores its values as strings, so they are parsed back into the DTO here.
            dto.id = Long.valueOf(item.getId());
            // 秒単位の値はミリ秒に変換
            long date = Long.valueOf(item.getHospitalDate());
            // Values up to 2147500000 (just above Integer.MAX_VALUE) count as seconds: 1500000000
            // becomes 1500000000000 ms, while 1500000000000 stays as it is.
            date = date <= 2147500000L ? date * 1000L : date;
            dto.date = date;
            dto.hospital = item.getHospital();
            dto.department = item.getDepartment();

            Intent intent = new Intent(activity.getApplicationContext(), MyHospitalHistoryEditActivity.class);
            intent.putExtra("INTENT_KEY_HOSPITAL_HISTORY", dto);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            // Any failure, such as an unparsable id or date, is only logged, and the edit screen
            // does not open.
            e.printStackTrace();
        }
    }

    /**
     * MyHospitalHistoryEditActivityからの結果受け取り
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data レスポンスデータ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_EDIT:
                // A successful edit reloads from the local database, not from the server.
                if (resultCode == Activity.RESULT_OK) {
                    updateAdapter();
                } else if (data != null && data.getBooleanExtra("finish", false)) {
                    // 呼び出し元の画面も終了する
                    Intent intent = new Intent();
                    intent.putExtra("finish", true);
                    // Returning RESULT_CANCELED with finish=true passes the request on to whatever
                    // started the host activity.
                    activity.setResult(Activity.RESULT_CANCELED, intent);
                    activity.finish();
                }
                break;

            default:
                // Request codes other than the edit code go to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 通院歴追加
     */
    public void addHospitalHistory() {
        // Before onAttach there is no activity to build the intent from.
        if(activity == null) return;

        // 空のhospitalHistoryDtoを追加編集画面に渡す
        Intent intent = new Intent(activity.getApplicationContext(), MyHospitalHistoryEditActivity.class);
        intent.putExtra(INTENT_KEY_ADD, true);
        // An empty DTO plus the ADD flag tells the edit screen to create a new record rather than
        // edit one.
        intent.putExtra("INTENT_KEY_HOSPITAL_HISTORY", new HospitalHistoryDto());
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    /**
     * onAttach
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the hosting activity rather than the passed context; both the lock flag check and
        // the intents depend on it.
        this.activity = getActivity();

        if(activity instanceof MyKarteActivity) {
            // Takes a snapshot of the static flag; later changes to it are not seen by this
            // fragment.
            this.isLockScreenExecFlg = MyKarteActivity.isLockScreenExecFlg;
        }
    }

    /**
     * アダプタ更新
     */
    private void updateAdapter() {
        if(adapter == null) return;
        adapter.clearHospitalItemList();
        // getHospitalHistoryList already appends the footer, so none is added here.
        adapter.addHospitalItemList(getHospitalHistoryList());
        adapter.notifyDataSetChanged();

        switchEmptyView();
    }

    public void getData() {
        // Skips when detached or when no activity is known yet.
        if(isDetached() || activity == null) return;
        // Once an API fetch has started, later calls return here, because this class only ever
        // assigns the field and never clears it.
        if(getAttendHospitalApi != null) return;

        if (Util.isConnected(activity)){
            // ネットワークに接続中の場合、APIを実行して最新の通院歴を取得する
            execGetAttendHospitalApi();
        } else {
            // Offline path: the database read runs off the main thread, and the result is applied
            // in onPostExecute.
            new GetHospitalHistoryDataTask().execute();
        }
    }

    /**
     * 通院歴データをSQLiteから取得
     */
    class GetHospitalHistoryDataTask extends AsyncTask<Void, Void, List<HospitalItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<HospitalItem> doInBackground(Void... args) {
            // Runs on a background thread and only builds a list; the adapter is touched later, on
            // the main thread.
            List<HospitalItem> hospitalItemList = getHospitalHistoryList();
            return hospitalItemList;
        }

        @Override
        protected void onPostExecute(List<HospitalItem> hospitalItemList) {
            super.onPostExecute(hospitalItemList);

            // The fragment may have been destroyed while the read ran.
            if(adapter == null) return;

            // getHospitalHistoryList()でフッターは追加済み
            adapter.clearHospitalItemList();
            adapter.addHospitalItemList(hospitalItemList);
            adapter.notifyDataSetChanged();

            // 0件の場合表示する見出し
            switchEmptyView();
        }
    }
}
