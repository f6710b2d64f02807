/*
 * Walks the user through the settings the app needs, one per pass through onResume, in this order:
 * the doze state from Common.isDozeMode, fine location, notifications, location services,
 * background location, camera and microphone. It finishes with RESULT_OK once all of them hold,
 * and with RESULT_CANCELED once one is refused. Each pass reads the current states, starts the
 * request for the first missing item and sets that item's call flag. When the screen resumes after
 * that request, calledCheck sees the flag with the item still missing and ends the flow. Runtime
 * permissions go through ActivityCompat with request code 0, while notification and
 * location-service gaps first show a ConfirmDialogFragment whose OK opens the stored settings
 * action.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.util.PreferenceUtil;

public class SettingOverLayActivity extends BaseFragmentActivity implements ConfirmDialogFragment.ConfirmDialogFragmentCallback {

    // intent用 SettingOverLayActivityを直接終了
    public static String FINISH_IMMEDIATE = "FINISH_IMMEDIATE";

    public static final String SEND_DOZE_SW = "SEND_DOZE_SW";
    public static final String SEND_GROUP_SW = "SEND_GROUP_SW";

    // Dialog Tag
    public static String TAG_SETTING_OVERLAY = "SettingOverLayDialog";

    /**
     * onResume overwrites dozedSw with Common.isDozeMode before any check, so the SEND_DOZE_SW
     * value read in onCreate does not reach the checks.
     */
    boolean dozedSw = false;
    /**
     * When true, onResume treats doze, fine and background location, location services and
     * notifications as granted, so only camera and microphone are checked.
     */
    boolean groupSw = false;
    /**
     * The call flags record which request has already been started. They stay set for the life of
     * the activity and let calledCheck tell a return from that request apart from a first visit.
     */
    boolean callDoze = false;
    boolean callNotice = false;
    boolean callGps = false;
    boolean callLocation = false;
    boolean callBackgroundLocation = false;
    boolean callCamera = false;
    boolean callMic = false;

    /**
     * ダイアログのOK時に開く設定画面のアクション
     */
    private String settingBuf = "";

    /**
     * Activity 生成処理
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent subIntent = getIntent();
        // finish() only marks the activity as finishing, so onCreate carries on: the isFinishing
        // branch below may relaunch MainActivity, and onResume returns at once.
        if (subIntent.hasExtra(FINISH_IMMEDIATE)) {
            finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog_activity);
        if (isFinishing()) {

            // 一度TopMenuActivityが起動されていなければ強制起動する
            boolean isActivity = false;

            // If none of TopMenuActivity, GcmDialogActivityEx or SkyWayCallActivity is in the base
            // class list, MainActivity is started with FLAG_ACTIVITY_SINGLE_TOP, so the app has a
            // screen to return to.
            for (BaseFragmentActivity activity : getActivityList()) {
                if (activity instanceof TopMenuActivity
                    || activity instanceof GcmDialogActivityEx
                    || activity instanceof SkyWayCallActivity
                ) {
                    isActivity = true;
                    break;
                }
            }
            if (!isActivity) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

        // ドーザ回避フラグ取得
        dozedSw = subIntent.getBooleanExtra(SEND_DOZE_SW , false);
        groupSw = subIntent.getBooleanExtra(SEND_GROUP_SW , false);
    }

    /**
     * 再開時処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        // This keeps the FINISH_IMMEDIATE path from starting any request or raising the flag
        // below.
        if (isFinishing()) return;

        // The flag is raised on every pass that reaches the checks, including the pass that
        // finishes with RESULT_OK; nothing in this class clears it.
        PreferenceUtil.setOpeningExternalAppFlag(SettingOverLayActivity.this, true);

        // 位置情報許可状況
        boolean fineLocation = Common.isAccessFineLocation(getApplicationContext());

        // 位置情報設定状況
        boolean gps = Common.isLocationEnabled(getApplicationContext());

        // バックグラウンド位置情報許可状況
        boolean backgroundLocation = Common.isAccessBackgroundLocation(getApplicationContext());

        // 通知設定状況
        boolean notice = Common.areNotificationsEnabled(
            getApplicationContext()
            ,getString(R.string.notification_rescue_call_channel_id_vibration)
            ,getString(R.string.notification_rescue_accept_channel_id));

        // カメラ許可状況
        boolean camera = Common.isAccessCamera(getApplicationContext());

        // マイク許可状況
        boolean mic = Common.isAccessMic(getApplicationContext());

        // ノンドーズ設定状況
        dozedSw = Common.isDozeMode(this, "");

        if (groupSw) {
            dozedSw = true;
            fineLocation = true;
            gps = true;
            backgroundLocation = true;
            notice = true;
        }

        // All seven states must hold. With groupSw set, camera and mic alone decide.
        if (dozedSw
            && fineLocation
            && gps
            && backgroundLocation
            && notice
            && camera
            && mic
        ) {
            setResult(Activity.RESULT_OK, null);
            finish();
            return;
        }

        // 設定の復帰なら
        if (calledCheck(dozedSw, fineLocation, gps, backgroundLocation, notice, camera, mic)) {
            // This branch is reached when an item is still missing after its request was already
            // started, for example camera still denied with callCamera true. The flow then ends
            // instead of asking a second time.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }

        // setAntiDoze is called and the pass returns at once. The next onResume re-reads
        // Common.isDozeMode, and if it is still false, callDoze makes calledCheck cancel.
        if (!dozedSw) {
            Common.setAntiDoze(this, false);
            dozedSw = true;
            callDoze = true;
            return;
        }

        // On any pass the list holds at most one permission, so each system dialog asks for a
        // single item.
        List<String> permissions = new ArrayList<>();

        if (!fineLocation) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            callLocation = true;
            ActivityCompat.requestPermissions(SettingOverLayActivity.this, permissions.toArray(new String[permissions.size()]), 0);
            return;
        }

        // ACTION_APPLICATION_DETAILS_SETTINGS is opened with this package's URI by openSettings.
        // callNotice is set as soon as the dialog is shown, before the user answers.
        if (!notice) {
            //通知設定は１度だけ
            openSettingsBeforeDialog(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            callNotice = true;
            return;
        }

        if (!gps) {
            openSettingsBeforeDialog(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            callGps = true;
            return;
        }

        // Below Android Q only the flag is set and no dialog is requested, so this pass starts
        // nothing.
        if (!backgroundLocation) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            callBackgroundLocation = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(SettingOverLayActivity.this, permissions.toArray(new String[permissions.size()]), 0);
            }
            return;
        }

        // Camera and then microphone are asked last, one per pass, in the same way as fine
        // location.
        if (!camera) {
            permissions.add(Manifest.permission.CAMERA);
            callCamera = true;
            ActivityCompat.requestPermissions(SettingOverLayActivity.this, permissions.toArray(new String[permissions.size()]), 0);
            return;
        }

        if (!mic) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            callMic = true;
            ActivityCompat.requestPermissions(SettingOverLayActivity.this, permissions.toArray(new String[permissions.size()]), 0);
            return;
        }

    }

    /**
     * 呼び出しチェック
     *
     * @param doze boolean
     * @param location boolean
     * @param gps boolean
     * @param backgroundLocation boolean
     * @param notice boolean
     * @param camera boolean
     * @param mic boolean
     * @return boolean
     */
    boolean calledCheck(boolean doze, boolean location, boolean gps, boolean backgroundLocation, boolean notice, boolean camera, boolean mic) {

        // ドーザ設定から戻ってきた
        if (!doze && callDoze) return true;

        // 位置情報許可リクエストから戻ってきた
        if (!location && callLocation) return true;

        // GPSリクエストから戻ってきた
        if (!gps && callGps) return true;

        // バックグランドでの位置情報許可リクエストから戻ってきた
        if (!backgroundLocation && callBackgroundLocation) return true;

        // 通知リクエストから戻ってきた
        if (!notice && callNotice && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 (JELLY_BEAN_MR1) a still-disabled notification state is not treated as a
            // return, so the check falls through to camera and mic.
            return true;
        }

        // カメラ許可リクエストから戻ってきた
        if (!camera && callCamera) return true;

        // マイク許可リクエストから戻ってきた
        if (!mic && callMic) return true;

        // false means no started request is still unmet, so onResume goes on to the next missing
        // item.
        return false;
    }

    /**
     * リクエストパーミッションコールバック
     *
     * @param requestCode int
     * @param permissions String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied entry for request code 0 ends the flow with RESULT_CANCELED. If every entry
        // is granted, nothing happens here and the following onResume moves on to the next missing
        // item.
        for (int i = 0; i < permissions.length; i++) {
            if (requestCode == 0
                && (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED)
            ) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            }
        }
    }

    /**
     * 一時停止時処理
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 設定画面ダイアログ起動
     *
     * @param setting String
     */
    private void openSettingsBeforeDialog(String setting) {

        // Kept for onPositive, which runs later from the dialog callback.
        settingBuf = setting;
        // Only the location-source action gets the location text; any other action shows the
        // notification text.
        final String message = setting.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            ? getString(R.string.Common_LocationSettingField)
            : getString(R.string.Common_NotificationSettingField);

        // The answer arrives in onPositive, onNegative or onCancel. Only OK opens the settings
        // screen; the other two cancel the whole flow.
        showDialogFragment(
            ConfirmDialogFragment.getInstance(
                message
                , R.string.ResultsImageDeleteConfirmOk
                , R.string.ResultsImageDeleteConfirmCancel
                , 0
                , new Bundle())
            , TAG_SETTING_OVERLAY);
    }

    /**
     * 設定画面ダイアログ（OK）
     *
     * @param arguments Bundle
     */
    @Override
    public void onPositive(Bundle arguments) {
        // When the user comes back from settings, onResume runs again and calledCheck sees
        // callNotice or callGps.
        openSettings(settingBuf);
    }

    /**
     * 設定画面ダイアログ（ＮＧ）
     *
     * @param arguments Bundle
     */
    @Override
    public void onNegative(Bundle arguments) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * 設定画面ダイアログ（キャンセル）
     *
     * @param arguments Bundle
     */
    @Override
    public void onCancel(Bundle arguments) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * 設定画面
     *
     * @param setting String
     */
    private void openSettings(String setting) {
        Intent intent;
        // The location-source screen is opened by its action alone. Any other action gets a
        // package URI, so that the details page of this app opens.
        if (setting.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            intent = new Intent();
            intent.setAction(setting);
        } else {
            intent = new Intent(setting);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        startActivity(intent);
    }
}
