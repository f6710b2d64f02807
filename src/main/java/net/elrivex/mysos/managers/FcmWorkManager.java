/*
 * Background worker that takes a push message's data, gets one location fix, and checks whether
 * the device is within the message's distance of its coordinates. If so it records the rescue and,
 * when the message is recent, shows an alert dialog. setParam must run before the work executes:
 * it stores the context and a case-insensitive copy of the data in static fields that doWork and
 * the location callback read later. doWork posts a MySosLocationManager request to the main thread
 * and reports success at once, so the distance check runs later in onLocationResult, after the
 * worker has finished. Each run stops any earlier location request before replacing it.
 */
package net.elrivex.mysos.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.activity.GcmDialogActivity;
import net.elrivex.mysos.activity.GcmDialogActivityEx;
import net.elrivex.mysos.dialog.CallDialogActivity;
import net.elrivex.mysos.util.ActivityDspInf;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

/**
 * <pre>
 * FcmWorkManager.
 *
 * FCMのペイロードによる変動処理にてGPS機能によるロケーション情報を取得させ、
 * 配布タイムスタンプ・ロケーション情報以内の判定行う処理を行う。
 *
 * ※ロケーションチェック機能（配布タイムスタンプ + ロケーション情報圏内かのチェック）
 *  FCMペイロードログの取得し、ロケーション情報と現在のGPS機能の
 *  ロケーション情報から圏内と判断できたらFCMイベント処理（Activity）を発動させる。
 * </pre>
 */
public class FcmWorkManager extends Worker implements MySosLocationManager.OnLocationResultListener {
    private static final String TAG = FcmWorkManager.class.getSimpleName();
    /**
     * Static, so data set before WorkManager builds the worker reaches it; each setParam
     * overwrites it for all pending work.
     */
    private static Map<String, String> dataMap;
    private static Context context;
    private static MySosLocationManager mySosLocationManager;

    public FcmWorkManager(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void setParam(Context _context, Map<String, String> _dataMap){
        LogEx.d(TAG,"START setParam()");
        try {
            context = _context;
            // A null or empty map leaves the previous dataMap in place, so the next doWork may
            // reuse older data.
            if (_dataMap != null && _dataMap.size() > 0){
                // Case-insensitive keys let later lookups such as "latitude" find "Latitude" as
                // well.
                dataMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                dataMap.putAll(_dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LogEx.d(TAG,"END setParam()");
        }
    }

    @Override
    public Result doWork() {
        LogEx.d(TAG,"START doWork()");
        try {
            //位置情報更新、及び距離判定
            if (dataMap == null || dataMap.size() <= 0)
                return Result.failure();
            else {
                // Success means only that the request was posted, not that a fix arrived or a
                // dialog was shown.
                startLocationUpdates(dataMap);
                return Result.success();
            }
        }catch (Exception e){
            e.printStackTrace();
            return Result.failure();
        }finally {
            LogEx.d(TAG,"END doWork()");
        }
    }

    //位置情報更新処理
    private void startLocationUpdates(Map<String, String> _dataMap){
        try {
            // requestLocationUpdates is given a null Looper, so it must be called on a thread that
            // has one; the worker thread has none, so it is posted to main. The previous manager
            // is stopped there too, before the new one replaces it.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                LogEx.d(TAG,"START startLocationUpdates()");
                dataMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                dataMap.putAll(_dataMap);
                if (mySosLocationManager != null) {
                    mySosLocationManager.stopLocationUpdates();
                }
                // This worker becomes the callback, so onLocationResult later runs on the main
                // looper.
                mySosLocationManager = new MySosLocationManager(this);
                // 位置情報更新開始
                mySosLocationManager.startLocationUpdates();
            });
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        } finally {
            LogEx.d(TAG,"END startLocationUpdates()");
        }
    }
    @Override
    public void onLocationResult(LocationResult locationRes) {
        LogEx.d(TAG,"START onLocationResult()");
        Location location;
        try {
            // For a null result, updates stop and the best known location from Common is used
            // instead. If that is also null the method returns, and the finally block still stops
            // updates.
            if (locationRes == null) {
                if (mySosLocationManager != null) {
                    mySosLocationManager.stopLocationUpdates();
                }
                location = Common.getBestLocation(context);
                LogEx.d(TAG, "location(LastLocation): " + location);
                if(location == null) {
                    return;
                }
            } else {
                location = locationRes.getLastLocation();
                LogEx.d(TAG, "location: " + location);
            }

            //座標距離確認
            try {
                ActivityDspInf dspInf = new ActivityDspInf();
                LogEx.d("連絡受付", "dspInf = "+dspInf + "dsp=" + dspInf.get());
                // dspInf.get() chooses which of the two dialog activities receives the intent.
                Class activity = GcmDialogActivity.class;
                if (dspInf.get()) {
                    activity = GcmDialogActivityEx.class;
                }

                if (dataMap != null) {
                    //配信時のlatitude/longitude取得
                    Double dllatitude = Double.valueOf(dataMap.get("latitude"));
                    Double dllongitude = Double.valueOf(dataMap.get("longitude"));
                    LogEx.d(TAG,"latitude: " + dllatitude + " , longitude: " + dllongitude);
                    //現在地とlatitude/longitude間の距離計測
                    float dis[] = new float[1];
                    // distanceBetween writes metres into dis[0]. With distance "500", a fix 420 m
                    // away passes the strict comparison below, while one exactly 500 m away does
                    // not.
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), dllatitude, dllongitude,dis);
                    //配信時指定距離と比較
                    Long distance  = Long.valueOf(dataMap.get("distance"));
                    //現在地が配信範囲内であるかの確認
                    if (dis[0] < distance) {
                        String ecode = dataMap.get("ecode");
                        String nickname = dataMap.get("message");
                        // A non-numeric or missing call id becomes 0.
                        long emergencyCallId = Util.isNumeric(dataMap.get("emergencycallid"))? Long.parseLong(dataMap.get("emergencycallid")) : 0;
                        // The registration time arrives in seconds and is scaled to milliseconds;
                        // the 1000L keeps the product in long arithmetic.
                        long dateregisteredut = Long.parseLong(dataMap.get("dateregistered_ut")) * 1000L;
                        String locationSendservice = dataMap.get("manualcall");
                        MySosApplication mysosApp = MySosApplication.getInstance();
                        // The rescue is stored before the time check, so an alert too old for the
                        // dialog is still recorded; the insert result travels with the intent as
                        // the redirect flag.
                        boolean redirect = mysosApp.getMySosDb().insertRescue(ecode, dllatitude, dllongitude,dateregisteredut, nickname, emergencyCallId, locationSendservice, "0");
                        String locationName = dataMap.get("location");
                        //登録日時から１１分以内であればダイアログ表示発動。それ以上は放置。
                        Calendar calDest = Calendar.getInstance();
                        Date now = calDest.getTime();
                        // Example: dateregistered_ut "1000" gives 1,000,000 ms, and adding 11
                        // minutes (660,000 ms) gives 1,660,000 ms, so the dialog appears only if
                        // now is earlier than that.
                        calDest.setTimeInMillis(dateregisteredut);//基準日を登録日時にする
                        calDest.add(Calendar.MINUTE, +11);          //１１分加算
                        if(now.before(calDest.getTime())) {
                            //ダイアログ表示
                            Intent dlgIntent = new Intent(mysosApp, activity);
                            dlgIntent.putExtra("INTENT_KEY_TYPE", "2");
                            dlgIntent.putExtra("INTENT_KEY_ECODE", ecode);
                            dlgIntent.putExtra("INTENT_KEY_MESSAGE", nickname);
                            dlgIntent.putExtra("INTENT_KEY_MANUAL_CALL", locationSendservice);
                            dlgIntent.putExtra("INTENT_KEY_LOCATION", locationName);
                            dlgIntent.putExtra("INTENT_KEY_EMERGENCY_CALLID", emergencyCallId);
                            dlgIntent.putExtra("INTENT_KEY_REDIRECT", redirect);
                            // Activityのコンテキスト以外から呼び出すために
                            // Intent.FLAG_ACTIVITY_NEW_TASKのオプションが必要
                            dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            CallDialogActivity callDialogActivity = new CallDialogActivity(mysosApp);
                            // manualcall "1" passes true to showDialogActivity; any other value
                            // passes false.
                            if(locationSendservice.equals("1")) {
                                callDialogActivity.showDialogActivity(dlgIntent, true);
                            } else {
                                callDialogActivity.showDialogActivity(dlgIntent, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.d("MySOS", Log.getStackTraceString(e));
            }
            if (dataMap != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        } finally {
            // Stops updates on every exit path, including the early return when no location is
            // available.
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
            LogEx.d(TAG,"END onLocationResult()");
        }
    }
}
