/*
 * Shows the user's step counts by week, month or year, each page with a total, an average, a graph
 * page in a WebView and a list of entries. Tab clicks go through setTabs and arrow clicks move
 * mCurrent; both end in setDayDate, which keeps mCurrent in range, shows or hides the arrows and
 * turns mCurrent into a date range. That range goes to GetStep for weeks and months, or its year
 * goes to GetStepYear. Each reply handler fills mDateSet or mYearSet, sets the list adapter and
 * calls setLayoutChange to switch between the data layout and the empty-state text. mPageIndex
 * tells the arrow handlers which unit to step by.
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
import java.util.Iterator;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.StepHistoryAdapter;
import net.elrivex.mysos.adapter.StepYearHistoryAdapter;
import net.elrivex.mysos.dto.StepHistoryDto;
import net.elrivex.mysos.dto.StepYearHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mCurrent is the only calendar the user moves; mNow, mLatest, mStart and mEnd are set in onCreate
 * and after that are only read.
 */
public class StepHistoryActivity extends BaseFragmentActivity implements View.OnClickListener {
    // 週別(0),月別(1),年別(2)切り替え
    private int mPageIndex = 0;

    // Calendar
    private Calendar mCurrent;              // 現在表示されている年月日
    private Calendar mNow;                  // 現在日時
    private Calendar mLatest;               // 表示可能な最古日
    /**
     * Used only by week mode: the left arrow stays visible while this is not after mCurrent.
     */
    private Calendar mStart;                // 表示可能な開始日
    /**
     * Used only by week mode: the right arrow stays visible while mCurrent is not after this date
     * a week before today, so forward paging stops at the week holding today.
     */
    private Calendar mEnd;                  // 表示可能な終了日

    private TextView mTab1;
    private TextView mTab2;
    private TextView mTab3;
    private TextView tvDate;
    private TextView tvTotal;
    private TextView tvAvg;
    private TextView tvSub1;
    private TextView tvSub2;
    private Button mLeftBtn;
    private Button mRightBtn;

    /**
     * Holds the figures and graph when there is data; setLayoutChange always shows either this or
     * tvNotList, never both.
     */
    private LinearLayout mMainaLayout;
    private ListView mList;
    private TextView tvNotList;
    private WebView mWebView;

    /**
     * Daily entries from the last week or month reply, replaced on every successful GetStep
     * response.
     */
    private ArrayList<StepHistoryDto> mDateSet;
    /**
     * Monthly entries from the last year reply; GetStepYear gives each entry a Calendar before
     * passing the list to the adapter.
     */
    private ArrayList<StepYearHistoryDto> mYearSet;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_history);

        TextView title = (TextView) findViewById(R.id.title);
        ImageButton back = (ImageButton) findViewById(R.id.img_back);
        tvSub1 = (TextView) findViewById(R.id.step_avg_title);
        tvSub2 = (TextView) findViewById(R.id.step_total_title);
        tvDate = (TextView) findViewById(R.id.step_date_text);
        tvAvg = (TextView) findViewById(R.id.step_avg_value);
        tvTotal = (TextView) findViewById(R.id.step_total_value);
        mList = (ListView) findViewById(R.id.step_list_layout);
        mWebView = (WebView) findViewById(R.id.step_container);
        mMainaLayout = (LinearLayout) findViewById(R.id.step_main_layout);
        tvNotList = (TextView) findViewById(R.id.step_not_list_text);
        mLeftBtn = (Button) findViewById(R.id.step_left_button);
        mRightBtn = (Button) findViewById(R.id.step_right_button);

        mTab1 = (TextView) findViewById(R.id.health_tab_1);
        mTab2 = (TextView) findViewById(R.id.health_tab_2);
        mTab3 = (TextView) findViewById(R.id.health_tab_3);
        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        mTab3.setOnClickListener(this);

        // Posted so it runs after layout, when getLineCount reflects the wrapped text. The title
        // with fewer lines is given the other's count so both boxes line up, e.g. 1 and 2 lines
        // become 2 and 2.
        tvSub1.post(new Runnable() {

            @Override
            public void run() {
                int line1 = tvSub1.getLineCount();
                int line2 = tvSub2.getLineCount();
                if (line1 != line2) {
                    if (line1 > line2) {
                        tvSub2.setLines(line1);
                    } else {
                        tvSub1.setLines(line2);
                    }
                }
            }
        });

        title.setText(R.string.StepCount);
        back.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        // All five start at this moment; below only their date fields change, so they keep this
        // time of day.
        mCurrent = Calendar.getInstance();
        mNow = Calendar.getInstance();
        mLatest = Calendar.getInstance();
        mStart = Calendar.getInstance();
        mEnd = Calendar.getInstance();
        // 最古の日付 2018年1月1日
        mLatest.set(2018, 0, 1);
        // 最古の日付から開始
        mStart.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DAY_OF_MONTH));
        // 最古の日付の1週間後 2018年1月8日
        mStart.add(Calendar.DATE, 7);
        // 最新の日付 現在年月日
        mEnd.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DAY_OF_MONTH));
        // 最新の日付の1週間前
        mEnd.add(Calendar.DATE, -7);

        // Settings for the graph page that setLayoutChange loads: JavaScript, extra windows, and
        // fitting the page to the view width.
        WebSettings webSettings = mWebView.getSettings();
        //別ウィンドウ許可
        webSettings.setSupportMultipleWindows(true);
        //javascript許可
        webSettings.setJavaScriptEnabled(true);
        //自動判別で別ウィンドウ
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //画面拡大対応
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.setScrollbarFadingEnabled(true);

        // The first page is the week holding today, because mCurrent still holds the current time.
        setTabs(mPageIndex);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.health_tab_1 :
                setTabs(0);
                break;
            case R.id.health_tab_2 :
                setTabs(1);
                break;
            case R.id.health_tab_3 :
                setTabs(2);
                break;
            case R.id.img_back:
                finish();
                break;
            // The right arrow is shown first; setDayDate then recomputes both arrows for the new
            // mCurrent and may hide it again.
            case R.id.step_left_button:
                mRightBtn.setVisibility(View.VISIBLE);
                switch(mPageIndex) {
                    case 0:
                        mCurrent.add(Calendar.DATE, -7);
                        break;
                    case 1:
                        // Calendar.add clamps the day, e.g. the 31st of March minus one month
                        // gives the last day of February. Month mode reads only year and month, so
                        // the day has no effect there.
                        mCurrent.add(Calendar.MONTH, -1);
                        break;
                    case 2:
                        mCurrent.add(Calendar.YEAR, -1);
                        break;

                }
                setDayDate(mPageIndex);
                break;
            case R.id.step_right_button:
                mLeftBtn.setVisibility(View.VISIBLE);
                switch(mPageIndex) {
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
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts every tab except i in the inactive colour, highlights i, reloads via setDayDate and
     * stores i in mPageIndex. mCurrent is kept across tab changes, so going from a week to the
     * month tab shows the month of that week's reference date.
     */
    private void setTabs(int i) {
        if(i != 0) {
            mTab1.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab1.setActivated(false);
        }
        if(i != 1) {
            mTab2.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab2.setActivated(false);
        }
        if(i != 2) {
            mTab3.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab3.setActivated(false);
        }

        switch (i) {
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

        // setDayDate gets i as an argument and never reads mPageIndex, so updating the field
        // afterwards is fine.
        setDayDate(i);

        mPageIndex = i;
    }



    //--------------------------------------------------
    // 歩数取得 API
    //--------------------------------------------------
    private void GetStep(final Calendar start, final Calendar end) {
        // Each call makes its own WebAPI and listener that capture start and end; setDayDate
        // creates new Calendars for every request.
        final WebAPI webAPI = new WebAPI(this);

        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs a, JSONObject response) {
                if (webAPI.CheckStatus(response)) {
                    try {

                        Gson gson = new Gson();
                        // The steps value is read as text and parsed by Gson into StepHistoryDto
                        // entries.
                        mDateSet = gson.fromJson(response.getString("steps"), new TypeToken<Collection<StepHistoryDto>>() {}.getType());
                        if(mDateSet != null && mDateSet.size() > 0) {
                            int total = 0;
                            int emptyCnt = 0;
                            for (Iterator<StepHistoryDto> dto = mDateSet.iterator(); dto.hasNext(); ) {
                                final StepHistoryDto dates = dto.next();
                                // total adds up every day, while emptyCnt counts only days whose
                                // step text is not "0", so the average skips days without steps.
                                // For example, 1000, 0 and 2000 give a total of 3000, a count of 2
                                // and an average of 1500.
                                total += Integer.valueOf(dates.getStep());
                                if(!dates.getStep().equals("0")) {
                                    emptyCnt++;
                                }
                            }
                            // 0除算回避
                            if(emptyCnt > 0) {
                                // Integer division truncates, e.g. 3001 over 2 days gives 1500.
                                int avg = (Integer.valueOf(total) / Integer.valueOf(emptyCnt));
                                // Grouping separators follow the default locale, which month mode
                                // sets with Locale.setDefault.
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                setLayoutChange(true,
                                        response.getString("graph"),
                                        nf.format(avg),
                                        nf.format(total));

                                StepHistoryAdapter adapter = new StepHistoryAdapter(StepHistoryActivity.this, mDateSet);
                                mList.setAdapter(adapter);

                            } else {
                                // Every day was "0", so the empty-state text replaces the graph.
                                setLayoutChange(false, "",  "0","0");
                            }

                        } else {
                            setLayoutChange(false, "",  "0","0");
                        }
                    } catch (JSONException e) {
                        setLayoutChange(false, "",  "0","0");
                        e.printStackTrace();
                    }
                } else {
                    // Every failure path resets the page in the same way, so the totals and graph
                    // from the previous range are replaced by "-" and the empty-state text.
                    setLayoutChange(false, "", "0","0");
                    webAPI.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs a, ErrorResponse error) {
                setLayoutChange(false, "", "0","0");
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject jsonObject) {

            }
        };

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        // After a token refresh the same range is requested again, and the reply goes to the same
        // listener.
        webAPI.refreshTokenListener = result ->
                webAPI.GetStep(dateFormat.format(start.getTime()), dateFormat.format(end.getTime()));

        webAPI.GetStep(dateFormat.format(start.getTime()), dateFormat.format(end.getTime()));
    }

    //--------------------------------------------------
    // 歩数年別取得 API
    //--------------------------------------------------
    private void GetStepYear(final String year) {
        // Same flow as GetStep, but the reply holds one entry per month and the server supplies
        // the average.
        final WebAPI webAPI = new WebAPI(this);

        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs a, JSONObject response) {
                if (webAPI.CheckStatus(response)) {
                    try {

                        Gson gson = new Gson();
                        mYearSet = gson.fromJson(response.getString("steps"), new TypeToken<Collection<StepYearHistoryDto>>() {}.getType());
                        if(mYearSet != null && mYearSet.size() > 0) {
                            int total = 0;
                            for (Iterator<StepYearHistoryDto> dto = mYearSet.iterator(); dto.hasNext(); ) {
                                final StepYearHistoryDto dates = dto.next();
                                // Here every month counts toward the total, and the average is not
                                // computed locally.
                                total += Integer.valueOf(dates.getStep());
                                Calendar ca = Calendar.getInstance();
                                // The server sends months as 1 to 12 while Calendar months are
                                // 0-based, hence m-1. The year is the one that was
                                // requested.
                                int m = Integer.valueOf(dates.getMonth());
                                ca.set(Integer.valueOf(year), m-1, 1);
                                dates.setDate(ca);
                            }
                            // avg_step is shown as the server sends it; setLayoutChange turns it
                            // into "-" only when it is exactly "0".
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            setLayoutChange(true,
                                    response.getString("graph"),
                                    response.getString("avg_step"),
                                    nf.format(total));

                            StepYearHistoryAdapter adapter = new StepYearHistoryAdapter(StepHistoryActivity.this, mYearSet);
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
                    webAPI.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs a, ErrorResponse error) {
                setLayoutChange(false, "", "0", "0");
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject jsonObject) {

            }
        };

        webAPI.refreshTokenListener = result -> webAPI.GetStepYear(year);

        webAPI.GetStepYear(year);
    }

    /**
     * When graph is true, shows the figures and data layout and loads the graph page; otherwise
     * shows the empty-state text and loads an empty URL. In both cases a value of exactly "0" is
     * shown as "-", which covers the "0" strings that the failure paths pass.
     */
    private void setLayoutChange(boolean graph, String url, String avg, String total) {
        if(avg.equals("0")) avg = "-";
        if(total.equals("0")) total = "-";

        if(graph) {
            tvAvg.setText(avg);
            tvTotal.setText(total);
            mMainaLayout.setVisibility(View.VISIBLE);
            tvNotList.setVisibility(View.GONE);
            // One leading slash is dropped before the path is appended to base_uri, e.g. "/g/1"
            // becomes "g/1".
            if(url.startsWith("/")) {
                url = url.substring(1);
            }
            mWebView.loadUrl(getString(R.string.base_uri) +  url);
        }else {
            tvAvg.setText(avg);
            tvTotal.setText(total);
            mMainaLayout.setVisibility(View.GONE);
            tvNotList.setVisibility(View.VISIBLE);
            mWebView.loadUrl("");
        }
    }

    //--------------------------------------------------
    // 表示期間の日付セット
    //--------------------------------------------------
    private void setDayDate(int i) {

        // start and end both begin at midnight on mCurrent's date. Each branch then widens them to
        // the page's range and sends the request.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Common.getLocale(this));
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        start.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DATE), 0, 0, 0);
        end.set(mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DATE), 0, 0, 0);
        // Week mode never clamps mCurrent; it hides the arrows at the bounds instead.
        if (i == 0) {

            if(mStart.compareTo(mCurrent) <= 0) {
                mLeftBtn.setVisibility(View.VISIBLE);
            }else {
                mLeftBtn.setVisibility(View.GONE);
            }

            if(mEnd.compareTo(mCurrent) >= 0) {
                mRightBtn.setVisibility(View.VISIBLE);
            }else {
                mRightBtn.setVisibility(View.GONE);
            }

            // Moves back to the Monday of mCurrent's week, with Sunday treated as the last day,
            // hence -6. For example, a Wednesday moves back 2 days, and after the +6 below, end
            // falls on the following Sunday.
            switch (start.get(Calendar.DAY_OF_WEEK)) {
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
            end.add(Calendar.DATE, 6);

            // The label is formatted through Util.getFormattedDate for the app's locale; the
            // request dates come from the Calendars themselves.
            tvDate
                    .setText(String.format("%s - %s", Util.getFormattedDate(this, sdf.format(start.getTime()), "yyyy/MM/dd"), Util.getFormattedDate(this, sdf.format(end.getTime()), "yyyy/MM/dd")));
            GetStep(start, end);

        } else if (i == 1) {
            // Clamps mCurrent in place to the range from mLatest to mNow, so month and year paging
            // can't move it outside that range.
            if (mNow.compareTo(mCurrent) < 0) {
                mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DATE));
            }

            if (mLatest.compareTo(mCurrent) > 0) {
                mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DATE));
            }

            // Compares year and then month, so the day has no effect: any day in mLatest's month
            // hides the left arrow.
            if(mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR) || (mLatest.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR) && mLatest.get(Calendar.MONTH) < mCurrent.get(Calendar.MONTH))) {
                mLeftBtn.setVisibility(View.VISIBLE);
            }else {
                mLeftBtn.setVisibility(View.GONE);
            }

            // The right arrow is shown only while mCurrent's month is before the current month.
            if(mNow.get(Calendar.YEAR)  > mCurrent.get(Calendar.YEAR) || (mNow.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR) && mNow.get(Calendar.MONTH) > mCurrent.get(Calendar.MONTH))) {
                mRightBtn.setVisibility(View.VISIBLE);
            }else {
                mRightBtn.setVisibility(View.GONE);
            }

            start.set(Calendar.DATE, 1);
            // The last day of that month, e.g. 29 for February in a leap year and 28 otherwise.
            end.set(Calendar.DATE, start.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Replaces the process-wide default locale before DateUtils formats the month-and-year
            // label; later NumberFormat calls use it too.
            Locale.setDefault(Common.getLocale(this));

            tvDate.setText(DateUtils.formatDateTime(this, start.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
            GetStep(start, end);
        } else if (i == 2) {
            // Same clamping as in month mode.
            if (mNow.compareTo(mCurrent) < 0) {
                mCurrent.set(mNow.get(Calendar.YEAR), mNow.get(Calendar.MONTH), mNow.get(Calendar.DATE));
            }

            if (mLatest.compareTo(mCurrent) > 0) {
                mCurrent.set(mLatest.get(Calendar.YEAR), mLatest.get(Calendar.MONTH), mLatest.get(Calendar.DATE));
            }

            // Year mode compares only years, so the left arrow hides in mLatest's year and the
            // right arrow hides in the current year.
            if(mLatest.get(Calendar.YEAR) < mCurrent.get(Calendar.YEAR)) {
                mLeftBtn.setVisibility(View.VISIBLE);
            }else {
                mLeftBtn.setVisibility(View.GONE);
            }

            if(mNow.get(Calendar.YEAR) > mCurrent.get(Calendar.YEAR)) {
                mRightBtn.setVisibility(View.VISIBLE);
            }else {
                mRightBtn.setVisibility(View.GONE);
            }

            // From here only start's year is used: it builds the label and the GetStepYear
            // request.
            start.set(start.get(Calendar.YEAR), 0, 1);
            end.set(start.get(Calendar.YEAR), 12, 1);
            end.set(Calendar.DATE, start.getActualMaximum(Calendar.DAY_OF_MONTH));

            String year = String.valueOf(start.get(Calendar.YEAR));
            // == compares the reference returned by Common.getLocale with the Locale.JAPAN
            // constant; only then is the 年 suffix added.
            if (Common.getLocale(this) == Locale.JAPAN) {
                tvDate.setText(String.format("%s年", year));
            } else {
                tvDate.setText(year);
            }

            GetStepYear(year);

        }
    }
}
