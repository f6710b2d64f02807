/*
 * Exercises the app's calling screens end to end under Robolectric, with the other phones of the
 * group played by this test. Requests those phones make go to the backend through post; their
 * pushes reach the app through deliver, which feeds FcmService. Their media and data come from
 * Remote peers joined to the same rooms. The main looper only runs when a test idles it, so each
 * ringing, answer and hang-up timeout is reached with idleFor. Setup fills the shared players and
 * remotes lists, and the checks read the backend's log of received requests through last and
 * count.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.Backend;
import backend.Json;
import backend.Store;
import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomDataMessage;
import io.skyway.Peer.RoomOption;
import net.elrivex.mysos.activity.GcmDialogActivityEx;
import net.elrivex.mysos.activity.GroupCallActivity;
import net.elrivex.mysos.activity.ReliefRequestActivity;
import net.elrivex.mysos.activity.SkyWayCallActivity;
import net.elrivex.mysos.dialog.GcmDialogFragment;
import net.elrivex.mysos.fragment.GroupCallFragment;
import net.elrivex.mysos.services.FcmService;
import net.elrivex.mysos.services.TalkService;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Calls: an incoming call pushed to this phone and answered, declined or missed; group calls about an SOS from the
 * top menu; a call to one member of the group; what the call screen does while talking. The other phones are
 * peers of the SkyWay stand-in in the same rooms, and requests their apps make to the server.
 */
public class PushCallTest extends AppTestBase {
    /**
     * Each Remote made through remote() is kept here so that hangUpOthers can destroy its peer
     * after every test, including one that fails midway.
     */
    private final List<Remote> remotes = new ArrayList<>();
    /**
     * Each MediaPlayer the app creates, in creation order, collected by the create listener in
     * setup; tests read the last entry as the sound started most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The one other member made in setup, so member lists hold exactly one entry unless a test
     * adds another.
     */
    private Store.Device sato;
    /**
     * The top menu screen; follow(top, ...) expects the screens that pushes open to be started
     * from it.
     */
    private Activity top;

    /**
     * The media hooks are set before launchToTopMenu so that any player created during the launch
     * is recorded too; the group fields are set after it because me() reads the answer of the
     * first app_init_first request.
     */
    @Before
    public void phonesOfTheGroup() {
        // The sounds the app plays (Robolectric names a sound by its descriptor's offset, Java 17 keeps the number).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every sound source reports 60000 ms of media and no preparation delay, so prepared
        // sounds start at once and outlast the timeouts a test idles through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new player goes into the shared list in the order it was created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Camera and microphone are granted up front so the call screen goes straight to media;
        // the camera test denies the camera again on its own.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        sato = member("Sato", "Ken");
        top = launchToTopMenu();
        // The store is changed under its own lock, the same way member() adds devices.
        synchronized (backend.store) {
            me().user.group = "DEMOGROUP";
            me().user.profile.put("lastname", "Ito");
        }
        // The group code and name are also put in the app's preferences; the member list request
        // is later checked to carry DEMOGROUP as its group code.
        Common.putPref("KEY_GROUP_CODE1", "DEMOGROUP", app);
        Common.putPref("KEY_GROUP_NAME1", "Demo Neighbourhood Group", app);
        // This last name is what the push to a called member carries as its message ("Ito" in
        // memberCalledFromTheListIsRungAndTheCallCancelled).
        PreferenceUtil.putLastName(app, "Ito");
        PreferenceUtil.putFirstName(app, "Yui");
    }

    @After
    public void hangUpOthers() {
        // Destroying a peer makes it leave its room; the group call test also uses this to make a
        // member leave.
        for (Remote r : remotes) r.peer.destroy();
    }

    // ---- an incoming call ----

    @Test
    public void incomingCallRingsIsAnsweredTalkedAndHungUp() {
        // The caller's peer is already in the MESH room before the push arrives, so media can flow
        // as soon as the call is answered.
        String room = satoCallsMe();
        // follow checks that the delivered push started the ringing screen from the top menu.
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        GcmDialogFragment dialog = pushDialog(ring);
        assertTrue(text(dialog.getDialog()).contains("Sato Ken"));
        assertTrue(texts(ring.getWindow().getDecorView()).contains(app.getString(R.string.CallQuestion)));
        // The sound service the dialog starts rings the ringtone in a loop until the call is answered.
        Intent ringing = soundStarted();
        // The -1 default makes the check fail if the sound intent carries no ACTION_SWITCH extra
        // at all.
        assertEquals(TalkService.RING_TONE, ringing.getIntExtra(TalkService.ACTION_SWITCH, -1));
        // Robolectric only records service starts, so the service is run by hand with the captured
        // intent, start id 1, to make it create and play the tone.
        ServiceController<TalkService> service = Robolectric.buildService(TalkService.class, ringing).create().startCommand(0, 1);
        MediaPlayer tone = players.get(players.size() - 1);
        assertTrue(tone.isPlaying());
        assertTrue(tone.isLooping());

        // Answering the dialog should stop the sound service and open the call screen with the
        // incoming call's extras.
        dialog.getDialog().findViewById(R.id.button_yes).performClick();
        SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
        assertTrue(soundStopped());
        // Destroying the service is expected to release its player, which moves it to END.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
        // The tests tell call types apart by this extra: "0" here for an answered incoming call,
        // "1" for the top menu's SOS group call and "2" for a call to one member.
        assertEquals("0", followed.getStringExtra("key_call_type"));
        assertEquals(room, followed.getStringExtra("key_room_name"));
        // Status 3, labelled talking in these tests, is reached once the caller's stream arrives;
        // the answer's call_response must name the same room.
        waitFor("talking", () -> PreferenceUtil.getCallStatus(app) == 3);
        assertEquals(room, last("call_response").f("room_name"));
        // Media flows: the ring stops, the talk is timed and kept alive.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        // Exactly one keep-alive is expected once talking starts, and it must name the same room.
        waitFor("keep-alive", () -> count("call_keep_alive") == 1);
        assertEquals(room, last("call_keep_alive").f("room_name"));
        assertNotNull(notification(app.getString(R.string.talking)));
        // Three seconds on the main looper's clock move the on-screen timer from 00:00 to 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.talking) + "00:03", ((TextView) call.findViewById(R.id.skyWayMessageTv)).getText().toString());

        // The same call button hangs up; call_end must carry the room and the screen must finish.
        call.findViewById(R.id.skyWayCallButton).performClick();
        waitFor("call_end", () -> count("call_end") == 1);
        assertEquals(room, last("call_end").f("room_name"));
        assertTrue(call.isFinishing());
        // Only after the finished screen is closed do the call status and the SkyWay flag read as
        // 0 and false.
        closeFinished();
        assertEquals(0, PreferenceUtil.getCallStatus(app));
        assertFalse(PreferenceUtil.isSkyWayTalk(app));
    }

    /**
     * Asia/Kolkata is five and a half hours from UTC, so a timer that formatted elapsed
     * milliseconds as a time of day would read 30 minutes past rather than 00:00.
     */
    @Test
    public void talkTimeStartsAtZeroInAHalfHourTimeZone() {
        TimeZone was = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            satoCallsMe();
            GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
            pushDialog(ring).getDialog().findViewById(R.id.button_yes).performClick();
            SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
            waitFor("talking", () -> PreferenceUtil.getCallStatus(app) == 3);
            // The talk is timed from the first stream: the elapsed time, not a time of day.
            assertEquals(app.getString(R.string.talking) + "00:00", ((TextView) call.findViewById(R.id.skyWayMessageTv)).getText().toString());
        } finally {
            // The default time zone is restored in finally so the remaining tests keep the zone
            // they started with.
            TimeZone.setDefault(was);
        }
    }

    @Test
    public void incomingCallDeclinedOrLeftRingingIsDeclinedToTheCaller() {
        String first = satoCallsMe();
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        // The incoming call is also shown as a notification whose title or text is the caller's
        // full name.
        assertNotNull(notification("Sato Ken"));
        pushDialog(ring).getDialog().findViewById(R.id.button_no).performClick();
        waitFor("declined", () -> count("call_decline") == 1);
        assertEquals(first, last("call_decline").f("room_name"));
        waitFor("the dialog closes", ring::isFinishing);
        closeFinished();
        assertNull(notificationOrNull("Sato Ken"));
        // The decline reaches the caller's phone as a push of type "5".
        assertEquals("5", lastPush(sato).get("type"));

        // Nobody answers the next one for 70 seconds.
        String second = satoCallsMe();
        GcmDialogActivityEx again = follow(top, GcmDialogActivityEx.class);
        pushDialog(again);
        // After 69 seconds there is still only the first decline; one more second reaches the
        // 70-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(69));
        assertEquals(1, count("call_decline"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // waitFor, not an assert, because the decline request is counted only once the backend has
        // received it.
        waitFor("declined after 70 s", () -> count("call_decline") == 2);
        assertEquals(second, last("call_decline").f("room_name"));
    }

    @Test
    public void answeredCallWithoutMediaForTenSecondsIsDeclined() {
        // Sato's phone never joins the room.
        String room = String.valueOf(post(sato, "call_start_userid", "to", String.valueOf(me().id)).get("room_name"));
        deliver(lastPush(me()));
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        pushDialog(ring).getDialog().findViewById(R.id.button_yes).performClick();
        SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
        // Status 1 with a call_response sent means the call was answered, yet status 3 never comes
        // because no media arrives.
        waitFor("answered", () -> PreferenceUtil.getCallStatus(app) == 1 && count("call_response") == 1);
        settle();
        // Ten seconds without a stream after the answer make the screen decline the room and
        // close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("declined", () -> count("call_decline") == 1);
        assertEquals(room, last("call_decline").f("room_name"));
        waitFor("the screen closes", call::isFinishing);
    }

    @Test
    public void callerHangingUpWhileItRingsLeavesAMissedCallNotice() {
        String room = satoCallsMe();
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        pushDialog(ring);
        // The caller cancels while it still rings; the cancel push that follows closes the dialog.
        post(sato, "call_cancel", "room_name", room);
        deliver(lastPush(me()));
        assertTrue(ring.isFinishing());
        // A missed-call notice is left, and no decline is sent because the caller already gave up.
        assertNotNull(notification(app.getString(R.string.Info_IncomingCall)));
        assertEquals(0, count("call_decline"));
    }

    @Test
    public void whileTalkingAnotherCallIsDeclinedAndAMessageWaitsForTheEnd() {
        String room = satoCallsMe();
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        pushDialog(ring).getDialog().findViewById(R.id.button_yes).performClick();
        SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
        waitFor("talking", () -> PreferenceUtil.getCallStatus(app) == 3);

        // Tanaka calls too: this phone declines that room at once, with no dialog.
        Store.Device tanaka = member("Tanaka", "Aya");
        // The second caller gets its own room; only that room may appear in the decline.
        String other = String.valueOf(post(tanaka, "call_start_userid", "to", String.valueOf(me().id)).get("room_name"));
        deliver(lastPush(me()));
        waitFor("the other call declined", () -> count("call_decline") == 1);
        assertEquals(other, last("call_decline").f("room_name"));
        // An announcement waits until the call ends.
        deliver(Backend.ok("type", "1", "messageid", "51", "message", "Meeting moved"));
        assertNull(shadowOf((Application) app).peekNextStartedActivity());

        // Hanging up makes the held announcement appear, opened from the call screen, with an
        // extra saying it was kept during the talk.
        call.findViewById(R.id.skyWayCallButton).performClick();
        closeFinished();
        GcmDialogActivityEx later = follow(call, GcmDialogActivityEx.class);
        assertTrue(followed.getBooleanExtra("INTENT_KEY_TALKING_STORE", false));
        assertTrue(text(pushDialog(later).getDialog()).contains("Meeting moved"));
        assertEquals(room, last("call_end").f("room_name"));
    }

    // ---- group calls about an SOS ----

    @Test
    public void sosGroupCallFromTheTopMenuListsWhoJoinsAndLeaves() {
        // A second member is added so the group call pushes to two phones and the list can grow to
        // two and shrink again.
        Store.Device tanaka = member("Tanaka", "Aya");
        String ecode = acceptedSos();
        SkyWayCallActivity call = startGroupCall();
        // The call_start request carries the code of the accepted SOS.
        assertEquals(ecode, last("call_start").f("ecode"));
        // Every other member of the group is called; the room is anonymous.
        Map<String, Object> toSato = lastPush(sato);
        assertEquals("4", toSato.get("type"));
        // The push marks the room as anonymous with room_anon "1", and both members get the same
        // room name.
        assertEquals("1", toSato.get("room_anon"));
        String room = String.valueOf(toSato.get("room_name"));
        assertEquals(room, lastPush(tanaka).get("room_name"));

        // The answering member posts call_response and then joins its peer in SFU mode.
        Remote satoPhone = answers(sato, toSato);
        waitFor("talking", () -> PreferenceUtil.getCallStatus(app) == 3);
        // On joining, this phone sends the room its anonymous name with video enabled, exactly in
        // this JSON form.
        assertTrue(satoPhone.received.contains("{\"peerName\":\"" + SkyWayCallActivity.ANONYMOUS + "\",\"videoEnable\":\"1\"}"));
        // The member's own name message is what makes the call screen add a window for it to the
        // list.
        satoPhone.say("{\"peerName\":\"Sato Ken\",\"videoEnable\":\"0\"}");
        RecyclerView list = call.findViewById(R.id.skyWayRemoteWindowList);
        waitFor("Sato listed", () -> list.getAdapter().getItemCount() == 1);
        // The join notice is formatted with the anonymous name, not with the member's name.
        assertNotNull(notification(String.format(app.getString(R.string.JoinedGroupCall), SkyWayCallActivity.ANONYMOUS)));

        Remote tanakaPhone = answers(tanaka, lastPush(tanaka));
        tanakaPhone.say("{\"peerName\":\"Tanaka Aya\",\"videoEnable\":\"1\"}");
        waitFor("Tanaka listed", () -> list.getAdapter().getItemCount() == 2);
        // The second member leaving shrinks the list back to one and leaves a notice, and the call
        // goes on.
        tanakaPhone.peer.destroy();
        waitFor("Tanaka gone", () -> list.getAdapter().getItemCount() == 1);
        assertNotNull(notification(String.format(app.getString(R.string.GotoutGroupCall), SkyWayCallActivity.ANONYMOUS)));
        assertFalse(call.isFinishing());
        // The last one leaves: the call ends.
        satoPhone.peer.destroy();
        // Once the last member leaves, this phone ends the call by itself with call_end for the
        // same room.
        waitFor("call_end", () -> count("call_end") == 1);
        assertEquals(room, last("call_end").f("room_name"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void groupCallAlreadyRunningIsJoinedOnlyWhenTheUserWants() {
        String ecode = acceptedSos();
        // Sato started the call about this SOS first.
        Map<?, ?> running = post(sato, "call_start", "ecode", ecode, "group", "");
        remote(String.valueOf(running.get("peer_id"))).join(String.valueOf(running.get("room_name")), RoomOption.RoomModeEnum.SFU);

        SkyWayCallActivity call = startGroupCall();
        // The fragment is looked up first and its dialog checked separately, since the dialog may
        // not yet exist when the fragment is added.
        waitFor("the question", () -> dialog(call, "TAG_INFORMATION") != null && dialog(call, "TAG_INFORMATION").getDialog() != null);
        assertTrue(text(dialog(call, "TAG_INFORMATION").getDialog()).contains(app.getString(R.string.QuestionJoinGroupCall)));
        // Declining to join finishes the screen without any call_response.
        tapButton(dialog(call, "TAG_INFORMATION"), app.getString(R.string.Common_Notjoin));
        assertTrue(call.isFinishing());
        assertEquals(0, count("call_response"));

        SkyWayCallActivity again = startGroupCall();
        waitFor("the question", () -> dialog(again, "TAG_INFORMATION") != null && dialog(again, "TAG_INFORMATION").getDialog() != null);
        // Joining answers with call_response for the room that is already running and reaches the
        // talking status.
        tapButton(dialog(again, "TAG_INFORMATION"), app.getString(R.string.Common_Join));
        waitFor("joined", () -> PreferenceUtil.getCallStatus(app) == 3);
        assertEquals(running.get("room_name"), last("call_response").f("room_name"));
    }

    @Test
    public void callWithoutAnSosOrAMemberIsNotStarted() {
        // The top menu's confirmation with no accepted SOS left (accepted ones expire after 12 hours).
        SkyWayCallActivity sos = open(SkyWayCallActivity.class, new Intent(app, SkyWayCallActivity.class).putExtra("key_call_type", "1"));
        assertTrue(sos.isFinishing());
        // The SOS call type with no accepted SOS ends the screen with the ERR60440 toast.
        assertEquals(app.getString(R.string.ERR60440), ShadowToast.getTextOfLatestToast());
        // A member call with user id 0 also finishes at once; neither case may send call_start or
        // call_start_userid.
        SkyWayCallActivity nobody = open(SkyWayCallActivity.class, new Intent(app, SkyWayCallActivity.class)
                .putExtra("key_call_type", "2").putExtra("key_user_id", 0L));
        assertTrue(nobody.isFinishing());
        assertEquals(0, count("call_start") + count("call_start_userid"));
    }

    // ---- a call to one member ----

    @Test
    public void memberCalledFromTheListIsRungAndTheCallCancelled() {
        // The member list screen asks the server for the group's users and lists them, one row per
        // member.
        GroupCallActivity members = open(GroupCallActivity.class, new Intent(app, GroupCallActivity.class));
        ListView list = members.findViewById(android.R.id.list);
        // The adapter is set only after the server answers, so its absence is waited out too.
        waitFor("the members", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("DEMOGROUP", last("get_group_user_list").f("groupcode"));
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Sato Ken"));
        // A click on row 0 with id 0 opens the call screen for that member.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SkyWayCallActivity call = follow(members, SkyWayCallActivity.class);
        // Status 2, labelled calling here, holds while the member's phone rings; the push carries
        // this user's last name as its message.
        waitFor("calling", () -> PreferenceUtil.getCallStatus(app) == 2);
        assertEquals(String.valueOf(sato.id), last("call_start_userid").f("to"));
        Map<String, Object> ringing = lastPush(sato);
        assertEquals("4", ringing.get("type"));
        assertEquals("Ito", ringing.get("message"));
        // The newest player, the ringback sound, must be playing while the call rings.
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Before anyone answers the microphone can't be muted.
        View mic = call.findViewById(R.id.skyWayMicrophoneButton);
        assertTrue(mic.isSelected());
        mic.performClick();
        assertTrue(mic.isSelected());

        // Hung up before Sato answers: the call is cancelled and Sato's phone told.
        call.findViewById(R.id.skyWayCallButton).performClick();
        // Hanging up before the answer sends call_cancel for the ringing room, and the member's
        // phone gets a push of type "6".
        waitFor("cancelled", () -> count("call_cancel") == 1);
        assertEquals(ringing.get("room_name"), last("call_cancel").f("room_name"));
        assertEquals("6", lastPush(sato).get("type"));
        waitFor("the screen closes", call::isFinishing);
    }

    @Test
    public void memberCalledFromTheSosScreensCallTab() {
        // This top menu button opens the SOS screen with the Emergency_call_tab extra set.
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        assertTrue(followed.getBooleanExtra("Emergency_call_tab", false));
        // Switching to the fourth tab shows the group's member list in a GroupCallFragment.
        click(sos, R.id.relief_tab_4);
        settle();
        ListView list = null;
        // The loop keeps the list of the last GroupCallFragment it finds; the list stays null if
        // none is found, which the assert then catches.
        for (Fragment f : sos.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupCallFragment) list = f.getView().findViewById(android.R.id.list);
        }
        assertNotNull(list);
        // A final copy of the list so the waitFor lambda can use it.
        ListView members = list;
        waitFor("the members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
        assertTrue(texts(members.getAdapter().getView(0, null, members)).contains("Sato Ken"));
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        follow(sos, SkyWayCallActivity.class);
        assertEquals("2", followed.getStringExtra("key_call_type"));
        assertEquals(sato.id, followed.getLongExtra("key_user_id", 0));
        waitFor("calling", () -> PreferenceUtil.getCallStatus(app) == 2);
        assertEquals("4", lastPush(sato).get("type"));
    }

    @Test
    public void outgoingCallUnansweredForAMinuteIsCancelledAndADeclineEndsTheNext() {
        SkyWayCallActivity call = callSato();
        // One minute with no answer makes the screen cancel the call and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("cancelled", () -> count("call_cancel") == 1);
        waitFor("the screen closes", call::isFinishing);

        // Sato declines the next call: the push ends the call screen and says so.
        SkyWayCallActivity next = callSato();
        String room = String.valueOf(lastPush(sato).get("room_name"));
        // The member declines the ringing room, and the resulting push is delivered to this phone.
        post(sato, "call_decline", "room_name", room);
        deliver(lastPush(me()));
        waitFor("the screen closes", next::isFinishing);
        // The notice about the decline opens from the top menu, since the call screen has already
        // closed.
        GcmDialogActivityEx told = follow(top, GcmDialogActivityEx.class);
        assertTrue(text(pushDialog(told).getDialog()).contains("Sato Ken"));
    }

    // ---- in the call ----

    @Test
    public void microphoneSpeakerVideoCameraAndHeadsetWhileTalking() {
        // Sato calls the group about his SOS: an anonymous group room.
        String ecode = String.valueOf(post(sato, "emergency_call", "latitude", "35.68", "longitude", "139.76", "address", "Station",
                "userStatus", "0", "principal", "0").get("ecode"));
        // The member's own group call about its SOS: its peer waits in the SFU room before this
        // phone answers.
        Map<?, ?> started = post(sato, "call_start", "ecode", ecode, "group", "");
        remote(String.valueOf(started.get("peer_id"))).join(String.valueOf(started.get("room_name")), RoomOption.RoomModeEnum.SFU);
        deliver(lastPush(me()));
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        pushDialog(ring).getDialog().findViewById(R.id.button_yes).performClick();
        SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        View mic = call.findViewById(R.id.skyWayMicrophoneButton);
        waitFor("talking", () -> PreferenceUtil.getCallStatus(app) == 3);
        // While talking, the microphone button toggles the system microphone mute: pressed once it
        // mutes, pressed again it unmutes.
        mic.performClick();
        assertFalse(mic.isSelected());
        assertTrue(audio.isMicrophoneMute());
        mic.performClick();
        assertFalse(audio.isMicrophoneMute());

        // With video on, the sound starts on the speaker, and the button turns it off.
        View speaker = call.findViewById(R.id.skyWaySpeakerButton);
        assertTrue(speaker.isSelected());
        speaker.performClick();
        assertFalse(speaker.isSelected());

        // Video is on once media flows; the camera can be switched. Turned off, the picture hides and Sato is told.
        View video = call.findViewById(R.id.skyWayVideoCallButton);
        assertTrue(video.isSelected());
        assertEquals(View.INVISIBLE, call.findViewById(R.id.skyWayRemoteWindowHide).getVisibility());
        View camera = call.findViewById(R.id.skyWayLocalWindowSwitch);
        // Switching the camera disables the switch; it is enabled again within four seconds.
        camera.performClick();
        assertTrue(camera.isSelected());
        assertFalse(camera.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(camera.isEnabled());
        // Turning video off shows the cover over the remote window, hides the camera switch and
        // sends videoEnable "0" to the room.
        video.performClick();
        assertFalse(video.isSelected());
        assertEquals(View.VISIBLE, call.findViewById(R.id.skyWayRemoteWindowHide).getVisibility());
        assertEquals(View.INVISIBLE, camera.getVisibility());
        // settle lets the data message reach the remote peer before its received list is read.
        settle();
        assertTrue(remotes.get(0).received.contains("{\"peerName\":\"" + SkyWayCallActivity.ANONYMOUS + "\",\"videoEnable\":\"0\"}"));
        // Turned on again, the sound goes to the speaker.
        video.performClick();
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertTrue(speaker.isSelected());

        // A wired headset plugged in takes the sound off the speaker.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(speaker.isSelected());
        // Turning video off and on again does not bring the speaker back while the headset stays
        // plugged in.
        video.performClick();
        video.performClick();
        assertFalse(speaker.isSelected());

        // A call ends by itself after an hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        // After an hour on the clock, call_end is sent and the screen finishes.
        waitFor("call_end", () -> count("call_end") == 1);
        assertTrue(call.isFinishing());
    }

    @Test
    public void cameraRefusedOffersTheSettingsOrDeclinesTheCall() {
        // The camera is denied before the call so the screen has to ask for it.
        shadowOf((Application) app).denyPermissions(Manifest.permission.CAMERA);
        String room = satoCallsMe();
        GcmDialogActivityEx ring = follow(top, GcmDialogActivityEx.class);
        pushDialog(ring).getDialog().findViewById(R.id.button_yes).performClick();
        SkyWayCallActivity call = follow(ring, SkyWayCallActivity.class);
        // The user refuses the camera in the system's question; back in the app, the screen asks for the settings.
        call.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {-1, 0});
        // The settings question appears on returning to the screen.
        toBackgroundAndBack(call);
        DialogFragment ask = dialog(call, "MySOSDialogFragment");
        assertNotNull(ask);
        assertTrue(text(ask.getDialog()).contains(app.getString(R.string.SettingTitle_Camera)));
        // Choosing not to open the settings declines the call, with no call_response sent.
        tapButton(ask, app.getString(R.string.Common_Notset));
        waitFor("declined", () -> count("call_decline") == 1);
        assertEquals(room, last("call_decline").f("room_name"));
        waitFor("the screen closes", call::isFinishing);
        assertEquals(0, count("call_response"));
    }

    // ---- helpers ----

    /** Sato's app calls this phone: its peer waits in the room, and the push reaches this phone. Returns the room. */
    private String satoCallsMe() {
        // The caller's peer joins in MESH mode before the push is delivered, so its stream is
        // already there when this phone answers.
        Map<?, ?> started = post(sato, "call_start_userid", "to", String.valueOf(me().id));
        String room = String.valueOf(started.get("room_name"));
        remote(String.valueOf(started.get("peer_id"))).join(room, RoomOption.RoomModeEnum.MESH);
        deliver(lastPush(me()));
        return room;
    }

    /** This phone calls Sato from the member list's intent; returns the ringing call screen. */
    private SkyWayCallActivity callSato() {
        // The same extras the member list passes: call type "2" and the member's id.
        SkyWayCallActivity call = open(SkyWayCallActivity.class, new Intent(app, SkyWayCallActivity.class)
                .putExtra("key_call_type", "2").putExtra("key_user_id", sato.id));
        waitFor("calling", () -> PreferenceUtil.getCallStatus(app) == 2);
        return call;
    }

    /** This phone sent an SOS (as the SOS screen sends it) and Sato accepted it: the push says so. Returns the code. */
    private String acceptedSos() {
        // The SOS is posted for this phone directly, with the same fields as the SOS screen sends.
        String ecode = String.valueOf(post(me(), "emergency_call", "latitude", "35.68", "longitude", "139.76", "address", "Station",
                "userStatus", "0", "principal", "0").get("ecode"));
        // denial "0" accepts the SOS; the push of that acceptance opens a notice whose button
        // closes it.
        post(sato, "rescue_accept", "eCode", ecode, "denial", "0");
        deliver(lastPush(me()));
        GcmDialogActivityEx told = follow(top, GcmDialogActivityEx.class);
        pushDialog(told).getDialog().findViewById(R.id.button).performClick();
        closeFinished();
        return ecode;
    }

    /** The top menu's call button (shown while an accepted SOS is on) and its confirmation. */
    private SkyWayCallActivity startGroupCall() {
        // The screen is sent to the background and back so the top menu is shown again with the
        // call button that an accepted SOS enables.
        toBackgroundAndBack(top);
        assertEquals(View.VISIBLE, top.findViewById(R.id.sky_way).getVisibility());
        click(top, R.id.sky_way);
        DialogFragment confirm = dialog((FragmentActivity) top, "TAG_CONFIRM");
        assertNotNull(confirm);
        // The confirmation's OK button carries this string as its label.
        tapButton(confirm, app.getString(R.string.ResultsImageDeleteConfirmOk));
        SkyWayCallActivity call = follow(top, SkyWayCallActivity.class);
        assertEquals("1", followed.getStringExtra("key_call_type"));
        // Waits until call_start has an answer, so the room and peer exist before the test goes
        // on.
        waitFor("call_start answered", () -> backend.received().stream().anyMatch(r -> r.name.equals("call_start") && r.answer != null));
        settle();
        return call;
    }

    /** A member's app answers the call push: call_response, then its peer joins the room. */
    private Remote answers(Store.Device who, Map<String, Object> push) {
        String room = String.valueOf(push.get("room_name"));
        // The answer to call_response gives the member's peer id for the room.
        Map<?, ?> answer = post(who, "call_response", "room_name", room);
        Remote r = remote(String.valueOf(answer.get("peer_id")));
        r.join(room, RoomOption.RoomModeEnum.SFU);
        return r;
    }

    /**
     * Every peer is registered for teardown in hangUpOthers.
     */
    private Remote remote(String peerId) {
        Remote r = new Remote(peerId);
        remotes.add(r);
        return r;
    }

    /** The app of another phone in a call: its peer, its camera stream, the data it received. */
    private static final class Remote {
        final Peer peer;
        final MediaStream stream;
        final List<String> received = new ArrayList<>();
        /**
         * Null until join; say() relies on join having been called first.
         */
        Room room;

        Remote(String peerId) {
            peer = new Peer(RuntimeEnvironment.getApplication(), peerId, new PeerOption());
            // Navigator is set up with the peer before getUserMedia asks it for a stream.
            Navigator.initialize(peer);
            stream = Navigator.getUserMedia(new MediaConstraints());
        }

        void join(String roomName, RoomOption.RoomModeEnum mode) {
            RoomOption option = new RoomOption();
            option.mode = mode;
            option.stream = stream;
            room = peer.joinRoom(roomName, option);
            // Every data message received in the room is stored as a string, in arrival order.
            room.on(Room.RoomEventEnum.DATA, m -> received.add(String.valueOf(((RoomDataMessage) m).data)));
            // Idling lets the app see the join before the caller goes on.
            shadowOf(Looper.getMainLooper()).idle();
        }

        void say(String data) {
            room.send(data);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Another member of the group with its phone. */
    private Store.Device member(String last, String first) {
        // New devices are made under the store's lock, with the group and names the app shows as
        // "last first".
        synchronized (backend.store) {
            Store.Device d = backend.store.newDevice();
            d.user.group = "DEMOGROUP";
            d.user.profile.put("lastname", last);
            d.user.profile.put("firstname", first);
            return d;
        }
    }

    /** FCM hands the data of a push to the app's messaging service. */
    private void deliver(Map<String, ?> data) {
        // Every value is turned into a string, since push data is a map of strings.
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        data.forEach((k, v) -> b.addData(k, String.valueOf(v)));
        // Each push goes to a freshly set-up FcmService.
        Robolectric.setupService(FcmService.class).onMessageReceived(b.build());
        // Idling runs whatever the service posts to the main thread, such as starting a screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GcmDialogFragment pushDialog(FragmentActivity screen) {
        // Idling first makes pending fragment transactions visible; only a push dialog whose
        // Dialog exists is returned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GcmDialogFragment && ((DialogFragment) f).getDialog() != null) return (GcmDialogFragment) f;
        }
        throw new AssertionError("no push dialog");
    }

    private static void tapButton(DialogFragment d, String label) {
        // Only the positive and negative buttons are tried, and the label must match the whole
        // button text.
        for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            // The dialog is cast to the framework AlertDialog to reach its buttons by their
            // DialogInterface constants.
            android.widget.Button b = ((android.app.AlertDialog) d.getDialog()).getButton(which);
            if (b != null && label.contentEquals(b.getText())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private Intent soundStarted() {
        Intent found = null;
        // Drains every service start Robolectric recorded and keeps the last TalkService intent,
        // or null; drained starts are not seen again.
        for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
            if (TalkService.class.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private boolean soundStopped() {
        boolean stopped = false;
        // Drains the recorded service stops; true if any of them stopped TalkService.
        for (Intent i; (i = shadowOf((Application) app).getNextStoppedService()) != null; ) {
            stopped |= TalkService.class.getName().equals(i.getComponent().getClassName());
        }
        return stopped;
    }

    private Notification notificationOrNull(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // A notification matches when its title or its text equals the given string exactly;
            // && binds tighter than ||.
            if (t != null && text.equals(t.toString()) || body != null && text.equals(body.toString())) return n;
        }
        return null;
    }

    private Notification notification(String text) {
        Notification n = notificationOrNull(text);
        assertNotNull("no notification " + text, n);
        return n;
    }

    /** Each request of another phone here is answered as done (status 0). */
    @Override
    protected Map<?, ?> post(Store.Device from, String api, String... kv) {
        Map<?, ?> answer = super.post(from, api, kv);
        // The nested status must be 0, with the API name as the failure message.
        assertEquals(api, 0, ((Number) ((Map<?, ?>) answer.get("status")).get("status")).intValue());
        return answer;
    }

    private Backend.Request last(String name) {
        List<Backend.Request> l = backend.received();
        // Scans from the end so the most recent request of that name is returned.
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).name.equals(name)) return l.get(i);
        }
        throw new AssertionError("no " + name);
    }

    private int count(String name) {
        // Counts every received request of that name, answered or not.
        return (int) backend.received().stream().filter(r -> r.name.equals(name)).count();
    }

    private Store.Device me() {
        // This phone's device comes from the appid in the answer to its first app_init_first
        // request; get() throws if there is no such request yet.
        String answer = backend.received().stream().filter(r -> r.name.equals("app_init_first")).findFirst().get().answer;
        return backend.store.device(String.valueOf(((Map<?, ?>) Json.parse(answer)).get("appid")));
    }
}
