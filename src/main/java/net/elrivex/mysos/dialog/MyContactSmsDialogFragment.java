/*
 * Shows a progress dialog while it gets the device location, then texts the emergency contact
 * number passed to getInstance and closes itself. onCreate starts location updates on the main
 * looper and arms a 30-second timeout. onLocationResult picks a location, falling back to
 * Common.getBestLocation when the result is null, and starts URL shortening. The shortening
 * callback hands the number and location to a private HandlerThread, which sends the SMS and
 * replies to the main-thread handler to show a toast and dismiss. The timeout and every error path
 * instead end in onSmsLocationFail on the host activity, and whichever message arrives first
 * decides the outcome.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.managers.MySosLocationManager;
import net.elrivex.mysos.network.util.NetWorkUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.TextUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;

/**
 * 緊急連絡先へのSMS送信ダイアログクラス
 */

public class MyContactSmsDialogFragment extends DialogFragment implements MySosLocationManager.OnLocationResultListener, NetWorkUtil.GetShortLinkCallback {

    /**
     * インターフェース
     */
    public interface MyContactSmsDialogFragmentCallback {
        /**
         * Called on the main thread when no location was obtained within 30 seconds or an error
         * occurred; it receives the number stored in the fragment arguments.
         */
        void onSmsLocationFail(String phoneNumber);
    }

    /**
     * キー
     */
    private static final String KEY_LOCATION = "KEY_LOCATION";
    /**
     * Used both for the fragment arguments and for the data of the SMS request sent to the
     * background thread.
     */
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    /**
     * Carries the toast text in the reply from BackgroundHandler to MainHandler.
     */
    private static final String KEY_TOAST_MESSAGE = "KEY_TOAST_MESSAGE";

    /**
     * メッセージ
     */
    private static final int MESSAGE_QUIT = 0;
    /**
     * Used in both directions: as the request to BackgroundHandler and as that handler's reply to
     * MainHandler.
     */
    private static final int MESSAGE_SMS = 1;
    /**
     * Sent after a 30-second delay from onCreate and at once by sendErrorMessage; MainHandler
     * treats both the same way, as a location failure.
     */
    private static final int MESSAGE_TIMEOUT = 2;

    /**
     * コールバック
     */
    private MyContactSmsDialogFragmentCallback callback;

    /**
     * ハンドラ
     */
    private BackgroundHandler backgroundHandler;
    /**
     * Created on the thread running onAttach, so it handles messages on the main looper, while
     * BackgroundHandler runs on its own HandlerThread.
     */
    private MainHandler mainHandler;

    /**
     * ロケーションマネージャ
     */
    private static MySosLocationManager mySosLocationManager;

    /**
     * Location
     */
    private Location location;

    /**
     * 緊急連絡先の電話番号
     */
    private String phoneNumber;

    /**
     * インスタンスを生成
     */
    public static MyContactSmsDialogFragment getInstance(String phoneNumber) {
        // The number is kept in the arguments so it survives fragment recreation; onLocationResult
        // and MainHandler read it back from there.
        MyContactSmsDialogFragment fragment = new MyContactSmsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onAttach
     *
     * @param activity
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // The host activity must implement the callback interface, otherwise attaching fails with
        // a ClassCastException that names it.
        try {
            // コールバックを取得
            callback = (MyContactSmsDialogFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + MyContactSmsDialogFragmentCallback.class.getName());
        }

        // ハンドラを生成
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        // A new HandlerThread is started on each attach and is stopped only by MESSAGE_QUIT from
        // onDetach.
        handlerThread.start();
        backgroundHandler = new BackgroundHandler(handlerThread.getLooper(), activity);
        mainHandler = new MainHandler(this);
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing callback makes a MESSAGE_TIMEOUT still queued on MainHandler do nothing after
        // detach, not even dismiss, instead of calling into the old activity.
        callback = null;

        // 終了要求
        backgroundHandler.sendEmptyMessage(MESSAGE_QUIT);
        // QUIT is queued behind any pending SMS request, so that request is still processed before
        // the looper stops.
        backgroundHandler = null;
        mainHandler = null;

        // 位置情報取得終了
        try {
            // mySosLocationManager is static, so this stops whichever manager any instance created
            // last.
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    /**
     * onCreateDialog
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the GettingLocation message is shown and no buttons are added; with
        // setCancelable(false) the dialog closes only through MainHandler.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.GettingLocation));
        return dialog;
    }

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // This relies on onAttach having already created mainHandler. The timeout is 1000 * 30 =
        // 30000 ms, and it stays queued even after success, where isFinished limits it to a second
        // dismiss.
        super.onCreate(savedInstanceState);
        // キャンセル無効
        setCancelable(false);
        // GPS情報の取得を開始
        startLocationUpdates();
        // タイムアウト設定
        mainHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 1000 * 30);
    }

    /**
     * onLocationResult
     *
     * @param locationResult
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        try {
            // Without an activity neither geocoding nor the fallback lookup can run, so failure is
            // signalled at once.
            if (getActivity() == null) {
                sendErrorMessage();
                return;
            }

            location = null;

            // A null result is treated as a failed update: updates stop and the last known
            // location from Common.getBestLocation is used, and if that is null too, failure is
            // signalled.
            if (locationResult == null) {
                if (mySosLocationManager != null) {
                    // 位置情報取得終了
                    mySosLocationManager.stopLocationUpdates();
                }
                // ベストプロバイダーから最終の位置情報を取得
                if ((location = Common.getBestLocation(getActivity())) == null) {
                    sendErrorMessage();
                    return;
                }
            } else {
                location = locationResult.getLastLocation();
            }

            // 取得結果をもとにUrlShortenerとSMS送信
            if (location != null && callback != null) {
                phoneNumber = getArguments().getString(KEY_PHONE_NUMBER);
                String text = Common.getGeocodingResult(getActivity(), location);
                if (text != null) {
                    // Shortening completes asynchronously, and getShortLinkCallbackDidEnd
                    // continues the flow.
                    NetWorkUtil.urlShortener(getActivity(), text, this);
                }
            }

        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
            sendErrorMessage();

        } finally {
            // Runs on every exit, including the early returns, so updates stop after the first
            // result.
            if (mySosLocationManager != null) {
                // 位置情報取得終了
                mySosLocationManager.stopLocationUpdates();
            }
        }
    }

    /**
     * エラーを送信
     */
    private void sendErrorMessage() {
        // mainHandler is null after onDetach, so errors after detaching are dropped.
        if (mainHandler != null) {
            // A zero delay sends the failure down the same MESSAGE_TIMEOUT path as the 30-second
            // timeout, ending in onSmsLocationFail.
            mainHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 0);
        }
    }

    /**
     * ShortLink取得イベント
     */
    @Override
    public void getShortLinkCallbackDidEnd() {
        // Either handler is null once onDetach has run, and the link result is then ignored.
        if (backgroundHandler == null || mainHandler == null) {
            return;
        }
        Message message = Message.obtain(backgroundHandler, MESSAGE_SMS);
        // replyTo lets the background thread post the toast text back to MainHandler on the main
        // thread.
        message.replyTo = new Messenger(mainHandler);

        Bundle bundle = new Bundle();
        bundle.putString(KEY_PHONE_NUMBER, phoneNumber);
        // phoneNumber and location are the values onLocationResult stored just before shortening
        // began.
        bundle.putParcelable(KEY_LOCATION, location);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * GPS情報の取得を開始
     */
    private void startLocationUpdates() {
        try {
            // The manager is created and started on the main looper whatever the calling thread,
            // and it reports to this fragment through onLocationResult.
            new Handler(Looper.getMainLooper()).post(() -> {
                mySosLocationManager = new MySosLocationManager(MyContactSmsDialogFragment.this);
                mySosLocationManager.startLocationUpdates();
            });
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        }
    }

    /**
     * バックグラウンドハンドラー
     */
    private static class BackgroundHandler extends Handler {

        /**
         * アクティビティ
         */
        private Activity activity;

        /**
         * コンストラクタ
         *
         * @param looper
         */
        BackgroundHandler(Looper looper, Activity activity) {
            super(looper);
            this.activity = activity;
        }

        /**
         * handleMessage
         *
         * @param message
         */
        @Override
        public void handleMessage(Message message) {

            // Drops everything still queued and stops the looper, ending the HandlerThread started
            // in onAttach.
            if (message.what == MESSAGE_QUIT) {
                // 終了
                removeCallbacksAndMessages(null);
                getLooper().quit();
                return;
            }

            // SMS送信
            if (message.what == MESSAGE_SMS) {
                try {
                    final Bundle data = message.getData();
                    Location location = data.getParcelable(KEY_LOCATION);
                    String body;
                    String toast;
                    // The address is looked up again on this thread; an empty result switches the
                    // SMS body to the GetNG text instead of the emergency text.
                    String text = Common.getGeocodingResult(activity, location);
                    ArrayList<String> arrNumbers = new ArrayList<>();

                    if (TextUtils.isEmpty(text)) {
                        // 住所取得失敗
                        body = activity.getString(R.string.GetNG);
                        toast = body;

                        // An SMS goes out only when a number is present, but the toast reply below
                        // is sent either way.
                        String phoneNumber = data.getString(KEY_PHONE_NUMBER);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            arrNumbers.add(phoneNumber);
                            Util.sendSmsMessage(activity, arrNumbers, body);
                        }

                    } else {
                        // 住所取得成功
                        body = activity.getString(R.string.SentSMS);
                        // The toast keeps the SentSMS text even though the SMS body is replaced
                        // below.
                        toast = body;
                        String phoneNumber = data.getString(KEY_PHONE_NUMBER);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            arrNumbers.add(phoneNumber);

                            // UrlShorten取得Wait
                            NetWorkUtil.waitStatus status = NetWorkUtil.urlShortenerWait();
                            // urlShortenerWait is called on the background thread, so any waiting
                            // it does keeps the UI thread free; status.anser is fed into the
                            // MY_CONTACT emergency text.
                            body = TextUtil.makeEmergencySmsText(
                                    activity.getApplicationContext(),
                                    status.anser,
                                    TextUtil.SEND_MSG_SW.MY_CONTACT);

                            Util.sendSmsMessage(activity, arrNumbers, body);
                        }
                    }

                    // メインハンドラへToastTextを送信
                    Message msg = Message.obtain();
                    // If an exception skips this reply, the pending 30-second timeout still closes
                    // the dialog through onSmsLocationFail.
                    msg.what = MESSAGE_SMS;
                    final Bundle messageData = new Bundle();
                    messageData.putString(KEY_TOAST_MESSAGE, toast);
                    msg.setData(messageData);
                    try {
                        message.replyTo.send(msg);
                    } catch (RemoteException e) {
                        LogEx.d("MySOS", Log.getStackTraceString(e));
                    }

                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * メインハンドラー
     */
    private static class MainHandler extends Handler {

        /**
         * フラグメント
         */
        private MyContactSmsDialogFragment fragment;

        /**
         * 終了済みフラグ
         */
        private boolean isFinished;

        /**
         * コンストラクタ
         */
        MainHandler(MyContactSmsDialogFragment fragment) {
            // Every message reads the callback and the arguments through this fragment reference.
            this.fragment = fragment;
        }

        /**
         * handleMessage
         */
        @Override
        public void handleMessage(Message msg) {
            // When callback is null, as after onDetach, the message is ignored entirely, including
            // dismissal.
            try {
                // 終了
                if (fragment.callback != null) {

                    // isFinished lets the first of MESSAGE_TIMEOUT or MESSAGE_SMS decide the
                    // outcome. For example, the timeout firing at 30 s after a toast was already
                    // shown only dismisses again.
                    if (msg.what == MESSAGE_TIMEOUT && !isFinished) {
                        // タイムアウト（GPS情報取得エラー）
                        isFinished = true;

                        // コールバック呼び出し
                        Bundle args = fragment.getArguments();
                        fragment.callback.onSmsLocationFail(args.getString(KEY_PHONE_NUMBER));

                    } else if (msg.what == MESSAGE_SMS && !isFinished) {
                        // SMS送信成功
                        isFinished = true;
                        String toast = msg.getData().getString(KEY_TOAST_MESSAGE);
                        if (toast != null && fragment.getActivity() != null) {
                            Toast.makeText(fragment.getActivity(), toast, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // ダイアログ閉じる
                    fragment.dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                LogEx.d("MySOS", Log.getStackTraceString(e));
            }
        }
    }
}
