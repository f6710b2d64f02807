/*
 * Bridges the app to the Google Fit APIs and to the app's own server for steps, blood pressure,
 * weight and body fat. buildClient connects one client and, once connected, subscribes to the
 * chosen data types, reporting each result to the listener by index: 0 steps, 1 heart rate, 2
 * weight, 3 body fat. The Fitness*Request methods read history over a time range from that
 * connected client. The calorie methods turn the stored profile and step counts into kilocalories.
 * The call* methods send a dto to the server, record the latest upload date and report back
 * through the same listener.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.dto.BpmDto;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.WeightDto;
import net.elrivex.mysos.listener.ActiveControllerListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONObject;

public class ActiveController {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "FitnessApi";
    /**
     * Created once by buildClient and kept across disconnect, so later connects reuse it.
     */
    private GoogleApiClient mClient;
    private Context mContext;
    /**
     * True when any required profile value is blank or sex is "0"; every calorie method then
     * returns 0 without reading mHeight or mWeight.
     */
    private boolean bBasicInfo;
    /**
     * Only set when bBasicInfo is false, and read only on paths that have already checked it.
     */
    private float mHeight;
    private float mWeight;

    /**
     * Assigned only in buildClient; the connection, subscribe and save callbacks all call it, so
     * buildClient must run with a listener before any call* method.
     */
    ActiveControllerListener mListener;

    /**
     * Builds a new controller on every call, so each caller gets its own client, listener and
     * profile snapshot read at construction.
     */
    public static ActiveController getInstance(Context context) {
        return new ActiveController(context);
    }

    private ActiveController(Context context) {
        this.mContext = context;
//        登録必須項目が1つでも未入力の場合TrueとするフラグBasicinfo
        bBasicInfo = PreferenceUtil.getSex(context).equals("0")||
                PreferenceUtil.getSex(context).equals("")||
                PreferenceUtil.getBirthDay(context).equals("")||
                PreferenceUtil.getHeight(context).equals("")||
                PreferenceUtil.getWeight(context).equals("");
        // Float.valueOf throws NumberFormatException on non-numeric text, so the stored height and
        // weight must be numbers once the blank check passes.
        if(!bBasicInfo){
            mHeight = Float.valueOf(PreferenceUtil.getHeight(mContext));
            mWeight = Float.valueOf(PreferenceUtil.getWeight(mContext));
        }
    }

    /**
     * The flags choose which types onConnected subscribes to; they are captured for the lifetime
     * of the client.
     */
    public void buildClient(final ActiveControllerListener listener,final boolean step,final boolean bpm,final boolean weight) {
        // Guarded so a second call does nothing: the first listener and flags stay in force even
        // if different ones are passed later.
        if (mClient == null) {
            mListener = listener;
            Log.i(TAG, "Connecting...");
            mClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.RECORDING_API)
                    .addScope(Fitness.SCOPE_BODY_READ)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ)
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    /****debug****/
                                    Log.d(TAG,"-------------------------ConnectionUpdate.onConnected()-------------------------");
                                    // The listener hears of the connection before any subscribe
                                    // result arrives.
                                    mListener.onConnected(bundle);
                                    if(step)
                                        subscribe(DataType.TYPE_STEP_COUNT_DELTA);
                                    // Heart rate has no recording subscription; subscribe reports
                                    // it as success straight away.
                                    if(bpm)
                                        subscribe(DataType.TYPE_HEART_RATE_BPM);
                                    // Weight and body fat are subscribed separately, so the
                                    // listener gets two results, indexes 2 and 3.
                                    if(weight){
                                        subscribe(DataType.TYPE_WEIGHT);
                                        subscribe(DataType.TYPE_BODY_FAT_PERCENTAGE);
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    /****debug****/
                                    Log.d(TAG,"-------------------------ConnectionUpdate.onSuspended()-------------------------");
                                    mListener.onConnectionSuspended(i);
                                    // Marks Google Fit as unusable in preferences until a later
                                    // subscribe succeeds and sets it back to true.
                                    PreferenceUtil.setGoogleFitState(mContext,false);
                                }
                            }
                    )
                    .addOnConnectionFailedListener(
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    /****debug****/
                                    Log.d(TAG, "-------------------------ConnectionUpdate.onConnectionFailed()-------------------------");
                                    Log.d(TAG, "result=" + result);
                                    Log.d(TAG, "code=" + result.getErrorCode());
                                    Log.d(TAG, "message=" + result.getErrorMessage());
                                    mListener.onConnectionFailed(result);
                                    // Same flag as on suspension, so a failed connect also reads
                                    // as Fit being off.
                                    PreferenceUtil.setGoogleFitState(mContext,false);
                                }
                            }
                    )
                    .build();
            // Connection is asynchronous; results arrive only through the callbacks above.
            mClient.connect();
        }
    }

    /**
     * Reconnects the existing client, which calls onConnected again and re-subscribes with the
     * flags from the first buildClient; it does nothing if buildClient was never called.
     */
    public void ReConnect(){
        if(mClient != null){
            mClient.connect();
        }
    }

    /**
     * Leaves mClient set, so buildClient will not rebuild afterwards; use ReConnect to connect
     * again.
     */
    public void disconnect(){
        if(mClient != null){
            mClient.disconnect();
        }
    }

    // Subscribe
    private void subscribe(final DataType dataType) {
        // Reports success with status 0 and index 1 without calling the Recording API.
        if(dataType.equals(DataType.TYPE_HEART_RATE_BPM)) {
            mListener.onSubscribeSuccess(0,1);
        }else {
            Fitness.RecordingApi.subscribe(mClient, dataType)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                // already subscribed
                                if (status.getStatusCode() == -5001) {
                                    Log.i(TAG, "Existing subscription for activity detected." + ":" + dataType.getName());
                                    PreferenceUtil.setGoogleFitState(mContext,true);
                                    // Index mapping: steps 0, weight 2, body fat 3, matching the
                                    // indexes callSetStep and callSetWeight pass to
                                    // onSaveComplete.
                                    if (dataType.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 0);
                                    } else if (dataType.equals(DataType.TYPE_WEIGHT)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 2);
                                    } else if (dataType.equals(DataType.TYPE_BODY_FAT_PERCENTAGE)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 3);
                                    }
                                } else {
                                    Log.i(TAG, "Successfully subscribed!" + ":" + dataType.getName());
                                    PreferenceUtil.setGoogleFitState(mContext,true);
                                    if (dataType.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 0);
                                    } else if (dataType.equals(DataType.TYPE_WEIGHT)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 2);
                                    } else if (dataType.equals(DataType.TYPE_BODY_FAT_PERCENTAGE)) {
                                        mListener.onSubscribeSuccess(status.getStatusCode(), 3);
                                    }
                                }
                            } else {
                                Log.i(TAG, "There was a problem subscribing." + ":" + dataType.getName());
                                // A single failed type clears the Fit state flag, even if other
                                // types subscribed successfully.
                                mListener.onSubscribeFailed();
                                PreferenceUtil.setGoogleFitState(mContext,false);
                            }
                        }
                    });
            }
    }

    /**
     * Removes only the step count subscription; the other types are left subscribed.
     */
    private void unsubscribe() {
        Fitness.RecordingApi.unsubscribe(mClient, DataType.TYPE_STEP_COUNT_DELTA)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.i(TAG, "Successfully unsubscribed for data type: " + DataType.TYPE_STEP_COUNT_DELTA);
                        } else {
                            // Subscription not removed
                            Log.i(TAG, "Failed to unsubscribe for data type: " + DataType.TYPE_STEP_COUNT_DELTA);
                        }
                    }
                });
    }

    /**
     * Sums step deltas into one bucket per day between start and end in epoch milliseconds. The
     * returned PendingResult must be awaited or given a callback, and the client must already be
     * connected.
     */
    public PendingResult<DataReadResult> FitnessStepRequest(long start, long end) {
//        歩数取得
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                //1 days
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        return  Fitness.HistoryApi.readData(mClient, readRequest);
    }

    /**
     * Same aggregation as FitnessStepRequest but with one bucket per hour, so a one-day range
     * yields up to 24 buckets.
     */
    public PendingResult<DataReadResult> FitnessHourlyStepRequest(long start, long end) {
//        歩数取得
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                //1 hours
                .bucketByTime(1, TimeUnit.HOURS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        return  Fitness.HistoryApi.readData(mClient, readRequest);
    }

    /**
     * Reads daily blood pressure summary aggregates, not the heart rate type subscribed in
     * subscribe.
     */
    public PendingResult<DataReadResult> FitnessBpmRequest(long start, long end){
//        血圧取得
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(HealthDataTypes.TYPE_BLOOD_PRESSURE
                        , HealthDataTypes.AGGREGATE_BLOOD_PRESSURE_SUMMARY
                )
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        return  Fitness.HistoryApi.readData(mClient, readRequest);
    }

    /**
     * Asks for raw weight points from read(), while still grouping them into daily buckets.
     */
    public PendingResult<DataReadResult> FitnessWeightRequest(long start, long end){
//        体重取得
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_WEIGHT)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        return   Fitness.HistoryApi.readData(mClient, readRequest);
    }

    /**
     * Raw body fat percentage points grouped per day, the same as FitnessWeightRequest.
     */
    public PendingResult<DataReadResult> FitnessFatRequest(long start, long end){
//        体脂肪取得
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_BODY_FAT_PERCENTAGE)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        return  Fitness.HistoryApi.readData(mClient, readRequest);
    }

    /**********************************************
     基礎代謝計算
     **********************************************/
    public double getBasicCalorie(Calendar nowDate) {

//        ユーザの性別・誕生日・身長・体重が1つでも登録されていない場合、return通す
        if(bBasicInfo)
            return 0;

        // Both dates become yyyyMMdd integers so that subtracting them and dividing by 10000 gives
        // full years. The last four digits borrow when the birthday has not yet come this year, so
        // a difference of 339999 gives 33 and 340000 gives 34.
        String calcDate = String.format("%4d%02d%02d", nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH) + 1, nowDate.get(Calendar.DATE));
        // Birth date is parsed with the "yyyy/MM/dd" pattern, so the stored birthday must use that
        // form.
        Calendar birthCd = Util.getCalendarDateFormat("yyyy/MM/dd", PreferenceUtil.getBirthDay(mContext));
        String birthDay = String.format("%4d%02d%02d", birthCd.get(Calendar.YEAR), birthCd.get(Calendar.MONTH) + 1, birthCd.get(Calendar.DATE));

        int age = (Integer.valueOf(calcDate) - Integer.valueOf(birthDay)) / 10000;

        double retCalorie = 0;

        // Only "1" takes the sex term once. Every other stored value doubles it. "0" and "" never
        // get here because bBasicInfo returns early.
        if (PreferenceUtil.getSex(mContext).equals("1")) {
            // The sex term is the only difference between the two branches.
            retCalorie = 0.0481 * mWeight + 0.1238 + 0.0234 * mHeight - 0.0138 * age - 0.5473 * 1;
        } else {
            retCalorie = 0.0481 * mWeight + 0.1238 + 0.0234 * mHeight - 0.0138 * age - 0.5473 * 2;
        }
        // Multiplying by 1000 and dividing by 4.186 converts the formula's megajoules into
        // kilocalories. For example, weight 60, height 170, age 30, sex "1" gives 6.0265, which
        // becomes about 1440 kcal.
        retCalorie = retCalorie * 1000 / 4.186;

        return retCalorie;
    }

    /**********************************************
     運動代謝計算
     移動運動代謝計算
     **********************************************/
    public int getStepCalorie(int steps, Calendar calendar, double basicCalorie){
        // Returns 0 for an incomplete profile, so callers cannot tell this from zero activity.
        if(bBasicInfo)
            return 0;

        double calculateCalorie = 0;
        double retCalorie = 0;

        //TODO 運動による消費カロリー（運動代謝） = (計算式) 歩行速度(km/h) x 0.016 x 3.0 x 体重(kg) x 1.05 (kcal)】
        double speed = steps / 100.0F * 0.016 * 3.0 * (double) mWeight;
        calculateCalorie = 1.05 * speed;

        //TODO 運動強度レベル　1.5（詳細:5.運動) ※計算式　１．５×基礎代謝（計算２．に記載）×（計算１．で算出した経過時間　÷３６００）)
        double exerciseIntensityLevel = 1.5; //1.0～1.5

        // 基礎代謝の15%を超えた分のみ加算
        double temp = 0;
        // With basicCalorie 1440 the threshold is 216, so 302.4 adds 86.4; anything below 216 adds
        // nothing.
        if (calculateCalorie >= basicCalorie * 0.15) {
            temp = calculateCalorie - basicCalorie * 0.15;
        }

        // Without a calendar the full hour counts; with one, only minutes and seconds count, so
        // the share runs from 0 to just under one hour.
        double progressTime = 60 * 60;
        if(calendar != null) {
            progressTime = (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);
        }
        // For example, at 30 minutes: 1440 × 1.5 × 1800/3600 = 1080, plus 86.4, gives 1166.4,
        // which the int cast truncates to 1166.
        retCalorie = basicCalorie * exerciseIntensityLevel * (progressTime / 3600) + temp;

        return (int) retCalorie;
    }

    /**********************************************
     総消費カロリー定義
     基礎代謝+運動代謝=消費カロリー
     ３）1日にかかる総消費カロリーA(↑１と２を合算)
     １．基礎代謝(計算３）と２．運動による消費カロリー（運動代謝）（計算４）を足したものをかかるトータルの消費カロリーとする
     **********************************************/
    public int getTotalCalorie(int steps, Calendar calendar, double basicCalorie){
        // Same step term and 15% threshold as getStepCalorie; only the time share differs.
        if(bBasicInfo)
            return 0;

        double calculateCalorie = 0;
        double retCalorie = 0;

        //TODO 運動による消費カロリー（運動代謝） = (計算式) 歩行速度(km/h) x 0.016 x 3.0 x 体重(kg) x 1.05 (kcal)】
        double speed = (steps / 100.0F) * 0.016 * 3.0 * (double) mWeight;
        calculateCalorie = 1.05 * speed;

        //TODO 運動強度レベル　1.5（詳細:5.運動) ※計算式　１．５×基礎代謝（計算２．に記載）×（計算１．で算出した経過時間　÷３６００）)
        double exerciseIntensityLevel = 1.5; //1.0～1.5

        // 基礎代謝の15%を超えた分のみ加算
        double temp = 0;
        if (calculateCalorie >= basicCalorie * 0.15) {
            temp = calculateCalorie - basicCalorie * 0.15;
        }
        // Without a calendar the whole day counts; otherwise the share is the time since midnight,
        // hours included.
        double progressTime = 24 * 60 * 60;
        if(calendar != null) {
            progressTime = (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);
        }
        // For example, at 12:00:00 the share is 43200/86400 = 0.5, so basicCalorie 1440 with 10000
        // steps at 60 kg gives 1080 + 86.4, returned as 1166.
        retCalorie = basicCalorie * exerciseIntensityLevel * ( progressTime / (24 * 60 * 60)) + temp;

        return (int) retCalorie;

    }

    //    API呼び出し(stepTx)
    public void callSetStep(final FitnessDto dto, Calendar calendar) {
        // Each call makes its own WebAPI, so listeners from separate calls do not overwrite each
        // other.
        final WebAPI webApi = new WebAPI(mContext);

        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject jsonObject) {
                // When CheckStatus fails, no listener method is called and no date is stored.
                if (webApi.CheckStatus(jsonObject)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The stored date is yesterday's date relative to the device clock, not a date
                    // taken from the dto.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, -1);//-1します
                    String date = sdf.format(cal.getTime());
                    PreferenceUtil.setUserLatestStepDate(mContext, date);
                    mListener.onSaveComplete(0);
                    Log.i(TAG,"callSetStep():onResponse");
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
                mListener.onSaveError();
                Log.i(TAG,"callSetStep():onError");

            }

            @Override
            public void onCancel(JSONObject jsonObject) {
                mListener.onSaveError();

            }

        };
        // When WebAPI calls refreshTokenListener, the same dto is sent again whatever errorYN
        // holds.
        webApi.refreshTokenListener = errorYN -> webApi.SetStep(dto);
        webApi.SetStep(dto);
    }

    //    API呼び出し(血圧計測)
    public void callSetBpMeasure(final BpmDto dto, Calendar calendar) {
        final WebAPI webApi = new WebAPI(mContext);

        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject jsonObject) {
                // Only a passing status records the date and reports completion with index 1.
                if (webApi.CheckStatus(jsonObject)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // calendar is read in this callback, so it must be non-null and should not be
                    // changed before the response arrives.
                    String date = sdf.format(calendar.getTime());
                    PreferenceUtil.setUserLatestBpmDate(mContext, date);
                    mListener.onSaveComplete(1);
                    Log.i(TAG,"callSetBpMeasure():onResponse");
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
                mListener.onSaveError();
                Log.i(TAG,"callSetBpMeasure():onError");

            }

            @Override
            public void onCancel(JSONObject jsonObject) {
                mListener.onSaveError();

            }
        };
        // Retries the same blood pressure dto once the token listener fires.
        webApi.refreshTokenListener = errorYN -> webApi.SetBPMeasure(dto);
        webApi.SetBPMeasure(dto);
    }

    //    API呼び出し(体重/体脂肪)
    public void callSetWeight(final WeightDto dto, Calendar calendar) {
        final WebAPI webApi = new WebAPI(mContext);

        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject jsonObject) {
                if (webApi.CheckStatus(jsonObject)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // As with blood pressure, the saved weight date comes from the passed
                    // calendar, formatted to the second.
                    String date = sdf.format(calendar.getTime());
                    PreferenceUtil.setUserLatestWeightDate(mContext, date);
                    // One upload covers both weight and body fat, so completion is reported for
                    // indexes 2 and 3.
                    mListener.onSaveComplete(2);
                    mListener.onSaveComplete(3);
                    Log.i(TAG,"callSetWeight():onResponse");
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
                mListener.onSaveError();
                Log.i(TAG,"callSetWeight():onError");
            }

            @Override
            public void onCancel(JSONObject jsonObject) {
                // A cancel is reported to the listener the same way as an error, but without
                // ShowError.
                mListener.onSaveError();

            }
        };
        // Re-sends the weight dto when the token listener fires, the same as the other upload
        // methods.
        webApi.refreshTokenListener = errorYN -> webApi.SetWeight(dto);
        webApi.SetWeight(dto);
    }
}
