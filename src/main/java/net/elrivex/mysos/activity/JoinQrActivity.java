/*
 * Runs a two-tab screen for moving inspection images: a QR reader tab (QrDispFragment) and a send
 * tab (InspectionListFragment) that gets the clinic id and name from the launching intent.
 * qrAnserProc parses a JSON array of three strings (token, tenant name, locale). If the array is
 * valid, it starts JoinQrOverLayActivity for a result, and a SUCCESS_END reply closes this screen
 * with SELECT_NEW_INSPECTION. The camera permission is requested in onCreate. A refusal is only
 * flagged at that point, and the next onResume turns the flag into a dialog that either opens
 * settings or closes the screen.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.ProgressDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.fragment.InspectionListFragment;
import net.elrivex.mysos.fragment.QrDispFragment;
import net.elrivex.mysos.listener.ClinicListDialogListener;
import net.elrivex.mysos.util.Util;

public class JoinQrActivity extends BaseFragmentActivity implements QrDispFragment.captureDataProc, ClinicListDialogListener {
    public static final String SEND_CLINIC_ID = "SEND_HOSPITAL_ID";
    public static final String SEND_CLINIC_NAME = "SEND_HOSPITAL_NAME";
    /**
     * These are indexes into the parsed QR array, and qrAnserProc accepts only arrays of exactly
     * three elements.
     */
    private static final int TOKEN_POS = 0;
    private static final int TENANT_NAME_POS = 1;
    private static final int LOCALE_POS = 2;
    //QR Fragment
    FragmentTabHost tabHost = null;
    FrameLayout baseLayout = null;
    ProgressDialogFragment progress = null;
    private String selectedClinicId;
    private String selectedClinicName;
    /**
     * Set when the permission request is refused and cleared by onResume after it shows the
     * dialog, so each refusal produces one dialog.
     */
    private boolean mCameraRequired = false;

    /**
     * Reported through setResult as ordinals, so SELECT_NEW_INSPECTION is 0 and NO_WORK is 1; the
     * caller compares against these numbers.
     */
    public enum JOIN_QR_RESULT_CODE {
        SELECT_NEW_INSPECTION,
        NO_WORK
    }

    /**
     * Holds the parsed QR array. clear leaves an empty list, which then fails the size-three check
     * in qrAnserProc.
     */
    class qrStruct {
        List params;

        void clear() {
            params = new ArrayList();
        }

        qrStruct() {
            clear();
        }

        /**
         * A JSON null inside the array comes back from Gson as a null element. Turning it into ""
         * lets the later toString calls run instead of throwing.
         */
        void nullConv() {
            if ( params != null ) {
                for (int i = 0; i < params.size(); i++) {
                    if (params.get(i) == null) {
                        params.set(i, "");
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_qr);
        Intent itt = getIntent();
        // Both extras are read only when KEY_SELECT_NAME is present, and even then the id stays
        // null if KEY_SELECT_NO is absent.
        if ( itt.hasExtra("KEY_SELECT_NAME") ) {
            selectedClinicId = itt.getStringExtra("KEY_SELECT_NO");
            selectedClinicName = itt.getStringExtra("KEY_SELECT_NAME");
        }
        ((TextView)findViewById(R.id.title)).setText(R.string.SendandReceive);
        ImageButton backBtn = (ImageButton) findViewById(R.id.img_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JoinQrActivity.this.finish();
            }
        });

        baseLayout = findViewById(R.id.container);
        // Must run after the extras are read, because the send tab's arguments are built from
        // selectedClinicId.
        setTabHost();
        // Stays the result unless the overlay reports success in onActivityResult.
        setResult(JOIN_QR_RESULT_CODE.NO_WORK.ordinal());
        checkCameraPermission();
    }

    private static final int REQUEST_CODE_CAMERA_PERMISSION = 3;
    /**
     * Asks only when the permission is not already held; the answer returns to
     * onRequestPermissionsResult under request code 3.
     */
    private void checkCameraPermission() {
        int permissionstate = checkSelfPermission(Manifest.permission.CAMERA);
        if (permissionstate == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty grantResults array, as from an interrupted request, is treated the same as
            // a denial.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                mCameraRequired = true;
            }
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick either settings or leaving the screen.
     */
    private void showCameraRequiredDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.SettingTitle_Camera));

        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialogInterface, i) -> {
            openSettings();
        });
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), (dialogInterface, i) -> {
            finish();
        });
        dialogData.setCanceled(false);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * The QR tab is added first, so it is index 0 and the starting tab. changeTab runs once here
     * for the initial highlight and again on every tab switch, together with updateTab.
     */
    void setTabHost() {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.container);
        LayoutInflater inflater = getLayoutInflater();
        TabWidget tabWidget = findViewById(android.R.id.tabs);

        //QRリーダータブ
        TextView qrTab = makeTextView(inflater, R.layout.tab_textview, tabWidget, R.string.imageReceive, 0);
        Bundle qrBundle = new Bundle();
        qrBundle.putBoolean("IS_QR_READ", true);
        tabHost.addTab(tabHost.newTabSpec("QR_TAB_ID").setIndicator(qrTab), QrDispFragment.class, qrBundle);

        //所見選択タブ
        TextView inspectionTab = makeTextView(inflater, R.layout.tab_textview, tabWidget, R.string.imageSend, 0);
        Bundle inspBundle = new Bundle();
        // The clinic extras are added only for a non-empty id; otherwise the send tab receives
        // just the transmission marker.
        if ( ! Util.isNullorEmpty(selectedClinicId)) {
            inspBundle.putString(SEND_CLINIC_ID, selectedClinicId);
            inspBundle.putString(SEND_CLINIC_NAME, selectedClinicName);
        }
        inspBundle.putString("KEY_FOR_TRANSMISSION","KEY_FOR_TRANSMISSION");
        tabHost.addTab(tabHost.newTabSpec("INSPECTION_TAB_ID").setIndicator(inspectionTab), InspectionListFragment.class, inspBundle);

        changeTab();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                changeTab();
                updateTab();
            }
        });
    }

    /**
     * For Latin locales the label shrinks to 9dp text on up to two lines, with setPadding values
     * in pixels. A DrawableId of 0 means no top icon, and both callers pass 0.
     */
    private TextView makeTextView(LayoutInflater inflater, int TextviewId, TabWidget tabWidget, int LabelId, int DrawableId){
        TextView tab = (TextView)inflater.inflate(TextviewId, tabWidget, false);
        if ( Common.localeIsLatin(getApplicationContext()) ) {
            int left = 2;
            int top = 1;
            int right = 1;
            int bottom = 16;
            tab.setPadding(left, top, right, bottom);//int left, int top, int right, int bottom
            tab.setMaxLines(2);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
        }
        tab.setText(LabelId);
        if ( DrawableId != 0 ) {
            tab.setCompoundDrawablesWithIntrinsicBounds(0, DrawableId, 0, 0);
        }
        return tab;
    }

    /**
     * The current tab gets the pink_line background and every other tab gets not_pink_line. For
     * example, with the send tab current, child 1 is pink and child 0 is not.
     */
    private void changeTab() {
        int i = tabHost.getCurrentTab();
        TabWidget tabWidget = (TabWidget) tabHost.getCurrentTabView().getParent();
        for (i = 0; i < tabWidget.getChildCount(); i++) {
            if (i == tabHost.getCurrentTab()) {
                tabWidget.getChildAt(i).setBackgroundColor(Util.getColorEx(getApplicationContext(),R.color.white));
                tabWidget.getChildAt(i).setBackgroundResource(R.drawable.pink_line);
            } else {
                tabWidget.getChildAt(i).setBackgroundResource(R.drawable.not_pink_line);
            }
        }
    }

    /**
     * Sends the tracking name for whichever tab is current, and on the send tab pushes the stored
     * clinic into the fragment when getFragment returns one. requireNonNull throws if the current
     * tab has no tag.
     */
    void updateTab() {
        switch ( Objects.requireNonNull(tabHost.getCurrentTabTag()) ) {
            case "QR_TAB_ID":
                Common.sendTrackingData(this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_READ_STR);
                break;
            case "INSPECTION_TAB_ID":
                InspectionListFragment ilf = InspectionListFragment.getFragment();
                if ( ilf != null ) {
                    ilf.setClinicData(selectedClinicId, selectedClinicName);
                }
                Common.sendTrackingData(this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_DISPLAY_SELECT_STR);
                break;
            default :
                // 何もしない
                break;
        }
    }

    public String getClinicId() {
        return selectedClinicId;
    }

    public String getClinicName() {
        return selectedClinicName;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCameraRequired) {
            // カメラのパーミッションを付与していただけない場合には画面を表示しない
            showCameraRequiredDialog();
            // Cleared after the dialog is shown so that a later resume does not show it again.
            mCameraRequired = false;
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Common.sendTrackingData(this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_STR);
        // Every onStart sends the general screen event plus the event for the visible tab, so each
        // return to the foreground logs both.
        switch ( Objects.requireNonNull(tabHost.getCurrentTabTag()) ) {
            case "QR_TAB_ID":
                Common.sendTrackingData(this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_READ_STR);
                break;
            case "INSPECTION_TAB_ID":
                Common.sendTrackingData(this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_DISPLAY_SELECT_STR);
                break;
            default :
                // 何もしない
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (tabHost != null) {
            // Tabs are cleared before super.onDestroy tears the activity down.
            tabHost.clearAllTabs();
        }
        super.onDestroy();
    }

    @Override
    public void onClinicListItemClick(int position) {
        updateTab();
        if ( tabHost.getCurrentTabTag().equals("INSPECTION_TAB_ID") ) {
            InspectionListFragment ilf = InspectionListFragment.getFragment();
            ilf.redrawDicomList(selectedClinicId, selectedClinicName);
        }
    }

    private qrStruct qrData = new qrStruct();

    /**
     * For example, ["abc",null,"en"] becomes ["abc","","en"], passes both checks, and opens the
     * overlay. Malformed JSON, a literal null or a two-element array returns false. Only an array
     * whose three entries are all empty is rejected by the second check, so one or two empty
     * entries still pass. Gson parses numbers as Double, so 5 arrives as "5.0".
     */
    public boolean qrAnserProc(String jsonData) {
        Gson gson = new Gson();
        qrData = new qrStruct();
        try {
            qrData.params = gson.fromJson(jsonData, List.class);
        } catch (JsonSyntaxException e) {
            qrData.clear();
        }
        qrData.nullConv();
        if (qrData.params == null || qrData.params.size() != 3) {
            return false;
        }

        if (qrData.params.get(TOKEN_POS).toString().isEmpty() &&
                qrData.params.get(TENANT_NAME_POS).toString().isEmpty() &&
                qrData.params.get(LOCALE_POS).toString().isEmpty()) {
            return false;
        }

        return qrReadSuccess();
    }

	/**
	 * Hands the three parsed strings to the overlay and returns true once it has been launched.
	 */
	boolean qrReadSuccess() {
		Intent intent = new Intent(getApplicationContext(), JoinQrOverLayActivity.class);
		intent.putExtra(JoinQrOverLayActivity.KEY_SEND_TOKEN, qrData.params.get(TOKEN_POS).toString());
		intent.putExtra(JoinQrOverLayActivity.KEY_SEND_TENANT_NAME, qrData.params.get(TENANT_NAME_POS).toString());
		intent.putExtra(JoinQrOverLayActivity.KEY_SEND_LOCALE, qrData.params.get(LOCALE_POS).toString());
        startActivityForResult(intent, JoinQrOverLayActivity.REQUEST_CODE);
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case JoinQrOverLayActivity.REQUEST_CODE :
                // On success the new-inspection result is passed on to this activity's caller. On
                // cancel the parsed data is cleared, and any other code, such as FAIL_QR_GET,
                // leaves it as it was.
                if ( resultCode == JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal() ) {
                    setResult(JoinQrActivity.JOIN_QR_RESULT_CODE.SELECT_NEW_INSPECTION.ordinal());
                    finish();
                } else if ( resultCode == JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.CANCEL_END.ordinal() ) {
                    qrData.clear();
                }
                break;
            // return from the camera permission settings screen
            case FOR_APPLICATION_SETTING:
                // Asks again in case the user granted the camera permission while in settings.
                checkCameraPermission();
                break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
