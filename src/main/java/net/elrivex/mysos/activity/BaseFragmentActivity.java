/*
 * Base activity for the fragment screens: it sets the locale, checks Google Play services and
 * tracks every live instance in a static list so all of them can be finished together. On ON_START
 * and ON_STOP (this activity is registered as its own lifecycle observer) it flips an "app hidden"
 * preference, and on the way back it opens PassCodeInputActivity. It also sends the AppForeground
 * request through resumeCheckProc, at most once per return to the foreground. The response is
 * stored by appResumeChkProc, and repeated errors are suppressed by skipDuplicateError using
 * static fields shared by all instances. It also provides update dialogs, dialog and progress
 * helpers, stale-message cleanup and redirects from notifications.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.APIProgressDialogFragment;
import net.elrivex.mysos.dialog.CallDialogActivity;
import net.elrivex.mysos.dialog.EasyDialogFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.ForceVerUpDialogFragment;
import net.elrivex.mysos.dialog.GcmDialogFragment;
import net.elrivex.mysos.dialog.ProgressDialogFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.ActivityDspInf;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmentが設置されるActivityの親のクラス。
 */
public class BaseFragmentActivity extends AppCompatActivity implements ForceVerUpDialogFragment.ForceVerUpDialogFragmentCallback, ExitDialogFragment.ExitDialogCallback, EasyDialogFragment.EasyDialogFragmentCallback, LifecycleObserver {

    /**
     * Assigned in onCreate; showDialogFragment and checkIfGcmDialogPresent read it, so they must
     * not run before onCreate.
     */
    protected FragmentManager fm;

    /**
     * Request code that openSettings passes to startActivityForResult.
     */
    static final int FOR_APPLICATION_SETTING = 902;

    // 日本対応
    public static final String JAPAN_NAME = "JP";
    /**
     * Stored country value that chkJapan treats the same as JAPAN_NAME.
     */
    public static final String UN_KNOWN_NAME = "不明";

    // 台湾対応
    public static final String TAIWAN_NAME = "TW";

    /**
     * Created lazily by resumeCheckProc, then reused with the same response listener for the life
     * of this instance.
     */
    WebAPI appResumeChk = null;
    /**
     * True at creation, and set again in onStop when no app screen is visible; cleared once
     * AppForeground is sent, so each instance sends it once per return to the foreground.
     */
    private boolean appForegroundExec = false;
    /**
     * Set for TopMenuActivity in onCreate and cleared after appResumeChkProc has stored a
     * response.
     */
    private boolean firstCreateSw = false;
    /**
     * Window in milliseconds within which skipDuplicateError hides a repeated error.
     */
    static final long THRESHOULD_BEFORE_TIME = 2000;

    /**
     * Static, so duplicate suppression spans all activities rather than one screen.
     */
    static String beforeErrMsg = "";
    static long beforeErrTime;
    static long firstTime;

    // 強制アップデートのキー先
    static final String UPDATE_VERSION_STR = "latestver_no";
    static final String UPDATE_FLG_STR = "appupdateflg";

    // ロックスクリーン処理実行フラグ
    public static boolean isLockScreenExecFlg;
    /**
     * Update dialog currently owned by this instance; alreadyGooglePlay (static) records which
     * kind was last built: forced (true) or optional (false).
     */
    AlertDialog mUpdateDialog;
    private static boolean alreadyGooglePlay;

    /**
     * Static timestamp written by setPassTime and by setEndTime, which onPause calls.
     */
    private static long endTime = -1;
    private static final String TAG_BASE_FRAGMENT_PROGRESS = "TAG_BASE_FRAGMENT_PROGRESS";
    /**
     * Must be set through setInterractionListener before removeMessageCheck gets a reply, because
     * both callbacks use it without a null check.
     */
    BaseFragmentInteractionListener mListener;
    static final String TAG_DOZE_ALEART = "TAG_DOZE_ALEART";
    static final String TAG_INFORMATION = "TAG_INFORMATION";

    /**
     * 表示状態フラグ
     * OnResumeにtrue、OnPauseにfalseをセット
     */
    ActivityDspInf dspInf;

    /**
     * Non-null while a progress dialog started by showProgress is outstanding; dismissProgress
     * resets it.
     */
    public ProgressDialogFragment progressDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied to both contexts before super.onCreate, so resources loaded from
        // either one use it.
        Common.UpdateLocale(this);
        Common.UpdateLocale(this.getApplicationContext());

        super.onCreate(savedInstanceState);

        appForegroundExec = true;

        // GooglePlayServicesが有効化チェック
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A missing or outdated Play services install only raises the system error notification;
        // startup continues.
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorNotification(this, result);
        }

        fm = getSupportFragmentManager();

        // On recreation the fragment manager restores dialogs, so a leftover API progress dialog
        // whose request no longer exists is dismissed.
        if (savedInstanceState != null) {
            // 再生成時に残っているAPIプログレスダイアログを破棄
            DialogFragment comp = (DialogFragment) fm.findFragmentByTag("TAG_API_PROGRESS");

            if (comp != null) {
                comp.dismissAllowingStateLoss();
            }
        }

        if (PreferenceUtil.isSkyWayTalk(this.getApplicationContext())) {
            // The pending-call flag is cleared before callStoreDialog, so the store dialog appears
            // once, not on every later onCreate.
            PreferenceUtil.setSkyWayTalk(this.getApplicationContext(), false);
            new CallDialogActivity(this.getApplicationContext()).callStoreDialog();
        }

        // アクティビティリスト作成
        if (activityList == null) {
            activityList = new ArrayList<>();
        }
        // Only activities that are not already finishing are registered; onPause (when finishing)
        // and onDestroy remove them again.
        if (!this.isFinishing()) {
            activityList.add(this);
        }

        if (this instanceof TopMenuActivity)
            firstCreateSw = true;

        // The passcode and resume check at creation are done only for TopMenuActivity; other
        // screens rely on onAppDidEnterForeground.
        if (appResumeChk == null && this instanceof TopMenuActivity) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            // 通知からの起動、または画面ロック設定からの遷移時はパスコード画面を表示しない
            if (bundle == null || !bundle.containsKey("subtype") && !intent.getBooleanExtra("KEY_SETTING_ACTIVITY_SCREEN_LOCK", false)) {
                if (PreferenceUtil.getPassCodeState(this)) {
                    // The hidden state is cleared before launching, so the ON_START handler does
                    // not open a second passcode screen.
                    PreferenceUtil.setAppHideState(this, false);
                    Intent onCreatepIntent = new Intent(this.getApplicationContext(), PassCodeInputActivity.class);
                    startActivity(onCreatepIntent);
                }
            }
            // Runs whether or not the passcode screen was started.
            resumeCheckProc();
        }

        // Registering this activity as its own observer makes the ON_START and ON_STOP handlers
        // below follow this activity's lifecycle.
        getLifecycle().addObserver(this);
    }

    /**
     * [PassCode] アプリがフォアグランドに遷移時にPassCode入力画面へ遷移させる。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppDidEnterForeground() {

        // アプリが終了している状態(プロセスが無い)状態から遷移して来た場合、以下を行わないようにする。
        if (PreferenceUtil.getAppHideState(this) && !(this instanceof MainActivity) && this.getParent() == null) {
            if (MySosLifecycleHandler.isApplicationActiveBack()) {

                //パスコード画面表示処理
                if (PreferenceUtil.getPassCodeState(this) && !(this instanceof PassCodeInputActivity) && !PreferenceUtil.isSkyWayTalk(this.getApplicationContext())
                        && !(this instanceof SkyWayCallActivity) && !checkIfGcmDialogPresent() &&
                        // リダイレクト中はPassCode入力を行わない
                        !PreferenceUtil.getRedirectFlag(this) && !PreferenceUtil.getOpeningExternalAppFlag(this)) {

                    // Cleared first, so other activities reaching ON_START in the same return do
                    // not start the passcode screen again.
                    PreferenceUtil.setAppHideState(this, false);

                    Intent intent = new Intent(this.getApplicationContext(), PassCodeInputActivity.class);
                    startActivity(intent);
                }

                // CountrySelectActivity is left out of the AppForeground status check.
                if (!(this instanceof CountrySelectActivity)) {
                    // フォアグランドに成功したらステータス更新
                    resumeCheckProc();
                }
            }
        }
    }

    /**
     * [PassCode] アプリがスタンバイ状態になった時にPassCodeを設定している場合、パスコードチェック
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppDidEnterBackground() {
        if (MySosLifecycleHandler.isApplicationActiveBack()) {

            // The hidden mark is not set during a call or while an external app is open, so
            // neither case asks for the passcode on return.
            if (!PreferenceUtil.getAppHideState(this) && !PreferenceUtil.isSkyWayTalk(this) && !PreferenceUtil.getOpeningExternalAppFlag(this)) {

                PreferenceUtil.setAppHideState(this, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dspInf == null) {
            dspInf = new ActivityDspInf();
        }
        // showDialogFragment reads this flag to decide between showing an API progress dialog and
        // a toast.
        dspInf.set(true);

        /**
         * [OpeningExternalAppLock] 外部アプリからアプリに戻って来た時にパスコード誘導画面を表示させない処理
         */
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            // Both flags are cleared once the app is back in front, so the next background and
            // foreground cycle asks for the passcode again.
            PreferenceUtil.setOpeningExternalAppFlag(this, false);
            PreferenceUtil.removeRedirectFlag(this);
        }
    }

    /**
     * 画面遷移時間取得
     *
     * @param fromHistory 画面遷移時間の始点
     */
    protected void setPassTime(long fromHistory) {
        endTime = fromHistory;
    }


    public static void setEndTime() {
        endTime = System.currentTimeMillis();
    }


    /**
     * 同じエラーが規定時間内に続けて発生したかを判定する。
     *
     * @return true:エラーを表示する false:重複エラーのため表示しない
     */
    boolean skipDuplicateError(String Msg) {
        // Returns true to show the error. Example: "E1" at t=1000, then "E1" again at t=2500:
        // 1000+2000=3000 is not below 2500, so it returns false. A third "E1" at t=3500 compares
        // with 2500, gives 4500, and is also hidden, because each call stores its own time even
        // when it hides the message.
        String saveMsg = beforeErrMsg;
        long save_time = beforeErrTime;

        // 最新の情報を保持
        beforeErrMsg = Msg;
        beforeErrTime = System.currentTimeMillis();

        // 前回のメッセージと同じか
        if (!saveMsg.equals(beforeErrMsg))
            return true;

        // 前回のエラーから規定時間を超えたか？
        if (save_time + THRESHOULD_BEFORE_TIME < beforeErrTime)
            return true;

        return false;
    }

    /**
     * Returns an empty string when "status" or its "code" is missing, so a malformed reply is
     * still de-duplicated under that key.
     */
    String getErrCode(JSONObject json) {
        String errCode = "";

        try {
            errCode = json.getJSONObject("status").getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errCode;
    }

    /**
     * 国選択Activity以外の前面処理
     */
    void resumeCheckProc() {

        // The listener is built once per instance; later calls reuse it.
        if (appResumeChk == null) {
            appResumeChk = new WebAPI(this);

            appResumeChk.setErrDspCaller(true);
            appResumeChk.responseListener = new WebAPI.ResponseListener() {
                @Override
                public void onError(final WebAPI.WebAPIs api, ErrorResponse errorResponse) {

                    // Failures of AppForeground itself are never shown; only errors from other
                    // APIs on this WebAPI reach ShowError.
                    if (!api.equals(WebAPI.WebAPIs.AppForeground)) {
                        if (skipDuplicateError(errorResponse.getMessage())) {
                            appResumeChk.ShowError(errorResponse);
                        }
                    }
                }

                @Override
                public void onResponse(final WebAPI.WebAPIs api, JSONObject json) {


                    // A successful status is stored by appResumeChkProc; any other status goes
                    // through duplicate suppression, keyed by its error code.
                    if (appResumeChk.CheckStatus(json)) {

                        appResumeChkProc(json);
                    } else {
                        // 短時間に同じエラーが続く場合は表示しない
                        String errCode = getErrCode(json);

                        if (!api.equals(WebAPI.WebAPIs.AppForeground)) {
                            if (skipDuplicateError(errCode)) {

                                appResumeChk.ShowError(json);
                            }
                        }
                    }
                }

                // Unlike onError and onResponse, cancellations are shown whatever the API is,
                // subject only to duplicate suppression.
                @Override
                public void onCancel(JSONObject json) {
                    // 短時間に同じエラーが続く場合は表示しない
                    String errCode = getErrCode(json);
                    if (skipDuplicateError(errCode)) {
                        appResumeChk.ShowError(json);
                    }
                }
            };
        }
        // メッセージフラグがfalseの場合のみAppForegroundを実行
        SharedPreferences message = this.getSharedPreferences("MessageKey", Context.MODE_PRIVATE);
        // The flag defaults to true when never stored, so AppForeground is not sent until
        // "MessageFlag" has been saved as false.
        boolean messageFlag = message.getBoolean("MessageFlag", true);

        if (!messageFlag) {

            if (appForegroundExec) {
                appResumeChk.AppForeground();
                appForegroundExec = false;

                // アプリがフォアグランドに来た時だけここを通る処理を記載。
                beforeAppForegroundSec();
            }
        }
    }

    public void removeMessageCheck() {
        // A new WebAPI is made per call, so overlapping calls each report through mListener.
        WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errRet) {
                mListener.onRemoveMessageError();
            }

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject json) {
                try {
                    // When the status check fails, neither listener callback is called.
                    if (webApi.CheckStatus(json)) {
                        JSONArray messageArray = json.getJSONArray("message");
                        MySosDb mySosDb = getMySosDb();
                        Cursor cursor = mySosDb.getReceiveHistoryCursor();
                        ArrayList<String> showMessageArray = new ArrayList<>();
                        // Gathers every messageid in the local receive history before comparing,
                        // and closes the cursor before any rows are deleted.
                        for (boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext()) {
                            String messageId = cursor.getString(cursor.getColumnIndex("messageid"));
                            showMessageArray.add(messageId);
                        }
                        cursor.close();
                        // サーバーに存在しないメッセージを受信履歴から削除
                        for (int i = 0; i < showMessageArray.size(); i++) {
                            boolean removeFlag = true;
                            for (int j = 0; j < messageArray.length(); j++) {
                                JSONObject messageObj = messageArray.getJSONObject(j);
                                String messageId = messageObj.getString("messageid");

                                if (showMessageArray.get(i).equals(messageId)) {
                                    removeFlag = false;
                                }
                            }
                            if (removeFlag) {
                                mySosDb.removeReceiveHistory(showMessageArray.get(i));
                            }
                        }
                        mListener.onRemoveMessageSuccess();
                    }
                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }
            }

            @Override
            public void onCancel(JSONObject json) {

            }
        };
        webApi.GetMessageList("");
    }

    /**
     * AppForeground実行前に追加で行いたい処理はここに記載。
     */
    void beforeAppForegroundSec() {
        // Only for Japan as the stored country with a Japanese locale. Passing null makes
        // setMyHokenInf reset the current insurance values to their defaults, while the "before"
        // values are kept.
        if (PreferenceUtil.getCountry(this.getApplicationContext()).equals(JAPAN_NAME) && chkJapanLanguage(this.getApplicationContext()))
        {
            setMyHokenInf(null);
        }
    }

    /**
     * AppForegroundの結果をローカルに保存
     *
     * @param json AppForegroundから受け取ったjson
     */
    void appResumeChkProc(final JSONObject json) {

        try {

            // 強制アップデーターキー
            if (!json.isNull("appupdateflg")) {
                PreferenceUtil.setAppUpdateFlg(getApplicationContext(), json.getInt("appupdateflg"));
            }

            if (!json.isNull("latestver_no")) {
                PreferenceUtil.setLatestVer(getApplicationContext(), json.getString("latestver_no"));
            }

            Common.saveOutServiceData(this, WebAPI.WebAPIs.AppForeground, json);

            // グループチャット
            if (json.has("groupchat_flg")) {
                PreferenceUtil.saveGroupChatFlag(this, json.optString("groupchat_flg"));
                // トップ画面の場合は、グループチャットボタンの変更処理を実行する。
                if (this instanceof TopMenuActivity) {
                    TopMenuActivity topMenuActivity = (TopMenuActivity) this;
                    topMenuActivity.showChatBtnVisible();
                }
            }


        } catch (JSONException e2) {
        }

        // Reached even after a JSONException; values stored before the failing key are kept.
        firstCreateSw = false;
    }

    /**
     * 保存してある国が日本または不明の場合は true を返す。
     */
    protected boolean chkJapan() {
        return chkJapan(this.getApplicationContext());
    }

    static boolean chkJapan(Context context) {

        String prefJapan = PreferenceUtil.getCountry(context);
        // A country that is neither "JP" nor the unknown marker, "TW" included, gives false.
        if (prefJapan.equals(JAPAN_NAME) || prefJapan.equals(UN_KNOWN_NAME)) {
            return true;
        } else {
            return false;
        }

    }

    @SuppressWarnings("Duplicates")
    boolean chkJapanLanguage(Context context) {
        // Compares only the language of the app locale, ignoring region, so any "ja" locale
        // counts.
        String lang = Common.getLocale(context).getLanguage();

        if (lang.equals("ja")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保険の情報を保存
     *
     * @param json AppForegroundから受け取ったjson
     */
    void setMyHokenInf(final JSONObject json) {

        // insInf stays null when json or its "insurance" is null; each read below then throws
        // NullPointerException, which is caught and leaves that field's default.
        JSONObject insInf = null;

        try {
            if (json != null && !json.isNull("insurance")) {

                insInf = json.getJSONObject("insurance");
            }

            String campaign = "";
            try {
                campaign = insInf.getString("campaigncode");
            } catch (JSONException e) {

            } catch (NullPointerException e) {

            }

            // The current value is always overwritten, even with "", while the "before" copy
            // changes only on a non-empty value and so keeps the last real campaign code.
            PreferenceUtil.setCampaignCode(this.getApplicationContext(), campaign);
            
            // 空データを保存しない
            if(!campaign.isEmpty()){
                PreferenceUtil.setBeforeCampaignCode(this.getApplicationContext(), campaign);
            }

            int agelimitfrom = 0;
            try {
                agelimitfrom = insInf.getInt("agelimitfrom");
            } catch (JSONException e) {

            } catch (NullPointerException e) {
            }

            // Age limits default to 0 when missing or not integers.
            PreferenceUtil.setAgeLimitFrom(this.getApplicationContext(), agelimitfrom);

            int agelimitto = 0;
            try {
                agelimitto = insInf.getInt("agelimitto");
            } catch (JSONException e) {

            } catch (NullPointerException e) {
            }

            PreferenceUtil.setAgeLimitTo(this.getApplicationContext(), agelimitto);

            String datecompensationstart = "";
            try {
                datecompensationstart = insInf.getString("datecompensationstart");
            } catch (JSONException e) {

            } catch (NullPointerException e) {

            }
            PreferenceUtil.setCompensationStart(this.getApplicationContext(), datecompensationstart);

            String opeTop = "";
            try {
                opeTop = insInf.getString("campaignid");
            } catch (JSONException e) {

            } catch (NullPointerException e) {

            }

            PreferenceUtil.setCampaignId(this.getApplicationContext(), opeTop);

            // 空データを保存しない
            if(!opeTop.isEmpty()){
                PreferenceUtil.setBeforeCampaignId(this.getApplicationContext(), opeTop);
            }

            String userInsuranceId = "";
            try {
                userInsuranceId = insInf.getString("userinsuranceid");
            } catch (JSONException e) {

            } catch (NullPointerException e) {

            }
            PreferenceUtil.setUserInsuranceId(this.getApplicationContext(), userInsuranceId);

            // Same rule as the campaign code and ID: an empty ID replaces the current value but
            // never the "before" copy.
            if (! userInsuranceId.isEmpty())
                PreferenceUtil.setBeforeUserInsuranceId(this.getApplicationContext(), userInsuranceId);

        } catch (JSONException e) {
        }
    }

    /**
     * 強制アップデートが必要かチェックを行う。
     * アプリを強制アップデートする必要がある場合にダイアログを出す。
     *
     * @return boolean 強制アップデートする必要あり：true　必要なし：false
     */
    public boolean forceUpdateCheck(BaseFragmentActivity activity, boolean updateCheckFlg) {
        // 強制アップデータチェック
        boolean checkUpdate = false;

        // Version data is read through the passed activity's context, but the dialogs are built on
        // this instance.
        Context context = activity.getApplicationContext();

        // アプリのバージョン情報取得
        String appVer = Common.getAppVersionNameEx(context);

        // アプリの最新バージョンを取得
        String latestVer = PreferenceUtil.getLatestVer(context);

        int updateFlg = PreferenceUtil.getAppUpdateFlg(context);

        // 数値でないバージョンは0として扱う
        int nowVer = 0;
        // A version that is not numeric counts as 0, so an unreadable latest version never
        // triggers a dialog.
        if (Util.isNumeric(appVer)) {
            nowVer = Integer.parseInt(appVer);
        }
        int newVer = 0;
        if (Util.isNumeric(latestVer)) {
            newVer = Integer.parseInt(latestVer);
        }

        // Example: app 105 and latest 110. With flag 0 the optional dialog appears only if
        // updateCheckFlg is set, and the result is false. With a non-zero flag the forced dialog
        // appears and the result is true.
        if (nowVer < newVer) {
            if (updateFlg == 0) {
                if (updateCheckFlg) {
                    // 強制アップデートまでもいかないが(しても構わない)
                    // 最新バージョン情報を出す
                    updateDialog(false, activity);
                }
            } else {
                // 強制アップデート実行
                checkUpdate = true;
                updateDialog(true, activity);
            }
        }
        return checkUpdate;
    }

    /**
     * 強制アップデートするときのダイアログ
     */
    private void updateDialog(boolean googlePlay, BaseFragmentActivity activity) {


        // Returns early when this instance already holds a dialog of the same kind; switching
        // between optional and forced replaces it.
        if (mUpdateDialog != null) {
            if (alreadyGooglePlay == googlePlay) {
                // すでに同じダイアログが表示されている
                return;
            }
        }
        alreadyGooglePlay = googlePlay;

        // The previous dialog is dismissed before a dialog of the other kind is built, so only one
        // is on screen.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
        if (googlePlay) {

            // The forced dialog cannot be cancelled and has no negative button; its only exit is
            // the store via callGooglePlay.
            mUpdateDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.Confirm))
                    .setMessage(getString(R.string.app_new_update))
                    .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_CURRENT_CONFIRM", "VALUE_EXEC_GOOGLE_PLAY");

                        callGooglePlay(bundle);
                    })
                    .create();

            mUpdateDialog.show();
        } else {

            // The optional dialog offers the store, or closing, which then runs the license notice
            // check.
            mUpdateDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.Confirm))
                    .setMessage(getString(R.string.app_new))
                    .setPositiveButton(getString(R.string.app_download), (dialog, which) -> {
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_CURRENT_CONFIRM", "VALUE_EXEC_GOOGLE_PLAY");

                        callGooglePlay(bundle);
                    })
                    .setNegativeButton(getString(R.string.ConClose), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            checkLicenseDisplayTarget(BaseFragmentActivity.this);

                        }
                    })
                    .create();
            mUpdateDialog.show();
        }
    }

    public void checkLicenseDisplayTarget(Context context) {
        // The check uses this activity, while the displayed version is saved through the context
        // argument.
        if (Common.checkLicenseDisplayTarget(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Common_change_new_eula);
            builder.setPositiveButton(R.string.Common_Confirm, (dialog1, which) -> startActivity(new Intent(this, LicenseActivity.class)));
            builder.setNegativeButton(R.string.Close, null);
            // Runs on either button, storing the current version name as the one whose license
            // notice was shown.
            builder.setOnDismissListener(dialog12 -> PreferenceUtil.setLicenseDisplayedAppVersion(context, Common.getAppVersionName(context)));
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dspInf == null) {
            dspInf = new ActivityDspInf();
        }
        // From now on, API progress dialogs requested while this screen is hidden become toasts.
        dspInf.set(false);

        if (isFinishing()) {
            // Finishing screens leave the static list here, before onDestroy, so finishAllActivity
            // skips them.
            activityList.remove(this);
        }

        setEndTime();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // アプリがバックグランドに行ったときは
        // フォアグランドに戻ってきたときにAppForegroundを一度実行するようにフラグを戻す
        if (!MySosLifecycleHandler.isApplicationVisible()) {
            appForegroundExec = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (activityList != null) {
            activityList.remove(this);
        }
        super.onDestroy();
    }

    /**
     * Static and shared by all subclasses; it holds each registered activity until onPause (when
     * finishing) or onDestroy removes it.
     */
    static ArrayList<BaseFragmentActivity> activityList;

    /* ActivityListに保持されているActivityをfinish */
    public static void finishAllActivity() {
        // Needs activityList to exist, which happens in the first onCreate; a failure to finish
        // one activity is ignored and the loop continues.
        for (int i = 0; i < activityList.size(); i++) {
            try {
                activityList.get(i).finish();
            } catch (Exception e) {
                // noop
            }
        }
    }

    public void showDialogFragment(DialogFragment dialogFrag, String tag) {

        // Does nothing if a fragment with this tag already exists or the activity is finishing, so
        // repeated requests do not stack dialogs.
        if (fm.findFragmentByTag(tag) == null && !this.isFinishing()) {
            // 現在表示状態でないとエラーになるので、非表示時はメッセージをトーストで表示する
            if (dialogFrag instanceof APIProgressDialogFragment) {
                // True when dspInf is unset or marks the screen visible; otherwise the dialog's
                // KEY_MESSAGE argument is shown as a long toast, if it is non-empty.
                if (dspInf != null && dspInf.get() || dspInf == null) {
                    try {
                        dialogFrag.show(fm, tag);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String msg = "";

                    if (dialogFrag != null && dialogFrag.getArguments() != null)
                        msg = dialogFrag.getArguments().getString("KEY_MESSAGE");

                    if (msg != null && !msg.isEmpty()) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Other dialog types are shown even when the screen is hidden; a failure there is
                // only printed.
                try {
                    dialogFrag.show(fm, tag);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void easyDialogShow(int msgId, String tag) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_MESSAGE_ID", msgId);
        bundle.putInt("KEY_POSITIVE_BUTTON_TEXT_ID", R.string.OK);

        EasyDialogFragment easyDialog = EasyDialogFragment.getInstance(bundle, null);
        easyDialog.setCancelable(false);

        // The dialog is always added under TAG_INFORMATION, so a second easy dialog is skipped
        // while one is open.
        this.showDialogFragment(easyDialog, TAG_INFORMATION);
    }

    public void antiDozeAlertDialog() {
        easyDialogShow(R.string.BatteryOptimizationRequest, TAG_DOZE_ALEART);
    }

    /**
     * @return DBインスタンス
     */
    public MySosDb getMySosDb() {
        return ((MySosApplication) this.getApplication()).getMySosDb();
    }

    /**
     * ForceVerUpDialogFragmentコールバック
     */
    @Override
    public void onPositive() {
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        // Both ForceVerUpDialogFragment callbacks return RESULT_CANCELED with "finish" set to
        // true, so the caller can close as well.
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * ForceVerUpDialogFragmentコールバック
     */
    @Override
    public void onCancel() {
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    @Override
    public void onOk(Bundle bundle) {
        // Only bundles with the Google Play marker have an effect; see callGooglePlay.
        callGooglePlay(bundle);
    }

    @Override
    public void onInformationPositive(Bundle bundle) {

    }

    @Override
    public void onNo(Bundle bundle) {

    }

    @Override
    public void onRevoke(Bundle bundle) {

    }

    void callGooglePlay(Bundle bundle) {
        if (bundle != null) {
            String msgId = bundle.getString("KEY_CURRENT_CONFIRM");
            // Acts only for the exact marker value; after opening the store it finishes every
            // registered activity and then this one.
            if ("VALUE_EXEC_GOOGLE_PLAY".equals(msgId)) {
                Common.execGooglePlay(getApplicationContext(), true);
                // GooglePlay起動後は全画面を閉じる
                finishAllActivity();
                finish();
            }
        }
    }

    public void showEasyProgress() {
        APIProgressDialogFragment progress = new APIProgressDialogFragment();
        // Uses its own tag, so closeEasyProgress can find it apart from other progress dialogs.
        showDialogFragment(progress, TAG_BASE_FRAGMENT_PROGRESS);
    }

    public void closeEasyProgress() {
        DialogFragment comp = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_BASE_FRAGMENT_PROGRESS);
        // dismissAllowingStateLoss allows the close even after the activity state has been saved.
        if (null != comp)
            comp.dismissAllowingStateLoss();
    }

    public static ArrayList<BaseFragmentActivity> getActivityList() {
        return activityList;
    }


    public interface BaseFragmentInteractionListener{
        /**
         * Called by removeMessageCheck: success after stale history rows are removed, error when
         * the request fails.
         */
        public void onRemoveMessageSuccess();
        public void onRemoveMessageError();
    }

    public void setInterractionListener(BaseFragmentInteractionListener listener){
        mListener = listener;
    }

    public void showProgress(String tag){
        // Only the first call shows a dialog; later calls, whatever their tag, do nothing until
        // dismissProgress.
        if (progressDialogFragment == null) {
            progressDialogFragment = new ProgressDialogFragment();
            showDialogFragment(progressDialogFragment, tag);
        }
    }

    public void dismissProgress(){
        if(progressDialogFragment != null) {

            try {
                progressDialogFragment.dismiss();
            } catch (Exception e) {
                LogEx.d(this.getClass().getSimpleName(), "progress.dismiss() err");
            }
        }
        // Reset even when dismiss threw, so the next showProgress can create a new dialog.
        progressDialogFragment = null;
    }

    /**
     * 通知表示時の画面表示を行っているかの判定
     */
    private boolean checkIfGcmDialogPresent() {
        // Looks only at fragments of this activity's manager, not at other activities.
        for(Fragment fragment:fm.getFragments()){
            if(fragment instanceof GcmDialogFragment){
                return true;
            }
        }
        return false;
    }

    /**
     * アプリの詳細設定画面を開く。
     */
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // The result comes back to onActivityResult under FOR_APPLICATION_SETTING.
        startActivityForResult(intent, FOR_APPLICATION_SETTING);
    }

    /**
     * [Redirect] 通知センター・デーモンから呼び出された時の処理
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (null != intent) {

            // Only intents with "subtype" redirect; the redirect flag stops
            // onAppDidEnterForeground from asking for the passcode until onResume clears it.
            if (intent.hasExtra("subtype")) {
                PreferenceUtil.setRedirectFlag(this, true);

                String subType = intent.getStringExtra("subtype");
                boolean dialogRedirectFlg = intent.getBooleanExtra("KEY_REDIRECT_FROM_NOTIFICATION_DIALOG",false);
                execMyKarteActivity(subType,dialogRedirectFlg);

            }
        }
    }

    /**
     * [RedirectRoot] 通知センターから呼び出された時の処理
     *
     * @param subType
     * @param redirectDialogFlg
     */
    public void execMyKarteActivity(String subType, boolean redirectDialogFlg) {

        Intent myKarteIntent = new Intent(this, MyKarteActivity.class);
        myKarteIntent.putExtra("subtype", subType);

        // The notification-dialog marker is passed on only when set, so MyKarteActivity sees the
        // key only for dialog redirects.
        if (redirectDialogFlg) {
            myKarteIntent.putExtra("KEY_REDIRECT_FROM_NOTIFICATION_DIALOG", true);
        }

        startActivity(myKarteIntent);
    }

}
