/*
 * Shows the user's prescription history in a list, loading it from the prescription API when
 * online and from the local SQLite table through MySosDb otherwise. getData shows the progress bar
 * and either runs GetPrescriptionApi or a background task that reads the table. On success the API
 * callback replaces the whole local table with the fetched rows and refills the adapter. On a
 * response error or a failure, the callbacks refill the adapter from the table instead. Data rows
 * use view type 1, and a non-empty list gets one trailing footer of type 2. Every child screen and
 * the registration dialog use request code 100, and a RESULT_OK return reloads the list from the
 * database.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.activity.MedicineQrReadActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.PrescriptionHistoryDetailActivity;
import net.elrivex.mysos.adapter.PrescriptionHistoryAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.network.api.GetPrescriptionApi;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PrescriptionItem;

import org.json.JSONObject;

/**
 * 処方瑠履歴表示
 */
public class PrescriptionHistoryFragment extends BaseFragment
    implements PrescriptionHistoryAdapter.PrescriptionHistoryEventListener,
    GetPrescriptionApi.GetPrescriptionApiCallback{

    public static final String TAG = "PrescriptionHistoryFragment";

    /**
     * Host activity, set in onAttach and used as the Context for the adapter, intents, preferences
     * and the connectivity check; addPrescription and getData return early while it is null.
     */
    private Activity activity;

    private PrescriptionHistoryAdapter adapter;
    private MySosDb mySosDb;
    private GetPrescriptionApi getPrescriptionApi;
    private RecyclerView recyclerView;
    /**
     * Made visible by switchEmptyView when the adapter holds no items, and hidden otherwise.
     */
    private TextView viewEmpty;
    private ProgressBar progressbar;

    /**
     * フラグメントを生成する
     */
    public static PrescriptionHistoryFragment newInstance(Fragment target) {
        PrescriptionHistoryFragment fragment = new PrescriptionHistoryFragment();
        // Request code 100 is the same code this fragment uses for every activity it starts and
        // for its dialog.
        fragment.setTargetFragment(target, 100);
        // An empty Bundle is set so getArguments returns a Bundle rather than null, even though no
        // arguments are stored.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.medicine_history_view, container, false);
        // The database handle is taken here, so the API callbacks and
        // selectPrescriptionHistoryList can only run after onCreateView.
        mySosDb = getMySosDb();

        viewEmpty = view.findViewById(R.id.view_empty);
        progressbar = view.findViewById(R.id.progressbar);

        // 処方瑠アダプター生成
        adapter = new PrescriptionHistoryAdapter(activity, this, new ArrayList<PrescriptionItem>());
        adapter.notifyDataSetChanged();

        // 処方瑠リスト
        recyclerView = view.findViewById(R.id.prescriptionHistoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // The list's own size does not change when items are added or removed, so RecyclerView can
        // skip relayout of the container on content changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // Passing true removes and recycles any views held for a previous adapter.
        recyclerView.swapAdapter(adapter, true);
        return view;
    }

    /**
     * 処方瑠取得APIの実行
     */
    public void execGetPrescriptionApi() {
        // Storing the API object also gates getData, which starts a load only while this field is
        // null. No shown code resets it, so after the first online load, later getData calls do
        // nothing.
        getPrescriptionApi = new GetPrescriptionApi(activity, this, true);
        getPrescriptionApi.execGetPrescriptionApi(false);
    }

    /**
     * 処方来取得APIの通信成功
     * @param data List<PrescriptionData>
     */
    @Override
    public void getPrescriptionApiSuccessful(List<PrescriptionData> data) {

        // The adapter is nulled in onDestroy, so a reply that arrives after the fragment is
        // destroyed is dropped here.
        if (adapter == null) {
            return;
        }

        // 処方瑠アダプター削除
        adapter.clearPrescriptionHistoryItemList();

        // Two parallel lists are built from the same fields: DTOs to store in SQLite and items to
        // display. The table is wiped before the insert so it holds exactly the server's rows.
        // When the server returns an empty list, the table is still wiped, so the offline copy is
        // emptied too.
        if (data.size() > 0) {
            List<PrescriptionHistoryDto> prescriptionHistoryDtoList = new ArrayList<>();
            List<PrescriptionItem> prescriptionItemList = new ArrayList<>();
            for (PrescriptionData prescriptionData : data) {
                // DTOのインスタンス生成
                PrescriptionHistoryDto dto = new PrescriptionHistoryDto();
                dto.setPrescriptionId(prescriptionData.id);
                dto.setUserId(PreferenceUtil.getUserId(activity));
                dto.setDate(Util.convertDate(prescriptionData.date));
                dto.setHospital(MySosDb.convertString(prescriptionData.hospital));
                dto.setDepartment(MySosDb.convertString(prescriptionData.department));
                dto.setDoctor(MySosDb.convertString(prescriptionData.doctor));
                dto.setPharmacy(MySosDb.convertString(prescriptionData.pharmacy));
                dto.setPharmacist(MySosDb.convertString(prescriptionData.pharmacist));
                dto.setContent(MySosDb.convertString(prescriptionData.content));
                dto.setMedicineFee(prescriptionData.medicinefee);
                dto.setDataTakeStart(Util.convertDate(prescriptionData.datetakestart));
                dto.setDataTakeEnd(Util.convertDate(prescriptionData.datetakeend));
                dto.setTakeComment(MySosDb.convertString(prescriptionData.takecomment));
                // The QR flag is copied unchanged into both the stored DTO and the displayed item.
                dto.setQrFlg(prescriptionData.qrflg);

                prescriptionHistoryDtoList.add(dto);

                PrescriptionItem item = new PrescriptionItem();
                // View type 1 marks a data row. addFooterView appends a type 2 item, so the
                // adapter can tell the two apart.
                item.setViewType(1);

                // The user id comes from preferences rather than the server reply, so every stored
                // row is tagged with the user currently signed in.
                item.setUserId(PreferenceUtil.getUserId(activity));
                // 受診日
                item.setPrescriptionDate(Util.convertDate(prescriptionData.date));
                // 医療期間名
                item.setHospital(MySosDb.convertString(prescriptionData.hospital));
                // 診療科名
                item.setDepartment(MySosDb.convertString(prescriptionData.department));
                // 医師名
                item.setDoctor(MySosDb.convertString(prescriptionData.doctor));
                // 薬局名
                item.setPharmacy(MySosDb.convertString(prescriptionData.pharmacy));
                // 薬剤師名
                item.setPharmacist(MySosDb.convertString(prescriptionData.pharmacist));
                // 内容
                item.setContent(MySosDb.convertString(prescriptionData.content));
                // 料金
                item.setMedicineFee(prescriptionData.medicinefee);
                // 使用開始日
                item.setDataTakeStart(Util.convertDate(prescriptionData.datetakestart));
                // 使用期限
                item.setDataTakeEnd(Util.convertDate(prescriptionData.datetakeend));
                // 注意事項
                item.setTakecomment(MySosDb.convertString(prescriptionData.takecomment));
                // QRフラグ
                item.setQrFlg(prescriptionData.qrflg);
                // 処方瑠ID
                item.setPrescriptionId(prescriptionData.id);

                prescriptionItemList.add(item);
            }

            // 処方瑠ボックス削除
            deletePrescriptionHistory();

            // 処方箋が存在している場合は、SQLに登録する
            insertPrescriptionHistory(prescriptionHistoryDtoList);

            // 処方瑠アダプターに追加
            adapter.addPrescriptionHistoryItemList(addFooterView(prescriptionItemList));
        } else {
            // 処方瑠表データを削除する
            deletePrescriptionHistory();
        }

        // データ表示
        adapter.notifyDataSetChanged();
        // 表示切り替え
        switchEmptyView();
        // プログレスバー表示切替
        enableProgressBar(false);
    }

    /**
     * 処方来取得APIのレスポンスエラー
     * @param json JSONObject
     */
    @Override
    public void getPrescriptionApiResponseError(JSONObject json) {

        // 処方瑠のアダプター更新
        updateAdapter(selectPrescriptionHistoryList());

        // プログレスバー表示切替
        enableProgressBar(false);
    }

    /**
     * 処方来取得APIのエラー
     * @param errorResponse ErrorResponse
     */
    @Override
    public void getPrescriptionApiError(ErrorResponse errorResponse) {

        // 処方瑠のアダプター更新
        updateAdapter(selectPrescriptionHistoryList());

        // プログレスバー表示切替
        enableProgressBar(false);
    }

    /**
     * 処方瑠取得APIのキャンセル
     * @param json JSONObject
     */
    @Override
    public void getPrescriptionApiCancel(JSONObject json) {
        // A cancelled request only hides the progress bar. The list and the local table are left
        // as they were.
        enableProgressBar(false);
    }

    /**
     * 履歴表表示
     */
    public List<PrescriptionItem> selectPrescriptionHistoryList() {

        // Reads every stored row, with no paging. This runs on the calling thread: the background
        // thread from GetPrescriptionHistoryDataTask, and the main thread from the error callbacks
        // and onActivityResult.
        List<PrescriptionHistoryDto> prescriptionHistoryDtoList = mySosDb.selectPrescriptionList();

        List<PrescriptionItem> prescriptionItemList = new ArrayList<>();
        for (PrescriptionHistoryDto dto : prescriptionHistoryDtoList) {
            PrescriptionItem item = new PrescriptionItem();
            item.setViewType(1);

            // Date and hospital are turned into strings by concatenation, so a null value becomes
            // the text "null". The other fields are passed on exactly as stored.
            item.setUserId(dto.getUserId());
            // 受診日
            item.setPrescriptionDate(dto.getDate()+"");
            // 医療期間名
            item.setHospital(dto.getHospital()+"");
            // 診療科名
            item.setDepartment(dto.getDepartment());
            // 医師名
            item.setDoctor(dto.getDoctor());
            // 薬局名
            item.setPharmacy(dto.getPharmacy());
            // 薬剤師名
            item.setPharmacist(dto.getPharmacist());
            // 内容
            item.setContent(dto.getContent());
            // 料金
            item.setMedicineFee(dto.getMedicineFee());
            // 使用開始日
            item.setDataTakeStart(dto.getDataTakeStart());
            // 使用期限
            item.setDataTakeEnd(dto.getDataTakeEnd());
            // 注意事項
            item.setTakecomment(dto.getTakeComment());
            // QRフラグ
            item.setQrFlg(dto.getQrFlg());
            // 処方瑠ID
            item.setPrescriptionId(dto.getPrescriptionId());

            prescriptionItemList.add(item);
        }

        // With the footer row that keeps the last row clear of the add button, as every list has.
        return addFooterView(prescriptionItemList);
    }

    /**
     * フッターを追加する
     *  @param prescriptionItemList List<PrescriptionItem> : 処方瑠リスト
     */
    private List<PrescriptionItem> addFooterView(List<PrescriptionItem> prescriptionItemList) {
        // Changes the given list in place and returns that same list. For example, 3 data rows
        // come back as 4 items, with the footer last. A null or empty list is returned unchanged
        // without a footer, so switchEmptyView counts zero items and shows the empty view.
        if (prescriptionItemList != null && prescriptionItemList.size() > 0) {
            PrescriptionItem pi = new PrescriptionItem();
            pi.setViewType(2);

            prescriptionItemList.add(pi);
        }
        return prescriptionItemList;
    }

    /**
     * 処方瑠リストを追加する
     * @param prescriptionHistoryList 処方瑠リスト
     */
    private void insertPrescriptionHistory(List<PrescriptionHistoryDto> prescriptionHistoryList) {
        // Writes all fetched rows in one call. The caller must clear the table first, or earlier
        // rows stay alongside the new ones.
        mySosDb.insertPrescriptionHistory(prescriptionHistoryList);
    }

    /**
     * 処方瑠リストを削除する。
     */
    private void deletePrescriptionHistory() {
        mySosDb.deletePrescriptionHistoryAll();
    }

    /**
     * 表示切替
     */
    private void switchEmptyView() {
        // The count includes the footer. Because a footer is only added to a non-empty list, a
        // count of zero still means there are no data rows.
        if (adapter != null && viewEmpty != null) {
            int cnt = adapter.getItemCount();
            if (cnt <= 0) {
                viewEmpty.setVisibility(View.VISIBLE);
            } else {
                viewEmpty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // トラッキング送信
        Common.sendTrackingData(activity, Constants.TRACKING_NAME.MY_PRESCRIPTION_ACTIVITY_STR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter turns any later API callback or updateAdapter call into a no-op.
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRecyclerViewClicked(View v, int position, PrescriptionItem prescriptionItem) {
        //処方瑠詳細画面
        Intent intent = new Intent(activity, PrescriptionHistoryDetailActivity.class);
        // The whole row item travels as an extra, which requires PrescriptionItem to be Parcelable
        // or Serializable. The detail screen's result comes back under request code 100.
        intent.putExtra("key_intent_param", prescriptionItem);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Code 100 covers the detail screen, QR reading and manual input, so every one of these
        // returns is handled the same way.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // リストを更新する
                    updateAdapter(selectPrescriptionHistoryList());

                    // お薬の更新
                    if (activity instanceof MyKarteActivity) {
                        ((MyKarteActivity) activity).updateMedicine();
                    }
                } else {
                    if (data != null) {
                        // A child that ends without RESULT_OK but with "finish" set to true makes
                        // the host activity finish as well. The host returns RESULT_CANCELED with
                        // the same flag, passing the close request up one more level.
                        boolean isBackPressed = data.getBooleanExtra("finish", false);
                        if (isBackPressed) {
                            Intent intent = new Intent();
                            intent.putExtra("finish", true);
                            activity.setResult(Activity.RESULT_CANCELED, intent);
                            activity.finish();
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Called after super.onAttach, getActivity returns the host that the context belongs to.
        activity = getActivity();
    }

    /**
     * 処方瑠リストの更新
     * @param prescriptionItemList 処方瑠リスト
     */
    public void updateAdapter(List<PrescriptionItem> prescriptionItemList) {
        if (adapter != null) {
            // 処方瑠アダプター削除
            adapter.clearPrescriptionHistoryItemList();
            // 処方瑠アダプターに追加
            adapter.addPrescriptionHistoryItemList(prescriptionItemList);
            // アダプター更新
            adapter.notifyDataSetChanged();
            // viewの状態更新
            switchEmptyView();
        }
    }

    /**
     * プログレスバーのON/OFF
     *  @param isEnable boolean true:プログレスバー表示 false:非表示
     */
    private void enableProgressBar(boolean isEnable) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        int enable = isEnable ? View.VISIBLE : View.GONE;
        progressbar.setVisibility(enable);
    }

    /**
     * 処方瑠追加
     */
    public void addPrescription(){
        // Without a host activity, neither the resources for the dialog nor an intent could be
        // built, so nothing is shown.
        if (activity == null) {
            return;
        }
        showPrescriptionRegistrationDialog();
    }

    /**
     * 処方瑠登録ダイアログ表示
     */
    private void showPrescriptionRegistrationDialog(){
        DialogData data = new DialogData();
        // タイトル
        data.setTitle(getResources().getString(R.string.PrescriptionHistoryRegistration));
        // アイテム
        String[] items = activity.getResources().getStringArray(R.array.dialog_menu_medicine_registration);
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before remove
        // can drop an entry.
        List <String> list = new ArrayList<>(Arrays.asList(items));
        // 処方瑠登録時は、非処方が不要のため
        list.remove(getString(R.string.ManuallyEnteroverCounterDrugs));
        items = list.toArray(new String[0]);
        data.setItems(items, prescriptionRegistrationListener);
        data.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        data.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(data);
        // The dialog is targeted at this fragment with the same code 100 used for activity
        // results.
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 処方箋登録ダイアログ選択リスナー
     */
    private DialogInterface.OnClickListener prescriptionRegistrationListener = (dialog, which) -> {
        // The index is the position in the filtered item array, so index 0 starts QR reading and
        // index 1 starts manual input. Any other index, including one left over from the removed
        // entry, does nothing.
        switch (which) {
            case 0: // 処方箋QR読み取り
                startQrReadActivity();
                break;
            case 1: // 処方箋情報入力
                startPrescriptionInfoActivity();
                break;
            default:
                break;
        }
    };

    /**
     * 処方箋QR読み取り画面を起動する
     */
    private void startQrReadActivity() {
        //処方箋QR読み取り開始
        //バーコード読取画面開始
        Intent intent = new Intent(activity, MedicineQrReadActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * 処方箋情報入力画面を起動する
     */
    private void startPrescriptionInfoActivity() {
        Intent intent = new Intent(activity, MedicinePrescriptionActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * 処方瑠情報を取得する
     */
    public void getData() {
        // Skips loading once the fragment is detached or before it has a host. The progress bar is
        // shown only when a load actually starts.
        if (!isDetached() && activity != null) {
            if (getPrescriptionApi == null) {
                // プログレスバーを有効にする
                enableProgressBar(true);

                // 通信が生きている場合には処方瑠APIを実行
                if (Util.isConnected(activity)) {
                    // 処方瑠取得APIを実行
                    execGetPrescriptionApi();
                } else {
                    // 処方瑠リスト
                    new GetPrescriptionHistoryDataTask().execute();
                }
            }
        }
    }

    /**
     * 処方瑠履歴取得タスク
     */
    class GetPrescriptionHistoryDataTask extends AsyncTask<Void, Void, List<PrescriptionItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PrescriptionItem> doInBackground(Void... voids) {
            //SQLiteから処方瑠情報を取得
            List<PrescriptionItem> items = selectPrescriptionHistoryList();
            // Runs on a worker thread, so the database read stays off the main thread.
            return items;
        }

        @Override
        protected void onPostExecute(List<PrescriptionItem> items) {
            // Runs on the main thread, where changing the views is allowed. It finishes by hiding
            // the progress bar that getData showed.
            super.onPostExecute(items);
            // フッターを追加する
            addFooterView(items);
            // リスト更新
            updateAdapter(selectPrescriptionHistoryList());
            // プログレスバー表示切替
            enableProgressBar(false);
        }
    }
}
