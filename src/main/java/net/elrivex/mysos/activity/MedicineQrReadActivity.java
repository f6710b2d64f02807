/*
 * Scans prescription QR codes with the back camera, joins multi-part codes into one text, and
 * sends that text to MedicineQrApi, whose prescriptions and medicines are saved to the local
 * database before the screen closes with RESULT_OK. A set of parts is tracked either through the
 * scanner's structured-append metadata or through a "911" line inside each part's text. The parts
 * go into qrCodeDataMap by index until totalCount is reached, and the 16 counter views show the
 * progress. When a complete text has a "51" line but no "55" line, GetDeptApi runs first, and the
 * department it returns, or the one the user picks, is inserted into the text before sending. init
 * resets all collection state and restarts the camera; it needs camera permission first and is
 * called again after every error dialog and every failed request.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.network.api.GetDeptApi;
import net.elrivex.mysos.network.api.MedicineQrApi;
import net.elrivex.mysos.network.data.GetMedicineData;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.SingleSelectItem;

import org.json.JSONObject;

/**
 * Registers itself as the callback for the confirm dialog and for both network APIs, so each
 * request result, each dialog button and each camera frame lands in a method of this activity.
 */
public class MedicineQrReadActivity extends BarcodeControllerActivity implements ConfirmDialogFragment.ConfirmDialogFragmentCallback, MedicineQrApi.MedicineQrApiCallback, GetDeptApi.GetDeptApiCallback {
    private static final String TAG = MedicineQrReadActivity.class.getSimpleName();

    /**
     * Bundle key that showQrReaderDialog sets to true; the bundle callbacks below call init
     * without reading it.
     */
    private static final String KEY_QR_READ = "KEY_QR_READ";

    private CompoundBarcodeView barcodeView;
    private MySosDb mySosDb;
    /**
     * Line inserted after each "51" line; with KEY_QR_DOCTOR and a department "Dept" it formats to
     * "55,,Dept,8".
     */
    private String QR_DOCTOR_RECORD_FORMAT = "%s,,%s,8";

    /**
     * Marker text that a complete code must contain before it is sent to MedicineQrApi; the "911"
     * parsing removes it from each stored part and puts it back only at the end.
     */
    private static final String KEY_JAHISTC = "JAHISTC";
    /**
     * Prefix of the line whose comma fields getHospId joins, and after which insertQrCodeDeptName
     * adds the department line.
     */
    private static final String KEY_QR_DEPT = "51";
    /**
     * When any line starts with this prefix, getHospId returns empty and the department lookup is
     * skipped.
     */
    private static final String KEY_QR_DOCTOR = "55";

    public static final int REQUEST_CODE = 14;
    /**
     * Request code for SingleSelectItemActivity; onActivityResult uses it to route the chosen
     * department.
     */
    public static final int REQUEST_SELECT_ITEM = 1;

    /**
     * True only between updateBarcodeView(true) and updateBarcodeView(false), so it tracks whether
     * the camera is running rather than whether a result exists.
     */
    boolean isBarcodeResult = false;

    /**
     * Gate checked first in barcodeResult; it is set false once a full set is collected, so that
     * frames decoded before the pause takes effect are ignored.
     */
    boolean qrReadSw = true;

    /**
     * Part index to part text. It stays null until init runs, and both collection paths skip
     * storing while it is null.
     */
    private Map<Integer, String> qrCodeDataMap;
    /**
     * Holds the latest or merged text; getDeptApiSuccessful and insertQrCodeDeptName read it
     * later, so it must still hold the merged text when GetDeptApi answers.
     */
    private String qrCodeStr;

    /**
     * Number of parts in the current set, or -1 before any part has been read.
     */
    private int totalCount = -1;
    /**
     * Makes sure setTotalQrCounter shows the counters only once per collection; init clears it.
     */
    private boolean isQrCodeCountCheck = false;
    /**
     * Parity of the first structured-append part seen; every later part must report the same
     * value, or it is rejected.
     */
    private int currentParity = -1;

    private LinearLayout medicineQrCounterLayout;

    /**
     * Prefix of the line that carries the total and the index in codes without structured-append
     * metadata, for example "911,y,2,1".
     */
    private static final String KEY_QR_SPLIT = "911";
    private GetDeptApi getDeptApi;
    private MedicineQrApi medicineQrApi;

    private static final String TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";

    /**
     * Set when permission is denied; onResume shows the settings dialog and clears it, because the
     * permission result arrives before onResume.
     */
    private boolean mCameraRequired = false;

    /**
     * Whether the scanner was running when onPause paused it. onResume restarts it only then.
     */
    private boolean mScanningBeforePause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicine_activity_qr_read);

        // Database used by medicineQrApiSuccessful to store the prescriptions and medicines it
        // receives.
        mySosDb = getMySosDb();

        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(R.string.QRCode_Reading);

        ImageButton backBtn = (ImageButton)findViewById(R.id.img_back);
        backBtn.setOnClickListener(v -> finish());

        isBarcodeResult = false;
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);
        // Changes the settings object the preview already holds: back camera, autofocus and
        // barcode scene mode.
        CameraSettings cameraSettings = barcodeView.getBarcodeView().getCameraSettings();
        cameraSettings.setFocusMode(CameraSettings.FocusMode.AUTO);
        cameraSettings.setAutoFocusEnabled(true);
        cameraSettings.setBarcodeSceneModeEnabled(true);
        cameraSettings.setRequestedCameraId(CameraInfo.CAMERA_FACING_BACK);

        CameraPreview barcodePreview = barcodeView.getBarcodeView();
        // Writes the changed settings back to the preview so they apply when the camera opens in
        // updateBarcodeView(true).
        barcodePreview.setCameraSettings(cameraSettings);
        // Sets the status line to a single full-width space.
        barcodeView.setStatusText("　");
        // The callback runs for every decoded frame, not just the first, so qrReadSw and the
        // duplicate check on qrCodeDataMap are what stop repeated handling.
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.getViewFinder().setVisibility(View.VISIBLE);

        medicineQrCounterLayout = (LinearLayout) findViewById(R.id.medicineQrCounter);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        // Window brightness on Android's 0 to 1 scale; 0.5f is half.
        layout.screenBrightness = 0.5f;
        getWindow().setAttributes(layout);

        // Without permission, the camera stays paused and qrCodeDataMap stays null until
        // onRequestPermissionsResult or the return from settings calls init.
        if (checkCameraPermission()) {
            init();
        }
    }

    /**
     * Returns true when the camera permission is held. Otherwise it asks for it with request code
     * 0 and returns false, and the answer comes in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Keeps only the low 16 bits, so request code 0 still matches case 0 even if a fragment
        // index is carried in the upper bits.
        int req = requestCode & 0xFFFF;
        switch (req) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The dialog is not shown here; onResume, which follows the permission result,
                    // shows it.
                    mCameraRequired = true;
                    return;
                }

                init();
                return;
            }
        }
    }

    /**
     * The positive button opens the system settings; the return lands in onActivityResult under
     * FOR_APPLICATION_SETTING. The negative button closes the screen. The dialog cannot be
     * cancelled, so the user must pick one of the two.
     */
    private void showCameraRequiredDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.SettingTitle_Camera));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, which) -> openSettings());
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), (dialog, which) -> finish());
        dialogData.setCanceled(false);
        MySOSDialogFragment mDialogFragment = MySOSDialogFragment.newInstance(dialogData);
        mDialogFragment.setCancelable(false);
        mDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * Starts a fresh collection: empties the part map, forgets the count and the parity, hides all
     * counters, re-opens the gate and resumes the camera. It runs after every dialog button, after
     * API response errors, after a cancelled department choice and after a successful save.
     */
    private void init() {
        // カウンターの初期化
        qrCodeDataMap = new HashMap<>();

        totalCount = -1;
        isQrCodeCountCheck = false;
        currentParity = -1;

        qrReadSw = true;
        clearQrCounterView();

        updateBarcodeView(true);
    }

    /**
     * QRカウンターを初期化
     */
    private void clearQrCounterView() {
        // Hides every counter view (INVISIBLE, so the layout keeps its space) and sets black text
        // on the off background.
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_01));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_02));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_03));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_04));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_04));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_05));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_06));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_07));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_08));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_09));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_10));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_11));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_12));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_13));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_14));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_15));
        clearQrCounterView((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_16));
    }

    /**
     * Hides the view and sets it to the off look, so setTotalQrCounter can later show it unlit.
     */
    private void clearQrCounterView(TextView view) {
        setQrCounterVisibility(view, false);
        setQrCounterColor(view, false);
        setQrCounterBackgroundResource(view, false);
    }

    /**
     * QRカウンターの数字を表示
     */
    private void setTotalQrCounter() {
        // Shows counters 1 to totalCount once per collection; with totalCount 3, counters 1, 2 and
        // 3 appear unlit. Counts above 16 show only 16, because setQrCounterVisibility ignores
        // indexes outside 1 to 16.
        if (!isQrCodeCountCheck) {
            for (int i = 0; i < totalCount; i++) {
                int editTextID = i + 1;
                setQrCounterVisibility(editTextID, true);
            }
            isQrCodeCountCheck = true;
        }
    }

    /**
     * QRカウンターの色を変更
     * @param index index
     * @param on ON or OFF
     */
    private void switchQrCounterView(int index, boolean on) {
        // Lights or unlights one counter by its 1-based part index; an index outside 1 to 16 falls
        // through the switch and changes nothing.
        switch (index) {
            case 1:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_01), on);
                break;
            case 2:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_02), on);
                break;
            case 3:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_03), on);
                break;
            case 4:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_04), on);
                break;
            case 5:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_05), on);
                break;
            case 6:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_06), on);
                break;
            case 7:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_07), on);
                break;
            case 8:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_08), on);
                break;
            case 9:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_09), on);
                break;
            case 10:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_10), on);
                break;
            case 11:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_11), on);
                break;
            case 12:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_12), on);
                break;
            case 13:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_13), on);
                break;
            case 14:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_14), on);
                break;
            case 15:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_15), on);
                break;
            case 16:
                qrCounterON((TextView) medicineQrCounterLayout.findViewById(R.id.qrCounter_16), on);
                break;
        }
    }

    /**
     * Changes only the color and background; visibility is left as setTotalQrCounter set it.
     */
    private void qrCounterON(TextView view, boolean on) {
        setQrCounterColor(view, on);
        setQrCounterBackgroundResource(view, on);
    }

    /**
     * TextViewのテキスト色を変更
     *
     * @param view TextView
     * @param on ON or OFF
     */
    private void setQrCounterColor(View view, boolean on) {
        // White text on the lit counter, black on the unlit one.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor((on) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
        }
    }

    /**
     * TextViewの背景を変更
     * @param view View
     * @param on ON or OFF
     */
    private void setQrCounterBackgroundResource(View view, boolean on) {
        if (view instanceof TextView) {
            // Swaps between the on and off drawables; views that are not TextViews are left
            // unchanged.
            view.setBackgroundResource((on) ? R.drawable.qr_counter_on : R.drawable.qr_counter_off);
        }
    }

    /**
     * TextViewを表示設定
     * @param index 対象カウンター番号
     * @param display 表示 or 非表示
     */
    private void setQrCounterVisibility(int index, boolean display) {
        // Same 1 to 16 mapping as switchQrCounterView, but it changes visibility instead of color.
        switch (index) {
            case 1:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_01), display);
                break;
            case 2:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_02), display);
                break;
            case 3:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_03), display);
                break;
            case 4:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_04), display);
                break;
            case 5:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_05), display);
                break;
            case 6:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_06), display);
                break;
            case 7:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_07), display);
                break;
            case 8:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_08), display);
                break;
            case 9:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_09), display);
                break;
            case 10:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_10), display);
                break;
            case 11:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_11), display);
                break;
            case 12:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_12), display);
                break;
            case 13:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_13), display);
                break;
            case 14:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_14), display);
                break;
            case 15:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_15), display);
                break;
            case 16:
                setQrCounterVisibility(medicineQrCounterLayout.findViewById(R.id.qrCounter_16), display);
                break;
        }
    }

    private void setQrCounterVisibility(View view, boolean display) {
        if (view instanceof TextView) {
            // INVISIBLE rather than GONE, so the row keeps its width while counters are hidden.
            view.setVisibility((display) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * GetDeptApi を実行
     *
     * @param strQrId QRID
     */
    public void execGetDeptApi(String strQrId) {
        // A new GetDeptApi is built for each call; its answer arrives in one of the getDeptApi
        // callbacks below.
        getDeptApi = new GetDeptApi(this, this, false);
        getDeptApi.execGetDeptApi(strQrId, true);
    }

    /**
     * GetDeptApi成功時
     *
     * @param deptNames 診療科名
     */
    @Override
    public void getDeptApiSuccessful(ArrayList<String> deptNames) {
        // With no department known the QR text is sent as read. With one department it is added
        // and the text sent right away. With several, the user picks one in SingleSelectItemActivity
        // and onActivityResult continues.
        if (deptNames == null || deptNames.isEmpty()) {
            // qrCodeStr is the merged text that barcodeResult built before starting the lookup.
            execMedicineQrApi(qrCodeStr);
        } else {
            if (deptNames.size() == 1) {
                // Adds the single department after each "51" line; if qrCodeStr is empty the
                // result is empty and no request is sent.
                String str = insertQrCodeDeptName(deptNames.get(0));
                if (!android.text.TextUtils.isEmpty(str)) {
                    execMedicineQrApi(str);
                }
            } else {
                // The only button of this dialog builds the choice list and opens the selection
                // screen; the chosen value comes back in onActivityResult.
                DialogData dialogData = new DialogData();
                dialogData.setMessage(getString(R.string.SelectDepartmentYouConsulted));
                dialogData.setPositiveLabel(getResources().getString(R.string.OK), (dialog, which) -> {
                    ArrayList<SingleSelectItem> singleSelectItems = new ArrayList<>();
                    for (String deptName : deptNames) {
                        SingleSelectItem singleSelectItem = new SingleSelectItem();
                        singleSelectItem.setViewType(1);
                        singleSelectItem.setItem(deptName);
                        singleSelectItems.add(singleSelectItem);
                    }
                    exeSelectItemActivity(singleSelectItems);
                });
                MySOSDialogFragment mDialogFragment = MySOSDialogFragment.newInstance(dialogData);
                mDialogFragment.setCancelable(false);
                mDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
            }
        }
    }

    /**
     * プルダウン選択画面を開く
     *
     * @param singleSelectItems 選択肢
     */
    private void exeSelectItemActivity(ArrayList<SingleSelectItem> singleSelectItems) {
        // The title and the choices go in as extras; the selection screen returns the list, with
        // the chosen item checked, under the same "key_intent_param" key.
        Intent intent = new Intent(MedicineQrReadActivity.this, SingleSelectItemActivity.class);
        intent.putExtra("key_intent_title", getString(R.string.DepartmentSelect));
        intent.putExtra("key_intent_param", singleSelectItems);
        startActivityForResult(intent, REQUEST_SELECT_ITEM);
    }

    /**
     * GetDeptApiレスポンスエラー時
     *
     * @param response レスポンスデータ
     */
    @Override
    public void getDeptApiResponseError(JSONObject response) {
        // Starts a new collection, so the user can scan again.
        init();
    }

    /**
     * GetDeptApiエラー時
     *
     * @param error エラーデータ
     */
    @Override
    public void getDeptApiError(ErrorResponse error) {
        // Shows the server error; any button or cancel of this dialog leads to init.
        showQrReaderDialog(KEY_QR_READ, getString(R.string.SysServerErr));
    }

    /**
     * GetDeptApi処理をキャンセル
     *
     * @param response レスポンスデータ
     */
    @Override
    public void getDeptApiCancel(JSONObject response) {
    }

    /**
     *  MedicineQrApi を実行
     *
     * @param strQrId QRID
     */
    public void execMedicineQrApi(String strQrId) {
        // A new MedicineQrApi is built for each call; its answer arrives in one of the
        // medicineQrApi callbacks.
        medicineQrApi = new MedicineQrApi(this, this, false);
        medicineQrApi.execMedicineQrApi(strQrId, true);
    }

    /**
     * MedicineQrApi成功時
     *
     * @param prescription 処方箋データ
     */
    @Override
    public void medicineQrApiSuccessful(List<PrescriptionData> prescription) {
        // 正常時処理
        if (prescription != null && prescription.size() > 0) {
            // Two flat lists are built; each medicine is linked to its prescription only through
            // prescriptionId.
            List<PrescriptionHistoryDto> prescriptionHistories = new ArrayList<>();
            List<MedicineDto> medicines = new ArrayList<>();

            for (int i = 0; i < prescription.size(); i++) {
                PrescriptionData prescriptionData = prescription.get(i);

                PrescriptionHistoryDto prescriptionDto = new PrescriptionHistoryDto();
                prescriptionDto.setPrescriptionId(prescriptionData.id);
                // Every record is stamped with the user id stored in preferences.
                prescriptionDto.setUserId(PreferenceUtil.getUserId(this));
                // Dates go through Util.convertDate and text fields through MySosDb.convertString;
                // medicinefee and qrflg are stored as received.
                prescriptionDto.setDate(Util.convertDate(prescriptionData.date));
                prescriptionDto.setHospital(MySosDb.convertString(prescriptionData.hospital));
                prescriptionDto.setDepartment(MySosDb.convertString(prescriptionData.department));
                prescriptionDto.setDoctor(MySosDb.convertString(prescriptionData.doctor));
                prescriptionDto.setPharmacy(MySosDb.convertString(prescriptionData.pharmacy));
                prescriptionDto.setPharmacist(MySosDb.convertString(prescriptionData.pharmacist));
                prescriptionDto.setContent(MySosDb.convertString(prescriptionData.content));
                prescriptionDto.setMedicineFee(prescriptionData.medicinefee);
                prescriptionDto.setDataTakeStart(Util.convertDate(prescriptionData.datetakestart));
                prescriptionDto.setDataTakeEnd(Util.convertDate(prescriptionData.datetakeend));
                prescriptionDto.setTakeComment(MySosDb.convertString(prescriptionData.takecomment));
                // QRフラグを追加
                prescriptionDto.setQrFlg(prescriptionData.qrflg);

                // A prescription with a null or empty medicine list is still saved, just without
                // medicines.
                List<GetMedicineData> medicineDataList = prescriptionData.medicineDataList;
                if (medicineDataList != null && medicineDataList.size() > 0) {
                    for (int j = 0; j < medicineDataList.size(); j++) {
                        GetMedicineData medicineData = medicineDataList.get(j);

                        MedicineDto medicineDto = new MedicineDto();
                        medicineDto.setUserId(PreferenceUtil.getUserId(this));
                        medicineDto.setId(medicineData.id);// id
                        // Medicines always get QR flag 1, while the prescription takes qrflg from
                        // the server data.
                        medicineDto.setQrFlg(1);// QRフラグ
                        medicineDto.setPrescriptionId(prescriptionData.id);
                        medicineDto.setRp(medicineData.rp);
                        medicineDto.setMedicineName(medicineData.name);
                        medicineDto.setDose(medicineData.dose);
                        medicineDto.setDoseUnit(medicineData.doseUnit);
                        medicineDto.setUsage(medicineData.usage);
                        medicineDto.setUsageInfo(medicineData.usageInfo);
                        // 服用時点を追加
                        medicineDto.setMedicinecomment(medicineData.medicinecomment);
                        medicineDto.setDispense(medicineData.dispense);
                        medicineDto.setDispenseUnit(medicineData.dispenseUnit);
                        medicineDto.setComment(medicineData.comment);
                        medicineDto.setImageData(medicineData.url);

                        medicines.add(medicineDto);
                    }
                }
                prescriptionHistories.add(prescriptionDto);
            }
            // Prescriptions are inserted first; medicines are inserted only when that call returns
            // a value above zero, so a return of 0 or -1 saves no medicines.
            long prescriptionRet = mySosDb.insertPrescriptionHistory(prescriptionHistories);
            if (prescriptionRet > 0) {
                mySosDb.insertMedicine(medicines);
            }
        }
        // The screen closes with RESULT_OK even when the list was null or empty and nothing was
        // saved.
        init();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * MedicineQrApiエラー時
     *
     * @param error エラーデータ
     */
    @Override
    public void medicineQrApiError(ErrorResponse error) {
        // Shows the server error; the dialog's callbacks call init, which starts scanning again.
        showQrReaderDialog(KEY_QR_READ, getString(R.string.SysServerErr));
    }

    /**
     * MedicineQrApi処理をキャンセル
     *
     * @param response レスポンスデータ
     */
    @Override
    public void medicineQrApiCancel(JSONObject response) {
    }

    /**
     * MedicineQrApiレスポンスエラー時
     *
     * @param response レスポンスデータ
     */
    @Override
    public void medicineQrApiResponseError(JSONObject response) {
        // WebAPI has shown the server's error; reading starts again.
        init();
    }

    // 診療科名入り、１次元コード生成
    private String insertQrCodeDeptName(String deptName) {
        // Splits qrCodeStr on CRLF, re-adds every line with CRLF, and puts a "55" line after each
        // line starting with "51". For example, "JAHISTC\r\n51,a,B,c,D" with "Dept" gives
        // "JAHISTC\r\n51,a,B,c,D\r\n55,,Dept,8\r\n". An empty qrCodeStr gives "". The check is a
        // prefix match, so a line such as "510,..." also gets a "55" line.
        StringBuilder sb = new StringBuilder();
        if (!android.text.TextUtils.isEmpty(qrCodeStr)) {
            String[] qrCodeStrArr = qrCodeStr.split("\\r\\n");
            for (String entry : qrCodeStrArr) {
                sb.append(entry).append("\r\n");
                if (entry.startsWith(KEY_QR_DEPT)) {
                    sb.append(String.format(QR_DOCTOR_RECORD_FORMAT, KEY_QR_DOCTOR, deptName)).append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult re) {
            // Drops frames after a set is complete, until init or a dialog's OK opens the gate
            // again.
            if (!qrReadSw) {
                return;
            }

            if (re == null)
                return;

            try {
                // A result without metadata matches no branch and is ignored.
                Map<ResultMetadataType, Object> resultMetadata = re.getResultMetadata();
                if (resultMetadata != null) {
                    // Structured-append path: the part number and the total come from the
                    // scanner's metadata, not from the text.
                    if (resultMetadata.containsKey(ResultMetadataType.STRUCTURED_APPEND_PARITY)) {
                        if (currentParity == -1) {
                            // The first part of a collection fixes the parity that every later
                            // part is checked against.
                            currentParity = (Integer) resultMetadata.get(ResultMetadataType.STRUCTURED_APPEND_PARITY);
                        } else {
                            int parity = (Integer) resultMetadata.get(ResultMetadataType.STRUCTURED_APPEND_PARITY);
                            if (currentParity != parity) {
                                //エラー
                                showQrReaderDialog(KEY_QR_READ, getString(R.string.ImageReceiveMessage002));
                                return;
                            }
                        }
                        if (resultMetadata.containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
                            Integer appendSequence = (Integer) resultMetadata.get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
                            // The sequence value packs a 0-based index in its high nibble and the
                            // total minus one in its low nibble. For example, 0x12 (18) gives
                            // index ((18>>4)&0x0f)+1 = 2 and total (18&0x0f)+1 = 3, so indexes
                            // range from 1 to 16, one for each counter.
                            int index = ((appendSequence >> 4) & 0x0f) + 1;
                            totalCount = (appendSequence & 0x0f) + 1;
                            // QRカウンターの数字を表示
                            setTotalQrCounter();

                            // A part that is already stored is ignored, so a code held in view for
                            // many frames is counted once.
                            if (qrCodeDataMap != null && !qrCodeDataMap.containsKey(index)) {
                                qrCodeStr = re.getText();
                                qrCodeDataMap.put(index, qrCodeStr);

                                // QRカウンターの色を変更
                                switchQrCounterView(index, true);

                                // The set is complete once the number of distinct parts equals the
                                // total taken from the latest frame.
                                if (qrCodeDataMap.size() == totalCount) {
                                    // Pauses the camera and closes the gate before the request
                                    // starts, so no further frames change the map.
                                    updateBarcodeView(false);
                                    qrReadSw = false;

                                    // 複数２次元コードを統合
                                    StringBuilder qrStr = new StringBuilder();
                                    List<Map.Entry<Integer, String>> entries = new ArrayList<>(qrCodeDataMap.entrySet());
                                    // HashMap order is not defined, so the parts are sorted by
                                    // index before joining; the parts are joined with no
                                    // separator.
                                    Collections.sort(entries, (lhs, rhs) -> lhs.getKey().compareTo(rhs.getKey()));
                                    for (Map.Entry<Integer, String> entry : entries) {
                                        qrStr.append(entry.getValue());
                                    }

                                    // JAHISTCを含むかチェック
                                    String str = qrStr.toString();
                                    // This path sends the joined text directly when it contains
                                    // JAHISTC; no department lookup is done.
                                    if (!TextUtils.isEmpty(str) && str.indexOf(KEY_JAHISTC) != -1) {
                                        execMedicineQrApi(str);
                                    } else {
                                        showQrReaderDialog(KEY_QR_READ, getString(R.string.ImageReceiveMessage002));
                                    }
                                }
                            }
                        }
                    } else if (resultMetadata.containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
                        // Part text path: the scanner gave byte segments but no structured-append
                        // data, so the part number must be read from a "911" line in the text.
                        qrCodeStr = re.getText();
                        StringBuilder sb = new StringBuilder();
                        String jahisTCStr = null;
                        String infoStr = null;
                        if (!TextUtils.isEmpty(qrCodeStr)) {
                            // A line starting with JAHISTC is kept apart; the other lines are kept
                            // up to and including the first "911" line, and any lines after it are
                            // dropped. For example, "JAHISTC\r\n1,x\r\n911,y,2,1\r\nz" gives
                            // jahisTCStr "JAHISTC", sb "1,x\r\n911,y,2,1\r\n" and infoStr
                            // "911,y,2,1".
                            String[] qrCodeStrArr = qrCodeStr.split("\\r\\n");
                            for (String entry : qrCodeStrArr) {
                                if (entry.startsWith(KEY_JAHISTC)) {
                                    jahisTCStr = entry;
                                } else {
                                    sb.append(entry).append("\r\n");
                                    if (entry.startsWith(KEY_QR_SPLIT)) {
                                        infoStr = entry;
                                        break;
                                    }
                                }
                            }
                        }
                        if (infoStr != null && infoStr.length() > 0) {
                            String[] tmp = infoStr.split(",");
                            // Only a line with exactly four comma fields is read as part data:
                            // field 2 is the total and field 3 is the index, so "911,y,2,1" means
                            // part 1 of 2. A non-numeric field makes parseInt throw, which the
                            // catch handles.
                            if (tmp.length > 0 && tmp.length == 4) {
                                // The stored part text has the JAHISTC line removed and ends after
                                // its "911" line.
                                qrCodeStr = sb.toString();
                                totalCount = Integer.parseInt(tmp[2]);
                                int index = Integer.parseInt(tmp[3]);
                                // QRカウンターの数字を表示
                                setTotalQrCounter();

                                if (qrCodeDataMap != null && !qrCodeDataMap.containsKey(index)) {
                                    qrCodeDataMap.put(index, qrCodeStr);

                                    // QRカウンターの色を変更
                                    switchQrCounterView(index, true);

                                    if (qrCodeDataMap.size() == totalCount) {
                                        updateBarcodeView(false);
                                        qrReadSw = false;

                                        // 複数２次元コードを統合
                                        StringBuilder qrStr = new StringBuilder();
                                        List<Map.Entry<Integer, String>> entries = new ArrayList<>(qrCodeDataMap.entrySet());
                                        Collections.sort(entries, (lhs, rhs) -> lhs.getKey().compareTo(rhs.getKey()));
                                        for (Map.Entry<Integer, String> entry : entries) {
                                            qrStr.append(entry.getValue());
                                        }

                                        // Only the JAHISTC line of the frame that completes the
                                        // set is put back, at the front, because the stored parts
                                        // have theirs removed.
                                        qrCodeStr = qrStr.toString();
                                        if (jahisTCStr != null) {
                                            qrCodeStr = jahisTCStr + "\r\n" + qrCodeStr;
                                        }

                                        // JAHISTCを含み、且つ、医師情報が無い時、診療科コードを取得
                                        if (!android.text.TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                            // A non-empty result means there is a "51" line and no
                                            // "55" line, so the department is looked up first;
                                            // otherwise the text is sent as it is.
                                            String str2 = getHospId(qrCodeStr);
                                            if (!android.text.TextUtils.isEmpty(str2)) {
                                                // 診療科コードを取得
                                                execGetDeptApi(str2);
                                            }
                                            else {
                                                execMedicineQrApi(qrCodeStr);
                                            }
                                        }

                                        // JAHISTCを含むかチェック
                                        else if (!TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                            execMedicineQrApi(qrCodeStr);
                                        } else {
                                            // OK resumes scanning and opens the gate without
                                            // calling init, so the stored parts and the lit
                                            // counters stay as they are.
                                            DialogData dialogData = new DialogData();
                                            dialogData.setMessage(getString(R.string.ImageReceiveMessage002));
                                            dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
                                                qrReadSw = true;
                                                updateBarcodeView(true);
                                            });
                                            dialogData.setCanceled(true);
                                            MySOSDialogFragment mDialogFragment = MySOSDialogFragment.newInstance(dialogData);
                                            mDialogFragment.setCancelable(false);
                                            mDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
                                        }
                                    }
                                }
                            } else {
                                // A "911" line without exactly four fields: the whole frame text
                                // is treated as a complete single code.
                                updateBarcodeView(false);
                                qrReadSw = false;
                                qrCodeStr = re.getText();

                                // JAHISTCを含み、且つ、医師情報が無い時、診療科コードを取得
                                String str;
                                if (!android.text.TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                    str = getHospId(qrCodeStr);
                                    if (!android.text.TextUtils.isEmpty(str)) {
                                        // 診療科コードを取得
                                        execGetDeptApi(str);
                                    }
                                    else {
                                        execMedicineQrApi(qrCodeStr);
                                    }
                                }

                                // JAHISTCを含むかチェック
                                else if (!TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                    execMedicineQrApi(qrCodeStr);
                                }
                                // ＮＧ情報の場合
                                else {
                                    DialogData dialogData = new DialogData();
                                    dialogData.setMessage(getString(R.string.ImageReceiveMessage002));
                                    dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
                                        qrReadSw = true;
                                        updateBarcodeView(true);
                                    });
                                    dialogData.setCanceled(true);
                                    MySOSDialogFragment mDialogFragment = MySOSDialogFragment.newInstance(dialogData);
                                    mDialogFragment.setCancelable(false);
                                    mDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
                                }
                            }
                        } else {
                            // No "911" line was found: the frame is handled as a complete single
                            // code, with the same JAHISTC and department checks as above.
                            updateBarcodeView(false);
                            qrReadSw = false;
                            qrCodeStr = re.getText();

                            // JAHISTCを含み、且つ、医師情報が無い時、診療科コードを取得
                            String str;
                             if (!android.text.TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                str = getHospId(qrCodeStr);
                                if (!android.text.TextUtils.isEmpty(str)) {
                                    // 診療科コードを取得
                                    execGetDeptApi(str);
                                }
                                else {
                                    execMedicineQrApi(qrCodeStr);
                                }
                            }

                            // JAHISTCを含むかチェック
                            else if (!TextUtils.isEmpty(qrCodeStr) && qrCodeStr.indexOf(KEY_JAHISTC) != -1) {
                                execMedicineQrApi(qrCodeStr);
                            }
                            // ＮＧ情報の場合
                            else {
                                DialogData dialogData = new DialogData();
                                dialogData.setMessage(getString(R.string.ImageReceiveMessage002));
                                dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
                                    qrReadSw = true;
                                    updateBarcodeView(true);
                                });
                                dialogData.setCanceled(true);
                                MySOSDialogFragment mDialogFragment = MySOSDialogFragment.newInstance(dialogData);
                                mDialogFragment.setCancelable(false);
                                mDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a bad cast, a number parse or a short record, re-enables
                // reading. If the scanner was already paused, a dialog is shown and its dismissal
                // restarts collection through init.
                e.printStackTrace();
                // Opens the gate again so the next frame is read; the dialog appears only when the
                // camera is already paused.
                qrReadSw = true;
                if (!isBarcodeResult) {
                    showQrReaderDialog(KEY_QR_READ, getString(R.string.ImageReceiveMessage002));
                }
            }
        }

        /*
         * 診療科コードを取得
         */
        private String getHospId(String qrCodeStr) {
            // Returns the department key to look up, or "" when the lookup should be skipped.
            if (android.text.TextUtils.isEmpty(qrCodeStr)) {
                return "";
            }

            String str1 = "";
            String str2 = "";
            boolean isFoundDoctor = false;

            // 医師名の情報
            String[] qrCodeStrArr = qrCodeStr.split("\\r\\n");
            // Any line starting with "55" means the department is already present, so the method
            // returns "".
            for (String entry : qrCodeStrArr) {
                if (entry.startsWith(KEY_QR_DOCTOR)) {
                    isFoundDoctor = true;
                    break;
                }
            }

            if (!isFoundDoctor) {
                for (String entry : qrCodeStrArr) {
                    // Only the first line starting with "51" is used.
                    if (entry.startsWith(KEY_QR_DEPT)) {
                        str2 = entry;
                        break;
                    }
                }
                StringBuilder deptStrB = new StringBuilder();
                if (!android.text.TextUtils.isEmpty(str2)) {
                    final String[] tmps = str2.split(",");
                    // Joins comma fields 2 and 4 of the first "51" line, so "51,a,B,c,D" gives
                    // "BD". A "51" line with fewer than five fields throws
                    // ArrayIndexOutOfBoundsException; the callback's catch then shows the read error.
                    deptStrB.append(tmps[2]).append(tmps[4]);
                }
                // When no "51" line is found, the builder stays empty and "" is returned.
                if (deptStrB.length() > 0) {
                    str1 = deptStrB.toString();
                }
            }

            return str1;
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Shows a confirm dialog with an OK label; the bundle goes to onPositive, onNegative or
     * onCancel with the Bundle argument, and each of them calls init.
     */
    private void showQrReaderDialog(String requestCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(requestCode, true);
        ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(
                message,
                R.string.ResultsImageDeleteConfirmOk,
                -1,
                0,
                bundle);
        // Forces the dialog to be cancelable, so dismissing it also reaches onCancel(Bundle) and
        // restarts collection.
        dialog.setCancelableForce(true);
        showDialogFragment(dialog, TAG_CONFIRM_DIALOG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // アプリが切り替わった時だけインターネット接続の確認を行う
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            // ネットワークの確認
            checkConnected();
        }
        // バックグランドからフォアグランドに移動
        qrReadSw = MySosLifecycleHandler.isApplicationInForeground();
        // When the scanner was running before onPause paused it, it is resumed here and reading
        // is re-enabled. This overrides the foreground value set just above.
        if (!isBarcodeResult && mScanningBeforePause) {
            updateBarcodeView(true);
            qrReadSw = true;
        }
        // Shows the settings dialog once after a denial, then clears the flag so later resumes do
        // not show it again.
        if (mCameraRequired) {
            showCameraRequiredDialog();
            mCameraRequired = false;
        }
    }

    /**
     * ネットワーク接続チェックのみ実施
     *
     * @return ネットワーク接続 OK or NG
     */
    private boolean checkConnected() {
        // インターネット接続確認
        if (!Util.isConnected(this)) {
            // ネットワーク接続エラーアラート表示
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The message joins two strings with a newline; OK closes the screen, and the dialog
            // cannot be dismissed any other way. onResume ignores the returned value.
            alertDialogBuilder.setMessage(
                    new StringBuilder(getString(R.string.SysServerErr))
                            .append("\n")
                            .append(getString(R.string.SysWave))
                            .toString()
            );
            alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) -> finish());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the camera and clears isBarcodeResult; onResume restarts it if it was running.
        mScanningBeforePause = isBarcodeResult;
        // Pausing always clears isBarcodeResult, which is why its earlier value must be saved
        // first.
        updateBarcodeView(false);
    }

    @Override
    public void onPositive() {
        // Closes the screen with RESULT_CANCELED and "finish", as every screen does for this
        // callback. This overload is the one without a bundle, unlike the three bundle callbacks
        // that restart the scan.
        super.onPositive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only two request codes are handled here; all others are left to the parent class.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_ITEM:
                if (resultCode == RESULT_OK) {
                    // A RESULT_OK reply is expected to carry an Intent; its extras hold the list
                    // that was passed in, with the user's choice checked.
                    if (data.getExtras() != null) {
                        ArrayList<SingleSelectItem> singleSelectItems = (ArrayList<SingleSelectItem>)data.getExtras().getSerializable("key_intent_param");
                        String str = "";
                        if (singleSelectItems != null && singleSelectItems.size() > 0) {
                            for (SingleSelectItem singleSelectItem : singleSelectItems) {
                                // The first checked item is used; when none is checked, str stays
                                // "" and the inserted line becomes "55,,,8".
                                if (singleSelectItem.isChecked()) {
                                    str = singleSelectItem.getItem();
                                    break;
                                }
                            }
                        }
                        // Adds the chosen department to the merged text held in qrCodeStr and
                        // sends it; an empty qrCodeStr sends nothing.
                        String str1 = insertQrCodeDeptName(str);
                        if (!android.text.TextUtils.isEmpty(str1)) {
                            execMedicineQrApi(str1);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling the choice throws away the merged set and starts a new
                    // collection.
                    init();
                }
                break;
            case FOR_APPLICATION_SETTING:
                // Coming back from the settings checks the permission again; if it is still
                // missing, it is requested again instead of starting the camera.
                if (checkCameraPermission()) {
                    init();
                }
                break;
        }
    }

    @Override
    public void onPositive(Bundle bundle) {
        // Each bundle callback of the confirm dialog starts a new collection.
        init();
    }

    @Override
    public void onNegative(Bundle bundle) {
        init();
    }

    @Override
    public void onCancel(Bundle bundle) {
        init();
    }

    /**
     * The only method that starts or pauses the camera, and the only one that changes
     * isBarcodeResult, so the flag and the camera state stay in step.
     */
    private void updateBarcodeView(boolean on) {
        if (on) {
            barcodeView.resume();
            isBarcodeResult = true;
        } else {
            barcodeView.pause();
            isBarcodeResult = false;
        }
    }

    /**
     * Builds an error message and shows it with showQrReaderDialog; the default is SysServerErr.
     * For example, {"status":{"code":"E1"},"message":"m"} ends with "m", because the later check
     * on "message" runs after the status lookup.
     */
    private void showErrorDialog(JSONObject errorObject) {
        String errMsg = getString(R.string.SysServerErr);
        try {
            if (errorObject != null) {
                // エラーコード取得処理
                if(errorObject.has("status")){
                    final JSONObject status = errorObject.getJSONObject("status");
                    if (status.has("code")) {
                        String errCode = status.getString("code");
                        Resources activityRes = getResources();
                        // Uses the status code as the name of a string resource; getIdentifier
                        // returns 0 when none exists, and then the default message is kept.
                        int messageId = activityRes.getIdentifier(errCode, "string", getPackageName());
                        if (messageId > 0) {
                            errMsg = getString(messageId);
                        }
                    }
                } else if (errorObject.has("message")) {
                    errMsg = errorObject.getString("message");
                }
            }

            if (errorObject != null) {
                // A top-level "message" field replaces any message found through the status code.
                if (errorObject.has("message")) {
                    errMsg = errorObject.getString("message");
                }
            }
        } catch (Exception e) {
            // A JSON error stops the parsing, and the message set so far is still shown.
            e.printStackTrace();
        }
        showQrReaderDialog(KEY_QR_READ, errMsg);
    }
}
