/*
 * Reads step counts through ActiveController, sums them per day, and hands daily steps and
 * calories to ActiveController.callSetStep. ActiveInit stores the context and the current time and
 * sets the basic calorie value. googleFitInit then picks the start date and builds the client.
 * After a successful subscribe, saveDayStep requests the range, and its callback passes each data
 * set to dumpDataStep. That method fills the parallel lists stepValue and stepDate, and it calls
 * resultSaveStep once the counter compStep drops to zero.
 */
package net.elrivex.mysos.usecase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.FitnessItemDto;
import net.elrivex.mysos.listener.ActiveControllerListener;
import net.elrivex.mysos.util.ActiveController;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * 自動歩数計測用クラス
 * <br/>
 */
public class GetAutoStepCountUseCase implements ActiveControllerListener {

    private static final String TAG = "FitnessApi";

    private Context mContext;
    private ActiveController mController;
    /**
     * Start date of the range that is read.
     */
    private Calendar mUpdateStep;
    /**
     * The time captured at ActiveInit; it is the end of the range and is also passed to
     * callSetStep.
     */
    private Calendar mCalendar;
    /**
     * The basic calorie value for mCalendar; every day's calorie figure uses it.
     */
    private double mBasic;

    // 歩数データ集計用
    private ArrayList<Integer> stepValue = null;
    /**
     * Parallel to stepValue: entry k holds the yyyy-MM-dd end date of the step value at the same
     * index.
     */
    private ArrayList<String> stepDate = null;
    /**
     * Number of data sets still to be processed before the save runs.
     */
    private int compStep = 0;

    public GetAutoStepCountUseCase() {}

    /**
     * GoogleFit初期化
     * @param context
     */
    public void ActiveInit(Context context) {
        mContext = context;
        PreferenceUtil.setGoogleFitRead(mContext, true);
        mCalendar = Calendar.getInstance();
        mController = ActiveController.getInstance(mContext);
        mBasic = mController.getBasicCalorie(mCalendar);
        googleFitInit();
    }

    /**
     * GoogleFit初期化
     */
    private void googleFitInit() {

        String user_latest_step_date = PreferenceUtil.getUserLatestStepDate(mContext);
        Calendar day = Calendar.getInstance();
        // `day` is one month before now.
        day.add(Calendar.MONTH, -1);
        if (user_latest_step_date.equals("")) {
            // 初回登録時
            mUpdateStep = day;
        } else {
            Calendar user_latest_step_calendar = Util.getCalendarDateFormat("yyyy-MM-dd", user_latest_step_date.replace("/", "-"));
            mUpdateStep = user_latest_step_calendar;
            // The start becomes the earlier of the saved date and one month ago; a saved date of
            // yesterday gives one month ago, and a saved date two months ago stays as it is.
            if (mUpdateStep.compareTo(day) > 0) {
                mUpdateStep = day;
            }
        }

        mController.buildClient(this, true, false, false);
    }

    /**
     * 日別歩数保存
     *
     * @param startCal 日付 開始
     * @param endCal   日付 終了
     */
    private void saveDayStep(Calendar startCal, Calendar endCal) {
        // 開始日が終了日より後の場合は早期リターン
        if (startCal.compareTo(endCal) > 0) {
            // An empty range leaves the lists and counter from any earlier call unchanged and
            // requests nothing.
            return;
        }

        compStep = 0;
        stepValue = new ArrayList<>();
        stepDate = new ArrayList<>();

        //　集計対象期間
        //　開始日
        Calendar startTime = new GregorianCalendar(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 0, 0, 0);
        long startTimeMillis = startTime.getTimeInMillis();
        // 終了日
        long endTimeMillis = 0;
        // The same calendar is reused for the end, set to 23:59:59 on the end day, so whole days
        // are covered from 00:00:00 on the start day.
        startTime.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE), 23, 59, 59);
        endTimeMillis = startTime.getTimeInMillis();

        mController.FitnessStepRequest(startTimeMillis, endTimeMillis)
                .setResultCallback(new ResultCallback<DataReadResult>() {
                    @Override
                    public void onResult(DataReadResult dataReadResult) {
                        Log.i(TAG, "status" + dataReadResult.getStatus().toString());

                        if (dataReadResult.getBuckets().size() > 0) {
                            // In the bucket path the counter starts at the bucket count. In the
                            // data-set path it stays 0, so the first dumpDataStep call triggers
                            // the save. If neither holds data, nothing is saved.
                            compStep = dataReadResult.getBuckets().size();
                            Log.i(TAG, "bukets(" + compStep + ")");
                            for (Bucket bucket : dataReadResult.getBuckets()) {
                                List<DataSet> dataSets = bucket.getDataSets();
                                for (DataSet dataSet : dataSets) {
                                    dumpDataStep(dataSet);
                                }
                            }
                        } else if (dataReadResult.getDataSets().size() > 0) {
                            Log.i(TAG, "dataSets");
                            for (DataSet dataSet : dataReadResult.getDataSets()) {
                                dumpDataStep(dataSet);
                            }
                        }
                    }
                });
    }

    /**
     * 歩数データ集計
     *
     * @param dataSet
     */
    private void dumpDataStep(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
                // Each field of each data point adds one value and one date, and the date comes
                // from the point's end time.
                stepValue.add(dp.getValue(field).asInt());
                stepDate.add(dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            }
        }

        // 全週必要分集計完了したら同時保存
        if (--compStep <= 0) {
            resultSaveStep();
        }
    }

    /**
     * 日別歩数集計結果保存
     */
    private void resultSaveStep() {

        // 歩数データ保存
        if ((stepDate != null) && (stepDate.size() > 0)) {
            // 日付毎に歩数集計
            ArrayList<FitnessItemDto> items = new ArrayList<FitnessItemDto>();
            // Consecutive entries with the same date are summed into a run; for example, dates
            // [1st, 1st, 2nd] with values [100, 50, 30] give the items 1st=150 and 2nd=30.
            Calendar base = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(0));
            int step = stepValue.get(0);
            for (int idx = 1; idx < stepDate.size(); idx++) {
                Calendar date = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(idx));
                // 同じ日付であれば歩数加算
                if ((base.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                        (base.get(Calendar.MONTH) == date.get(Calendar.MONTH)) &&
                        (base.get(Calendar.DATE) == date.get(Calendar.DATE))) {
                    step += stepValue.get(idx);
                } else {
                    FitnessItemDto item = new FitnessItemDto();
                    item.setStep(String.valueOf(step));
                    item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
                    // The run that just ended belongs to the previous entry's date, which is idx −
                    // 1.
                    item.setDate(stepDate.get(idx - 1));
                    items.add(item);

                    base = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(idx));
                    step = stepValue.get(idx);
                }
            }
            // 残りを終端保存
            FitnessItemDto item = new FitnessItemDto();
            item.setStep(String.valueOf(step));
            item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
            item.setDate(stepDate.get(stepDate.size() - 1));
            items.add(item);

            // データ保存
            FitnessDto item_list = new FitnessDto();
            item_list.setSteps(items);

            mController.callSetStep(item_list, mCalendar);
        }

        Log.d(TAG, "THREAD_FINISH");

    }

    /**
     * コールバックメソッド
     *
     * @param resultCode
     */

    @Override
    public void onSubscribeSuccess(int requestCode, int resultCode) {
        Log.i(TAG, "onSubscribeSuccess:" + resultCode);
        // A successful subscribe starts the read from mUpdateStep to the time captured at
        // ActiveInit.
        saveDayStep(mUpdateStep, mCalendar);
    }

    /**
     * コールバックメソッド
     */

    @Override
    public void onSubscribeFailed() {
    }

    @Override
    public void onConnected(final Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(final int i) {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    @Override
    public void onSaveComplete(final int saveCount) {
    }

    @Override
    public void onSaveError() {
    }
}
