/*
 * Robolectric tests that drive the app's emergency screens end to end against a local Backend
 * server: sending an SOS, the step guide, the emergency guide tabs, nearby facilities on a map,
 * rescue history, the SOS map and received messages. Each test seeds the backend's Store, launches
 * the top menu through AppTestBase helpers, taps its way through real activities and then checks
 * both the screen and what the server received, stored or pushed. Location comes from the shadowed
 * LocationManager through placePhone and fix, contacts from the Contacts provider, and maps from
 * MapHost, which swaps in proxy delegates that record markers, camera and listeners. MapHost's
 * static fields, Contacts.phones and the DataSource transform outlive a test, so the @After method
 * resets all three.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Json;
import backend.Store;
import net.elrivex.mysos.activity.AedInfomationActivity;
import net.elrivex.mysos.activity.NearbyActivity;
import net.elrivex.mysos.activity.PediatricEmergencyActivity;
import net.elrivex.mysos.activity.PediatricEmergencyDetailActivity;
import net.elrivex.mysos.activity.ReceiveHistoryActivity;
import net.elrivex.mysos.activity.ReliefRequestActivity;
import net.elrivex.mysos.activity.RescueCallActivity;
import net.elrivex.mysos.activity.RescueHistoryActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.Step2;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.AedDialogFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.LocationSettingConfirmDialog;
import net.elrivex.mysos.dialog.MedicalInstitutionDialogFragment;
import net.elrivex.mysos.dialog.PediatricEmergencyDialogFragment;
import net.elrivex.mysos.dto.RescueHistoryDto;
import net.elrivex.mysos.fragment.NissekiViewControllerFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

/** SOS and emergency help: sending an SOS, the guides, nearby facilities, rescue history, messages. */
public class SosTest extends AppTestBase {
    /**
     * Set only by the tests that show a map, and before their screens open; they read maps.latest
     * to see the markers and camera of the newest map fragment.
     */
    private MapHost maps;

    /**
     * Runs after every test to undo static state that would otherwise leak into the next one: the
     * map creator and factory fields written by MapHost, the phone numbers of the Contacts
     * provider, and Robolectric's file-descriptor transform set by the metronome test.
     */
    @After
    public void removeHostStandIns() {
        // Writes the same fixed values whether or not install ran, so tests without a map go
        // through it as well.
        MapHost.uninstall();
        Contacts.phones.clear();
        // Clears the transform given to DataSource.setFileDescriptorTransform, restoring
        // Robolectric's own naming of sound sources.
        DataSource.reset();
    }

    /** Location and camera granted, location on, and the phone's last fix at this point. */
    private Location placePhone(double lat, double lon) {
        // Camera is granted together with location; the grant goes through the shadow Application,
        // so the app's permission checks pass without any request dialog.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, the location-off prompt of the SOS flow stays away;
        // sosWithLocationOffAsksForItThenSendsTheFixThatComes covers the other side.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = fix(lat, lon);
        // Stored as GPS's last known location, so the app gets a fix at once without waiting for
        // an update; the Location is returned so a caller can change its accuracy or compare
        // against it later.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    // ---- 1. Send an SOS ----

    @Test
    public void sosFromTopMenuReachesTheGroupsRescuers() {
        // These coordinates come back below as the exact strings "35.6812" and "139.7671" in the
        // request, so changing them means changing those assertions too.
        placePhone(35.6812, 139.7671);
        // The rescuer device is made before launch, so it already belongs to the group when the
        // SOS goes out and a push to it can be checked.
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        // Joining has to follow the launch, because me() looks up the app_init_first answer, which
        // exists only once the app has registered with the backend.
        joinGroup("DEMOGROUP");
        ReliefRequestActivity sos = openSos(top);
        // The group shows the SOS map, so the screen has its four tabs.
        assertEquals(View.VISIBLE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        // Choosing this option before sending is what the request's userStatus "9" and principal
        // "1" are checked against below.
        click(sos, R.id.emergency_confirm_other);
        click(sos, R.id.emergency_confirm_send);
        // Both conditions are needed: the server may have the request before the screen has shown
        // its answer, and the End button is checked right after.
        waitFor("the SOS sent", () -> backend.received().stream().anyMatch(r -> r.name.equals("emergency_call")) && text(sos).contains(app.getString(R.string.EmergencySent)));
        // last picks the most recent request of that name, scanning backend.received() from its
        // end.
        Backend.Request call = last("emergency_call");
        assertEquals("35.6812", call.f("latitude"));
        assertEquals("139.7671", call.f("longitude"));
        assertEquals("9", call.f("userStatus"));
        assertEquals("1", call.f("principal"));
        // The push the backend addressed to the group's rescuer device.
        Map<String, Object> push = pushTo(sato);
        assertEquals("2", push.get("type"));
        // The stored ecode goes through String.valueOf because the store keeps it as an Object
        // while the push data is compared as a string.
        assertEquals(String.valueOf(backend.store.emergencies.get(0).get("ecode")), push.get("ecode"));
        // After sending, the tabs give way to the End button.
        assertEquals(View.GONE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        // End closes the SOS screen.
        click(sos, R.id.new_save_button);
        assertTrue(sos.isFinishing());
    }

    @Test
    public void sosWithoutGroupSaysNobodyReceivesIt() {
        // Same phone and position as the group test, but joinGroup is never called.
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        ReliefRequestActivity sos = openSos(top);
        assertEquals(View.GONE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        // Proves the hidden tabs come from having no group: the app never asked the server whether
        // the SOS map is enabled.
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("get_sos_map_enable")));
        click(sos, R.id.emergency_confirm_send);
        waitFor("the answer", () -> text(sos).contains(app.getString(R.string.EmergencySentNoSOSRecipients)));
        // Even with nobody to receive it, the screen ends with its End button.
        assertEquals(View.VISIBLE, sos.findViewById(R.id.new_save_button).getVisibility());
    }

    @Test
    public void sosThatFailsIsSentAgainOnOk() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        ReliefRequestActivity sos = openSos(top);
        // The stopped backend is kept because its Store holds this phone's registered device and
        // user, which the restarted server must know.
        Backend down = backend;
        // From here every request fails, so the send ends in the error dialog tagged TAG_CONFIRM.
        down.stop();
        click(sos, R.id.emergency_confirm_send);
        // The fragment is found before its Dialog exists, so both are waited for before reading
        // its text.
        waitFor("the failure", () -> dialog(sos, "TAG_CONFIRM") != null && dialog(sos, "TAG_CONFIRM").getDialog() != null);
        assertTrue(text(dialog(sos, "TAG_CONFIRM").getDialog()).contains(app.getString(R.string.SysEmergencyErr)));
        // The server is back: the same device, the same group.
        backend = Backend.start(Backend.DEFAULT_PORT);
        // Copying devices and users lets the new server recognise the app's appid and its user as
        // before.
        backend.store.devices.addAll(down.store.devices);
        backend.store.users.addAll(down.store.users);
        // The positive button of the error dialog sends the SOS again.
        press(dialog(sos, "TAG_CONFIRM"), 1);
        waitFor("sent again", () -> text(sos).contains(app.getString(R.string.EmergencySentNoSOSRecipients)));
        // The retry carries the same fix as the failed attempt.
        assertEquals("35.6812", last("emergency_call").f("latitude"));
    }

    @Test
    public void sosWithLocationOffAsksForItThenSendsTheFixThatComes() {
        // Location permission is granted but no last known fix is set anywhere, so the SOS has
        // nothing to send until a location update arrives.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off is what makes the app treat location as switched off and ask for it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity top = launchToTopMenu();
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.emergency_confirm_send);
        // No fix and location off: the user is asked to switch it on.
        waitFor("the question", () -> dialog(sos, "TAG_CONFIRM") != null && dialog(sos, "TAG_CONFIRM").getDialog() != null);
        assertTrue(text(dialog(sos, "TAG_CONFIRM").getDialog()).contains(app.getString(R.string.SysGpsOn)));
        // The positive answer opens the system location settings.
        press(dialog(sos, "TAG_CONFIRM"), 1);
        settle();
        // The settings screen was started for a result, so the app expects to hear back from it.
        Intent settings = shadowOf(sos).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Switched on in the settings, back to the app: the SOS waits for the first fix and sends it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A device returning from settings sends back RESULT_CANCELED with no data, so the app has
        // to look at the providers itself rather than rely on the result.
        shadowOf(sos).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A return from settings also pauses and resumes the screen; both the result and the
        // resume are replayed here, as on a device.
        toBackgroundAndBack(sos);
        settle();
        // simulateLocation hands the fix to the listeners the app registered while waiting, which
        // is what lets the pending SOS go out.
        shadowOf(lm).simulateLocation(fix(35.69, 139.70));
        waitFor("the SOS sent", () -> backend.received().stream().anyMatch(r -> r.name.equals("emergency_call")));
        assertEquals("35.69", last("emergency_call").f("latitude"));
        // The expected longitude has no trailing zero: the fix was made from 139.70, and its plain
        // double form reads "139.7".
        assertEquals("139.7", last("emergency_call").f("longitude"));
    }

    @Test
    public void sosIsSentFromTheMostPreciseRecentFix() {
        // Two recent last-known fixes are set up: GPS at 35.0 with accuracy 500 m, and network at
        // 35.6812 with accuracy 5 m.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location rough = placePhone(35.0, 139.0);
        rough.setAccuracy(500);
        // Stored again as GPS's last fix after its accuracy was changed to 500.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, rough);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location precise = fix(35.6812, 139.7671);
        // fix() always makes GPS locations, so the provider name is changed to match the network
        // slot it goes into.
        precise.setProvider(LocationManager.NETWORK_PROVIDER);
        precise.setAccuracy(5);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, precise);
        Activity top = launchToTopMenu();
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.emergency_confirm_send);
        waitFor("the SOS sent", () -> backend.received().stream().anyMatch(r -> r.name.equals("emergency_call")));
        // 35.6812 is the 5 m network fix; 35.0 would mean the rough GPS fix was taken.
        assertEquals("35.6812", last("emergency_call").f("latitude"));
    }

    @Test
    public void blockedUserIsToldAndNothingIsSent() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        ReliefRequestActivity sos = openSos(top);
        // The backend serves requests on its own threads over the same Store objects, so changes
        // to them are made under its lock.
        synchronized (backend.store) {
            // The block is set after the screen opened, so it is the send itself that meets it.
            me().blocked = true;
        }
        click(sos, R.id.emergency_confirm_send);
        // The blocked answer shows an ExitDialogFragment instead of any sent message.
        waitFor("the exit dialog", () -> sos.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExitDialogFragment));
        // No emergency was stored on the server.
        assertTrue(backend.store.emergencies.isEmpty());
    }

    // ---- 2. Step guide ----

    @Test
    public void stepGuideSendsMySosThenTextsMyContacts() {
        // No last known fix is set, so the SOS from the step guide has to wait for the simulated
        // update further down.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Phone numbers keyed by contact id; ids 7 and 8 match the contacts written to the app's
        // database below.
        Contacts.phones.put(7L, "09011112222");
        Contacts.phones.put(8L, "09033334444");
        // Registers the Contacts provider under the ContactsContract authority, so the app's
        // contact number lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MySosDb db = MySosApplication.getInstance().getMySosDb();
        db.updateContact(7, "Father");
        // Only contact 7 is checked, so the SMS must go to 7's number alone and contact 8 stays
        // out.
        db.updateContactChecked(7, true);
        db.updateContact(8, "Friend");
        Activity top = launchToTopMenu();
        // The first top-menu icon opens the step guide.
        click(top, R.id.home_icon1_back);
        Step2 step = follow(top, Step2.class);
        settle();
        assertEquals(app.getString(R.string.Step1Title), title(step));
        // "Yes, it is me": without Play services the SOS is confirmed in a dialog.
        click(step, R.id.stepPositiveButton);
        waitFor("the confirmation", () -> dialog(step, "TAG_EMERGENCY_CALL_CONFIRM") != null && dialog(step, "TAG_EMERGENCY_CALL_CONFIRM").getDialog() != null);
        // Button 1 is the positive answer, which sends the SOS.
        press(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"), 1);
        settle();
        // The SOS waits for the phone's first fix.
        shadowOf(lm).simulateLocation(fix(35.69, 139.70));
        waitFor("the answer", () -> dialog(step, "TAG_INFORMATION") != null && dialog(step, "TAG_INFORMATION").getDialog() != null);
        Backend.Request call = last("emergency_call");
        // "It is me" is sent as userStatus "0" and principal "0".
        assertEquals("0", call.f("userStatus"));
        assertEquals("0", call.f("principal"));
        assertEquals("35.69", call.f("latitude"));
        assertTrue(text(dialog(step, "TAG_INFORMATION").getDialog()).contains(app.getString(R.string.EmergencySentNoSOSRecipients)));
        assertEquals(app.getString(R.string.Step5Title), title(step));
        // OK: the SMS app opens for the contact marked for automatic SMS, with my position.
        press(dialog(step, "TAG_INFORMATION"), 1);
        Intent sms = shadowOf(step).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // smsto: with the number the Contacts provider holds for contact 7.
        assertEquals("smsto:09011112222", sms.getDataString());
        // The body is the SentFrom2 text, a newline, then the position with five decimals: 35.69
        // becomes "35.69000" and 139.70 becomes "139.70000".
        assertEquals(app.getString(R.string.SentFrom2) + "\n35.69000,139.70000", sms.getStringExtra("sms_body"));
    }

    @Test
    public void stepFiveGoesOnToStepSevenOnceLocationIsGranted() {
        // Same start as the previous test: the guide sends an SOS for the user and lands on step
        // 5.
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon1_back);
        Step2 step = follow(top, Step2.class);
        settle();
        click(step, R.id.stepPositiveButton);
        waitFor("the confirmation", () -> dialog(step, "TAG_EMERGENCY_CALL_CONFIRM") != null && dialog(step, "TAG_EMERGENCY_CALL_CONFIRM").getDialog() != null);
        press(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"), 1);
        // The SOS waits for a location update even though a last known fix exists; this update is
        // the one it sends.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(35.6812, 139.7671));
        waitFor("the answer", () -> dialog(step, "TAG_INFORMATION") != null && dialog(step, "TAG_INFORMATION").getDialog() != null);
        press(dialog(step, "TAG_INFORMATION"), 1);
        assertEquals(app.getString(R.string.Step5Title), title(step));
        // Location was taken back meanwhile: step 5 asks for it, and once granted goes on to step 7.
        shadowOf((Application) app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(step, R.id.stepPositiveButton);
        // The explanation dialog tagged MySOSDialogFragment comes first; its positive button is
        // what makes the permission request.
        press(dialog(step, "MySOSDialogFragment"), 1);
        // The request code the activity used, so the result below is routed to the same branch.
        int code = shadowOf(step).getLastRequestedPermission().requestCode;
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then delivers the result by calling the callback directly.
        step.onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        toBackgroundAndBack(step);
        settle();
        assertEquals(app.getString(R.string.Step7Title), title(step));
        // Going on to step 7 does not bring back the SOS confirmation.
        assertNull(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"));
    }

    @Test
    public void stepGuideAnswersChooseTheUserStateAndTheNextStep() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon1_back);
        Step2 step = follow(top, Step2.class);
        settle();
        // The answers walk the guide: no at step 1 gives step 2, yes there gives step 3.
        click(step, R.id.stepNegativeButton);
        assertEquals(app.getString(R.string.Step2Title), title(step));
        click(step, R.id.stepPositiveButton);
        assertEquals(app.getString(R.string.Step3Title), title(step));
        // Someone else, conscious: state "1", then step 4.
        click(step, R.id.stepPositiveButton);
        waitFor("the confirmation", () -> dialog(step, "TAG_EMERGENCY_CALL_CONFIRM") != null && dialog(step, "TAG_EMERGENCY_CALL_CONFIRM").getDialog() != null);
        press(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"), 1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(35.6812, 139.7671));
        waitFor("the answer", () -> dialog(step, "TAG_INFORMATION") != null);
        // That answer is sent as userStatus "1".
        assertEquals("1", last("emergency_call").f("userStatus"));
        assertEquals(app.getString(R.string.Step4Title), title(step));
        // Back to step 3: not conscious, and no SOS: state "2" leads to step 6 and its choices.
        press(dialog(step, "TAG_INFORMATION"), 1);
        // Back from step 4 returns to step 3.
        step.onBackPressed();
        assertEquals(app.getString(R.string.Step3Title), title(step));
        click(step, R.id.stepNegativeButton);
        waitFor("the confirmation", () -> dialog(step, "TAG_EMERGENCY_CALL_CONFIRM") != null && dialog(step, "TAG_EMERGENCY_CALL_CONFIRM").getDialog() != null);
        // Button 2 declines the SOS, yet the guide still moves on.
        press(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"), 2);
        settle();
        assertEquals(app.getString(R.string.Step6Title), title(step));
        // Exactly one emergency_call, so declining sent nothing.
        assertEquals(1, backend.received().stream().filter(r -> r.name.equals("emergency_call")).count());
        // Step 6 offers separate ways on; this one leads to step 9.
        click(step, R.id.step6ToStep9);
        assertEquals(app.getString(R.string.Step9Title), title(step));
    }

    @Test
    public void cprMetronomePlaysAtFullVolumeAndRestoresIt() {
        // Every MediaPlayer the app creates is collected here through the create listener.
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric names a sound by its file descriptor's number, which Java 17 keeps private: by its offset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Each sound gets a 60000 ms duration and a 0 ms preparation delay, so the players can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3, a value distinct from the maximum, so the later restore can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon1_back);
        Step2 step = follow(top, Step2.class);
        settle();
        // No, yes, no walks steps 1 to 3 to the unconscious answer; declining the SOS below leads
        // to step 6.
        click(step, R.id.stepNegativeButton);
        click(step, R.id.stepPositiveButton);
        click(step, R.id.stepNegativeButton);
        waitFor("the confirmation", () -> dialog(step, "TAG_EMERGENCY_CALL_CONFIRM") != null && dialog(step, "TAG_EMERGENCY_CALL_CONFIRM").getDialog() != null);
        press(dialog(step, "TAG_EMERGENCY_CALL_CONFIRM"), 2);
        settle();
        // The step 6 choice that leads to step 8 and its metronome.
        click(step, R.id.step6ToStep8);
        assertEquals(app.getString(R.string.Step8Title), title(step));
        // The first tap asks before raising the volume.
        click(step, R.id.btn_play_long);
        waitFor("the question", () -> dialog(step, "TAG_CONFIRM") != null && dialog(step, "TAG_CONFIRM").getDialog() != null);
        assertTrue(text(dialog(step, "TAG_CONFIRM").getDialog()).contains(app.getString(R.string.MaximumSound)));
        press(dialog(step, "TAG_CONFIRM"), 1);
        settle();
        // Accepting raised the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One player was made for the metronome, and it plays in a loop.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // A second tap stops it: the volume returns to 3 and the player ends up in the END state.
        click(step, R.id.btn_play_long);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    // ---- 3. Emergency guide ----

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void guideShowsAdviceAndFollowsItsLinks() {
        // The config of this test and the next three swaps Robolectric's TabHost handling for the
        // empty shadows at the bottom of the class.
        PediatricEmergencyActivity guide = openGuide();
        String list = text(guide);
        assertTrue(list.contains(app.getString(R.string.act_guide_chest_pain)));
        assertTrue(list.contains(app.getString(R.string.act_guide_breathing)));
        // The info button stays hidden on the first tab; the child tab shows it.
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.info_Button).getVisibility());
        // Rows are tagged with their index as an Integer, and findViewWithTag compares with
        // equals, so 0 finds the first row.
        guide.getWindow().getDecorView().findViewWithTag(0).performClick();
        PediatricEmergencyDetailActivity detail = follow(guide, PediatricEmergencyDetailActivity.class);
        settle();
        String page = text(detail);
        // The first row's detail page starts on its own symptom.
        assertTrue(page.contains(app.getString(R.string.act_guide_chest_pain_red1)));
        // The urgency flags (red, yellow, green) are pictures drawn for the page.
        assertEquals(3, flags(detail.getWindow().getDecorView()));
        // The advice of the advanced panel is not on the page itself.
        assertFalse(visible(detail, app.getString(R.string.act_guide_chest_pain_adv1)));
        // The linked row shows the other symptom in place.
        tapText(detail, app.getString(R.string.act_guide_see_breathing));
        settle();
        // After the linked row, the page holds the other symptom's advice and no longer the first
        // one's.
        assertTrue(text(detail).contains(app.getString(R.string.act_guide_breathing_red1)));
        assertFalse(text(detail).contains(app.getString(R.string.act_guide_chest_pain_red1)));
        // The row of what to do while waiting opens the advanced panel, as its animation starts.
        tapText(detail, app.getString(R.string.act_guide_waiting));
        // The panel only opens once its animation starts, and that happens when the screen is
        // drawn.
        draw(detail);
        settle();
        assertTrue(visible(detail, app.getString(R.string.act_guide_breathing_adv1)));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void childGuideOffersItsHelpAndTheChildrensLineInJapan() {
        PediatricEmergencyActivity guide = openGuide();
        ((TabHost) guide.findViewById(R.id.tabhost)).setCurrentTab(1);
        // Switching to the second tab builds its list, which has to run before its texts are read.
        settle();
        assertTrue(text(guide).contains(app.getString(R.string.act_guide_fever)));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.info_Button).getVisibility());
        // The info button shows the PediatricEmergencyDialogFragment.
        click(guide, R.id.info_Button);
        assertTrue(guide.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PediatricEmergencyDialogFragment));
        guide.getWindow().getDecorView().findViewWithTag(0).performClick();
        PediatricEmergencyDetailActivity detail = follow(guide, PediatricEmergencyDetailActivity.class);
        settle();
        // followed is the intent that opened the detail screen; a missing extra would read as -1.
        assertEquals(1, followed.getIntExtra(PediatricEmergencyDetailActivity.KEY_ADULT, -1));
        assertTrue(text(detail).contains(app.getString(R.string.act_guide_fever_red1)));
        // The detail page of this tab lists the #8000 number.
        assertTrue(text(detail).contains("#8000"));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void firstAidTabBuildsTheGuideWithItsLinks() {
        PediatricEmergencyActivity guide = openGuide();
        ((TabHost) guide.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Settled twice, so work queued while the first settle ran is also done before the
        // fragment is read.
        settle();
        settle();
        // The third tab's fragment is added under the tag "Tab_3".
        Fragment aid = guide.getSupportFragmentManager().findFragmentByTag("Tab_3");
        assertTrue(aid instanceof NissekiViewControllerFragment);
        List<String> shown = texts(aid.getView());
        // Over 100 texts, and the failure message gives the actual count.
        assertTrue(String.valueOf(shown.size()), shown.size() > 100);
        // links collects the URLSpan targets of every text in the tab's tree.
        List<String> links = links(aid.getView());
        assertTrue(links.toString(), links.contains(app.getString(R.string.red_cross_society_link_uri)));
        // At least one link is a phone number.
        assertTrue(links.toString(), links.stream().anyMatch(u -> u.startsWith("tel:")));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void firstAidTabLeftBeforeItIsBuiltBuildsNothing() {
        PediatricEmergencyActivity guide = openGuide();
        ((TabHost) guide.findViewById(R.id.tabhost)).setCurrentTab(2);
        // idle runs only the tasks already due, so the build, queued for later, is still waiting
        // when the screen is closed.
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing and closing destroys the screen before the build has run.
        guide.finish();
        closeFinished();
        // The build was to start 200 ms after the tab: it finds the screen gone.
        settle();
        // The delayed build ran on the destroyed screen without stopping the test.
        assertTrue(guide.isDestroyed());
    }

    /** The top menu's emergency guide icon. */
    private PediatricEmergencyActivity openGuide() {
        // The second top-menu icon opens the emergency guide.
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon2_back);
        PediatricEmergencyActivity guide = follow(top, PediatricEmergencyActivity.class);
        settle();
        return guide;
    }

    // ---- 4. Nearby facilities ----

    @Test
    public void nearbyShowsAedsAndHospitalsAroundMeAndTheirDetails() throws RemoteException {
        // Installed before the screen opens, so its map fragment gets MapHost's delegates instead
        // of Play services.
        maps = MapHost.install();
        Location here = placePhone(35.6810, 139.7670);
        // With CALL_PHONE granted, tapping a number can start ACTION_CALL directly, which is
        // asserted below.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon3_back);
        NearbyActivity nearby = follow(top, NearbyActivity.class);
        settle();
        // The fused location provider hands over its fix; the map moves there and AEDs are searched.
        nearby.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        // Markers appear once the AED answer has arrived and been drawn on the map.
        waitFor("AEDs", () -> !maps.latest.markers.isEmpty());
        Backend.Request aed = last("aed_view");
        // The search box comes from MapHost's projection around the camera, and it must hold the
        // phone's point on both axes.
        assertTrue(Double.parseDouble(aed.f("latisouth")) < 35.6810 && 35.6810 < Double.parseDouble(aed.f("latinorth")));
        assertTrue(Double.parseDouble(aed.f("longwest")) < 139.7670 && 139.7670 < Double.parseDouble(aed.f("longeast")));
        ListView list = nearby.findViewById(android.R.id.list);
        // One AED in the list and one marker on the map.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, maps.latest.markers.size());
        // The row starts with its number "1. " and ends with its distance in metres.
        assertTrue(row(list, 0), row(list, 0).startsWith("1. Tokyo Station AED"));
        assertTrue(row(list, 0), row(list, 0).endsWith(" m"));
        // The AED's dialog, its address to the map app.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        DialogFragment detail = dialog(nearby, "TAG_DETAIL");
        assertTrue(detail instanceof AedDialogFragment);
        assertTrue(text(detail.getDialog()).contains("North gate"));
        detail.getDialog().findViewById(R.id.aedAdd).performClick();
        Intent map = shadowOf(nearby).getNextStartedActivity();
        // The map app is opened with a geo:0,0 query holding the encoded address.
        assertEquals("geo:0,0?q=" + Uri.encode("1-9 Marunouchi, Chiyoda, Tokyo"), map.getDataString());
        detail.getDialog().findViewById(R.id.aedCloseButton).performClick();
        settle();
        // Hospitals: the marker tapped opens its dialog, whose number is called.
        click(nearby, R.id.centerButton);
        waitFor("hospitals", () -> backend.received().stream().anyMatch(r -> r.name.equals("hosp_view")) && row(list, 0).contains("Marunouchi Clinic"));
        // The hospital replaced the AED marker: still one marker.
        assertEquals(1, maps.latest.markers.size());
        ((zzar) maps.latest.listeners.get("setOnMarkerClickListener")).zza(maps.latest.marker(0));
        // The marker listener was called with the first marker's delegate, the way a map reports a
        // tap, and its dialog now opens.
        settle();
        detail = dialog(nearby, "TAG_DETAIL");
        assertTrue(detail instanceof MedicalInstitutionDialogFragment);
        detail.getDialog().findViewById(R.id.miTel).performClick();
        Intent call = shadowOf(nearby).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The clinic's number, called directly.
        assertEquals("tel:0300000001", call.getDataString());
        detail.getDialog().findViewById(R.id.miAdd).performClick();
        Intent place = shadowOf(nearby).getNextStartedActivity();
        assertEquals("geo:0,0?q=" + Uri.encode("2-4 Marunouchi, Chiyoda, Tokyo"), place.getDataString());
        click(nearby, R.id.info_Button);
        // The info button opens the AED information screen.
        assertEquals(AedInfomationActivity.class.getName(), shadowOf(nearby).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nearbyInTaiwanFindsPharmaciesAndOpensOnesDialog() {
        maps = MapHost.install();
        Location here = placePhone(35.6810, 139.7670);
        Activity top = launchToTopMenu();
        // The country is set to Taiwan after launch and before the nearby screen opens.
        net.elrivex.mysos.util.PreferenceUtil.setCountry(app, "TW");
        click(top, R.id.home_icon3_back);
        NearbyActivity nearby = follow(top, NearbyActivity.class);
        settle();
        nearby.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        waitFor("AEDs", () -> !maps.latest.markers.isEmpty());
        // In Taiwan the nearby screen shows a pharmacy button.
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.pharmacyButton).getVisibility());
        click(nearby, R.id.pharmacyButton);
        ListView list = nearby.findViewById(android.R.id.list);
        waitFor("pharmacies", () -> backend.received().stream().anyMatch(r -> r.name.equals("pharmacy_view")) && row(list, 0).contains("Yaesu Pharmacy"));
        // The pharmacy replaces the AED marker.
        assertEquals(1, maps.latest.markers.size());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        DialogFragment detail = dialog(nearby, "TAG_DETAIL");
        assertTrue(detail instanceof MedicalInstitutionDialogFragment);
        // The pharmacy dialog shows its picture area and its opening hours.
        assertEquals(View.VISIBLE, detail.getDialog().findViewById(R.id.pharmacyImageLayout).getVisibility());
        assertTrue(text(detail.getDialog()).contains(app.getString(R.string.OpeningHours)));
    }

    @Test
    public void nearbyFromTheSosPageLooksAroundThePointSent() {
        maps = MapHost.install();
        Location here = placePhone(35.6810, 139.7670);
        Activity top = launchToTopMenu();
        // The fifth top-menu icon opens the SOS screen.
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        // The nearby button is looked up and tested for being enabled, since it may not be there
        // yet.
        waitFor("the position", () -> sos.findViewById(R.id.emergency_confirm_nearby) != null && sos.findViewById(R.id.emergency_confirm_nearby).isEnabled());
        click(sos, R.id.emergency_confirm_nearby);
        NearbyActivity nearby = follow(sos, NearbyActivity.class);
        settle();
        // Opened from the SOS page, the screen has no button to move back to the current position.
        assertEquals(View.GONE, nearby.findViewById(R.id.centerButton).getVisibility());
        // A fix far from the one the SOS page used.
        nearby.onLocationResult(LocationResult.create(Collections.singletonList(fix(35.70, 139.80))));
        waitFor("AEDs", () -> !maps.latest.markers.isEmpty());
        // The map looks around the position the SOS page had, not where the phone is now.
        assertEquals(here.getLatitude(), maps.latest.camera.target.latitude, 1e-9);
        assertEquals(1, maps.latest.markers.size());
    }

    @Test
    public void nearbyWithLocationOffOffersItsSettings() {
        maps = MapHost.install();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is switched off as a whole, not per provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon3_back);
        NearbyActivity nearby = follow(top, NearbyActivity.class);
        settle();
        // The prompt is found by its type among the screen's fragments; get() fails the test when
        // it is missing.
        DialogFragment prompt = (DialogFragment) nearby.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationSettingConfirmDialog).findFirst().get();
        assertTrue(text(prompt.getDialog()).contains(app.getString(R.string.PleasON)));
        // Its positive button opens the location settings.
        press(prompt, 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(nearby).getNextStartedActivity().getAction());
    }

    // ---- 5. Rescue history ----

    @Test
    public void historyListsAReceivedSosAndTheRescuerAcceptsIt() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        // "0" marks an ordinary SOS, not a proxy one.
        String ecode = sosReceived(sato, 35.6815, 139.7665, "0");
        // The rescue history is reached through the settings screen.
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.history);
        RescueHistoryActivity history = follow(settings, RescueHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the SOS listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row shows the status of a fresh SOS.
        assertTrue(row(list, 0).contains(app.getString(R.string.rescueStatus01)));
        // Opening it fetches the SOS, then shows it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RescueCallActivity call = follow(history, RescueCallActivity.class);
        // Opening the row asked the server for that SOS by its ecode.
        assertEquals(ecode, last("rescue_call").f("eCode"));
        waitFor("the status", () -> text(call).contains(app.getString(R.string.rescueStatus01)));
        assertTrue(text(call).contains("Sato Ken"));
        assertTrue(text(call).contains("2-4 Marunouchi"));
        click(call, R.id.rescue_call_accept);
        waitFor("accepted", () -> backend.received().stream().anyMatch(r -> r.name.equals("set_emergencycall_status")));
        // Accepting sends denial "0", and the sender's device gets a push of type "3".
        assertEquals("0", last("rescue_accept").f("denial"));
        assertEquals("3", pushTo(sato).get("type"));
        waitFor("responding", () -> text(call).contains(app.getString(R.string.rescueStatus03)));
        // The server now holds status 4 for the SOS.
        assertEquals(4, backend.store.emergencies.get(0).get("estatus"));
        // Back in the list, the row shows what the SOS screen returned.
        shadowOf(history).receiveResult(followed, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        settle();
        assertTrue(row(list, 0).contains(app.getString(R.string.rescueStatus03)));
    }

    @Test
    public void historyLeavesOutOldAndUnknownSos() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        sosReceived(sato, 35.6815, 139.7665, "0");
        // One received 13 hours ago, one the server no longer knows.
        MySosApplication.getInstance().getMySosDb().insertRescue("old", 35.68, 139.76, System.currentTimeMillis() - 13 * 3600_000L, "Old", 1, "0", "0");
        // 999 is an emergencycallid the server has no record of.
        MySosApplication.getInstance().getMySosDb().insertRescue("gone", 35.68, 139.76, System.currentTimeMillis(), "Gone", 999, "0", "0");
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.history);
        RescueHistoryActivity history = follow(settings, RescueHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the list", () -> list.getAdapter() != null);
        // Only the real SOS is listed.
        assertEquals(1, list.getAdapter().getCount());
        // Two status requests for three rows: the 13-hour-old row is dropped without asking the
        // server, and the unknown one is dropped after its answer.
        assertEquals(2, backend.received().stream().filter(r -> r.name.equals("get_emergencycall_status")).count());
    }

    @Test
    public void historyRefreshShowsAnSosThatCameAfterAnEmptyList() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.history);
        RescueHistoryActivity history = follow(settings, RescueHistoryActivity.class);
        settle();
        // The list starts empty and shows its no-data view.
        assertEquals(View.VISIBLE, history.findViewById(R.id.rescue_no_data).getVisibility());
        // The SOS arrives only after the list was shown.
        sosReceived(sato, 35.6815, 139.7665, "0");
        // The refresh button reloads the list.
        click(history, R.id.rescue_update_Button);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the SOS listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void historyTabAcceptsOrDeclinesAProxySos() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Store.Device kato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        // Both SOS are proxy ones ("1") from two devices, at different points.
        String fromSato = sosReceived(sato, 35.6815, 139.7665, "1");
        String fromKato = sosReceived(kato, 35.6816, 139.7666, "1");
        ReliefRequestActivity sos = openSos(top);
        // The third tab of the SOS screen lists the received SOS.
        click(sos, R.id.relief_tab_3);
        ListView list = sos.findViewById(android.R.id.list);
        waitFor("two listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each is first fetched and shown; back in the list the user is asked to accept or decline.
        for (int i = 0; i < 2; i++) {
            int row = i;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            RescueCallActivity call = follow(sos, RescueCallActivity.class);
            call.finish();
        }
        // The order of the rows is not fixed, so the first row's ecode decides which SOS was
        // declined.
        RescueHistoryDto first = (RescueHistoryDto) list.getAdapter().getItem(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Opened once already, the row now asks for an answer in an AlertDialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask).contains(app.getString(R.string.AcceptanceQuestion)));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer declines: the row leaves the list and the request sends denial "1"
        // with that row's ecode.
        waitFor("declined", () -> list.getAdapter().getCount() == 1);
        assertEquals("1", last("rescue_accept").f("denial"));
        assertEquals(first.getEcode(), last("rescue_accept").f("eCode"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative answer accepts and opens the SOS screen for the remaining SOS.
        RescueCallActivity call = follow(sos, RescueCallActivity.class);
        assertEquals("0", last("rescue_accept").f("denial"));
        // The accepted SOS is the other of the two.
        String accepted = first.getEcode().equals(fromSato) ? fromKato : fromSato;
        assertEquals(accepted, last("rescue_accept").f("eCode"));
        // The sender of the accepted SOS gets the type "3" push.
        assertEquals("3", pushTo(first.getEcode().equals(fromSato) ? kato : sato).get("type"));
        // Accepted already: no answer buttons on the SOS screen.
        assertEquals(View.GONE, call.findViewById(R.id.rescue_call_buttons).getVisibility());
    }

    @Test
    public void historyTabTellsWhenTheServerCannotBeReached() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        sosReceived(sato, 35.6815, 139.7665, "0");
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.relief_tab_3);
        ListView list = sos.findViewById(android.R.id.list);
        waitFor("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The server stops after the list was loaded, so only the row's fetch fails.
        backend.stop();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the error", () -> dialog(sos, "TAG_INFORMATION") != null && dialog(sos, "TAG_INFORMATION").getDialog() != null);
        // The failed fetch shows the server error message.
        assertTrue(text(dialog(sos, "TAG_INFORMATION").getDialog()).contains(app.getString(R.string.SysServerErr)));
        // The test ends with a backend running on the default port again.
        backend = Backend.start(Backend.DEFAULT_PORT);
    }

    // ---- 6. SOS map ----

    @Test
    public void sosMapShowsTheGroupsSosAndRescuers() {
        maps = MapHost.install();
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Store.Device kato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        // One device reports a rescuer position.
        post(sato, "rescuer_geo_point", "latitude", "35.6820", "longitude", "139.7660");
        // The other device sends an SOS, which the map shows with its status.
        post(kato, "emergency_call", "latitude", "35.6815", "longitude", "139.7665", "address", "2-4 Marunouchi", "userStatus", "0", "principal", "0");
        ReliefRequestActivity sos = openSos(top);
        // The map page, next to the SOS page, loads at once; its tab reloads it.
        waitFor("the map loaded", () -> maps.latest.markers.size() == 2);
        click(sos, R.id.relief_tab_2);
        // Two get_sos_map requests: the first load and the tab's reload, still with two markers.
        waitFor("markers", () -> backend.received().stream().filter(r -> r.name.equals("get_sos_map")).count() == 2 && maps.latest.markers.size() == 2);
        // The store keeps emergencycallid as a Long.
        long no = (Long) backend.store.emergencies.get(0).get("emergencycallid");
        MarkerOptions call = maps.latest.markers.stream().filter(m -> m.getTitle().startsWith("No.")).findFirst().get();
        // Title form: "No." + id + "[" + status text + "]", so id 1 reads "No.1[" then the status
        // text and "]".
        assertEquals("No." + no + "[" + app.getString(R.string.rescueStatus01) + "]", call.getTitle());
        assertTrue(call.getSnippet().endsWith("2-4 Marunouchi"));
        assertTrue(call.getIcon() != null);
        MarkerOptions rescuer = maps.latest.markers.stream().filter(m -> !m.getTitle().startsWith("No.")).findFirst().get();
        // The rescuer's marker is titled with its user's name.
        assertEquals("Sato Ken", rescuer.getTitle());
        assertEquals(35.6820, rescuer.getPosition().latitude, 1e-9);
        assertTrue(rescuer.getIcon() != null);
        // The camera goes to the group's rescuers.
        assertEquals(35.6820, maps.latest.camera.target.latitude, 1e-9);
        // The rescuer icon was fetched from the server and answered with 200.
        assertTrue(backend.received().stream().anyMatch(r -> r.path.equals("/images/type/marker_rescuer.png") && r.code == 200));
    }

    @Test
    public void sosMapShowsARescuerOfAnUnknownTypeWithThePlainPin() {
        maps = MapHost.install();
        placePhone(35.6812, 139.7671);
        synchronized (backend.store) {
            // With no rescuer types on the server, the rescuer's icon cannot be chosen.
            backend.store.refList("rescuer_types").clear();
        }
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        post(sato, "rescuer_geo_point", "latitude", "35.6820", "longitude", "139.7660");
        openSos(top);
        waitFor("the rescuer", () -> maps.latest.markers.size() == 1);
        assertEquals("Sato Ken", maps.latest.markers.get(0).getTitle());
        // No icon is set, so the map falls back to its default pin.
        assertNull(maps.latest.markers.get(0).getIcon());
    }

    // ---- 7. Received messages ----

    @Test
    public void messagesAreListedAndOneIsRead() {
        // Two messages; only the first has an HTML text with a link.
        backend.store.load("{\"messages\":[{\"message\":\"Drill on Sunday\",\"htmltext\":\"<p>Meet at <a href='http://localhost/drill'>the park</a></p>\"},"
                + "{\"message\":\"Welcome\"}]}");
        Activity top = launchToTopMenu();
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.receive_history);
        ReceiveHistoryActivity history = follow(settings, ReceiveHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Newest first, both unread.
        View first = list.getAdapter().getView(0, null, list);
        // The newest message, sent last, is the first row.
        assertTrue(texts(first).contains("Welcome"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.icon_already_read).getVisibility());
        // The second row is clicked through the laid-out list's child view.
        list.performItemClick(list.getChildAt(1), 1, 0);
        settle();
        assertTrue(text(history).contains("Drill on Sunday"));
        WebView html = history.findViewById(R.id.message_html);
        // The message's HTML was loaded into the WebView.
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("the park"));
        // The message's read flag is asserted 0.
        assertEquals(0, readFlag(messageId("Drill on Sunday")));
        // A link opens the browser.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "http://localhost/drill");
        Intent browser = shadowOf(history).getNextStartedActivity();
        assertEquals("http://localhost/drill", browser.getDataString());
        // The back button returns from the message to the list.
        click(history, R.id.img_back);
        assertEquals(app.getString(R.string.InformationHistory), title(history));
        // The first row keeps its icon; the row just read hides it.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icon_already_read).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.icon_already_read).getVisibility());
    }

    @Test
    public void messagesTheServerNoLongerHasLeaveTheList() {
        // Both messages are on the server at launch, so the phone stores both.
        backend.store.load("{\"messages\":[{\"message\":\"Old notice\"},{\"message\":\"Current notice\"}]}");
        Activity top = launchToTopMenu();
        // messageId returns 0 while a message is not stored, so this waits until both are on the
        // phone.
        waitFor("both received", () -> messageId("Old notice") != 0 && messageId("Current notice") != 0);
        synchronized (backend.store) {
            // The old message leaves the server after the phone has stored it.
            backend.store.refList("messages").removeIf(m -> "Old notice".equals(((Map<?, ?>) m).get("message")));
        }
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.receive_history);
        ReceiveHistoryActivity history = follow(settings, ReceiveHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("Current notice"));
        // Opening the list deleted the old message from the phone too.
        assertEquals(0, messageId("Old notice"));
    }

    // ---- helpers ----

    /** Taps a button of a dialog (1 positive, 2 negative) and lets its answer run. */
    private void press(DialogFragment dialog, int button) {
        // Any value other than 1 presses the negative button, android.R.id.button2.
        dialog.getDialog().findViewById(button == 1 ? android.R.id.button1 : android.R.id.button2).performClick();
        // Settled after the click, so whatever the answer started has run before the test goes on.
        settle();
    }

    private static String title(Activity screen) {
        // Reads the screen's R.id.title TextView.
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    /** The id of a received message kept on the phone, 0 when there is none. */
    private long messageId(String message) {
        // Try-with-resources closes the cursor on each way out, including the early return.
        try (Cursor c = MySosApplication.getInstance().getMySosDb().getReceiveHistoryCursor()) {
            while (c.moveToNext()) {
                // Messages are matched by their exact text, and the first match wins.
                if (message.equals(c.getString(c.getColumnIndex("message")))) return c.getLong(c.getColumnIndex("messageid"));
            }
        }
        return 0;
    }

    /**
     * Unlike messageId, a missing message fails the test instead of returning 0.
     */
    private long readFlag(long messageId) {
        try (Cursor c = MySosApplication.getInstance().getMySosDb().getReceiveHistoryCursor()) {
            while (c.moveToNext()) {
                if (c.getLong(c.getColumnIndex("messageid")) == messageId) return c.getLong(c.getColumnIndex("alreadyreadflag"));
            }
        }
        throw new AssertionError("no message " + messageId);
    }

    /** Whether a text is on screen, inside a view that is shown (not hidden, not scrolled off in a closed panel). */
    private static boolean visible(Activity screen, String text) {
        // Matches by substring, so a text inside a longer one counts.
        return texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The pictures drawn at run time (bitmaps) in a view tree. */
    private static int flags(View v) {
        // An ImageView counts only when its drawable is a BitmapDrawable; other drawables count 0,
        // and children are added recursively.
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += flags(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    /** The addresses of the links the texts of a view tree carry. */
    private static List<String> links(View v) {
        // Collects in depth-first order, a view's own links before those of its children.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            // Only URLSpan spans are read; other spans are ignored.
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) out.add(span.getURL());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(links(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The screen is drawn, as the host does for each frame: view animations start. */
    private static void draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which a view not yet laid out has,
        // so each size is at least 1.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private static void tapText(Activity screen, String text) {
        // findViewsWithText wants an ArrayList; the list is one, and the double cast gets it
        // through as that type.
        List<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // Fails naming the text when nothing matched; otherwise the first match is clicked.
        assertTrue("no " + text, !found.isEmpty());
        found.get(0).performClick();
    }

    /** The top menu's SOS icon: the SOS screen, its SOS page ready (with the tabs for a group that shows the SOS map). */
    private ReliefRequestActivity openSos(Activity top) {
        // The fifth top-menu icon opens the SOS screen.
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        // The page is ready once its send button exists.
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        return sos;
    }

    /**
     * An SOS sent from that phone reached this one, a rescuer: the row FcmWorkManager stores for the push
     * when the phone is within its distance ("1" for manualCall: a proxy SOS). Returns its ecode.
     */
    private String sosReceived(Store.Device from, double lat, double lon, String manualCall) {
        // This phone's device is made a rescuer so the server pushes the SOS to it.
        synchronized (backend.store) {
            me().rescuer = true;
        }
        // The other device sends the SOS through the backend.
        post(from, "emergency_call", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "address", "2-4 Marunouchi",
                "userStatus", "0", "principal", "0");
        // The push this phone got from that SOS.
        Map<String, Object> push = pushTo(me());
        String ecode = String.valueOf(push.get("ecode"));
        // The push data goes to the phone's rescue table; dateregistered_ut is in seconds and
        // times 1000 becomes ms, so 1,000 s becomes 1,000,000 ms.
        MySosApplication.getInstance().getMySosDb().insertRescue(ecode, Double.parseDouble(String.valueOf(push.get("latitude"))),
                Double.parseDouble(String.valueOf(push.get("longitude"))), Long.parseLong(String.valueOf(push.get("dateregistered_ut"))) * 1000L,
                String.valueOf(push.get("message")), Long.parseLong(String.valueOf(push.get("emergencycallid"))), manualCall, "0");
        return ecode;
    }

    private static String row(ListView list, int position) {
        // The row is built fresh from the adapter and its texts joined with newlines.
        return String.join("\n", texts(list.getAdapter().getView(position, null, list)));
    }

    private static Location fix(double lat, double lon) {
        // Each fix is a GPS one with 10 m accuracy and the current time, so it is recent.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The device this app registered with the stand-in. */
    private Store.Device me() {
        // The appid is read from the first app_init_first answer; get() fails when the app never
        // registered.
        String answer = backend.received().stream().filter(r -> r.name.equals("app_init_first")).findFirst().get().answer;
        String appId = String.valueOf(((Map<?, ?>) Json.parse(answer)).get("appid"));
        return backend.store.device(appId);
    }

    /** The user has joined the group, as the group screen leaves it. */
    private void joinGroup(String code) {
        synchronized (backend.store) {
            // The server side of the join, under the store's lock.
            me().user.group = code;
        }
        // The group's name is stored under KEY_GROUP_NAME1, read from the group entry of the
        // store.
        Common.putPref("KEY_GROUP_NAME1", String.valueOf(backend.store.ref("groups", code).get("name")), app);
    }

    /** Another phone of the group, whose user is a rescuer. */
    private Store.Device neighbour(String group) {
        synchronized (backend.store) {
            // Every device made here has the same first and last name, so tests tell devices apart
            // by object, not by name.
            Store.Device d = backend.store.newDevice();
            d.user.group = group;
            d.user.profile.put("lastname", "Sato");
            d.user.profile.put("firstname", "Ken");
            d.rescuer = true;
            return d;
        }
    }

    private Backend.Request last(String name) {
        List<Backend.Request> l = backend.received();
        // Scans from the end, so the latest request of that name is returned.
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).name.equals(name)) return l.get(i);
        }
        throw new AssertionError("no " + name);
    }

    /** The data of the last push the stand-in sent to a device. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pushTo(Store.Device d) {
        // The outbox is written by the server's threads, so it is read under the store's lock.
        synchronized (backend.store) {
            for (int i = backend.store.outbox.size() - 1; i >= 0; i--) {
                Map<String, Object> m = backend.store.outbox.get(i);
                // A push entry has kind "push", the target appId in "to" and its payload in
                // "data".
                if ("push".equals(m.get("kind")) && d.appId.equals(m.get("to"))) return (Map<String, Object>) m.get("data");
            }
        }
        throw new AssertionError("no push to " + d.appId);
    }

    private static String text(Activity screen) {
        // All texts of the screen, one per line.
        return String.join("\n", texts(screen.getWindow().getDecorView()));
    }

    /** The phone book (the host's contacts provider): phone numbers by contact id. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the provider Robolectric creates and the test share it; cleared after each
         * test.
         */
        static final Map<Long, String> phones = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the caller's columns, but each row holds one value, so it suits a
            // single-column projection.
            MatrixCursor c = new MatrixCursor(projection);
            // Null args give an empty cursor; otherwise args[0] is parsed as the contact id, and a
            // non-numeric one throws.
            String phone = args == null ? null : phones.get(Long.parseLong(args[0]));
            if (phone != null) c.addRow(new Object[] {phone});
            return c;
        }

        /**
         * ContentProvider makes these methods abstract; here they only return empty values.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's TabHost shadow keeps the tabs apart from the TabWidget: the real TabHost runs, as on a device. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The real TabSpec, for the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The maps Play services would run, as the test hands them over: each SupportMapFragment gets its map
     * through the maps creator. A map keeps its camera, the markers added and the listeners set, shows an
     * area around the camera, and reports the camera idle after each move.
     */
    static final class MapHost {
        /** The map of the latest map fragment. */
        GMap latest = new GMap();

        /**
         * Through reflection, puts into the static field zzcl of zzbz a proxy of zze whose calls
         * go to this host's creator.
         */
        static MapHost install() {
            MapHost host = new MapHost();
            setStatic(cls("com.google.android.gms.maps.internal.zzbz"), "zzcl", proxy(cls("com.google.android.gms.maps.internal.zze"), host::creator));
            return host;
        }

        static void uninstall() {
            // Sets zzcl back to null and clears the static fields of MapsInitializer,
            // CameraUpdateFactory and BitmapDescriptorFactory that this host's delegates may have
            // filled.
            setStatic(cls("com.google.android.gms.maps.internal.zzbz"), "zzcl", null);
            setStatic(MapsInitializer.class, "zzbm", false);
            setStatic(CameraUpdateFactory.class, "zzf", null);
            setStatic(BitmapDescriptorFactory.class, "zzcm", null);
        }

        /**
         * Dispatches by method name: zzc makes the fragment delegate, zze the camera update
         * factory, zzf a delegate that wraps its argument; any other call gets the default of its
         * return type.
         */
        private Object creator(Method m, Object[] a) {
            switch (m.getName()) {
                case "zzc": {
                    // Every new fragment replaces latest, so with several map fragments latest is
                    // the newest.
                    GMap map = latest = new GMap();
                    return proxy(IMapFragmentDelegate.class, map::fragment);
                }
                case "zze":
                    return proxy(cls("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate"), this::cameraUpdate);
                case "zzf":
                    // The proxy receives null arguments for methods without parameters, so a null
                    // is wrapped then.
                    return proxy(cls("com.google.android.gms.internal.maps.zze"), (mm, aa) -> ObjectWrapper.wrap(aa == null ? null : aa[0]));
                default:
                    return none(m);
            }
        }

        /**
         * The two factory methods produce a camera position; every other update wraps null, which
         * map() takes as no move.
         */
        private Object cameraUpdate(Method m, Object[] a) {
            switch (m.getName()) {
                case "newCameraPosition":
                    return ObjectWrapper.wrap(a[0]);
                case "newLatLngZoom":
                    // The zoom arrives boxed as a Float, so the cast works.
                    return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) a[0], (Float) a[1]));
                default:
                    return ObjectWrapper.wrap(null);
            }
        }

        /** One map: its camera, the markers added and the listeners set. */
        static final class GMap {
            /**
             * Options in the order added; clear empties them.
             */
            final List<MarkerOptions> markers = new ArrayList<>();
            /**
             * Keyed by the setter's name, such as setOnMarkerClickListener.
             */
            final Map<String, Object> listeners = new HashMap<>();
            /**
             * Starts at 0,0 and zoom 2.
             */
            CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
            /**
             * Same order as markers, so an index picks the delegate of the same marker.
             */
            private final List<Object> markerDelegates = new ArrayList<>();
            /**
             * The same delegate goes to getMapAsync and getMap.
             */
            private final IGoogleMapDelegate map = proxy(IGoogleMapDelegate.class, this::map);

            /** The map's delegate of the marker added at that index, as the map hands it to a tap listener. */
            com.google.android.gms.internal.maps.zzt marker(int index) {
                // The cast matches the proxy type made in addMarker.
                return (com.google.android.gms.internal.maps.zzt) markerDelegates.get(index);
            }

            /**
             * onCreateView gives an empty FrameLayout as the map view; getMapAsync calls back with
             * the map at once, and isReady is always true.
             */
            private Object fragment(Method m, Object[] a) throws Exception {
                switch (m.getName()) {
                    case "onCreateView":
                        return ObjectWrapper.wrap(new FrameLayout(RuntimeEnvironment.getApplication()));
                    case "getMapAsync":
                        ((zzap) a[0]).zza(map);
                        return null;
                    case "getMap":
                        return map;
                    case "isReady":
                        return true;
                    default:
                        return none(m);
                }
            }

            private Object map(Method m, Object[] a) throws Exception {
                String name = m.getName();
                switch (name) {
                    case "addMarker": {
                        MarkerOptions o = (MarkerOptions) a[0];
                        markers.add(o);
                        // The id counts from 1 after each add: the first marker is "m1", the
                        // second "m2", and after clear it starts at "m1" again.
                        String id = "m" + markers.size();
                        // The marker delegate answers its id, title, snippet and position from the
                        // options; other calls get defaults.
                        Object marker = proxy(cls("com.google.android.gms.internal.maps.zzt"), (mm, aa) -> {
                            switch (mm.getName()) {
                                case "getId": return id;
                                case "getTitle": return o.getTitle();
                                case "getSnippet": return o.getSnippet();
                                case "getPosition": return o.getPosition();
                                default: return none(mm);
                            }
                        });
                        markerDelegates.add(marker);
                        return marker;
                    }
                    case "clear":
                        markers.clear();
                        markerDelegates.clear();
                        return null;
                    case "moveCamera":
                    case "animateCamera":
                    case "animateCameraWithCallback":
                    case "animateCameraWithDurationAndCallback": {
                        // A null update leaves the camera where it was.
                        CameraPosition to = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                        if (to != null) camera = to;
                        // When the last argument is a callback, onFinish is called at once, so
                        // animations end immediately.
                        if (a[a.length - 1] instanceof zzc) ((zzc) a[a.length - 1]).onFinish();
                        // After every move the idle listener, if set, is told the camera stopped,
                        // so work waiting for that runs.
                        if (listeners.get("setOnCameraIdleListener") instanceof zzn) ((zzn) listeners.get("setOnCameraIdleListener")).onCameraIdle();
                        return null;
                    }
                    case "getCameraPosition":
                        return camera;
                    case "getProjection":
                        return proxy(cls("com.google.android.gms.maps.internal.IProjectionDelegate"), this::projection);
                    case "getUiSettings":
                        return proxy(cls("com.google.android.gms.maps.internal.IUiSettingsDelegate"), (mm, aa) -> none(mm));
                    default:
                        // Every setXxxListener call stores its first argument; a null one is
                        // stored as null.
                        if (name.startsWith("set") && name.endsWith("Listener")) listeners.put(name, a[0]);
                        return none(m);
                }
            }

            /** An area around the camera, smaller as the zoom grows. */
            private Object projection(Method m, Object[] a) {
                // half is in degrees: zoom 2 gives 180, zoom 15 gives 720 / 32768, about 0.022.
                double half = 720 / Math.pow(2, camera.zoom);
                LatLng c = camera.target;
                switch (m.getName()) {
                    case "getVisibleRegion": {
                        LatLng sw = new LatLng(c.latitude - half, c.longitude - half), ne = new LatLng(c.latitude + half, c.longitude + half);
                        // The corners go south-west, south-east, north-west, north-east, with
                        // bounds from south-west to north-east.
                        return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne));
                    }
                    case "fromScreenLocation": {
                        Point p = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                        // Keeps the latitude and moves the longitude by x times half/500, so x =
                        // 500 shifts by one half.
                        return new LatLng(c.latitude, c.longitude + p.x * half / 500);
                    }
                    default:
                        // Other projection calls get an origin Point, wrapped.
                        return ObjectWrapper.wrap(new Point());
                }
            }
        }

        /**
         * Like InvocationHandler without the proxy argument, and allowed to throw.
         */
        interface Handler {
            Object call(Method m, Object[] a) throws Exception;
        }

        @SuppressWarnings("unchecked")
        static <T> T proxy(Class<T> type, Handler h) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                // asBinder is answered with null, as no Binder backs these objects.
                if (m.getName().equals("asBinder")) return null;
                // Object methods: equals by identity, identity hash code and the text "proxy", so
                // proxies work as map keys and in comparisons.
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : "proxy";
                return h.call(m, a);
            });
        }

        private static Object none(Method m) {
            Class<?> t = m.getReturnType();
            // Primitives get zero or false, so unboxing the result does not fail; reference types
            // get null.
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == float.class) return 0f;
            if (t == long.class) return 0L;
            return t == double.class ? (Object) 0d : null;
        }

        private static Class<?> cls(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked, so calls can sit inside expressions.
                throw new IllegalStateException(e);
            }
        }

        private static void setStatic(Class<?> c, String field, Object value) {
            try {
                Field f = c.getDeclaredField(field);
                // The fields are private, so access has to be opened first.
                f.setAccessible(true);
                f.set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
