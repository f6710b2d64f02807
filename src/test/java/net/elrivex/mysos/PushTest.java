/*
 * Tests drive FcmService with push data and check what the app does with it: the receive history
 * in MySosDb, the dialog screens, notifications, starts of the sound service and the requests the
 * backend logs. Most tests launch to the top menu and set up group members in backend.store. A
 * `post` call then makes the backend build a push, `lastPush` takes it, and `deliver` feeds it to
 * the service. An SOS push also waits for a location fix: `deliverAndLocate` polls
 * FcmWorkManager's static `mySosLocationManager` callback and hands it one. Every change to
 * `backend.store` here happens inside `synchronized (backend.store)`.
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
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HistoryStore;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Json;
import backend.Store;
import net.elrivex.mysos.activity.ChatActivity;
import net.elrivex.mysos.activity.GcmDialogActivity;
import net.elrivex.mysos.activity.GcmDialogActivityEx;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.ReceiveHistoryActivity;
import net.elrivex.mysos.activity.RescueCallActivity;
import net.elrivex.mysos.activity.SkyWayCallActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.GcmDialogFragment;
import net.elrivex.mysos.managers.FcmWorkManager;
import net.elrivex.mysos.services.FcmService;
import net.elrivex.mysos.services.RescuerGeoPointService;
import net.elrivex.mysos.services.TalkService;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Push messages as FCM hands them over to FcmService: the push registration, announcements, a nearby SOS and
 * the answer to mine, chat, the step read; and this phone's position sent while it receives SOS.
 */
public class PushTest extends AppTestBase {

    // ---- 1. Registration ----

    @Test
    public void newPushTokenIsSentWithAppInitSoThatPushesReachThePhone() {
        // setupService creates and starts a fresh service instance. `onNewToken` must keep the
        // token in preferences under PROPERTY_GCM_REGISTRATION_ID, and the app init later reads it
        // from there.
        FcmService fcm = Robolectric.setupService(FcmService.class);
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PreferenceUtil.getPref(Common.PROPERTY_GCM_REGISTRATION_ID, app));

        launchToTopMenu();
        // The token saved above has to travel as the regId field of the first app_init_first
        // request, or the server could not reach this phone.
        assertEquals("fcm-token-1", last("app_init_first").f("regId"));
        Store.Device sato = neighbour("DEMOGROUP");
        joinGroup("DEMOGROUP");
        // The server addresses the pushes for this phone to that token.
        post(sato, "call_start_userid", "to", String.valueOf(me().id));
        // The outbox is read under the store's lock, the same lock every other store access in
        // this class takes.
        synchronized (backend.store) {
            // The call_start_userid push is taken as the newest outbox entry, so nothing may post
            // between the request and this read.
            Map<String, Object> push = backend.store.outbox.get(backend.store.outbox.size() - 1);
            assertEquals(me().appId, push.get("to"));
            assertEquals("fcm-token-1", push.get("regId"));
        }
    }

    // ---- 2. Announcements ----

    @Test
    public void announcementIsStoredShownAndReadWithItsNotification() {
        // A running top menu puts the app in the foreground, so the push opens a dialog screen
        // instead of a full-screen notification.
        Activity top = launchToTopMenu();
        deliver(Backend.ok("type", "1", "messageid", "41", "message", "Water stop tomorrow"));
        // A type 1 message is kept at once and is unread: `readFlag` returns Long.MAX_VALUE until
        // the dialog's button is pressed.
        assertEquals(Long.MAX_VALUE, readFlag(41));
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        GcmDialogFragment dialog = pushDialog(shown);
        // The dialog text is the message line followed by the Close label, because no subtype was
        // sent.
        assertEquals("Water stop tomorrow\n" + app.getString(R.string.Close), text(dialog.getDialog()));
        // The notice tone (type 1 also in the foreground) and the notification that opens the received messages.
        assertEquals(TalkService.NOTICE_TONE, soundStarted().getIntExtra(TalkService.ACTION_SWITCH, -1));
        Notification n = notification("Water stop tomorrow");
        assertEquals(ReceiveHistoryActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The click's work is posted, so the main looper is idled before checking that the flag
        // went from Long.MAX_VALUE to 0, the notification is gone and the screen finishes.
        dialog.getDialog().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, readFlag(41));
        assertNull(notificationOrNull("Water stop tomorrow"));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void nextAnnouncementJoinsTheOpenDialogScreen() {
        Activity top = launchToTopMenu();
        // Message ids 48 and 49 keep this test's records apart from the other announcement tests.
        deliver(Backend.ok("type", "1", "messageid", "48", "message", "First notice"));
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        deliver(Backend.ok("type", "1", "messageid", "49", "message", "Second notice"));
        // The dialog screen is on top (single top): the host hands it the new intent.
        Intent next = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(GcmDialogActivityEx.class.getName(), next.getComponent().getClassName());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(shown, next);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shownTexts = new java.util.ArrayList<>();
        // Each fragment is cast to DialogFragment, so any non-dialog fragment on this screen would
        // fail the test. The list order must match the arrival order of the two messages.
        for (Fragment f : shown.getSupportFragmentManager().getFragments()) shownTexts.add(text(((DialogFragment) f).getDialog()));
        assertEquals(List.of("First notice\n" + app.getString(R.string.Close), "Second notice\n" + app.getString(R.string.Close)), shownTexts);
        // Both queues must be empty: the second notice adds a dialog to the open screen instead of
        // opening another one.
        assertNull(shadowOf((Application) app).getNextStartedActivity());
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void typeZeroIsSilentAndTypeSevenRingsTheSosSoundWithoutBeingStored() {
        Activity top = launchToTopMenu();
        // Type 0 is shown and stored like type 1 but starts no sound, as the null from
        // soundStarted below proves.
        deliver(Backend.ok("type", "0", "messageid", "42", "message", "Clinic closed on Monday"));
        GcmDialogActivityEx first = follow(top, GcmDialogActivityEx.class);
        assertTrue(text(pushDialog(first).getDialog()).contains("Clinic closed on Monday"));
        // soundStarted drains the started-service queue, so the check for type 7 later only sees
        // service starts made after this point.
        assertNull(soundStarted());
        assertEquals(Long.MAX_VALUE, readFlag(42));

        deliver(Backend.ok("type", "7", "messageid", "43", "message", "Evacuate to the school"));
        GcmDialogActivityEx second = follow(top, GcmDialogActivityEx.class);
        assertTrue(text(pushDialog(second).getDialog()).contains("Evacuate to the school"));
        Intent sound = soundStarted();
        // Type 7 asks TalkService for an asset tone and passes the asset path as SEND_PARM.
        assertEquals(TalkService.ASSETS_TONE, sound.getIntExtra(TalkService.ACTION_SWITCH, -1));
        assertEquals("sound/default-notice.mp3", sound.getStringExtra(TalkService.SEND_PARM));
        // Although shown, a type 7 message leaves no row in the receive history.
        assertFalse(stored(43));
        // An id of "0" is shown but not kept either.
        deliver(Backend.ok("type", "1", "messageid", "0", "message", "Test"));
        follow(top, GcmDialogActivityEx.class);
        // `stored` compares the messageid column with 0, so this also passes only while no other
        // stored row has id 0.
        assertFalse(stored(0));
    }

    @Test
    public void htmlAnnouncementShowsThePageAndOpensItsLinksOutside() {
        Activity top = launchToTopMenu();
        String html = "<p>Flu shots: <a href=\"https://example.org/flu\">dates</a>, <a href=\"tel:0312345678\">call</a></p>";
        // The subtype "2" sent here is what the top menu intent carries when the app link is
        // followed below.
        deliver(Backend.ok("type", "0", "messageid", "44", "message", "Flu shots", "htmltext", html, "subtype", "2"));
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        GcmDialogFragment dialog = pushDialog(shown);
        WebView web = dialog.getDialog().findViewById(R.id.html);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.html_view).getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.text_scrview).getVisibility());
        // The page is loaded as data with a base URL, not as a URL, so the exact HTML sent in the
        // push must reach the WebView.
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Returning true means the WebView itself never navigates. Web links go to an ACTION_VIEW
        // intent and phone links to ACTION_DIAL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/flu"));
        Intent browser = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/flu", browser.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0312345678"));
        Intent dial = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
        // A file URL is swallowed: the client returns true yet starts nothing, so no local file
        // can be opened from the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/x.html"));
        assertNull(shadowOf((Application) app).getNextStartedActivity());
        // A link to the app's own tab opens the top menu with the message's subtype and closes the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mysos://sharetab/karte"));
        // The top menu start and the finish are posted, so the looper is idled before both are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent menu = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(TopMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("2", menu.getStringExtra("subtype"));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void subtypeOneAnnouncementLeadsThroughTheTopMenuToMyKarte() {
        Activity top = launchToTopMenu();
        deliver(Backend.ok("type", "1", "messageid", "45", "message", "Your checkup result is ready", "subtype", "1"));
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        // With subtype 1 the single button reads OK instead of Close, and pressing it opens the
        // top menu, which then opens MyKarte.
        TextView ok = pushDialog(shown).getDialog().findViewById(R.id.button);
        assertEquals(app.getString(R.string.OK), ok.getText().toString());
        ok.performClick();
        TopMenuActivity menu = follow(shown, TopMenuActivity.class);
        follow(menu, MyKarteActivity.class);
    }

    @Test
    public void pushesWhileTheAppIsClosedBecomeFullScreenNotifications() {
        // No screen of the app is showing: FCM wakes the app for the push.
        deliver(Backend.ok("type", "1", "messageid", "46", "message", "Road closed", "subtype", "1"));
        // With no screen running, the push only posts a notification; its fullScreenIntent leads
        // to the top menu carrying the subtype.
        Notification karte = notification("Road closed");
        Intent open = shadowOf(karte.fullScreenIntent).getSavedIntent();
        assertEquals(TopMenuActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("subtype"));
        // The redirect flag is set for subtype 1, and the top menu opened later reads it.
        assertTrue(PreferenceUtil.getRedirectFlag(app));

        deliver(Backend.ok("type", "1", "messageid", "47", "message", "Library open late"));
        Intent dialog = shadowOf(notification("Library open late").fullScreenIntent).getSavedIntent();
        // Without a subtype the full-screen intent opens GcmDialogActivity, the screen for a
        // closed app, not GcmDialogActivityEx.
        assertEquals(GcmDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Nothing is started directly: in the background the notification is the only way in.
        assertNull(shadowOf((Application) app).getNextStartedActivity());
        // The full-screen intent opens the dialog, which takes its notification away.
        GcmDialogActivity shown = open(GcmDialogActivity.class, dialog);
        assertTrue(text(pushDialog(shown).getDialog()).contains("Library open late"));
        // The notification manager's entry under id 999 must be cancelled once the dialog is
        // showing.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999));
    }

    // ---- 3. A nearby SOS ----

    @Test
    @Config(shadows = KnownAddress.class)
    public void nearbySosIsStoredShownWithItsAddressAndOpened() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        KnownAddress.line = "1-9 Marunouchi, Chiyoda";
        // The SOS point lies about 0.0003° north and 0.0006° west of the phone, roughly 33 m and
        // 54 m, so about 63 m away and well inside the push's distance.
        String ecode = sosFrom(sato, 35.6815, 139.7665);
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        assertNotNull(new MySosDb(app).getRescueCall(ecode));
        GcmDialogFragment dialog = pushDialog(shown);
        // The text starts with the RequestHelp label, a blank line, the address given in
        // emergency_call and the neighbour's last and first name joined by a space.
        assertTrue(text(dialog.getDialog()).startsWith(app.getString(R.string.RequestHelp) + "\n\n2-4 Marunouchi\nSato Ken"));
        Intent sound = soundStarted();
        assertEquals(TalkService.ASSETS_TONE, sound.getIntExtra(TalkService.ACTION_SWITCH, -1));
        assertTrue(sound.getBooleanExtra(TalkService.RESCUE_FLAG, false));
        // The sound service plays it at the set share (60 %) of the music stream's maximum.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(25);
        Robolectric.buildService(TalkService.class, sound).create().startCommand(0, 1);
        // The music stream is set from the maximum: with a maximum of 25 and a 60 % share the
        // expected level is 25 × 0.6 = 15.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        TextView show = dialog.getDialog().findViewById(R.id.button);
        assertEquals(app.getString(R.string.Display), show.getText().toString());

        // rescue_call answers the details; the address of the point is underlined and kept with them.
        waitFor("the details", show::isEnabled);
        assertEquals(ecode, last("rescue_call").f("eCode"));
        TextView place = dialog.getDialog().findViewById(R.id.place);
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains("1-9 Marunouchi, Chiyoda"));
        // Exactly one underline span must cover the place text, and it marks the address as a
        // link.
        assertEquals(1, ((Spanned) place.getText()).getSpans(0, place.length(), UnderlineSpan.class).length);
        assertEquals("1-9 Marunouchi, Chiyoda", new MySosDb(app).getRescueCall(ecode).address);
        // The address opens the SOS point in the maps app.
        place.performClick();
        Intent map = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI puts 0,0 as the center and the SOS point as the query. Only that prefix is
        // checked, because the label in parentheses follows it.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=35.6815,139.7665("));

        show.performClick();
        RescueCallActivity rescue = follow(shown, RescueCallActivity.class);
        // The rescue screen gets the ecode and call mode as string extras; history mode is used
        // after a proxy SOS is accepted.
        assertEquals(ecode, followed.getStringExtra("INTENT_KEY_ECODE"));
        assertEquals("INTENT_VALUE_MODE_CALL", followed.getStringExtra("INTENT_KEY_MODE"));
        assertNotNull(rescue);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void sosFartherThanItsDistanceOrOlderThanElevenMinutesShowsNoDialog() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        launchToTopMenu();
        joinGroup("DEMOGROUP");
        // 3 km away: outside the 1000 m the push names.
        String far = sosFrom(sato, 35.7082, 139.7671);
        assertNull(new MySosDb(app).getRescueCall(far));
        // Near, but the push arrives 12 minutes late: kept for the history, not shown.
        synchronized (backend.store) {
            me().rescuer = true;
        }
        post(sato, "emergency_call", "latitude", "35.6815", "longitude", "139.7665", "address", "2-4 Marunouchi", "userStatus", "0", "principal", "0");
        Map<String, Object> late = lastPush(me());
        // The registration time is in Unix seconds; now minus 720 s is twelve minutes old, past
        // the eleven minutes the test name allows.
        late.put("dateregistered_ut", String.valueOf(System.currentTimeMillis() / 1000 - 12 * 60));
        deliverAndLocate(late, 35.6812, 139.7671);
        // A late SOS near the phone is still written to the database even though no dialog
        // follows.
        assertNotNull(new MySosDb(app).getRescueCall(String.valueOf(late.get("ecode"))));
        // A push without all its keys is dropped.
        Map<String, Object> partial = new java.util.HashMap<>(late);
        partial.remove("emergencycallid");
        // The static is cleared first, so staying null afterwards proves the incomplete push
        // stopped before any location request.
        setStatic(FcmWorkManager.class, "mySosLocationManager", null);
        deliver(partial);
        settle();
        assertNull(getStatic(FcmWorkManager.class, "mySosLocationManager"));
        assertNull(shadowOf((Application) app).getNextStartedActivity());
        // A dropped push leaves no screen and no notification of any kind.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void proxySosIsAcceptedOrDeclinedInTheDialog() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        // proxySosFrom adds manualcall "1", which turns the dialog into an accept or decline
        // question.
        String ecode = proxySosFrom(sato);
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        GcmDialogFragment dialog = pushDialog(shown);
        TextView question = dialog.getDialog().findViewById(R.id.manual_text);
        assertTrue(question.getText().toString().contains(app.getString(R.string.AcceptanceQuestion)));
        // The plain button is hidden and the yes and no buttons take its place.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.button).getVisibility());
        dialog.getDialog().findViewById(R.id.button_rescue_yes).performClick();
        RescueCallActivity rescue = follow(shown, RescueCallActivity.class);
        assertNotNull(rescue);
        // Yes sends rescue_accept with denial "0" and records the acceptance under the ecode in
        // preferences.
        assertEquals("0", last("rescue_accept").f("denial"));
        assertEquals("INTENT_VALUE_MODE_HISTORY", followed.getStringExtra("INTENT_KEY_MODE"));
        assertTrue(PreferenceUtil.getIsAccepted(app, ecode));
        // The sender's phone receives a type "3" push when its SOS is accepted.
        assertEquals("3", lastPush(sato).get("type"));
        waitFor("the dialog closes", shown::isFinishing);

        String declined = proxySosFrom(sato);
        GcmDialogActivityEx again = follow(top, GcmDialogActivityEx.class);
        // No sends denial "1", and the declined SOS is not kept in the database.
        pushDialog(again).getDialog().findViewById(R.id.button_rescue_no).performClick();
        waitFor("declined", again::isFinishing);
        assertEquals("1", last("rescue_accept").f("denial"));
        assertNull(new MySosDb(app).getRescueCall(declined));
    }

    @Test
    public void proxySosIsAcceptedAfterTheDialogScreenIsRecreated() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        String ecode = proxySosFrom(sato);
        // peek leaves the started intent in the queue, so the controller below can still take it.
        waitFor("the dialog screen", () -> shadowOf(top).peekNextStartedActivity() != null);
        // A rotation: the host saves the screen's state and creates it anew.
        ActivityController<GcmDialogActivityEx> shown = Robolectric.buildActivity(GcmDialogActivityEx.class,
                shadowOf(top).getNextStartedActivity()).setup().recreate();
        pushDialog(shown.get()).getDialog().findViewById(R.id.button_rescue_yes).performClick();
        follow(shown.get(), RescueCallActivity.class);
        assertEquals(ecode, last("rescue_accept").f("eCode"));
        assertEquals("0", last("rescue_accept").f("denial"));
    }

    @Test
    public void sosDetailsRefusedShowTheServerError() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        synchronized (backend.store) {
            me().rescuer = true;
        }
        post(sato, "emergency_call", "latitude", "35.6815", "longitude", "139.7665", "address", "2-4 Marunouchi", "userStatus", "0", "principal", "0");
        // The server no longer knows this SOS when the dialog asks: rescue_call is refused.
        synchronized (backend.store) {
            // Clearing the emergencies after the push was made makes the server refuse the
            // rescue_call that the dialog sends.
            backend.store.emergencies.clear();
        }
        Map<String, Object> push = lastPush(me());
        deliverAndLocate(push, 35.6812, 139.7671);
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        TextView show = pushDialog(shown).getDialog().findViewById(R.id.button);
        // The button is enabled again after an error too, which is what this waits for.
        waitFor("the error", show::isEnabled);
        assertTrue(last("rescue_call").answer.contains(Backend.BAD_INPUT));
        assertTrue(text(pushDialog(shown).getDialog()).contains(app.getString(R.string.SysServerErr)));
        // The rescue call row exists but its address is never filled when the details fail.
        assertNull(new MySosDb(app).getRescueCall(String.valueOf(push.get("ecode"))).address);
    }

    // ---- 4. My SOS accepted ----

    @Test
    public void mySosAcceptedIsToldOnceAndOffersToCall() {
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        // The SOS this phone sent (as the SOS screen sends it); Sato accepts it.
        String ecode = String.valueOf(post(me(), "emergency_call", "latitude", "35.68", "longitude", "139.76", "address", "Home",
                "userStatus", "0", "principal", "0").get("ecode"));
        post(sato, "rescue_accept", "eCode", ecode, "denial", "0");
        Map<String, Object> accepted = lastPush(me());
        deliver(accepted);
        GcmDialogActivityEx shown = follow(top, GcmDialogActivityEx.class);
        GcmDialogFragment dialog = pushDialog(shown);
        assertTrue(text(dialog.getDialog()).contains("Sato Ken"));
        // Delivering the same acceptance push again must start no screen: each acceptance is told
        // only once.
        deliver(accepted);
        assertNull(shadowOf((Application) app).getNextStartedActivity());

        // The call screen starts a group call about this SOS (PushCallTest).
        dialog.getDialog().findViewById(R.id.button_tel).performClick();
        Intent call = shadowOf(shown).getNextStartedActivity();
        assertEquals(SkyWayCallActivity.class.getName(), call.getComponent().getClassName());
        // Call type "1" and the emergency code tell the call screen which SOS the group call is
        // about.
        assertEquals("1", call.getStringExtra("key_call_type"));
        assertEquals(ecode, call.getStringExtra("key_emergency_code"));
        assertTrue(shown.isFinishing());
    }

    // ---- 5. Chat ----

    @Test
    public void chatOpensTheGroupsPageFromTheBarAndFromItsNotification() throws IOException {
        // The backend store is loaded with a group whose groupchat_flg is "1", which the chat bar
        // depends on.
        backend.store.load("{\"groups\":{\"CHAT\":{\"name\":\"Chat Group\",\"groupchat_flg\":\"1\"}}}");
        Activity top = signIn();
        Store.Device sato = neighbour("CHAT");
        synchronized (backend.store) {
            account.group = "CHAT";
        }
        // What the group screen leaves when the user joins a group with chat.
        Common.putPref("KEY_GROUP_CODE1", "CHAT", app);
        PreferenceUtil.saveGroupChatFlag(app, "1");
        // Leaving and returning lets the top menu read the preferences set above, which makes the
        // chat bar visible.
        toBackgroundAndBack(top);
        assertEquals(View.VISIBLE, top.findViewById(R.id.bar_chat).getVisibility());
        click(top, R.id.bar_chat);
        ChatActivity chat = follow(top, ChatActivity.class);
        String url = shadowOf((WebView) chat.findViewById(R.id.chat_web_view)).getLastLoadedUrl();
        // The chat page is opened with uid set to "u_" plus the account id, and without a room.
        assertEquals(app.getString(R.string.chat_base_uri) + "?uid=u_" + account.id, url);
        assertTrue(fetch(url, "text=Hello+all").contains("Hello all"));
        chat.finish();

        // Sato writes while the top menu shows; the push tells this phone, which shows a notification and the badge.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        fetch(app.getString(R.string.chat_base_uri) + "?uid=u_" + sato.user.id, "text=Meeting+at+six");
        Map<String, Object> push = lastPush(me());
        // A chat message is sent as a type "9" push to the other members.
        assertEquals("9", push.get("type"));
        deliver(push);
        // The chat notification's title is the ChatPushMessage text, and the chat notification
        // flag stays set until the chat is opened from the notification.
        Notification n = notification(app.getString(R.string.ChatPushMessage));
        assertTrue(PreferenceUtil.isChatNotification(app));
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        TopMenuActivity menu = open(TopMenuActivity.class, tapped);
        ChatActivity fromPush = follow(menu, ChatActivity.class);
        String room = shadowOf((WebView) fromPush.findViewById(R.id.chat_web_view)).getLastLoadedUrl();
        // When opened from the notification, room_id=CHAT is appended to the same URL, and the
        // flag is cleared.
        assertEquals(app.getString(R.string.chat_base_uri) + "?uid=u_" + account.id + "&room_id=CHAT", room);
        assertTrue(fetch(room, null).contains("Meeting at six"));
        assertFalse(PreferenceUtil.isChatNotification(app));
    }

    // ---- 6. Google Fit steps and dialysis ----

    @Test
    public void stepReadPushSendsGoogleFitStepsWhenFitIsOnAndNotAlreadyReading() {
        launchToTopMenu();
        // With Google Fit not set up, a type 10 push leaves the read flag off and sends nothing.
        deliver(Backend.ok("type", "10"));
        assertFalse(PreferenceUtil.getGoogleFitRead(app));
        // Google Fit installed, allowed and chosen; it holds today's steps.
        ComponentName fit = new ComponentName("com.google.android.apps.fitness", "com.google.android.apps.fitness.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fit);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fit, filter);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        PreferenceUtil.setGoogleFitState(app, true);
        // The step data point spans the minute that ended one minute ago, so today's reading
        // includes the 2400 steps.
        long now = System.currentTimeMillis() - 60_000;
        DataSet set = DataSet.create(DataType.TYPE_STEP_COUNT_DELTA);
        DataPoint p = set.createDataPoint().setTimeInterval(now - 60_000, now, TimeUnit.MILLISECONDS);
        p.getValue(Field.FIELD_STEPS).setInt(2400);
        set.add(p);
        HistoryStore.insert(set);

        deliver(Backend.ok("type", "10"));
        waitFor("set_step", () -> backend.received().stream().anyMatch(r -> r.name.equals("set_step")));
        // The step count is accepted either in the raw body or in the parsed fields.
        assertTrue(last("set_step").body.contains("2400") || last("set_step").fields.toString().contains("2400"));
        // A second push while the read flag is still set reads nothing and clears it.
        int sent = count("set_step");
        deliver(Backend.ok("type", "10"));
        settle();
        // The request count is unchanged: a push while a read is flagged sends no new set_step.
        assertEquals(sent, count("set_step"));
        assertFalse(PreferenceUtil.getGoogleFitRead(app));
    }

    // ---- 7. This phone's position while receiving SOS ----

    @Test
    public void rescuerPositionIsSentWhileSosReceivingIsOn() {
        placePhone(35.6812, 139.7671);
        // With receiving SOS switched on before launch, the app start must start
        // RecuerGeoPointService.
        Common.putPrefBoolean(Common.KEY_SOS_SETTING_PREFERENCE_NAME, Common.KEY_SOS_SETTING_RECEIVE_SOS, app, true);
        launchToTopMenu();
        Intent start = null;
        // All started services are drained, and the last start of the position service is kept.
        for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
            if (RescuerGeoPointService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        assertNotNull("the start starts the position service", start);
        ServiceController<RescuerGeoPointService> c = Robolectric.buildService(RescuerGeoPointService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The fused location provider hands over the fix it was asked for.
        c.get().onLocationResult(LocationResult.create(Collections.singletonList(fix(35.6830, 139.7700))));
        waitFor("rescuer_geo_point", () -> backend.received().stream().anyMatch(r -> r.name.equals("rescuer_geo_point")));
        // The latitude 35.6830 goes out as "35.683" because a double's string form drops the
        // trailing zero.
        assertEquals("35.683", last("rescuer_geo_point").f("latitude"));
        assertEquals(139.77, me().longitude, 1e-9);

        // Receiving turned off: the next round stops the service.
        Common.putPrefBoolean(Common.KEY_SOS_SETTING_PREFERENCE_NAME, Common.KEY_SOS_SETTING_RECEIVE_SOS, app, false);
        // The looper runs for one interval, in minutes, taken from INTERVAL_PRESET at the GPS
        // interval index in preferences; that round sees receiving off and stops the service
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(RescuerGeoPointService.INTERVAL_PRESET[PreferenceUtil.getGpsInterval(app)]));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    // ---- helpers ----

    /** FCM hands the data of a push to the app's messaging service. */
    private void deliver(Map<String, ?> data) {
        // Each value is turned into a string with String.valueOf, because FCM data is a map of
        // strings; a null value would arrive as "null".
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        data.forEach((k, v) -> b.addData(k, String.valueOf(v)));
        // Every push goes to a new service instance, as FCM may do.
        Robolectric.setupService(FcmService.class).onMessageReceived(b.build());
        // Work the service posts to the main looper runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SOS push delivered; the work it starts asks for one fix, which the fused location provider hands over. */
    private void deliverAndLocate(Map<String, ?> push, double lat, double lon) {
        // Clearing the static means the wait below sees the callback this push registers, not one
        // left over from an earlier push.
        setStatic(FcmWorkManager.class, "mySosLocationManager", null);
        deliver(push);
        waitFor("the fix asked", () -> getStatic(FcmWorkManager.class, "mySosLocationManager") != null);
        ((LocationCallback) getStatic(FcmWorkManager.class, "mySosLocationManager"))
                .onLocationResult(LocationResult.create(Collections.singletonList(fix(lat, lon))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sato sends an SOS from there; its push reaches this phone, a rescuer at its place. Returns the ecode. */
    private String sosFrom(Store.Device from, double lat, double lon) {
        synchronized (backend.store) {
            // The backend addresses an SOS push only to devices marked as rescuers, so this phone
            // is marked first.
            me().rescuer = true;
        }
        post(from, "emergency_call", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "address", "2-4 Marunouchi",
                "userStatus", "0", "principal", "0");
        Map<String, Object> push = lastPush(me());
        // This phone's fix is always the placePhone point, whatever the lat and lon of the SOS.
        deliverAndLocate(push, 35.6812, 139.7671);
        return String.valueOf(push.get("ecode"));
    }

    /** An SOS sent on Sato's behalf: the management screen sends its push with manualcall "1". */
    private String proxySosFrom(Store.Device from) {
        synchronized (backend.store) {
            me().rescuer = true;
        }
        post(from, "emergency_call", "latitude", "35.6815", "longitude", "139.7665", "address", "2-4 Marunouchi", "userStatus", "0", "principal", "0");
        Map<String, Object> push = lastPush(me());
        // The flag is added to the push after the server built it, the way a proxy SOS arrives.
        push.put("manualcall", "1");
        deliverAndLocate(push, 35.6812, 139.7671);
        return String.valueOf(push.get("ecode"));
    }

    /** The host's geocoder: it knows one address, wherever the point. */
    @Implements(Geocoder.class)
    public static class KnownAddress {
        /**
         * The line is static and set by the test before the lookup runs; it keeps its value into
         * later tests.
         */
        static String line;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.JAPAN);
            a.setAddressLine(0, line);
            return Collections.singletonList(a);
        }
    }

    /** The push dialog a dialog screen shows. */
    private static GcmDialogFragment pushDialog(FragmentActivity screen) {
        // Idling commits pending fragment transactions. Only a GcmDialogFragment whose dialog
        // already exists counts; otherwise the AssertionError fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GcmDialogFragment && ((DialogFragment) f).getDialog() != null) return (GcmDialogFragment) f;
        }
        throw new AssertionError("no push dialog");
    }

    /** The sound service start the dialog asked for (null for none). */
    private Intent soundStarted() {
        Intent found = null;
        // The queue is drained, so every start is used up; only the last TalkService start is
        // returned.
        for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
            if (TalkService.class.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private Notification notificationOrNull(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // `&&` binds tighter than `||`, so a notification matches when either its title or its
            // text equals the string.
            if (t != null && title.equals(t.toString()) || body != null && title.equals(body.toString())) return n;
        }
        return null;
    }

    private Notification notification(String title) {
        Notification n = notificationOrNull(title);
        assertNotNull("no notification " + title, n);
        return n;
    }

    /** The read flag of a received message (Long.MAX_VALUE: unread). */
    private long readFlag(long messageId) {
        // The cursor is closed by try-with-resources. The scan returns the first row whose
        // messageid matches and fails if there is none.
        try (Cursor c = new MySosDb(app).getReceiveHistoryCursor()) {
            while (c.moveToNext()) {
                if (c.getLong(c.getColumnIndex("messageid")) == messageId) return c.getLong(c.getColumnIndex("alreadyreadflag"));
            }
        }
        throw new AssertionError("no message " + messageId);
    }

    private boolean stored(long messageId) {
        // Like readFlag, but reports a missing row as false instead of failing.
        try (Cursor c = new MySosDb(app).getReceiveHistoryCursor()) {
            while (c.moveToNext()) {
                if (c.getLong(c.getColumnIndex("messageid")) == messageId) return true;
            }
        }
        return false;
    }

    /** A page of the stand-in, as a WebView loads it (a form posted when form is given). */
    private static String fetch(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A non-null form turns the request into a URL-encoded POST; otherwise it is a GET.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails before the body is read, and the whole body is decoded
        // as UTF-8.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private Backend.Request last(String name) {
        List<Backend.Request> l = backend.received();
        // The scan runs from the end, so the newest request with that name wins; none at all is an
        // AssertionError.
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).name.equals(name)) return l.get(i);
        }
        throw new AssertionError("no " + name);
    }

    private int count(String name) {
        return (int) backend.received().stream().filter(r -> r.name.equals(name)).count();
    }

    /** The device this app registered with the stand-in. */
    private Store.Device me() {
        // The appid comes from the answer to the first app_init_first request, so this works only
        // after the app has started once; before that, get() throws.
        String answer = backend.received().stream().filter(r -> r.name.equals("app_init_first")).findFirst().get().answer;
        return backend.store.device(String.valueOf(((Map<?, ?>) Json.parse(answer)).get("appid")));
    }

    /** The user has joined the group, as the group screen leaves it. */
    private void joinGroup(String code) {
        synchronized (backend.store) {
            me().user.group = code;
        }
        Common.putPref("KEY_GROUP_CODE1", code, app);
        // The group name stored in preferences is read from the store's group record under the
        // same code.
        Common.putPref("KEY_GROUP_NAME1", String.valueOf(backend.store.ref("groups", code).get("name")), app);
    }

    /** Another phone of the group, whose user Sato Ken receives SOS. */
    private Store.Device neighbour(String group) {
        synchronized (backend.store) {
            // The new device belongs to the given group, has a last and first name in its profile,
            // and receives SOS.
            Store.Device d = backend.store.newDevice();
            d.user.group = group;
            d.user.profile.put("lastname", "Sato");
            d.user.profile.put("firstname", "Ken");
            d.rescuer = true;
            return d;
        }
    }

    /** Location granted and on, the phone's last fix at this point. */
    private void placePhone(double lat, double lon) {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and its last known location set, so a read of the last fix finds this
        // point.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Accuracy is 10 m and the time is the current time, so the fix looks recent and precise.
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static Object getStatic(Class<?> c, String name) {
        try {
            // getDeclaredField finds only fields declared on the class itself, not inherited ones;
            // a missing name becomes an AssertionError.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The null target is used because the field is static; the value replaces it for every
            // later reader.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
