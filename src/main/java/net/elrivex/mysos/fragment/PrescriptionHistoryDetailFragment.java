/*
 * Shows one prescription record passed in as a fragment argument: its dates, hospital, department,
 * doctor, pharmacy, pharmacist, comments, fee and taking period, plus a list of its medicines read
 * from the local database. onAttach caches the host activity and its lock-screen flag before
 * onCreateView builds the screen, and onActivityCreated then fills the host's header. The back
 * button finishes the activity, and the edit button pushes the edit fragment onto the back stack.
 * The footer button asks for confirmation, calls the delete API, and only after the server reports
 * success removes the local record and finishes with RESULT_OK. When the lock-screen flag is set,
 * both edit and delete are hidden. Tapping a medicine row pushes that medicine's detail fragment.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.PrescriptionHistoryDetailActivity;
import net.elrivex.mysos.adapter.MedicineListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.network.api.DelPrescriptionApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.PrescriptionItem;

import org.json.JSONObject;

public class PrescriptionHistoryDetailFragment extends BaseFragment implements MedicineListAdapter.MedicineEventListener,
        View.OnClickListener, DelPrescriptionApi.DelPrescriptionCallback {
    /**
     * TAG
     */
    private static final String TAG = PrescriptionHistoryDetailFragment.class.getSimpleName();
    /**
     * Activity
     */
    private Activity activity;
    /**
     * ロック画面表示フラグ
     */
    private boolean isLockScreenExecFlg;
    /**
     * DB
     */
    private MySosDb mySosDb;
    /**
     * 500ミリ秒
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Prescription read from the arguments in onCreateView; its ID drives the medicine query, the
     * delete request and the local deletion.
     */
    private PrescriptionItem prescription;
    /**
     * 薬一覧
     */
    private MedicineListAdapter adapter;
    /**
     * Section wrapping the medicine list, hidden when the prescription has no medicines.
     */
    private LinearLayout medicineMedicationListLayout;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so the request object stays referenced while the delete call is in progress.
     */
    private DelPrescriptionApi delPrescriptionApi;

    /**
     * 画面インスタンス化
     * @param fragment
     * @param prescriptionItem
     * @return
     */
    public static PrescriptionHistoryDetailFragment newInstance(Fragment fragment, PrescriptionItem prescriptionItem) {
        // The item is stored under "key_intent_param", the same key onCreateView reads it back
        // from; request code 100 is the one reused for the confirmation dialog's target.
        PrescriptionHistoryDetailFragment fragment1 = new PrescriptionHistoryDetailFragment();
        fragment1.setTargetFragment(fragment, 100);
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_intent_param", prescriptionItem);
        fragment1.setArguments(bundle);
        return fragment1;
    }

    /**
     * 画面生成
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medicine_history_detail_view, container, false);
        mySosDb = getMySosDb();
        Bundle bundle = getArguments();
        if (bundle == null) {
            appFinish();
        }
        // The delete branch below and every field shown afterwards rely on this item being
        // present.
        this.prescription = (PrescriptionItem) bundle.getSerializable("key_intent_param");
        // 薬詳細削除から呼び出された時の薬情報削除処理
        boolean isDelete = bundle.getBoolean("delete", false);
        // When the arguments carry "delete" set to true, the given medicine is dropped from the
        // prescription's in-memory list; matching goes through contains and remove, so it follows
        // MedicineItem's equality. The list drawn further down is re-read from the database, not
        // from this in-memory list.
        if (isDelete) {
            MedicineItem object = (MedicineItem) bundle.getSerializable("medicine_object");
            List<MedicineItem> medicineList = this.prescription.getMedicineList();
            if (medicineList != null && medicineList.contains(object)) {
                medicineList.remove(object);
            }
        }

        // 画面出力
        String strDate;
        if (!TextUtils.isEmpty(this.prescription.getPrescriptionDate())) {
            // The prescription date is parsed directly as epoch milliseconds, with no seconds
            // check, unlike the two taking-period dates below.
            Date d = new Date(Long.parseLong(this.prescription.getPrescriptionDate()));
            strDate = Common.toApiDateString(d);
            strDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
            ((TextView) view.findViewById(R.id.prescriptionDrugDate)).setText(strDate);
        }
        ((TextView) view.findViewById(R.id.hospital)).setText(this.prescription.getHospital());
        ((TextView) view.findViewById(R.id.dispense)).setText(this.prescription.getDepartment());
        ((TextView) view.findViewById(R.id.doctor)).setText(this.prescription.getDoctor());
        ((TextView) view.findViewById(R.id.pharmacy)).setText(this.prescription.getPharmacy());
        ((TextView) view.findViewById(R.id.pharmacist)).setText(this.prescription.getPharmacist());
        ((TextView) view.findViewById(R.id.takecomment)).setText(this.prescription.getTakecomment());
        if (!TextUtils.isEmpty(this.prescription.getContent())) {
            ((LinearLayout) view.findViewById(R.id.prescriptionContentArea)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.prescriptionContent)).setText(this.prescription.getContent());
        }
        ((TextView) view.findViewById(R.id.medicineFee)).setText(String.format(Locale.JAPANESE, "%,d", Integer.valueOf(this.prescription.getMedicineFee())));
        if (!TextUtils.isEmpty(this.prescription.getDataTakeStart())) {
            long l = Long.parseLong(this.prescription.getDataTakeStart());
            // 秒単位の値はミリ秒に変換
            if (l <= 2147500000L) {
                l *= 1000L;
            }
            Date d = new Date(l);
            strDate = Common.toApiDateString(d);
            strDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
            ((TextView) view.findViewById(R.id.startData)).setText(strDate);
        }
        // The end date is converted the same way as the start date; the two blocks must stay in
        // step if the threshold changes.
        String iEndData = this.prescription.getDataTakeEnd();
        if (!TextUtils.isEmpty(this.prescription.getDataTakeEnd())) {
            long l = Long.parseLong(iEndData);
            if (l <= 2147500000L) {
                l *= 1000L;
            }
            Date d = new Date(l);
            strDate = Common.toApiDateString(d);
            strDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
            ((TextView) view.findViewById(R.id.endData)).setText(strDate);
        }

        // 削除ボタン表示
        ConstraintLayout layout = view.findViewById(R.id.medicineDeleteFooter);
        // isLockScreenExecFlg is already set here because onAttach runs before onCreateView; a
        // locked screen hides the whole footer so deletion cannot start.
        if (isLockScreenExecFlg) {
            layout.setVisibility(View.GONE);
        } else {
            // The shared footer button is turned into a red delete button, and this fragment's
            // onClick handles it under the footerButton ID.
            Button button = layout.findViewById(R.id.footerButton);
            button.setTextColor(getResources().getColor(R.color.holo_red_dark));
            button.setText(getString(R.string.Prescription_Delete));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }


        // 一覧作成
        List<MedicineItem> list = getMedicineList(this.prescription.getPrescriptionId());
        // The adapter gets this fragment as its listener, so row taps arrive in
        // onRecyclerViewClicked.
        adapter = new MedicineListAdapter(activity, this, list);
        adapter.notifyDataSetChanged();
        recyclerView = view.findViewById(R.id.medicineList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.swapAdapter(adapter, true);
        // Measuring with UNSPECIFIED specs lets the list report the height of all its rows, and
        // the next lines fix the layout height to that value, so the list is laid out at full
        // content height instead of at a bounded size.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = recyclerView.getMeasuredHeight();
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();
        adapter.notifyDataSetChanged();

        medicineMedicationListLayout = view.findViewById(R.id.medicineMedicationListLayout);
        // An empty query result hides the medicine section; one or more rows show it.
        enablePrescriptionList(list.size() <= 0 ? false : true);
        return view;
    }

    /**
     * お薬手帳一覧表示データ制御
     * @param enable
     */
    private void enablePrescriptionList(boolean enable) {
        // GONE rather than INVISIBLE, so the hidden section takes up no space in the layout.
        medicineMedicationListLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * お薬手帳に紐づく薬の全データ取得
     * @param prescriptionId
     * @return
     */
    private List<MedicineItem> getMedicineList(int prescriptionId) {
        // Builds one row per database record tied to the prescription ID, copying each field
        // across and marking every row with view type 1, medicine type "1" and the link flag; an
        // empty query result gives an empty list.
        List<MedicineItem> list = new ArrayList<>();
        List<MedicineDto> medicineDtoList = mySosDb.selectMedicineWithPreId(prescriptionId);
        MedicineItem medicineItem;
        for (MedicineDto medicineDto : medicineDtoList) {
            medicineItem = new MedicineItem();
            medicineItem.setViewType(1);
            medicineItem.setMedicineType("1");
            medicineItem.setUserId(medicineDto.getUserId());
            medicineItem.setId(medicineDto.getId());
            medicineItem.setQrFlg(medicineDto.getQrFlg());
            medicineItem.setPrescriptionId(medicineDto.getPrescriptionId());
            medicineItem.setMedicineName(medicineDto.getMedicineName());
            medicineItem.setDose(medicineDto.getDose());
            medicineItem.setDoseUnit(medicineDto.getDoseUnit());
            medicineItem.setUsage(medicineDto.getUsage());
            medicineItem.setUsageInfo(medicineDto.getUsageInfo());
            medicineItem.setMedicinecomment(medicineDto.getMedicinecomment());
            medicineItem.setDispense(medicineDto.getDispense());
            medicineItem.setDispenseUnit(medicineDto.getDispenseUnit());
            medicineItem.setComment(medicineDto.getComment());
            medicineItem.setImageData(medicineDto.getImageData());
            medicineItem.setLink(true);
            list.add(medicineItem);
        }
        return list;
    }

    /**
     * ヘッダーにタイトルセット
     */
    private void setHeaderTitle() {
        // The header belongs to the host activity, so nothing is changed when the fragment sits in
        // any other activity.
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            ((PrescriptionHistoryDetailActivity) activity).getHeaderTitle().setText(getString(R.string.PrescriptionContent));
        }
    }

    /**
     * ヘッダーにButton配置
     */
    private void setBackButton() {
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            // The back button is routed to onClick, where its img_back ID finishes the activity.
            ImageButton backBtn = ((PrescriptionHistoryDetailActivity) activity).getBackButton();
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(this);
        }
    }

    /**
     * ヘッダーにEDITボタン配置
     */
    private void setEditButton() {
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            // The edit button is hidden on the lock screen but still gets its text and listener,
            // so it behaves the same if it is shown again.
            TextView rightButton = ((PrescriptionHistoryDetailActivity) activity).getRightButton();
            if (isLockScreenExecFlg) {
                rightButton.setVisibility(View.GONE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
            }
            rightButton.setText(R.string.Edit);
            rightButton.setOnClickListener(this);
        }
    }

    /**
     * Activity 戻り呼び出し
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "");
    }

    /**
     * Activity生成後呼び出し
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The header is set up here rather than in onCreateView, once the host activity has
        // finished creating its own views.
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setBackButton();
        setEditButton();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Cached so later callbacks can use it as context and to set the result and finish; the
        // lock-screen flag is copied from the activity's static field only when the host is the
        // detail activity, otherwise it stays false.
        this.activity = getActivity();
        if (activity instanceof PrescriptionHistoryDetailActivity) {
            isLockScreenExecFlg = PrescriptionHistoryDetailActivity.isLockScreenExecFlg;
        }
    }

    /**
     * Button列操作
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Button二度押し対策
        v.setEnabled(false);
        // The view is disabled before the switch and re-enabled 500 ms later, so a quick second
        // tap on the same button is ignored while the first one is handled.
        switch (v.getId()) {
            case R.id.img_back:
                appFinish();
                break;
            case R.id.rightTextView:
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The four animations apply in order to enter, exit, pop enter and pop exit,
                    // so going back slides in the opposite direction.
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right);
                    // Adding to the back stack lets the back key return to this detail screen from
                    // the edit screen.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(
                            R.id.container,
                            PrescriptionHistoryEditFragment.newInstance(
                                    this,
                                    this.prescription
                            )
                    );
                    fragmentTransaction.commit();
                }
                break;
            case R.id.footerButton:
                showDelPrescriptionDialog();
                break;
        }
        // fakeクリック時対策
        Handler mainHandler = new Handler(Looper.myLooper());
        Runnable runnable = () -> v.setEnabled(true);
        // The re-enable runs on the looper of the current thread; with the click arriving on the
        // main thread, that is the UI looper.
        mainHandler.postDelayed(runnable, EXECUTABLE_INTERVAL);

        //Buttonイベントの再設定
        v.setOnClickListener(this);
    }

    /**
     * お薬手帳 削除Dialog表示
     */
    private void showDelPrescriptionDialog() {
        // Only the positive button starts the deletion; the negative button has no listener, and
        // the dialog can be cancelled.
        DialogData data = new DialogData();
        data.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        data.setPositiveLabel(getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> execDelPrescriptionApi());
        data.setNegativeLabel(getString(R.string.ResultsImageDeleteConfirmCancel), null);
        data.setCanceled(true);
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(data);
        fragment.setTargetFragment(this, 100);
        fragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * お薬手帳削除API呼び出し
     */
    private void execDelPrescriptionApi() {
        // When offline, checkConnected has already shown a blocking alert whose OK finishes the
        // screen, so no request is sent.
        if (!checkConnected()) {
            return;
        }
        delPrescriptionApi = new DelPrescriptionApi(activity, this, false);
        // The prescription ID is sent as a string; the outcome arrives in one of the four
        // DelPrescription callbacks below.
        delPrescriptionApi.execDelPrimaryDoctorApi(String.valueOf(prescription.getPrescriptionId()), true);
    }

    /**
     * お薬手帳削除API成功
     */
    @Override
    public void delPrescriptionApiSuccessful() {
        // お薬手帳削除
        String prescriptionId = String.valueOf(prescription.getPrescriptionId());
        // The local record is removed only after the server confirms the deletion, so a failed
        // request leaves the local data as it was.
        deleteMedicinePrescription(prescriptionId);

        // RESULT_OK is set before finishing so the activity that started this one can tell that a
        // prescription was deleted.
        activity.setResult(Activity.RESULT_OK);
        appFinish();
    }

    /**
     * お薬手帳削除 (DB)
     */
    private void deleteMedicinePrescription(String prescriptionId) {
        // Removes the prescription from the local database by the same ID string that was sent to
        // the server.
        mySosDb.deletePrescriptionHistory(prescriptionId);
    }

    @Override
    public void delPrescriptionApiCancel(JSONObject object) {

    }

    @Override
    public void delPrescriptionApiError(ErrorResponse errorResponse) {
        // No answer from the server: said, and the prescription stays.
        DialogData data = new DialogData();
        // The message is the same server-error text that checkConnected shows, but here the screen
        // stays open because OK has no action.
        data.setMessage(getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave));
        data.setPositiveLabel(getString(R.string.OK), null);
        data.setCanceled(true);
        MySOSDialogFragment.newInstance(data).show(getFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void delPrescriptionApiResponseError(JSONObject object) {

    }

    /**
     * The fragment is removed before its activity finishes; the back button, a failed connectivity
     * check and a successful deletion all end here.
     */
    public void appFinish() {
        getFragmentManager().beginTransaction().remove(this).commit();
        activity.finish();
    }

    @Override
    public void onRecyclerViewClicked(View view, int position, MedicineItem medicineItem) {
        // 薬情報画面表示
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Uses the same slide animations and back stack handling as the edit button, so back
            // returns to this list; the new fragment is tagged with this class's TAG.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(
                    R.id.container,
                    MedicinePreDetailFragment.newInstance(
                            this,
                            medicineItem
                    ), TAG
            );
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRecyclerViewImageviewClicked(View view, MedicineItem medicineItem) {

    }

    /**
     * ネットワーク接続確認
     * @return
     */
    private boolean checkConnected() {
        // On failure the alert cannot be cancelled, so the user must press OK, which finishes the
        // screen, and false is returned to stop the calling step.
        boolean isConnected = Util.isConnected(activity);
        if (!isConnected) {
            // インターネット接続要求アラート表示
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n").append(getString(R.string.SysWave)).toString());
            builder.setPositiveButton(
                    R.string.OK,
                    (dialog, which) -> appFinish()
            );
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        return true;
    }
}
