/*
 * Shows a form for editing one prescription record, passed in as a Serializable argument, and lets
 * the user save or delete it. The form is filled from the record and its linked medicines are
 * loaded from the local database into a list. Records with QR flag 1 get disabled clinic fields
 * and no add-medicine button. Done runs checkInputData, sends the edited copy through
 * SetPrescriptionApi, and only in the success callback copies the edits into the record, writes
 * the database row and finishes the activity. Delete asks for confirmation, calls
 * DelPrescriptionApi and removes the local row on success. The record, three date calendars and
 * the tags on the date views are shared state: pickers write millisecond tags, and createMedicine
 * reads those tags.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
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
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.network.api.DelPrescriptionApi;
import net.elrivex.mysos.network.api.SetPrescriptionApi;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.EditTextUtil;
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.PrescriptionItem;

import org.json.JSONObject;

/**
 * お薬手帳詳細画面(編集)
 */
public class PrescriptionHistoryEditFragment extends BaseFragment implements MedicineListAdapter.MedicineEventListener, View.OnClickListener,
                                                                             DelPrescriptionApi.DelPrescriptionCallback, SetPrescriptionApi.SetPrescriptionApiCallback {

    /**
     * Tag given to the add-medicine and medicine-detail fragments when they replace this one in
     * R.id.container.
     */
    private static final String TAG = "PrescriptionHistoryEditFragment";
    
    /** 処理実行間隔 */
    private static final long EXECUTABLE_INTERVAL = 500;

    /** 薬手帳 */
    private PrescriptionItem prescription;

    /** DB操作クラス */
    private MySosDb mySosDb;

    private EditText hospitalEt;
    private EditText departmentEt;
    private EditText doctorEt;
    private EditText pharmacyEt;
    private EditText pharmacistEt;
    /**
     * Date views show yyyy/MM/dd text. Once a picker sets a date, the view's tag holds that date
     * in milliseconds, and createMedicine reads the tag, not the text.
     */
    private TextView prescriptionDrugDateTv;
    private TextView startDataTv;
    private TextView endDataTv;
    private EditText takecommentEt;
    private EditText medicineFeeEd;

    /**
     * Each calendar seeds one date picker and is changed in place by that picker's callback, so
     * reopening a picker starts on the last chosen date. A new GregorianCalendar starts at the
     * current time, so an empty stored date opens the picker on today.
     */
    private Calendar prescriptionDateCal;
    private Calendar startDataCal;
    private Calendar endDataCal;

    private RelativeLayout rootView;
    
    /** お薬手帳一覧 */
    private RecyclerView recyclerView;
    private MedicineListAdapter adapter;

    /**
     * Set in onAttach, which runs before onCreateView. Used as the context for views, dialogs and
     * the API objects, and as the target of setResult and finish in the API callbacks.
     */
    private Activity activity;

    /**
     * A new instance is created for each request, with this fragment as its callback; the field
     * keeps a reference to the latest one.
     */
    private SetPrescriptionApi setPrescriptionApi;

    private DelPrescriptionApi delPrescriptionApi;

    /** お薬情報エリア */
    private LinearLayout medicineMedicationListLayout;

    /**
     * インスタンスの生成(パラメータを渡す場合のファクトリメソッド)
     *
     * @param targetFragment target フラッグメント
     * @param data お薬手帳アイテム
     */
    public static PrescriptionHistoryEditFragment newInstance(Fragment targetFragment, PrescriptionItem data) {
        // インスタンス生成
        PrescriptionHistoryEditFragment instance = new PrescriptionHistoryEditFragment();
        instance.setTargetFragment(targetFragment, 100);

        // The item is stored under key_intent_param and onCreateView reads it back with the same
        // key, so PrescriptionItem must stay Serializable for the fragment to be built.
        Bundle args = new Bundle();
        args.putSerializable("key_intent_param", data);
        // 引数をフラグメントに設定
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Captured once so that lambdas and API callbacks use the same activity reference without
        // calling getActivity again.
        activity = getActivity();
    }

    /**
     * The header views belong to the host activity. Each of the three setters does anything only
     * when the host is PrescriptionHistoryDetailActivity, and the back and Done buttons send their
     * taps to onClick.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ヘッダーバーを編集（タイトル部分）
        setHeaderTitle();
        // ヘッダーバーを編集（戻るボタン）
        setBackButton();
        // ヘッダーバーを編集（完了ボタン）
        setCompleteButton();
    }

    /**
     * Builds the form from the argument item, picks the read-only QR layout when getQrFlg is 1,
     * loads medicines from the database, sizes the list to fit its rows, hides the medicine area
     * if there are none, and seeds the three date calendars.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.medicine_history_edit_view, container, false);
        // ルートViewの取得
        rootView = view.findViewById(R.id.viewRoot);
        //DBクラスを取得する
        mySosDb = getMySosDb();

        final Bundle args = getArguments();

        // With no arguments there is no record to edit, so appFinish removes the fragment and
        // finishes the host activity.
        if (args == null) {
            appFinish();
        }

        // 取得したお薬手帳アイテムを保持
        prescription = (PrescriptionItem) args.getSerializable("key_intent_param");

        // スクロールビュー取得
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        // スクロールビュータッチ処理を定義
        scrollView.setOnTouchListener((view1, motionEvent) -> {
            // 入力フォームを閉じる処理
            hideSoftInputFromWindow(activity);
            // Returning false leaves the touch unconsumed, so the ScrollView still scrolls. The
            // listener only hides the keyboard before that happens.
            return false;
        });

        // QR読み込みから作成された薬手帳の場合
        if (1 == prescription.getQrFlg()) {
            // QR処方薬手帳用のレイアウト作成
            setupQrCodeLayout(view);
        } else {
            // 通常の薬手帳用のレイアウト作成
            setupLayout(view);
        }

        // お薬情報のDBテーブルより紐づくレコードを取得
        List<MedicineItem> medicineList = getMedicineList(prescription.getPrescriptionId());
        // アダプター
        adapter = new MedicineListAdapter(activity, this, medicineList);
        adapter.notifyDataSetChanged();
        // viewを取得
        recyclerView = view.findViewById(R.id.medicineList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        // 性能維持のため固定
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 item views cached off screen, so scrolling the outer ScrollView does not
        // rebind rows that were already built.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.swapAdapter(adapter, true);
        // 描画イメージの高さ・幅を調整
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Both measure specs are UNSPECIFIED, so the list reports the full height of its rows.
        // Writing that height into the layout params lays out every row at once inside the outer
        // ScrollView.
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        // 一覧の高さを計測結果に合わせる
        params.height = recyclerView.getMeasuredHeight();

        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();

        // お薬情報エリアを取得
        medicineMedicationListLayout = view.findViewById(R.id.medicineMedicationListLayout);

        // お薬情報の登録数を取得(結果が0より大きい場合は表示、0以下の場合は非表示)
        boolean isVisible = (medicineList.size() > 0);

        // 非表示処理
        enablePrescriptionList(isVisible);

        // The record date is parsed as milliseconds with no seconds scaling, unlike the start and
        // end dates below. A non-numeric string would make Long.parseLong throw here.
        prescriptionDateCal = new GregorianCalendar();
        // 薬情報取得日が存在する場合のみカレンダーを設定する
        if (!TextUtils.isEmpty(prescription.getPrescriptionDate())) {
            prescriptionDateCal.setTimeInMillis(Long.parseLong(prescription.getPrescriptionDate()));
        }

        // Example: a stored 1600000000 is at or below 2147500000, so it is multiplied to
        // 1600000000000 ms. A stored 1600000000000 is above the threshold and is used as it is.
        startDataCal = new GregorianCalendar();
        // 服薬期間(開始)が存在する場合のみカレンダーを設定する
        if (!TextUtils.isEmpty(prescription.getDataTakeStart())) {
            // The stored value, read as seconds when small enough like the shown text, seeds the
            // start picker.
            long dataTakeStart = Long.parseLong(prescription.getDataTakeStart());
            startDataCal.setTimeInMillis(dataTakeStart <= 2147500000L ? dataTakeStart * 1000L : dataTakeStart);
        }

        endDataCal = new GregorianCalendar();
        // 服薬期間(終了)が存在する場合のみカレンダーを設定する
        if (!TextUtils.isEmpty(prescription.getDataTakeEnd())) {
            // Same as the start date: the stored value, scaled from seconds, seeds the end picker.
            long dataTakeEnd = Long.parseLong(prescription.getDataTakeEnd());
            endDataCal.setTimeInMillis(dataTakeEnd <= 2147500000L ? dataTakeEnd * 1000L : dataTakeEnd);
        }

        // 画面構成
        return view;
    }

    /**
     * お薬情報一覧の非表示(表示)処理
     *
     * @param isVisible 表示:true, 非表示:false
     */
    private void enablePrescriptionList(boolean isVisible) {
        // GONE, not INVISIBLE, so a record with no medicines leaves no blank gap where the
        // medicine area would be.
        int resultVisibility;

        if (isVisible) {
            resultVisibility = View.VISIBLE;
        } else {
            resultVisibility = View.GONE;
        }

        // 非表示処理
        medicineMedicationListLayout.setVisibility(resultVisibility);

    }

    /**
     * ヘッダーバーを編集（タイトル部分）
     */
    private void setHeaderTitle() {
        //タイトル部分
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            // Only the title text changes; the header view itself stays owned by the host
            // activity.
            final TextView headerTitle = ((PrescriptionHistoryDetailActivity) activity).getHeaderTitle();
            headerTitle.setText(getString(R.string.PrescriptionContent));
        }
    }

    /**
     * ヘッダーバーを編集（戻るボタン）
     */
    private void setBackButton() {
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            // The back button's id is img_back, which is how onClick tells it apart from the other
            // views that share this listener.
            final ImageButton backButton = ((PrescriptionHistoryDetailActivity) activity).getBackButton();
            backButton.setVisibility(View.VISIBLE);
            //タップ処理の設定
            backButton.setOnClickListener(this);
        }
    }

    /**
     * ヘッダーバーを編集（完了ボタン）
     */
    private void setCompleteButton() {
        if (activity != null && activity instanceof PrescriptionHistoryDetailActivity) {
            // The right header button (id rightTextView) is turned into the Done button; onClick
            // runs validation and the update call when it is tapped.
            final TextView rightButton = ((PrescriptionHistoryDetailActivity) activity).getRightButton();
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.Common_Done);
            //タップ処理の設定
            rightButton.setOnClickListener(this);
        }
    }

    /**
     * QR読み込みでないお薬手帳詳細のレイアウト構成を行う
     *
     * @param view ビュー
     */
    private void setupLayout(View view) {

        // 薬情報取得日
        prescriptionDrugDateTv = view.findViewById(R.id.prescriptionDrugDate);
        // In this editable layout every text field stays enabled, all three date views open
        // pickers through onClick, and both the add and delete footers are shown.
        prescriptionDrugDateTv.setOnClickListener(this);

        // 薬情報取得日を設定
        if (!TextUtils.isEmpty(prescription.getPrescriptionDate())) {
            // The stored millisecond string goes through Common.toApiDateString and then
            // Util.getFormattedDate with yyyy/MM/dd. Every date on this screen uses the same two
            // steps.
            final String date = Common.toApiDateString(new Date(Long.parseLong(prescription.getPrescriptionDate())));
            final String formatDate = Util.getFormattedDate(activity, date, "yyyy/MM/dd");
            prescriptionDrugDateTv.setText(formatDate);
        }

        // 病院名
        hospitalEt = view.findViewById(R.id.hospital);
        hospitalEt.setText(prescription.getHospital());

        // 診療科
        departmentEt = view.findViewById(R.id.dispense);
        departmentEt.setText(prescription.getDepartment());

        // 医師
        doctorEt = view.findViewById(R.id.doctor);
        doctorEt.setText(prescription.getDoctor());

        // 調剤薬局名
        pharmacyEt = view.findViewById(R.id.pharmacy);
        pharmacyEt.setText(prescription.getPharmacy());

        // 薬剤師
        pharmacistEt = view.findViewById(R.id.pharmacist);
        pharmacistEt.setText(prescription.getPharmacist());

        // お薬飲むときの注意
        takecommentEt = view.findViewById(R.id.takecomment);
        takecommentEt.setText(prescription.getTakecomment());

        // 服薬期間(開始)
        startDataTv = view.findViewById(R.id.startData);
        startDataTv.setOnClickListener(this);

        String dataTakeStart = prescription.getDataTakeStart();
        if (!TextUtils.isEmpty(dataTakeStart)) {
            long datetake = Long.parseLong(dataTakeStart);
            // Same seconds-to-milliseconds rule as the start calendar in onCreateView, so the
            // displayed text and the picker's starting date agree.
            if (datetake <= 2147500000L) {
                // msecに変換
                datetake *= 1000L;
            }
            String strDate = Common.toApiDateString(new Date(datetake));
            final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
            startDataTv.setText(formatDate);
        }

        // 服薬期間(終了)
        endDataTv = view.findViewById(R.id.endData);
        endDataTv.setOnClickListener(this);

        String dataTakeEnd =  prescription.getDataTakeEnd();
        if (!TextUtils.isEmpty(dataTakeEnd)) {
            long dataTake = Long.parseLong(dataTakeEnd);
            if (dataTake <= 2147500000L) {
                // msecに変換
                dataTake *= 1000L;
            }

            // String→Date型に変換
            String strDate = Common.toApiDateString(new Date(dataTake));
            // 日付フォーマットを変更
            final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");

            endDataTv.setText(formatDate);
        }

        // 薬代
        medicineFeeEd = view.findViewById(R.id.medicineFee);
        // Caps the fee field at 6 characters through EditTextUtil.lengthFilter. The
        // comma-formatted text counts toward this limit, so 123,456 already has 7.
        EditTextUtil.lengthFilter(medicineFeeEd, 6);
        // Locale.JAPANESE with %,d adds comma separators, for example a fee of 12000 shows as
        // 12,000.
        medicineFeeEd.setText(String.format(Locale.JAPANESE, "%,d", prescription.getMedicineFee()));

        // 薬代(入力フォーム)のフォーカス状態変化時の処理を定義
        medicineFeeEd.setOnFocusChangeListener((view1, b) -> {
            // 入力フォームの入力内容取得
            String medicineFeeStr = medicineFeeEd.getText().toString();
            // When the field gains focus, commas are stripped so the user edits bare digits
            // (12,000 becomes 12000) and the keyboard is shown. When focus is lost,
            // medicineFeeChangeFormat puts the separators back.
            if (b) {
                // フォーカスが当たったら数字のみの表示に
                if (!android.text.TextUtils.isEmpty(medicineFeeStr) && medicineFeeStr.length() > 0) {
                    medicineFeeStr = medicineFeeStr.replaceAll(",", "");
                    medicineFeeEd.setText(medicineFeeStr);
                    InputMethodManager inputMethodManager =
                        (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.showSoftInput(view1, 0);
                }
            } else {
                // フォーカスが外れた場合、数字の桁区切り表示変更処理を行う
                medicineFeeChangeFormat(medicineFeeStr);
            }

        });

        // 薬代(入力フォーム)の入力アクションを検知
        medicineFeeEd.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the IME Done action is handled, and it returns true because
            // medicineFeeChangeFormat always does. Any other action returns false and keeps its
            // default behaviour.
            boolean isDispatched = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                isDispatched = medicineFeeChangeFormat(textView.getText().toString());
            }

            return isDispatched;
        });

        // フッター領域の処方お薬の追加
        final LinearLayout footerLayout = view.findViewById(R.id.medicineAddFooter);
        // This button's id is R.id.button, which onClick maps to opening the add-medicine fragment
        // for this record.
        Button medicineAddBtn = footerLayout.findViewById(R.id.button);
        medicineAddBtn.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        medicineAddBtn.setText(getString(R.string.Medicine_Add)); //テキスト
        medicineAddBtn.setVisibility(View.VISIBLE); //表示
        medicineAddBtn.setOnClickListener(this);

        // フッター領域の処方お薬の削除
        final LinearLayout footerDelLayout = view.findViewById(R.id.medicineDeleteFooter);
        // The id footerButton sends taps to the delete confirmation dialog in onClick.
        Button medicineDelBtn = footerDelLayout.findViewById(R.id.footerButton);
        medicineDelBtn.setTextColor(getResources().getColor(R.color.holo_red_dark));
        medicineDelBtn.setText(getString(R.string.Prescription_Delete)); //テキスト
        medicineDelBtn.setVisibility(View.VISIBLE); //表示
        medicineDelBtn.setOnClickListener(this);

    }

    /**
     * 薬代の表示変更処理
     *
     * @param medicineFeeStr 薬代
     * @return 常にtrue
     */
    private boolean medicineFeeChangeFormat(String medicineFeeStr) {


        // An empty field is left as it is and not formatted.
        if (android.text.TextUtils.isEmpty(medicineFeeStr)) {
            return true;
        }

        // Text longer than 6 characters is left as typed. For example, 123,456 has 7 characters
        // and returns here unchanged, while 123456 goes on to be formatted as 123,456.
        if (6 < medicineFeeStr.length()) {
            return true;
        }

        medicineFeeStr = medicineFeeStr.replaceAll(",", "");
        // Commas are removed before parsing, so both 1200 and 1,200 give 1200, which is written
        // back as 1,200.
        int value = Integer.parseInt(medicineFeeStr);
        medicineFeeEd.setText(String.format(Locale.JAPANESE, "%,d", value));

        // ルートViewにフォーカスを移して入力フォームが隠れるようにする
        rootView.setFocusable(true);
        // Focus moves to the root so the fee field loses it and the keyboard goes away. That focus
        // loss fires the listener, which formats the already formatted text again; the root
        // already has focus, so nothing further happens.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Always true, so the Done action counts as handled even when the text was empty or too
        // long to format.
        return true;
    }

    /**
     * QR読み込み用のお薬手帳詳細レイアウト構成を行う
     *
     * @param view ビュー
     */
    private void setupQrCodeLayout(View view) {

        // 設定可能ないかなる項目も編集できない表示に変える
        LinearLayout prescriptionDrugLayout = view.findViewById(R.id.prescriptionDrugLayout);
        // QR-made records get grey, disabled clinic fields and a record date without a click
        // listener. Only the start and end dates and the fee stay white and editable, and the add
        // footer is removed.
        prescriptionDrugLayout.setBackgroundColor(activity.getResources().getColor(R.color.unable_edit_bg_color));

        // 薬情報取得日
        TextView prescriptionDrugDateLabelTv = view.findViewById(R.id.prescriptionDrugDateLabel);
        int textColor = activity.getResources().getColor(R.color.unable_edit_text_color);
        prescriptionDrugDateLabelTv.setTextColor(textColor);

        // No click listener is set here, so the record date of a QR record cannot be changed from
        // this screen.
        prescriptionDrugDateTv = view.findViewById(R.id.prescriptionDrugDate);
        prescriptionDrugDateTv.setTextColor(textColor);
        prescriptionDrugDateTv.setHintTextColor(textColor);
        // 薬情報取得日を設定
        if (!TextUtils.isEmpty(prescription.getPrescriptionDate())) {
            final String date = Common.toApiDateString(new Date(Long.parseLong(prescription.getPrescriptionDate())));
            final String formatDate = Util.getFormattedDate(activity, date, "yyyy/MM/dd");
            prescriptionDrugDateTv.setText(formatDate);
        }

        // 病院名
        hospitalEt = view.findViewById(R.id.hospital);
        hospitalEt.setText(prescription.getHospital());
        hospitalEt.setTextColor(textColor);
        hospitalEt.setHintTextColor(textColor);
        // Disabled fields still keep their text, so createMedicine and checkInputData read the
        // stored value back unchanged.
        hospitalEt.setEnabled(false);

        // 診療科
        departmentEt = view.findViewById(R.id.dispense);
        departmentEt.setText(prescription.getDepartment());
        departmentEt.setTextColor(textColor);
        departmentEt.setHintTextColor(textColor);
        departmentEt.setEnabled(false);

        // 医師
        doctorEt = view.findViewById(R.id.doctor);
        doctorEt.setText(prescription.getDoctor());
        doctorEt.setTextColor(textColor);
        doctorEt.setHintTextColor(textColor);
        doctorEt.setEnabled(false);

        // 調剤薬局名
        pharmacyEt = view.findViewById(R.id.pharmacy);
        pharmacyEt.setText(prescription.getPharmacy());
        pharmacyEt.setTextColor(textColor);
        pharmacyEt.setHintTextColor(textColor);
        pharmacyEt.setEnabled(false);

        // 薬剤師
        pharmacistEt = view.findViewById(R.id.pharmacist);
        pharmacistEt.setText(prescription.getPharmacist());
        pharmacistEt.setTextColor(textColor);
        pharmacistEt.setHintTextColor(textColor);
        pharmacistEt.setEnabled(false);

        // お薬飲むときの注意
        takecommentEt = view.findViewById(R.id.takecomment);
        takecommentEt.setText(prescription.getTakecomment());
        takecommentEt.setTextColor(textColor);
        takecommentEt.setHintTextColor(textColor);
        takecommentEt.setEnabled(false);

        // 服薬期間(開始)
        LinearLayout startDataLayout = view.findViewById(R.id.startDataLayout);
        // A white background marks this row as editable against the grey block above it.
        startDataLayout.setBackgroundColor(Color.WHITE);

        startDataTv = view.findViewById(R.id.startData);
        startDataTv.setOnClickListener(this);

        String dataTakeStart = prescription.getDataTakeStart();
        if (!TextUtils.isEmpty(dataTakeStart)) {
            long datetake = Long.parseLong(dataTakeStart);
            if (datetake <= 2147500000L) {
                // msecに変換
                datetake *= 1000L;
            }
            String strDate = Common.toApiDateString(new Date(datetake));
            final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
            startDataTv.setText(formatDate);
        }

        // 服薬期間(終了)
        LinearLayout endDataLayout = view.findViewById(R.id.endDataLayout);
        endDataLayout.setBackgroundColor(Color.WHITE);

        endDataTv = view.findViewById(R.id.endData);
        endDataTv.setOnClickListener(this);

        String dataTakeEnd =  prescription.getDataTakeEnd();
        if (!TextUtils.isEmpty(dataTakeEnd)) {
            long dataTake = Long.parseLong(dataTakeEnd);
            if (dataTake <= 2147500000L) {
                // msecに変換
                dataTake *= 1000L;
            }

            // String→Date型に変換
            String strDate = Common.toApiDateString(new Date(dataTake));
            // 日付フォーマットを変更
            final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");

            endDataTv.setText(formatDate);
        }

        // 薬代
        LinearLayout medicineFeeLayout = view.findViewById(R.id.medicineFeeLayout);
        medicineFeeLayout.setBackgroundColor(Color.WHITE);

        medicineFeeEd = view.findViewById(R.id.medicineFee);
        EditTextUtil.lengthFilter(medicineFeeEd, 6);
        medicineFeeEd.setText(String.format(Locale.JAPANESE, "%,d", prescription.getMedicineFee()));

        // 薬代(入力フォーム)のフォーカス状態変化時の処理を定義
        medicineFeeEd.setOnFocusChangeListener((view1, b) -> {
            // 入力フォームの入力内容取得
            String medicineFeeStr = medicineFeeEd.getText().toString();
            if (b) {
                // フォーカスが当たったら数字のみの表示に
                if (!android.text.TextUtils.isEmpty(medicineFeeStr) && medicineFeeStr.length() > 0) {
                    medicineFeeStr = medicineFeeStr.replaceAll(",", "");
                    medicineFeeEd.setText(medicineFeeStr);
                    InputMethodManager inputMethodManager =
                        (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.showSoftInput(view1, 0);
                }
            } else {
                // フォーカスが外れた場合、数字の桁区切り表示変更処理を行う
                medicineFeeChangeFormat(medicineFeeStr);
            }

        });

        // 薬代(入力フォーム)の入力アクションを検知
        medicineFeeEd.setOnEditorActionListener((textView, actionId, event) -> {
            boolean isDispatched = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                isDispatched = medicineFeeChangeFormat(textView.getText().toString());
            }

            return isDispatched;
        });

        // フッター領域の処方お薬の追加 → QR処方の場合非表示
        LinearLayout footerLayout = view.findViewById(R.id.medicineAddFooter);
        // QR records cannot gain medicines on this screen, so the add footer is taken out of the
        // layout; the delete footer below stays.
        footerLayout.setVisibility(View.GONE);

        // フッター領域の処方お薬の削除
        LinearLayout footerDelLayout = view.findViewById(R.id.medicineDeleteFooter);
        Button medicineDelBtn = footerDelLayout.findViewById(R.id.footerButton);
        medicineDelBtn.setTextColor(getResources().getColor(R.color.holo_red_dark));
        medicineDelBtn.setText(getString(R.string.Prescription_Delete)); //テキスト
        medicineDelBtn.setVisibility(View.VISIBLE); //表示
        medicineDelBtn.setOnClickListener(this);

    }

    /**
     * 削除処理実行ダイアログ表示処理
     */
    private void showDelPrescriptionDialog() {
        // Only the positive button starts deletion. The negative button has no listener and the
        // dialog can be cancelled, and both leave the record as it is.
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
            // お薬手帳の削除処理を実行
            execDelPrescriptionApi();
        });

        dialogData.setNegativeLabel(getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * お薬手帳更新（設定）API呼び出し
     */
    public void execSetPrescriptionApi() {

        // 編集画面から入力したデータを取得し詳細画面に渡す用のデータに移す
        PrescriptionItem prescription = createMedicine(this.prescription.clone());

        // APIリクエスト用のお薬手帳データを生成
        PrescriptionData prescriptionData = new PrescriptionData();
        // createMedicine writes the edits into a clone, so this.prescription keeps the values the
        // screen opened with until the API succeeds. The success handler then copies the edits
        // into the field before updatePrescriptionHistory saves them.
        prescriptionData.id = prescription.getPrescriptionId();                                 // ID
        // Text values go through MySosDb.convertString before being sent. The id, fee and QR flag
        // are sent as they are. Dates are strings that may be in seconds or, once a picker changed
        // them, in milliseconds.
        prescriptionData.date = MySosDb.convertString(prescription.getPrescriptionDate());      // 薬手帳情報取得日
        prescriptionData.hospital = MySosDb.convertString(prescription.getHospital());          // 病院
        prescriptionData.department = MySosDb.convertString(prescription.getDepartment());      // 診療科
        prescriptionData.doctor = MySosDb.convertString(prescription.getDoctor());              // 医師
        prescriptionData.pharmacy = MySosDb.convertString(prescription.getPharmacy());          // 調剤薬局
        prescriptionData.pharmacist = MySosDb.convertString(prescription.getPharmacist());      // 調剤薬局(薬剤師)
        prescriptionData.content = MySosDb.convertString(prescription.getContent());            // お薬内容
        prescriptionData.datetakestart = MySosDb.convertString(prescription.getDataTakeStart());     // 服薬期間(開始)
        prescriptionData.datetakeend = MySosDb.convertString(prescription.getDataTakeEnd());         // 服薬期間(終了)
        prescriptionData.medicinefee = prescription.getMedicineFee();                           // 薬代
        prescriptionData.takecomment = MySosDb.convertString(prescription.getTakecomment());    // お薬飲むときの注意
        prescriptionData.qrflg = prescription.getQrFlg();                                       // QRフラグ

        // お薬手帳更新（設定）API呼び出し
        setPrescriptionApi = new SetPrescriptionApi(activity, this, false);
        setPrescriptionApi.execSetPrescriptionApi(prescriptionData, false);

    }

    /**
     * お薬手帳更新(設定)成功時の処理
     */
    @Override
    public void setPrescriptionApiSuccessful(int result) {

        // 入力内容をお薬手帳に反映する
        prescription = createMedicine(prescription);
        // お薬手帳情報を更新する
        updatePrescriptionHistory();

        // The local row has already been updated at this point. The activity then ends with
        // RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        appFinish();
    }

    /**
     * Cancel and response-error callbacks do nothing, so the form stays open with its edits. Only
     * setPrescriptionApiError shows the generic dialog.
     */
    @Override
    public void setPrescriptionApiCancel(JSONObject resultData) {

    }

    @Override
    public void setPrescriptionApiError(ErrorResponse errorResponse) {
        showErrorDialog();
    }

    @Override
    public void setPrescriptionApiResponseError(JSONObject resultData) {

    }

    /**
     * お薬手帳情報をDBを更新する
     */
    private void updatePrescriptionHistory() {

        // 更新用のお薬手帳履歴リスト
        List<PrescriptionHistoryDto> updateList = new ArrayList<>();

        // お薬手帳履歴情報DTO
        PrescriptionHistoryDto prescriptionHistoryDto = new PrescriptionHistoryDto();
        // this.prescription already holds the edits copied in by createMedicine in
        // setPrescriptionApiSuccessful. The DB row is written only after the server accepted the same
        // values.
        prescriptionHistoryDto.setPrescriptionId(prescription.getPrescriptionId());
        // The user id comes from PreferenceUtil, not from the item being saved.
        prescriptionHistoryDto.setUserId(PreferenceUtil.getUserId(activity));
        prescriptionHistoryDto.setDate(MySosDb.convertString(prescription.getPrescriptionDate()));
        prescriptionHistoryDto.setHospital(MySosDb.convertString(prescription.getHospital()));
        prescriptionHistoryDto.setDepartment(MySosDb.convertString(prescription.getDepartment()));
        prescriptionHistoryDto.setDoctor(MySosDb.convertString(prescription.getDoctor()));
        prescriptionHistoryDto.setPharmacy(MySosDb.convertString(prescription.getPharmacy()));
        prescriptionHistoryDto.setPharmacist(MySosDb.convertString(prescription.getPharmacist()));
        prescriptionHistoryDto.setContent(MySosDb.convertString(prescription.getContent()));
        prescriptionHistoryDto.setMedicineFee(prescription.getMedicineFee());
        prescriptionHistoryDto.setDataTakeStart(MySosDb.convertString(prescription.getDataTakeStart()));
        prescriptionHistoryDto.setDataTakeEnd(MySosDb.convertString(prescription.getDataTakeEnd()));
        prescriptionHistoryDto.setTakeComment(MySosDb.convertString(prescription.getTakecomment()));
        prescriptionHistoryDto.setQrFlg(prescription.getQrFlg());

        // A one-element list, because MySosDb.updatePrescriptionHistory takes a list of rows.
        updateList.add(prescriptionHistoryDto);

        // DBへ更新
        mySosDb.updatePrescriptionHistory(updateList);
    }

    /**
     * お薬手帳削除API呼び出し
     */
    private void execDelPrescriptionApi() {
        // Offline, the request is not sent. checkConnected shows a dialog whose OK closes the
        // whole screen.
        if (!checkConnected()) {
            return;
        }

        delPrescriptionApi = new DelPrescriptionApi(activity, this, false);
        // The numeric record id is sent as its decimal string, for example 42 becomes "42".
        delPrescriptionApi.execDelPrimaryDoctorApi(String.valueOf(prescription.getPrescriptionId()), true);
    }

    /**
     * お薬手帳削除API成功時の処理
     */
    @Override
    public void delPrescriptionApiSuccessful() {

        // お薬手帳履歴・お薬情報を削除する
        deleteMedicinePrescription(String.valueOf(prescription.getPrescriptionId()));

        // The local rows are removed only after the server reports success. The host activity then
        // ends with RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        appFinish();

    }

    @Override
    public void delPrescriptionApiCancel(JSONObject resultData) {

    }

    @Override
    public void delPrescriptionApiError(ErrorResponse errorResponse) {
        showErrorDialog();
    }

    @Override
    public void delPrescriptionApiResponseError(JSONObject resultData) {

    }

    /**
     * お薬手帳履歴・お薬情報削除
     *
     * @param prescriptionId お薬情報ID
     */
    private void deleteMedicinePrescription(String prescriptionId) {
        // Passes the id string straight to the database helper; the string is built with
        // String.valueOf in delPrescriptionApiSuccessful.
        mySosDb.deletePrescriptionHistory(prescriptionId);
    }

    @Override
    public void onClick(View view) {
        // The tapped view is disabled at once and enabled again 500 ms later, so a fast double tap
        // cannot open two pickers or send two requests.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.img_back : //戻るボタン
                checkData();
                break;
            case R.id.rightTextView : //完了ボタン
                // The update request goes out only when every required field passes. Otherwise the
                // error marks set by checkInputData stay on the empty fields.
                if (checkInputData()) {
                    // お薬手帳詳細編集更新処理
                    execSetPrescriptionApi();
                }
                break;
            case R.id.startData : // 服薬期間(開始)
                // The picker opens on the calendar's current date. A pick sets year, month and day
                // in place, keeping the time of day, and refreshes the text. It also stores the
                // milliseconds in the tag, which createMedicine saves instead of the original
                // seconds value.
                new DatePickerDialog(activity,
                                     (view1, year, monthOfYear, dayOfMonth) -> {
                                         startDataCal.set(year, monthOfYear, dayOfMonth);
                                         final String strDate = Common.toApiDateString(startDataCal.getTime());
                                         final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
                                         startDataTv.setText(formatDate);
                                         startDataTv.setTag(startDataCal.getTimeInMillis());
                                     },
                                     startDataCal.get(Calendar.YEAR),
                                     startDataCal.get(Calendar.MONTH),
                                     startDataCal.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.endData : // 服薬期間(終了)
                // Works like the start picker, but uses endDataCal and endDataTv, so the start and
                // end dates are chosen independently and not checked against each other.
                new DatePickerDialog(activity,
                                     (view1, year, monthOfYear, dayOfMonth) -> {
                                         endDataCal.set(year, monthOfYear, dayOfMonth);
                                         final String strDate = Common.toApiDateString(endDataCal.getTime());
                                         final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
                                         endDataTv.setText(formatDate);
                                         endDataTv.setTag(endDataCal.getTimeInMillis());
                                     },
                                     endDataCal.get(Calendar.YEAR),
                                     endDataCal.get(Calendar.MONTH),
                                     endDataCal.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.prescriptionDrugDate : // 薬情報取得日
                // Only the editable layout sets a click listener on this view, so this picker
                // opens only for records that did not come from a QR code.
                new DatePickerDialog(activity,
                                     (view1, year, monthOfYear, dayOfMonth) -> {
                                         prescriptionDateCal.set(year, monthOfYear, dayOfMonth);
                                         final String strDate = Common.toApiDateString(prescriptionDateCal.getTime());
                                         final String formatDate = Util.getFormattedDate(activity, strDate, "yyyy/MM/dd");
                                         prescriptionDrugDateTv.setText(formatDate);
                                         prescriptionDrugDateTv.setTag(prescriptionDateCal.getTimeInMillis());
                                     },
                                     prescriptionDateCal.get(Calendar.YEAR),
                                     prescriptionDateCal.get(Calendar.MONTH),
                                     prescriptionDateCal.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.button: // お薬登録画面へ遷移
                // The add-medicine fragment replaces this one and is added to the back stack, so
                // Back returns here. This fragment and the current record are passed to it.
                FragmentManager fragmentManager = getFragmentManager();

                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                                    R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.container, MedicinePreAddFragment.newInstance(this, prescription, true), TAG);
                    transaction.commit();
                }

                break;
            case R.id.footerButton:
                showDelPrescriptionDialog();
                break;
            default :
                break;
        }

        // 一定時間後に実行可能とする
        Handler handler = new Handler(Looper.myLooper());
        // The handler uses the current thread's looper, which is the main thread because clicks
        // are delivered there. It enables the view again after EXECUTABLE_INTERVAL.
        handler.postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * 終了処理
     */
    private void appFinish() {
        // Removes this fragment and then finishes the host activity. Called after a successful
        // save or delete, from the offline dialog's OK, and when arguments are missing.
        getFragmentManager().beginTransaction().remove(this).commit();
        activity.finish();
    }

    /**
     * お薬詳細画面へ遷移する
     *
     * @param item 選択されたアイテム
     */
    @Override
    public void onRecyclerViewClicked(View v, int position, MedicineItem item) {
        // お薬詳細画面にデータを渡すのみ
        FragmentManager fragmentManager = getFragmentManager();

        // Opens the detail screen for the tapped medicine row. The transaction is added to the
        // back stack, so Back returns to this form with its unsaved edits.
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.addToBackStack(null);
            transaction.replace(R.id.container, MedicinePreDetailFragment.newInstance(this, item), TAG);
            transaction.commit();
        }

    }

    /**
     * Taps on a row's image are ignored on this screen.
     */
    @Override
    public void onRecyclerViewImageviewClicked(View view, MedicineItem selectedData) {
        // 処理なし
    }

    /**
     * 端末の接続状態をチェック
     *
     * @return true:接続済み
     */
    private boolean checkConnected() {

        // 接続チェック
        if (!Util.isConnected(activity)) {

            // The dialog cannot be cancelled, so the user has to press OK, which closes the screen
            // through appFinish.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            StringBuilder message = new StringBuilder("");
            message.append(getString(R.string.SysServerErr));
            message.append("\n");
            message.append(getString(R.string.SysWave));
            builder.setMessage(message.toString());
            builder.setPositiveButton(R.string.OK, (dialog, which) -> appFinish());

            builder.setCancelable(false);
            builder.show();

            return false;
        }

        return true;
    }

    /**
     * DBより取得したお薬情報一覧を返す
     *
     * @param id お薬手帳ID
     * @return お薬手帳アイテムリスト
     */
    private List<MedicineItem> getMedicineList(int id) {
        // Every database row for the record becomes a MedicineItem with view type 1, medicine type
        // "1" and link set to true. No rows gives an empty list, and onCreateView then hides the
        // medicine area.
        List<MedicineItem> result = new ArrayList<>();

        // お薬手帳IDによりテーブルより紐づくお薬一覧情報を取得
        List<MedicineDto> medicineDtoList = mySosDb.selectMedicineWithPreId(id);

        // お薬テーブルより取得したリストを独自クラスに移す
        for (MedicineDto medicine : medicineDtoList) {
            MedicineItem medicineItem = new MedicineItem();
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

            result.add(medicineItem);
        }

        return result;
    }

    /**
     * 編集画面から入力した内容をお薬手帳のデータ部分のみに詰め替える
     *
     * @param item お薬手帳要素
     * @return 入力データを適用済みのお薬手帳要素
     */
    private PrescriptionItem createMedicine(PrescriptionItem item) {

        // 薬情報取得日(Tagに保存)
        if (prescriptionDrugDateTv.getTag() != null) {
            // Dates come only from the tags set by the pickers. If a picker was never used, the
            // tag is null and the item keeps its stored date string.
            String prescriptionDate = prescriptionDrugDateTv.getTag().toString();

            if (!android.text.TextUtils.isEmpty(prescriptionDate)) {
                item.setPrescriptionDate(prescriptionDate);
            }
        }

        // 病院
        String hospital = hospitalEt.getText().toString();

        // An empty field keeps the value the item already had. Clearing a text field therefore
        // never clears the saved value; the same rule applies to every field below except the
        // optional intake note, which can be cleared.
        if (!android.text.TextUtils.isEmpty(hospital)) {
            item.setHospital(hospital);
        }

        // 診療科
        String department = departmentEt.getText().toString();

        if (!android.text.TextUtils.isEmpty(department)) {
            item.setDepartment(department);
        }

        // 医師
        String doctor = doctorEt.getText().toString();

        if (!android.text.TextUtils.isEmpty(doctor)) {
            item.setDoctor(doctor);
        }

        // 調剤薬局
        String pharmacy = pharmacyEt.getText().toString();

        if (!android.text.TextUtils.isEmpty(pharmacy)) {
            item.setPharmacy(pharmacy);
        }

        // 調剤薬局(薬剤師)
        String pharmacist = pharmacistEt.getText().toString();

        if (!android.text.TextUtils.isEmpty(pharmacist)) {
            item.setPharmacist(pharmacist);
        }

        // お薬飲むときの注意
        String takecomment = takecommentEt.getText().toString();

        if (!android.text.TextUtils.isEmpty(takecomment) || !android.text.TextUtils.isEmpty(item.getTakecomment())) {
            // Example: with an old note and a cleared field, the note becomes empty. With both
            // empty, the call is skipped, so a null note stays null rather than becoming "".
            item.setTakecomment(takecomment);
        }

        // 服薬期間(開始) (Tagに保存)
        if (startDataTv.getTag() != null) {
            String startDate = startDataTv.getTag().toString();

            if (!android.text.TextUtils.isEmpty(startDate)) {
                // The tag holds milliseconds, so a start date picked here is saved in milliseconds
                // even when the stored value was in seconds; the at-most-2147500000 check treats
                // either form correctly when it is read back.
                item.setDataTakeStart(startDate);
            }
        }

        // 服薬期間(終了) (Tagに保存)
        if (endDataTv.getTag() != null) {
            String endDate = endDataTv.getTag().toString();

            if (!android.text.TextUtils.isEmpty(endDate)) {
                item.setDataTakeEnd(endDate);
            }
        }

        // 薬代
        String medicineFeeStr = medicineFeeEd.getText().toString();

        if (!android.text.TextUtils.isEmpty(medicineFeeStr)) {
            // Commas are stripped before parsing, for example 1,200 becomes 1200. An empty field
            // keeps the item's existing fee.
            medicineFeeStr = medicineFeeStr.replaceAll(",", "");
            item.setMedicineFee(Integer.parseInt(medicineFeeStr));
        }

        return item;
    }

    /**
     * 表示している情報を変更したかチェックを行う
     */
    public void checkData() {
        // Applies the current input to a clone and compares it with the unchanged record. A true
        // result goes straight back to the previous screen; false asks first through
        // showCancelDialog.
        PrescriptionItem inputItem = createMedicine(this.prescription.clone());
        boolean result = PrescriptionItem.checkObject(this.prescription, inputItem);
        if (result) {
            getFragmentManager().popBackStack();
        } else {
            showCancelDialog();
        }
    }

    /**
     * 今の入力データが破棄されてしまう旨を表示・OKが選択されたら前の画面へ戻る
     */
    public void showCancelDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Endprescription));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));

        // Leaving throws away the edits, because nothing has been sent or saved yet. Cancel keeps
        // the form as it is.
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle),
                                    (dialog, which) -> getFragmentManager().popBackStack());

        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 汎用エラーダイアログを出す
     */
    private void showErrorDialog() {
        // Built from the same two strings as the offline dialog, but OK only closes the dialog and
        // the form stays open for another try.
        DialogData dialogData = new DialogData();
        StringBuilder message = new StringBuilder("");
        message.append(getString(R.string.SysServerErr));
        message.append("\n");
        message.append(getString(R.string.SysWave));
        dialogData.setMessage(message.toString());
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onStop() {
        // The keyboard is hidden whenever the fragment stops, for example when another fragment
        // replaces it or the activity goes to the background.
        super.onStop();
        // ソフトキーボードを閉じる
        hideSoftInputFromWindow(activity);
    }

    /**
     * 入力チェックを行う
     *
     * @return true:正常, false:エラー
     */
    private boolean checkInputData() {

        // Every check runs even after a failure, so all empty fields show their error together.
        // Each error is cleared first, so a field that has been filled in loses its mark.
        boolean result = true;

        // 薬情報取得日の入力チェック
        if (prescriptionDrugDateTv != null) {
            prescriptionDrugDateTv.setError(null);

            // 薬情報取得日の有効性確認
            String prescriptionDrugDate = prescriptionDrugDateTv.getText().toString();

            if (TextUtils.isEmpty(prescriptionDrugDate)) {
                prescriptionDrugDateTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (hospitalEt != null) {
            hospitalEt.setError(null);

            // 病院チェック(空文字)
            String hospital = hospitalEt.getText().toString();
            if (TextUtils.isEmpty(hospital)) {
                hospitalEt.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (departmentEt != null) {
            departmentEt.setError(null);

            // 診療科チェック(空文字) QR読み込みの場合は行わない
            String department = departmentEt.getText().toString();
            // Department may be empty on QR records, where the field is disabled anyway.
            if (1 != prescription.getQrFlg() && TextUtils.isEmpty(department)) {
                departmentEt.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (startDataTv != null) {
            startDataTv.setError(null);
            // 服用期間(開始)が空文字の場合
            String taketime = startDataTv.getText().toString();
            // Dates are checked by their displayed text, so a date shown from the stored value
            // passes even if its picker was never opened.
            if (TextUtils.isEmpty(taketime)) {
                startDataTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (endDataTv != null) {
            endDataTv.setError(null);
            // 服用期間(終了)が空文字の場合
            String taketime = endDataTv.getText().toString();
            if (TextUtils.isEmpty(taketime)) {
                endDataTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        // True only when none of the checks above set an error.
        return result;
    }

}
