/*
 * Shows the user's calorie history as a week, month or year view, chosen by three tabs and paged
 * with left and right arrow buttons. mCurrent is the one moving reference date: the arrows shift
 * it, setDayDate turns it into a date range, sets which arrows are visible, fills the period label
 * and starts a request. GetStep (week or month) and GetStepYear (year) call WebAPI, parse the
 * "calories" array with Gson and compute totals. Each outcome ends in setLayoutChange, which
 * either shows the figures, the list adapter and a graph page in the WebView, or hides them and
 * shows the empty-state text.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.CalorieHistoryAdapter;
import net.elrivex.mysos.adapter.CalorieYearHistoryAdapter;
import net.elrivex.mysos.dto.CalorieHistoryDto;
import net.elrivex.mysos.dto.CalorieYearHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CalorieHistoryActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Selected tab: 0 is week, 1 is month, 2 is year. onClick reads it to choose the arrow step
     * size.
     */
    private int mPageIndex = 0;

    /**
     * Reference date for the displayed period. It starts at the creation time, is moved by the
     * arrows and is kept unchanged across tab switches.
     */
    private Calendar mCurrent;
    /**
     * Creation time, the upper bound for month and year paging.
     */
    private Calendar mNow;
    /**
     * Fixed lower bound set in onCreate. month and year paging clamp mCurrent to it, and mStart is
     * derived from it.
     */
    private Calendar mLatest;
    /**
     * One week after mLatest. In week mode the left arrow shows only while mCurrent is not before
     * this.
     */
    private Calendar mStart;
    /**
     * One week before today. In week mode the right arrow shows only while mCurrent is not after
     * this.
     */
    private Calendar mEnd;

    private TextView tvSub1;
    private TextView tvSub2;
    private TextView tvDate;
    private TextView tvAvg;
    private TextView tvTotal;

    private ListView mList;
    private WebView mWebView;

    private LinearLayout mMainaLayout;
    private TextView tvNotList;

    private Button mLeftBtn;
    private Button mRightBtn;

    /**
     * Last week or month result. The response handler replaces it and the list adapter reads it.
     */
    private ArrayList<CalorieHistoryDto> mDateSet;
    /**
     * Last year result, one entry per month, each given a Calendar date before it reaches the
     * adapter.
     */
    private ArrayList<CalorieYearHistoryDto> mYearSet;

    private TextView mTab1;
    private TextView mTab2;
    private TextView mTab3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calorie_history);
        TextView title = findViewById(R.id.title);
        ImageButton img_back = findViewById(R.id.img_back);

        tvSub1 = findViewById(R.id.calorie_avg_title);
        tvSub2 = findViewById(R.id.calorie_total_title);
        tvDate = findViewById(R.id.calorie_date_text);
        tvAvg = findViewById(R.id.calorie_avg_value);
        tvTotal = findViewById(R.id.calorie_total_value);

        mList = findViewById(R.id.calorie_list_layout);
        mWebView = findViewById(R.id.calorie_container);
        mMainaLayout = findViewById(R.id.calorie_main_layout);
        tvNotList = findViewById(R.id.calorie_not_list_text);

        mLeftBtn = findViewById(R.id.calorie_left_button);
        mRightBtn = findViewById(R.id.calorie_right_button);

        mTab1 = findViewById(R.id.health_tab_1);
        mTab2 = findViewById(R.id.health_tab_2);
        mTab3 = findViewById(R.id.health_tab_3);

        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        mTab3.setOnClickListener(this);

        // Runs after layout, when line counts are known. It gives both summary titles the larger
        // line count so the average and total columns stay aligned. For example, if the average
        // title wraps to 2 lines and the total title uses 1, the total title is set to 2 lines.
        tvSub1.post(new Runnable() {
            @Override
            public void run() {
                int text_height1 = tvSub1.getLineCount();
                int text_height2 = tvSub2.getLineCount();
                if (text_height1 != text_height2) {

                    if (text_height1 > text_height2) {
                        tvSub2.setLines(text_height1);
                    } else {
                        tvSub1.setLines(text_height2);
                    }
                }
            }
        });

        title.setText(R.string.CaloriesConsumed);
        img_back.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        mCurrent = Calendar.getInstance();
        mNow = Calendar.getInstance();
        mLatest = Calendar.getInstance();
        mStart = Calendar.getInstance();
        mEnd = Calendar.getInstance();

        // set only replaces year, month and day, so the time of day from getInstance is kept. The
        // same holds for mStart and mEnd.
        mLatest.set(2018, Calendar.JANUARY, 1);
        mStart.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
        mStart.add(Calendar.DATE, 7);
        mEnd.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
        mEnd.add(Calendar.DATE, -7);

        WebSettings webSettings = mWebView.getSettings();

        // The graph page runs JavaScript. Overview mode together with a wide viewport scales the
        // page to the view's width.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.setScrollbarFadingEnabled(true);

        // Opens the week tab, which also issues the first request.
        setTabs(mPageIndex);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.health_tab_1:
                setTabs(0);
                break;
            case R.id.health_tab_2:
                setTabs(1);
                break;
            case R.id.health_tab_3:
                setTabs(2);
                break;
            // Steps back one week, month or year depending on the tab. setDayDate then recomputes
            // both arrows from the bounds. Calendar.add pins the day, so moving one month back
            // from March 31 gives the last day of February.
            case R.id.calorie_left_button:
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

                setDayDate(mPageIndex);
                break;
            case R.id.calorie_right_button:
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

                setDayDate(mPageIndex);
                break;
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Greys out and deactivates every tab except the chosen one, then highlights the chosen one in
     * white. It reloads data for the current mCurrent and only then records the index. setDayDate
     * takes the index as a parameter, so it does not depend on mPageIndex being updated first.
     */
    private void setTabs(int tabs) {
        if(tabs != 0) {
            mTab1.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab1.setActivated(false);
        }
        if(tabs != 1) {
            mTab2.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab2.setActivated(false);
        }
        if(tabs != 2) {
            mTab3.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab3.setActivated(false);
        }

        switch (tabs) {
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

        setDayDate(tabs);

        mPageIndex = tabs;
    }

    /**
     * Requests calories for an inclusive day range. The handlers fill mDateSet and the summary.
     */
    private void GetStep(Calendar start, Calendar end){
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs methodcode, JSONObject response) {

                if (webApi.CheckStatus(response)) {
                    try {

                        Gson gson = new Gson();
                        // The "calories" value is a JSON array string deserialized into
                        // CalorieHistoryDto items. Each calorie is held as a numeric string.
                        mDateSet = gson.fromJson(response.getString("calories"), new TypeToken<Collection<CalorieHistoryDto>>() {}.getType());

                        if (mDateSet != null && mDateSet.size() > 0) {
                            int count = 0;
                            int calorie_total = 0;
                            int avg;
                            // The total adds every day, but the average divides only by days whose
                            // value is not "0". Integer division truncates the result. For
                            // example, "300", "0" and "500" give total 800, count 2 and average
                            // 400.
                            for (CalorieHistoryDto item : mDateSet) {
                                calorie_total += Integer.valueOf(item.getCalorie()).intValue();
                                if(!item.getCalorie().equals("0")) {
                                    count++;
                                }
                            }
                            // If every day is "0", there is nothing to average and the empty state
                            // is shown instead.
                            if(count > 0) {
                                avg = calorie_total / count;
                                // Formats with the default locale's grouping, so 12345 may appear
                                // as "12,345".
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                setLayoutChange(true, response.getString("graph"), nf.format(avg), nf.format(calorie_total));
                                CalorieHistoryAdapter adapter = new CalorieHistoryAdapter(CalorieHistoryActivity.this, mDateSet);
                                mList.setAdapter(adapter);
                            } else {
                                setLayoutChange(false, "", "0", "0");
                            }
                        } else {
                            setLayoutChange(false, "", "0", "0");
                        }

                    } catch (JSONException e) {
                        setLayoutChange(false, "", "0", "0");
                        e.printStackTrace();
                    }

                } else {
                    setLayoutChange(false, "", "0", "0");
                    webApi.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs methodcode, ErrorResponse error) {
                setLayoutChange(false, "", "0", "0");
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };
        // Dates sent to the server use a fixed locale, so the request does not depend on the
        // device's formatting settings.
        Locale locale = Locale.JAPAN;
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd" , locale);
        // Re-issues the same request with the same range when WebAPI invokes this listener.
        webApi.refreshTokenListener = data -> {
            webApi.GetCalorie(format.format(start.getTime()), format.format(end.getTime()));
        };

        webApi.GetCalorie(format.format(start.getTime()), format.format(end.getTime()));
    }

    /**
     * Requests the monthly totals for one year, given as a decimal string such as the one
     * setDayDate builds.
     */
    private void GetStepYear(String year){
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs methodcode, JSONObject response) {

                if (webApi.CheckStatus(response)) {
                    try {

                        Gson gson = new Gson();
                        // Each year entry carries a month number and a calorie string. Each entry
                        // gets a Calendar date below.
                        mYearSet = gson.fromJson(response.getString("calories"), new TypeToken<Collection<CalorieYearHistoryDto>>() {}.getType());

                        if (mYearSet != null && mYearSet.size() > 0) {
                            int calorie_total = 0;
                            for (CalorieYearHistoryDto item : mYearSet) {
                                calorie_total += Integer.valueOf(item.getCalorie()).intValue();
                                Calendar date = Calendar.getInstance();
                                int month = Integer.valueOf(item.getMonth()).intValue();
                                // The month string "1".."12" becomes Calendar month 0..11 on day
                                // 1, and the year is the one that was requested.
                                // For example, "3" gives March 1.
                                date.set(Integer.valueOf(year).intValue(), month - 1, 1);
                                item.setDate(date);
                            }

                            NumberFormat nf = NumberFormat.getNumberInstance();
                            // Unlike the week and month view, the average comes straight from the
                            // server's "avg_calorie" string and is not formatted here. Only the
                            // total is summed and formatted locally.
                            setLayoutChange(true, response.getString("graph"), response.getString("avg_calorie"), nf.format(calorie_total));
                            CalorieYearHistoryAdapter adapter = new CalorieYearHistoryAdapter(CalorieHistoryActivity.this, mYearSet);
                            mList.setAdapter(adapter);

                        } else {
                            setLayoutChange(false, "", "0", "0");
                        }

                    } catch (JSONException e) {
                        setLayoutChange(false, "", "0", "0");
                        e.printStackTrace();
                    }

                } else {
                    setLayoutChange(false, "", "0", "0");
                    webApi.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs methodcode, ErrorResponse error) {
                setLayoutChange(false, "", "0", "0");
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };
        // Repeats the same year request when WebAPI invokes this listener.
        webApi.refreshTokenListener = data -> {
            webApi.GetCalorieYear(year);
        };
        webApi.GetCalorieYear(year);
    }

    /**
     * Show chooses between the summary, list and graph layout and the empty-state text. In both
     * branches an avg or total of exactly "0" is displayed as "-".
     */
    private void setLayoutChange(boolean Show, String url, String avg, String total) {
        if(avg.equals("0")) {
            avg = "-";
        }
        if(total.equals("0")) {
            total = "-";
        }
        if(Show) {
            tvAvg.setText(avg);
            tvTotal.setText(total);
            mMainaLayout.setVisibility(View.VISIBLE);
            tvNotList.setVisibility(View.GONE);
            // Drops one leading slash from the server's graph path before it is appended to the
            // base_uri string resource. For example, "/graph/1" becomes "graph/1".
            if(url.startsWith("/")) {
                url = url.substring(1);
            }
            mWebView.loadUrl(getString(R.string.base_uri) + url);

        } else {
            tvAvg.setText(avg);
            tvTotal.setText(total);
            mMainaLayout.setVisibility(View.GONE);
            tvNotList.setVisibility(View.VISIBLE);
            mWebView.loadUrl("");
        }
    }

    /**
     * Builds the period for the given tab from mCurrent, updates both arrows and the label, then
     * fires the matching request. start and end begin as mCurrent's date with hours, minutes and
     * seconds set to zero.
     */
    private void setDayDate(int state) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Common.getLocale(CalorieHistoryActivity.this));
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        start.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DATE), 0, 0, 0);
        end.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DATE), 0, 0, 0);

        if(state == 0) {

            if(mStart.compareTo(mCurrent) <= 0) {
                mLeftBtn.setVisibility(View.VISIBLE);
            } else {
                mLeftBtn.setVisibility(View.GONE);
            }
            if(mEnd.compareTo(mCurrent) >= 0) {
                mRightBtn.setVisibility(View.VISIBLE);
            } else {
                mRightBtn.setVisibility(View.GONE);
            }

            // Move back to the Monday of the current week
            int dayNum = start.get(Calendar.DAY_OF_WEEK);
            // Weeks run Monday to Sunday, so Sunday steps back six days rather than forward. For
            // example, a Wednesday moves back 2 days to Monday.
            switch(dayNum) {
                case Calendar.SUNDAY:
                    start.add(Calendar.DATE, -6);
                    end.add(Calendar.DATE, -6);
                    break;
                case Calendar.MONDAY:
                    start.add(Calendar.DATE, 0);
                    end.add(Calendar.DATE, 0);
                    break;
                case Calendar.TUESDAY:
                    start.add(Calendar.DATE, -1);
                    end.add(Calendar.DATE, -1);
                    break;
                case Calendar.WEDNESDAY:
                    start.add(Calendar.DATE, -2);
                    end.add(Calendar.DATE, -2);
                    break;
                case Calendar.THURSDAY:
                    start.add(Calendar.DATE, -3);
                    end.add(Calendar.DATE, -3);
                    break;
                case Calendar.FRIDAY:
                    start.add(Calendar.DATE, -4);
                    end.add(Calendar.DATE, -4);
                    break;
                case Calendar.SATURDAY:
                    start.add(Calendar.DATE, -5);
                    end.add(Calendar.DATE, -5);
                    break;
            }

            // After the shift, end moves from Monday to the following Sunday, giving a 7-day
            // inclusive range.
            end.add(Calendar.DATE, 6);

            tvDate.setText(String.format("%s - %s", Util.getFormattedDate(this, format.format(start.getTime()),"yyyy/MM/dd"), Util.getFormattedDate(this, format.format(end.getTime()),"yyyy/MM/dd")));
            GetStep(start, end);
        } else if(state == 1) {

            // Clamps mCurrent into the mNow to mLatest span so that month paging cannot pass today
            // or the lower bound.
            if(mNow.compareTo(mCurrent) < 0) {
                mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
            }

            if(mLatest.compareTo(mCurrent) > 0) {
                mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
            }

            // The month arrows compare only year and month, ignoring the day. The left arrow shows
            // while mCurrent's month is later than mLatest's month, and the right arrow while it
            // is earlier than the current month.
            if(mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR) || (mLatest.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR) && mLatest.get(Calendar.MONTH) < mCurrent.get(Calendar.MONTH))) {
                mLeftBtn.setVisibility(View.VISIBLE);
            } else {
                mLeftBtn.setVisibility(View.GONE);
            }

            if(mNow.get(Calendar.YEAR) > mCurrent.get(Calendar.YEAR) || (mNow.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR) && mNow.get(Calendar.MONTH) > mCurrent.get(Calendar.MONTH))) {
                mRightBtn.setVisibility(View.VISIBLE);
            } else {
                mRightBtn.setVisibility(View.GONE);
            }

            start.set(Calendar.DATE, 1);
            // The range covers the whole month. getActualMaximum gives the month's real length,
            // for example 29 for February in a leap year.
            end.set(Calendar.DATE, start.getActualMaximum(Calendar.DATE));

            // Sets the process-wide default locale to the app locale before the month label is
            // formatted. The change persists for later default-locale calls, including
            // NumberFormat.getNumberInstance in the response handlers.
            Locale.setDefault(Common.getLocale(CalorieHistoryActivity.this));
            // These flags show month and year without a day.
            tvDate.setText(DateUtils.formatDateTime(this, start.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));

            GetStep(start, end);
        } else if(state == 2) {

            // Applies the same clamping as month mode, and the arrows then compare only years.
            if(mNow.compareTo(mCurrent) < 0) {
                mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
            }

            if(mLatest.compareTo(mCurrent) > 0) {
                mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
            }

            if(mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR)) {
                mLeftBtn.setVisibility(View.VISIBLE);
            } else {
                mLeftBtn.setVisibility(View.GONE);
            }

            if(mNow.get(Calendar.YEAR) > mCurrent.get(Calendar.YEAR)) {
                mRightBtn.setVisibility(View.VISIBLE);
            } else {
                mRightBtn.setVisibility(View.GONE);
            }

            start.set(start.get(Calendar.YEAR), Calendar.JANUARY, 1);
            end.set(start.get(Calendar.YEAR), 12, 1);
            end.set(Calendar.DATE, start.getActualMaximum(Calendar.DATE));

            // The year view sends only this year string. GetStepYear uses it both for the request
            // and to date each monthly entry.
            String year = String.valueOf(start.get(Calendar.YEAR));

            // When Common.getLocale returns the Locale.JAPAN instance, the label shows the year
            // followed by 年. Otherwise it shows the bare number.
            if(Common.getLocale(CalorieHistoryActivity.this) == Locale.JAPAN) {
                tvDate.setText(String.format("%s年", year));
            } else {
                tvDate.setText(year);
            }

            GetStepYear(year);
        }
    }
}
