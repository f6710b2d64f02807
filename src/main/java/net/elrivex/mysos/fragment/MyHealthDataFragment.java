/*
 * Loads the user's health summary cards (steps, body temperature, blood pressure, weight and body
 * fat) into a RecyclerView, and can first sync readings from Google Fit to the server. When the
 * team-ID check passes, getHealthData fetches the latest values over WebAPI and stores them
 * through PreferenceUtil. If any Google Fit type is enabled, GoogleFitInit then starts
 * ActiveController, whose callbacks run a daily-range read and a server upload per data type,
 * followed by a local update. Four loading flags shared by these callbacks keep setData from
 * filling the cards until every started read has finished. Child screens all return through
 * REQUEST_UPDATE, and a successful result reloads everything.
 */
package net.elrivex.mysos.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.HealthSelectForRegistrationActivity;
import net.elrivex.mysos.activity.HealthSettingActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.OmronLoginActivity;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.TeamAuthenticationActivity;
import net.elrivex.mysos.adapter.MyHealthDataAdapter;
import net.elrivex.mysos.dto.BpmDto;
import net.elrivex.mysos.dto.BpmItem;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.FitnessItemDto;
import net.elrivex.mysos.dto.HealthHistory;
import net.elrivex.mysos.dto.WeightDto;
import net.elrivex.mysos.dto.WeightItem;
import net.elrivex.mysos.listener.ActiveControllerListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.ActiveController;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the Google connection, subscription and save callbacks from ActiveController as an
 * ActiveControllerListener, and the guidance and setting-link clicks as a View.OnClickListener.
 */
public class MyHealthDataFragment extends BaseFragment implements ActiveControllerListener, View.OnClickListener {

    public static final String TAG = "MyHealthDataFragment";
    /**
     * Request code passed to requestPermissions for ACTIVITY_RECOGNITION;
     * onRequestPermissionsResult matches only this code.
     */
    private static final int PERMISSION_REQUEST_CODE_GOOGLE_FIT = 0;
    /**
     * Shared request code for every child screen and for the Google Fit permission request, so
     * onActivityResult handles all of them with the same reload or finish logic.
     */
    public static final int REQUEST_UPDATE = 103;

    /**
     * Obtained from ActiveController.getInstance in GoogleFitInit and used for the Fitness reads
     * and server uploads; it stays null until Google Fit setup runs.
     */
    private ActiveController mController;
    /**
     * Per-type flags set in GoogleFitInit for each enabled type and cleared when that type's
     * pipeline ends (resultDataSet, resultReadData or onSaveError); setData runs only when all
     * four are false.
     */
    private boolean bStepLoading;
    private boolean bBpmLoading;
    private boolean bWeightLoading;
    /**
     * Second-level flags for the paired weight and fat reads; resultSaveWeight proceeds only after
     * both reads have cleared their flag, so the weight upload waits for the fat read as well.
     */
    private boolean bWeightLoading2;
    private boolean bFatsLoading;
    private boolean bFatsLoading2;
    /**
     * Remaining-DataSet counters for each read: set to the bucket count, decremented once for each
     * DataSet dumped, and the type's save runs when the counter reaches zero or below.
     */
    private int compStep = 0;
    private int compBpm = 0;
    private int compWeight = 0;
    private int compFat = 0;
    /**
     * "Now" at the moment GoogleFitInit ran; it is the end day of every daily read, the end time
     * of the hourly step read and the date passed to each upload.
     */
    private Calendar mCalendar;
    /**
     * Last-synced times read from preferences; each marks the start of its type's read range
     * (minus one month, see the saveDay methods).
     */
    private Calendar mUpdateStep;
    private Calendar mUpdateBpm;
    private Calendar mUpdateWeight;
    /**
     * Parallel lists filled by the dump methods: index i of a date list pairs with index i of its
     * value list(s). Each saveDay or step read replaces them with fresh lists.
     */
    private ArrayList<String> stepDate;
    private ArrayList<Integer> stepValue;
    private ArrayList<String> BpDate;
    private ArrayList<Float> BpHighs;
    private ArrayList<Float> BpLows;
    private ArrayList<String> WeightDate;
    private ArrayList<Float> Weights;
    private ArrayList<String> FatDate;
    private ArrayList<Float> Fats;

    /**
     * The single spinner dialog; non-null only while shown, which lets showWait skip creating a
     * second one.
     */
    private ProgressDialog bWait;
    private TextView tvMessageLink;
    private RelativeLayout mGuidanceLayout;
    private LinearLayout mSettingLayout;
    private RecyclerView mRecycler;
    /**
     * Card model list in display order: step (type 0), temperature (4), blood pressure (1), weight
     * (2), plus type 3 only for team-authenticated users.
     */
    ArrayList<HealthHistory> mDataSet;
    /**
     * Host activity cached in onAttach and used as the Context for every preference, WebAPI and
     * intent call; methods that may run after detach check it for null.
     */
    private Activity activity;
    private WebAPI webApi;

    /**
     * Creates the fragment with an empty arguments bundle and registers targetFragment as its
     * target with request code 100.
     */
    public static MyHealthDataFragment newInstance(Fragment targetFragment) {
        MyHealthDataFragment fragment = new MyHealthDataFragment();
        fragment.setTargetFragment(targetFragment, 100);

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.health_data_view, container, false);
        // Setup Views
        mGuidanceLayout = root.findViewById(R.id.my_health_account_register);
        mSettingLayout = root.findViewById(R.id.my_health_setting_info);
        mRecycler = root.findViewById(R.id.recycler_view);
        tvMessageLink = root.findViewById(R.id.health_setting_link);
        // The account-link and login buttons, and the guidance message naming Google Fit, are
        // wired only for users without team-ID authentication, because only they see the guidance
        // layout.
        if (!Common.isTeamIdAuth(activity)) {
            TextView tvMessage = root.findViewById(R.id.messageTextView);
            Button btAccountLink = root.findViewById(R.id.AccountLinkButton);
            Button btLoginLink = root.findViewById(R.id.LoginLinkButton);

            btAccountLink.setOnClickListener(this);
            btLoginLink.setOnClickListener(this);
            tvMessage.setText(String.format(getString(R.string.healthInfo_guidance_message1), "Google Fit"));
        }
        // Builds the card list and starts the server fetch right away. activity is already set by
        // onAttach, so the null guard in updateDataSet does not skip this.
        updateDataSet();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Underlines the settings-link label and wires it in every case; the link stays clickable
        // whichever layout is shown.
        tvMessageLink.setText(TextUtil.setUnderLine(tvMessageLink.getText().toString()));
        tvMessageLink.setOnClickListener(this);
        // Unauthenticated users see the guidance layout again here, after the view hierarchy is
        // ready.
        if (!Common.isTeamIdAuth(activity)) {
            setLayoutChange(0);
        } else {
            // Dismisses any spinner that is still showing if a Google Fit load is already in
            // progress when the host activity finishes creation.
            if (bStepLoading || bBpmLoading || bWeightLoading || bFatsLoading) {
                hideWait();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Decides which Google Fit reads to start, sets their loading flags and hands them to
     * ActiveController. With blood pressure enabled but its read permission not yet granted, it
     * asks for that permission and returns without starting any read, including steps and weight.
     * The reload happens when the permission screen returns through onActivityResult.
     */
    private void GoogleFitInit() {
        mCalendar = Calendar.getInstance();

        // A preference type of "1" enables the Google Fit sync for that data type; the same check
        // is used for steps and weight below.
        if (PreferenceUtil.getBpType(activity).equals("1")) {
            FitnessOptions fitnessOptions = FitnessOptions.builder()
                    .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
                    .addDataType(HealthDataTypes.TYPE_BLOOD_PRESSURE, FitnessOptions.ACCESS_READ)
                    .addDataType(HealthDataTypes.AGGREGATE_BLOOD_PRESSURE_SUMMARY, FitnessOptions.ACCESS_READ)
                    .build();
            // Heart-rate and blood-pressure read access are checked together. The prompt result
            // arrives in onActivityResult as REQUEST_UPDATE, where RESULT_OK calls updateDataSet
            // and runs this method again.
            if (!GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(activity),
                    fitnessOptions)) {
                mUpdateBpm = null;
                GoogleSignIn.requestPermissions(
                        this,
                        REQUEST_UPDATE,
                        GoogleSignIn.getLastSignedInAccount(activity),
                        fitnessOptions);
                return;
            } else {
                // Blood-pressure and weight sync points keep minutes ("yyyy-MM-dd HH:mm"), while
                // steps below keep only the day.
                mUpdateBpm = Util.getCalendarDateFormat("yyyy-MM-dd HH:mm", PreferenceUtil.getUserLatestBpmDate(activity));
                bBpmLoading = true;
            }
        }
        if (PreferenceUtil.getStepType(activity).equals("1")) {
            mUpdateStep = Util.getCalendarDateFormat("yyyy-MM-dd", PreferenceUtil.getUserLatestStepDate(activity));
            bStepLoading = true;
        }
        if (PreferenceUtil.getWeightType(activity).equals("1")) {
            mUpdateWeight = Util.getCalendarDateFormat("yyyy-MM-dd HH:mm", PreferenceUtil.getUserLatestWeightDate(activity));
            bWeightLoading = true;
            bFatsLoading = true;
            bWeightLoading2 = true;
            bFatsLoading2 = true;
        }

        // Only types whose flags were set here are passed to buildClient; subscription results
        // come back through onSubscribeSuccess with the type number.
        mController = ActiveController.getInstance(activity);
        mController.buildClient(this, bStepLoading, bBpmLoading, bWeightLoading);
    }

    /**
     * Runs only once every Google Fit read has cleared its loading flag; each flag is cleared in
     * resultDataSet or, for steps, when the hourly read ends (all of them in onSaveError), so a read
     * that never reports back leaves the list unfilled.
     */
    private void setData() {
        if (bStepLoading || bBpmLoading || bWeightLoading || bFatsLoading) {
            return;
        }
        // setData is also reached from asynchronous Fitness and WebAPI callbacks, so it returns if
        // the view was never created.
        if (mRecycler == null) {
            return;
        }
        // The loop updates each card through mDataSet.get(i) using a separate index; this is the
        // same object as healthHistory because i advances once per element.
        int i = 0;
        for (HealthHistory healthHistory : mDataSet) {
            switch (healthHistory.getType()) {
                // Step card: total steps, the date stored by getHealthData and the graph URL,
                // which resultReadData may have replaced with hourly data.
                case 0: // Step
                    mDataSet.get(i).setValue1(PreferenceUtil.getStepValue(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getStepDate(activity));
                    mDataSet.get(i).setGraph(PreferenceUtil.getOmronStepGraphUrl(activity));
                    break;
                case 4: // Body temperature
                    mDataSet.get(i).setValue1(PreferenceUtil.getBtValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBtSymptom(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getBtDate(activity));
                    break;
                // Blood-pressure card layout: value1 is the low (diastolic) value, value2 the high
                // (systolic) value and value3 the heart rate.
                case 1: // Blood pressure
                    mDataSet.get(i).setValue1(PreferenceUtil.getBpLowValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBpHighValue(activity));
                    mDataSet.get(i).setValue3(PreferenceUtil.getBpHrValue(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getBpDate(activity));
                    break;
                // Weight card: value1 is weight and value2 body fat, both under the one shared
                // weight date.
                case 2: // Body weight
                    mDataSet.get(i).setValue1(PreferenceUtil.getWeightValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBfValue(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getWeightDate(activity));
                    break;
            }
            i++;
        }
        updateAdapter();
    }

    /**
     * Fallback fill used when the server fetch fails or returns bad data. It ignores the loading
     * flags, shows zero steps with no date or graph, and fills the other cards from whatever
     * preferences already hold.
     */
    private void setDataInit() {
        if (mRecycler == null) {
            return;
        }
        int i = 0;
        for (HealthHistory healthHistory : mDataSet) {
            switch (healthHistory.getType()) {
                case 0: // Step
                    mDataSet.get(i).setValue1("0");
                    mDataSet.get(i).setDate("");
                    mDataSet.get(i).setGraph("");
                    break;
                case 4: // Body temperature
                    mDataSet.get(i).setValue1(PreferenceUtil.getBtValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBtSymptom(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getBtDate(activity));
                    break;
                case 1: // Blood pressure
                    mDataSet.get(i).setValue1(PreferenceUtil.getBpLowValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBpHighValue(activity));
                    mDataSet.get(i).setValue3(PreferenceUtil.getBpHrValue(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getBpDate(activity));
                    break;
                case 2: // Body weight
                    mDataSet.get(i).setValue1(PreferenceUtil.getWeightValue(activity));
                    mDataSet.get(i).setValue2(PreferenceUtil.getBfValue(activity));
                    mDataSet.get(i).setDate(PreferenceUtil.getWeightDate(activity));
                    break;
            }
            i++;
        }
        updateAdapter();
    }

    /*****************************
     * ヘルスデータ設定
     *****************************/
    public void updateDataSet() {
        // Resets the card list and chooses a layout from the team-ID state. It can run from
        // onCreateView or again from onActivityResult, and each call rebuilds mDataSet from
        // scratch.
        if (isDetached() || activity == null) {
            return;
        }
        mDataSet = new ArrayList<>();
        HealthHistory healthHistory1 = new HealthHistory();
        healthHistory1.setType(0);
        mDataSet.add(healthHistory1);
        HealthHistory healthHistory2 = new HealthHistory();
        healthHistory2.setType(4);
        mDataSet.add(healthHistory2);
        HealthHistory healthHistory3 = new HealthHistory();
        healthHistory3.setType(1);
        mDataSet.add(healthHistory3);
        HealthHistory healthHistory4 = new HealthHistory();
        healthHistory4.setType(2);
        mDataSet.add(healthHistory4);
        // Unauthenticated users get the guidance screen and no fetch; their list keeps its four
        // empty cards and no adapter is set.
        if (!Common.isTeamIdAuth(activity)) {
            setLayoutChange(0);
        } else {
            // getHealthData only starts an asynchronous request, so the type-3 card appended below
            // is already in mDataSet when setData or setDataInit later iterates it. Neither switch
            // has a case for type 3, so that card keeps its defaults.
            getHealthData();
            setLayoutChange(1);
            HealthHistory healthHistory5 = new HealthHistory();
            healthHistory5.setType(3);
            mDataSet.add(healthHistory5);
        }
    }

    public void updateAdapter() {
        // The app ID falls back to an empty string when KEY_APP_ID is not stored; it travels to
        // the adapter as the X-AppId header value.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String appId = sharedPref.getString("KEY_APP_ID", "");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-AppId", appId);
        // A new adapter and layout manager are created on every call, so each refresh rebinds the
        // whole list.
        MyHealthDataAdapter adapter = new MyHealthDataAdapter(activity, mDataSet, map);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mRecycler.setAdapter(adapter);
    }

    /**
     * Flag 0 shows the guidance view and flag 1 shows the list and refreshes the host's floating
     * action button; the settings layout is hidden in both, and any other flag changes nothing.
     */
    private void setLayoutChange(int flag) {
        switch (flag) {
            case 0:
                mGuidanceLayout.setVisibility(View.VISIBLE);
                mSettingLayout.setVisibility(View.GONE);
                mRecycler.setVisibility(View.GONE);
                break;
            case 1:
                mGuidanceLayout.setVisibility(View.GONE);
                mSettingLayout.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
                updateFloatingActionButton();
                break;
        }
    }

    /*****************************
     * Step
     *****************************/
    private void readHourStep() {
        // Reads today's step data hourly from local midnight until the time captured in mCalendar.
        // It clears stepValue and stepDate first, because the dump callback appends to them and
        // resultReadData buckets every entry by hour.
        stepValue = new ArrayList<Integer>();
        stepDate = new ArrayList<String>();
        Calendar mStart = new GregorianCalendar();
        // Gives midnight of mCalendar's day as the start. A new GregorianCalendar keeps the
        // current milliseconds, which set() does not clear.
        mStart.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long starttime = mStart.getTimeInMillis();
        // Reusing the same calendar with mCalendar's hour, minute and second gives the end time;
        // for example, "now" at 14:05:30 yields 14:05:30 on the same day.
        mStart.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)
                , mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
        long endtime = mStart.getTimeInMillis();
        PendingResult<DataReadResult> pendingResult = mController.FitnessHourlyStepRequest(starttime, endtime);
        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {
                Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                // Bucketed results set compStep to the bucket count before dumping; a result with
                // neither buckets nor data sets ends the step pipeline at once.
                if (dataReadResult.getBuckets().size() > 0) {
                    compStep = dataReadResult.getBuckets().size();
                    Log.i(TAG, "buckets(" + compStep + ")");
                    for (com.google.android.gms.fitness.data.Bucket dataPoint : dataReadResult.getBuckets()) {
                        for (com.google.android.gms.fitness.data.DataSet dataSet : dataPoint.getDataSets()) {
                            dumpHourlyStepData(dataSet);
                        }
                    }
                } else if (dataReadResult.getDataSets().size() > 0) {
                    Log.i(TAG, "dataSets");
                    for (com.google.android.gms.fitness.data.DataSet dataSet : dataReadResult.getDataSets()) {
                        dumpHourlyStepData(dataSet);
                    }
                } else {
                    // With no hourly data, the step flag is cleared here directly. resultReadData
                    // is skipped, so the stored step total and graph URL stay as the server sent
                    // them.
                    bStepLoading = false;
                    hideWait();
                    setData();
                }
            }
        });
    }

    /**
     * First stage of the step sync: a daily read from the last-synced day to mCalendar, uploaded
     * by resultSaveStep. The hourly read follows once that stage ends through resultDataSet(0).
     */
    private void saveDayStep(Calendar dtUpdate, Calendar dtNow) {
        // A stored sync day later than mCalendar skips the daily read and goes straight to the
        // hourly read.
        if (dtUpdate.compareTo(dtNow) > 0) {
            readHourStep();
        } else {
            // Zeroing compStep means that, when the read returns plain data sets rather than
            // buckets, the first dumpDataStep call drops it to -1 and triggers the save.
            compStep = 0;
            stepValue = new ArrayList<Integer>();
            stepDate = new ArrayList<String>();
            // The start is midnight of the sync day one month earlier: month index 5, day 15 gives
            // month index 4, day 15 at 00:00:00. Month index 0 becomes -1, which the lenient
            // calendar rolls into December of the previous year.
            Calendar cl = new GregorianCalendar(dtUpdate.get(Calendar.YEAR),
                    dtUpdate.get(Calendar.MONTH) - 1,
                    dtUpdate.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);
            long starttime = cl.getTimeInMillis();
            //1日毎の集計
            cl.set(dtNow.get(Calendar.YEAR),
                    dtNow.get(Calendar.MONTH),
                    dtNow.get(Calendar.DAY_OF_MONTH),
                    23, 59, 59);
            // The end is 23:59:59 on mCalendar's day, so the range covers the whole current day.
            long endtime = cl.getTimeInMillis();
            // The daily results arrive in the callback below, where each DataSet is passed to
            // dumpDataStep.
            PendingResult<DataReadResult> pendingResult = mController.FitnessStepRequest(starttime, endtime);
            pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
                @Override
                public void onResult(DataReadResult dataReadResult) {
                    Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                    if (dataReadResult.getBuckets().size() > 0) {
                        compStep = dataReadResult.getBuckets().size();
                        Log.i(TAG, "buckets(" + compStep + ")");
                        for (com.google.android.gms.fitness.data.Bucket dataPoint : dataReadResult.getBuckets()) {
                            for (com.google.android.gms.fitness.data.DataSet dataSet : dataPoint.getDataSets()) {
                                dumpDataStep(dataSet);
                            }
                        }
                    } else if (dataReadResult.getDataSets().size() > 0) {
                        Log.i(TAG, "dataSets");
                        for (com.google.android.gms.fitness.data.DataSet dataSet : dataReadResult.getDataSets()) {
                            dumpDataStep(dataSet);
                        }
                    } else {
                        // An empty daily result goes to resultSaveStep, which finds no dates and
                        // moves on to the hourly read.
                        resultSaveStep();
                    }
                }
            });
        }
    }

    /*****************************
     * Bpm
     *****************************/
    private void saveDayBpm(Calendar dtUpdate, Calendar dtNow) {
        // Blood-pressure sync: the same one-month-back range as the steps, read through
        // FitnessBpmRequest. An empty result still ends in resultSaveBpm, which then calls
        // resultDataSet(1) to clear bBpmLoading.
        BpHighs = new ArrayList<Float>();
        BpLows = new ArrayList<Float>();
        BpDate = new ArrayList<String>();
        // Unlike saveDayStep, this calendar comes from the no-argument constructor, so set()
        // leaves the current milliseconds in both start and end times.
        Calendar cl = new GregorianCalendar();
        cl.set(dtUpdate.get(Calendar.YEAR),
                dtUpdate.get(Calendar.MONTH) - 1,
                dtUpdate.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        long starttime = cl.getTimeInMillis();
        //1日毎の集計
        cl.set(dtNow.get(Calendar.YEAR),
                dtNow.get(Calendar.MONTH),
                dtNow.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        long endtime = cl.getTimeInMillis();

        PendingResult<DataReadResult> pendingResult = mController.FitnessBpmRequest(starttime, endtime);
        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {
                Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                if (dataReadResult.getBuckets().size() > 0) {
                    compBpm = dataReadResult.getBuckets().size();
                    Log.i(TAG, "buckets(" + compBpm + ")");
                    for (Bucket dataPoint : dataReadResult.getBuckets()) {
                        for (com.google.android.gms.fitness.data.DataSet dataSet : dataPoint.getDataSets()) {
                            dumpDataBpm(dataSet);
                        }
                    }
                } else if (dataReadResult.getDataSets().size() > 0) {
                    Log.i(TAG, "dataSets");
                    for (com.google.android.gms.fitness.data.DataSet dataSet : dataReadResult.getDataSets()) {
                        dumpDataBpm(dataSet);
                    }
                } else {
                    // With nothing to dump, the save step runs directly. BpDate is empty then, so
                    // no upload is made.
                    resultSaveBpm();
                }
            }
        });
    }

    /*****************************
     * Weight
     *****************************/
    private void saveDayWeight(Calendar dtUpdate, Calendar dtNow) {
        // Weight half of the paired weight and fat sync. It fills Weights and WeightDate and
        // reports to resultSaveWeight, which waits until the fat read has also finished.
        Weights = new ArrayList<Float>();
        WeightDate = new ArrayList<String>();
        Calendar cl = new GregorianCalendar();
        cl.set(dtUpdate.get(Calendar.YEAR),
                dtUpdate.get(Calendar.MONTH) - 1,
                dtUpdate.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        long starttime = cl.getTimeInMillis();
        //1日毎の集計
        cl.set(dtNow.get(Calendar.YEAR),
                dtNow.get(Calendar.MONTH),
                dtNow.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        long endtime = cl.getTimeInMillis();

        PendingResult<DataReadResult> pendingResult = mController.FitnessWeightRequest(starttime, endtime);
        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {
                Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                if (dataReadResult.getBuckets().size() > 0) {
                    compWeight = dataReadResult.getBuckets().size();
                    Log.i(TAG, "buckets(" + compWeight + ")");
                    for (Bucket dataPoint : dataReadResult.getBuckets()) {
                        for (com.google.android.gms.fitness.data.DataSet dataSet : dataPoint.getDataSets()) {
                            dumpDataWeight(dataSet);
                        }
                    }
                } else if (dataReadResult.getDataSets().size() > 0) {
                    Log.i(TAG, "dataSets");
                    for (com.google.android.gms.fitness.data.DataSet dataSet : dataReadResult.getDataSets()) {
                        dumpDataWeight(dataSet);
                    }
                } else {
                    // An empty weight result still has to clear its second-level flag, or
                    // resultSaveWeight would keep waiting for it.
                    bWeightLoading2 = false;
                    resultSaveWeight();
                }
            }
        });
    }

    /*****************************
     * BodyFat
     *****************************/
    private void saveDayFat(Calendar dtUpdate, Calendar dtNow) {
        // Body-fat half of the pair, reading from the same last-synced weight time; it fills Fats
        // and FatDate.
        Fats = new ArrayList<Float>();
        FatDate = new ArrayList<String>();
        Calendar cl = new GregorianCalendar();
        cl.set(dtUpdate.get(Calendar.YEAR),
                dtUpdate.get(Calendar.MONTH) - 1,
                dtUpdate.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        long starttime = cl.getTimeInMillis();
        //1日毎の集計
        cl.set(dtNow.get(Calendar.YEAR),
                dtNow.get(Calendar.MONTH),
                dtNow.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        long endtime = cl.getTimeInMillis();

        PendingResult<DataReadResult> pendingResult = mController.FitnessFatRequest(starttime, endtime);
        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult dataReadResult) {
                Log.i(TAG, "status" + dataReadResult.getStatus().toString());
                if (dataReadResult.getBuckets().size() > 0) {
                    compFat = dataReadResult.getBuckets().size();
                    Log.i(TAG, "buckets(" + compFat + ")");
                    for (Bucket dataPoint : dataReadResult.getBuckets()) {
                        for (com.google.android.gms.fitness.data.DataSet dataSet : dataPoint.getDataSets()) {
                            dumpDataFat(dataSet);
                        }
                    }
                } else if (dataReadResult.getDataSets().size() > 0) {
                    Log.i(TAG, "dataSets");
                    for (com.google.android.gms.fitness.data.DataSet dataSet : dataReadResult.getDataSets()) {
                        dumpDataFat(dataSet);
                    }
                } else {
                    // Clears the fat read's flag before calling resultSaveWeight, mirroring the
                    // weight branch.
                    bFatsLoading2 = false;
                    resultSaveWeight();
                }
            }
        });
    }

    /**
     * Appends one entry per field of each data point: the value as an int and the point's end day
     * as "yyyy-MM-dd". Dates use the device time zone with Japanese locale formatting.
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
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                // The step count is read with asInt; every field of the point is appended, each
                // paired with the same end-day date.
                stepValue.add(dp.getValue(field).asInt());
                stepDate.add(dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            }
        }
        // One decrement per DataSet; when the count reaches zero or below, resultSaveStep runs
        // with everything gathered so far.
        compStep --;
        if (compStep <= 0) {
            resultSaveStep();
        }
    }

    /**
     * Hourly variant: labels each value with the two-digit hour of its start time, which
     * resultReadData parses back to an int.
     */
    private void dumpHourlyStepData(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        // "HH" gives 00 to 23; a bucket starting at 9 o'clock becomes "09".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                stepValue.add(dp.getValue(field).asInt());
                // The start time is used here, because an hourly bucket from 9:00 to 10:00 belongs
                // to hour 9, while its end time would label it 10.
                stepDate.add(dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            }
        }
        // The hourly pipeline finishes through resultReadData(0) rather than resultSaveStep, so
        // hourly data is never uploaded.
        compStep --;
        if (compStep <= 0) {
            resultReadData(0);
        }
    }

    /**
     * Collects the systolic and diastolic averages. The date is added together with the systolic
     * value, so BpDate and BpHighs always grow in step, while BpLows grows only when a diastolic
     * field is present.
     */
    private void dumpDataBpm(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, E, HH:mm", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                // Matching uses contains on the field name, so any field whose name includes the
                // systolic-average text is taken as the high value.
                if (field.getName().contains("blood_pressure_systolic_average")) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                    BpDate.add(df.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                    BpHighs.add(dp.getValue(field).asFloat());
                }
                // resultSaveBpm pairs lows with dates by index, so it relies on each point that
                // has a systolic average also carrying a diastolic one.
                if (field.getName().contains("blood_pressure_diastolic_average")) {
                    BpLows.add(dp.getValue(field).asFloat());
                }
            }
        }
        // When compBpm reaches zero, resultSaveBpm uploads the collected readings.
        compBpm --;
        if (compBpm <= 0) {
            resultSaveBpm();
        }
    }

    /**
     * Appends one weight entry per field of each point, so a point with several fields adds
     * several values that share one "yyyy-MM-dd HH:mm" date.
     */
    private void dumpDataWeight(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, E, HH:mm", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                // Stored dates use "yyyy-MM-dd HH:mm", the same pattern resultDataSet uses to
                // compare them with the saved preference; the logged "yyyy/MM/dd, E, HH:mm" format
                // is for logging only.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                WeightDate.add(df.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                Weights.add(dp.getValue(field).asFloat());
            }
        }
        // Finishing the weight half clears bWeightLoading2. resultSaveWeight still returns early
        // until the fat half has cleared bFatsLoading2.
        compWeight --;
        if (compWeight <= 0) {
            bWeightLoading2 = false;
            resultSaveWeight();
        }
    }

    /**
     * Same structure as dumpDataWeight but fills Fats and FatDate; these feed only the local
     * body-fat update in resultDataSet(3), not the upload.
     */
    private void dumpDataFat(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, E, HH:mm", Locale.JAPAN);

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                FatDate.add(df.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                Fats.add(dp.getValue(field).asFloat());
            }
        }
        // When compFat reaches zero, this clears bFatsLoading2 and calls resultSaveWeight.
        compFat --;
        if (compFat <= 0) {
            bFatsLoading2 = false;
            resultSaveWeight();
        }
    }

    /**
     * Merges consecutive same-day entries into daily totals and uploads them. Example: dates A, A,
     * B with 10, 20 and 5 steps give items (30, A) and (5, B). A day that comes back after a
     * different day starts a new item, so the merge relies on the entries being in date order.
     */
    private void resultSaveStep() {
        if ((stepDate != null) && (stepDate.size() > 0)) {
            ArrayList<FitnessItemDto> items = new ArrayList<FitnessItemDto>();
            Calendar cl = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(0));
            int iSumStep = stepValue.get(0);
            // cl holds the day of the running group; comparing year, month and day ignores the
            // time part.
            for (int i=1; i<stepDate.size(); i++) {
                Calendar cl2 = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(i));
                if ((cl.get(Calendar.YEAR) == cl2.get(Calendar.YEAR))
                        && (cl.get(Calendar.MONTH) == cl2.get(Calendar.MONTH))
                        && (cl.get(Calendar.DAY_OF_MONTH) == cl2.get(Calendar.DAY_OF_MONTH))) {
                    iSumStep += stepValue.get(i);
                } else {
                    FitnessItemDto fitnessItem = new FitnessItemDto();
                    fitnessItem.setStep(String.valueOf(iSumStep));
                    fitnessItem.setDate(stepDate.get(i - 1));
                    items.add(fitnessItem);
                    cl = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(i));
                    iSumStep = stepValue.get(i);
                }
            }
            // The final group is never closed inside the loop, so it is added here with the last
            // date.
            FitnessItemDto fitnessItem = new FitnessItemDto();
            fitnessItem.setStep(String.valueOf(iSumStep));
            fitnessItem.setDate(stepDate.get(stepDate.size() - 1));
            items.add(fitnessItem);
            FitnessDto fitness = new FitnessDto();
            fitness.setSteps(items);
            // After the upload, the controller reports through onSaveComplete, whose type goes to
            // resultDataSet; for steps that starts the hourly read.
            mController.callSetStep(fitness, mCalendar);
        } else {
            // With no daily data there is nothing to upload, so the step pipeline moves straight
            // to the hourly read.
            resultDataSet(0);
        }
        Log.d(TAG, "Step:SaveFinish");
        hideWait();
    }

    /**
     * Uploads every collected reading. Each BpmItem takes the date, high and low at the same
     * index, so BpLows must be at least as long as BpDate.
     */
    private void resultSaveBpm() {
        if (BpDate.size() > 0) {
            ArrayList<BpmItem> items = new ArrayList<BpmItem>();
            for (int i=0; i<BpDate.size(); i++) {
                BpmItem bpmItem = new BpmItem();
                bpmItem.setDate(BpDate.get(i));
                // "%,.0f" rounds to a whole number with the default locale's grouping, so 120.6
                // becomes "121".
                bpmItem.setHigh(String.format("%,.0f", BpHighs.get(i)));
                bpmItem.setLow(String.format("%,.0f", BpLows.get(i)));
                items.add(bpmItem);
            }
            BpmDto bpm = new BpmDto();
            bpm.setBpms(items);
            // The upload result returns through onSaveComplete, where resultDataSet(1) may store
            // the newest reading locally and clears bBpmLoading.
            mController.callSetBpMeasure(bpm, mCalendar);
        } else {
            resultDataSet(1);
        }
        Log.d(TAG, "Bpm:SaveFinish");
        hideWait();
    }

    /**
     * Shared finish for the weight and fat reads, called by both halves; only the call made after
     * both flags are cleared does any work.
     */
    private void resultSaveWeight() {
        // Whichever half finishes first returns here, and the second one to finish performs the
        // upload.
        if (bWeightLoading2 || bFatsLoading2) {
            return;
        }
        // Only weights are uploaded; fat values reach the device only through resultDataSet(3) on
        // the no-weight path or after the upload completes.
        if (WeightDate.size() > 0) {
            ArrayList<WeightItem> items = new ArrayList<WeightItem>();
            for (int i=0; i<WeightDate.size(); i++) {
                WeightItem bwItem = new WeightItem();
                bwItem.setDate(WeightDate.get(i));
                bwItem.setWeight(String.valueOf(Weights.get(i)));
                items.add(bwItem);
            }
            WeightDto bw = new WeightDto();
            bw.setWeight(items);
            // The upload result returns through onSaveComplete with the type the controller
            // reports, and that type selects the resultDataSet case.
            mController.callSetWeight(bw, mCalendar);
        } else {
            // With no weight data, both local updates run directly, clearing bWeightLoading and
            // then bFatsLoading; the second call lets setData fill the cards.
            resultDataSet(2);
            resultDataSet(3);
        }
        Log.d(TAG, "Weight:SaveFinish");
        hideWait();
    }

    /**
     * Last step of each type's pipeline. For types 1 to 3 it copies the newest read value into
     * preferences when it is later than the stored one, then clears that type's loading flag;
     * setData at the end fills the cards once no flag is left.
     */
    private void resultDataSet(int type) {
        switch (type) {
            case 0: // Step
                // Step finishing does not clear bStepLoading here; the hourly read ends in
                // resultReadData, or in readHourStep when the read fails; both clear it.
                readHourStep();
                break;
            case 1: // Bpm
                Log.i("FitnessApi", "readFinish:Bpm");
                // The newest reading is the last one in each list, on the assumption that Google
                // Fit returns the points in time order.
                if (BpHighs.size() > 0 && BpLows.size() > 0 && BpDate.size() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                    try {
                        // Both dates use "yyyy-MM-dd HH:mm"; the stored value is replaced only
                        // when the read date is strictly later, so an equal time keeps the
                        // existing values.
                        Date dateBpTo = df.parse(PreferenceUtil.getBpDate(activity));
                        Date dateBpFr = df.parse(BpDate.get(BpDate.size() - 1));
                        if (dateBpFr != null) {
                            if (dateBpFr.compareTo(dateBpTo) > 0) {
                                PreferenceUtil.setBpDate(activity, BpDate.get(BpDate.size() - 1));
                                PreferenceUtil.setBpHighValue(activity, String.format("%,.0f", BpHighs.get(BpHighs.size() - 1)));
                                PreferenceUtil.setBpLowValue(activity, String.format("%,.0f", BpLows.get(BpLows.size() - 1)));
                            }
                        }
                    } catch (ParseException e) {
                        // When either date cannot be parsed, the read value is stored without
                        // comparison.
                        PreferenceUtil.setBpDate(activity, BpDate.get(BpDate.size() - 1));
                        PreferenceUtil.setBpHighValue(activity, String.format("%,.0f", BpHighs.get(BpHighs.size() - 1)));
                        PreferenceUtil.setBpLowValue(activity, String.format("%,.0f", BpLows.get(BpLows.size() - 1)));
                    }
                }
                // The flag is cleared even when no readings came back, so an empty read still lets
                // setData run.
                bBpmLoading = false;
                break;
            case 2: // Weight
                Log.i("FitnessApi", "readFinish:Weight");
                // Same rule as blood pressure: the last weight replaces the stored one only when
                // its date is later.
                if (Weights.size() > 0 && WeightDate.size() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                    try {
                        Date dateWeightTo = df.parse(PreferenceUtil.getWeightDate(activity));
                        Date dateWeightFr = df.parse(WeightDate.get(WeightDate.size() - 1));
                        if (dateWeightFr != null) {
                            if (dateWeightFr.compareTo(dateWeightTo) > 0) {
                                PreferenceUtil.setWeightDate(activity, WeightDate.get(WeightDate.size() - 1));
                                PreferenceUtil.setWeightValue(activity, String.valueOf(Weights.get(Weights.size() - 1)));
                            }
                        }
                    } catch (ParseException e) {
                        PreferenceUtil.setWeightDate(activity, WeightDate.get(WeightDate.size() - 1));
                        PreferenceUtil.setWeightValue(activity, String.valueOf(Weights.get(Weights.size() - 1)));
                    }
                }
                bWeightLoading = false;
                break;
            case 3: // Body fat
                Log.i("FitnessApi", "readFinish:Fat");
                // Body fat is checked against the stored weight date and, when newer, moves that
                // shared date forward, because one date covers both values on the weight card.
                if (Fats.size() > 0 && FatDate.size() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                    try {
                        Date dateWeightTo = df.parse(PreferenceUtil.getWeightDate(activity));
                        Date dateWeightFr = df.parse(FatDate.get(FatDate.size() - 1));
                        if (dateWeightFr != null) {
                            if (dateWeightFr.compareTo(dateWeightTo) > 0) {
                                PreferenceUtil.setWeightDate(activity, FatDate.get(FatDate.size() - 1));
                                PreferenceUtil.setBfValue(activity, String.valueOf(Fats.get(Fats.size() - 1)));
                            }
                        }
                    } catch (ParseException e) {
                        PreferenceUtil.setWeightDate(activity, FatDate.get(FatDate.size() - 1));
                        PreferenceUtil.setBfValue(activity, String.valueOf(Fats.get(Fats.size() - 1)));
                    }
                }
                bFatsLoading = false;
                break;
        }
        hideWait();
        setData();
    }

    /**
     * Turns the hourly step entries into today's total and a graph query string. Hour slots run
     * from 0 to the current hour of the moment it runs, not of mCalendar. For example, at hour 2
     * with entries ("00",100), ("02",50), ("02",30), the sums are [100,0,80], the total is 180 and
     * the URL is "/graph/steps/?dates=2,1,0&values=80,0,100".
     */
    private void resultReadData(int type) {
        if (type == 0) {
            int iStep = 0;
            // An array of iHour + 1 slots holds hours 0 to iHour inclusive, so any entry labelled
            // with a later hour is left out.
            int iHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int iSumStep[] = new int[iHour + 1];
            String strDate[] = new String[iHour + 1];
            // Each hour slot scans every entry, so several buckets that share an hour label are
            // added together.
            if (stepDate != null) {
                for (int i=0; i<=iHour; i++) {
                    int stepSum = 0;
                    for (int j=0; j<stepValue.size(); j++) {
                        // stepDate holds "HH" labels from dumpHourlyStepData, so "09" parses to 9
                        // and matches slot 9.
                        if (Integer.valueOf(stepDate.get(j)) == i) {
                            stepSum += stepValue.get(j);
                        }
                    }
                    iSumStep[i] = stepSum;
                    strDate[i] = String.valueOf(i);
                }
            }
            // The query lists the current hour first and counts back to hour 0, so both strings
            // run from newest to oldest.
            StringBuilder queryValues = new StringBuilder();
            StringBuilder queryDates = new StringBuilder();
            // The total starts from the current hour's sum, and the loop below adds every earlier
            // hour; skipping i == iHour keeps that hour from being counted twice.
            iStep = iSumStep[iHour];
            queryValues.append(iSumStep[iHour]);
            queryDates.append(strDate[iHour]);
            for (int i=iHour; i>=0; i--) {
                if (i != iHour) {
                    queryValues.append(",");
                    queryValues.append(iSumStep[i]);
                    queryDates.append(",");
                    queryDates.append(strDate[i]);
                    iStep += iSumStep[i];
                }
            }
            PreferenceUtil.setStepValue(activity, String.valueOf(iStep));
            // Replaces the graph URL from the server with a path built from today's hourly data.
            PreferenceUtil.setOmronStepGraphUrl(activity, "/graph/steps/?dates=" + queryDates + "&values=" + queryValues);

            bStepLoading = false;
        }
        hideWait();
        setData();
    }

    /**
     * Shows a non-cancelable spinner only if none is already shown and the host is not finishing.
     */
    private void showWait() {
        if (bWait == null && !activity.isFinishing()) {
            bWait = new ProgressDialog(activity);
            bWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            bWait.setMessage(activity.getString(R.string.Common_ProcessingData));
            bWait.setCancelable(false);
            bWait.show();
        }
    }

    /**
     * Safe to call at any time; it does nothing when no spinner is showing and resets bWait so the
     * next showWait can create a new one.
     */
    public void hideWait() {
        if (bWait != null && bWait.isShowing()) {
            bWait.dismiss();
            bWait = null;
        }
    }


    /*****************************
     * Google接続関連
     *****************************/
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The spinner appears once the Google client connects and stays until a save, read or
        // failure path calls hideWait.
        showWait();
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only SIGN_IN_REQUIRED starts the account resolution. Other failures are ignored.
        if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
            try {
                connectionResult.startResolutionForResult(activity, REQUEST_UPDATE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the matching daily read for each subscription type: 0 steps, 1 blood pressure, 2
     * weight and 3 body fat. Weight and fat both read from mUpdateWeight to mCalendar, and other
     * types are ignored.
     */
    @Override
    public void onSubscribeSuccess(int status, int type) {
        Log.i("FitnessApi", "onSubscribeSuccess:" + type);
        switch (type) {
            case 0 :
                saveDayStep(mUpdateStep, mCalendar);
                break;
            case 1 :
                saveDayBpm(mUpdateBpm, mCalendar);
                break;
            case 2 :
                saveDayWeight(mUpdateWeight, mCalendar);
                break;
            case 3 :
                saveDayFat(mUpdateWeight, mCalendar);
                break;
        }
    }

    @Override
    public void onSubscribeFailed() {
        hideWait();
    }

    /**
     * Upload result for one type; resultDataSet applies the local update or, for type 0, starts
     * the hourly step read.
     */
    @Override
    public void onSaveComplete(int type) {
        Log.i(TAG, "onSaveComplete:" + type);
        resultDataSet(type);
    }

    @Override
    public void onSaveError() {
        hideWait();
        bStepLoading = false;
        bBpmLoading = false;
        bWeightLoading = false;
        bFatsLoading = false;
        setData();
    }


    /*****************************
     * ヘルスデータ取得
     *****************************/
    private void getHealthData() {
        // Creates a new WebAPI on each call and attaches its listeners before sending the request.
        webApi = new WebAPI(activity);
        webApi.setSimpleCheck(true);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs webapi, JSONObject json) {
                try {
                    // Only a status that passes checkResponseStatus is parsed; a failing status
                    // shows defaults through setDataInit.
                    if (webApi.checkResponseStatus(json)) {
                        try {
                            String Date = "";
                            SharedPreferences sharedPref;
                            String appId;
                            // getString throws JSONException for any missing key, so one absent
                            // field skips everything below and goes to setDataInit.
                            PreferenceUtil.setOmronUrl(activity, json.getString("signin_url"));
                            JSONObject objStep = json.getJSONObject("step");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                            // The step date is always today's date on the device, whatever step
                            // object the server returns.
                            String stDate = sdf.format(new Date());
                            Date = stDate;
                            PreferenceUtil.setStepDate(activity, Date);
                            // An empty step value is stored as "0", while the empty
                            // blood-pressure, temperature and weight fields below are stored as
                            // null.
                            if (!objStep.getString("step").equals("")) {
                                PreferenceUtil.setStepValue(activity, objStep.getString("step"));
                            } else {
                                PreferenceUtil.setStepValue(activity, "0");
                            }
                            PreferenceUtil.setOmronStepGraphUrl(activity, objStep.getString("graph"));

                            JSONObject objBp = json.getJSONObject("bp");
                            if (!objBp.getString("low").equals("")) {
                                PreferenceUtil.setBpLowValue(activity, objBp.getString("low"));
                            } else {
                                PreferenceUtil.setBpLowValue(activity, null);
                            }
                            if (!objBp.getString("high").equals("")) {
                                PreferenceUtil.setBpHighValue(activity, objBp.getString("high"));
                            } else {
                                PreferenceUtil.setBpHighValue(activity, null);
                            }
                            if (!objBp.getString("hr").equals("")) {
                                PreferenceUtil.setBpHrValue(activity, objBp.getString("hr"));
                            } else {
                                PreferenceUtil.setBpHrValue(activity, null);
                            }
                            if (!objBp.getString("date").equals("")) {
                                PreferenceUtil.setBpDate(activity, objBp.getString("date"));
                            } else {
                                PreferenceUtil.setBpDate(activity, null);
                            }

                            JSONObject objBt = json.getJSONObject("bt");
                            if (!objBt.getString("id").equals("")) {
                                PreferenceUtil.setBtId(activity, objBt.getString("id"));
                            } else {
                                PreferenceUtil.setBtId(activity, null);
                            }
                            if (!objBt.getString("temperature").equals("")) {
                                // Non-empty temperatures pass through Util.ifNumericAddPointZero
                                // before being stored.
                                String temp = Util.ifNumericAddPointZero(objBt.getString("temperature"));
                                PreferenceUtil.setBtValue(activity, temp);
                            } else {
                                PreferenceUtil.setBtValue(activity, null);
                            }
                            if (!objBt.getString("date").equals("")) {
                                PreferenceUtil.setBtDate(activity, objBt.getString("date"));
                            } else {
                                PreferenceUtil.setBtDate(activity, null);
                            }
                            if (!objBt.getString("symptom").equals("")) {
                                PreferenceUtil.setBtSymptom(activity, objBt.getString("symptom"));
                            } else {
                                PreferenceUtil.setBtSymptom(activity, null);
                            }

                            JSONObject objBw = json.getJSONObject("bw");
                            if (!objBw.getString("weight").equals("")) {
                                PreferenceUtil.setWeightValue(activity, objBw.getString("weight"));
                            } else {
                                PreferenceUtil.setWeightValue(activity, null);
                            }
                            if (!objBw.getString("bodyfat").equals("")) {
                                PreferenceUtil.setBfValue(activity, objBw.getString("bodyfat"));
                            } else {
                                PreferenceUtil.setBfValue(activity, null);
                            }
                            if (!objBw.getString("date").equals("")) {
                                PreferenceUtil.setWeightDate(activity, objBw.getString("date"));
                            } else {
                                PreferenceUtil.setWeightDate(activity, null);
                            }
                            // A non-empty sign-in URL from the server opens the login screen. Its
                            // result goes through REQUEST_UPDATE, and a sign-in made there reloads
                            // the data.
                            String url = PreferenceUtil.getOmronUrl(activity);
                            if (!url.equals("")) {
                                sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                appId = sharedPref.getString("KEY_APP_ID", "");
                                Intent intent = new Intent(getContext(), OmronLoginActivity.class);
                                intent.putExtra("OMRON_URI", url);
                                intent.putExtra("OMRON_APP_ID", appId);
                                startActivityForResult(intent, REQUEST_UPDATE);
                            }

                            // The Google Fit sync starts only when at least one type preference is
                            // "1". Otherwise setData runs at once, and with no loading flags set
                            // it fills the cards straight from the values just stored.
                            if (PreferenceUtil.getStepType(activity).equals("1")
                                    || PreferenceUtil.getBpType(activity).equals("1")
                                    || PreferenceUtil.getWeightType(activity).equals("1")) {
                                // GoogleFitInit needs Google Fit to be accessible; if it is not,
                                // ACTIVITY_RECOGNITION is requested and onRequestPermissionsResult
                                // continues the flow.
                                if (Common.isAccessibleGoogleFit(activity)) {
                                    GoogleFitInit();
                                } else {
                                    requestPermissions(
                                            new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                                            PERMISSION_REQUEST_CODE_GOOGLE_FIT);
                                }
                            } else {
                                setData();
                            }

                        } catch (JSONException e) {
                            // Invalid fields show fallback values, though anything stored before
                            // the failing key remains in preferences.
                            setDataInit();
                            e.printStackTrace();
                        }

                    } else {
                        setDataInit();
                    }
                } catch (JSONException e) {
                    // A JSONException from checkResponseStatus is only logged, and the cards are
                    // not refilled.
                    e.printStackTrace();
                }
            }
            @Override
            public void onCancel(JSONObject json) {
            }
            @Override
            public void onError(WebAPI.WebAPIs webapi, ErrorResponse error) {
                // Network or server errors are reported through WebAPI and then shown as fallback
                // values.
                webApi.ShowError(error);
                setDataInit();
            }
        };
        // When the token-refresh listener fires, the same request is sent again and the code it
        // passes is ignored.
        webApi.refreshTokenListener = code -> webApi.GetHealthdata(false);
        webApi.GetHealthdata(false);
    }

    @Override
    public void onClick(View view) {
        Util.delayAlfaBack(view);
        switch (view.getId()) {
            case R.id.AccountLinkButton:
                Intent intent = new Intent(activity, RegisterTeamIdActivity.class);
                // Both the register and login screens receive the same marker extra, set to an
                // empty string.
                intent.putExtra("CALL_FROM_REGISTER_ACTIVITY_LINK", "");
                this.startActivityForResult(intent, REQUEST_UPDATE);
                break;
            case R.id.LoginLinkButton:
                Intent intent2 = new Intent(activity, TeamAuthenticationActivity.class);
                intent2.putExtra("CALL_FROM_REGISTER_ACTIVITY_LINK", "");
                this.startActivityForResult(intent2, REQUEST_UPDATE);
                break;
            case R.id.health_setting_link:
                Intent back = new Intent(getActivity(), HealthSettingActivity.class);
                startActivityForResult(back, REQUEST_UPDATE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPDATE:
                // A normal OK or the login screen's own success code rebuilds the cards and
                // fetches again, which may also restart the Google Fit sync.
                if (resultCode == Activity.RESULT_OK || resultCode == OmronLoginActivity.RESULT_OMRON_LOGIN_OK) {
                    updateDataSet();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_GOOGLE_FIT:
                // Only the first grant result is checked. A denial skips Google Fit, and setData
                // shows the server values because no loading flag was set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GoogleFitInit();
                } else {
                    setData();
                }
                break;
        }
    }

    /**
     * The registration screen is launched from the host activity, so its result goes to the
     * activity's onActivityResult, not to this fragment's.
     */
    public void startHealthSelectForRegistrationActivity() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, HealthSelectForRegistrationActivity.class);
        activity.startActivityForResult(intent, REQUEST_UPDATE);
    }

    public void updateFloatingActionButton() {
        if (activity == null) {
            return;
        }
        // The host must be a MyKarteActivity; the cast runs before the instanceof check, so
        // another host type would throw here.
        MyKarteActivity a = (MyKarteActivity) activity;
        if (a instanceof MyKarteActivity){
            a.updateFloatingActionButton();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Caching the activity here makes it available to onCreateView and every callback; later
        // calls check it for null against detach.
        this.activity = getActivity();
    }
}
