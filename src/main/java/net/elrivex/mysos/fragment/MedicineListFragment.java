/*
 * Shows the user's medicines in a RecyclerView and keeps the local database in step with two
 * server APIs. When online, getData starts a chain. The prescription API replaces every stored
 * prescription history row and then calls the medicine API. That API's result goes to
 * ThumbnailDownloadTask, which fetches or deletes thumbnail files in the background and then
 * updates, inserts and deletes medicine rows to match the response. When offline, or after an API
 * error, the list is rebuilt from the database alone. selectMedicineList builds the flat item list
 * that updateMedicine hands to the adapter, and the screens launched from here report back through
 * onActivityResult.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MedicineOtcActivity;
import net.elrivex.mysos.activity.MedicineOtcDetailActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionDetailActivity;
import net.elrivex.mysos.activity.MedicineQrReadActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.adapter.MedicineListAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.network.api.GetMedicineApi;
import net.elrivex.mysos.network.api.GetPrescriptionApi;
import net.elrivex.mysos.network.data.GetMedicineData;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;

import org.json.JSONObject;

/**
 * 【薬】一覧フラグメント
 */
public class MedicineListFragment extends BaseFragment implements MedicineListAdapter.MedicineEventListener,
        GetMedicineApi.GetPrescriptionApiCallback, GetPrescriptionApi.GetPrescriptionApiCallback {
    public static final String TAG = "MedicineListFragment";

    // 画像パス・画像データの暗号化キー
    private static final String KEY_DATA_BASE = "REPLACE_WITH_KEY";

    /**
     * Both API objects stay null until their first call. getData checks that nullness to decide
     * whether a fetch is still needed.
     */
    private GetMedicineApi getMedicineApi;            //お薬取得API
    private GetPrescriptionApi getPrescriptionApi;    //処方箋取得API

    /**
     * Assigned in onAttach and used as the Context for every database, preference, network and
     * file helper below, so the fragment must be attached before any of them run.
     */
    private Activity activity;
    private TextView viewEmpty;
    private RecyclerView recyclerView;
    private MedicineListAdapter adapter;
    private ProgressBar progressbar;

    /**
     * Assigned in onCreateView, so the API callbacks and tasks that read or write medicines need
     * the view to have been created first.
     */
    private MySosDb mySosDb;

    /**
     * インスタンス生成
     *
     * @param targetFragment FromFragment
     * @return MedicineListFragment
     */
    public static MedicineListFragment newInstance(Fragment targetFragment) {
        // Sets the caller as target fragment with request code 100 and attaches an empty argument
        // bundle. No state is passed in; everything is loaded later through getData.
        MedicineListFragment fragment = new MedicineListFragment();
        fragment.setTargetFragment(targetFragment, 100);
        Bundle arg = new Bundle();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Creates the adapter with an empty list, so the screen starts blank. Rows appear only once
     * updateMedicine is called from one of the load paths. onAttach has already set activity by
     * the time this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medicine_list_view, container, false);

        mySosDb = getMySosDb();
        FileUtil.updateImagePath(activity);

        viewEmpty = (TextView) view.findViewById(R.id.view_empty);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);

        // The adapter is handed this list together with this fragment as listener, which routes
        // row clicks back to onRecyclerViewClicked.
        List<MedicineItem> medicineItems = new ArrayList<>();
        adapter = new MedicineListAdapter(activity, this, medicineItems);
        adapter.notifyDataSetChanged();

        recyclerView = (RecyclerView) view.findViewById(R.id.medicineList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound instead of recycling them, trading memory for
        // smoother scrolling over thumbnail rows.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // Passing true makes the RecyclerView remove and recycle any views it already holds before
        // using the new adapter.
        recyclerView.swapAdapter(adapter, true);

        return view;
    }

    /**
     * 処方箋取得API実行
     */
    public void execGetPrescriptionApi() {
        // First step of the online chain. Assigning the field here is what makes getData's null
        // check fail on later calls once the medicine API has also been created.
        getPrescriptionApi = new GetPrescriptionApi(activity, this, true);
        getPrescriptionApi.execGetPrescriptionApi(false);
    }

    /**
     * 処方箋取得API結果取得
     *
     * @param responseData 処方箋取得データリスト
     */
    @Override
    public void getPrescriptionApiSuccessful(List<PrescriptionData> responseData) {
        // Maps each server record to a DTO stamped with the current user id. Dates go through
        // Util.convertDate and text fields through MySosDb.convertString before storage.
        List<PrescriptionHistoryDto> prescriptionHistoryDtoList = new ArrayList<>();
        PrescriptionHistoryDto prescriptionHistoryDto;
        for (PrescriptionData data : responseData) {
            prescriptionHistoryDto = new PrescriptionHistoryDto();
            prescriptionHistoryDto.setPrescriptionId(data.id);
            prescriptionHistoryDto.setUserId(PreferenceUtil.getUserId(activity));
            prescriptionHistoryDto.setDate(Util.convertDate(data.date));
            prescriptionHistoryDto.setHospital(MySosDb.convertString(data.hospital));
            prescriptionHistoryDto.setDepartment(MySosDb.convertString(data.department));
            prescriptionHistoryDto.setDoctor(MySosDb.convertString(data.doctor));
            prescriptionHistoryDto.setPharmacy(MySosDb.convertString(data.pharmacy));
            prescriptionHistoryDto.setPharmacist(MySosDb.convertString(data.pharmacist));
            prescriptionHistoryDto.setContent(MySosDb.convertString(data.content));
            prescriptionHistoryDto.setMedicineFee(data.medicinefee);
            prescriptionHistoryDto.setDataTakeStart(Util.convertDate(data.datetakestart));
            prescriptionHistoryDto.setDataTakeEnd(Util.convertDate(data.datetakeend));
            prescriptionHistoryDto.setTakeComment(MySosDb.convertString(data.takecomment));
            prescriptionHistoryDto.setQrFlg(data.qrflg);

            prescriptionHistoryDtoList.add(prescriptionHistoryDto);
        }
        // Deleting everything before inserting makes this a full replace: prescriptions the server
        // no longer returns vanish locally, and an empty response leaves the table empty.
        deletePrescriptionHistory();
        insertPrescriptionHistory(prescriptionHistoryDtoList);

        // Medicines are fetched only after the history is stored, because selectMedicineList joins
        // medicine rows to prescriptionhistory rows. Reversing the order would show prescription
        // medicines against stale history.
        execGetMedicineApi();
    }

    /**
     * 処方箋取得API結果取得エラー
     *
     * @param responseData レスポンスデータ
     */
    @Override
    public void getPrescriptionApiResponseError(JSONObject responseData) {
        // On failure the stored data is kept. The list is redrawn from the database and the
        // spinner hidden; the error and cancel callbacks below do the same.
        updateMedicine(selectMedicineList());
        enableProgressBar(false);
    }

    /**
     * 処方箋取得API結果取得エラー
     *
     * @param error レスポンスエラー
     */
    @Override
    public void getPrescriptionApiError(ErrorResponse error) {
        updateMedicine(selectMedicineList());
        enableProgressBar(false);
    }

    /**
     * 処方箋取得API結果取得キャンセル
     *
     * @param responseData レスポンスデータ
     */
    @Override
    public void getPrescriptionApiCancel(JSONObject responseData) {
        updateMedicine(selectMedicineList());
        enableProgressBar(false);
    }

    /**
     * 処方箋情報登録
     *
     * @param list 処方箋リスト
     */
    private void insertPrescriptionHistory(List<PrescriptionHistoryDto> list) {
        mySosDb.insertPrescriptionHistory(list);
    }

    /**
     * 処方箋情報削除
     */
    private void deletePrescriptionHistory() {
        mySosDb.deletePrescriptionHistoryAll();
    }

    /**
     * お薬取得API実行
     */
    public void execGetMedicineApi() {
        // Second step of the online chain, reached only from getPrescriptionApiSuccessful. It is
        // also public, so the host can call it directly.
        getMedicineApi = new GetMedicineApi(activity, this, true);
        getMedicineApi.execGetMedicineApi(false);
    }

    /**
     * お薬取得API結果成功
     *
     * @param getMedicineDataList お薬取得データリスト
     */
    @Override
    public void getMedicineApiSuccessful(List<GetMedicineData> getMedicineDataList) {
        // A non-empty list goes to the background task so thumbnails can be downloaded off the UI
        // thread. A null or empty list means the server holds no medicines, so every local
        // medicine row is removed.
        if (null != getMedicineDataList && getMedicineDataList.size() > 0) {
            new ThumbnailDownloadTask().execute(getMedicineDataList);
        } else {
            mySosDb.deleteMedicineAll();
            switchEmptyView();
            enableProgressBar(false);
        }
    }

    /**
     * お薬取得API結果取得レスポンスエラー
     *
     * @param responseData レスポンスデータ
     */
    @Override
    public void getMedicineApiResponseError(JSONObject responseData) {
        updateMedicine(selectMedicineList());
        enableProgressBar(false);
    }

    /**
     * お薬取得API結果取得エラー
     *
     * @param error レスポンスエラー
     */
    @Override
    public void getMedicineApiError(ErrorResponse error) {
        updateMedicine(selectMedicineList());
        enableProgressBar(false);
    }

    /**
     * お薬取得API結果取得キャンセル
     *
     * @param responseData レスポンスデータ
     */
    @Override
    public void getMedicineApiCancel(JSONObject responseData) {
        // Unlike the error paths, a cancelled medicine request only hides the spinner and leaves
        // the list as it is.
        enableProgressBar(false);
    }

    /**
     * 薬一覧取得（DB）
     *
     * @return 薬リスト
     */
    public List<MedicineItem> selectMedicineList() {
        // Returns a flat list for the adapter: viewType 0 is a section header, 1 a medicine row
        // and 2 the footer; medicineType "1" marks the prescription section and "2" the OTC
        // section. For example, two current prescription medicines and one OTC medicine give
        // header, 2 rows, header, 1 row, footer, which is 7 items.
        List<MedicineItem> medicineList = new ArrayList<>();
        MedicineItem medicineItem;

        StringBuilder sbSql = new StringBuilder();
        sbSql.append("select medicine.* from ");
        // Keeps only prescriptions whose datetakeend is on or after the bound value. Only the SQL
        // text is passed, so the value for the ? placeholder is supplied inside
        // MySosDb.selectMedicineList.
        sbSql.append("(select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription ");
        sbSql.append("left outer join medicine as medicine ");
        // The WHERE condition makes the outer join behave as an inner join. Prescription id 0 is
        // excluded because 0 marks OTC medicines. Grouping by medicine.id collapses duplicates,
        // and the newest id comes first.
        sbSql.append("where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc");

        List<MedicineDto> listRpMedicine = mySosDb.selectMedicineList(sbSql.toString());
        if (listRpMedicine.size() > 0) {
            medicineItem = new MedicineItem();
            medicineItem.setViewType(0);
            medicineItem.setMedicineType("1");
            medicineList.add(medicineItem);

            for (MedicineDto medicine : listRpMedicine) {
                medicineItem = new MedicineItem();
                medicineItem.setViewType(1);
                medicineItem.setMedicineType("1");

                medicineItem.setUserId(medicine.getUserId());
                medicineItem.setId(medicine.getId());
                medicineItem.setQrFlg(medicine.getQrFlg());
                medicineItem.setPrescriptionId(medicine.getPrescriptionId());
                medicineItem.setMedicineName(medicine.getMedicineName());
                medicineItem.setDose(medicine.getDose());
                medicineItem.setDoseUnit(medicine.getDoseUnit());
                medicineItem.setUsage(medicine.getUsage());
                medicineItem.setUsageInfo(medicine.getUsageInfo());
                medicineItem.setMedicinecomment(medicine.getMedicinecomment());
                medicineItem.setDispense(medicine.getDispense());
                medicineItem.setDispenseUnit(medicine.getDispenseUnit());
                medicineItem.setComment(medicine.getComment());
                medicineItem.setImageData(medicine.getImageData());
                medicineItem.setLink(true);

                medicineList.add(medicineItem);
            }
        }

        // OTC medicines are the rows with prescription_id 0, taken regardless of any date and
        // ordered by _id rather than by the id used above.
        List<MedicineDto> listOctMedicine = mySosDb.selectMedicineList("select * from medicine where prescription_id = 0 order by _id desc");
        if (listOctMedicine.size() > 0) {
            medicineItem = new MedicineItem();
            medicineItem.setViewType(0);
            medicineItem.setMedicineType("2");
            medicineList.add(medicineItem);

            for (MedicineDto medicine : listOctMedicine) {
                medicineItem = new MedicineItem();
                medicineItem.setViewType(1);
                medicineItem.setMedicineType("2");

                medicineItem.setUserId(medicine.getUserId());
                medicineItem.setId(medicine.getId());
                medicineItem.setQrFlg(medicine.getQrFlg());
                medicineItem.setPrescriptionId(medicine.getPrescriptionId());
                medicineItem.setMedicineName(medicine.getMedicineName());
                medicineItem.setDose(medicine.getDose());
                medicineItem.setDoseUnit(medicine.getDoseUnit());
                medicineItem.setUsage(medicine.getUsage());
                medicineItem.setUsageInfo(medicine.getUsageInfo());
                medicineItem.setMedicinecomment(medicine.getMedicinecomment());
                medicineItem.setDispense(medicine.getDispense());
                medicineItem.setDispenseUnit(medicine.getDispenseUnit());
                medicineItem.setComment(medicine.getComment());
                medicineItem.setImageData(medicine.getImageData());
                medicineItem.setLink(true);

                medicineList.add(medicineItem);
            }
        }
        // The footer is added only when there is at least one item. An empty database therefore
        // gives an adapter count of 0, which lets switchEmptyView show the empty message.
        addFooterView(medicineList);
        return medicineList;
    }

    /**
     * リスト最後にフッタ追加
     *
     * @param medicineList 薬リスト
     */
    private void addFooterView(List<MedicineItem> medicineList) {
        // Appends a single viewType 2 item; null or empty lists are left unchanged.
        if (null != medicineList && medicineList.size() > 0) {
            MedicineItem medicineItem = new MedicineItem();
            medicineItem.setViewType(2);
            medicineList.add(medicineItem);
        }
    }

    /**
     * リスト空表示切替
     */
    private void switchEmptyView() {
        // Both null checks matter: this can run before onCreateView assigns viewEmpty, or after
        // onDestroy clears the adapter. It reads the adapter's current count, so call it after the
        // adapter has been updated.
        if (null != adapter && null != viewEmpty) {
            viewEmpty.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onRecyclerViewImageviewClicked(View view, MedicineItem medicineItem) {

    }

    @Override
    public void onRecyclerViewClicked(View view, int position, MedicineItem medicineItem) {
        // A prescription id of 0 identifies an OTC medicine, which opens the OTC detail screen
        // with request 13; anything else opens the prescription detail with request 12.
        // medicineType is overwritten before the item is passed as an extra.
        if ((null != medicineItem) && (0 == medicineItem.getPrescriptionId())) {
            medicineItem.setMedicineType("2");
            startMedicineOctDetailActivity(medicineItem);
        } else {
            medicineItem.setMedicineType("1");
            startMedicinePrescriptionDetailActivity(medicineItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a tracking event every time the fragment becomes visible, not only on first
        // creation.
        Common.sendTrackingData(activity, Constants.TRACKING_NAME.MEDICINE_ACTIVITY_STR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter turns later updateMedicine and switchEmptyView calls from
        // still-running tasks or callbacks into no-ops.
        if (null != adapter) {
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 10 to 14 are exactly those used by the start methods below. After RESULT_OK the
        // list is redrawn from the database, and the host is asked to refetch prescriptions.
        switch (requestCode) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                if (Activity.RESULT_OK == resultCode) {
                    MedicineListFragment.this.updateMedicine(MedicineListFragment.this.selectMedicineList());
                    //処方箋再取得
                    MyKarteActivity myKarteActivity = (MyKarteActivity) activity;
                    if (myKarteActivity instanceof MyKarteActivity) {
                        myKarteActivity.updatePrescriptionHistory();
                    }
                } else {
                    //終了要求があれば画面を閉じる
                    if (null != data && data.getBooleanExtra("finish", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("finish", true);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        activity.finish();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    // UI操作
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * 一覧側からの薬登録定義
     */
    private DialogInterface.OnClickListener medicineRegistrationListener = (dialog, which) -> {
        // Item indexes follow the order of R.array.dialog_menu_medicine_registration: 0 opens QR
        // reading, 1 prescription entry and 2 OTC registration. Changing the array order changes
        // which screen opens.
        switch (which) {
            case 0:
                startQrReadActivity();
                break;

            case 1:
                startPrescriptionInfoActivity();
                break;

            case 2:
                startDrugRegistrationActivity();
                break;

            default:
                break;
        }
    };

    /**
     * 薬追加
     */
    public void addMedicine() {
        // Returns quietly when the fragment is not attached, since building the dialog needs the
        // activity's resources.
        if (null == activity) {
            return;
        }
        showMedicineRegistrationDialog();
    }

    /**
     * 薬登録ダイアログ表示
     */
    private void showMedicineRegistrationDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Drug_Registration));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_medicine_registration), medicineRegistrationListener);
        // The cancel label is set as the positive button with no listener, so pressing it only
        // dismisses the dialog.
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        // The dialog is targeted at this fragment with request code 100, the same code newInstance
        // uses for its own target.
        dialogFragment.setTargetFragment(this, 100);
        dialogFragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * プログレスバー切替
     * @param enable true：表示　false：非表示
     */
    private void enableProgressBar(boolean enable) {
        // Requires onCreateView to have run, because progressbar is assigned there.
        progressbar.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * QR読込画面起動
     */
    private void startQrReadActivity() {
        Intent intent = new Intent(activity, MedicineQrReadActivity.class);
        // Each launcher uses a distinct request code that onActivityResult lists: 14 QR, 10
        // prescription entry, 11 OTC registration, 12 prescription detail and 13 OTC detail.
        startActivityForResult(intent, 14);
    }

    /**
     * 処方箋情報画面起動
     */
    private void startPrescriptionInfoActivity() {
        Intent intent = new Intent(activity, MedicinePrescriptionActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * 薬登録画面起動
     */
    private void startDrugRegistrationActivity() {
        Intent intent = new Intent(activity, MedicineOtcActivity.class);
        startActivityForResult(intent, 11);
    }

    /**
     * 処方情報詳細画面起動
     * @param medicineItem お薬情報
     */
    private void startMedicinePrescriptionDetailActivity(MedicineItem medicineItem) {
        Intent intent = new Intent(activity, MedicinePrescriptionDetailActivity.class);
        // The item travels as an Intent extra under "key_intent_param", so MedicineItem must be
        // Parcelable or Serializable for putExtra to accept it.
        intent.putExtra("key_intent_param", medicineItem);
        startActivityForResult(intent, 12);
    }

    /**
     * お薬詳細画面起動
     * @param medicineItem お薬情報
     */
    private void startMedicineOctDetailActivity(MedicineItem medicineItem) {
        Intent intent = new Intent(activity, MedicineOtcDetailActivity.class);
        intent.putExtra("key_intent_param", medicineItem);
        startActivityForResult(intent, 13);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken from getActivity rather than the context argument. The field is never cleared on
        // detach.
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 薬更新
     */
    public void updateMedicine(List<MedicineItem> medicineItemList) {
        // Replaces the adapter's whole contents instead of merging, then refreshes the empty view.
        // Nothing happens once onDestroy has cleared the adapter.
        if (null != adapter) {
            adapter.clearMedicineItemList();
            adapter.addMedicineItemList(medicineItemList);
            adapter.notifyDataSetChanged();

            switchEmptyView();
        }
    }

    /**
     * データ取得
     */
    public void getData() {
        // Skips work when the fragment is detached or not yet attached, because every load path
        // needs activity.
        if (isDetached() || null == activity) {
            return;
        }

        // A fetch starts only while at least one API object is null. After a full online chain,
        // later calls do nothing. If the prescription API failed, the medicine API object stays
        // null and the next call retries. The offline path creates neither object, so it reloads
        // from the database on every call.
        if ((getPrescriptionApi == null) || (getMedicineApi == null)) {
            enableProgressBar(true);

            if (Util.isConnected(activity)) {
                execGetPrescriptionApi();
            } else {
                new GetMedicineDataTask().execute();
            }
        }
    }

    /**
     * Offline load: the database query runs in doInBackground off the UI thread, and onPostExecute
     * redraws the list and hides the spinner on the UI thread.
     */
    class GetMedicineDataTask extends AsyncTask<Void, Void, List<MedicineItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MedicineItem> doInBackground(Void... voids) {
            return selectMedicineList();
        }

        @Override
        protected void onPostExecute(List<MedicineItem> result) {
            super.onPostExecute(result);
            updateMedicine(selectMedicineList());
            enableProgressBar(false);
        }
    }

    /**
     * 薬サムネイル情報ダウンロード処理
     */
    private class ThumbnailDownloadTask extends AsyncTask<List<GetMedicineData>, Void, List<GetMedicineData>> {
        /**
         * Prepares each medicine's thumbnail before the database sync. data.url is rewritten in
         * place to the encrypted, Base64-encoded path of a local file, and onPostExecute stores
         * that value as imageData.
         */
        public ThumbnailDownloadTask() {
        }

        @Override
        protected List<GetMedicineData> doInBackground(List<GetMedicineData>... responseData) {
            try {
                // Each local imageData value is Base64 text. Decoding it and passing the bytes
                // through Util.decryptToByte with the key gives the thumbnail file's path.
                List<GetMedicineData> getMedicineDataList = responseData[0];

                for (GetMedicineData data : getMedicineDataList) {
                    // Looks up the stored row by the server's id so the existing imageData can be
                    // reused or cleaned up.
                    MedicineDto medicineDto = mySosDb.selectMedicineWithMedId(data.id);
                    String url = data.url;
                    // An empty url means the server no longer has an image for this medicine, so
                    // the locally cached file is deleted.
                    if (TextUtils.isEmpty(url)) {
                        //サムネイル画像削除
                        String filePath = medicineDto.getImageData();
                        if (!TextUtils.isEmpty(filePath)) {
                            try {
                                byte[] decodeBytes = Util.decodeBse64(filePath);
                                if (null != decodeBytes) {
                                    byte[] decryptArray = Util.decryptToByte(KEY_DATA_BASE, decodeBytes);
                                    if (null != decryptArray) {
                                        Uri convertUri = Uri.parse(new String(decryptArray));
                                        File file = new File(convertUri.getPath());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //サムネイル取得
                        String storageFilePath = medicineDto.getImageData();
                        // A cached file is reused only if it still exists and the per-user flag is
                        // set; onPostExecute sets that flag after each sync. data.url then takes
                        // the stored encrypted value, so the database keeps it and nothing is
                        // downloaded.
                        if (!TextUtils.isEmpty(storageFilePath)) {
                            byte[] decodePath = Util.decodeBse64(storageFilePath);
                            if (null != decodePath) {
                                byte[] urlArray = Util.decryptToByte(KEY_DATA_BASE, decodePath);
                                if (null != urlArray) {
                                    String fileName = new String(urlArray);
                                    Uri convertUri = Uri.parse(fileName);
                                    File file = new File(convertUri.getPath());
                                    String userId = PreferenceUtil.getUserId(activity);
                                    if (file.exists() && PreferenceUtil.isMedicineFamilyThumbDLFlag(activity, userId)) {
                                        data.url = storageFilePath;
                                        continue;
                                    }
                                }
                            }
                        }
                        Bitmap bitmap = null;
                        // try-with-resources closes the stream. An IOException, or bytes
                        // BitmapFactory cannot decode, leave bitmap null, and the item then keeps
                        // its remote URL.
                        try (InputStream in = new URL(data.url).openStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (null == bitmap) {
                            continue;
                        }
                        // The file content is the bitmap bytes, encrypted and then Base64-encoded.
                        // If encryption returns null, an empty string is written instead.
                        String base64FamilyThumb = "";
                        byte[] byteArray = BitmapUtil.getBytes(bitmap);
                        byte[] encryptArray = Util.encryptFromByte(KEY_DATA_BASE, byteArray);
                        if (null != encryptArray) {
                            base64FamilyThumb = Util.encodeBase64(encryptArray);
                        }
                        // The file is named after the medicine id, so a new download for the same
                        // medicine reuses that name. If no file or path results, data.url keeps
                        // the remote URL.
                        File file = FileUtil.createFile(activity, String.valueOf(data.id), base64FamilyThumb);
                        String storagePath = file != null ? file.getPath() : null;
                        if (!TextUtils.isEmpty(storagePath)) {
                            byte[] pathArray = Util.encryptFromByte(KEY_DATA_BASE, storagePath.getBytes());
                            if (null != pathArray) {
                                String encodeString = Util.encodeBase64(pathArray);
                                data.url = encodeString;
                            }
                        }
                    }
                }
                return getMedicineDataList;
            } catch (Exception e) {
                // An exception in the loop ends the downloads; the response is still synced, and
                // the rows not reached keep their remote URL, as after a failed download.
                return responseData[0];
            }
        }

        @Override
        protected void onPostExecute(List<GetMedicineData> responseData) {
            // Sets the per-user flag that later lets the loop reuse cached thumbnails, then diffs
            // the response against stored rows by id. For example, local ids 1, 2, 3 and response
            // ids 2, 3, 4 give updates for 2 and 3, an insert for 4 and a delete for 1.
            if (null != responseData && responseData.size() > 0) {
                String userId = PreferenceUtil.getUserId(activity);
                PreferenceUtil.setMedicineFamilyThumbDLFlag(activity, userId);
                List<MedicineDto> medicineDtoList = mySosDb.selectMedicineList();
                List<MedicineDto> listUpdateMst = new ArrayList<>();
                List<MedicineDto> listInsertMst = new ArrayList<>();
                List<Integer> listDeleteMst = new ArrayList<>();
                List<Integer> listMedicineId = new ArrayList<>();
                for (GetMedicineData data : responseData) {
                    listMedicineId.add(data.id);
                }
                List<Integer> listMemedicineId = new ArrayList<>();
                for (MedicineDto data : medicineDtoList) {
                    listMemedicineId.add(data.getId());
                }
                for (GetMedicineData data : responseData) {
                    MedicineDto medicineDto = new MedicineDto();
                    medicineDto.setUserId(PreferenceUtil.getUserId(activity));
                    medicineDto.setId(data.id);

                    medicineDto.setQrFlg(data.qrFlg);
                    // An empty prescriptionId becomes 0, which selectMedicineList treats as OTC. A
                    // non-numeric value makes Integer.parseInt throw a NumberFormatException.
                    medicineDto.setPrescriptionId(TextUtils.isEmpty(data.prescriptionId) ? 0 : Integer.parseInt(data.prescriptionId));
                    medicineDto.setRp(data.rp);
                    medicineDto.setMedicineName(data.name);
                    medicineDto.setDose(data.dose);
                    medicineDto.setDoseUnit(data.doseUnit);
                    medicineDto.setUsage(data.usage);
                    medicineDto.setUsageInfo(data.usageInfo);
                    medicineDto.setMedicinecomment(data.medicinecomment);
                    medicineDto.setDispense(data.dispense);
                    medicineDto.setDispenseUnit(data.dispenseUnit);
                    medicineDto.setComment(data.comment);
                    medicineDto.setImageData(data.url);

                    // Ids already present locally are updated and new ones inserted; each write
                    // runs only when its list is non-empty.
                    if (listMemedicineId.contains(data.id)) {
                        listUpdateMst.add(medicineDto);
                    } else {
                        listInsertMst.add(medicineDto);
                    }
                }
                for (MedicineDto data : medicineDtoList) {
                    if (!listMedicineId.contains(data.getId())) {
                        listDeleteMst.add(data.getId());
                    }
                }
                if (listUpdateMst.size() > 0) {
                    mySosDb.updateMedicine(listUpdateMst);
                }
                if (listInsertMst.size() > 0) {
                    mySosDb.insertMedicine(listInsertMst);
                }
                if (listDeleteMst.size() > 0) {
                    mySosDb.deleteMedicine(listDeleteMst);
                }
            } else {
                // A null or empty result clears every stored medicine, the same outcome as an
                // empty API response.
                mySosDb.deleteMedicineAll();
            }
            // Always redraws from the database after the sync, so the list shows exactly what was
            // stored rather than the raw response.
            updateMedicine(selectMedicineList());
            enableProgressBar(false);
        }
    }
}
