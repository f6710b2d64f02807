/*
 * Shows the measurement history of one health type, picked by the "health_type" extra (1 blood
 * pressure and heart rate, 2 weight and body fat, 4 body temperature), as a week, month or year
 * page. Tab and arrow clicks change mCurrent and the page index, then call setDayData, which works
 * out the period, sets the header and arrow visibility, and calls one of six fetch methods. Each
 * fetch builds its own WebAPI whose listener fills the ListView and calls setLayoutChange to show
 * either the server-drawn graph or the empty-state text. A floating button opens the entry screen
 * for the type, and a successful return reloads the current page through setTabs.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.BPHistoryAdapter;
import net.elrivex.mysos.adapter.BPYearHistoryAdapter;
import net.elrivex.mysos.adapter.BTHistoryAdapter;
import net.elrivex.mysos.adapter.BTYearHistoryAdapter;
import net.elrivex.mysos.adapter.WeightHistoryAdapter;
import net.elrivex.mysos.adapter.WeightYearHistoryAdapter;
import net.elrivex.mysos.dto.BPHistoryDto;
import net.elrivex.mysos.dto.BPYearHistoryDto;
import net.elrivex.mysos.dto.BTHistoryDto;
import net.elrivex.mysos.dto.BTYearHistoryDto;
import net.elrivex.mysos.dto.WeightHistoryDto;
import net.elrivex.mysos.dto.WeightYearHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.BloodPressureData;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the back button, both arrows, the three tabs and both floating
 * buttons, so onClick tells them apart by view id.
 */
public class HealthHistoryActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Request codes for the three entry screens; onActivityResult treats all three the same way,
	 * so their values only need to differ from codes handled by the base class.
	 */
	private static final int REQUEST_CODE_SET_BP = 0;
	private static final int REQUEST_CODE_SET_BT = 1;
	private static final int REQUEST_CODE_SET_WEIGHT = 2;

	private Button mLeftBtn;
	private Button mRightBtn;
	private TextView tvDate;
	/**
	 * Date the shown period is built around. Arrows shift it by a week, month or year, and
	 * setDayData may clamp it on the month and year pages.
	 */
	private Calendar mCurrent;
	private TextView tvNotList;
	/**
	 * Lower bound for month and year navigation. onCreate sets only its year, month and day, so
	 * its time of day stays that of creation.
	 */
	private Calendar mLatest;
	/**
	 * mLatest's date plus seven days; the week page shows the left arrow only while mCurrent is at
	 * or after this.
	 */
	private Calendar mStart;
	/**
	 * Today's date minus seven days; the week page shows the right arrow only while mCurrent is at
	 * or before this, so it cannot move past the current week.
	 */
	private Calendar mEnd;
	/**
	 * Creation time of the activity, used as the upper bound when clamping mCurrent on the month
	 * and year pages.
	 */
	private Calendar mNow;
	private LinearLayout mainLayout;

	private TextView mTab1;
	private TextView mTab2;
	private TextView mTab3;

	/**
	 * Current page: 0 is week, 1 is month, 2 is year. setTabs updates it, and the arrow handlers
	 * read it to choose the step size.
	 */
	private int mPageIndex = 0;
	/**
	 * Stays 0 when the intent has no extras. Type 0 gets an empty title and no floating button,
	 * and setDayData sends every type except 1 and 4 to the weight endpoints.
	 */
	private int mType;

	private ListView mList;
	private WebView mWebView;

	/**
	 * One button sits over the list layout and one over the empty-state layout. Both use the id
	 * floating_action_button, so a single case in onClick handles either.
	 */
	FloatingActionButton fabButton,fabButtonNoList;
	/**
	 * Natural height of the floating button layout, used as the minimum height of the list footer
	 * so the last row can scroll clear of the button.
	 */
	private int fabSpaceHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_health_history);

		// Without extras mType keeps its default of 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			mType = bundle.getInt("health_type");
		}

		TextView vTitle = (TextView)findViewById(R.id.title);
		ImageButton vBackBtn = (ImageButton)findViewById(R.id.img_back);
		vBackBtn.setOnClickListener(this);
		switch (mType) {
			case 1:
				vTitle.setText(getString(R.string.HealthInfo_BloodPressureAndHeartRate));
				break;
			case 2:
				vTitle.setText(String.format("%s / %s", getString(R.string.Weight),getString(R.string.HealthInfo_BodyFat)));
				break;
			case 4:
				vTitle.setText(getString(R.string.Bodytemperature_Title));
				break;
			default:
				vTitle.setText("");
				break;
		}

		mTab1 = (TextView)findViewById(R.id.health_tab_1);
		mTab2 = (TextView)findViewById(R.id.health_tab_2);
		mTab3 = (TextView)findViewById(R.id.health_tab_3);
		mLeftBtn = (Button)findViewById(R.id.date_left_button);
		mRightBtn = (Button)findViewById(R.id.date_right_button);
		tvDate = (TextView)findViewById(R.id.health_date_text);
		mWebView = (WebView)findViewById(R.id.health_container);
		mList = (ListView)findViewById(R.id.blood_list_layout);
		tvNotList = (TextView)findViewById(R.id.blood_not_list_text);
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);

		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);


		// All five calendars start at the current moment; the lines below overwrite only the date
		// part of mLatest, mStart and mEnd.
		mCurrent = Calendar.getInstance();
		mNow = Calendar.getInstance();
		mLatest = Calendar.getInstance();
		mStart = Calendar.getInstance();
		mEnd = Calendar.getInstance();
		mLatest.set(1970, 0, 1);
		mStart.set(mLatest.get(Calendar.YEAR),mLatest.get(Calendar.MONTH),mLatest.get(Calendar.DAY_OF_MONTH));
		mStart.add(Calendar.DATE,+7);
		mEnd.set(mNow.get(Calendar.YEAR),mNow.get(Calendar.MONTH),mNow.get(Calendar.DAY_OF_MONTH));
		mEnd.add(Calendar.DATE,-7);

		// The graph is a web page loaded into this view, so JavaScript is enabled. Wide viewport
		// with overview mode scales the page to the view's width.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setScrollbarFadingEnabled(true);

		// Highlights the week tab and starts the first fetch for the week containing today.
		setTabs(mPageIndex);

		//スペース用View
		CoordinatorLayout fabLayout = (CoordinatorLayout) findViewById(R.id.floating_action_button_layout);
		//コンテンツがなくても正しく得られるようフレームを生成
		fabLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Measuring with UNSPECIFIED in both directions yields the layout's own preferred height
		// even before anything is laid out.
		int measuredHeight = fabLayout.getMeasuredHeight();
		setFabSpaceHeight(measuredHeight);

		CoordinatorLayout fabLayoutNoList = (CoordinatorLayout) findViewById(R.id.floating_action_button_layout_no_list);
		fabButton = ((FloatingActionButton) fabLayout.findViewById(R.id.floating_action_button));
		fabButtonNoList = ((FloatingActionButton) fabLayoutNoList.findViewById(R.id.floating_action_button));
		fabButton.setOnClickListener(this);
		fabButtonNoList.setOnClickListener(this);
		setFabSpace();
		// Both buttons are shown or hidden together, so the choice holds whichever layout
		// setLayoutChange makes visible.
		if(checkIfYouCanRegister()){
			fabButton.show();
			fabButtonNoList.show();
		}else {
			fabButton.hide();
			fabButtonNoList.hide();
		}

	}

	/**
	 * スペース用レイアウトを追加
	 */
	private void setFabSpace(){
		// The footer-count check makes this add at most one spacer, however often it is called.
		if(mList != null && mList.getFooterViewsCount() == 0){
			LayoutInflater mInflater = getLayoutInflater();
			View view2 = mInflater.inflate(R.layout.recycler_view_footer_item_view, null);
			// The spacer is transparent, its divider is hidden and it takes no clicks, so it reads
			// as blank space below the last row.
			view2.setMinimumHeight(fabSpaceHeight);
			view2.setBackgroundColor(Color.TRANSPARENT);
			view2.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
			view2.setOnClickListener(null);
			view2.setClickable(false);
			mList.addFooterView(view2);
		}
	}

	public void setFabSpaceHeight(int height) {
		this.fabSpaceHeight = height;
	}

	@Override
	public void onClick(final View v) {
		// The tapped view is disabled for 500 ms so a fast double tap counts once. Otherwise, for
		// example, two taps on an arrow would move two weeks and fire two fetches.
		v.setEnabled(false);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 0.5秒後にボタンを有効化
				v.setEnabled(true);
			}
		}, 500);

		switch (v.getId()) {
			// Going back makes the right arrow visible at once. mCurrent moves one unit of the
			// current page, and setDayData then recomputes both arrows from the new date.
			case R.id.date_left_button:
				mRightBtn.setVisibility(View.VISIBLE);
				switch (mPageIndex) {
					case 0:
						mCurrent.add(Calendar.DATE, -7);
						break;
					case 1:
						mCurrent.add(Calendar.MONTH, -1);
						break;
					case 2:
						mCurrent.add(Calendar.YEAR, -1);
						break;
				}
				setDayData(mPageIndex);
				break;
			// Mirror of the left arrow: it shows the left arrow and moves mCurrent forward one
			// unit of the current page.
			case R.id.date_right_button:
				mLeftBtn.setVisibility(View.VISIBLE);
				switch (mPageIndex) {
					case 0:
						mCurrent.add(Calendar.DATE, 7);
						break;
					case 1:
						mCurrent.add(Calendar.MONTH, 1);
						break;
					case 2:
						mCurrent.add(Calendar.YEAR, 1);
						break;
				}
				setDayData(mPageIndex);
				break;
			case R.id.img_back:
				finish();
				break;
			case R.id.health_tab_1:
				setTabs(0);
				break;
			case R.id.health_tab_2:
				setTabs(1);
				break;
			case R.id.health_tab_3:
				setTabs(2);
				break;
			// Each entry screen starts from a new, empty data object. Types other than 1, 2 and 4
			// do nothing here.
			case R.id.floating_action_button:
				switch (mType) {
					case 1:
						startSetBloodPressureActivity(new BloodPressureData());
						break;
					case 4:
						startSetBodyTempManActivity(new BodyTemperatureData());
						break;
					case 2:
						startSetWeightActivity(new WeightData());
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_SET_BP:
			case REQUEST_CODE_SET_BT:
			case REQUEST_CODE_SET_WEIGHT:
				// Only a successful save reloads. Calling setTabs with the unchanged index fetches
				// the same period again without moving mCurrent.
				if (resultCode == Activity.RESULT_OK) {
					setTabs(mPageIndex);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Resets the two tabs that are not selected to the inactive colour and state, then highlights
	 * the chosen one, so exactly one of the three is active for index 0 to 2.
	 */
	private void setTabs(int index) {
		if (index != 0) {
			mTab1.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
			mTab1.setActivated(false);
		}
		if (index != 1) {
			mTab2.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
			mTab2.setActivated(false);
		}
		if (index != 2) {
			mTab3.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
			mTab3.setActivated(false);
		}
		switch (index) {
			case 0:
				mTab1.setTextColor(ContextCompat.getColor(this, R.color.white));
				mTab1.setActivated(true);
				break;
			case 1:
				mTab2.setTextColor(ContextCompat.getColor(this, R.color.white));
				mTab2.setActivated(true);
				break;
			case 2:
				mTab3.setTextColor(ContextCompat.getColor(this, R.color.white));
				mTab3.setActivated(true);
				break;
		}

		// setDayData receives the index as an argument because mPageIndex is only updated on the
		// next line, after the fetch has been started.
		setDayData(index);
		mPageIndex = index;
	}

	private void GetBPMeasure(Calendar start, Calendar end) {
		// A new WebAPI is created per request, and its listeners are set before the call so the
		// response and the token retry both reach this instance.
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {

				// A failed status shows the empty state as well as the error, so graph and list
				// from an earlier period are not left on screen.
				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						// The adapter is replaced even when the "bp" array parses to null or
						// empty, so rows from the previous period are cleared.
						ArrayList<BPHistoryDto> mBPHisList = gson.fromJson(response.getString("bp"),new TypeToken<Collection<BPHistoryDto>>() {}.getType());
						BPHistoryAdapter adapter = new BPHistoryAdapter(HealthHistoryActivity.this, mBPHisList != null ? mBPHisList : new ArrayList<>());
						mList.setAdapter(adapter);
						if(mBPHisList != null && mBPHisList.size() > 0)
						{
							ArrayList<BPHistoryDto> temp =  gson.fromJson(response.getString("bp"),new TypeToken<Collection<BPHistoryDto>>() {}.getType());
							Collections.reverse(temp);
							// The graph path comes from the response's "graph" field and is only
							// loaded when there is at least one row.
							setLayoutChange(true, response.getString("graph"));
						}
						else
						{
							setLayoutChange(false, "");
						}
					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			// A cancelled request leaves the layout as it was.
			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		// The fixed pattern and Japanese locale keep the request dates in the same year/month/day
		// form whatever the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		final String StartDate = sdf.format(start.getTime());
		final String EndDate = sdf.format(end.getTime());
		// The retry callback ignores the code it receives and repeats the same request with the
		// same date strings.
		webApi.refreshTokenListener = code -> webApi.GetBPMeasure(StartDate, EndDate);
		webApi.GetBPMeasure(StartDate, EndDate);
	}

	/**
	 * Year is the four-digit year string built in setDayData; it is both sent to the server and
	 * parsed again below to date each row.
	 */
	private void GetBPMeasureYear(String Year) {
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						ArrayList<BPYearHistoryDto> mBPYearList = gson.fromJson(response.getString("bp"),new TypeToken<Collection<BPYearHistoryDto>>() {}.getType());
						// Unlike the week and month fetch, the adapter is only replaced when rows
						// exist. On an empty year the old adapter stays, but setLayoutChange hides
						// the list.
						if(mBPYearList != null && mBPYearList.size() > 0)
						{
							for (BPYearHistoryDto dto : mBPYearList) {
								Calendar calendar = Calendar.getInstance();
								int m = Integer.valueOf(dto.getMonth());
								// Months arrive as 1-based strings and must parse as integers. "3"
								// becomes Calendar month 2, and the row is dated the first of that
								// month in the requested year.
								calendar.set(Integer.valueOf(Year), m - 1, 1);
								dto.setDate(calendar.getTime());
							}
							BPYearHistoryAdapter adapter = new BPYearHistoryAdapter(HealthHistoryActivity.this, mBPYearList);
							mList.setAdapter(adapter);
							setLayoutChange(true, response.getString("graph"));
						}
						else
						{
							setLayoutChange(false, "");
						}

					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		webApi.refreshTokenListener = code -> webApi.GetBPMeasureYear(Year);
		webApi.GetBPMeasureYear(Year);
	}

	/**
	 * Same flow as GetBPMeasure, but rows are read from the "bt" array and shown with
	 * BTHistoryAdapter.
	 */
	private void GetBodyTemperature(Calendar start, Calendar end) {
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {

				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						ArrayList<BTHistoryDto> mBPHisList = gson.fromJson(response.getString("bt"),new TypeToken<Collection<BTHistoryDto>>() {}.getType());
						BTHistoryAdapter adapter = new BTHistoryAdapter(HealthHistoryActivity.this, mBPHisList != null ? mBPHisList : new ArrayList<>());
						mList.setAdapter(adapter);
						if(mBPHisList != null && mBPHisList.size() > 0)
						{
							ArrayList<BTHistoryDto> temp =  gson.fromJson(response.getString("bt"),new TypeToken<Collection<BTHistoryDto>>() {}.getType());
							Collections.reverse(temp);
							setLayoutChange(true, response.getString("graph"));
						}
						else
						{
							setLayoutChange(false, "");
						}
					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		final String StartDate = sdf.format(start.getTime());
		final String EndDate = sdf.format(end.getTime());
		webApi.refreshTokenListener = code -> webApi.GetBodyTemperature(StartDate, EndDate);
		webApi.GetBodyTemperature(StartDate, EndDate);
	}

	/**
	 * Yearly body temperature rows are read from "temperature", not from "bt" as in the weekly and
	 * monthly fetch.
	 */
	private void GetBodyTemperatureYear(String Year) {
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						ArrayList<BTYearHistoryDto> mBPYearList = gson.fromJson(response.getString("temperature"),new TypeToken<Collection<BTYearHistoryDto>>() {}.getType());
						if(mBPYearList != null && mBPYearList.size()>0){
							// Each row gets a Date on the first of its month in the requested
							// year, the same way as the yearly blood pressure rows.
							for (BTYearHistoryDto dto : mBPYearList) {
								Calendar calendar = Calendar.getInstance();
								int m = Integer.valueOf(dto.getMonth());
								calendar.set(Integer.valueOf(Year), m - 1, 1);
								dto.setDate(calendar.getTime());
							}
							BTYearHistoryAdapter adapter = new BTYearHistoryAdapter(HealthHistoryActivity.this, mBPYearList);
							mList.setAdapter(adapter);
							setLayoutChange(true, response.getString("graph"));
						}else {
							setLayoutChange(false, "");
						}
					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		webApi.refreshTokenListener = code -> webApi.GetBodyTemperatureYear(Year);
		webApi.GetBodyTemperatureYear(Year);
	}

	/**
	 * Weekly and monthly weight rows come from the "weight" array. As in the other two range
	 * fetches, an empty result still replaces the adapter.
	 */
	private void GetWeight(Calendar start, Calendar end) {
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {

				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						ArrayList<WeightHistoryDto> weightHisList = gson.fromJson(response.getString("weight"),new TypeToken<Collection<WeightHistoryDto>>() {}.getType());
						WeightHistoryAdapter adapter = new WeightHistoryAdapter(HealthHistoryActivity.this, weightHisList != null ? weightHisList : new ArrayList<>());
						mList.setAdapter(adapter);
						if(weightHisList != null && weightHisList.size() > 0){
							setLayoutChange(true, response.getString("graph"));
						}else {
							setLayoutChange(false, "");
						}
					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		final String StartDate = sdf.format(start.getTime());
		final String EndDate = sdf.format(end.getTime());
		webApi.refreshTokenListener = code -> webApi.GetWeight(StartDate, EndDate);
		webApi.GetWeight(StartDate, EndDate);
	}

	/**
	 * Yearly weight uses the same "weight" key as the range fetch, but parses rows as
	 * WeightYearHistoryDto and dates them by month.
	 */
	private void GetWeightYear(String Year) {
		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
				if (webApi.CheckStatus(response)) {
					try {
						Gson gson = new Gson();
						ArrayList<WeightYearHistoryDto> mWeightHisList = gson.fromJson(response.getString("weight"),new TypeToken<Collection<WeightYearHistoryDto>>() {}.getType());
						if(mWeightHisList != null && mWeightHisList.size() > 0)
						{
							for (WeightYearHistoryDto dto : mWeightHisList) {
								Calendar calendar = Calendar.getInstance();
								int m = Integer.valueOf(dto.getMonth());
								calendar.set(Integer.valueOf(Year), m - 1, 1);
								dto.setDate(calendar.getTime());
							}
							WeightYearHistoryAdapter adapter = new WeightYearHistoryAdapter(HealthHistoryActivity.this, mWeightHisList);
							mList.setAdapter(adapter);
							setLayoutChange(true, response.getString("graph"));
						}
						else{
							setLayoutChange(false, "");
						}
					} catch (JSONException e) {
						setLayoutChange(false, "");
						e.printStackTrace();
					}
				} else {
					setLayoutChange(false, "");
					webApi.ShowError(response);
				}
			}

			@Override
			public void onCancel(JSONObject response) {

			}

			@Override
			public void onError(WebAPI.WebAPIs api, ErrorResponse errorRes) {
				setLayoutChange(false, "");
				webApi.ShowError(errorRes);
			}

		};
		webApi.refreshTokenListener = code -> webApi.GetWeightYear(Year);
		webApi.GetWeightYear(Year);
	}

	/**
	 * Switches between the list-and-graph layout and the empty-state text; isShow is true only
	 * when a fetch returned at least one row.
	 */
	private void setLayoutChange(boolean isShow, String graphUrl) {
		if (isShow) {
			tvNotList.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);

			// One leading slash is stripped before the path is appended to the base_uri string;
			// for example "/g/1" becomes "g/1".
			if (graphUrl.startsWith("/")) {
				graphUrl = graphUrl.substring(1, graphUrl.length());
			}
			mWebView.loadUrl(getString(R.string.base_uri) + graphUrl);
		} else {
			tvNotList.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
			mWebView.loadUrl("");
		}
	}

	private void setDayData(int i) {
		// Both calendars start at midnight of mCurrent's date. The page then widens them into the
		// week, the month or the year.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		Calendar firstDayCal = Calendar.getInstance();
		Calendar endDayCal = Calendar.getInstance();
		firstDayCal.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		endDayCal.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		switch (i) {
			case 0:
				// The week page only checks mStart and mEnd and does not clamp mCurrent, unlike
				// the month and year pages.
				if (mStart.compareTo(mCurrent) <= 0) {
					mLeftBtn.setVisibility(View.VISIBLE);
				} else {
					mLeftBtn.setVisibility(View.GONE);
				}
				if (mEnd.compareTo(mCurrent) >= 0) {
					mRightBtn.setVisibility(View.VISIBLE);
				} else {
					mRightBtn.setVisibility(View.GONE);
				}

				// 週の開始を月曜日に合わせる
				switch (firstDayCal.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						firstDayCal.add(Calendar.DATE, -6);
						endDayCal.add(Calendar.DATE, -6);
						break;
					case Calendar.MONDAY:
						firstDayCal.add(Calendar.DATE, +0);
						endDayCal.add(Calendar.DATE, +0);
						break;
					case Calendar.TUESDAY:
						// 火曜日
						firstDayCal.add(Calendar.DATE, -1);
						endDayCal.add(Calendar.DATE, -1);
						break;
					case Calendar.WEDNESDAY:
						// 水曜日
						firstDayCal.add(Calendar.DATE, -2);
						endDayCal.add(Calendar.DATE, -2);
						break;
					case Calendar.THURSDAY:
						firstDayCal.add(Calendar.DATE, -3);
						endDayCal.add(Calendar.DATE, -3);
						break;
					case Calendar.FRIDAY:
						firstDayCal.add(Calendar.DATE, -4);
						endDayCal.add(Calendar.DATE, -4);
						break;
					case Calendar.SATURDAY:
						// 土曜日
						firstDayCal.add(Calendar.DATE, -5);
						endDayCal.add(Calendar.DATE, -5);
						break;
					default:
						break;
				}
				endDayCal.add(Calendar.DATE, 6);
				// The header shows the Monday and Sunday of the week, each passed through
				// Util.getFormattedDate from the yyyy/MM/dd string.
				tvDate.setText(String.format("%s - %s", Util.getFormattedDate(this, sdf.format(firstDayCal.getTime()), "yyyy/MM/dd"), Util.getFormattedDate(this, sdf.format(endDayCal.getTime()), "yyyy/MM/dd")));
				// Type 1 loads blood pressure and type 4 body temperature; every other value loads
				// weight.
				if(mType == 1){
					GetBPMeasure(firstDayCal, endDayCal);
				}else if(mType == 4){
					GetBodyTemperature(firstDayCal, endDayCal);
				}else{
					GetWeight(firstDayCal, endDayCal);
				}
				break;
			case 1:
				// Clamps mCurrent to no later than mNow and no earlier than mLatest, so a date
				// reached on the week page never produces a month outside that range.
				if (mNow.compareTo(mCurrent) < 0) {
					mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
				}
				if (mLatest.compareTo(mCurrent) > 0) {
					mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
				}

				// The left arrow shows while mCurrent's month is after mLatest's month; the right
				// arrow shows while it is before mNow's month.
				if ((mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR)) || ((mLatest.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR)) && mLatest.get(Calendar.MONTH) < mCurrent.get(Calendar.MONTH))) {
					mLeftBtn.setVisibility(View.VISIBLE);
				} else {
					mLeftBtn.setVisibility(View.GONE);
				}
				if ((mNow.get(Calendar.YEAR) > mCurrent.get(Calendar.YEAR)) || ((mNow.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR)) && mNow.get(Calendar.MONTH) > mCurrent.get(Calendar.MONTH))) {
					mRightBtn.setVisibility(View.VISIBLE);
				} else {
					mRightBtn.setVisibility(View.GONE);
				}

				// Covers the whole month: from the first to getActualMaximum of that month, for
				// example the 29th for February in a leap year.
				firstDayCal.set(Calendar.DAY_OF_MONTH, 1);
				endDayCal.set(Calendar.DAY_OF_MONTH, firstDayCal.getActualMaximum(Calendar.DATE));

				// Sets the process-wide default locale to the app's chosen one before formatting,
				// so the month name follows the app setting. Showing the year without the day
				// gives a month-and-year header.
				Locale.setDefault(Common.getLocale(this));
				tvDate.setText(DateUtils.formatDateTime(this, firstDayCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
				if(mType == 1){
					GetBPMeasure(firstDayCal, endDayCal);
				}else if(mType == 4){
					GetBodyTemperature(firstDayCal, endDayCal);
				}else{
					GetWeight(firstDayCal, endDayCal);
				}
				break;
			case 2:
				if (mNow.compareTo(mCurrent) < 0) {
					mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
				}
				if (mLatest.compareTo(mCurrent) > 0) {
					mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
				}

				// The year page compares years only, so the arrows hide at the years of mLatest
				// and mNow.
				if (mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR)) {
					mLeftBtn.setVisibility(View.VISIBLE);
				} else {
					mLeftBtn.setVisibility(View.GONE);
				}
				if (mNow.get(Calendar.YEAR) > mCurrent.get(Calendar.YEAR)) {
					mRightBtn.setVisibility(View.VISIBLE);
				} else {
					mRightBtn.setVisibility(View.GONE);
				}

				firstDayCal.set(firstDayCal.get(Calendar.YEAR), Calendar.JANUARY, 1);
				endDayCal.set(firstDayCal.get(Calendar.YEAR), 12, 1);
				endDayCal.set(Calendar.DAY_OF_MONTH, firstDayCal.getActualMaximum(Calendar.DATE));

				// Only this year string reaches the yearly endpoints; the first and end days
				// computed above are not passed on.
				String year = String.valueOf(firstDayCal.get(Calendar.YEAR));
				// With the Japanese locale the year gets the 年 suffix; otherwise the bare number
				// is shown.
				if(Common.getLocale(this) == Locale.JAPAN){
					tvDate.setText(String.format("%s年", year));
				}else{
					tvDate.setText(year);
				}
				if(mType == 1){
					GetBPMeasureYear(year);
				}else if(mType == 4){
					GetBodyTemperatureYear(year);
				}else{
					GetWeightYear(year);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The data object travels under "key_intent_param". The request code makes a successful save
	 * come back to onActivityResult, which reloads the page.
	 */
	public void startSetBloodPressureActivity(BloodPressureData data) {
		Intent intent = new Intent(getApplicationContext(), SetBloodPressureManActivity.class);
		intent.putExtra("key_intent_param", data);
		startActivityForResult(intent, REQUEST_CODE_SET_BP);
	}

	public void startSetBodyTempManActivity(BodyTemperatureData data) {
		Intent intent = new Intent(getApplicationContext(), SetBodyTempManActivity.class);
		intent.putExtra("key_intent_param", data);
		startActivityForResult(intent, REQUEST_CODE_SET_BT);
	}

	public void startSetWeightActivity(WeightData data) {
		Intent intent = new Intent(getApplicationContext(), SetWeightManActivity.class);
		intent.putExtra("key_intent_param", data);
		startActivityForResult(intent, REQUEST_CODE_SET_WEIGHT);
	}

	/**
	 * Decides whether the floating buttons are shown. Body temperature always allows new entries,
	 * and blood pressure and weight only when their stored type preference equals "0". Any other
	 * mType gives false.
	 */
	private boolean checkIfYouCanRegister(){
		boolean isRegisterable = true;
		if(mType == 1){
			if(PreferenceUtil.getBpType(this).equals("0")){
				isRegisterable = true;
			}else{
				isRegisterable = false;
			}
		}else if(mType == 4){
			isRegisterable = true;
		}else if(mType == 2){
			//	 bodyfat
			if(PreferenceUtil.getWeightType(this).equals("0")){
				isRegisterable = true;
			}else{
				isRegisterable = false;
			}
		}else{
			isRegisterable = false;
		}
		return isRegisterable;
	}

}
