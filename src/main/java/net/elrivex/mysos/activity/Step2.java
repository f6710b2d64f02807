/*
 * Runs a numbered emergency guide on one screen, where the step key in currentStep picks a main,
 * map and bottom fragment that changeStep swaps in and pushes under that key, and changeTitle sets
 * the title and progress radio button. Step fragments and dialogs report back through the
 * implemented callbacks, passing Bundles that carry the next step, user status, principal, address
 * and coordinates on to the emergency-call dialog, its retry and its fail or timeout confirms.
 * Location checks go through a disclosure dialog and requestPermissions;
 * onRequestPermissionsResult only sets flags, and onResume runs the follow-up. Fixes from the
 * location listener update the coordinates and any open emergency-call dialog, and
 * onSaveInstanceState keeps the step, coordinates and pending call data across recreation.
 */
package net.elrivex.mysos.activity;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.widget.Toast.LENGTH_LONG;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.EmergencyCallConfirmDialogFragment;
import net.elrivex.mysos.dialog.EmergencyCallDialogFragment;
import net.elrivex.mysos.dialog.EmergencyConfirmWithMapFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.ImprovedSupportMapFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.fragment.SoundBaseFragment;
import net.elrivex.mysos.fragment.Step10MainFragment;
import net.elrivex.mysos.fragment.Step1BottomFragment;
import net.elrivex.mysos.fragment.Step1MainFragment;
import net.elrivex.mysos.fragment.Step2BottomFragment;
import net.elrivex.mysos.fragment.Step2MainFragment;
import net.elrivex.mysos.fragment.Step3BottomFragment;
import net.elrivex.mysos.fragment.Step3MainFragment;
import net.elrivex.mysos.fragment.Step4MainFragment;
import net.elrivex.mysos.fragment.Step5BottomFragment;
import net.elrivex.mysos.fragment.Step5MainFragment;
import net.elrivex.mysos.fragment.Step6MainFragment;
import net.elrivex.mysos.fragment.Step7MainFragment;
import net.elrivex.mysos.fragment.Step8MainFragment;
import net.elrivex.mysos.fragment.Step9MainFragment;
import net.elrivex.mysos.network.data.SmsData;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * getParent() splits the behaviour throughout: with no parent the header button ends the screen
 * and a missing permission opens the disclosure dialog; inside a parent activity the button opens
 * the chart and a missing permission sends the user to the app's system settings page.
 */
public class Step2 extends BaseFragmentActivity implements ImprovedSupportMapFragment.ImprovedSupportMapFragmentCallback, View.OnClickListener
    , Step1BottomFragment.Step1BottomFragmentCallback, Step2BottomFragment.Step2BottomFragmentCallback
    , EmergencyCallConfirmDialogFragment.EmergencyCallConfirmDialogFragmentCallback, Step3BottomFragment.Step3BottomFragmentCallback
    , InformationDialogFragment.InformationDialogFragmentCallback, ConfirmDialogFragment.ConfirmDialogFragmentCallback
    , Step5BottomFragment.Step5BottomFragmentCallback, EmergencyCallDialogFragment.EmergencyCallDialogFragmentListener, SoundBaseFragment.SoundBaseFragmentCallback
    , Step6MainFragment.Step6MainFragmentCallback, LocationListener, EmergencyConfirmWithMapFragment.EmergencyConfirmWithMapFragmentCallback
    , FragmentManager.OnBackStackChangedListener {

    /**
     * Step keys act both as the value of currentStep and as back stack entry names, so
     * onBackPressed can recover the step from the top entry's name; changeStep and changeTitle
     * match them with equals.
     */
    static public final String KEY_STEP_1 = "KEY_STEP_1";
    static public final String KEY_STEP_2 = "KEY_STEP_2";
    static public final String KEY_STEP_3 = "KEY_STEP_3";
    static public final String KEY_STEP_4 = "KEY_STEP_4";
    static public final String KEY_STEP_5 = "KEY_STEP_5";
    public static final String KEY_STEP_6 = "KEY_STEP_6";
    public static final String KEY_STEP_7 = "KEY_STEP_7";
    public static final String KEY_STEP_8 = "KEY_STEP_8";
    public static final String KEY_STEP_9 = "KEY_STEP_9";
    public static final String KEY_STEP_10 = "KEY_STEP_10";

    /**
     * These keys are used both in the saved state and inside call Bundles, where
     * EmergencyCallStart writes them and retryEmergencyCall reads them back.
     */
    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";

    /**
     * Keys for onSaveInstanceState; onCreate reads each back only when restoring.
     */
    private static final String KEY_CURRENT_STEP = "KEY_CURRENT_STEP";
    private static final String KEY_CURRENT_CALLBACK_ARGS = "KEY_CURRENT_CALLBACK_ARGS";
    private static final String KEY_SAVED_CALLBACK = "KEY_SAVED_CALLBACK";
    private static final String KEY_SAVED_PRINCIPAL = "KEY_SAVED_PRINCIPAL";
    private static final String KEY_SAVED_ADDRESS = "KEY_SAVED_ADDRESS";
    private static final String KEY_SAVED_LATITUDE = "KEY_SAVED_LATITUDE";
    private static final String KEY_SAVED_LONGITUDE = "KEY_SAVED_LONGITUDE";

    /**
     * Fragment tags; TAG_EMERGENCY_CALL is also looked up in onCreate to dismiss a restored call
     * dialog.
     */
    private static final String TAG_EMERGENCY_CALL_CONFIRM = "TAG_EMERGENCY_CALL_CONFIRM";              // 緊急通報確認ダイアログ
    private static final String TAG_EMERGENCY_CALL = "TAG_EMERGENCY_CALL";                              // 緊急通報中ダイアログ
    private static final String TAG_CONFIRM = "TAG_CONFIRM";                                // 確認ダイアログ
    private static final String TAG_INFORMATION = "TAG_INFORMATION";                                    // 情報ダイアログ

    /**
     * Keys inside the callback Bundles; KEY_USER_STATUS takes "0" from initStep1Positive, "1" from
     * initStep3Positive and "2" from onStep3Negative.
     */
    private static final String KEY_USER_STATUS = "KEY_USER_STATUS";                    // ユーザーステータス
    private static final String KEY_PRINCIPAL = "KEY_PRINCIPAL";                        // プリンシパル
    private static final String KEY_IS_GPS_ISSUE = "KEY_IS_GPS_ISSUE";
    private static final String KEY_NEXT_STEP = "KEY_NEXT_STEP";                        // 次のステップ
    private static final String KEY_ADDRESS = "KEY_ADDRESS";                            // 住所

    /**
     * onPositive reads this key to tell which of the three VALUE_CONFIRM dialogs the answer
     * belongs to.
     */
    private static final String KEY_CURRENT_CONFIRM = "KEY_CURRENT_CONFIRM";                    // 現在表示しているConfirmダイアログ識別

    private static final String VALUE_CONFIRM_EMERGENCY_CALL_FAIL = "VALUE_CONFIRM_EMERGENCY_CALL_FAIL";           // 緊急通報失敗確認
    private static final String VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT = "VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT";     // 緊急通報タイムアウト確認
    private static final String VALUE_CONFIRM_STEP8_SOUND = "VALUE_CONFIRM_STEP8_SOUND";                // 最大音量確認

    /**
     * Activity request codes are separate from the permission request codes 0 to 4, so
     * REQUEST_LOCATION_SETTING sharing 0 does not collide with them.
     */
    private static final int REQUEST_SETTING = 1;
    /**
     * REQUEST_MYKARTE results are handled in onActivityResult; REQUEST_SETTING results fall
     * through to super.
     */
    private static final int REQUEST_MYKARTE = 2;
    private static final int REQUEST_LOCATION_SETTING = 0;

    /**
     * Pending actions set in onRequestPermissionsResult and cleared in onResume after running;
     * they exist because the follow-up must wait until the activity is resumed again.
     */
    private boolean mInitStep1Positive = false;
    private boolean mInitStep3Positive = false;
    private boolean mStep5Positive = false;
    private boolean mRequestLocation = false;
    private boolean mEmergencyCallStart = false;
    /**
     * mProvider is kept so onResume can call onRequestLocation again after a permission grant.
     */
    private String mAddress, mPri, mProvider;
    /**
     * Boxed so null means no coordinate was chosen; saved with putSerializable so a null survives
     * recreation.
     */
    private Double mLat, mLon;
    private Bundle mCallBack;

    // 緊急通報に必要な緯度・経度
    private Double currentLatitude;
    /**
     * Filled only by onLocationChanged, so both stay null until the first fix; they are saved only
     * when latitude is set.
     */
    private Double currentLongitude;

    /**
     * Set on return from the location settings screen so onResume retries the call with
     * currentCallbackArgs.
     */
    private boolean isShowEmergencyCallDialog;

    private LocationManager locationManager;
    /**
     * Captured in onAttachFragment so onLocationChanged can push new fixes into the open call
     * dialog.
     */
    private EmergencyCallDialogFragment emergencyCallDialogFragment;    //緊急通報中ダイアログのリスナ通知用
    /**
     * Kept so openProminentDisclosureDialog does not stack a second copy while one is visible.
     */
    private MySOSDialogFragment disclosureDialog; // プロミネント表示ダイアログ

    // 状態保持用
    private String currentStep;
    /**
     * Holds the timeout Bundle while the user is in location settings; it is saved so the retry
     * still has its data after recreation.
     */
    private Bundle currentCallbackArgs;

    private ScrollView stepScrollView;
    private TextView titleTextView;
    private RadioGroup radioGroup;
    private TextView nameTextView;
    private TextView kanaTextView;
    private TextView ageAndGenderTextView;
    private ProgressBar progressBar;
    /**
     * Serves as the end button when standalone and the chart button when hosted, as set up in
     * changeStaticResources.
     */
    TextView imgMenuButton;
    private CircleImageView myImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // changeStaticResources must run first because changeStep and changeTitle write to the
        // views it assigns. A fresh start shows step 1 without a back stack entry; on restore the
        // framework brings the fragments back, so only the title and radio are refreshed instead
        // of calling changeStep.
        super.onCreate(savedInstanceState);

        // ベースだけ生成
        changeStaticResources();

        if (savedInstanceState == null) {
            currentStep = KEY_STEP_1;
            changeStep(false);
        } else {
            currentStep = savedInstanceState.getString(KEY_CURRENT_STEP);
            // 位置情報がある場合は復元する
            if (savedInstanceState.containsKey(KEY_LATITUDE)) {
                currentLatitude = savedInstanceState.getDouble(KEY_LATITUDE);
                currentLongitude = savedInstanceState.getDouble(KEY_LONGITUDE);
            }
            if (savedInstanceState.containsKey(KEY_CURRENT_CALLBACK_ARGS)) {
                currentCallbackArgs = savedInstanceState.getBundle(KEY_CURRENT_CALLBACK_ARGS);
            }
            mCallBack = savedInstanceState.getBundle(KEY_SAVED_CALLBACK);
            mPri = savedInstanceState.getString(KEY_SAVED_PRINCIPAL);
            mAddress = savedInstanceState.getString(KEY_SAVED_ADDRESS);
            // getSerializable returns null when a null was stored, so a missing map coordinate
            // stays null rather than becoming 0.
            mLat = (Double) savedInstanceState.getSerializable(KEY_SAVED_LATITUDE);
            mLon = (Double) savedInstanceState.getSerializable(KEY_SAVED_LONGITUDE);
            changeTitle();

            //画面回転時・戻るボタン時のエラーを防ぐため
            DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(TAG_EMERGENCY_CALL);
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
        }
    }

    //Map操作と画面スクロールを分けるためのメソッド
    @Override
    public void onInterceptTouchEvent() {
        // Called from the map fragment; the flag only lasts for the current gesture, because a
        // ViewGroup resets it on the next down event, so later scrolls work again.
        stepScrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Longitude is written under the latitude check because onLocationChanged always sets the
        // two together.
        outState.putString(KEY_CURRENT_STEP, currentStep);

        // 位置情報を保持
        if (currentLatitude != null) {
            outState.putDouble(KEY_LATITUDE, currentLatitude);
            outState.putDouble(KEY_LONGITUDE, currentLongitude);
        }

        if (currentCallbackArgs != null) {
            outState.putBundle(KEY_CURRENT_CALLBACK_ARGS, currentCallbackArgs);
        }
        outState.putBundle(KEY_SAVED_CALLBACK, mCallBack);
        outState.putString(KEY_SAVED_PRINCIPAL, mPri);
        outState.putString(KEY_SAVED_ADDRESS, mAddress);
        outState.putSerializable(KEY_SAVED_LATITUDE, mLat);
        outState.putSerializable(KEY_SAVED_LONGITUDE, mLon);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The header button either finishes the standalone screen or, when hosted, opens the chart
        // for a result that onActivityResult may turn into finishing.
        int id = v.getId();
        if (id == R.id.img_back) {
            onBackPressed();
        } else if (id == R.id.img_menu) {
            if (getParent() == null) {
                finish();
            } else {
                startActivityForResult(new Intent(this, MyKarteActivity.class), REQUEST_MYKARTE);
            }
        }
    }

    @Override
    public void onStep1Positive() {
        // Without permission the flow stops here: standalone it asks through the disclosure dialog
        // with request code 0, which onRequestPermissionsResult and onResume turn into
        // initStep1Positive; hosted, the user must grant in settings and tap again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (getParent() == null) {
                openProminentDisclosureDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            } else {
                Intent settingIntent = new Intent();
                settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingIntent.setData(uri);
                startActivity(settingIntent);
                Toast.makeText(this, "[許可]をタップしてから位置情報を有効にしてください", LENGTH_LONG).show();
            }
        } else {
            initStep1Positive();
        }
    }

    private void initStep1Positive(){
        // Leads to step 5 with status "0". When Play services are available the map confirm is
        // layered over the screen and pushed under its class simple name, which onBackStackChanged
        // looks for to hide the main area; otherwise a plain confirm dialog is used.
        Bundle args = new Bundle();
        args.putString(KEY_NEXT_STEP, KEY_STEP_5);
        args.putString(KEY_USER_STATUS, "0");
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            EmergencyConfirmWithMapFragment fragment = EmergencyConfirmWithMapFragment.getInstance(args);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.emergencyConfirmContainer, fragment);
            transaction.addToBackStack(EmergencyConfirmWithMapFragment.class.getSimpleName());
            transaction.commit();
        } else {
            EmergencyCallConfirmDialogFragment dialogFragment = EmergencyCallConfirmDialogFragment.getInstance(args);
            showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL_CONFIRM);
        }
    }

    @Override
    public void onStep1Negative() {
        // Step 1's negative answer goes straight to step 2, which is pushed so back returns to
        // step 1.
        currentStep = KEY_STEP_2;
        changeStep(false);
    }

    @Override
    public void onStep2Positive() {
        currentStep = KEY_STEP_3;
        changeStep(false);
    }

    @Override
    public void onEmergencyCallConfirmPositive(String principal,Bundle result) {
        // The result is copied so the caller's Bundle is not changed. Coordinates come from the
        // last fix and may both be null; no address is passed from this dialog path.
        Bundle args = new Bundle(result);
        args.putString(KEY_PRINCIPAL, principal);

        EmergencyCallDialogFragment dialogFragment
                = EmergencyCallDialogFragment.getInstance(currentLatitude, currentLongitude, principal,result.getString(KEY_USER_STATUS),null, args, this);
        showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL);
    }

    @Override
    public void onEmergencyCallConfirmNegative(Bundle result) {
        // The next step was set when the confirm was built, for example KEY_STEP_5 after step 1's
        // positive answer.
        currentStep = result.getString(KEY_NEXT_STEP);
        changeStep(false);
    }

    @Override
    public void onStep5Positive() {
        // Same permission split as step 1, with request code 3; code 3 only sets its flag on a
        // grant, after which onResume moves to step 7.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (getParent() == null) {
                openProminentDisclosureDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            } else {
                Intent settingIntent = new Intent();
                settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingIntent.setData(uri);
                startActivity(settingIntent);
                Toast.makeText(this, "[許可]をタップしてから位置情報を有効にしてください", LENGTH_LONG).show();
            }
        } else {
            currentStep = KEY_STEP_7;
            changeStep(false);
        }
    }

    @Override
    public void onTimeout(boolean isGpsIssue, Bundle result) {
        // Marks the confirm as a timeout and keeps the GPS flag so onPositive can choose between
        // opening location settings and retrying; the message text follows the same flag.
        Bundle args = new Bundle(result);
        args.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT);
        args.putBoolean(KEY_IS_GPS_ISSUE, isGpsIssue);

        ConfirmDialogFragment dialogFragment
                = ConfirmDialogFragment.getInstance(isGpsIssue? R.string.SysGpsOn : R.string.SysWave, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, args);
        dialogFragment.setCancelable(true);
        showDialogFragment(dialogFragment, TAG_CONFIRM);
    }

    @Override
    public void onFinish(String message, Bundle result) {
        // SMS data rides in the information dialog and is only sent when the user presses OK, via
        // onInformationPositive; the dialog cannot be cancelled, so that button is the way out.
        // The step then advances to the result's next step behind the dialog.
        Bundle information = new Bundle();
        information.putString("key_sms_send_order", "value_sms_send_exec");

        SmsData smsData = (SmsData) result.getSerializable("key_sms_send");
        if (smsData != null) {
            information.putSerializable("key_sms_send", smsData);
        }

        InformationDialogFragment dialogFragment
                = InformationDialogFragment.getInstance(message, R.string.OK, 0, information);
        dialogFragment.setCancelable(false);
        showDialogFragment(dialogFragment, TAG_INFORMATION);

        currentStep = result.getString(KEY_NEXT_STEP);
        changeStep(false);
    }

    @Override
    public void onFail(Bundle result) {
        // Marks the confirm as a failure so a positive answer in onPositive retries with the same
        // call data.
        Bundle args = new Bundle(result);
        args.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_FAIL);

        ConfirmDialogFragment dialogFragment
                = ConfirmDialogFragment.getInstance(R.string.SysEmergencyErr, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, args);
        dialogFragment.setCancelable(true);
        showDialogFragment(dialogFragment, TAG_CONFIRM);
    }

    @Override
    public void onRequestLocation(String provider) {
        // The provider is stored first so a grant under request code 2 can replay this call from
        // onResume. requestSingleUpdate with a null Looper delivers to this thread's looper,
        // ending in onLocationChanged; any exception, for example an unknown provider, is only
        // logged.
        mProvider = provider;
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                if (getParent() == null) {
                    openProminentDisclosureDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                } else {
                    Intent settingIntent = new Intent();
                    settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    settingIntent.setData(uri);
                    startActivity(settingIntent);
                    Toast.makeText(this, "[許可]をタップしてから位置情報を有効にしてください", LENGTH_LONG).show();
                }
            } else {
                locationManager.requestSingleUpdate(mProvider, this, null);
            }
        } catch (Exception ex) {
            LogEx.d("MySOS", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onBlockUser() {
        // An empty tag is used, so this dialog cannot be found again by tag.
        ExitDialogFragment exitDialogFragment = ExitDialogFragment.getInstance();
        exitDialogFragment.show(this.getSupportFragmentManager(), "");
    }

    @Override
    public void onPositive(Bundle args) {
        // Dispatches on the marker set when the confirm was built; a Bundle with no marker or an
        // unknown one does nothing.
        String confirm = args.getString(KEY_CURRENT_CONFIRM);

        // 緊急通報入力失敗時
        if (VALUE_CONFIRM_EMERGENCY_CALL_FAIL.equals(confirm)) {
            retryEmergencyCall(args);
        }
        // タイムアウト時
        else if (VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT.equals(confirm)) {
            // GPSがOFFの場合の処理
            boolean isGpsIssue = args.getBoolean(KEY_IS_GPS_ISSUE, false);
            if (isGpsIssue) {
                // The args are parked because the retry cannot happen until the user comes back:
                // onActivityResult sets isShowEmergencyCallDialog and onResume calls
                // retryEmergencyCall with them.
                currentCallbackArgs = new Bundle(args);
                Intent intentGpsOn = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intentGpsOn, REQUEST_LOCATION_SETTING);
            } else {
                retryEmergencyCall(args);
            }
        }
        // 最大音量を行う場合
        else if (VALUE_CONFIRM_STEP8_SOUND.equals(confirm)) {
            // Only forwarded if the main container still holds a sound fragment; otherwise the
            // answer is dropped.
            Fragment current = fm.findFragmentById(R.id.mainContainer);
            if (current instanceof SoundBaseFragment) {
                ((SoundBaseFragment) current).onPositive();
            }
        }
    }

    @Override
    public void onInformationPositive(Bundle args) {
        // Only Bundles built in onFinish carry this key, so other information dialogs send
        // nothing.
        SmsData smsData = (SmsData) args.getSerializable("key_sms_send");
        if (smsData != null) {
            Util.sendSmsMessage(this, smsData.getPhoneList(), smsData.getSmsMessage());
        }
    }

    @Override
    public void onNegative(Bundle args) {
        // Moves only when the Bundle names a next step; the step 8 sound confirm never adds one,
        // so cancelling it keeps the current step.
        if (args != null && args.containsKey(KEY_NEXT_STEP)) {
            currentStep = args.getString(KEY_NEXT_STEP);
            changeStep(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 設定から帰ってきた場合
        if (requestCode == REQUEST_LOCATION_SETTING) {
            // Any result code counts, since the settings screen returns no useful result; the
            // retry itself is left to onResume.
            isShowEmergencyCallDialog = true;
        } else if (requestCode == REQUEST_MYKARTE) {
            // A cancelled chart result asking to finish is passed up the same way, so the caller
            // can close in turn.
            if (resultCode == RESULT_CANCELED && (data != null)) {
                boolean isFinish = data.getBooleanExtra("finish", false);
                if (isFinish) {
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("finish", true);
                    setResult(RESULT_CANCELED, finishIntent);
                    finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Only the first pending flag in this order runs per resume; any other set flag stays set
        // and runs on a later resume.
        super.onResume();
        if (isShowEmergencyCallDialog) {
            retryEmergencyCall(currentCallbackArgs);
            isShowEmergencyCallDialog = false;
            currentCallbackArgs = null;
        }else if (mInitStep1Positive) {
            initStep1Positive();
            mInitStep1Positive = false;
        } else if (mInitStep3Positive) {
            initStep3Positive();
            mInitStep3Positive = false;
        } else if (mStep5Positive) {
            currentStep = KEY_STEP_7;
            changeStep(false);
            mStep5Positive = false;
        }else if(mRequestLocation){
            onRequestLocation(mProvider);
            mRequestLocation = false;
        }else if(mEmergencyCallStart){
            EmergencyCallStart();
            mEmergencyCallStart = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener that requestSingleUpdate registered in onRequestLocation.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStep3Positive() {
        // Mirrors step 1's permission handling, with request code 1 leading to initStep3Positive.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (getParent() == null) {
                openProminentDisclosureDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                Intent settingIntent = new Intent();
                settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingIntent.setData(uri);
                startActivity(settingIntent);
                Toast.makeText(this, "[許可]をタップしてから位置情報を有効にしてください", LENGTH_LONG).show();
            }
        } else {
            initStep3Positive();
        }
    }

    private void initStep3Positive(){
        // Leads to step 4 with status "1", using the same map-or-dialog choice as
        // initStep1Positive.
        Bundle args = new Bundle();
        args.putString(KEY_NEXT_STEP, KEY_STEP_4);
        args.putString(KEY_USER_STATUS, "1");
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            EmergencyConfirmWithMapFragment fragment = EmergencyConfirmWithMapFragment.getInstance(args);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.emergencyConfirmContainer, fragment);
            transaction.addToBackStack(EmergencyConfirmWithMapFragment.class.getSimpleName());
            transaction.commit();
        } else {
            EmergencyCallConfirmDialogFragment dialogFragment = EmergencyCallConfirmDialogFragment.getInstance(args);
            showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL_CONFIRM);
        }
    }

    @Override
    public void onStep3Negative() {
        // Leads to step 6 with status "2"; unlike the positive paths it does not check location
        // permission first.
        Bundle args = new Bundle();
        args.putString(KEY_NEXT_STEP, KEY_STEP_6);
        args.putString(KEY_USER_STATUS, "2");
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            EmergencyConfirmWithMapFragment fragment = EmergencyConfirmWithMapFragment.getInstance(args);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.emergencyConfirmContainer, fragment);
            transaction.addToBackStack(EmergencyConfirmWithMapFragment.class.getSimpleName());
            transaction.commit();
        } else {
            EmergencyCallConfirmDialogFragment dialogFragment = EmergencyCallConfirmDialogFragment.getInstance(args);
            showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL_CONFIRM);
        }
    }

    @Override
    public void onBackPressed() {
        int count = fm.getBackStackEntryCount();

        super.onBackPressed();

        // The count is read again after super has popped an entry, so the top entry now names the
        // step being returned to. An entry pushed for the map confirm carries the fragment class
        // name, which matches no step key, so changeTitle then takes its fallback.
        count = fm.getBackStackEntryCount();
        if (count > 0) {
            currentStep = fm.getBackStackEntryAt(count - 1).getName();
        } else {
            // Step 1 is never pushed, so an empty stack means step 1. Without a parent, the end
            // button hides again, as it was before steps 2 or 5 showed it.
            currentStep = KEY_STEP_1;
            if (getParent() == null) {
                imgMenuButton.setVisibility(View.GONE);
            }
        }

        changeTitle();

        // Clears any progress left visible by the step that was just left.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStep6ItemClick(String key) {
        // The key is used as a step key; a value matching none leaves every new fragment null, so
        // changeStepFragment removes whatever each container holds.
        currentStep = key;
        changeStep(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is consumed; the chart item and others return false so they reach
        // other handlers.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_karte:
                result = false;
                break;
            case R.id.menu_setting:
                Intent intentSetting = new Intent(getApplicationContext(), SettingActivity.class);
                startActivityForResult(intentSetting, REQUEST_SETTING);
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix updates the coordinates used by onEmergencyCallConfirmPositive, is forwarded to
        // an attached call dialog and is stored through Common.saveLatestLocation; a null location
        // is ignored.
        if (location != null) {
            try {
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
                if (emergencyCallDialogFragment != null && !emergencyCallDialogFragment.isDetached()) {
                    emergencyCallDialogFragment.updateLocation(location);
                }
                //現在地情報を保存
                Common.saveLatestLocation(location, this);
            } catch (Exception ex) {
                LogEx.d("MySOS", Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the most recent call dialog; the reference is not cleared on dismissal, so
        // onLocationChanged checks isDetached before using it.
        if (fragment instanceof EmergencyCallDialogFragment) {
            emergencyCallDialogFragment = (EmergencyCallDialogFragment) fragment;
        }
    }

    @Override
    public void onProgressStart() {
        // プログレスバー開始
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressEnd() {
        // プログレスバー停止
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConfirmSound() {
        // The two strings are joined with a newline into one message. The result Bundle carries
        // only the sound marker, so OK reaches the sound fragment through onPositive and cancel
        // leaves the step unchanged.
        Bundle args = new Bundle();
        args.putString("KEY_MESSAGE", getString(R.string.CompressionsRhythmStart) + "\n" + getString(R.string.MaximumSound));
        args.putInt("KEY_POSITIVE_BUTTON_TEXT_ID", R.string.OK);
        args.putInt("KEY_NEGATIVE_BUTTON_TEXT_ID", R.string.ComCancel);

        Bundle result = new Bundle();
        result.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_STEP8_SOUND);

        ConfirmDialogFragment dialogFragment
                = ConfirmDialogFragment.getInstance(args, result);
        showDialogFragment(dialogFragment, TAG_CONFIRM);
    }

    private void EmergencyCallStart(){
        // The pop removes the map confirm entry first, which makes onBackStackChanged show the
        // main area again. The address and coordinates go into the Bundle under the keys
        // retryEmergencyCall reads, so a retry after failure or timeout reuses the map-chosen
        // location.
        fm.popBackStack();
        Bundle bundle = new Bundle(mCallBack);
        bundle.putString("KEY_PRINCIPAL", mPri);
        if (mAddress != null) {
            bundle.putString(KEY_ADDRESS, mAddress);
        }
        if (mLat != null) {
            bundle.putDouble(KEY_LATITUDE, mLat);
            bundle.putDouble(KEY_LONGITUDE, mLon);
        }
        EmergencyCallDialogFragment dialogFragment
                = EmergencyCallDialogFragment.getInstance(mLat, mLon, mPri,mCallBack.getString("KEY_USER_STATUS"),mAddress, bundle, this);
        showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL);
    }
    /**
     * The values are stored before the permission check because request code 4 resumes through
     * EmergencyCallStart, which reads only these fields. Both location and camera are required
     * here. Case 4 sets its flag whether or not the grant succeeded.
     */
    @Override
    public void onEmergencyConfirmWithMapPositive(String address, Double latitude, Double longitude, String prinsipal, Bundle result) {
        //ダイアログが消えることがなく表示続けるため一旦ローカルに保管する。
        mAddress = address;
        mLat = latitude;
        mLon = longitude;
        mPri = prinsipal;
        mCallBack = result;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            if (getParent() == null) {
                openProminentDisclosureDialog(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 4);
            } else {
                Intent settingIntent = new Intent();
                settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingIntent.setData(uri);
                startActivity(settingIntent);
                String permissionStr = "";
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                    permissionStr = "位置情報";
                } else if (checkSelfPermission(Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
                    permissionStr += "カメラ";
                }
                Toast.makeText(this, "[許可]をタップしてから" + permissionStr + "を有効にしてください", LENGTH_LONG).show();
            }
        } else {
            EmergencyCallStart();
        }
    }

    @Override
    public void onEmergencyConfirmWithMapNegative(Bundle result) {
        // Pops the map confirm and moves to the step chosen when the confirm was built.
        fm.popBackStack();
        currentStep = result.getString(KEY_NEXT_STEP);
        changeStep(false);
    }

    @Override
    public void onBackStackChanged() {
        // Every entry is scanned, so the main area stays hidden while a map confirm sits anywhere
        // in the stack; INVISIBLE keeps its space in the layout.
        int count = fm.getBackStackEntryCount();

        boolean isDisplayMap = false;
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (EmergencyConfirmWithMapFragment.class.getSimpleName().equals(entry.getName())) {
                isDisplayMap = true;
                break;
            }
        }

        // 地図用のFragmentが表示されている場合はメイン領域を隠す
        if (isDisplayMap) {
            findViewById(R.id.stepMainContainer).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.stepMainContainer).setVisibility(View.VISIBLE);
        }
    }

    private void changeStaticResources() {
        // Layout
        setContentView(R.layout.newstepbase);

        fm.addOnBackStackChangedListener(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Assign Views
        progressBar = findViewById(R.id.accessingProgressBar);
        stepScrollView = findViewById(R.id.stepScrollView);
        titleTextView = findViewById(R.id.title);
        radioGroup = findViewById(R.id.layout_step);
        nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setText(Common.getMyInfoText(getApplicationContext(), this));
        kanaTextView = findViewById(R.id.kanaTextView);
        if (Locale.JAPANESE.getLanguage().equals(Common.getLocale(this).getLanguage())) {
            // The kana line is shown only for a Japanese locale, with the last name first.
            kanaTextView.setText(String.format("%s %s", PreferenceUtil.getLastKana(this), PreferenceUtil.getFirstKana(this)));
        } else {
            kanaTextView.setVisibility(View.GONE);
        }
        ageAndGenderTextView = findViewById(R.id.ageAndGenderTextView);
        ageAndGenderTextView.setText(Common.getMyAgeAndGenderText(getApplicationContext(), this));
        myImageView = findViewById(R.id.img_myimg);
        // プロフィール画像を設定します。
        String filePath = PreferenceUtil.getMyImageFilePath(this);
        setProfileImage(filePath);
        findViewById(R.id.img_back).setOnClickListener(this);
        imgMenuButton = findViewById(R.id.img_menu);
        // Standalone, the button becomes a text end button that stays INVISIBLE until step 2 or 5
        // shows it; onBackPressed hides it again on returning to step 1.
        if (getParent() == null) {
            imgMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            imgMenuButton.setText(Common.getString(R.string.Common_endButtonTitle, this));
            imgMenuButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            imgMenuButton.setPadding(0, 0, 16, 0);
            imgMenuButton.setTextSize(20.0f);
            imgMenuButton.setOnClickListener(this);
            imgMenuButton.setVisibility(View.INVISIBLE);
        } else {
            imgMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mykarte, 0, 0);
            imgMenuButton.setText(Common.getString(R.string.MyChart, this));
            imgMenuButton.setOnClickListener(this);
        }
    }

    private void setProfileImage(String filePath) {
        // Falls back to the default drawable when the path is null or empty, the file is missing
        // or decoding returns null; only a decoded bitmap returns early.
        if (myImageView == null) {
            myImageView = findViewById(R.id.img_myimg);
        }
        if (filePath != null && !filePath.equals("")) {
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    myImageView.setImageBitmap(bitmap);
                    return;
                }
            }
        }
        myImageView.setImageDrawable(getResources().getDrawable(R.drawable.profile_account));
    }

    /**
     * フレーム・フラグメント・タイトル・ボタン
     */
    private void changeStep(boolean isDefault) {
        // Steps 2 and 5 get the map fragment; other steps put an empty Fragment in unused
        // containers so the previous step's map or bottom is replaced. Every call in this file
        // passes false for isDefault.
        changeTitle();

        // プログレスバー停止
        progressBar.setVisibility(View.GONE);

        // なければ追加・あれば置換
        Fragment newMain = null;
        Fragment newBottom = null;
        Fragment newMap = null;
        if (KEY_STEP_1.equals(currentStep)) {
            newMain = new Step1MainFragment();
            newBottom = new Step1BottomFragment();
            newMap = new Fragment();
        } else if (KEY_STEP_2.equals(currentStep)) {
            imgMenuButton.setVisibility(View.VISIBLE);
            newMain = new Step2MainFragment();
            newBottom = new Step2BottomFragment();
            newMap = ImprovedSupportMapFragment.getInstance();
        } else if (KEY_STEP_3.equals(currentStep)) {
            newMain = new Step3MainFragment();
            newBottom = new Step3BottomFragment();
            newMap = new Fragment();
        } else if (KEY_STEP_4.equals(currentStep)) {
            newMain = new Step4MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        } else if (KEY_STEP_5.equals(currentStep)) {
            imgMenuButton.setVisibility(View.VISIBLE);
            newMain = new Step5MainFragment();
            newBottom = new Step5BottomFragment();
            newMap = ImprovedSupportMapFragment.getInstance();
        } else if (KEY_STEP_6.equals(currentStep)) {
            newMain = new Step6MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        } else if (KEY_STEP_7.equals(currentStep)) {
            newMain = new Step7MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        } else if (KEY_STEP_8.equals(currentStep)) {
            newMain = new Step8MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        } else if (KEY_STEP_9.equals(currentStep)) {
            newMain = new Step9MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        } else if (KEY_STEP_10.equals(currentStep)) {
            newMain = new Step10MainFragment();
            newBottom = new Fragment();
            newMap = new Fragment();
        }

        // フラグメントの生存管理
        FragmentTransaction transaction = fm.beginTransaction();
        changeStepFragment(transaction, R.id.mainContainer, newMain, fm.findFragmentById(R.id.mainContainer));
        changeStepFragment(transaction, R.id.mapContainer, newMap, fm.findFragmentById(R.id.mapContainer));
        changeStepFragment(transaction, R.id.bottomContainer, newBottom, fm.findFragmentById(R.id.bottomContainer));
        // The entry name is the step key that onBackPressed reads back. Step 1 is never pushed, so
        // going back from step 2 empties the stack.
        if (!isDefault && !KEY_STEP_1.equals(currentStep)) {
            // 戻るボタンの制御用に入れる
            transaction.addToBackStack(currentStep);
        }
        transaction.commit();
    }

    private void changeStepFragment(FragmentTransaction transaction, int resId, Fragment newFragment, Fragment currentFragment) {
        // Null new with a present fragment removes it, a new one into an empty container adds it,
        // both present replaces, and both null leaves the container untouched.
        if (newFragment != null || currentFragment != null) {
            if (newFragment == null && currentFragment != null) {
                transaction.remove(currentFragment);
            } else if (newFragment != null && currentFragment == null) {
                transaction.add(resId, newFragment);
            } else if (newFragment != null && currentFragment != null) {
                transaction.replace(resId, newFragment);
            }
        }
    }

    private void changeTitle() {
        // Several steps share a progress button, for example step 5 uses img_turn2 like step 2 and
        // steps 4 and 7 to 10 use img_turn5. An unknown key checks img_turn1 and leaves the title
        // as it was.
        int checkId;
        if (KEY_STEP_1.equals(currentStep)) {
            checkId = R.id.img_turn1;
            titleTextView.setText(R.string.Step1Title);
        } else if (KEY_STEP_2.equals(currentStep)) {
            checkId = R.id.img_turn2;
            titleTextView.setText(R.string.Step2Title);
        } else if (KEY_STEP_3.equals(currentStep)) {
            checkId = R.id.img_turn3;
            titleTextView.setText(R.string.Step3Title);
        } else if (KEY_STEP_4.equals(currentStep)) {
            checkId = R.id.img_turn5;
            titleTextView.setText(R.string.Step4Title);
        } else if (KEY_STEP_5.equals(currentStep)) {
            checkId = R.id.img_turn2;
            titleTextView.setText(R.string.Step5Title);
        } else if (KEY_STEP_6.equals(currentStep)) {
            checkId = R.id.img_turn4;
            titleTextView.setText(R.string.Step6Title);
        } else if (KEY_STEP_7.equals(currentStep)) {
            checkId = R.id.img_turn5;
            titleTextView.setText(R.string.Step7Title);
        } else if (KEY_STEP_8.equals(currentStep)) {
            checkId = R.id.img_turn5;
            titleTextView.setText(R.string.Step8Title);
        } else if (KEY_STEP_9.equals(currentStep)) {
            checkId = R.id.img_turn5;
            titleTextView.setText(R.string.Step9Title);
        } else if (KEY_STEP_10.equals(currentStep)) {
            checkId = R.id.img_turn5;
            titleTextView.setText(R.string.Step9Title);
        } else {
            checkId = R.id.img_turn1;
        }
        radioGroup.check(checkId);
    }

    private void retryEmergencyCall(Bundle args) {
        // Rebuilds the dialog inputs from the Bundle and passes a full copy on, so a later failure
        // or timeout carries the same principal, status and location again. Longitude is read
        // whenever latitude is present, matching how EmergencyCallStart writes them.
        Bundle newArgs = new Bundle(args);
        String principal = args.getString(KEY_PRINCIPAL);
        String userStatus = args.getString(KEY_USER_STATUS);
        Double latitude;
        Double longitude;
        String address = null;
        if (args.containsKey(KEY_LATITUDE)) {
            latitude = args.getDouble(KEY_LATITUDE);
            longitude = args.getDouble(KEY_LONGITUDE);
        } else {
            latitude = null;
            longitude = null;
        }
        if (args.containsKey(KEY_ADDRESS)) {
            address = args.getString(KEY_ADDRESS);
        }
        EmergencyCallDialogFragment dialogFragment
                = EmergencyCallDialogFragment.getInstance(latitude, longitude, principal,userStatus,address, newArgs, this);
        showDialogFragment(dialogFragment, TAG_EMERGENCY_CALL);
    }

    @Override
    public void onBackButtonPressed(Bundle args) {
        // The dialog's back button follows the same path as the system back key, so the step is
        // recovered from the back stack.
        onBackPressed();
    }

    private void openProminentDisclosureDialog(String[] permissions, int requestCode) {
        // The positive button requests the permissions with the given code, 0 to 4, each matched
        // in onRequestPermissionsResult; cancelling the dialog makes no request, so no follow-up
        // runs.
        if (disclosureDialog != null && disclosureDialog.isVisible()) {
            return;
        }
        DialogData data = new DialogData();
        data.setMessage(getString(R.string.CommonLocationProminentDisclosure));
        data.setPositiveLabel(getString(R.string.OK), (dialog, i) -> requestPermissions(permissions, requestCode));
        data.setCanceled(true);
        disclosureDialog = MySOSDialogFragment.newInstance(data);
        disclosureDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onCancel(Bundle bundle) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For example a code of 0x10064 keeps 100 in its low bits after masking and goes to super,
        // while the plain codes 0 to 4 fall through to the switch.
        final int REQUEST_MASK     = 0xffff;

        // 下位2byteが0x0064(100)の場合はサポートFragmentからのコールの可能性がある
        if ((requestCode & REQUEST_MASK) == 100) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Codes 0, 1 and 4 set their flag whatever the answer, and initStep1Positive or
        // initStep3Positive then run without checking again; codes 2 and 3 set theirs only when
        // the first result is a grant. The result arrives before onResume, which runs the flagged
        // action.
        switch (requestCode) {
            case 0:
                mInitStep1Positive = true;
                break;
            case 1:
                mInitStep3Positive = true;
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    mRequestLocation = true;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    mStep5Positive = true;
                }
                break;
            case 4:
                mEmergencyCallStart = true;
                break;
            default:
                break;
        }
    }
}
