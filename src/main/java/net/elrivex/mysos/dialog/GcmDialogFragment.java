package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.ReceiveHistoryActivity;
import net.elrivex.mysos.activity.RescueCallActivity;
import net.elrivex.mysos.activity.RescueHistoryActivity;
import net.elrivex.mysos.activity.SkyWayCallActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.Rescue;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.services.TalkService;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * 通知用ダイアログ
 *
 */
public class GcmDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * 救助要請後、APIが完了するまでのウェイト（ミリ秒）
     */
    private static long ADDRES_GET_WAIT = 6 * 1000;

    /**
     * 代理通報か否かを渡すキー
     */
    public static final String KEY_MANUAL_CALL_FLAG = "KEY_MANUAL_CALL_FLAG";

    /**
     * 緊急通報id
     */
    public static final String KEY_EMERGENCY_CALLID = "KEY_EMERGENCY_CALLID";

    private static final long MAX_SOUND_DURATION = 12890; // 最大音時間 (ミリ秒)

    /**
     * Static, so it is shared by every instance: onCreateDialog stores the type "4" dialog here,
     * onClick for type "4" clears it, and a dialog of an unlisted type (such as "6" or "7")
     * dismisses whatever is stored and clears it; endDialog acts on it without clearing it.
     */
    public static GcmDialogFragment talkStartDialog;

    // タグ
    private String tag;
    // タグのキー
    private static final String KEY_TAG = "KEY_TAG";
    // リスナ
    private GcmDialogFragmentListener listener;
    // 通知の種類
    private static final String KEY_TYPE = "KEY_TYPE";
    /**
     * Compared as a string against "0" to "8"; it selects the layout in onCreateDialog, the
     * vibration pattern, notification and sound in onActivityCreated, and the branch taken in
     * onClick.
     */
    private String type;
    // 通知のメッセージ
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    // 通知のHTML
    private static final String KEY_HTML = "KEY_HTML";
    // 通知ID
    private static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    // 救助要請のアドレス取得API完了メッセージ
    private static final String KEY_API_FINISHED_MESSAGE = "KEY_API_FINISHED_MESSAGE";
    // 救助要請
    private Rescue rescue;
    /**
     * Only written when a rescue is passed, but types "2" and "8" dereference rescue (manualcall,
     * eCode, latitude) without a null check, so those types require it.
     */
    private static final String KEY_RESCUE = "KEY_RESCUE";
    // 通知ダイアログから遷移したか否か
    public static final String KEY_REDIRECT_FROM_NOTIFICATION_DIALOG = "KEY_REDIRECT_FROM_NOTIFICATION_DIALOG";

    // 通話要求通知のデータ
    private String eCode = "";
    /**
     * Defaults to an empty string rather than null so the "em_" check in onCreateDialog and the
     * values passed to the call activity and CallDecline work even when setNotificationData was
     * never called.
     */
    private String roomName = "";
    private String roomOption = "";
    private String roomAnon = "";

    // バイブレータ
    private Vibrator vibrator;
    // オーディオマネージャ
    private AudioManager audioManager;
    // 緊急通報の部屋名の接頭辞
    private static final String PREFIX_ROOM_EMERGENCYCALL = "em_";
    // 渡す緊急通報ID
    private long emergencycallid = 0;

    /**
     * Result string handed to onPositive or onNegative when the yes or no button of a proxy rescue
     * report is pressed, letting the host tell this result apart.
     */
    private static final String DIALOG_RESULT_MSG_MANUAL = "DIALOG_RESULT_MSG_MANUAL";

    // DB
    private MySosDb mySosDb;

    // 通知音再生前の音量
    private int currentVolume = -1;

    /**
     * 通知音再生用プレイヤ
     */
    private MediaPlayer player;

    // 通知のメッセージ、WebViewのレイアウト
    private TextView textView;
    /**
     * Shown only for types "0" and "1" when the arguments carry non-blank HTML; otherwise the
     * scrollable text view is used.
     */
    private WebView webView;

    // スクロールバー
    private ScrollView textScr;
    // HTML画面
    private LinearLayout htmlScr;

    // ボタン
    private Button button;
    // いいえ
    private Button buttonNo;
    // はい
    private Button buttonYes;
    // いいえ(テキスト)
    private TextView buttonNoText;
    // はい(テキスト)
    private TextView buttonYesText;
    // 閉じるボタン
    private Button buttonNoTel;
    // 通話ボタン
    private Button buttonTel;

    // 緯度経度の場所定数テキスト
    private TextView placeConstText = null;
    // 緯度経度の場所テキスト
    private TextView placeText = null;
    // API完了メッセージ
    private String apiFinishedMessage;

    // 緯度経度のエリア
    LinearLayout placeArea = null;

    /**
     * Key of the receive-history row: onActivityCreated stores the notification id against it and
     * setAlreadyReadFlg marks it read and looks the id up again, so it must be set through
     * setMsgId before showing; left unset it stays 0.
     */
    private long messageId = 0;

    // インフレートしたView
    View parentView = null;

    // 画面がアクティブかどうか
    boolean isActive = false;
    // 初回onStopかどうか
    boolean isFirstOnStop = true;
    // 通知マネージャ
    NotificationManager nm = null;
    // 通知ストップ時間
    long stopTime = 0;
    // 通話要求キャンセルの関数を呼び出すタイマー
    Handler cancelHandler = null;
    // 通話要求キャンセルの関数
    Runnable cancelRunnable = null;
    // 通知音再生サービスのIntent
    Intent serviceIntent = null;
    // 代理通報確認テキスト
    TextView manualView;
    // 通話中フラグ
    boolean isTalking = false;
    // 音を鳴らさない場合 true
    boolean isSoutdStop = false;

    /**
     * インスタンスを生成する
     *
     * @param tag             タグ
     * @param type            通知の種類
     * @param kind            サブタイプ
     * @param message         通知のメッセージ
     * @param html            通知のHTML
     * @param notificationId  通知id
     * @param emergencyCallId 緊急通報id
     * @param rescue          救助要請
     * @return 生成したダイアログ
     */
    public static final GcmDialogFragment getInstance(
        String tag,
        String type,
        String kind,
        String message,
        String html,
        int notificationId,
        long emergencyCallId,
        Rescue rescue) {
        // All values go into the arguments Bundle, which the framework keeps across recreation,
        // unlike the fields set by the setter methods.
        GcmDialogFragment f = new GcmDialogFragment();
        Bundle data = new Bundle();
        data.putString(KEY_TAG, tag);
        data.putString(KEY_TYPE, type);
        // The sub type uses the literal key "subtype"; onCreateDialog reads it with a default of
        // "0", and the same key is used for the extra sent to TopMenuActivity.
        data.putString("subtype", kind);
        data.putString(KEY_MESSAGE, message);
        data.putString(KEY_HTML, html);
        data.putLong(KEY_EMERGENCY_CALLID, emergencyCallId);
        data.putInt(KEY_NOTIFICATION_ID, notificationId);

        // A null rescue is simply left out, so getParcelable later returns null for it.
        if (rescue != null) {
            data.putParcelable(KEY_RESCUE, rescue);
        }
        f.setArguments(data);
        return f;
    }

    /**
     * Works on the static talkStartDialog, not on this instance, and does nothing unless that
     * dialog still has a listener, that is, between its onAttach and onDetach. The host is told
     * first, then the dialog is dismissed and its sound service and vibration are stopped; the
     * static reference is left as it is.
     */
    public void endDialog(){
        if (talkStartDialog != null) {
            if (talkStartDialog.listener != null) {
                talkStartDialog.listener.onFinishGcmDialog(talkStartDialog.tag);
                talkStartDialog.dismissAllowingStateLoss();
                talkStartDialog.stopSoundVibrator(true);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GcmDialogFragmentListener; the cast failure is
            // rethrown with a message naming the activity and the interface.
            listener = (GcmDialogFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement "
                + GcmDialogFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes later callbacks, such as cancel API responses or the cancel
        // timer, skip host notification once the fragment is gone.
        listener = null;
        // Stops the sound service started for this dialog so playback does not outlive the
        // fragment.
        if (serviceIntent != null) {
            stopSoundService();
            serviceIntent = null;
        }
        // Removes the pending 70-second decline runnable so it cannot run after detach; the
        // runnable clears these same fields itself when it has already fired.
        if (cancelHandler != null) {
            cancelHandler.removeCallbacks(cancelRunnable);
            cancelRunnable = null;
            cancelHandler = null;

        }
    }

    /**
     * AlertDialog を作る
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder;
        View view = null;
        LayoutInflater inflater;

        // ユーザのアクティブ状態の取得
        getSleepInf();
        // 初回onStopフラグを初期化
        isFirstOnStop = true;

        // インスタンス生成時引数を取得
        Bundle param = getArguments();

        // Type and tag are read from the arguments on every creation, so a recreated fragment
        // rebuilds the same layout and branch.
        type = param.getString(KEY_TYPE);
        tag = param.getString(KEY_TAG);

        emergencycallid = param.getLong(KEY_EMERGENCY_CALLID, 0);
        // The host must be a BaseFragmentActivity; the database it returns is used later to save
        // the rescue address.
        mySosDb = ((BaseFragmentActivity) getActivity()).getMySosDb();

        // A saved API result means the rescue address was already fetched; restoring it makes the
        // rescue branch show the final text with enabled buttons, and onActivityCreated skips the
        // API call.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_API_FINISHED_MESSAGE)) {
            apiFinishedMessage = savedInstanceState.getString(KEY_API_FINISHED_MESSAGE);
        }
        inflater = getActivity().getLayoutInflater();
        // Defaults to "0" when getInstance was given no sub type; only "1" changes behaviour, in
        // the type "0"/"1" branch and the sharetab link.
        final String subType = param.getString("subtype", "0");

        // 通話要求の場合は通話用のダイアログを使う
        if ("4".equals(type)) {
            // Type "4" gets the call layout, and the activity window is asked to dismiss the
            // keyguard and turn the screen on. The talk flag set in PreferenceUtil here is cleared
            // again in onDestroyView.
            dialogBuilder =
                    new AlertDialog.Builder(
                            getActivity(), R.style.CallDialogStyle);
            view = inflater.inflate(R.layout.pushdialog_rescure_talk, null);
            localeReset(view);

            // ロック画面を解除し、画面を点灯させる
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            PreferenceUtil.setSkyWayTalk(getActivity().getApplicationContext(), true);
        } else if ("6".equals(type) || "5".equals(type)) {
            // Types "5" and "6" share the general dialog style and layout; every other type uses
            // the default builder with the plain layout.
            dialogBuilder =
                    new AlertDialog.Builder(
                            getActivity(), R.style.GeneralDialog);
            view = inflater.inflate(R.layout.pushdialog_normal_style, null);
            localeReset(view);
            view.invalidate();
        } else {
            dialogBuilder =
                    new AlertDialog.Builder(getActivity());
            view = inflater.inflate(R.layout.pushdialog, null);
            localeReset(view);
            view.invalidate();
        }
        // Kept so the inflated root stays reachable after onCreateDialog returns.
        parentView = view;

        // テキスト
        textView = (TextView) view.findViewById(R.id.text);
        // Each of the three layouts must provide these ids, as well as the button ids below,
        // because the found views are used without null checks.
        placeConstText = (TextView) view.findViewById(R.id.place_const);
        placeText =(TextView) view.findViewById(R.id.place);
        placeArea =(LinearLayout) view.findViewById(R.id.address_link_area);
        placeConstText.setText(R.string.Place);
        // Builds a map query from rescue, which is set only for types "2" and "8"; the place area
        // is made visible only after a successful rescue API response, so the link is reachable
        // only then.
        placeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.delayAlfaBack(view);
                String text = TextUtil.makeGoogleMapString(getContext().getApplicationContext(), rescue);
                Common.startGoogleMapActivity(getContext(), text);
            }
        });
        // HTMLビュー
        webView = (WebView) view.findViewById(R.id.html);
        // スクロールビュー
        textScr = (ScrollView) view.findViewById(R.id.text_scrview);
        // HTMLビュー
        htmlScr = (LinearLayout) view.findViewById(R.id.html_view);
        // ボタン
        button = (Button) view.findViewById(R.id.button);
        // Main button, yes and no share this fragment's onClick, which branches on type and view
        // id.
        button.setOnClickListener(this);
        buttonYes = (Button) view.findViewById(R.id.button_yes);
        buttonYes.setOnClickListener(this);
        buttonNo = (Button) view.findViewById(R.id.button_no);
        buttonNo.setOnClickListener(this);

        // Layouts differ in where the yes and no labels live: when the button itself carries no
        // text, the label is set on a separate text view with its own id, otherwise on the button.
        if (buttonYes.getText().toString().isEmpty()) {
            buttonYesText = (TextView) view.findViewById(R.id.button_yes_text);
            buttonYesText.setText(R.string.ResponseCall);
        } else {
            buttonYes.setText(R.string.ResponseCall);
        }
        if (buttonNo.getText().toString().isEmpty()) {
            buttonNoText = (TextView) view.findViewById(R.id.button_no_text);
            buttonNoText.setText(R.string.DenialCall);
        } else {
            buttonNo.setText(R.string.DenialCall);
        }
        // Telephone and close buttons are wired in every layout but only made visible by the type
        // "3" branch.
        buttonTel = (Button) view.findViewById(R.id.button_tel);
        buttonTel.setOnClickListener(this);
        // 通話しない
        buttonNoTel = (Button) view.findViewById(R.id.button_no_tel);
        buttonNoTel.setOnClickListener(this);
        buttonTel.setText(R.string.ToCall);
        buttonNoTel.setText(R.string.Close);

        // 通知の種類に応じて処理を変更
        if ("1".equals(type) || "0".equals(type)) {
            // お知らせ
            final String html = param.getString(KEY_HTML);
            // A null, empty or whitespace-only HTML string falls back to plain message text in the
            // scroll view; otherwise the scroll view is hidden and the WebView shown.
            if (html != null && !html.trim().isEmpty()) {
                // HTMLがある場合
                htmlScr.setVisibility(View.VISIBLE);
                textScr.setVisibility(View.GONE);
                // HTML表示
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // The client routes every link itself instead of letting the WebView navigate, and
                // refuses pages with certificate errors.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    // Cancelling the handler stops the load instead of proceeding with an invalid
                    // certificate.
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // SSLエラーの場合は、コネクションを切断する
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                        // リンクの種類に応じて処理を分ける
                        try {
                            // Every branch returns true, so the WebView itself never follows a
                            // link: file links are dropped, http and https open in the browser, a
                            // link whose host is sharetab opens the top menu with the sub type, a
                            // tel: link opens the dialer, a mailto: link opens a mail composer,
                            // and anything else or a parse failure is ignored.
                            Uri scheme = Uri.parse(uri);
                            final String shema = scheme.getScheme();
                            if ("file".equals(shema)) {
                                return true;
                            } else if ("http".equals(shema) || "https".equals(shema)) {
                                // getActivity can be null once the fragment is detached, in which
                                // case the web link is dropped.
                                if (getActivity() != null) {
                                    Util.openBrowser(getActivity(), uri);
                                }
                                return true;
                            } else if ("sharetab".equals(scheme.getHost())) {
                                execTopMenuActivity(subType);
                                return true;
                            } else if (uri.startsWith("tel:")) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                                return true;
                            } else if (uri.startsWith("mailto:")) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                                startActivity(intent);
                                return true;
                            }

                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    }

                    // The base implementation of this request overload forwards the URL to the
                    // String overload above, so the same routing applies on both older and newer
                    // API levels.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                    }

                    @Override
                    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                        super.onReceivedLoginRequest(view, realm, account, args);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                    }

                    @Override
                    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                        // The callback's interstitial method exists only from API 27, so on older
                        // devices the hit is left to the default handling.
                        if (Build.VERSION.SDK_INT >= 27) {
                            callback.showInterstitial(true);
                        }
                    }
                });
                // Loads the HTML string itself with no base URL, decoded as UTF-8, so no remote
                // page is fetched for the body.
                webView.loadDataWithBaseURL(null, param.getString(KEY_HTML), "text/html", "UTF-8", null);

            } else {
                // HTMLなし
                textView.setText(param.getString(KEY_MESSAGE));
            }

            // The second setText overrides the first, so the label is Close unless sub type "1"
            // changes it to OK below.
            final Button confirmButton = this.button;
            confirmButton.setText(R.string.Launch);
            confirmButton.setText(R.string.Close);

            // subtypeが1の場合はトップメニューへ遷移する
            if ("1".equals(subType)) {
                confirmButton.setText(R.string.OK);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        execTopMenuActivity(subType);
                    }
                });
            }

        } else if ("2".equals(type) || "8".equals(type)) {
            // 救助要請
            rescue = param.getParcelable(KEY_RESCUE);
            // レスキューの詳細へ遷移 or 閉じる
            Button confirmButton = (Button) view.findViewById(R.id.button_rescue_yes);
            // Yes and no buttons used only for a proxy rescue report (manualcall equals "1").
            Button cancelButton = (Button) view.findViewById(R.id.button_rescue_no);

            // A null result means the address API has not finished. A proxy report shows the yes
            // and no buttons and the confirmation text at once; a normal report shows only the
            // main button, disabled until the API answers or the 6-second fallback runs, with the
            // title text meanwhile.
            if (apiFinishedMessage == null) {
                // APIの完了前なので読み込み中表示
                if (rescue.manualcall.equals("1")) {
                    manualView = (TextView) view.findViewById(R.id.manual_text);

                    button.setVisibility(View.GONE);

                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setOnClickListener(this);

                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(this);

                    setManualText(getTitleString());

                } else {
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(false);

                    confirmButton.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);

                    cancelButton.setVisibility(View.GONE);
                    cancelButton.setEnabled(false);

                    textView.setText(getTitleString());
                }

            } else {
                // Restored after recreation with a saved API result, so the final message is shown
                // and no button is disabled.
                if (rescue.manualcall.equals("1")) {
                    manualView = (TextView) view.findViewById(R.id.manual_text);

                    button.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setOnClickListener(this);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(this);

                    setManualText(apiFinishedMessage);

                } else {
                    button.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);

                    textView.setText(apiFinishedMessage);

                }
            }

            // For rescue types the main button's click reaches the default case in onClick, which
            // opens RescueCallActivity.
            button.setText(R.string.Display);

        } else if ("3".equals(type)) {
            // ボタンは「閉じる」と「いますぐ通話」の二つを表示
            textView.setText(param.getString(KEY_MESSAGE));
            // Type "3" hides the main button and shows the telephone and close pair; only the
            // telephone button starts a call, and both dismiss the dialog in onClick.
            button.setText(R.string.Close);

            buttonTel.setVisibility(View.VISIBLE);
            buttonNoTel.setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);

        } else if ("4".equals(type)) {
            // 通話要求
            String message = param.getString(KEY_MESSAGE);

            // The "em_" test uses indexOf, so it matches anywhere in the room name, not only at
            // the start; for a name such as "em_12" the free-call line is appended. roomName must
            // be set through setNotificationData before the dialog is created for this to apply.
            if (!TextUtils.isEmpty(roomName) && roomName.indexOf(PREFIX_ROOM_EMERGENCYCALL) != -1) {
                // 部屋名にem_を含む場合は緊急通報
                message += "\n" + getString(R.string.FreeCall);
            }

            textView.setText(message);
            // 中央寄せにする
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            buttonYes.setVisibility(View.VISIBLE);
            buttonNo.setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
            // Registers this dialog as the showing call request, so endDialog or a later dialog of
            // another type can close it.
            talkStartDialog = this;

        } else if ("5".equals(type)) {
            // Type "5" shows plain text with a Close button and leaves any call-request dialog
            // open.
            textView.setText(param.getString(KEY_MESSAGE));
            button.setText(R.string.Close);

        } else {
            // Reached by "6", "7" and any unlisted type: besides showing the message it dismisses
            // the registered call-request dialog and tells that dialog's host before dropping the
            // reference.
            textView.setText(param.getString(KEY_MESSAGE));
            button.setText(R.string.Close);
            // 表示中の通話要求ダイアログを閉じる
            if (talkStartDialog != null) {
                talkStartDialog.dismissAllowingStateLoss();
                if (talkStartDialog.listener != null) {
                    talkStartDialog.listener.onFinishGcmDialog(talkStartDialog.tag);
                }
                talkStartDialog = null;
            }
        }

        dialogBuilder.setView(view);

        final Dialog dialog = dialogBuilder.create();
        // Both flags keep the dialog open until a button, a timer or an API callback dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if ("4".equals(type)) {
            // The call layout draws its own background, so the window background is made fully
            // transparent.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        return dialog;
    }


    /**
     * Passes the sub type and a flag marking that the top menu was opened from this dialog, then
     * dismisses and tells the host; listener must still be attached when this runs.
     */
    private void execTopMenuActivity(String kind) {
        Intent intent = new Intent(getActivity().getApplicationContext(), TopMenuActivity.class);
        intent.putExtra("subtype", kind);
        intent.putExtra(KEY_REDIRECT_FROM_NOTIFICATION_DIALOG, true);
        startActivity(intent);
        dismissAllowingStateLoss();
        listener.onFinishGcmDialog(tag);
    }

    // 設定された言語をリソースに反映する
    private void localeReset(View view) {
        // Applies the app's chosen locale to the process default and the activity resources, so
        // the getString and setText resource calls made after inflation resolve in that language.
        Locale locale = Common.getLocale(getContext().getApplicationContext());
        Locale.setDefault(locale);
        Configuration config = getActivity().getResources().getConfiguration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, null);
    }

    // 画面がアクティブかどうかを取得
    void getSleepInf() {
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // isInteractive reports whether the screen is on and accepting input; onStop uses this
        // value to tell leaving the screen apart from the device going to sleep.
        isActive = pm.isInteractive();
    }

    @Override
    public void onStop() {
        // The first onStop reuses the value read when the dialog was created; later ones read it
        // again. If the screen is still interactive, the user left the dialog while awake, so
        // vibration stops but the sound service keeps running (stopFlag false); if the screen is
        // off, the alert continues.
        super.onStop();
        // 初回オンストップ
        if (!isFirstOnStop) {
            // スリープに遷移
            getSleepInf();
        } else {
            isFirstOnStop = false;
        }
        if (isActive) {
            if (serviceIntent != null) {
                stopSoundVibrator(false);
            }
        }
    }

    /**
     * With stopFlag true the sound service is stopped as well. stopTime is the absolute time the
     * vibration pattern ends; while it is still in the future a 1 ms vibration is issued before
     * cancelling. stopTime stays 0 and vibrator stays null when no vibration was started.
     */
    private void stopSoundVibrator(boolean stopFlag) {
        if (serviceIntent != null && stopFlag) {
            stopSoundService();
        }
        if (vibrator != null) {
            long now = System.currentTimeMillis();
            if (this.stopTime >= now) {
                vibrator.vibrate(1);
            }
            vibrator.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs for every type, so the talk flag set for type "4" is cleared whenever any dialog
        // view goes away, and all sound and vibration from this dialog stop.
        PreferenceUtil.setSkyWayTalk(getContext().getApplicationContext(), false);
        stopSoundVibrator(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(false);
        // 初回生成時
        if (savedInstanceState == null) {
            // Vibration, the system notification and sound start only on first creation, so a
            // recreated dialog does not alert again; audioManager is also assigned only here and
            // used only inside this branch.
            audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // サイレントモードでなく、type8でない場合に振動させる
            boolean vibrateEnabled = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                    && !"8".equals(type);
            // バイブレータ
            vibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);

            // Vibration needs hardware, no call in progress, a type other than "4" and "8", and a
            // ringer mode other than silent.
            if (vibrator != null && vibrator.hasVibrator() && !isTalking
                    && !"4".equals(type) && vibrateEnabled) {
                // バイブレータがある場合
                long[] pattern = new long[]{300, 200, 300, 200, 300, 800,
                        300, 200, 300, 200, 300, 800};

                // Type "8" never gets here because vibrateEnabled excludes it, so only type "2"
                // gets fifteen groups, 2100 x 15 = 31500 ms.
                if ("2".equals(type) || "8".equals(type)) {
                    pattern = new long[]{300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800,
                            300, 200, 300, 200, 300, 800};
                }
                final long[] playPattern = pattern;

                // ハンドラ経由でバイブレーションを開始する
                Handler handler = new Handler(Looper.myLooper());
                // Posted to the current looper so it runs after onActivityCreated returns; any
                // running vibration is stopped before the new waveform starts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // バイブレータの停止
                        vibrator.vibrate(1);
                        vibrator.cancel();
                        // API26以降はVibrationEffectを使う
                        if (Build.VERSION.SDK_INT >= 26) {
                            VibrationEffect effect = VibrationEffect.createWaveform(
                                    playPattern, -1);
                            vibrator.vibrate(effect);
                        } else {
                            vibrator.vibrate(playPattern, -1);
                        }
                    }
                });
                int len;
                // ループ用インデックス
                long loopDelay;
                // パターンの合計時間を入れる
                stopTime = 0;
                // Sums the pattern, 4200 ms or 31500 ms, and adds the current time, giving the
                // moment the vibration ends; stopSoundVibrator compares against it.
                for (len = pattern.length, loopDelay = 0; loopDelay < len; loopDelay++) {
                    stopTime += pattern[(int) loopDelay];
                }
                // 現在時刻を足す（停止時間を作る）
                stopTime += System.currentTimeMillis();
            }

            final Bundle param = getArguments();
            // 通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setTicker(Common.getAppLabel(getActivity()));
            builder.setWhen(System.currentTimeMillis());
            // The notification is given no vibration because the dialog drives the vibrator
            // itself.
            builder.setVibrate(null);
            // バイブレータを鳴らさない

            // 通知IDの取得
            int id = param.getInt(KEY_NOTIFICATION_ID);

            // 通知の種類に応じて処理を変更
            if ("1".equals(type) || "0".equals(type)) {
                // お知らせ
                builder.setContentTitle(param.getString(KEY_MESSAGE));
                // Stores the notification id against the receive-history row for messageId so
                // setAlreadyReadFlg can find and cancel this notification once the message is
                // read.
                MySosDb receiveHistoryDb = new MySosDb(getContext().getApplicationContext());
                receiveHistoryDb.updateReceiveHistoryNotifyCode(messageId, id);
                Intent notificationIntent
                    = new Intent(getActivity().getApplicationContext(), ReceiveHistoryActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping the notification opens the receive history on top of a cleared stack in
                // a new task.
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                    0,
                    notificationIntent,
                    0);
                builder.setContentIntent(contentIntent);

            } else if ("2".equals(type) || "8".equals(type)) {
                // 救助要請
                builder.setContentTitle(getString(R.string.RequestHelp));
                // レスキュー履歴を開く
                Intent notificationIntent
                    = new Intent(getActivity().getApplicationContext(), RescueHistoryActivity.class);
                // Activityの重複を避ける
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // 新しいタスクで起動する
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping a rescue notification opens the rescue history the same way.
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                    0,
                    notificationIntent,
                    0);
                builder.setContentIntent(contentIntent);

            } else if ("3".equals(type) || "6".equals(type)) {
                // Types "3" and "6" get only a title and no tap action; "5", "7" and unlisted
                // types are posted with neither.
                builder.setContentTitle(param.getString(KEY_MESSAGE));

            } else if ("4".equals(type)) {
                // 通話要求
                builder.setContentTitle(param.getString(KEY_MESSAGE));
                // 一定時間後に通話要求をキャンセルする
                afterTimeCallCancelApi();
                PreferenceUtil.setLastNoticeId(getActivity().getApplicationContext(), id);
            }
            // Posted under the dialog's id, which reading the message or answering the call cancels.
            builder.setChannelId(getString(R.string.notification_channel_id));
            // Posted on the app's notification channel under the id from the arguments; a later
            // notification with the same id replaces this one.
            NotificationManagerCompat.from(getActivity()).notify(id, builder.build());

            // Types "8" and "0" never play a sound; the others follow the silent-sound preference,
            // default false.
            boolean soundSilent = "8".equals(type)
                    || "0".equals(type)
                    || Common.getPrefBoolean("KEY_SOS_SETTING_PREFERENCE_NAME", "KEY_SOS_SETTING_SOUND_IS_SILENT", getActivity(), false);

            if (!soundSilent) {
                // 通知音を鳴らす場合
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // 音の種類を取得
                final int soundType = Common.getPrefInt("KEY_SOS_SETTING_PREFERENCE_NAME", "KEY_SOS_SETTING_SOUND_TYPE", getActivity(), 0);

                // 通話要求の場合
                if ("4".equals(type)) {
                    // A call request uses sound switch 0 and stays quiet while a call is already
                    // in progress; isSoutdStop is not checked for it.
                    if (!isTalking) {
                        callSoundService(0);
                    }
                } else if ("2".equals(type) || "7".equals(type)) {
                    // Types "2" and "7" play the sound chosen in settings through playMySosSound.
                    playMySosSound(soundType, type);
                } else if (!isTalking && !isSoutdStop && (!MySosLifecycleHandler.isApplicationInForeground() || "1".equals(type))) {
                    // フォアグラウンドの場合はtype1以外鳴らさない
                    callSoundService(1);
                }
            }
        }

        // Outside the first-creation check, so a recreated rescue dialog without a saved result
        // calls the API again; the delayed check shows the error text if the main button is still
        // disabled after ADDRES_GET_WAIT, 6000 ms.
        if (("2".equals(type) || "8".equals(type)) && apiFinishedMessage == null) {
            // APIを叩く（APIの完了前のみ）
            // 6秒後にAPIの完了を待たずして無理矢理ダイアログ表示させるハンドラー
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!button.isEnabled()) {
                        missGetAddress();
                    }
                }
            }, ADDRES_GET_WAIT);

            final WebAPI webApi = new WebAPI(getActivity(), false);
            webApi.responseListener = new WebAPI.ResponseListener() {
                @Override
                public void onResponse(WebAPI.WebAPIs api, JSONObject res) {
                    // 通報履歴に住所を保存
                    textView.setGravity(Gravity.NO_GRAVITY);
                    try {
                        // When the status check fails nothing is shown here, and the disabled
                        // button waits for the 6-second fallback. A success with an empty message
                        // means the address should be built locally; a non-empty message becomes a
                        // server error text.
                        if (webApi.CheckStatus(res)) {
                            String messge = webApi.GetMessage(res);

                            if (TextUtils.isEmpty(messge)) {
                                StringBuilder buffer = new StringBuilder();

                                Geocoder geocoder =
                                    new Geocoder(getActivity(), Common.getLocale(getActivity()));

                                List<Address> addresses = null;

                                try {
                                    // Reverse-geocodes the rescue position for one result; an
                                    // IOException leaves the list null, so an empty address is
                                    // saved and shown.
                                    addresses = geocoder.getFromLocation(rescue.latitude, rescue.longitude, 1);
                                } catch (IOException e) {
                                    LogEx.d("MySOS", Log.getStackTraceString(e));
                                }

                                // 住所の取得
                                if (addresses != null && !addresses.isEmpty()) {
                                    Address address = addresses.get(0);

                                    // getAddressLine returns null past the last line, which ends
                                    // the loop; lines are joined with no separator.
                                    for (int i = 0; ; i++) {
                                        String line = address.getAddressLine(i);
                                        if (line == null) {
                                            break;
                                        }
                                        buffer.append(line);
                                    }
                                }
                                try {
                                    // A database failure is only logged so the dialog still shows
                                    // the address.
                                    mySosDb.updateRescue(rescue.eCode, res, TextUtil.cleanAddressText(getActivity(), buffer.toString()));
                                } catch (RuntimeException e) {
                                    LogEx.d("MySOS", Log.getStackTraceString(e));
                                }
                                // Stored so onSaveInstanceState can keep the final text and a
                                // recreated dialog does not call the API again.
                                apiFinishedMessage = getTitleString();

                                placeArea.setVisibility(View.VISIBLE);
                                String placeTextStr=TextUtil.cleanAddressText(getActivity(), buffer.toString());
                                SpannableString content = new SpannableString(placeTextStr);
                                // アンダーライン付与
                                content.setSpan(new UnderlineSpan(), 0, placeTextStr.length(), 0);
                                placeText.setText(content);

                            } else {
                                // サーバエラーのメッセージを付ける
                                apiFinishedMessage = getTitleString() + "\n" +
                                    getString(R.string.SysServerErr) + "\n" +
                                    getString(R.string.SysWave);
                            }
                            // A proxy report shows the text in the confirmation view, a normal
                            // report in the main text view.
                            if (rescue.manualcall.equals("1")) {
                                    setManualText(apiFinishedMessage);
                            } else {
                                textView.setText(apiFinishedMessage);
                            }
                            // ダイアログの画面を戻すボタンが有効になる
                            button.setEnabled(true);
                        }
                    } catch (Exception e) {
                        LogEx.d("MySOS", Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                    // An error or a cancelled request shows the same server error text as the
                    // 6-second timeout and enables the button.
                    missGetAddress();
                }

                @Override
                public void onCancel(JSONObject res) {
                    missGetAddress();
                }
            };
            // The request is identified by the rescue's eCode; its response is handled by the
            // listener above.
            webApi.RescueCall(rescue.eCode);
        }
    }

    /**
     * Returns true when a sound was started and false while a call is in progress, sound is
     * stopped, or the preferred sound type is outside 0 to 2. Type 1 uses switch 4, type 0 plays
     * the bundled default notice with switch 2, and type 2 plays the URI saved in settings with
     * switch 3.
     */
    boolean playMySosSound(int soundType, String type) {
        if (!isTalking && !isSoutdStop) {
            if (soundType == 1) {
                callSoundService(4);
                return true;
            } else if (soundType == 0) {
                // デフォルトの通知音
                callSoundService("sound/default-notice.mp3", 2);
                return true;
            } else if (soundType == 2) {
                // 設定された音楽URIを再生
                callSoundService(Common.getPref("KEY_SOS_SETTING_PREFERENCE_NAME", "KEY_SOS_SETTING_SOUND_MUSIC_URI", getActivity()), 3);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // キャンセルフラグが立っている場合は閉じる
        if (PreferenceUtil.getHighSppedCancelFlag(getActivity().getApplicationContext())) {
            stopSoundVibrator(true);
            dismissAllowingStateLoss();
            if (listener != null) {
                listener.onFinishGcmDialog(tag);
            }
        }
    }

    /**
     * 住所取得タイムアウト、住所取得エラー時の処理です。
     */
    private void missGetAddress() {
        // Also runs from the 6-second timer and API callbacks after the fragment may be gone;
        // getString then throws IllegalStateException, which the catch logs. The text goes to the
        // main text view, not the proxy confirmation view.
        try {
            textView.setText(getTitleString() + "\n" +
                    getString(R.string.SysServerErr) + "\n" +
                    getString(R.string.SysWave));
            // ダイアログの画面を戻すボタンが有効になる
            button.setEnabled(true);
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    /**
     * ボタン押下時の処理
     */
    @Override
    public void onClick(View view) {

        // Types "0" and "1" mark the message read and then fall through to the dismissal at the
        // end of the method.
        if ("1".equals(type) || "0".equals(type)) {
            setAlreadyReadFlg();

        } else if ("2".equals(type) || "8".equals(type)) {
            // Any rescue button stops sound and vibration first. The proxy yes and no buttons hand
            // the decision to the host and return without dismissing here; the main button opens
            // RescueCallActivity with the rescue's eCode and emergency call id, then falls through
            // to the dismissal.
            stopSoundVibrator(true);
            switch (view.getId()) {
                case R.id.button_rescue_yes:
                    listener.onPositive(DIALOG_RESULT_MSG_MANUAL);
                    return;
                case R.id.button_rescue_no:
                    listener.onNegative(DIALOG_RESULT_MSG_MANUAL);
                    return;
                default:
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            RescueCallActivity.class);
                    intent.putExtra("INTENT_KEY_ECODE", rescue.eCode);
                    intent.putExtra("INTENT_KEY_MODE",
                            "INTENT_VALUE_MODE_CALL");
                    intent.putExtra("INTENT_VALUE_EMERGENCYCALLID", emergencycallid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
            }

        } else if ("4".equals(type)) {
            // Cleared before either choice so a later dialog of another type does not try to close
            // this one.
            talkStartDialog = null;

            if (view.getId() == R.id.button_yes) {
                Util.delayAlfaBack(view, true);
                // Accepting starts the call screen with the room data, then the dialog is
                // dismissed below.
                callWebRtc(true);
            } else if (view.getId() == R.id.button_no) {
                Util.delayAlfaBack(view, true);
                // キャンセル用のAPIを叩く
                callCancelApi(CALL_END_SW.REJECT);
                int notificationCode = PreferenceUtil.getLastNoticeId(getContext().getApplicationContext());
                Common.notifyDel(getContext().getApplicationContext(), notificationCode);
                stopSoundVibrator(true);
                return;
            }

        } else if ("3".equals(type)) {
            // Only the telephone button starts a call, with call type "1"; the close button just
            // dismisses.
            if (view.getId() == R.id.button_tel) {
                Util.delayAlfaBack(view, true);
                callWebRtc(false);
            }
        }
        // ダイアログをDismissする
        dismissAllowingStateLoss();
        listener.onFinishGcmDialog(tag);
    }

    /**
     * Uses messageId as the receive-history row: updates its read flag to 0, then reads back the
     * notification id stored in onActivityCreated and cancels that notification. The
     * NotificationManager is fetched once and cached in nm.
     */
    private void setAlreadyReadFlg() {
        MySosDb receiveHistoryDb = new MySosDb(getContext().getApplicationContext());
        receiveHistoryDb.updateReceiveHistoryAlreadyFlg(messageId, 0);
        int notifyCode = receiveHistoryDb.getReceiveHistoryNotifyCode(messageId);

        if (nm == null) {
            nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        nm.cancel(notifyCode);
    }

    /**
     * After 70000 ms (70 seconds) an unanswered call request is declined with TIME_OUT. Sound and
     * vibration are stopped only while the fragment is still attached and no call is in progress,
     * but the decline request is sent either way; the handler fields are cleared afterwards so
     * onDetach has nothing left to remove. Exceptions are logged.
     */
    void afterTimeCallCancelApi() {
        cancelHandler = new Handler();
        cancelHandler.postDelayed(cancelRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // 音が鳴っている場合は音とバイブを停止
                    if (listener != null) {
                        if (serviceIntent != null && !isTalking) {
                            stopSoundService();
                            stopSoundVibrator(true);
                        }
                    }
                    callCancelApi(CALL_END_SW.TIME_OUT);
                    cancelHandler.removeCallbacks(cancelRunnable);
                    cancelRunnable = null;
                    cancelHandler = null;
                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }
            }
        }, 70000);
    }

    void callSoundService(int switchValue) {
        // Only one sound service is tracked at a time: if one is already running this call is
        // ignored.
        if (serviceIntent != null) {
            return;
        }
        serviceIntent = new Intent(getContext().getApplicationContext(), TalkService.class);
        serviceIntent.putExtra("SOUND_SWITCH", switchValue);
        // The rescue flag extra is added for type "2" only, not for "8".
        if ("2".equals(type)) {
            serviceIntent.putExtra("rescue_flag", true);
        }
        // Started on the application context so the service is not tied to the activity.
        getContext().getApplicationContext().startService(serviceIntent);
    }

    /**
     * Same as the overload above but also passes a path or URI; it does not check serviceIntent
     * first, so it replaces any reference already held.
     */
    void callSoundService(String path, int switchValue) {
        serviceIntent = new Intent(getContext().getApplicationContext(), TalkService.class);
        serviceIntent.putExtra("SOUND_SWITCH", switchValue);
        serviceIntent.putExtra("SEND_PARM", path);
        if ("2".equals(type)) {
            serviceIntent.putExtra("rescue_flag", true);
        }
        getContext().getApplicationContext().startService(serviceIntent);
    }

    void stopSoundService() {
        // Stops the service started through serviceIntent; every caller checks that it is set
        // first, and the reference is dropped afterwards so a new sound can start.
        getContext().getApplicationContext().stopService(serviceIntent);
        serviceIntent = null;
    }

    // SkyWayを開く
    void callWebRtc(boolean openFlg) {
        // openFlg true joins an existing room with call type "0" and the room name, option and
        // anonymity values; false starts a call with type "1" and no room data. The emergency code
        // is passed in both cases and is empty unless setNotificationData was called.
        Intent intent = new Intent(getActivity().getApplicationContext(), SkyWayCallActivity.class);
        if (openFlg) {
            // 部屋情報を渡す
            intent.putExtra("key_call_type", "0");
            intent.putExtra("key_room_name", roomName);
            intent.putExtra("key_room_option", roomOption);
            intent.putExtra("key_room_anon", roomAnon);
        } else {
            intent.putExtra("key_call_type", "1");
        }
        intent.putExtra("key_emergency_code", eCode);
        startActivity(intent);
    }

    void callCancelApi(CALL_END_SW callEndSw) {
        // Whatever the outcome, success, error or cancel, the dialog is dismissed, the host is
        // told if still attached, a cancel tracking event is sent, callStoreDialog runs and
        // ShowError receives the response.
        WebAPI webApi = new WebAPI(getActivity(), true);
        final GcmDialogFragment fragmentBuf = this;
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject res) {
                // ダイアログを閉じる
                fragmentBuf.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onFinishGcmDialog(tag);
                }
                talkCancelTracking();
                new CallDialogActivity(getContext().getApplicationContext()).callStoreDialog();
                webApi.ShowError(res);
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                if (fragmentBuf != null) {
                    // ダイアログを閉じる
                    fragmentBuf.dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.onFinishGcmDialog(tag);
                    }
                }
                talkCancelTracking();
                new CallDialogActivity(getContext().getApplicationContext()).callStoreDialog();
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject res) {
                // ダイアログを閉じる
                fragmentBuf.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onFinishGcmDialog(tag);
                }
                talkCancelTracking();
                new CallDialogActivity(getContext().getApplicationContext()).callStoreDialog();
                webApi.ShowError(res);
            }
        };
        // REJECT and TIME_OUT are the only values and both decline the room named by roomName.
        switch (callEndSw) {

            case REJECT:
            case TIME_OUT:
                // 拒否・タイムアウト時は通話を辞退する
                webApi.CallDecline(roomName, false);
                break;
        }
    }

    /**
     * Sends the talk-cancel category and label with an empty action string.
     */
    private void talkCancelTracking() {
        // トラッキング
        Common.sendTrackingEvent(getActivity(),
            Constants.TRACKING_NAME.TALK_CANCEL_CAT_STR,
            "",
            Constants.TRACKING_NAME.TALK_CANCEL_LAB_STR);
    }

    // ダイアログの結果を受け取るリスナ
    public interface GcmDialogFragmentListener {
        /**
         * onPositive and onNegative are called only for the proxy rescue yes and no buttons, with
         * DIALOG_RESULT_MSG_MANUAL as the result.
         */
        void onPositive(String result);

        void onNegative(String result);

        /**
         * Called with this dialog's tag when it is dismissed from a button, a cancel API callback,
         * the top menu link, onResume or by another dialog.
         */
        void onFinishGcmDialog(String tag);
    }

    // 通話終了の種別
    enum CALL_END_SW {
        // 拒否
        REJECT,
        // タイムアウト
        TIME_OUT
    }

    // 通話要求通知のデータを設定
    public void setNotificationData(String eCode,
                                    String roomName,
                                    String roomOption,
                                    String roomAnon) {
        // Must be called before the dialog is created: onCreateDialog checks roomName, and the
        // call activity and the decline request read these values.
        this.eCode = eCode;
        this.roomName = roomName;
        this.roomOption = roomOption;
        this.roomAnon = roomAnon;
    }

    /**
     * SkyWay通話中の場合下記値を設定する
     */
    public void setIsTalking(boolean isTalking) {
        // Read when alerts start in onActivityCreated and by the decline timer, so it must be set
        // before showing to suppress vibration and sound during a call.
        this.isTalking = isTalking;
    }

    public void setSoundStop(boolean soundStop) {
        // Suppresses the sounds played through playMySosSound and switch 1; the call-request sound
        // ignores it.
        this.isSoutdStop = soundStop;
    }

    public void setMsgId(long msgId) {
        // Must be set before showing for the receive-history updates of types "0" and "1".
        this.messageId = msgId;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Only the API result is saved; every other field starts from its default in a recreated
        // fragment.
        if (apiFinishedMessage != null) {
            outState.putString(KEY_API_FINISHED_MESSAGE, apiFinishedMessage);
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Title of a rescue request: "(Resend)" is added when callCount is exactly 2, and when
     * location is non-empty a blank line, the location, a line break and the message follow; the
     * message is left out when there is no location. With callCount 2 and location X this gives
     * the title, "(Resend)", two line breaks, X, a line break and the message. rescue must not be
     * null.
     */
    private String getTitleString() {
        StringBuilder mes=new StringBuilder();
        // タイトル
        mes.append(getString(R.string.RequestHelp));
        if (rescue.callCount == 2) {
            mes.append('(');
            mes.append(getString(R.string.Resend));
            mes.append(')');
        }
        // 住所
        if (!TextUtils.isEmpty(rescue.location)) {
            mes.append("\n\n");
            mes.append(rescue.location);
            mes.append("\n");
            mes.append(rescue.message);
        }
        return mes.toString();
    }

    // 代理通報の確認テキストを表示する
    private void setManualText(String str) {
        // manualView is only looked up for proxy reports, so for other rescues this returns
        // without changing anything.
        if (textScr == null || manualView == null) {
            return;
        }
        // The scrollable text is hidden so only the confirmation view shows.
        textScr.setVisibility(View.GONE);

        String manualMessage = "\n\n" + getString(R.string.RequestHelpfromManageScreen) +
            "\n" + getString(R.string.AcceptanceQuestion) + "\n\n";

        // Appends the proxy-report line and the acceptance question to the given text, each
        // separated by line breaks, before showing it.
        String message = str + manualMessage;

        manualView.setText(message);
        manualView.setVisibility(View.VISIBLE);
    }

}
