/*
 * Drives the health screens under Robolectric against the HTTP backend kept by AppTestBase. Every
 * read or seed of its store here happens under the store's monitor, and the requests it received
 * are picked out by name. Step counts enter through Google Fit's HistoryStore via steps(). The
 * meter and ranking screens upload them as set_step, and the history screens read stored records
 * back with get_step, get_calorie and the vitals requests. A typical test opens a screen, waits
 * with waitFor for a named request, calls settle() and only then reads views. Results between
 * screens are handed over by hand with receiveResult.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HistoryStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Backend.Request;
import backend.Store;
import net.elrivex.mysos.activity.ActiveMeterActivity;
import net.elrivex.mysos.activity.ActiveRankingActivity;
import net.elrivex.mysos.activity.BasicInfoActivity;
import net.elrivex.mysos.activity.CalorieHistoryActivity;
import net.elrivex.mysos.activity.HealthAppSelectActivity;
import net.elrivex.mysos.activity.HealthHistoryActivity;
import net.elrivex.mysos.activity.HealthScoreWebActivity;
import net.elrivex.mysos.activity.HealthSelectForRegistrationActivity;
import net.elrivex.mysos.activity.HealthSettingActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.OmronLoginActivity;
import net.elrivex.mysos.activity.SetBloodPressureManActivity;
import net.elrivex.mysos.activity.SetBodyTempManActivity;
import net.elrivex.mysos.activity.SetWeightManActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.StepHistoryActivity;
import net.elrivex.mysos.util.ActiveController;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Health data: the activity meter and ranking with the Google Fit sync, the step and calorie
 * history, the vitals history and their entry screens, the data source settings, the OMRON
 * connect sign-in and the health score page.
 */
public class HealthTest extends AppTestBase {

    /**
     * Day key format of the stored step records, yyyy-MM-dd; the from and to request fields use
     * the same digits with slashes.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    // ---- Activity meter ----

    @Test
    public void activityMeterUploadsGoogleFitStepsByDayAndShowsTodaysGraph() {
        Activity top = launchToTopMenu();
        googleFitInstalled();
        grantActivityRecognition();
        // A moment of today that has already passed, so today's data point is dated today.
        long today = todayMinusOneMinute();
        steps(today, 1200);
        steps(today - TimeUnit.DAYS.toMillis(1), 3000);
        steps(today - TimeUnit.DAYS.toMillis(2), 2000);
        // Two points fall on the day two days back; the upload must sum them to 2000 + 3000 = 5000
        // for that day.
        steps(today - TimeUnit.DAYS.toMillis(2) - 60000, 3000);

        // Calories need the profile: the meter first sends the user to the basic info.
        click(top, R.id.home_icon7_back);
        // With no profile, the meter icon leads to basic info first; after profile() the same icon
        // opens the meter.
        follow(top, BasicInfoActivity.class);
        profile();
        click(top, R.id.home_icon7_back);
        ActiveMeterActivity meter = follow(top, ActiveMeterActivity.class);

        // The upload runs in the background, and its first set_step carries all three days.
        waitFor("set_step", () -> !received("set_step").isEmpty());
        Map<String, Map<?, ?>> sent = stepsSent(received("set_step").get(0));
        // One entry per day: two days ago, yesterday and today.
        assertEquals(3, sent.size());
        assertEquals("5000", sent.get(day(today, -2)).get("step"));
        assertEquals("3000", sent.get(day(today, -1)).get("step"));
        assertEquals("1200", sent.get(day(today, 0)).get("step"));
        ActiveController calc = ActiveController.getInstance(app);
        // Recomputes the calorie expected for 5000 steps from the basal calories of the current
        // date, and requires it to be positive so the comparison below says something.
        int dayCalorie = calc.getTotalCalorie(5000, null, calc.getBasicCalorie(Calendar.getInstance()));
        assertTrue(dayCalorie > 0);
        assertEquals(String.valueOf(dayCalorie), sent.get(day(today, -2)).get("calorie"));
        // The answer stores yesterday as the latest date sent.
        waitFor("set_step answered", () -> day(today, -1).equals(PreferenceUtil.getUserLatestStepDate(app)));
        // Today's 1200 is kept as the latest step value.
        assertEquals("1200", PreferenceUtil.getStepValue(app));

        // The graph shows today's steps by the hour, up to the current one.
        WebView web = meter.findViewById(R.id.web_container);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL carries today's total in its first parameter, step.
        assertTrue(url, url.startsWith(app.getString(R.string.base_uri) + "graph/dashboard/?step=1200&"));
        // Cuts out the value of the steps parameter, a comma-separated list of hourly counts.
        String hours = url.replaceAll(".*&steps=([^&]*)&.*", "$1");
        // The list reaches the hour of today's point, and that hour holds the 1200. For example,
        // at 14:30 the point ends at 14:29, so index 14 must read 1200.
        assertTrue(hours.split(",").length > hour(today));
        assertEquals("1200", hours.split(",")[hour(today)]);

        // The loaded page dates the graph; its calorie link opens the calorie history.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(((TextView) meter.findViewById(R.id.active_date_text)).getText().toString().isEmpty());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://calorie"));
        follow(meter, CalorieHistoryActivity.class);
    }

    @Test
    public void activityMeterRecreatedShowsTheGraphInTheRestoredPage() {
        launchToTopMenu();
        googleFitInstalled();
        grantActivityRecognition();
        profile();
        steps(todayMinusOneMinute(), 700);
        // Built directly instead of through the top menu, so that the controller can recreate it.
        ActivityController<ActiveMeterActivity> meter = Robolectric.buildActivity(ActiveMeterActivity.class,
                new Intent(app, ActiveMeterActivity.class)).setup();
        try {
            // Exactly one upload after the first start.
            waitFor("set_step", () -> received("set_step").size() == 1);
            // A rotation: the fragment manager restores the page, the steps are read again.
            meter.recreate();
            waitFor("set_step again", () -> received("set_step").size() == 2);
            settle();
            WebView web = meter.get().findViewById(R.id.web_container);
            // The page shown after recreation still carries the 700 steps.
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("?step=700&"));
        } finally {
            // Tears the activity down so it does not outlive the test.
            meter.pause().stop().destroy();
        }
    }

    @Test
    public void basalCaloriesFollowTheFormulaForEachSex() {
        profile();
        Calendar on = new GregorianCalendar(2020, Calendar.APRIL, 2);
        // The profile is 170 cm and 60 kg, born 1990/04/01, and the date is one day past the 30th
        // birthday. For sex 1 the result must be 1439.68 within 0.01.
        assertEquals(1439.68, ActiveController.getInstance(app).getBasicCalorie(on), 0.01);
        // Only the sex changes; on the same date, sex 2 must give 1308.93.
        PreferenceUtil.putSex(app, "2");
        assertEquals(1308.93, ActiveController.getInstance(app).getBasicCalorie(on), 0.01);
    }

    @Test
    public void activityMeterWaitsForTheActivityRecognitionPermission() {
        Activity top = launchToTopMenu();
        googleFitInstalled();
        profile();
        steps(todayMinusOneMinute(), 800);
        click(top, R.id.home_icon7_back);
        ActiveMeterActivity meter = follow(top, ActiveMeterActivity.class);

        // The meter requests ACTIVITY_RECOGNITION itself, as the first permission asked.
        String[] asked = shadowOf(meter).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked[0]);
        // Denied: nothing is read or sent, the graph stays at zero.
        meter.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(received("set_step").isEmpty());
        WebView web = meter.findViewById(R.id.web_container);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?step=0&"));

        // The permission is granted in the shadow before the result is delivered, so any check the
        // meter makes after the callback also passes.
        grantActivityRecognition();
        meter.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("set_step", () -> !received("set_step").isEmpty());
        // Once granted, the 800 steps go out for today.
        assertEquals("800", stepsSent(received("set_step").get(0)).get(day(todayMinusOneMinute(), 0)).get("step"));
    }

    @Test
    public void activityMeterWithOmronStepsReadsTheServerAndOpensTheOmronSignIn() throws IOException {
        Activity top = launchToTopMenu();
        googleFitInstalled();
        profile();
        // OMRON connect chosen for the steps in the settings; OMRON delivered today's steps to the server.
        PreferenceUtil.setStepType(app, "2");
        // Seeded under the store's monitor, like every store access in this file.
        synchronized (backend.store) {
            user().healthSetting.put("step", "2");
            // Today's record already holds 4321 steps; the meter must show them without any Google
            // Fit upload.
            user().list("steps").add(Backend.ok("date", DAY.format(new Date()), "step", "4321", "calorie", "0",
                    "at", System.currentTimeMillis()));
        }

        click(top, R.id.home_icon7_back);
        ActiveMeterActivity meter = follow(top, ActiveMeterActivity.class);
        // With step type 2 the meter reads the server with get_physical_activity.
        waitFor("get_physical_activity", () -> !received("get_physical_activity").isEmpty());
        settle();
        WebView web = meter.findViewById(R.id.web_container);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?step=4321&"));
        assertEquals("4321", PreferenceUtil.getStepValue(app));
        // No set_step is sent while the steps come from OMRON connect.
        assertTrue(received("set_step").isEmpty());

        // Not linked yet: the server's sign-in page opens.
        OmronLoginActivity login = follow(meter, OmronLoginActivity.class);
        // The sign-in screen receives the app id and the URL to open as extras.
        Intent started = login.getIntent();
        assertEquals(appId(), started.getStringExtra("OMRON_APP_ID"));
        WebView omron = login.findViewById(R.id.omron_web);
        String signIn = shadowOf(omron).getLastLoadedUrl();
        assertEquals(started.getStringExtra("OMRON_URI"), signIn);
        // The app id also goes out as the X-AppId header of the page load.
        assertEquals(appId(), shadowOf(omron).getLastAdditionalHttpHeaders().get("X-AppId"));

        // The page's sign-in redirects to the app's callback URL with the code.
        String page = get(signIn, appId());
        // The greedy match takes the last href of the page, and &amp; is unescaped, giving the
        // redirect URL with its code.
        String redirect = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        // Handing that URL to shouldOverrideUrlLoading is what completes the sign-in; the app
        // handles it, so the call returns true.
        assertTrue(shadowOf(omron).getWebViewClient().shouldOverrideUrlLoading(omron, redirect));
        waitFor("login closed", login::isFinishing);
        // Result code 30 follows a completed sign-in: the OMRON switch is on, the stored sign-in
        // URL is cleared and the server marks the user as linked.
        assertEquals(30, shadowOf(login).getResultCode());
        assertTrue(PreferenceUtil.getOmronConnectSwitch(app));
        assertEquals("", PreferenceUtil.getOmronUrl(app));
        synchronized (backend.store) {
            assertTrue(user().omronLinked);
        }

        // Back on the meter, the steps are read again; no sign-in is asked any more.
        shadowOf(meter).receiveResult(started, 30, null);
        waitFor("second read", () -> received("get_physical_activity").size() == 2);
        settle();
        // The second read starts no further activity, so the sign-in is not asked for again.
        assertNull(shadowOf(meter).peekNextStartedActivity());
    }

    @Test
    public void omronSignInLeftWithBackReportsFailureAndTheMeterDoesNotReload() {
        Activity top = launchToTopMenu();
        googleFitInstalled();
        profile();
        PreferenceUtil.setStepType(app, "2");
        synchronized (backend.store) {
            user().healthSetting.put("step", "2");
        }
        click(top, R.id.home_icon7_back);
        ActiveMeterActivity meter = follow(top, ActiveMeterActivity.class);
        OmronLoginActivity login = follow(meter, OmronLoginActivity.class);

        // Back leaves the sign-in with result code 31 and the OMRON switch off.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(31, shadowOf(login).getResultCode());
        assertFalse(PreferenceUtil.getOmronConnectSwitch(app));
        // With code 31 the meter makes no second get_physical_activity read and never sends
        // set_omron_login.
        shadowOf(meter).receiveResult(login.getIntent(), 31, null);
        settle();
        assertEquals(1, received("get_physical_activity").size());
        assertTrue(received("set_omron_login").isEmpty());
    }

    @Test
    public void omronSignInFromMyKartesHealthTabReloadsTheTab() throws IOException {
        Activity top = signIn();
        // OMRON connect named for blood pressure on the server, not signed in yet.
        synchronized (backend.store) {
            // Set on the signed-in account rather than on the device user.
            account.healthSetting.put("bp", "2");
        }
        click(top, R.id.home_icon4_back);
        MyKarteActivity karte = follow(top, MyKarteActivity.class);
        // The tab opens the sign-in after its one get_healthdata read.
        OmronLoginActivity login = follow(karte, OmronLoginActivity.class);
        assertEquals(1, received("get_healthdata").size());
        WebView omron = login.findViewById(R.id.omron_web);
        String page = get(shadowOf(omron).getLastLoadedUrl(), appId());
        // Same redirect as in the meter test: the last href of the page, with &amp; unescaped.
        shadowOf(omron).getWebViewClient().shouldOverrideUrlLoading(omron, page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1").replace("&amp;", "&"));
        waitFor("login closed", login::isFinishing);
        assertEquals(30, shadowOf(login).getResultCode());

        // Back on the tab, its data is read again, and no sign-in is asked any more.
        shadowOf(karte).receiveResult(login.getIntent(), 30, null);
        // Code 30 makes the tab read get_healthdata a second time.
        waitFor("reloaded", () -> received("get_healthdata").size() == 2);
        settle();
        // Drains every activity the tab started and checks that none of them is another sign-in;
        // an intent without a component compares as the string "null".
        for (Intent started; (started = shadowOf(karte).getNextStartedActivity()) != null; ) {
            assertNotEquals(OmronLoginActivity.class.getName(), String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
        // The tab itself stays open.
        assertFalse(karte.isFinishing());
    }

    // ---- Ranking ----

    @Test
    public void rankingSyncsTheStepsAndShowsTheTenantsRanking() throws IOException {
        Activity top = signIn();
        profile();
        grantActivityRecognition();
        long today = todayMinusOneMinute();
        steps(today, 2345);
        steps(today - TimeUnit.DAYS.toMillis(1), 1000);

        click(top, R.id.home_icon8_back);
        ActiveRankingActivity ranking = follow(top, ActiveRankingActivity.class);
        WebView web = ranking.findViewById(R.id.web_container);
        String url = shadowOf(web).getLastLoadedUrl();
        // For the signed-in user, the ranking URL carries tenantcode=DEMO.
        assertEquals(app.getString(R.string.base_uri) + "mind/ranking/index.aspx?tenantcode=DEMO", url);
        assertEquals(appId(), shadowOf(web).getLastAdditionalHttpHeaders().get("X-AppId"));

        // Opening the ranking also uploads the Google Fit steps.
        waitFor("set_step", () -> !received("set_step").isEmpty());
        Map<String, Map<?, ?>> sent = stepsSent(received("set_step").get(0));
        assertEquals("2345", sent.get(day(today, 0)).get("step"));
        assertEquals("1000", sent.get(day(today, -1)).get("step"));
        // The page the WebView loads ranks the tenant's users by today's steps.
        assertTrue(get(url, appId()).contains(": 2345</li>"));

        // The loaded page dates the ranking; its step link opens the step history.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(((TextView) ranking.findViewById(R.id.active_date_text)).getText().toString().isEmpty());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://step");
        follow(ranking, StepHistoryActivity.class);
    }

    // ---- Step and calorie history ----

    @Test
    public void stepHistoryShowsWeeksMonthsAndYears() {
        launchToTopMenu();
        Calendar monday = mondayOfThisWeek();
        // Monday of last week: this week's Monday moved back 7 days.
        monday.add(Calendar.DATE, -7);
        // What the Google Fit sync uploaded before: last week three days (one without steps), today 12000.
        String today = DAY.format(new Date());
        Map<String, Integer> days = new HashMap<>();
        days.put(DAY.format(monday.getTime()), 4000);
        days.put(dayAfter(monday, 1), 0);
        days.put(dayAfter(monday, 2), 6000);
        days.put(today, 12000);
        synchronized (backend.store) {
            // Each day becomes a step record with 1500 calories.
            days.forEach((d, s) -> user().list("steps").add(Backend.ok("date", d, "step", String.valueOf(s), "calorie", "1500")));
            // Kept sorted by the date string, which in yyyy-MM-dd form is also date order.
            user().list("steps").sort((a, b) -> String.valueOf(a.get("date")).compareTo(String.valueOf(b.get("date"))));
        }

        // Opened as the meter opens it, with the current date in the extra.
        StepHistoryActivity history = open(StepHistoryActivity.class, historyIntent(StepHistoryActivity.class));
        waitFor("this week", () -> received("get_step").size() == 1);
        settle();
        ListView list = history.findViewById(R.id.step_list_layout);
        // This week holds one stored day, today.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_step_history_value);
        // 12000 is shown with a grouping separator as 12,000, in the colour #e9004c.
        assertEquals("12,000", row.getText().toString());
        assertEquals(Color.parseColor("#e9004c"), row.getCurrentTextColor());
        WebView web = history.findViewById(R.id.step_container);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app.getString(R.string.base_uri) + "graph/step.aspx?user="));

        // Last week: the average leaves out the day without steps.
        click(history, R.id.step_left_button);
        waitFor("last week", () -> received("get_step").size() == 2);
        settle();
        Request week = received("get_step").get(1);
        // from is last week's Monday and to is the Sunday six days later, both with slashes
        // instead of dashes.
        assertEquals(DAY.format(monday.getTime()).replace('-', '/'), week.f("from"));
        assertEquals(dayAfter(monday, 6).replace('-', '/'), week.f("to"));
        // Three rows, one per stored day of that week, the day without steps included.
        assertEquals(3, list.getAdapter().getCount());
        // The total is 4000 + 0 + 6000 = 10,000, and the average divides only by the two days with
        // steps: 10000 / 2 = 5000.
        assertEquals("5,000", text(history, R.id.step_avg_value));
        assertEquals("10,000", text(history, R.id.step_total_value));

        // The year: one row a month with its total, the server's daily average.
        click(history, R.id.health_tab_3);
        waitFor("year", () -> !received("get_step_year").isEmpty());
        settle();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(year, received("get_step_year").get(0).f("year"));
        // The expected year figures come from the same map: the sum of this year's days and the
        // count of those with steps. For example, if all four days fall in this year, 22000 / 3 =
        // 7333.33 rounds to 7333.
        int total = days.entrySet().stream().filter(e -> e.getKey().startsWith(year)).mapToInt(Map.Entry::getValue).sum();
        long withSteps = days.entrySet().stream().filter(e -> e.getKey().startsWith(year) && e.getValue() > 0).count();
        assertEquals(NumberFormat.getNumberInstance().format(total), text(history, R.id.step_total_value));
        assertEquals(String.valueOf(Math.round((double) total / withSteps)), text(history, R.id.step_avg_value));
        // One row per distinct yyyy-MM month among this year's days.
        int months = (int) days.keySet().stream().filter(d -> d.startsWith(year)).map(d -> d.substring(0, 7)).distinct().count();
        assertEquals(months, list.getAdapter().getCount());
    }

    @Test
    public void calorieHistoryShowsNoDataForAWeekWithoutCaloriesAndTheYearByMonth() {
        launchToTopMenu();
        Calendar monday = mondayOfThisWeek();
        monday.add(Calendar.DATE, -7);
        synchronized (backend.store) {
            // Last Monday has zero steps and zero calories; today has 2100 calories.
            user().list("steps").add(Backend.ok("date", DAY.format(monday.getTime()), "step", "0", "calorie", "0"));
            user().list("steps").add(Backend.ok("date", DAY.format(new Date()), "step", "9000", "calorie", "2100"));
        }
        CalorieHistoryActivity history = open(CalorieHistoryActivity.class, historyIntent(CalorieHistoryActivity.class));
        waitFor("this week", () -> received("get_calorie").size() == 1);
        settle();
        ListView list = history.findViewById(R.id.calorie_list_layout);
        assertEquals(1, list.getAdapter().getCount());
        // This week's only row carries the total, shown as 2,100.
        assertEquals("2,100", text(history, R.id.calorie_total_value));

        click(history, R.id.calorie_left_button);
        waitFor("last week", () -> received("get_calorie").size() == 2);
        settle();
        // A week whose only day has zero calories counts as empty: the no-data text shows, the
        // main layout hides and the total is a dash.
        assertEquals(View.VISIBLE, history.findViewById(R.id.calorie_not_list_text).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.calorie_main_layout).getVisibility());
        assertEquals("-", text(history, R.id.calorie_total_value));

        click(history, R.id.health_tab_3);
        waitFor("year", () -> !received("get_calorie_year").isEmpty());
        settle();
        assertEquals(View.VISIBLE, history.findViewById(R.id.calorie_main_layout).getVisibility());
        // The year total shows 2,100, while the average shows 2100 without a grouping separator.
        assertEquals("2,100", text(history, R.id.calorie_total_value));
        assertEquals("2100", text(history, R.id.calorie_avg_value));
    }

    // ---- Vitals history and entry ----

    @Test
    public void temperatureHistoryListsTheWeekAndOpensManualRowsForEditing() {
        launchToTopMenu();
        String today = DAY.format(new Date());
        Map<String, Object> manual;
        synchronized (backend.store) {
            // A fever entered by hand with symptoms 1 and 4; the second record comes from a device
            // (manual_flg 0) one minute later.
            manual = Backend.ok("id", "901", "date", today + " 00:00", "manual_flg", "1", "temperature", "37.8", "symptom", "1,4",
                    "symptom_flg", "1");
            user().list("bt").add(manual);
            user().list("bt").add(Backend.ok("id", "902", "date", today + " 00:01", "manual_flg", "0", "temperature", "36.4",
                    "symptom", "", "symptom_flg", "0"));
        }
        // Type 4 opens the temperature history, which reads get_bodytemperature.
        HealthHistoryActivity history = openHistory(4);
        waitFor("week", () -> !received("get_bodytemperature").isEmpty());
        settle();
        // The add button is shown for temperature.
        assertEquals(View.VISIBLE, history.findViewById(R.id.floating_action_button).getVisibility());
        ListView list = history.findViewById(R.id.blood_list_layout);
        // The footer views are subtracted so that only record rows are counted.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Newest first; a fever is red in Japan.
        View auto = list.getAdapter().getView(0, null, list);
        View fever = list.getAdapter().getView(1, null, list);
        // Row 0 is the 00:01 device record and row 1 is the 00:00 fever.
        assertEquals("36.4", ((TextView) auto.findViewById(R.id.row_history_temperature)).getText().toString());
        assertEquals(Color.RED, ((TextView) fever.findViewById(R.id.row_history_temperature)).getCurrentTextColor());

        // A row from a device opens nothing; a row entered by hand opens its editor.
        auto.performClick();
        assertNull(shadowOf(history).peekNextStartedActivity());
        fever.performClick();
        SetBodyTempManActivity edit = follow(history, SetBodyTempManActivity.class);
        // The editor is filled from the record and shows its delete footer.
        assertEquals("37.8", ((EditText) edit.findViewById(R.id.btText)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btDeleteFooter).getVisibility());
        RecyclerView symptoms = edit.findViewById(R.id.recycler_view_symptom);
        // The symptom list offers 11 entries.
        assertEquals(11, symptoms.getAdapter().getItemCount());
    }

    @Test
    public void temperatureEnteredFromTheHistoryIsSavedWhenValid() {
        launchToTopMenu();
        HealthHistoryActivity history = openHistory(4);
        waitFor("week", () -> !received("get_bodytemperature").isEmpty());
        settle();
        // With no records, the empty layout shows, and its own add button is the one used.
        assertEquals(View.VISIBLE, history.findViewById(R.id.blood_not_list_text).getVisibility());
        history.findViewById(R.id.floating_action_button_layout_no_list).findViewById(R.id.floating_action_button).performClick();
        SetBodyTempManActivity entry = follow(history, SetBodyTempManActivity.class);

        TextView save = entry.findViewById(R.id.rightTextView);
        EditText value = entry.findViewById(R.id.btText);
        // 31.9 and .5 keep save off; 36.8 turns it on.
        assertFalse(save.isEnabled());
        value.setText("31.9");
        assertFalse(save.isEnabled());
        value.setText(".5");
        assertFalse(save.isEnabled());
        value.setText("36.8");
        assertTrue(save.isEnabled());
        // "None" clears the symptoms checked before it, a symptom clears "none".
        RecyclerView symptoms = entry.findViewById(R.id.recycler_view_symptom);
        // Row 3 is checked, then row 0 clears it, then row 2 clears row 0, so only "2" is sent.
        clickRow(symptoms, 3);
        clickRow(symptoms, 0);
        clickRow(symptoms, 2);
        // The lower bound is a minute back, in seconds, because the date goes out as epoch
        // seconds.
        long before = System.currentTimeMillis() / 1000 - 60;
        save.performClick();
        waitFor("saved", entry::isFinishing);
        Request r = received("set_body_temp_man").get(0);
        // A new record goes out with id 0 and manual_flg 1.
        assertEquals("0", r.f("id"));
        assertEquals("36.8", r.f("temperature"));
        assertEquals("1", r.f("manual_flg"));
        assertEquals("2", r.f("symptom"));
        long sent = Long.parseLong(r.f("date"));
        assertTrue(sent >= before && sent <= System.currentTimeMillis() / 1000);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        // The history reloads and shows the new row.
        shadowOf(history).receiveResult(entry.getIntent(), Activity.RESULT_OK, null);
        waitFor("reload", () -> received("get_bodytemperature").size() == 2);
        settle();
        ListView list = history.findViewById(R.id.blood_list_layout);
        // One row now, and the main layout has replaced the empty one.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void temperatureEditedThenDeletedAfterTheConfirmation() {
        launchToTopMenu();
        String id;
        synchronized (backend.store) {
            // Takes the store's next id so that the edit and the delete can be matched to this
            // record.
            Map<String, Object> rec = Backend.ok("id", String.valueOf(backend.store.id()), "date", DAY.format(new Date()) + " 00:00", "manual_flg", "1", "temperature", "37", "symptom", "0", "symptom_flg", "0");
            user().list("bt").add(rec);
            id = (String) rec.get("id");
        }
        HealthHistoryActivity history = openHistory(4);
        waitFor("week", () -> !received("get_bodytemperature").isEmpty());
        settle();
        ListView list = history.findViewById(R.id.blood_list_layout);
        list.getAdapter().getView(0, null, list).performClick();
        SetBodyTempManActivity edit = follow(history, SetBodyTempManActivity.class);
        // The stored 37 appears with one decimal, as 37.0.
        assertEquals("37.0", ((EditText) edit.findViewById(R.id.btText)).getText().toString());
        ((EditText) edit.findViewById(R.id.btText)).setText("37.2");
        edit.findViewById(R.id.rightTextView).performClick();
        waitFor("saved", edit::isFinishing);
        synchronized (backend.store) {
            // Editing changes the record in place: still one record, now at 37.2.
            assertEquals(1, user().list("bt").size());
            assertEquals("37.2", user().find("bt", id).get("temperature"));
        }

        shadowOf(history).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitFor("reload", () -> received("get_bodytemperature").size() == 2);
        settle();
        list.getAdapter().getView(0, null, list).performClick();
        SetBodyTempManActivity again = follow(history, SetBodyTempManActivity.class);
        // The delete footer first shows a confirmation; nothing is sent until its positive button
        // is pressed.
        again.findViewById(R.id.footerButton).performClick();
        // Runs the main looper so the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("del_bodytemperature").isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", again::isFinishing);
        // The delete request names the record's id, and the store is then empty.
        assertEquals(id, received("del_bodytemperature").get(0).f("id"));
        synchronized (backend.store) {
            assertTrue(user().list("bt").isEmpty());
        }
    }

    @Test
    public void bloodPressureFromGoogleFitIsListedWithoutAddAndAveragedByMonth() {
        launchToTopMenu();
        // Blood pressure is set to type 1 before the history opens.
        PreferenceUtil.setBpType(app, "1");
        String today = DAY.format(new Date());
        synchronized (backend.store) {
            user().list("bp").add(Backend.ok("id", "801", "date", today + " 00:00", "manual_flg", "0", "high", "130", "low", "80", "hr", "60"));
            user().list("bp").add(Backend.ok("id", "802", "date", today + " 00:02", "manual_flg", "0", "high", "120", "low", "70", "hr", "70"));
        }
        HealthHistoryActivity history = openHistory(1);
        waitFor("week", () -> !received("get_bp_measure").isEmpty());
        settle();
        // No add button is offered for this source.
        assertNotEquals(View.VISIBLE, history.findViewById(R.id.floating_action_button).getVisibility());
        ListView list = history.findViewById(R.id.blood_list_layout);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        click(history, R.id.health_tab_3);
        waitFor("year", () -> !received("get_bp_measure_year").isEmpty());
        settle();
        // Both records fall in the current month, so the year view has a single row.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        String row = String.join(" ", texts(list.getAdapter().getView(0, null, list)));
        // The month row averages the two records: (130 + 120) / 2 = 125, (80 + 70) / 2 = 75 and
        // (60 + 70) / 2 = 65.
        assertTrue(row, row.contains("125") && row.contains("75") && row.contains("65"));
    }

    @Test
    public void weightEnteredEditedAndDeletedFromTheHistory() {
        launchToTopMenu();
        // Weight type 0 before the history opens.
        PreferenceUtil.setWeightType(app, "0");
        HealthHistoryActivity history = openHistory(2);
        waitFor("week", () -> !received("get_weight").isEmpty());
        settle();
        history.findViewById(R.id.floating_action_button_layout_no_list).findViewById(R.id.floating_action_button).performClick();
        SetWeightManActivity entry = follow(history, SetWeightManActivity.class);
        TextView save = entry.findViewById(R.id.rightTextView);
        EditText weight = entry.findViewById(R.id.measure_value_1);
        EditText fat = entry.findViewById(R.id.measure_value_2);
        assertFalse(save.isEnabled());
        // 0.5 keeps save off; 65.4 with a fat value of 22.5 turns it on.
        weight.setText("0.5");
        assertFalse(save.isEnabled());
        weight.setText("65.4");
        fat.setText("22.5");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor("saved", entry::isFinishing);
        // Sent as weight and bodyfat, with manual_flg 1.
        Request r = received("set_weight_man").get(0);
        assertEquals("65.4", r.f("weight"));
        assertEquals("22.5", r.f("bodyfat"));
        assertEquals("1", r.f("manual_flg"));

        shadowOf(history).receiveResult(entry.getIntent(), Activity.RESULT_OK, null);
        waitFor("reload", () -> received("get_weight").size() == 2);
        settle();
        ListView list = history.findViewById(R.id.blood_list_layout);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        list.getAdapter().getView(0, null, list).performClick();
        SetWeightManActivity edit = follow(history, SetWeightManActivity.class);
        assertEquals("65.4", ((EditText) edit.findViewById(R.id.measure_value_1)).getText().toString());
        // measure_delete asks for confirmation before the record is removed from the store.
        edit.findViewById(R.id.measure_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", edit::isFinishing);
        synchronized (backend.store) {
            assertTrue(user().list("weight").isEmpty());
        }
    }

    @Test
    public void registrationChoiceListsManualKindsAndEntersABloodPressure() {
        launchToTopMenu();
        synchronized (backend.store) {
            // The server names weight as type 1, which the choice screen copies into the
            // preferences after get_healthdata_setting.
            user().healthSetting.put("weight", "1");
        }
        HealthSelectForRegistrationActivity select = open(HealthSelectForRegistrationActivity.class);
        waitFor("settings", () -> !received("get_healthdata_setting").isEmpty());
        settle();
        assertEquals("1", PreferenceUtil.getWeightType(app));
        ListView list = select.findViewById(R.id.omron_settings_list);
        // Temperature always; blood pressure by hand; weight comes from Google Fit.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is blood pressure.
        list.performItemClick(null, 1, 1);
        SetBloodPressureManActivity entry = follow(select, SetBloodPressureManActivity.class);

        TextView save = entry.findViewById(R.id.rightTextView);
        ((EditText) entry.findViewById(R.id.measure_value_1)).setText("120");
        ((EditText) entry.findViewById(R.id.measure_value_2)).setText("130");
        // With low at 130 and no heart rate, save stays off; low 80 and a rate of 65 turn it on.
        assertFalse(save.isEnabled());
        ((EditText) entry.findViewById(R.id.measure_value_2)).setText("80");
        ((EditText) entry.findViewById(R.id.measure_value_3)).setText("65");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor("saved", entry::isFinishing);
        Request r = received("set_bp_measure_man").get(0);
        assertEquals("120", r.f("high"));
        assertEquals("80", r.f("low"));
        assertEquals("65", r.f("hr"));
        // A new entry goes out with id 0, and the store then holds its high value.
        assertEquals("0", r.f("id"));
        synchronized (backend.store) {
            assertEquals("120", user().list("bp").get(0).get("high"));
        }
        // A saved entry closes the choice too.
        shadowOf(select).receiveResult(entry.getIntent(), Activity.RESULT_OK, null);
        // An OK result from the entry closes the choice screen too.
        assertTrue(select.isFinishing());
    }

    // ---- Settings ----

    @Test
    public void healthSettingSwitchesTheStepsToGoogleFitAfterThePermission() {
        Activity top = signIn();
        googleFitInstalled();
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.data_health_setting);
        HealthSettingActivity setting = follow(settings, HealthSettingActivity.class);
        waitFor("settings", () -> !received("get_healthdata_setting").isEmpty());
        settle();
        ListView list = setting.findViewById(R.id.omron_settings_list);
        // Three kinds are listed, matching the step, bp and weight fields of the save request.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        HealthAppSelectActivity choice = follow(setting, HealthAppSelectActivity.class);
        // Row 0 opens the app choice with setting_type "0".
        assertEquals("0", choice.getIntent().getStringExtra("setting_type"));
        RecyclerView rows = choice.findViewById(R.id.recycler_view);
        // Three sources to choose from; row 1 is picked, and back returns it as SETTING_POSITION
        // "1".
        assertEquals(3, rows.getAdapter().getItemCount());
        clickRow(rows, 1);
        choice.onBackPressed();
        assertEquals("1", shadowOf(choice).getResultIntent().getStringExtra("SETTING_POSITION"));
        // The result is handed back by hand, after which row 0 reads Google Fit.
        shadowOf(setting).receiveResult(choice.getIntent(), Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        assertTrue(String.join(" ", texts(list.getAdapter().getView(0, null, list))).contains("Google Fit"));

        // Saving with Google Fit asks for the activity permission first.
        click(setting, R.id.new_save_button);
        // The save is held back until the permission result arrives.
        assertTrue(received("set_healthdata_setting").isEmpty());
        String[] asked = shadowOf(setting).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked[0]);
        grantActivityRecognition();
        setting.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("saved", setting::isFinishing);
        Request r = received("set_healthdata_setting").get(0);
        // step is 1 and the other two kinds stay at 0; the account on the server and the
        // preferences both end up with step type 1.
        assertEquals("1", r.f("step"));
        assertEquals("0", r.f("bp"));
        assertEquals("0", r.f("weight"));
        synchronized (backend.store) {
            assertEquals("1", account.healthSetting.get("step"));
        }
        assertEquals("1", PreferenceUtil.getStepType(app));
        // Today becomes the latest step date.
        assertEquals(DAY.format(new Date()), PreferenceUtil.getUserLatestStepDate(app));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    @Test
    public void healthSettingClosedBeforeItsSettingsArriveSavesNothing() {
        launchToTopMenu();
        HealthSettingActivity setting;
        // The stand-in holds its answer until the user has tapped: the rows are not built yet.
        synchronized (backend.store) {
            // Opened and tapped while the monitor is held, so no answer can reach the screen in
            // between.
            setting = open(HealthSettingActivity.class);
            setting.findViewById(R.id.new_save_button).performClick();
            setting.findViewById(R.id.img_back).performClick();
        }
        assertTrue(setting.isFinishing());
        // Back gives result code 2, and no save request is sent.
        assertEquals(2, shadowOf(setting).getResultCode());
        assertTrue(received("set_healthdata_setting").isEmpty());
    }

    @Test
    public void appChoiceSelectsOmronOnlyAfterItsSignInAndOffersGoogleFitWhenMissing() {
        launchToTopMenu();
        // The OMRON sign-in URL is placed in the preferences beforehand.
        PreferenceUtil.setOmronUrl(app, app.getString(R.string.base_uri) + "omron/login.aspx?appid=" + appId());
        Intent intent = new Intent(app, HealthAppSelectActivity.class)
                .putExtra("setting_type", "0").putExtra("setting_position", 1)
                .putExtra("setting_title", app.getString(R.string.HealthInfo_BloodPressureAndHeartRate));
        HealthAppSelectActivity choice = open(HealthAppSelectActivity.class, intent);
        RecyclerView rows = choice.findViewById(R.id.recycler_view);

        // Google Fit is not installed: the store is offered, nothing is chosen.
        clickRow(rows, 1);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(choice).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.fitness", store.getDataString());
        shadowOf(choice).receiveResult(store, Activity.RESULT_CANCELED, null);
        // A cancelled install leaves row 1 unchecked.
        assertFalse(checked(rows, 1));

        // OMRON connect is chosen only once its sign-in succeeded.
        clickRow(rows, 2);
        OmronLoginActivity login = follow(choice, OmronLoginActivity.class);
        // Code 31 leaves the OMRON row unchecked; a second try with code 30 checks it, and back
        // returns position "2".
        shadowOf(choice).receiveResult(login.getIntent(), 31, null);
        assertFalse(checked(rows, 2));
        clickRow(rows, 2);
        login = follow(choice, OmronLoginActivity.class);
        shadowOf(choice).receiveResult(login.getIntent(), 30, null);
        assertTrue(checked(rows, 2));
        choice.onBackPressed();
        assertEquals("2", shadowOf(choice).getResultIntent().getStringExtra("SETTING_POSITION"));
    }

    @Test
    public void healthScorePageShowsTheLatestDataAndNeedsTheNetwork() throws IOException {
        launchToTopMenu();
        synchronized (backend.store) {
            // A blood pressure record the score page must show as 128/84.
            user().list("bp").add(Backend.ok("id", "1", "date", "2024-05-01 08:00", "manual_flg", "1", "high", "128", "low", "84", "hr", "66"));
        }
        HealthScoreWebActivity score = open(HealthScoreWebActivity.class);
        settle();
        WebView web = score.findViewById(R.id.web_container);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is the healthscore_uri resource, loaded with the app id header.
        assertEquals(app.getString(R.string.healthscore_uri), url);
        String appId = shadowOf(web).getLastAdditionalHttpHeaders().get("X-AppId");
        assertEquals(appId(), appId);
        assertTrue(get(url, appId).contains("128/84"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the page shows the server error dialog, and its positive
        // button closes the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        HealthScoreWebActivity offline = open(HealthScoreWebActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains(app.getString(R.string.SysServerErr)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    // ---- helpers ----

    /** The profile BasicInfoActivity leaves: sex, birthday, height and weight. */
    private void profile() {
        // Sex 1, birthday, height 170 and weight 60; the calorie tests call this before the meter
        // opens.
        PreferenceUtil.putSex(app, "1");
        PreferenceUtil.putBirthDay(app, "1990/04/01");
        PreferenceUtil.putHeight(app, "170");
        PreferenceUtil.putWeight(app, "60");
    }

    /** The Google Fit app on the device, with its launcher activity. */
    private void googleFitInstalled() {
        // Registers the Fit package's MAIN/LAUNCHER activity, so the package manager resolves a
        // launch for it.
        ComponentName fit = new ComponentName("com.google.android.apps.fitness", "com.google.android.apps.fitness.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fit);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fit, filter);
    }

    private static void grantActivityRecognition() {
        // Granted on the application in the shadow, so the permission checks of any activity pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /** Steps Google Fit recorded in the minute ending at endMillis. */
    private static void steps(long endMillis, int steps) {
        // A step delta point covering the minute before endMillis, inserted into HistoryStore
        // where the app's Fit reads find it.
        DataSet set = DataSet.create(DataType.TYPE_STEP_COUNT_DELTA);
        DataPoint p = set.createDataPoint().setTimeInterval(endMillis - 60000, endMillis, TimeUnit.MILLISECONDS);
        p.getValue(Field.FIELD_STEPS).setInt(steps);
        set.add(p);
        HistoryStore.insert(set);
    }

    /** A moment of today already past: a minute ago, or just after midnight. */
    private static long todayMinusOneMinute() {
        // Today at 00:00:01, keeping the current milliseconds. At 00:00:30, now minus a minute
        // falls yesterday, so the midnight value wins; at 14:30 the result is 14:29.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        return Math.max(midnight.getTimeInMillis(), System.currentTimeMillis() - 60000);
    }

    private static String day(long millis, int days) {
        // Adds whole 24-hour days, then formats the result; day(t, -2) gives the day two days
        // before t.
        return DAY.format(new Date(millis + TimeUnit.DAYS.toMillis(days)));
    }

    private static int hour(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    private static Calendar mondayOfThisWeek() {
        Calendar c = Calendar.getInstance();
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE, -1);
        return c;
    }

    private static String dayAfter(Calendar from, int days) {
        // The clone leaves the caller's calendar unchanged.
        Calendar c = (Calendar) from.clone();
        c.add(Calendar.DATE, days);
        return DAY.format(c.getTime());
    }

    /** The intent the activity meter sends to its history screens. */
    private Intent historyIntent(Class<?> screen) {
        // active_data holds a Calendar set to now.
        return new Intent(app, screen).putExtra("active_data", Calendar.getInstance());
    }

    /** The history screen as a row of the health data tab opens it. */
    private HealthHistoryActivity openHistory(int type) {
        // health_type picks the kind; in these tests 4 is temperature, 1 blood pressure and 2
        // weight.
        return open(HealthHistoryActivity.class, new Intent(app, HealthHistoryActivity.class).putExtra("health_type", type));
    }

    private List<Request> received(String name) {
        // Every request the backend has received so far under that name, in the order
        // backend.received() gives them.
        return backend.received().stream().filter(r -> r.name.equals(name)).collect(Collectors.toList());
    }

    /** The days of a set_step body by date. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<?, ?>> stepsSent(Request r) {
        Map<String, Map<?, ?>> out = new HashMap<>();
        // The JSON body is a map whose steps entry is a list of day maps; if a date repeats, the
        // last one is kept.
        for (Object o : (List<Object>) ((Map<String, Object>) r.json).get("steps")) out.put((String) ((Map<?, ?>) o).get("date"), (Map<?, ?>) o);
        return out;
    }

    private String appId() {
        // The app id stored under KEY_APP_ID, or an empty string if none is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_APP_ID", "");
    }

    /** The stand-in's user of this device. */
    private Store.User user() {
        // The store's user registered for this device's app id.
        return backend.store.device(appId()).user;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void clickRow(RecyclerView rows, int position) {
        // Lays the list out at a fixed 480 by 1600 so that view holders exist;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(RecyclerView rows, int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        // The row's item view is cast to Checkable to read its state.
        return ((Checkable) rows.findViewHolderForAdapterPosition(position).itemView).isChecked();
    }

    /** A page as the WebView would load it. */
    private static String get(String url, String appId) throws IOException {
        // A plain GET carrying the same X-AppId header the WebView sends.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-AppId", appId);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Reads the whole body, then decodes it as UTF-8.
            in.transferTo(b);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
