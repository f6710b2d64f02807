package net.elrivex.mysos.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.managers.MySosLocationManager;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * 救助者位置送信: while SOS receiving is on (Common.updateRescuerGeoPointService starts and stops
 * it), takes a location fix at the chosen interval and sends it to the server
 * (WebAPI.RescuerGeoPoint), so that SOS calls nearby reach this phone.
 */
public class RescuerGeoPointService extends Service implements MySosLocationManager.OnLocationResultListener {

    private static final String TAG = "RescuerGeoPointService";

    /**
     * Sending intervals, minutes. PreferenceUtil.getGpsInterval is an index into it: the first
     * half are the usual intervals, the second half (same position plus half) the frequent ones
     * chosen with the setting's switch on.
     */
    public static final int[] INTERVAL_PRESET = {10, 30, 60, 1, 3, 5};

    private Handler handler;
    private MySosLocationManager locationManager;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!Common.getPrefBoolean(Common.KEY_SOS_SETTING_PREFERENCE_NAME, Common.KEY_SOS_SETTING_RECEIVE_SOS,
                    getApplicationContext(), false)) {
                stopSelf();
                return;
            }
            if (Common.isAccessFineLocation(getApplicationContext()) && Common.isLocationEnabled(getApplicationContext())) {
                locationManager.startLocationUpdates();
            }
            handler.postDelayed(this, intervalMillis());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        locationManager = new MySosLocationManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start (setting changed) sends now and restarts the interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_STICKY;
    }

    /** A fix arrived: it is kept as the latest location and sent. */
    @Override
    public void onLocationResult(LocationResult locationRes) {
        locationManager.stopLocationUpdates();
        Location location = locationRes == null ? null : locationRes.getLastLocation();
        if (location == null) {
            return;
        }
        Common.saveLatestLocation(location, getApplicationContext());
        send(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    private void send(final String lat, final String lng) {
        final WebAPI webAPI = new WebAPI(getApplicationContext());
        webAPI.refreshTokenListener = code -> webAPI.RescuerGeoPoint(lat, lng);
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiName, JSONObject jsonobj) {
                LogEx.d(TAG, "sent " + lat + "," + lng + ": " + jsonobj);
            }

            @Override
            public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
                LogEx.d(TAG, "not sent: " + (errorResponse == null ? "no response" : errorResponse.getMessage()));
            }

            @Override
            public void onCancel(JSONObject jsonobj) {
                LogEx.d(TAG, "cancelled: " + jsonobj);
            }
        };
        webAPI.RescuerGeoPoint(lat, lng);
    }

    private long intervalMillis() {
        int index = Math.max(0, Math.min(INTERVAL_PRESET.length - 1, PreferenceUtil.getGpsInterval(getApplicationContext())));
        return INTERVAL_PRESET[index] * 60_000L;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        locationManager.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }
}
