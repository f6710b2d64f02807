package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.SmsData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.network.util.NetWorkUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.TextUtil;

/**
 * 緊急通報中ダイアログ. It sends the SOS (WebAPI.EmergencyCall) from the position it is given;
 * without one it asks the host for a fix (onRequestLocation), waits for updateLocation and gives
 * up after LOCATION_TIMEOUT (onTimeout). The outcome goes to the listener with the caller's
 * bundle: onFinish with the text to show, onFail, or onBlockUser for a blocked account (ERR00005).
 * A position that arrives here is added to the bundle under KEY_LATITUDE / KEY_LONGITUDE, so a
 * retry sends it again. On success the bundle may carry "key_sms_send": the SMS for the contacts
 * marked for automatic SMS, with a short map link of the position.
 */
public class EmergencyCallDialogFragment extends DialogFragment {

    private static final String TAG = EmergencyCallDialogFragment.class.getSimpleName();

    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    private static final String KEY_PRINCIPAL = "KEY_PRINCIPAL";
    private static final String KEY_USER_STATUS = "KEY_USER_STATUS";
    private static final String KEY_ADDRESS = "KEY_ADDRESS";
    private static final String KEY_SMS_SEND = "key_sms_send";
    /** 利用停止ユーザーのエラーコード */
    private static final String CODE_BLOCK_USER = "ERR00005";
    /** 位置情報待ちのタイムアウト (ms) */
    private static final long LOCATION_TIMEOUT = 30 * 1000;
    /** 短縮URL待ちのタイムアウト (ms), past NetWorkUtil's own 10 s */
    private static final long SHORT_LINK_TIMEOUT = 11 * 1000;

    /**
     * 呼び出し元で実装するリスナ
     */
    public interface EmergencyCallDialogFragmentListener {
        void onTimeout(boolean isGpsIssue, Bundle args);
        void onFinish(String message, Bundle result);
        void onFail(Bundle args);
        void onRequestLocation(String provider);
        void onBlockUser();
    }

    private EmergencyCallDialogFragmentListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onLocationTimeout;
    private boolean waitingLocation;
    private boolean gpsEnabled;
    private boolean started;

    /**
     * @param latitude   送信する緯度 (null: 端末から取得する)
     * @param longitude  送信する経度
     * @param principal  救助が必要な人 (EmergencyConfirmWithMapFragment.PRINCIPALS)
     * @param userStatus ユーザーステータス
     * @param address    住所 (null可)
     * @param args       結果と共に返す値
     */
    public static EmergencyCallDialogFragment getInstance(Double latitude, Double longitude, String principal, String userStatus,
                                                          String address, Bundle args, EmergencyCallDialogFragmentListener listener) {
        EmergencyCallDialogFragment fragment = new EmergencyCallDialogFragment();
        Bundle arguments = new Bundle();
        if (latitude != null && longitude != null) {
            arguments.putDouble(KEY_LATITUDE, latitude);
            arguments.putDouble(KEY_LONGITUDE, longitude);
        }
        arguments.putString(KEY_PRINCIPAL, principal);
        arguments.putString(KEY_USER_STATUS, userStatus);
        arguments.putString(KEY_ADDRESS, address);
        arguments.putBundle(ConfirmDialogFragment.KEY_RESULT, new Bundle(args));
        fragment.setArguments(arguments);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // A copy re-created by the system does not send again; it closes in onStart.
        if (savedInstanceState == null) {
            started = true;
            if (requireArguments().containsKey(KEY_LATITUDE)) {
                send();
            } else {
                requestLocation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setTitle(R.string.EmergencyCallTitle);
        dialog.setMessage(getString(waitingLocation ? R.string.GettingLocation : R.string.Common_ProcessingData));
        return dialog;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }

    /**
     * 端末の位置情報を受け取る. Only the first fix while waiting is used.
     */
    public void updateLocation(Location location) {
        if (!waitingLocation || location == null) return;
        waitingLocation = false;
        handler.removeCallbacks(timeout);
        Bundle args = requireArguments();
        args.putDouble(KEY_LATITUDE, location.getLatitude());
        args.putDouble(KEY_LONGITUDE, location.getLongitude());
        result().putDouble(KEY_LATITUDE, location.getLatitude());
        result().putDouble(KEY_LONGITUDE, location.getLongitude());
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(getString(R.string.Common_ProcessingData));
        }
        send();
    }

    private void requestLocation() {
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        waitingLocation = true;
        if (!gpsEnabled && !networkEnabled) {
            // Location is off altogether: no fix can come, so the timeout is reported at once.
            handler.post(timeout);
            return;
        }
        handler.postDelayed(timeout, LOCATION_TIMEOUT);
        EmergencyCallDialogFragmentListener l = listener();
        if (l != null) l.onRequestLocation(gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
    }

    private void onLocationTimeout() {
        if (!waitingLocation) return;
        waitingLocation = false;
        EmergencyCallDialogFragmentListener l = close();
        if (l != null) l.onTimeout(!gpsEnabled, result());
    }

    private void send() {
        Bundle args = requireArguments();
        String address = args.getString(KEY_ADDRESS);
        final Activity activity = requireActivity();
        final WebAPI webApi = new WebAPI(activity);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                EmergencyCallDialogFragmentListener l = close();
                if (l == null) return;
                try {
                    if (webApi.checkStatusCode(response)) {
                        // "recipients" is the number of group members the SOS reached.
                        int message = response.optInt("recipients", 0) > 0 ? R.string.EmergencySent : R.string.EmergencySentNoSOSRecipients;
                        finish(l, activity, MySosApplication.getInstance().getString(message));
                    } else if (CODE_BLOCK_USER.equals(webApi.GetCode(response))) {
                        l.onBlockUser();
                    } else {
                        l.onFail(result());
                    }
                } catch (Exception e) {
                    LogEx.d(TAG, Log.getStackTraceString(e));
                    l.onFail(result());
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                EmergencyCallDialogFragmentListener l = close();
                if (l != null) l.onFail(result());
            }

            @Override
            public void onCancel(JSONObject response) {
                EmergencyCallDialogFragmentListener l = close();
                if (l != null) l.onFail(result());
            }
        };
        webApi.EmergencyCall(String.valueOf(args.getDouble(KEY_LATITUDE)), String.valueOf(args.getDouble(KEY_LONGITUDE)),
                address != null ? address : "", args.getString(KEY_USER_STATUS), args.getString(KEY_PRINCIPAL));
    }

    /**
     * Reports the SOS sent. With contacts marked for automatic SMS, the result carries their SMS, whose
     * text holds a short map link of the position sent (NetWorkUtil, Firebase Dynamic Links), or the
     * position itself when no link has come within SHORT_LINK_TIMEOUT; none when the text would be too
     * long.
     */
    private void finish(final EmergencyCallDialogFragmentListener l, Activity activity, final String message) {
        final Bundle result = result();
        final ArrayList<String> phoneList = autoSmsPhones();
        if (phoneList.isEmpty()) {
            l.onFinish(message, result);
            return;
        }
        Bundle args = requireArguments();
        final String position = String.format(Locale.US, "%.5f,%.5f", args.getDouble(KEY_LATITUDE), args.getDouble(KEY_LONGITUDE));
        final boolean[] reported = {false};
        final Runnable report = () -> {
            if (reported[0]) return;
            reported[0] = true;
            // Returns at once here: the link has come, or its time is up.
            String link = NetWorkUtil.urlShortenerWait().anser;
            String text = TextUtil.makeEmergencySmsText(MySosApplication.getInstance(), link.isEmpty() ? position : link, TextUtil.SEND_MSG_SW.EMERGENCY);
            if (!text.isEmpty()) result.putSerializable(KEY_SMS_SEND, new SmsData(phoneList, text));
            l.onFinish(message, result);
        };
        handler.postDelayed(report, SHORT_LINK_TIMEOUT);
        NetWorkUtil.urlShortener(activity, position, () -> {
            handler.removeCallbacks(report);
            report.run();
        });
    }

    /** The phone numbers of the contacts marked for automatic SMS. */
    private static ArrayList<String> autoSmsPhones() {
        Context context = MySosApplication.getInstance();
        MySosDb mySosDb = MySosApplication.getInstance().getMySosDb();
        ArrayList<String> phoneList = new ArrayList<>();
        Cursor cursor = mySosDb.getContactCursor();
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("checked")) == 1) {
                    phoneList.addAll(mySosDb.getContactPhoneData(context, cursor.getLong(cursor.getColumnIndex("contactid"))));
                }
            }
        } finally {
            cursor.close();
        }
        return phoneList;
    }

    /**
     * Closes the dialog and returns the listener to report to: the one given to getInstance, else
     * the host activity.
     */
    private EmergencyCallDialogFragmentListener close() {
        EmergencyCallDialogFragmentListener l = listener();
        handler.removeCallbacks(timeout);
        if (isAdded()) dismissAllowingStateLoss();
        return l;
    }

    private EmergencyCallDialogFragmentListener listener() {
        return listener != null ? listener : ConfirmDialogFragment.callback(this, EmergencyCallDialogFragmentListener.class);
    }

    private Bundle result() {
        return requireArguments().getBundle(ConfirmDialogFragment.KEY_RESULT);
    }
}
