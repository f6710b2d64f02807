/*
 * Shows the day's steps and calories in a web graph, fed either from a server API or from Google
 * Fit depending on the stored step type. With step type "2", getPhysical fetches a step total and
 * hourly steps from the server and reloads the graph URL. Otherwise, once activity-recognition
 * permission is granted, googleFitInit picks a start date and builds the ActiveController client.
 * onSubscribeSuccess then starts a chain: saveDayStep reads daily totals up to yesterday,
 * resultSaveStep groups them into mStepList, readHourStep reads today by the hour, and
 * resultReadData reloads the graph and sends every day through callSetStep. Both reads share the
 * stepDate/stepValue lists and the compStep counter; the daily read finishes before the hourly
 * read resets and reuses them.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.FitnessItemDto;
import net.elrivex.mysos.dto.StepHours;
import net.elrivex.mysos.fragment.WebFragment;
import net.elrivex.mysos.listener.ActiveControllerListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.ActiveController;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveMeterActivity extends BaseFragmentActivity implements View.OnClickListener, WebFragment.ResponseListener, ActiveControllerListener {
	private static final String TAG = "FitnessApi";
	/**
	 * Request code for the activity-recognition permission request, matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE_GOOGLE_FIT = 0;
	private TextView tvDate;
	/**
	 * Moment captured once in onCreate; it gives the day and end time of the hourly read, the date
	 * of today's item, and is handed to the history screens.
	 */
	private Calendar mCalendar;
	private ActiveController mController;
	/**
	 * Daily basic calorie for mCalendar's date; googleFitInit and getPhysical divide it by 24 into
	 * mBasicPerHour for the per-hour calorie figures.
	 */
	private double mBasic;
	private WebFragment webFragment;
	private ProgressDialog bWait;
	/**
	 * Parallel to stepValue: entry i of one pairs with entry i of the other. It holds "yyyy-MM-dd"
	 * strings during the daily read and "HH" strings during the hourly read.
	 */
	private ArrayList<String> stepDate;
	private ArrayList<Integer> stepValue;
	private ArrayList<StepHours> mDateSet;
	private double mBasicPerHour;
	/**
	 * First day of the daily read, set only by googleFitInit.
	 */
	private Calendar mUpdateStep;

	/**
	 * Set to the bucket count of a read; each processed data set counts it down, and the call that
	 * brings it to zero or below runs the result step.
	 */
	private int compStep = 0;

	/**
	 * Also turned into the goal calorie sent with every graph URL.
	 */
	private static final int GOAL_STEP = 10000;

	/**
	 * Daily items built by resultSaveStep, with today's item appended by resultReadData before all
	 * of them are sent together.
	 */
	ArrayList<FitnessItemDto> mStepList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_meter);

		TextView tvTitle = findViewById(R.id.title);
		TextView headerEditButton = findViewById(R.id.header_edit_button);
		ImageButton btnBack = findViewById(R.id.img_back);
		tvDate = findViewById(R.id.active_date_text);

		tvTitle.setText(R.string.Top_PhysicalActivityLevel);
		headerEditButton.setText("AGEs");
		headerEditButton.setVisibility(View.VISIBLE);
		headerEditButton.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		mCalendar = Calendar.getInstance();
		mController = ActiveController.getInstance(this);
		mBasic = mController.getBasicCalorie(mCalendar);

		// Placeholder graph with zero totals and one zero per hour so of the day so far, shown
		// before any data arrives.
		String url = getString(R.string.base_uri)
				+ "graph/dashboard/?step=0&calorie=0&goalstep="
				+ GOAL_STEP
				+ "&goalcalorie=" + mController.getTotalCalorie(GOAL_STEP, null, mBasic)
				+ "&steps=" + createDefaultStepValue() + "&calories=";
		webFragment = WebFragment.newInstance(url, false);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.active_container, webFragment).commit();
		} else {
			// The restored fragment is the one on screen, so the graph reloads go to it.
			webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.active_container);
		}

		// Picks the data source; the same three-way choice is repeated in onActivityResult.
		if (PreferenceUtil.getStepType(this).equals("2")) {
			getPhysical();
		}else if(Common.isAccessibleGoogleFit(this)) {
			googleFitInit();
		}else{
			// If granted, onRequestPermissionsResult calls googleFitInit; if denied, nothing
			// further loads and the placeholder graph stays.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_REQUEST_CODE_GOOGLE_FIT);
		}
	}

	private void googleFitInit(){
		mBasicPerHour = mBasic / 24;

		// Slashes in the saved date are replaced with dashes so it parses with the "yyyy-MM-dd"
		// pattern.
		String update = PreferenceUtil.getUserLatestStepDate(this);
		Calendar defaultDate = Calendar.getInstance();
		defaultDate.add(Calendar.MONTH, -1);
		if (update.equals("")) {
			mUpdateStep = defaultDate;
		} else {
			mUpdateStep = Util.getCalendarDateFormat("yyyy-MM-dd", update.replace("/", "-"));
			// The start is the earlier of the saved date and one month ago: a date saved ten days
			// ago is later, so the read starts a month back; one saved two months ago is kept.
			if (mUpdateStep.compareTo(defaultDate) > 0) {
				mUpdateStep = defaultDate;
			}
		}

		// The controller reports back through the listener methods below; onSubscribeSuccess is
		// the one that starts the step reads.
		mController.buildClient(this, true, false, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The controller is disconnected and any progress dialog dismissed before the activity's
		// window goes away.
		if (mController != null) mController.disconnect();
		hideWait();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_edit_button:
				startActivity(new Intent(getApplicationContext(), AgesHistoryActivity.class));
				break;
			case R.id.img_back:
				finish();
				break;
		}
	}

	@Override
	public void onStepHistory() {
		if (mCalendar != null) {
			Intent intent = new Intent(getApplicationContext(), StepHistoryActivity.class);
			Bundle args = new Bundle();
			// The history screens receive the same reference moment under the key "active_data".
			args.putSerializable("active_data", mCalendar);
			intent.putExtras(args);
			startActivity(intent);
		}
	}

	@Override
	public void onCalorieHistory() {
		if (mCalendar != null) {
			Intent intent = new Intent(getApplicationContext(), CalorieHistoryActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("active_data", mCalendar);
			intent.putExtras(args);
			startActivity(intent);
		}
	}

	@Override
	public void onLoadingFinish() {
		// Called by WebFragment once the graph page has loaded; it ends the progress dialog and
		// shows when the data was taken.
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
		switch (resultCode) {
			// result codes for which no reload is done
			case RESULT_CANCELED:
			case 2:
			case 31:
				break;
			// Any other result code, including a return from the sign-in flows started with
			// request code 103, reruns the same source choice as onCreate so the data is loaded
			// again.
			default:
				if(PreferenceUtil.getStepType(this).equals("2")) {
					getPhysical();
				}else if(Common.isAccessibleGoogleFit(this)){
					googleFitInit();
				}else{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_REQUEST_CODE_GOOGLE_FIT);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE_GOOGLE_FIT) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//googleのヘルス＆フィットネス-アクティビティ
				googleFitInit();
			}
		}
	}

	private void readHourStep(){
		stepValue = new ArrayList<Integer>();
		stepDate = new ArrayList<String>();

		// Window runs from midnight of mCalendar's day up to mCalendar's own hour, minute and
		// second.
		Calendar cal = new GregorianCalendar();
		cal.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long startTime = cal.getTimeInMillis();
		cal.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
		long endTime = cal.getTimeInMillis();
		mController.FitnessHourlyStepRequest(startTime, endTime).setResultCallback(
				new ResultCallback<DataReadResult>() {
					@Override
					public void onResult(@NonNull DataReadResult dataReadResult) {
						Log.i(TAG, "status" + dataReadResult.getStatus().toString());
						// Buckets are used when present; otherwise the top-level data sets are
						// read with compStep left as it is.
						if (dataReadResult.getBuckets().size() > 0) {
							compStep = dataReadResult.getBuckets().size();
							Log.i(TAG, "bukets(" + compStep + ")");
							for (Bucket bucket : dataReadResult.getBuckets()) {
								List<DataSet> dataSets = bucket.getDataSets();
								for (DataSet dataSet : dataSets) {
									dumpHourlyStepData(dataSet);
								}
							}
						} else if (dataReadResult.getDataSets().size() > 0) {
							Log.i(TAG, "dataSets");
							for (DataSet dataSet : dataReadResult.getDataSets()) {
								dumpHourlyStepData(dataSet);
							}
						} else {
							// With no data at all only the dialog is dismissed, and the graph
							// keeps whatever it last showed.
							hideWait();
						}
					}
				}
		);
	}

	private void saveDayStep(Calendar saveStart, Calendar saveEnd){
		// A start later than the end leaves no whole day to read, so the flow goes straight to
		// today's hourly read.
		if(saveStart.compareTo(saveEnd) > 0){
			readHourStep();
			return;
		}

		// The counter and both lists are reset here because the daily read always runs first in
		// the chain.
		compStep = 0;
		stepValue = new ArrayList<Integer>();
		stepDate = new ArrayList<String>();

		// Covers whole days, from 00:00:00 of the start day to 23:59:59 of the end day.
		Calendar cal = new GregorianCalendar(saveStart.get(Calendar.YEAR), saveStart.get(Calendar.MONTH), saveStart.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long startTime = cal.getTimeInMillis();
		cal.set(saveEnd.get(Calendar.YEAR), saveEnd.get(Calendar.MONTH), saveEnd.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		long endTime = cal.getTimeInMillis();
		mController.FitnessStepRequest(startTime, endTime).setResultCallback(
				new ResultCallback<DataReadResult>() {
					@Override
					public void onResult(@NonNull DataReadResult dataReadResult) {
						Log.i(TAG, "status" + dataReadResult.getStatus().toString());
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
							// An empty result still goes through resultSaveStep, which then moves
							// on to the hourly read.
							resultSaveStep();
						}
					}
				}
		);
	}

	private void dumpDataStep(DataSet dataSet) {
		Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());

		// Each point is keyed by the date of its end time in the same "yyyy-MM-dd" form that
		// resultSaveStep parses back.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

		for (DataPoint dp : dataSet.getDataPoints()) {
			Log.i(TAG, "Data point:");
			Log.i(TAG, "\tType: " + dp.getDataType().getName());
			Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
			Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
			// One list entry is added per field of the point, its value read as an int.
			for (Field field : dp.getDataType().getFields()) {
				Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
				stepValue.add(dp.getValue(field).asInt());
				stepDate.add(dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
			}
		}

		compStep--;
		if(compStep <= 0){
			resultSaveStep();
		}
	}

	private void dumpHourlyStepData(DataSet dataSet) {
		Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());

		// Each point is keyed only by the two-digit hour of its end time, which resultReadData
		// parses as an hour index.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH", Locale.JAPAN);

		for (DataPoint dp : dataSet.getDataPoints()) {
			Log.i(TAG, "Data point:");
			Log.i(TAG, "\tType: " + dp.getDataType().getName());
			Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
			Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
			for (Field field : dp.getDataType().getFields()) {
				Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
				stepValue.add(dp.getValue(field).asInt());
				stepDate.add(dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
			}
		}

		compStep--;
		if(compStep <= 0){
			resultReadData();
		}
	}

	private void resultSaveStep(){
		// Consecutive entries with the same day are summed, and a change of day closes the group
		// under the previous entry's date. For dates d1, d1, d2 with values 100, 200, 50, the loop
		// adds (d1, 300) and the code after it adds (d2, 50). Entries are expected in day order; a
		// day that appears again later starts a new item.
		if(stepDate != null && stepDate.size() > 0){
			Calendar base = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(0));
			int step = stepValue.get(0);
			for(int i = 1; i < stepDate.size(); i ++) {
				Calendar comp = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(i));
				if (base.get(Calendar.YEAR) == comp.get(Calendar.YEAR) && base.get(Calendar.MONTH) == comp.get(Calendar.MONTH) && base.get(Calendar.DAY_OF_MONTH) == comp.get(Calendar.DAY_OF_MONTH)) {
					step += stepValue.get(i);
				} else {
					// The calorie of each day comes from getTotalCalorie with the day's steps and
					// the daily basic calorie.
					FitnessItemDto item = new FitnessItemDto();
					item.setStep(String.valueOf(step));
				    item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
					item.setDate(stepDate.get(i - 1));
					mStepList.add(item);
					base = Util.getCalendarDateFormat("yyyy-MM-dd", stepDate.get(i));
					step = stepValue.get(i);
				}
			}
			// The last day's group is never closed inside the loop, so it is added here.
			FitnessItemDto item = new FitnessItemDto();
			item.setStep(String.valueOf(step));
			item.setCalorie(String.valueOf(mController.getTotalCalorie(step, null, mBasic)));
			item.setDate(stepDate.get(stepDate.size() - 1));
			mStepList.add(item);
		}
		Log.d(TAG, "THREAD_FINISH");

		// The hourly read runs next whether or not any daily data was found.
		readHourStep();
		hideWait();
	}

	private void resultReadData(){
		Calendar nowTime = Calendar.getInstance();
		// One slot per hour from 0 through the current hour: at 14:30 the arrays have 15 slots,
		// indices 0 to 14.
		int steps[] = new int[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
		double calorie[] = new double[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
		String data[] = new String[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
		// Without hourly data the arrays stay at zero and a zero graph is still sent.
		if(stepDate != null) {
			for (int i = 0; i < steps.length; i++) {
				int tempStep = 0;
				for(int j = 0; j < stepValue.size(); j++) {
					// In this pass stepDate holds "HH" strings from dumpHourlyStepData, not dates,
					// so each one is parsed as an hour index.
					if(Integer.valueOf(stepDate.get(j)) == i) {
						tempStep += stepValue.get(j);
					}
				}
				steps[i] = tempStep;
				// Finished hours pass null to getStepCalorie, while the last slot, the current
				// hour, passes nowTime.
				calorie[i] = i < steps.length - 1? mController.getStepCalorie(tempStep, null, mBasicPerHour): mController.getStepCalorie(tempStep, nowTime, mBasicPerHour);
				data[i] = String.valueOf(i);
			}
		}

		StringBuilder strSteps = new StringBuilder();
		StringBuilder strData = new StringBuilder();
		StringBuilder strValue = new StringBuilder();

		// Totals and comma lists are built in one pass: hourly steps 0, 120, 300 give the list
		// "0,120,300" and a total of 420. At least one slot always exists, so index 0 is present.
		int mStep = steps[0];
		double mCalorie = calorie[0];
		strSteps.append(steps[0]);
		strValue.append(calorie[0]);
		strData.append(data[0]);
		for (int i = 1; i < steps.length; i++) {
			strSteps.append(",");
			strSteps.append(steps[i]);
			strValue.append(",");
			strValue.append(calorie[i]);
			strData.append(",");
			strData.append(data[i]);
			mStep += steps[i];
			mCalorie += calorie[i];
		}
		PreferenceUtil.setStepValue(this, String.valueOf(mStep));
		// Only the calorie total is floored at zero; the step total is used as summed.
		mCalorie = mCalorie < 0? 0: mCalorie;

		// Setting this activity as listener lets onLoadingFinish or onLoadingError dismiss the
		// dialog after the reload.
		webFragment.setResponseListener(this);
		webFragment.setUrlReload(getString(R.string.base_uri)
				+ "graph/dashboard/?step=" + mStep
				+ "&calorie=" + mCalorie
				+ "&goalstep=" + GOAL_STEP
				+ "&goalcalorie=" + mController.getTotalCalorie(GOAL_STEP, null, mBasic)
				+ "&steps=" + strSteps
				+ "&calories=" + strValue);

		FitnessDto fitinessDto = new FitnessDto();
		FitnessItemDto fiDto = new FitnessItemDto();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
		fiDto.setDate(dateFormat.format(mCalendar.getTime()));
		fiDto.setStep(String.valueOf(mStep));
		// Today's item carries the rounded calorie total, while the graph URL carries the
		// unrounded one.
		fiDto.setCalorie(String.valueOf(Math.round(mCalorie)));
		mStepList.add(fiDto);
		fitinessDto.setSteps(mStepList);

		// Sends the daily items and today's item together, keyed to mCalendar.
		mController.callSetStep(fitinessDto, mCalendar);
		hideWait();
	}

	private void showWait() {
		// At most one dialog is shown at a time, and it cannot be cancelled by the user, so only
		// hideWait removes it.
		if (bWait == null) {
			bWait = new ProgressDialog(this);
			bWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			bWait.setMessage(getString(R.string.Common_ProcessingData));
			bWait.setCancelable(false);
			bWait.show();
		}
	}

	private void hideWait() {
		// The field is cleared so the next showWait builds a fresh dialog.
		if (bWait != null) {
			bWait.dismiss();
			bWait = null;
		}
	}

	private void getPhysical(){
		final WebAPI webApi = new WebAPI(this);

		webApi.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPI.WebAPIs apiName, JSONObject response) {
				// Only a response that passes CheckStatus updates the graph; otherwise nothing
				// changes.
				if(webApi.CheckStatus(response)){
					try {
						// The server's "steps" string is used as it stands for the total, both in
						// the stored value and in the graph's step parameter.
						StringBuilder strSteps = new StringBuilder(response.getString("steps"));
						Gson gson = new Gson();
						// The "hours" JSON is parsed with Gson into a list of StepHours, one per
						// hour.
						mDateSet = gson.fromJson(response.getString("hours"), new TypeToken<Collection<StepHours>>() {}.getType());

						// The sign-in URL is stored and read back; a non-empty one opens the
						// sign-in screen for request code 103, whose result comes back through
						// onActivityResult. The graph below is built either way.
						PreferenceUtil.setOmronUrl(ActiveMeterActivity.this, response.getString("signin_url"));

						String url = PreferenceUtil.getOmronUrl(ActiveMeterActivity.this);
						if (!url.equals("")) {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ActiveMeterActivity.this);
							String strAppId = pref.getString("KEY_APP_ID", "");

							Intent intent = new Intent(ActiveMeterActivity.this, OmronLoginActivity.class);
							intent.putExtra("OMRON_URI", url);
							intent.putExtra("OMRON_APP_ID", strAppId);
							startActivityForResult(intent, 103);
						}

						mBasicPerHour = mBasic / 24;
						Calendar nowTime = Calendar.getInstance();
						int steps[] = new int[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
						double calorie[] = new double[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
						String data[] = new String[nowTime.get(Calendar.HOUR_OF_DAY) + 1];
						// Each hour from 0 through the current one is read by index, so the list
						// must hold at least that many entries, and each step value must parse as
						// an integer.
						if(mDateSet != null) {
							for (int i = 0; i < steps.length; i++) {
								steps[i] = Integer.valueOf(mDateSet.get(i).getStep());
								calorie[i] = i < steps.length - 1? mController.getStepCalorie(steps[i], null, mBasicPerHour): mController.getStepCalorie(steps[i], nowTime, mBasicPerHour);
								data[i] = String.valueOf(i);
							}
						}

						StringBuilder strHourSteps = new StringBuilder();
						StringBuilder strValue = new StringBuilder();
						StringBuilder strData = new StringBuilder();

						// Unlike the Google Fit path, the step total is not summed from the hours
						// and the calorie total is not floored at zero.
						double mCalorie = calorie[0];
						strHourSteps.append(steps[0]);
						strValue.append(calorie[0]);
						strData.append(data[0]);
						for (int i = 1; i < steps.length; i++) {
							strHourSteps.append(",");
							strHourSteps.append(steps[i]);
							strValue.append(",");
							strValue.append(calorie[i]);
							strData.append(",");
							strData.append(data[i]);
							mCalorie += calorie[i];
						}
						PreferenceUtil.setStepValue(ActiveMeterActivity.this, String.valueOf(strSteps.toString()));

						webFragment.setResponseListener(ActiveMeterActivity.this);
						webFragment.setUrlReload(getString(R.string.base_uri)
								+ "graph/dashboard/?step=" + strSteps
								+ "&calorie=" + mCalorie
								+ "&goalstep=" + GOAL_STEP
								+ "&goalcalorie=" + mController.getTotalCalorie(GOAL_STEP, null, mBasic)
								+ "&steps=" + strHourSteps
								+ "&calories=" + strValue);
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
				webApi.ShowError(errorResponse);
			}

			@Override
			public void onCancel(JSONObject response) {

			}
		};

		// After a token refresh the same request is sent again.
		webApi.refreshTokenListener = code -> webApi.GetPhysicalActivity();

		webApi.GetPhysicalActivity();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// The dialog stays up until a load finishes or fails.
		showWait();
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only a sign-in-required failure is resolved, through the same request code 103 used by
		// the server sign-in screen.
		if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
			try {
				result.startResolutionForResult(this, 103);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSubscribeSuccess(int calorie, int step) {
		Log.i(TAG, "onSubscribeSuccess:" + step);

		// The daily read ends yesterday; today is read by the hour.
		Calendar saveEnd = Calendar.getInstance();
		saveEnd.add(Calendar.DAY_OF_MONTH, -1);
		// Uses the start chosen by googleFitInit, so that method must have run before this
		// callback.
		saveDayStep(mUpdateStep, saveEnd);
	}

	@Override
	public void onSubscribeFailed() {
		// Each failure callback dismisses the dialog so the screen is not left blocked.
		hideWait();
	}

	@Override
	public void onSaveComplete(int saveStep) {
		Log.i(TAG, "onSaveComplete:" + saveStep);
	}

	@Override
	public void onSaveError() {
		hideWait();
	}

	private String createDefaultStepValue() {
		// Gives one zero per hour so far, the same count as the hourly arrays in resultReadData:
		// at 14:30 it returns "0" and fourteen more ",0", 15 values in all.
		Calendar now = Calendar.getInstance();
		int currentHour = now.get(Calendar.HOUR_OF_DAY);

		StringBuilder pointStr = new StringBuilder();
		pointStr.append("0");
		for (int i = 0; i < currentHour; i++) {
			pointStr.append(",").append("0");
		}
		return pointStr.toString();
	}
}
