/*
 * Shows a prescription that has just been registered: its dates, hospital, department, doctor,
 * pharmacy, pharmacist, comment, content, take period and medicine fee, with its medicine list
 * below. newInstance serializes the PrescriptionItem into the arguments under "key_intent_param",
 * and onCreateView reads it back and fills the views. onCreateView relies on the activity field
 * that onAttach sets, which the fragment lifecycle runs first. After the activity exists,
 * onActivityCreated adjusts the host's header, cancel and complete controls, but only when the
 * host is a MedicinePrescriptionActivity. All clicks pass through onClick: Done sets RESULT_OK and
 * finishes the host, and the footer button opens MedicinePreAddFragment on the back stack.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.adapter.MedicineListAdapter;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.PrescriptionItem;

/**
 * 処方情報　処方登録完了画面Fragment
 *
 */
public class MedicinePreResultFragment extends BaseFragment implements MedicineListAdapter.MedicineEventListener, View.OnClickListener {
    /**
     * 連続タップ防止間隔（ミリ秒）
     */
    private static final long EXECUTABLE_INTERVAL = 500L;

    /**
     * クラス名
     */
    private static final String TAG = MedicinePreResultFragment.class.getSimpleName();

    private static final String TAG_IMAGE = "TAG_IMAGE";    // 処方箋画像

    /**
     * 処方レコード
     */
    private PrescriptionItem prescription;

    /**
     * Activity
     */
    private Activity activity;

    /**
     * RecyclerView（メディシンリスト）
     */
    private RecyclerView recyclerView;

    /**
     * RecyclerView（メディシンリスト）アダプタ
     */
    private MedicineListAdapter adapter;

    /**
     * レイアウト（処方の内容/使用期間）
     */
    private LinearLayout prescriptionInfoDetailLayout;

    /**
     * 処方登録完了画面Fragment生成
     *
     * @param fragment Fragment      処方情報登録画面Fragment
     * @param prescription 処方レコード
     * @return MedicinePreResultFragment 処方登録完了画面Fragment
     */
    public static MedicinePreResultFragment newInstance(Fragment fragment, PrescriptionItem prescription) {
        MedicinePreResultFragment medicinePreResultFragment = new MedicinePreResultFragment();
        // The calling fragment becomes the target with request code 100. putSerializable requires
        // PrescriptionItem to be Serializable.
        medicinePreResultFragment.setTargetFragment(fragment, 100);
        Bundle args = new Bundle();
        args.putSerializable("key_intent_param", prescription);
        medicinePreResultFragment.setArguments(args);
        return medicinePreResultFragment;
    }

    /**
     * 処方情報画面表示
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.medicine_prescription_result_view, viewGroup, false);

        // Arguments are assumed non-null because instances come from newInstance; a missing bundle
        // or a null prescription throws at the first getter below.
        this.prescription = (PrescriptionItem) getArguments().getSerializable("key_intent_param");

        //処方日
        if (!TextUtils.isEmpty(prescription.getPrescriptionDate())) {
            TextView prescriptionDrugDate = view.findViewById(R.id.prescriptionDrugDate);
            // The date is stored as an epoch-millisecond string. It is parsed into a Date, turned
            // into an API date string by Common, then reformatted to yyyy/MM/dd by Util. Text that
            // is not numeric throws NumberFormatException, and an empty value leaves the view as
            // the layout defines it.
            final String date =
            Util.getFormattedDate(this.activity,
                    Common.toApiDateString(new Date(Long.parseLong(prescription.getPrescriptionDate()))),
                    "yyyy/MM/dd");
            prescriptionDrugDate.setText(date);
        }

        //病院名
        TextView hospital = view.findViewById(R.id.hospital);
        hospital.setText(prescription.getHospital());

        //診療科
        TextView dispense = view.findViewById(R.id.dispense);
        dispense.setText(prescription.getDepartment());

        //医師名
        TextView doctor = view.findViewById(R.id.doctor);
        doctor.setText(prescription.getDoctor());

        //調剤薬局名
        TextView pharmacy = view.findViewById(R.id.pharmacy);
        pharmacy.setText(prescription.getPharmacy());

        //薬剤師名
        TextView pharmacist = view.findViewById(R.id.pharmacist);
        pharmacist.setText(prescription.getPharmacist());

        //服用時コメント
        TextView takecomment = view.findViewById(R.id.takecomment);
        takecomment.setText(prescription.getTakecomment());

        //処方内容
        if (!TextUtils.isEmpty(prescription.getContent())) {
            LinearLayout prescriptionContentArea = view.findViewById(R.id.prescriptionContentArea);
            // The content area is made visible only when content text exists; otherwise it keeps
            // the visibility set in the layout.
            prescriptionContentArea.setVisibility(View.VISIBLE);
            TextView prescriptionContent = view.findViewById(R.id.prescriptionContent);
            prescriptionContent.setText(prescription.getContent());
        }

        //服用期間
        if (!TextUtils.isEmpty(prescription.getDataTakeStart())) {
            TextView startData = view.findViewById(R.id.startData);
            final String startDate =
                    Util.getFormattedDate(this.activity,
                            Common.toApiDateString(new Date(Long.parseLong(prescription.getDataTakeStart()))),
                            "yyyy/MM/dd");
            startData.setText(startDate);
        }

        // The end date is converted the same way as the start date but on its own, so either one
        // can be shown without the other.
        if (!TextUtils.isEmpty(prescription.getDataTakeEnd())) {
            TextView endData = view.findViewById(R.id.endData);
            final String endDate =
                    Util.getFormattedDate(this.activity,
                            Common.toApiDateString(new Date(Long.parseLong(prescription.getDataTakeEnd()))),
                            "yyyy/MM/dd");
            endData.setText(endDate);
        }
        //薬剤料
        TextView medicineFee = view.findViewById(R.id.medicineFee);
        // The fee is grouped with separators and wrapped in a yen sign and trailing dash, for
        // example 12345 becomes "12,345" and is shown as "¥12,345-". A value Integer.valueOf
        // cannot parse throws here.
        String medicineFeePrice = String.format(Locale.JAPANESE, "%,d", Integer.valueOf(prescription.getMedicineFee()));
        medicineFee.setText(String.format(Locale.JAPANESE, "¥%s-", medicineFeePrice));

        //薬剤追加ボタン
        Button footerButton = view.findViewById(R.id.footerButton);
        footerButton.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        footerButton.setText(getString(R.string.Medicine_Add));
        footerButton.setVisibility(View.VISIBLE);
        // Footer clicks go to onClick, which matches them by the id footerButton.
        footerButton.setOnClickListener(this);

        // 薬剤情報一覧
        adapter = new MedicineListAdapter(this.activity, this, prescription.getMedicineList());
        adapter.notifyDataSetChanged();

        // 薬剤情報一覧
        recyclerView = view.findViewById(R.id.medicineList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        // swapAdapter with true removes and recycles any views already held before the new adapter
        // takes over.
        recyclerView.swapAdapter(adapter, true);

        prescriptionInfoDetailLayout = view.findViewById(R.id.prescriptionInfoDetailLayout);

        // 薬剤情報表示可否
        final boolean medicineInfoVisible = prescription.getMedicineList().size() > 0;
        // The detail layout is shown only when the prescription has at least one medicine, and is
        // GONE for an empty list. A null list would throw on size().
        enablePrescriptionList(medicineInfoVisible);

        return view;
    }

    /**
     * タイトル（画面上部）
     */
    private void setHeaderTitle() {
        // Each host helper does nothing unless the host is a MedicinePrescriptionActivity, so the
        // fragment can sit in another activity without a cast failure.
        if ((this.activity != null) && (this.activity instanceof MedicinePrescriptionActivity)) {
            MedicinePrescriptionActivity medicinePrescriptionActivity = ((MedicinePrescriptionActivity) this.activity);
            TextView headerTitle = medicinePrescriptionActivity.getHeaderTitleTv();
            headerTitle.setText(getString(R.string.Title_MedicineAdd));
        }
    }

    /**
     * キャンセルボタン
     */
    private void setCancelButton() {
        if ((this.activity != null) && (this.activity instanceof MedicinePrescriptionActivity)) {
            MedicinePrescriptionActivity medicinePrescriptionActivity = ((MedicinePrescriptionActivity) this.activity);
            // INVISIBLE hides the cancel control but keeps its space, so the header layout does
            // not shift.
            medicinePrescriptionActivity.getCancelButtonIb().setVisibility(View.INVISIBLE);
        }
    }

    /**
     *　完了ボタン
     */
    private void setCompleteButton() {
        if ((this.activity != null) && (this.activity instanceof MedicinePrescriptionActivity)) {
            MedicinePrescriptionActivity medicinePrescriptionActivity = ((MedicinePrescriptionActivity) this.activity);
            TextView completeButton = medicinePrescriptionActivity.getNextButtonTv();
            completeButton.setVisibility(View.VISIBLE);
            completeButton.setText(R.string.Common_Done);
            // onClick treats the Done case by the id rightTextView, so the host's next button is
            // expected to carry that id for this listener to act.
            completeButton.setOnClickListener(this);
        }
    }

    /**
     * Taps on list items and their images are ignored on this screen.
     */
    @Override
    public void onRecyclerViewClicked(View v, int position, MedicineItem info) {
    }

    @Override
    public void onRecyclerViewImageviewClicked(View v, MedicineItem p) {

    }

    /**
     * 薬剤情報表示可否
     *
     * @param isEnable TRUE：表示、FALSE：非表示
     */
    private void enablePrescriptionList(boolean isEnable) {
        if (isEnable) {
            prescriptionInfoDetailLayout.setVisibility(View.VISIBLE);
        } else {
            prescriptionInfoDetailLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These run after the activity is created, when the host's header views exist and
        // this.activity is already set.
        setHeaderTitle();
        setCancelButton();
        setCompleteButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = getActivity();
    }

    @Override
    public void onClick(View view) {
        // Disabling the clicked view blocks double taps until the delayed task below enables it
        // again.
        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.rightTextView:      // 完了
                // The result is set before appFinish, so the caller of the host activity receives
                // RESULT_OK.
                this.activity.setResult(Activity.RESULT_OK);
                appFinish();
                break;
            case R.id.footerButton:      // 薬剤追加
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    tx.addToBackStack(null);
                    // The same prescription object and the flag true are handed to the add screen.
                    // replace on the back stack lets Back return to this summary.
                    MedicinePreAddFragment medicinePreAddFragment = MedicinePreAddFragment.newInstance(this, this.prescription, true);
                    tx.replace(R.id.container, medicinePreAddFragment, MedicinePreResultFragment.TAG);
                    tx.commit();
                }
                break;
        }

        // The view is enabled again after EXECUTABLE_INTERVAL (500 ms) on the current thread's
        // looper. This also happens for ids no case matches.
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * 処方登録完了画面終了
     */
    private void appFinish() {
        // This fragment is removed first and then the host activity is finished.
        this.getFragmentManager().beginTransaction().remove(this).commit();

        this.activity.finish();
    }

    /**
     * Results from fragments started here are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
