/*
 * Shows the user's primary-care doctor list in a RecyclerView, preferring a server fetch and
 * falling back to rows cached in the local database. getData starts the API call when the device
 * is online, or a background task that reads the cache when offline. A successful response
 * replaces every cached row and the whole list, while an error response rebuilds the list from the
 * cache. The success and offline paths append a footer item (view type 2) after any rows, and the
 * empty-text view is toggled after each change. The add and detail screens are opened with request
 * code 100, and an insert, update or delete result from them triggers a fresh fetch.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import net.elrivex.mysos.activity.PrimaryCareDoctorAddActivity;
import net.elrivex.mysos.activity.PrimaryCareDoctorDetailActivity;
import net.elrivex.mysos.adapter.PrimaryCareDoctorAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.network.api.GetPrimaryDoctorApi;
import net.elrivex.mysos.network.data.GetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

import org.json.JSONObject;

/**
 * かかりつけ医情報一覧フラグメント
 */
public class PrimaryCareDoctorFragment extends BaseFragment
        implements View.OnClickListener, PrimaryCareDoctorAdapter.PrimaryCareDoctorEventListener, GetPrimaryDoctorApi.GetPrimaryDoctorCallback {
    public static final String TAG = "PrimaryCareDoctorFragment";
    // インスタンス
    private Activity activity = null;
    // DB
    private MySosDb mySosDb;
    // RecyclerView関連
    private RecyclerView recyclerView;
    private PrimaryCareDoctorAdapter adapter;
    private TextView viewEmpty;
    /**
     * Holds the latest API request; getData starts a load only while this is still null, and each
     * execGetPrimaryDoctorApi call replaces it with a new request.
     */
    private GetPrimaryDoctorApi getPrimaryDoctorApi;
    /**
     * Milliseconds a clicked view stays disabled in onClick.
     */
    private static final long EXECUTABLE_INTERVAL = 500;

    /**
     * Registers the caller as target fragment with request code 100 and attaches an empty argument
     * Bundle.
     */
    public static PrimaryCareDoctorFragment newInstance(Fragment targetFragment) {
        PrimaryCareDoctorFragment fragment = new PrimaryCareDoctorFragment();
        fragment.setTargetFragment(targetFragment, 100);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // Fragmentで動きがあったとき（Fragmentのライフサイクル）
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cached activity is the Context for the adapter, the API, the preferences and the
        // intents, so methods that check it for null do nothing before attach.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.primary_care_doctor_view, container, false);
        // Database handle for the offline cache; it must be set before any of the select, insert
        // or delete helpers below run.
        mySosDb = getMySosDb();
        viewEmpty = rootView.findViewById(R.id.view_empty);
        // RecyclerView
        adapter = new PrimaryCareDoctorAdapter(activity, this, new ArrayList<>());
        recyclerView = rootView.findViewById(R.id.primaryCareDoctorList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // The adapter starts with an empty list and is filled later by getData; swapAdapter with
        // true drops any views held from a previous adapter.
        recyclerView.swapAdapter(adapter, true);
        // 戻り値
        return rootView;
    }

    /**
     * 一覧取得API
     */
    public void execGetPrimaryDoctorApi() {
        // Each call builds a new request with this fragment as its callback, so the four callback
        // methods below receive its outcome.
        getPrimaryDoctorApi = new GetPrimaryDoctorApi(activity, this, true);
        getPrimaryDoctorApi.execGetPrimaryDoctorApi(false);
    }

    @Override
    public void getPrimaryDoctorApiSuccessful(List<GetPrimaryDoctorData> getPrimaryDoctorDataList) {
        // The adapter is cleared first, so an empty response leaves the list empty and
        // switchEmptyView then shows the empty text.
        adapter.clearPrimaryCareDoctorItemList();
        List<PrimaryCareDoctorItem> primaryCareDoctorItemList;
        if (getPrimaryDoctorDataList.size() > 0) {
            List<PrimaryCareDoctorDto> primaryCareDoctorDtoList = new ArrayList<>();
            primaryCareDoctorItemList = new ArrayList<>();
            for (GetPrimaryDoctorData primaryCareDoctor : getPrimaryDoctorDataList) {
                PrimaryCareDoctorDto primaryCareDoctorDto = new PrimaryCareDoctorDto();
                primaryCareDoctorDto.setPrimaryDoctorId(primaryCareDoctor.id);
                primaryCareDoctorDto.setUserId(PreferenceUtil.getUserId(activity));
                primaryCareDoctorDto.setInstituteName(MySosDb.convertString(primaryCareDoctor.institueName));
                primaryCareDoctorDto.setDepartment(MySosDb.convertString(primaryCareDoctor.department));
                primaryCareDoctorDto.setDoctorName(MySosDb.convertString(primaryCareDoctor.doctorName));
                primaryCareDoctorDto.setAddress(MySosDb.convertString(primaryCareDoctor.address));
                primaryCareDoctorDto.setTel(MySosDb.convertString(primaryCareDoctor.tel));
                primaryCareDoctorDto.setMessage(MySosDb.convertString(primaryCareDoctor.message));
                primaryCareDoctorDtoList.add(primaryCareDoctorDto);
                PrimaryCareDoctorItem primaryCareDoctorItem = new PrimaryCareDoctorItem();
                primaryCareDoctorItem.setViewType(1);
                primaryCareDoctorItem.setPrimaryDoctorId(primaryCareDoctor.id);
                primaryCareDoctorItem.setUserId(PreferenceUtil.getUserId(activity));
                primaryCareDoctorItem.setInstituteName(MySosDb.convertString(primaryCareDoctor.institueName));
                primaryCareDoctorItem.setDepartment(MySosDb.convertString(primaryCareDoctor.department));
                primaryCareDoctorItem.setDoctorName(MySosDb.convertString(primaryCareDoctor.doctorName));
                primaryCareDoctorItem.setAddress(MySosDb.convertString(primaryCareDoctor.address));
                primaryCareDoctorItem.setTel(MySosDb.convertString(primaryCareDoctor.tel));
                primaryCareDoctorItem.setMessage(MySosDb.convertString(primaryCareDoctor.message));
                primaryCareDoctorItemList.add(primaryCareDoctorItem);
            }
            // 削除
            deletePrimaryCareDoctor();
            insertPrimaryCareDoctor(primaryCareDoctorDtoList);
            // The footer goes only into the display list, never into the DTO list, so it is never
            // written to the database.
            addFooterView(primaryCareDoctorItemList);
            adapter.addPrimaryCareDoctorItemList(primaryCareDoctorItemList);
        } else {
            // 削除
            deletePrimaryCareDoctor();
        }
        adapter.notifyDataSetChanged();
        // 空文言切り替え
        switchEmptyView();
    }

    @Override
    public void getPrimaryDoctorApiResponseError(JSONObject errorResponse) {
        // When the server returns an error, the list is rebuilt from the cache; unlike the offline
        // task, no footer is appended here.
        List<PrimaryCareDoctorItem> primaryCareDoctorItemList = selectPrimaryCareDoctorList();
        updateAdapter(primaryCareDoctorItemList);
    }

    @Override
    public void getPrimaryDoctorApiCancel(JSONObject errorResponse) {
    }

    @Override
    public void getPrimaryDoctorApiError(ErrorResponse errorResponse) {
        List<PrimaryCareDoctorItem> primaryCareDoctorItemList = selectPrimaryCareDoctorList();
        updateAdapter(primaryCareDoctorItemList);
    }

    /**
     * アイテムの最後にフッターを追加する
     *
     * @param primaryCareDoctorItemList
     */
    private void addFooterView(List<PrimaryCareDoctorItem> primaryCareDoctorItemList) {
        if (primaryCareDoctorItemList != null && primaryCareDoctorItemList.size() > 0) {
            PrimaryCareDoctorItem item = new PrimaryCareDoctorItem();
            item.setViewType(2);
            primaryCareDoctorItemList.add(item);
        }
    }

    /**
     * インライン追加でAdapterに追加する
     *
     * @param item アイテム
     */
    public void insertToRecyclerView(PrimaryCareDoctorItem item) {
        if (adapter == null || item == null) {
            return;
        }
        final int index = adapter.indexOf(item);
        if (-1 == index) {
            int position = adapter.items.size();
            if (position > 0 && adapter.items.get(position - 1).getViewType() == PrimaryCareDoctorAdapter.FOOTER) {
                position--;
            }
            adapter.items.add(position, item);
            adapter.notifyItemInserted(position);
            if (recyclerView != null) {
                // 新規追加した場合はリストの末尾を表示
                recyclerView.smoothScrollToPosition(adapter.indexOf(item));
            }
        }
        // 空文言切り替え
        switchEmptyView();
    }

    /**
     * インライン更新する
     *
     * @param item
     */
    public void updateToRecyclerView(PrimaryCareDoctorItem item) {
        if (adapter == null || item == null) {
            return;
        }
        final int index = adapter.indexOf(item);
        if (-1 != index) {
            adapter.notifyItemChanged(index, item);
        }
        // 空文言切り替え
        switchEmptyView();
    }

    /**
     * インライン削除する
     *
     * @param item
     */
    public void deleteFromRecyclerView(PrimaryCareDoctorItem item) {
        if (adapter == null || item == null) {
            return;
        }
        // The index is read before removal so notifyItemRemoved gets the item's old position; the
        // notification is sent only if the list actually contained the item.
        final int index = adapter.indexOf(item);
        if (-1 != index) {
            final List<PrimaryCareDoctorItem> items = adapter.getPrimaryCareDoctorItems();
            if (items.remove(item)) {
                adapter.notifyItemRemoved(index);
            }
        }
        // 空文言切り替え
        switchEmptyView();
    }

    /**
     * かかりつけ医情報を取得する
     *
     * @return
     */
    private List<PrimaryCareDoctorItem> selectPrimaryCareDoctorList() {
        List<PrimaryCareDoctorDto> primaryCareDoctorDtoList = mySosDb.selectPrimaryCareDoctorList();
        List<PrimaryCareDoctorItem> primaryCareDoctorItemList = new ArrayList<>();
        for (PrimaryCareDoctorDto primaryCareDoctorDto : primaryCareDoctorDtoList) {
            PrimaryCareDoctorItem primaryCareDoctorItem = new PrimaryCareDoctorItem();
            primaryCareDoctorItem.setViewType(1);
            primaryCareDoctorItem.setPrimaryDoctorId(primaryCareDoctorDto.getPrimaryDoctorId());
            primaryCareDoctorItem.setUserId(primaryCareDoctorDto.getUserId());
            primaryCareDoctorItem.setInstituteName(primaryCareDoctorDto.getInstituteName());
            primaryCareDoctorItem.setDepartment(primaryCareDoctorDto.getDepartment());
            primaryCareDoctorItem.setDoctorName(primaryCareDoctorDto.getDoctorName());
            primaryCareDoctorItem.setAddress(primaryCareDoctorDto.getAddress());
            primaryCareDoctorItem.setTel(primaryCareDoctorDto.getTel());
            primaryCareDoctorItem.setMessage(primaryCareDoctorDto.getMessage());
            primaryCareDoctorItemList.add(primaryCareDoctorItem);
        }
        return primaryCareDoctorItemList;
    }

    /**
     * かかりつけ医情報を追加する
     *
     * @param primaryCareDoctorDtoList
     */
    private void insertPrimaryCareDoctor(List<PrimaryCareDoctorDto> primaryCareDoctorDtoList) {
        mySosDb.insertPrimaryCareDoctor(primaryCareDoctorDtoList);
    }

    /**
     * かかりつけ医情報を削除する
     */
    private void deletePrimaryCareDoctor() {
        mySosDb.deletePrimaryCareDoctorAll();
    }

    /**
     * ビュー（空文言）を切り替える
     */
    private void switchEmptyView() {
        // The empty text is shown only when the adapter reports zero items.
        if (adapter != null && viewEmpty != null) {
            viewEmpty.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * アイテム押下
     *
     * @param v
     * @param position
     * @param item
     */
    @Override
    public void onRecyclerViewClicked(View v, int position, PrimaryCareDoctorItem item) {
        // かかりつけ医情報詳細画面へ遷移
        Intent intent = new Intent(activity, PrimaryCareDoctorDetailActivity.class);
        // The tapped item is handed to the detail screen, and request code 100 lets
        // onActivityResult recognise the reply.
        intent.putExtra("primary_care_doctor_info", item);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        // The view is disabled at once and re-enabled 500 ms later through a handler on the
        // current thread's looper, so taps within that window are dropped.
        v.setEnabled(false);
        switch (v.getId()) {
        }
        final Handler mHandler = new Handler(Looper.myLooper());
        mHandler.postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
        v.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen-tracking event each time the fragment becomes visible.
        Common.sendTrackingData(this.activity,
                Constants.TRACKING_NAME.PRIMARY_CARE_DOCTOR_TAB_ACTIVITY_STR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100
                && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // A missing action defaults to "finish", which matches none of the three checked
                // values, so no refetch happens. A returned item must also be present.
                String action = extras.getString("action", "finish");
                PrimaryCareDoctorItem doctorItem = (PrimaryCareDoctorItem) extras.getSerializable("primary_care_doctor_info");
                // 追加、更新、削除時のみ一覧を取得
                if (!TextUtils.isEmpty(action) && doctorItem != null) {
                    if ("insert".equals(action) ||
                            "update".equals(action) ||
                            "delete".equals(action)) {
                        // Any add, edit or delete on the child screen refetches the whole list
                        // instead of patching single rows.
                        execGetPrimaryDoctorApi();
                    }
                }
            }
        }
    }

    /**
     * かかりつけ医情報入力画面を開く
     */
    public void addPrimaryCareDoctor() {
        // Does nothing before the fragment is attached, since the intent needs the activity.
        if (activity == null) {
            return;
        }
        // かかりつけ医情報入力画面へ遷移
        Intent primaryCareDoctorAddIntent = new Intent(activity, PrimaryCareDoctorAddActivity.class);
        // Uses the same request code 100 as the detail screen, so both replies are handled by the
        // same branch in onActivityResult.
        startActivityForResult(primaryCareDoctorAddIntent, 100);
    }

    /**
     * Adapterを更新する
     */
    private void updateAdapter(List<PrimaryCareDoctorItem> primaryCareDoctorItemList) {
        // Replaces the whole adapter content and redraws every row; the caller decides whether the
        // list includes a footer.
        adapter.clearPrimaryCareDoctorItemList();
        adapter.addPrimaryCareDoctorItemList(primaryCareDoctorItemList);
        adapter.notifyDataSetChanged();
        // 空文言切り替え
        switchEmptyView();
    }

    /**
     * かかりつけ医情報を取得する
     */
    public void getData() {
        // Returns while the fragment is detached or not yet attached.
        if (isDetached()) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (getPrimaryDoctorApi == null) {
            // ネットワーク疎通確認
            if (Util.isConnected(activity)) {
                // かかりつけ医一覧取得API実行
                execGetPrimaryDoctorApi();
            } else {
                // When offline, the cache is read on a background thread instead of calling the
                // API.
                new GetPrimaryCareDoctorTask().execute();
            }
        }
    }

    // ここから非同期処理 -----------------------------------------------------
    class GetPrimaryCareDoctorTask extends AsyncTask<Void, Void, List<PrimaryCareDoctorItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PrimaryCareDoctorItem> doInBackground(Void... params) {
            // 一覧取得
            return selectPrimaryCareDoctorList();
        }

        @Override
        protected void onPostExecute(List<PrimaryCareDoctorItem> primaryCareDoctorItemList) {
            super.onPostExecute(primaryCareDoctorItemList);
            // アイテムの最後にフッターを追加する
            addFooterView(primaryCareDoctorItemList);
            // Adapter更新
            updateAdapter(primaryCareDoctorItemList);
        }
    }
}
