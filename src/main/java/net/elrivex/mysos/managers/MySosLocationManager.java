/*
 * Wraps the fused location provider to request a single high-accuracy fix and hand the result to
 * an OnLocationResultListener. The manager is itself the LocationCallback registered with the
 * client, so onLocationResult forwards each result to the listener given in the constructor, and
 * stopLocationUpdates removes that same callback. Because no Looper is passed,
 * startLocationUpdates must be called on a thread that has one.
 */
package net.elrivex.mysos.managers;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.LogEx;

/**
 * <pre>
 * 位置情報管理クラス.
 *
 * ロケーション情報を取得する処理を管理するクラス。
 * Fused Location Provider APIを使用して位置情報を取得する。
 * 位置情報のパーミッションが許可されていない場合は取得を行わない。
 * </pre>
 */
public class MySosLocationManager extends LocationCallback{
    private static final String TAG = MySosLocationManager.class.getSimpleName();
    /** ロケーション機能更新処理のインテーバル.*/
    private static final long LOCATION_REQUEST_INTERVAL = 5 * 1000;
    private FusedLocationProviderClient fusedLocationProviderClient;

    /** 内部コールバックListener. */
    private OnLocationResultListener callBack;

    /**
     * 位置情報取得結果通知用Listener.
     */
    public interface OnLocationResultListener {    
        void onLocationResult(LocationResult locationRes);
    }

    /**
     * コンストラクタ.
     *
     * @param callBack　位置情報取得結果通知用Listener
     */
    public MySosLocationManager(OnLocationResultListener callBack) {
        this.callBack = callBack;
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MySosApplication.getInstance());
    }

    @Override
    public void onLocationResult(LocationResult locationRes) {
        super.onLocationResult(locationRes);
        // Runs on the Looper of the thread that called startLocationUpdates.
        callBack.onLocationResult(locationRes);
    }

    /**
     * 位置情報更新開始処理.
     */
    public void startLocationUpdates() {
        LogEx.d(TAG,"START startLocationUpdates()");
        // Returns early only on Android 6 and later when both fine and coarse permissions are
        // denied; either grant is enough to proceed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(MySosApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MySosApplication.getInstance(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // パーミッションがない場合の処理
            LogEx.w(TAG, MySosApplication.getInstance().getString(R.string.PleasON));
            return;
        }

        LocationRequest request = new LocationRequest();
        request.setInterval(LOCATION_REQUEST_INTERVAL);
        // The request ends after the first fix, so the 5-second interval only governs how soon
        // that fix is sought.
        request.setNumUpdates(1);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Looper指定なし（呼び出し元スレッドのLooperを使用）
        fusedLocationProviderClient.requestLocationUpdates(request, this, null);
        LogEx.d(TAG,"END startLocationUpdates()");
    }

    /**
     * 位置情報更新停止処理.
     */
    public void stopLocationUpdates() {
        LogEx.d(TAG,"START stopLocationUpdates()");
        // Removes this callback from the client, ending the request even if no fix has arrived
        // yet.
        fusedLocationProviderClient.removeLocationUpdates(this);
        LogEx.d(TAG,"END stopLocationUpdates()");
    }
}
