/*
 * Shows a ranking web page in an embedded WebFragment and, unless the stored step type is "2",
 * copies recent daily step counts from Google Fit to the server. onCreate loads the page, then
 * either starts Fit setup directly or first asks for the activity-recognition permission.
 * googleFitInit picks the first day to read and builds the ActiveController client, whose listener
 * callbacks drive the rest. onConnected shows a wait dialog, and onSubscribeSuccess starts the Fit
 * read in saveDayStep. The read result flows through dumpDataStep into resultSaveStep, which sums
 * steps per day and hands them to callSetStep. mCalendar stays null when the sync is skipped, and
 * that also turns off the history links.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.FitnessItemDto;
import net.elrivex.mysos.fragment.WebFragment;
import net.elrivex.mysos.listener.ActiveControllerListener;
import net.elrivex.mysos.util.ActiveController;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

public class ActiveRankingActivity extends AppCompatActivity
        implements View.OnClickListener, WebFragment.ResponseListener, ActiveControllerListener {
    private static final String TAG = "FitnessApi";
    /**
     * The first %s takes the base_uri string resource and the second takes the tenant code, so the
     * page path and tenant query are appended to the base URI.
     */
    private static final String URL_RANKINGPAGE_FORMAT = "%smind/ranking/index.aspx?tenantcode=%s";

    // 歩数取得パーミッション要求時のリクエストコード
    private static final int PERMISSION_REQUEST_CODE_GOOGLE_FIT = 0;
    private TextView tvDate;

    /**
     * First day of the Fit read; googleFitInit never leaves it later than one month before now.
     */
    private Calendar mUpdateStep;
    /**
     * Creation time of the screen: the last day of the Fit read, the day for the basic calorie,
     * and the value handed to the history screens; null when the step type is "2".
     */
    private Calendar mCalendar;
    /**
     * Basic calorie for mCalendar, fed into every per-day calorie total in resultSaveStep.
     */
    private double mBasic;

    /**
     * stepValue and stepDate are parallel lists: each index holds one field value and the
     * yyyy-MM-dd end date of the same data point.
     */
    private ArrayList<Integer> stepValue;
    private ArrayList<String> stepDate;
    /**
     * Counts the buckets left to process; dumpDataStep decrements it, and reaching zero or below
     * triggers the save.
     */
    private int compStep = 0;
    /**
     * Non-null only while the wait dialog is showing, which lets showWait and hideWait run more
     * than once without harm.
     */
    private ProgressDialog bWait;

    private ActiveController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_ranking);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        ImageButton btnBack = (ImageButton) findViewById(R.id.img_back);

        tvDate = (TextView) findViewById(R.id.active_date_text);

        // 見出し文字
        tvTitle.setText(R.string.Top_Ranking);
        btnBack.setOnClickListener(this);

        // 共通のフラグメントどこでも呼び出し可能
        String tenantcode = PreferenceUtil.getTenantCode(this);
        String url = String.format(URL_RANKINGPAGE_FORMAT, getString(R.string.base_uri), tenantcode);
        Uri uri = Uri.parse(url);
        WebFragment webFragment = WebFragment.newInstance(uri.toString(), true);
        // The page's load and its step and calorie links report to this screen.
        webFragment.setResponseListener(this);

        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on first creation to avoid stacking two pages.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, webFragment)
                    .commit();
        }

        // 歩数APIが指定の場合は何もしない
        if(!PreferenceUtil.getStepType(this).equals("2")) {
            // mCalendar and mController are set only on this path, so all null checks on them
            // below mean the step sync is off.
            mCalendar = Calendar.getInstance();
            mController = ActiveController.getInstance(this);
            mBasic = mController.getBasicCalorie(mCalendar);

            // With Fit access already available, setup starts now; otherwise the permission
            // request uses code 0, and onRequestPermissionsResult continues setup once it is
            // granted.
            if (Common.isAccessibleGoogleFit(this)) {
                googleFitInit();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 0);
            }
        }
    }

    /**
     * Google Fit 初期化
     */
    private void googleFitInit() {
        // データ確認判定用（1ヶ月前）
        Calendar judge = (Calendar) Calendar.getInstance().clone();
        // judge is the current moment moved back one month, keeping the time of day.
        judge.add(Calendar.MONTH, -1);

        String latestStepDate = PreferenceUtil.getUserLatestStepDate(this);

        // An empty stored date falls back to one month back; otherwise slashes become hyphens so a
        // yyyy/MM/dd value parses with the yyyy-MM-dd pattern.
        if (latestStepDate.equals("")) {
            // プリファレンスの格納データがおかしいときは、1ヶ月前から取得する
            mUpdateStep = judge;
        } else {
            // プリファレンスより最終歩数日時を取得
            mUpdateStep = Util.getCalendarDateFormat("yyyy-MM-dd", latestStepDate.replace("/", "-"));

            // 最終歩数日時が1ヶ月前より新しい場合は1ヶ月前からにする
            if (mUpdateStep.compareTo(judge) > 0) {
                mUpdateStep = judge;
            }
        }

        // The outcome of building the client comes back through the ActiveControllerListener
        // callbacks at the end of this class.
        mController.buildClient(this, true, false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mController is null when the step sync was skipped.
        if (mController != null) {
            mController.disconnect();
        }
        // Dismissing the dialog before the activity goes away keeps its window from outliving the
        // activity.
        hideWait();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                this.finish();
                break;
        }
    }

    @Override
    public void onStepHistory() {
        // Both history links pass mCalendar under "active_data" and do nothing when the step sync
        // is off.
        if (mCalendar != null) {
            Intent intent = new Intent(getApplicationContext(), StepHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("active_data", mCalendar);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onCalorieHistory() {
        if (mCalendar != null) {
            Intent intent = new Intent(getApplicationContext(), CalorieHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("active_data", mCalendar);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadingFinish() {
        // When the sync is off, neither the date label nor the dialog is touched after the page
        // loads.
        if (mCalendar != null) {
            hideWait();
            tvDate.setText(Util.getFormattedDateYMDHM(this, mCalendar.getTimeInMillis()));
        }
    }

    @Override
    public void onLoadingError() {
        hideWait();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is checked, so any result that is not OK closes the screen; the result
        // normally comes from the sign-in resolution started in onConnectionFailed.
        switch (resultCode) {
            case Activity.RESULT_OK:
                mController.ReConnect();
                break;
            default:
                this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When the permission is denied or the request is cancelled, the Fit sync simply never
            // starts on this screen.
            case PERMISSION_REQUEST_CODE_GOOGLE_FIT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    googleFitInit();
                }
                break;
            }
        }
    }

    /**
     * 歩数情報保存
     */
    private void saveDayStep(Calendar startTime, Calendar endTime) {
        // 開始日が終了日より後なら何もしない
        if (startTime.compareTo(endTime) > 0) {
            return;
        }

        // Counters and lists are reset for each read so results from an earlier read cannot mix
        // in.
        compStep = 0;
        stepValue = new ArrayList<>();
        stepDate = new ArrayList<>();

        // 期間は開始日の0時0分0秒から終了日の23時59分59秒まで
        Calendar startCal = new GregorianCalendar(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);
        // The same calendar object is reused: first it gives midnight of the start day, then
        // 23:59:59 of the end day, both in the default time zone.
        long startDate = startCal.getTimeInMillis();
        startCal.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DATE), 23, 59, 59);
        long endDate = startCal.getTimeInMillis();

        // The read is asynchronous; its result arrives in the callback below.
        PendingResult<DataReadResult> stepHistory = mController.FitnessStepRequest(startDate, endDate);
        stepHistory.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {
                Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                // With buckets, compStep becomes the bucket count and every data set is dumped;
                // with no buckets, the flat data sets are dumped; with neither, resultSaveStep
                // runs on the empty lists and only hides the dialog.
                if (dataReadResult.getBuckets().size() > 0) {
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
                } else {
                    resultSaveStep();
                }
            }
        });
    }

    private void dumpDataStep(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        // Dates are written as yyyy-MM-dd in the default time zone; the locale changes no digits
        // in this pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));

                // Each field of each point adds one value and one end date at matching indexes, so
                // resultSaveStep can pair them by position.
                stepValue.add(dp.getValue(field).asInt());
                stepDate.add(dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            }
        }

        // For example, three buckets with one data set each save once, after the third call.
        --compStep;
        if (compStep <= 0) {
            // 保存して完了
            resultSaveStep();
        }
    }

    /**
     * 日毎の歩数結果を保存する
     */
    private void resultSaveStep() {
        // With nothing collected, no request is sent and only the dialog is hidden.
        if (stepDate != null && stepDate.size() > 0) {
            ArrayList<FitnessItemDto> items = new ArrayList<>();

            Calendar calPast = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(0));
            int step = stepValue.get(0);

            // Adjacent entries with the same date are summed, and a change of date closes the
            // running day. For example, dates d1, d1, d2 with values 100, 50, 30 give d1 = 150 and
            // d2 = 30. A date that reappears later in the list starts a new item.
            for (int idx = 1; idx < stepDate.size(); idx++) {
                Calendar calNext = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(idx));

                // 同日でなければ、集計結果として保存
                if (!(calPast.get(Calendar.YEAR) == calNext.get(Calendar.YEAR) && calPast.get(Calendar.MONTH) == calNext.get(Calendar.MONTH) && calPast.get(Calendar.DATE) == calNext.get(Calendar.DATE))) {
                    FitnessItemDto item = new FitnessItemDto();

                    item.setStep(String.valueOf(step));
                    // Each day's calorie is computed from that day's step total and mBasic.
                    item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
                    item.setDate(stepDate.get(idx - 1));

                    items.add(item);

                    calPast = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(idx));
                    step = stepValue.get(idx);
                } else {
                    step += stepValue.get(idx);
                }
            }

            // The last running day is never closed inside the loop, so it is added here.
            FitnessItemDto item = new FitnessItemDto();

            item.setStep(String.valueOf(step));
            item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
            item.setDate(stepDate.get(stepDate.size() - 1));

            items.add(item);

            // 保存処理を呼び出す
            FitnessDto params = new FitnessDto();
            params.setSteps(items);

            // The result of the save comes back through onSaveComplete or onSaveError.
            mController.callSetStep(params, mCalendar);
        }

        Log.d(TAG, "THREAD_FINISH");
        hideWait();
    }


    // ===============================================================
    // Wait Dialog
    // ===============================================================
    private void showWait() {
        // The null check stops a second dialog from opening while one is already showing.
        if (bWait == null) {
            bWait = new ProgressDialog(this);
            bWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            bWait.setMessage(getString(R.string.Common_ProcessingData));
            bWait.setCancelable(false);
            bWait.show();
        }
    }

    private void hideWait() {
        if (bWait != null) {
            bWait.dismiss();
            bWait = null;
        }
    }


    //------------------------------------------------
    // ActiveControllerListener
    //------------------------------------------------
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The dialog stays up until the save ends, a subscribe or save error occurs, or the web
        // page finishes or fails loading.
        showWait();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only SIGN_IN_REQUIRED is resolved. Other error codes are ignored, and the outcome of
        // the resolution arrives in onActivityResult.
        if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED){
            try{
                result.startResolutionForResult(this, 103);
            }catch(IntentSender.SendIntentException e) { e.printStackTrace();}
        }
    }

    @Override
    public void onSubscribeSuccess(int statusCode, int subscribedCode) {
        Log.i(TAG, "onSubscribeSuccess:" + subscribedCode);
        // Reads from the day in mUpdateStep through the day in mCalendar.
        saveDayStep(mUpdateStep, mCalendar);
    }

    @Override
    public void onSaveComplete(int statusCode) {
    }

    @Override
    public void onSubscribeFailed() {
        hideWait();
    }

    @Override
    public void onSaveError() {
        hideWait();
    }
}
