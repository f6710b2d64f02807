/*
 * Robolectric tests for the settings screen and the screens it opens, checking what each one
 * starts, stores and sends to the test backend. HostActivityManager stands in for
 * LocalActivityManager so that ActivityGroup screens, such as the lock-screen shortcut, can host
 * their children. Backend requests are read through last, which keeps the latest request of a name
 * from backend.received. The service helpers drain Robolectric's started and stopped queues, so a
 * call made before an action empties them. The call after the action then sees only what that
 * action started or stopped.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.GeneralTextActivity;
import net.elrivex.mysos.activity.GroupActivity;
import net.elrivex.mysos.activity.LangSettingActivity;
import net.elrivex.mysos.activity.LicenseActivity;
import net.elrivex.mysos.activity.LockWidgetActivity;
import net.elrivex.mysos.activity.MainActivityGroup;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.OpensourceLicenseActivity;
import net.elrivex.mysos.activity.PassCodeEditActivity;
import net.elrivex.mysos.activity.PassCodeInputActivity;
import net.elrivex.mysos.activity.PrivacyPolicyActivity;
import net.elrivex.mysos.activity.ScreenLockActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.SettingOverLayActivity;
import net.elrivex.mysos.activity.SingleSelectItemActivity;
import net.elrivex.mysos.activity.SosReceiveSettingActivity;
import net.elrivex.mysos.activity.Step2;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.activity.WebActivity;
import net.elrivex.mysos.activity.WebViewActivityEx;
import net.elrivex.mysos.services.FcmService;
import net.elrivex.mysos.services.RescuerGeoPointService;
import net.elrivex.mysos.services.ScreenStateService;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.viewholder.SingleSelectItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen and the jobs it opens: language, passcode lock, lock-screen shortcut, SOS receiving, group
 * code, and the list picker its callers use.
 */
@Config(shadows = SettingsTest.HostActivityManager.class)
public class SettingsTest extends AppTestBase {

    /**
     * The host's LocalActivityManager, which hosts the screens of an ActivityGroup and which Robolectric does not
     * run: each child is created, started and resumed with the group as its parent and its window handed to the
     * group; the one it covers is paused; a child started again with the same intent is resumed.
     */
    @Implements(LocalActivityManager.class)
    public static class HostActivityManager {
        /**
         * The LocalActivityManager being shadowed. Its mParent field, read by reflection, is the
         * group activity that hosts the children.
         */
        @RealObject private LocalActivityManager real;
        /**
         * Child controllers keyed by the id the group passes to startActivity. A child stays here,
         * paused, while another child is in front, and leaves only when destroyed or replaced.
         */
        private final Map<String, ActivityController<?>> children = new LinkedHashMap<>();
        /**
         * The id of the child last resumed, null until the first start. It is not cleared by
         * destroyActivity, so getCurrentActivity also checks the map.
         */
        private String current;

        /**
         * Switching ids pauses the previous child but keeps it, so starting that id again resumes
         * the same instance. An id reused with a different intent destroys the old child and
         * builds a new one. The result is a resumed child registered as the group's current
         * activity, and its window is returned.
         */
        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Activity group = ReflectionHelpers.getField(real, "mParent");
            if (current != null && !current.equals(id)) end(children.get(current), false);
            ActivityController<?> c = children.get(id);
            // filterEquals compares action, data, type, class, package and categories, not extras.
            // A start with only different extras therefore resumes the existing child.
            if (c != null && !c.get().getIntent().filterEquals(intent)) {
                end(children.remove(id), true);
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildActivity(classOf(intent), intent);
                // Set on the shadow before create, so the child sees the group as its parent while
                // onCreate runs.
                shadowOf(c.get()).setParent(group);
                c.create();
                // mParent is written directly after create, so Activity.getParent returns the
                // group from then on; the karte test checks exactly that.
                ReflectionHelpers.setField(c.get(), "mParent", group);
                // No saved state is restored, which matches a fresh start.
                c.start().postCreate(null);
                children.put(id, c);
            }
            c.resume();
            current = id;
            // Without this, the shadow ActivityGroup would not report the child, and
            // group.getCurrentActivity in the tests would not see it.
            shadowOf((ActivityGroup) group).setCurrentActivity(c.get());
            return c.get().getWindow();
        }

        /**
         * Returns null for an unknown id. Otherwise it pauses, stops and destroys the child as
         * needed and returns its window.
         */
        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            ActivityController<?> c = children.remove(id);
            if (c == null) return null;
            end(c, true);
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null before any start, and also after the current child was destroyed, because
            // current keeps the old id.
            return current == null || !children.containsKey(current) ? null : children.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Steps the child only through the transitions still due, judged from its state before any
         * step. A resumed child being destroyed is paused, stopped and destroyed. A child already
         * paused (STARTED) is only stopped and destroyed. A child that is not being destroyed is
         * only paused, and only if it was resumed. The cast needs the activity to be a
         * LifecycleOwner.
         */
        private static void end(ActivityController<?> c, boolean destroy) {
            Lifecycle.State s = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
            if (s == Lifecycle.State.RESUMED) c.pause();
            if (destroy && s.isAtLeast(Lifecycle.State.STARTED)) c.stop();
            if (destroy && s.isAtLeast(Lifecycle.State.CREATED)) c.destroy();
        }
    }

    private Application application() {
        return (Application) app;
    }

    private SettingActivity openSettings() {
        Activity top = launchToTopMenu();
        click(top, R.id.home_setting_img);
        return follow(top, SettingActivity.class);
    }

    /**
     * The list is copied before the scan, so requests that arrive meanwhile do not disturb the
     * loop. The last match wins, so after two "rescuer" requests the second one is returned. The
     * method fails the test when none matches.
     */
    private Backend.Request last(String name) {
        Backend.Request found = null;
        for (Backend.Request r : new ArrayList<>(backend.received())) {
            if (r.name.equals(name)) found = r;
        }
        assertNotNull("no " + name + " received", found);
        return found;
    }

    /**
     * Consumes the intent from the queue, so each call sees the next start, and fails when nothing
     * was started.
     */
    private Intent nextStarted(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    /**
     * Implicit intents have no component, so their action stands in. For the overlay-permission
     * intent this yields the settings action string.
     */
    private static String classOf(Intent i) {
        return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private void positive(DialogFragment d) {
        assertNotNull("no dialog", d);
        ((android.app.AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(DialogFragment d) {
        // android.R.id.message is the view in which AlertDialog shows its message text.
        return ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void pickRow(DialogFragment d, int row) {
        ListView list = ((android.app.AlertDialog) d.getDialog()).getListView();
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences lockPrefs() {
        // The preference file read and written by the lock-screen settings, holding is_lockEnable
        // and KEY_LOCK_METHOD.
        return app.getSharedPreferences("pref_setting", Context.MODE_PRIVATE);
    }

    private List<String> startedServices() {
        List<String> out = new ArrayList<>();
        // The queue is drained to the end. An earlier call made only for that reason clears old
        // entries before the action under test.
        for (Intent i; (i = shadowOf(application()).getNextStartedService()) != null; ) out.add(i.getComponent().getClassName());
        return out;
    }

    private List<String> stoppedServices() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(application()).getNextStoppedService()) != null; ) out.add(i.getComponent().getClassName());
        return out;
    }

    private void type(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.pass_code_field)).setText(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity screen) {
        return ((TextView) screen.findViewById(R.id.pass_code_error)).getText().toString();
    }

    @Test
    public void settingsRowsOpenWhatTheyNameAndShowTheVersion() {
        SettingActivity s = openSettings();
        assertEquals("Ver. 1.0.0", ((TextView) s.findViewById(R.id.SettingTitleBar)).getText().toString());

        // Granted up front, so that no row stops at a storage permission request instead of
        // starting its screen.
        shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // rows[i] opens screens[i]; the two arrays must stay the same length and in step. Both
        // team_id_auth and data_health_setting lead to RegisterTeamIdActivity.
        int[] rows = {R.id.profile, R.id.lang, R.id.set_contacts, R.id.group, R.id.acamed, R.id.team_id_auth, R.id.qrcode_reader,
                R.id.consent_history, R.id.data_health_setting, R.id.set_age_s, R.id.history, R.id.pass_codes, R.id.opensource,
                R.id.receive_history, R.id.operating_manual, R.id.software_license, R.id.privacy_policy};
        String[] screens = {"UserInfoActivity", "LangSettingActivity", "MyContactActivity", "GroupActivity", "SosReceiveSettingActivity",
                "RegisterTeamIdActivity", "QrReadActivity", "ConsentHistoryListActivity", "RegisterTeamIdActivity", "AgesHistoryActivity",
                "RescueHistoryActivity", "PassCodeEditActivity", "OpensourceLicenseActivity", "ReceiveHistoryActivity", "WebActivity",
                "LicenseActivity", "PrivacyPolicyActivity"};
        for (int i = 0; i < rows.length; i++) {
            click(s, rows[i]);
            // nextStarted consumes one intent per click, so each check sees only the screen that
            // click started.
            assertEquals("net.elrivex.mysos.activity." + screens[i], classOf(nextStarted(s)));
        }
    }

    @Test
    public void languageIsSentAndTheAppFollowsIt() {
        SettingActivity s = openSettings();
        click(s, R.id.lang);
        LangSettingActivity lang = follow(s, LangSettingActivity.class);
        Intent asked = followed;
        ((RadioGroup) lang.findViewById(R.id.radiogroup)).check(R.id.radio_de);
        click(lang, R.id.new_save_button);
        // Saving waits for the backend to accept the language before the screen finishes, hence
        // the wait.
        waitFor("language accepted", lang::isFinishing);

        assertEquals("de", last("language").f("lang"));
        assertEquals(Activity.RESULT_OK, shadowOf(lang).getResultCode());
        assertEquals(Locale.GERMAN, Common.getLocale(app));
        // The result is handed to the settings screen by hand. The two locale checks after it show
        // that the settings activity and the application resources both follow the new language.
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("de", s.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static String loaded(Activity screen) {
        return shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void pagesOfTheSettingsShowTheBundledAndTheServedTexts() throws Exception {
        SettingActivity s = openSettings();
        click(s, R.id.operating_manual);
        WebActivity manual = follow(s, WebActivity.class);
        // The test gives the window focus by hand before the title and loaded page of the manual
        // are read.
        manual.onWindowFocusChanged(true);
        assertEquals(app.getString(R.string.OperatingManual), title(manual));
        assertEquals("file:///android_asset/help_en/mysos-help-en.html", loaded(manual));
        app.getAssets().open("help_en/mysos-help-en.html").close();

        click(s, R.id.opensource);
        assertEquals("file:///android_asset/NOTICE.html", loaded(follow(s, OpensourceLicenseActivity.class)));
        app.getAssets().open("NOTICE.html").close();

        click(s, R.id.software_license);
        LicenseActivity terms = follow(s, LicenseActivity.class);
        assertEquals(app.getString(R.string.TermsofUse), title(terms));
        assertEquals(app.getString(R.string.act_terms_of_use_text), ((TextView) terms.findViewById(R.id.text1)).getText().toString());

        click(s, R.id.privacy_policy);
        String privacy = loaded(follow(s, PrivacyPolicyActivity.class));
        assertEquals(app.getString(R.string.privacy_policy_uri) + "en/", privacy);
        // A real request to the address the page loaded, expecting a 200 status and a body that
        // mentions Privacy.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(privacy).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Privacy"));
    }

    @Test
    public void privacyPolicyOfflineShowsTheRetryPanel() {
        PrivacyPolicyActivity privacy = open(PrivacyPolicyActivity.class);
        android.webkit.WebView web = privacy.findViewById(R.id.webView);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored for the second retry.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
        };
        android.webkit.WebResourceError failed = new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
        // A main-frame host-lookup error while offline hides the page and shows the retry panel.
        // Retrying with no network leaves the panel up.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, failed);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.send_web_state).getVisibility());
        click(privacy, R.id.send_web_btn);
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.send_web_state).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(privacy, R.id.send_web_btn);
        // With the network back, the retry shows the web view again and hides the panel.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, privacy.findViewById(R.id.send_web_state).getVisibility());
    }

    @Test
    public void textPageShowsItsPresetOrTheGivenText() {
        // A preset number picks a bundled title and text. A plain string extra is shown under the
        // general Information title instead.
        Intent preset = new Intent(app, GeneralTextActivity.class).putExtra(GeneralTextActivity.PRESET_TEXT_NO, GeneralTextActivity.MYSOS_REGIST_TXT);
        GeneralTextActivity regist = open(GeneralTextActivity.class, preset);
        assertEquals(app.getString(R.string.TeamID005), title(regist));
        assertTrue(((TextView) regist.findViewById(R.id.text1)).getText().toString().contains(app.getString(R.string.TeamID008)));

        Intent given = new Intent(app, GeneralTextActivity.class).putExtra(GeneralTextActivity.KEY_MAIN_STRING, "Hello");
        GeneralTextActivity text = open(GeneralTextActivity.class, given);
        assertEquals(app.getString(R.string.Information), title(text));
        assertEquals("Hello", ((TextView) text.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void webPageShowsProgressUntilLoadedAndAPdfIsFetchedForTheViewer() throws Exception {
        Uri page = Uri.parse(app.getString(R.string.privacy_policy_uri) + "en/");
        Intent intent = new Intent(app, WebViewActivityEx.class).putExtra("KEY_URI", page).putExtra(WebViewActivityEx.TITLE_MSG, "Privacy");
        WebViewActivityEx web = open(WebViewActivityEx.class, intent);
        assertEquals("Privacy", title(web));
        assertEquals(page.toString(), loaded(web));
        // The progress dialog carries an empty tag. A progress of 100 closes it.
        assertNotNull("progress while loading", dialog(web, ""));
        android.webkit.WebView view = web.findViewById(R.id.webView);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("progress closed", dialog(web, ""));

        byte[] pdf = "%PDF-1.4 terms".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The served file and its time are put in the test backend's store. The screen downloads
        // the file into files/dataFolde and opens it in the bundled pdf.js viewer by its local
        // path.
        backend.store.files.put("terms.pdf", pdf);
        backend.store.fileTimes.put("terms.pdf", System.currentTimeMillis());
        Intent file = new Intent(app, WebViewActivityEx.class).putExtra(WebViewActivityEx.SET_VIEW_FILE, app.getString(R.string.base_uri) + "files/terms.pdf");
        WebViewActivityEx viewer = open(WebViewActivityEx.class, file);
        java.io.File local = new java.io.File(app.getFilesDir(), "dataFolde/terms.pdf");
        assertEquals("file:///android_asset/pdf_js/web/viewer.html?file=" + local.getPath(), loaded(viewer));
        assertTrue(java.util.Arrays.equals(pdf, java.nio.file.Files.readAllBytes(local.toPath())));
        // The title falls back to the terms-of-use title when none is passed with the file.
        assertEquals(app.getString(R.string.TermsofUse), title(viewer));
    }

    @Test
    public void pdfServedWithoutADateIsStillFetchedForTheViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 guide".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        backend.store.files.put("guide.pdf", pdf); // no file time: no Last-Modified header
        open(WebViewActivityEx.class, new Intent(app, WebViewActivityEx.class)
                .putExtra(WebViewActivityEx.SET_VIEW_FILE, app.getString(R.string.base_uri) + "files/guide.pdf"));
        java.io.File local = new java.io.File(app.getFilesDir(), "dataFolde/guide.pdf");
        assertTrue("fetched", local.exists());
        assertTrue(java.util.Arrays.equals(pdf, java.nio.file.Files.readAllBytes(local.toPath())));
    }

    @Test
    public void passcodeIsSetTwiceAndAskedWhenTheAppReturns() {
        SettingActivity s = openSettings();
        click(s, R.id.pass_codes);
        PassCodeEditActivity edit = follow(s, PassCodeEditActivity.class);
        // The code is entered twice. A second entry that differs shows the mismatch error and
        // leaves the lock off, and the next two matching entries turn it on.
        type(edit, "1234");
        type(edit, "9999");
        assertEquals(app.getString(R.string.act_pass_code_mismatch), error(edit));
        assertFalse(PreferenceUtil.getPassCodeState(app));
        type(edit, "1234");
        type(edit, "1234");
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(PreferenceUtil.getPassCodeState(app));

        // The user leaves the app from the settings and comes back: the lock is in front.
        toBackgroundAndBack(s);
        assertTrue(((CheckBox) s.findViewById(R.id.pass_code_checkbox)).isChecked());
        // After coming back, the settings screen starts the passcode input. A wrong code keeps it
        // open; the right one finishes it and leaves the lock on.
        PassCodeInputActivity lock = follow(s, PassCodeInputActivity.class);
        type(lock, "4321");
        assertEquals(app.getString(R.string.act_pass_code_wrong), error(lock));
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertTrue("the lock stays on", PreferenceUtil.getPassCodeState(app));
    }

    @Test
    public void passcodeLocksTheStartAndIsTurnedOffOnlyWithTheRightCode() {
        // As PassCodeEditActivity left it.
        PreferenceUtil.setPassCodeValue(app, "2580");
        PreferenceUtil.setPassCodeState(app, true);
        Activity top = launchToTopMenu();
        PassCodeInputActivity atStart = follow(top, PassCodeInputActivity.class);
        // At app start the back image is INVISIBLE, so the lock cannot be left without the code.
        assertEquals(View.INVISIBLE, atStart.findViewById(R.id.img_back).getVisibility());
        type(atStart, "2580");
        assertTrue(atStart.isFinishing());

        click(top, R.id.home_setting_img);
        SettingActivity s = follow(top, SettingActivity.class);
        assertTrue(((CheckBox) s.findViewById(R.id.pass_code_checkbox)).isChecked());
        click(s, R.id.pass_codes);
        PassCodeInputActivity off = follow(s, PassCodeInputActivity.class);
        // setting_pass marks the input as the one that turns the lock off. A wrong code keeps the
        // lock; the stored code ends it with RESULT_OK and the lock off.
        assertTrue(followed.getBooleanExtra("setting_pass", false));
        type(off, "0000");
        assertEquals(app.getString(R.string.act_pass_code_wrong), error(off));
        assertTrue(PreferenceUtil.getPassCodeState(app));
        type(off, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(off).getResultCode());
        assertFalse(PreferenceUtil.getPassCodeState(app));
    }

    @Test
    public void lockScreenShortcutIsTurnedOnAfterTheOverlayPermissionAndOff() {
        SettingActivity s = openSettings();
        click(s, R.id.enable_lock_screen);
        // Android 10 and later: drawing over other apps is asked for first, and the app comes back to the settings
        // once it is granted.
        DialogFragment overlay = dialog(s, "MySOSDialogFragment");
        assertEquals(app.getString(R.string.EnableOverlaySetting), message(overlay));
        positive(overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(s).getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted outside the app. One second of main-looper time lets delayed
        // work run, and that work restarts the top menu with the screen-lock flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = nextStarted(s);
        assertEquals(TopMenuActivity.class.getName(), classOf(restart));
        assertTrue(restart.getBooleanExtra("KEY_SETTING_ACTIVITY_SCREEN_LOCK", false));
        // The restarted top menu, given that flag, forwards to the settings screen, where the
        // set-up carries on.
        TopMenuActivity top = open(TopMenuActivity.class, restart);
        SettingActivity again = follow(top, SettingActivity.class);

        click(again, R.id.enable_lock_screen);
        DialogFragment agree = dialog(again, "TAG_CONFIRM");
        assertEquals(app.getString(R.string.AlertForLockScreen), message(agree));
        positive(agree);
        DialogFragment kind = dialog(again, "TAG_LOCK_SCREEN_TYPE");
        // Row 0 is the shortcut kind that runs the lock service. The next step asks for location
        // and camera behind a disclosure.
        pickRow(kind, 0);
        positive(kind);
        // Location and camera are needed while the screen is locked.
        DialogFragment disclosure = dialog(again, "MySOSDialogFragment");
        assertEquals(app.getString(R.string.CommonLocationProminentDisclosure), message(disclosure));
        positive(disclosure);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        assertEquals(Manifest.permission.CAMERA, shadowOf(again).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(application()).grantPermissions(asked);
        // Drains the queue so that the check after the permission result sees only the service it
        // starts.
        startedServices();
        again.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Enabled: ScreenStateService runs, is_lockEnable is true, KEY_LOCK_METHOD is "0" and the
        // checkbox is ticked.
        assertTrue(startedServices().contains(ScreenStateService.class.getName()));
        assertTrue(lockPrefs().getBoolean("is_lockEnable", false));
        assertEquals("0", lockPrefs().getString("KEY_LOCK_METHOD", ""));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());

        // Clicking again turns the shortcut off: the service is stopped, is_lockEnable is false
        // and KEY_LOCK_METHOD is "2".
        click(again, R.id.enable_lock_screen);
        assertTrue(stoppedServices().contains(ScreenStateService.class.getName()));
        assertFalse(lockPrefs().getBoolean("is_lockEnable", true));
        assertEquals("2", lockPrefs().getString("KEY_LOCK_METHOD", ""));
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void lockScreenWidgetChoiceExplainsTheWidgetAndKeepsTheLockOff() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity s = openSettings();
        click(s, R.id.enable_lock_screen);
        positive(dialog(s, "TAG_CONFIRM"));
        DialogFragment kind = dialog(s, "TAG_LOCK_SCREEN_TYPE");
        // Row 1 is the widget kind. It shows an information dialog, and confirming the kind
        // afterwards starts no service and leaves is_lockEnable false with KEY_LOCK_METHOD "0".
        pickRow(kind, 1);
        DialogFragment info = dialog(s, "TAG_INFORMATION");
        assertEquals(app.getString(R.string.DescForLockScreen), message(info));
        positive(info);
        startedServices();
        positive(kind);
        assertTrue(startedServices().isEmpty());
        assertFalse(lockPrefs().getBoolean("is_lockEnable", true));
        assertEquals("0", lockPrefs().getString("KEY_LOCK_METHOD", ""));

        // Disagreeing turns it off.
        click(s, R.id.enable_lock_screen);
        ((android.app.AlertDialog) dialog(s, "TAG_CONFIRM").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", lockPrefs().getString("KEY_LOCK_METHOD", ""));
    }

    @Test
    public void screenOffShowsTheShortcutWhichOpensKarteReadOnlyAndSos() {
        // As the settings left it (lockScreenShortcutIsTurnedOn...).
        lockPrefs().edit().putBoolean("is_lockEnable", true).putString("KEY_LOCK_METHOD", "0").commit();
        // The service is created and started by hand so that its screen-off receiver is registered
        // before the broadcast.
        Robolectric.buildService(ScreenStateService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The group is started from the application context, not from an activity, so the
        // application's queue is read.
        Intent shown = shadowOf(application()).getNextStartedActivity();
        assertEquals(MainActivityGroup.class.getName(), classOf(shown));
        MainActivityGroup group = open(MainActivityGroup.class, shown);
        // The group's children run through HostActivityManager, which is why getCurrentActivity
        // returns the lock screen here.
        Activity lock = group.getCurrentActivity();
        assertTrue(lock instanceof ScreenLockActivity);

        lock.findViewById(R.id.lock_karte).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyKarteActivity karte = (MyKarteActivity) group.getCurrentActivity();
        assertTrue("hosted over the lock screen", karte.getParent() == group);
        View add = karte.findViewById(R.id.floating_action_button);
        // The karte shown over the lock screen is read-only: its add button is missing or not
        // visible.
        assertTrue("nothing to add or edit", add == null || add.getVisibility() != View.VISIBLE);

        group.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(group.getCurrentActivity() instanceof ScreenLockActivity);
        group.getCurrentActivity().findViewById(R.id.lock_sos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(group.getCurrentActivity() instanceof Step2);
        // The first back leaves Step2. The second back, on the lock screen itself, leaves the
        // group unfinished.
        group.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the shortcut itself does nothing.
        group.onBackPressed();
        assertFalse(group.isFinishing());
    }

    @Test
    public void screenOffWithTheShortcutOffShowsNothingAndStopsTheService() {
        lockPrefs().edit().putBoolean("is_lockEnable", false).putString("KEY_LOCK_METHOD", "2").commit();
        // With is_lockEnable false, the screen-off broadcast starts nothing and the service stops
        // itself.
        ScreenStateService service = Robolectric.buildService(ScreenStateService.class).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application()).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lockWidgetMenuOpensTheChosenScreenOrGoesHome() {
        // The intent the lock-screen widget sends.
        LockWidgetActivity widget = open(LockWidgetActivity.class);
        DialogFragment menu = dialog(widget, "TAG_LOCK_SCREEN_ACTION");
        ListView rows = ((AlertDialog) menu.getDialog()).getListView();
        // Four actions are offered, and row 2 is the chart entry, which opens MyKarteActivity.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(app.getString(R.string.MyChart), rows.getAdapter().getItem(2).toString());
        pickRow(menu, 2);
        assertEquals(MyKarteActivity.class.getName(), classOf(nextStarted(widget)));

        LockWidgetActivity again = open(LockWidgetActivity.class);
        // Cancelling the menu finishes the widget screen and sends the user home through a
        // CATEGORY_HOME intent.
        dialog(again, "TAG_LOCK_SCREEN_ACTION").getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertTrue(nextStarted(again).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sosReceivingIsToldToTheServerAndItsSoundIsWhatTheAlarmReads() {
        SettingActivity s = openSettings();
        click(s, R.id.acamed);
        SosReceiveSettingActivity sos = follow(s, SosReceiveSettingActivity.class);
        Switch receive = sos.findViewById(R.id.sos_receive_switch);
        assertFalse(receive.isChecked());
        startedServices();
        // Turning receiving on sends a "rescuer" request with value "1". The preference turns true
        // only after the server answers, hence the wait. RescuerGeoPointService and FcmService
        // start then.
        receive.performClick();
        String prefs = "KEY_SOS_SETTING_PREFERENCE_NAME";
        waitFor("rescuer answered", () -> Common.getPrefBoolean(prefs, "KEY_SOS_SETTING_RECEIVE_SOS", app, false));
        assertEquals("1", last("rescuer").f("rescuer"));
        List<String> started = startedServices();
        assertTrue(started.contains(RescuerGeoPointService.class.getName()));
        assertTrue(started.contains(FcmService.class.getName()));

        // The sound an SOS plays (GcmDialogFragment): silent, then the ringtone, then a chosen music file.
        ((Switch) sos.findViewById(R.id.sos_silent_switch)).performClick();
        assertTrue(Common.getPrefBoolean(prefs, "KEY_SOS_SETTING_SOUND_IS_SILENT", app, false));
        ((Switch) sos.findViewById(R.id.sos_silent_switch)).performClick();
        ((RadioGroup) sos.findViewById(R.id.sos_sound_type)).check(R.id.sos_sound_ringtone);
        assertEquals(Common.TYPE_SOS_SETTING_SOUND_TYPE_RINGTONE, Common.getPrefInt(prefs, "KEY_SOS_SETTING_SOUND_TYPE", app, 0));
        ((RadioGroup) sos.findViewById(R.id.sos_sound_type)).check(R.id.sos_sound_music);
        // Choosing music opens the document picker. The chosen URI is stored with the music type,
        // both under KEY_SOS_SETTING_PREFERENCE_NAME.
        Intent pick = nextStarted(sos);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri song = Uri.parse("content://com.android.providers.media.documents/document/audio%3A12");
        shadowOf(sos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(Common.TYPE_SOS_SETTING_SOUND_TYPE_MUSIC, Common.getPrefInt(prefs, "KEY_SOS_SETTING_SOUND_TYPE", app, 0));
        assertEquals(song.toString(), Common.getPref(prefs, "KEY_SOS_SETTING_SOUND_MUSIC_URI", app));

        // Turning receiving off sends "0", clears the preference once answered, and stops
        // RescuerGeoPointService.
        receive.performClick();
        waitFor("rescuer off answered", () -> !Common.getPrefBoolean(prefs, "KEY_SOS_SETTING_RECEIVE_SOS", app, true));
        assertEquals("0", last("rescuer").f("rescuer"));
        assertTrue(stoppedServices().contains(RescuerGeoPointService.class.getName()));
    }

    @Test
    public void sosReceivingStaysOffWhenTheServerRefuses() {
        SettingActivity s = openSettings();
        click(s, R.id.acamed);
        SosReceiveSettingActivity sos = follow(s, SosReceiveSettingActivity.class);
        // Blocking every stored device makes the server answer the rescuer request with
        // Backend.BLOCKED.
        for (Store.Device d : backend.store.devices) d.blocked = true;
        startedServices();
        Switch receive = sos.findViewById(R.id.sos_receive_switch);
        receive.performClick();
        // Refused: the switch returns to off, the preference stays false and no rescuer service
        // starts.
        waitFor("the switch goes back", () -> !receive.isChecked());
        assertTrue(last("rescuer").answer.contains(Backend.BLOCKED));
        assertFalse(Common.getPrefBoolean("KEY_SOS_SETTING_PREFERENCE_NAME", "KEY_SOS_SETTING_RECEIVE_SOS", app, false));
        assertFalse(startedServices().contains(RescuerGeoPointService.class.getName()));
    }

    @Test
    public void groupCodeIsSavedAndShownWithOnlyLettersAndDigits() {
        // With camera and microphone already granted, saving goes straight to the server, with no
        // permission walk in between.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SettingActivity s = openSettings();
        click(s, R.id.group);
        GroupActivity group = follow(s, GroupActivity.class);
        EditText code = group.findViewById(R.id.groupCode1);
        code.setText("DEMO-GROUP!");
        // The field keeps only letters and digits, so "DEMO-GROUP!" becomes "DEMOGROUP".
        assertEquals("DEMOGROUP", code.getText().toString());
        click(group, R.id.new_save_button);
        waitFor("group saved", group::isFinishing);
        assertEquals("DEMOGROUP", last("group").f("groupCode1"));

        GroupActivity shown = open(GroupActivity.class);
        // Reopening shows the group name the server holds for the saved code, next to the code
        // itself.
        assertEquals("Demo Neighbourhood Group", ((TextView) shown.findViewById(R.id.groupName1)).getText().toString());
        assertEquals("DEMOGROUP", ((EditText) shown.findViewById(R.id.groupCode1)).getText().toString());
    }

    @Test
    public void unknownGroupCodeIsRefusedAndNothingStored() {
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launchToTopMenu();
        GroupActivity group = open(GroupActivity.class);
        ((EditText) group.findViewById(R.id.groupCode1)).setText("NOSUCH1");
        click(group, R.id.new_save_button);
        waitFor("error shown", () -> dialog(group, "TAG_API_RESULT") != null);
        // An unknown code shows the API result dialog, whose message starts with the ERR27001
        // text. The screen stays open and no code is stored.
        assertTrue(message(dialog(group, "TAG_API_RESULT")).startsWith(app.getString(R.string.ERR27001)));
        assertFalse(group.isFinishing());
        assertNull(PreferenceUtil.getPref("KEY_GROUP_CODE1", app));
    }

    @Test
    public void groupSaveWalksThroughCameraAndMicrophoneFirst() {
        launchToTopMenu();
        GroupActivity group = open(GroupActivity.class);
        ((EditText) group.findViewById(R.id.groupCode1)).setText("DEMOGROUP");
        click(group, R.id.new_save_button);
        // Without the permissions, saving opens SettingOverLayActivity with SEND_GROUP_SW set, and
        // the code is sent only after it ends with RESULT_OK.
        SettingOverLayActivity walk = follow(group, SettingOverLayActivity.class);
        Intent asked = followed;
        assertTrue(asked.getBooleanExtra(SettingOverLayActivity.SEND_GROUP_SW, false));
        // One step a resume: the camera, then the microphone.
        assertEquals(Manifest.permission.CAMERA, shadowOf(walk).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        walk.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Each resume asks for the next permission: the camera first, then the microphone. After
        // the last grant, the next resume finishes the walk.
        toBackgroundAndBack(walk);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(walk).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        walk.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        toBackgroundAndBack(walk);
        assertTrue(walk.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(walk).getResultCode());

        // Handing RESULT_OK back to the group lets the save go on, and the code is then stored.
        shadowOf(group).receiveResult(asked, Activity.RESULT_OK, null);
        waitFor("group saved", group::isFinishing);
        assertEquals("DEMOGROUP", PreferenceUtil.getPref("KEY_GROUP_CODE1", app));
    }

    @Test
    public void groupIsNotSavedWhenTheCameraIsRefused() {
        GroupActivity group = open(GroupActivity.class);
        ((EditText) group.findViewById(R.id.groupCode1)).setText("DEMOGROUP");
        click(group, R.id.new_save_button);
        SettingOverLayActivity walk = follow(group, SettingOverLayActivity.class);
        Intent asked = followed;
        // Denying the camera ends the walk with RESULT_CANCELED. The group screen stays open and
        // sends no "group" request.
        walk.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(walk.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(walk).getResultCode());
        shadowOf(group).receiveResult(asked, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("group")));
        assertFalse(group.isFinishing());
    }

    @Test
    public void listPickerReturnsTheListWithTheTappedRowChecked() {
        ArrayList<SingleSelectItem> items = new ArrayList<>();
        for (String dept : new String[] {"Internal medicine", "Surgery", "Paediatrics"}) {
            SingleSelectItem item = new SingleSelectItem();
            // View type 1 is the row type that the list draws as a selectable item with itemName.
            item.setViewType(1);
            item.setItem(dept);
            items.add(item);
        }
        // As MedicineQrReadActivity asks for a department.
        Intent intent = new Intent(app, SingleSelectItemActivity.class);
        intent.putExtra("key_intent_title", "Department");
        intent.putExtra("key_intent_param", items);
        SingleSelectItemActivity pick = open(SingleSelectItemActivity.class, intent);
        RecyclerView list = pick.findViewById(R.id.institueSelectSingleList);
        // The measure and layout make the RecyclerView create its children, so child 1 can be read
        // and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Surgery", ((TextView) list.getChildAt(1).findViewById(R.id.itemName)).getText().toString());
        list.getChildAt(1).performClick();

        // Tapping a row finishes the picker with RESULT_OK and returns the whole list under
        // key_intent_param. Only the tapped item is checked, here index 1 of 3.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<SingleSelectItem> back = (ArrayList<SingleSelectItem>) shadowOf(pick).getResultIntent().getSerializableExtra("key_intent_param");
        assertEquals(3, back.size());
        assertFalse(back.get(0).isChecked());
        assertTrue(back.get(1).isChecked());
        assertFalse(back.get(2).isChecked());

        SingleSelectItemActivity cancel = open(SingleSelectItemActivity.class, intent);
        // The back image ends the picker with RESULT_CANCELED.
        click(cancel, R.id.img_back);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }
}
