/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into an on-screen dialog, a
 * notification, a background job or a call-state change. onMessageReceived moves every message
 * onto the main thread, resets per-message state (the dialog activity class and a fresh
 * CallDialogActivity), then dispatches on the payload's "type" value to one private exe* handler.
 * Handlers read either the raw intent extras Bundle or a case-insensitive copy of the data map.
 * The service also subscribes to a topic named after the package on creation and stores each
 * refreshed registration token in preferences.
 */
package net.elrivex.mysos.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.skyway.Peer.RoomOption;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.GcmDialogActivity;
import net.elrivex.mysos.activity.GcmDialogActivityEx;
import net.elrivex.mysos.activity.PassCodeInputActivity;
import net.elrivex.mysos.activity.SkyWayCallActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.CallDialogActivity;
import net.elrivex.mysos.dialog.GcmDialogFragment;
import net.elrivex.mysos.managers.FcmWorkManager;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.usecase.GetAutoStepCountUseCase;
import net.elrivex.mysos.util.ActivityDspInf;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.SoundUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * Fields useDialogClass and callDialogActivity are instance state overwritten at the start of
 * every message, so handlers must run only after onMessageReceived has set them.
 */
public class FcmService extends FirebaseMessagingService {

    public static final String SUB_TYPE_1 = "1";
    private static final String TAG = FcmService.class.getSimpleName();
    /**
     * Kept across messages so the previous chat toast can be cancelled before a new one is shown.
     */
    private Toast toast;
    public CallDialogActivity callDialogActivity;
    /**
     * Chosen per message: GcmDialogActivity in the background and GcmDialogActivityEx in the
     * foreground; exeRescureTalk forces the Ex variant.
     */
    private Class useDialogClass;

    /**
     * Payload keys. Those read from the TreeMap match in any letter case, so "appid" also finds
     * KEY_MSG_APPID, but those read from the Bundle in exeMessage must match exactly.
     */
    public final static String KEY_MSG_E_CODE = "ecode";
    public final static String KEY_MSG_FROM = "from";
    public final static String KEY_MSG_MESSAGE = "message";
    public final static String KEY_MSG_TYPE = "type";
    public final static String KEY_MSG_SUB_TYPE = "subtype";
    public final static String KEY_MSG_MESSAGEID = "messageid";
    public final static String KEY_MSG_HTMLTEXT = "htmltext";
    public final static String KEY_MSG_EMERGENCY_CALLID = "emergencycallid";
    public final static String KEY_MSG_LATITUDE = "latitude";
    public final static String KEY_MSG_LONGITUDE = "longitude";
    public final static String KEY_MSG_DISTANCE = "distance";
    public final static String KEY_MSG_APPID = "appId";
    public final static String KEY_MSG_MANUAL_CALL = "manualcall";
    public final static String KEY_MSG_DATEREGISTERED_UT = "dateregistered_ut";
    public final static String KEY_MSG_ROOM_NAME = "room_name";
    public final static String KEY_MSG_ROOM_OPTION = "room_option";
    public final static String KEY_MSG_PEER_ID = "peer_id";
    public final static String KEY_MSG_ROOM_ANON = "room_anon";
    public final static String KEY_MSG_KEY = "key";
    public final static String KEY_MSG_LOCATION = "location";
    public final static String KEY_MSG_MYSOS_OUT_ID = "mysosoutid";
    public final static String KEY_MSG_OUT_SERVICE_STAFF_ID = "outservicestaffid";

    /**
     * Subscribes to a topic equal to the package name each time the service instance is created,
     * so topic-wide pushes reach every installation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
    }

    /**
     * Firebase calls this off the main thread, so the whole handling is posted to the main looper,
     * where Toasts, dialogs and activity starts can run.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            LogEx.d(TAG, "START " + "onMessageReceived()");

            // Any exception from a handler, including a null "type" value rejected by
            // requireNonNull, is caught here and only printed, so one bad payload never stops the
            // service.
            try {
                if (remoteMessage.getData().size() > 0) {
                    LogEx.d(TAG, "Message data payload: " + remoteMessage.getData());

                    // Cleared on every non-empty payload; exeSkyWayCallCancel may set it again for
                    // a type "6" message.
                    PreferenceUtil.setHighSppedCancelFlag(getApplicationContext(), false);

                    ActivityDspInf dspInf = new ActivityDspInf();
                    LogEx.d("連絡受付", "dspInf = " + dspInf + "dsp=" + dspInf.get());

                    // Decided before dispatch so every handler uses the same dialog class for this
                    // message.
                    useDialogClass = GcmDialogActivity.class;
                    if (MySosLifecycleHandler.isApplicationInForeground()) {
                        useDialogClass = GcmDialogActivityEx.class;
                    }
                    // A new CallDialogActivity is built for every message, so nothing held in it
                    // survives between pushes.
                    callDialogActivity = new CallDialogActivity(FcmService.this);

                    if (remoteMessage.getData().containsKey(KEY_MSG_TYPE)) {
                        String type = remoteMessage.getData().get(KEY_MSG_TYPE);
                        LogEx.d(TAG, "type: " + type);
                        // The case-insensitive copy lets handlers look up keys without depending
                        // on the sender's capitalisation.
                        Map<String, String> myMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        myMap.putAll(remoteMessage.getData());
                        switch (Objects.requireNonNull(type)) {
                            // Plain messages need the Bundle form rather than the map because
                            // exeMessage copies several extras straight from it.
                            case "1":
                            case "0":
                            case "7":
                                Bundle bundle = remoteMessage.toIntent().getExtras();
                                if (bundle != null) {
                                    exeMessage(type, bundle);
                                }
                                break;
                            case "2":
                                exeRescureCall(myMap);
                                break;
                            case "3":
                                exeRescureAccept(type, myMap);
                                break;
                            case "4":
                                exeRescureTalk(type, myMap);
                                break;
                            case "5":
                                exeSkyWayCallDecline(myMap);
                                break;
                            case "6":
                                exeSkyWayCallCancel();
                                break;
                            case "9":   //チャット
                                exeChat(type, myMap);
                                break;
                            case "10":
                                exeGetHealthInfo(this);
                                break;
                            case "11":
                                exeGetDialysisHistory(myMap);
                                break;
                            // Unknown type values, and payloads without a "type" key, are ignored
                            // after logging.
                            default:
                                break;
                        }
                    }
                } else {
                    LogEx.d(TAG, "受信データなし");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogEx.d(TAG, "END " + "onMessageReceived()");
        });
    }

    /**
     * Does nothing unless the Bundle carries a "message" entry; otherwise it records history,
     * builds the dialog intent and then either shows it or posts a full-screen notification.
     */
    private void exeMessage(String type, Bundle bundle) {
        LogEx.d(TAG, "START " + "exeMessage()");

        if (bundle.containsKey(KEY_MSG_MESSAGE)) {
            // Type "7" messages, and messages whose id is "0", are shown but never written to the
            // receive history.
            if (!("7".equals(type))) {
                if (bundle.containsKey(KEY_MSG_MESSAGEID)) {
                    if (!("0".equals(bundle.getString(KEY_MSG_MESSAGEID)))) {
                        insertReceiveHistoryMedId(this, bundle);
                    }
                }
            }
            Intent intent = new Intent(getApplicationContext(), useDialogClass);
            boolean notifyFlag = false;
            // Android 10 and later limit starting activities from the background, so for subtype
            // "1" while the app is not in the foreground the intent is redirected to
            // TopMenuActivity and delivered as a full-screen notification instead of a direct
            // dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!MySosLifecycleHandler.isApplicationInForeground()) {
                    if (bundle.containsKey(KEY_MSG_SUB_TYPE)) {
                        if (SUB_TYPE_1.equals(bundle.getString(KEY_MSG_SUB_TYPE))) {
                            intent = new Intent(getApplicationContext(), TopMenuActivity.class);
                            // The redirect flag is stored so the top menu knows it was opened by
                            // this push.
                            PreferenceUtil.setRedirectFlag(this, true);
                            notifyFlag = true;
                        }
                    }
                }
            }
            intent.putExtra("INTENT_KEY_TYPE", type);
            intent.putExtra("INTENT_KEY_MESSAGE", bundle.getString(KEY_MSG_MESSAGE));
            intent.putExtra("subtype", bundle.getString(KEY_MSG_SUB_TYPE));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only a numeric message id is passed on, as a long; for example "42" becomes 42L,
            // while "abc" or a missing id leaves the extra absent.
            if (bundle.containsKey(KEY_MSG_MESSAGEID)) {
                String send_messageid = bundle.getString(KEY_MSG_MESSAGEID);
                if (send_messageid != null) {
                    if (Util.isNumeric(send_messageid)) {
                        intent.putExtra("INTENT_KEY_RECEIVE_LIST_MSG_ID", Long.parseLong(send_messageid));
                    }
                }
            }
            // The HTML body is attached only when it is non-null and non-empty.
            if (bundle.containsKey(KEY_MSG_HTMLTEXT)) {
                String htmlText = bundle.getString(KEY_MSG_HTMLTEXT);
                if (!TextUtils.isEmpty(htmlText)) {
                    intent.putExtra("INTENT_KEY_HTML", htmlText);
                }
            }
            if (notifyFlag) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.notification_message_channel_id));
                builder.setSmallIcon(R.drawable.ic_notification);
                if ("2".equals(type)) {
                    builder.setContentTitle(getApplicationContext().getString(R.string.RequestHelp));
                } else {
                    builder.setContentTitle(intent.getStringExtra("INTENT_KEY_MESSAGE"));
                }
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(Notification.CATEGORY_ALARM);
                // The request code comes from the current time truncated to int, so each push gets
                // its own PendingIntent, while FLAG_UPDATE_CURRENT replaces extras if a code
                // repeats.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setFullScreenIntent(pendingIntent, true);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                // The fixed id 999 means a newer message notification replaces the previous one
                // instead of stacking.
                manager.notify(999, notification);
            } else {
                callDialogActivity.showDialogActivity(intent, false);
            }
        }
        LogEx.d(TAG, "END " + "exeMessage()");
    }

    /**
     * Queues FcmWorkManager only when all eight required keys are present; a payload missing any
     * one, such as "distance", is dropped silently.
     */
    private void exeRescureCall(Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeRescureCall()");

        if ((myMap.containsKey(KEY_MSG_LATITUDE))
                && (myMap.containsKey(KEY_MSG_LONGITUDE))
                && (myMap.containsKey(KEY_MSG_DISTANCE))
                && (myMap.containsKey(KEY_MSG_E_CODE))
                && (myMap.containsKey(KEY_MSG_APPID))
                && (myMap.containsKey(KEY_MSG_DATEREGISTERED_UT))
                && (myMap.containsKey(KEY_MSG_MESSAGE))
                && (myMap.containsKey(KEY_MSG_EMERGENCY_CALLID))) {

            // Parameters are handed over before enqueueing because the request itself carries no
            // input data.
            FcmWorkManager.setParam(this, myMap);
            WorkManager workManager = WorkManager.getInstance();
            OneTimeWorkRequest request = OneTimeWorkRequest.from(FcmWorkManager.class);
            workManager.enqueue(request);
        }

        LogEx.d(TAG, "END " + "exeRescureCall()");
    }

    /**
     * Shows the acceptance dialog once per emergency code: the per-code accepted flag is checked
     * and then set, so a repeated push with the same "ecode" shows nothing.
     */
    private void exeRescureAccept(String type, Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeRescureAccept()");

        if (myMap.containsKey(KEY_MSG_E_CODE)) {
            String eCode = myMap.get(KEY_MSG_E_CODE);
            if (!PreferenceUtil.getIsAccepted(this, eCode)) {
                PreferenceUtil.setIsAccepted(this, eCode, true, false);
                Intent intent = new Intent(getApplicationContext(), useDialogClass);
                intent.putExtra("INTENT_KEY_TYPE", type);
                intent.putExtra("INTENT_KEY_MESSAGE", myMap.get(KEY_MSG_MESSAGE));
                intent.putExtra("INTENT_KEY_ECODE", myMap.get(KEY_MSG_E_CODE));
                intent.putExtra("INTENT_KEY_FROM_SIG_ID", myMap.get(KEY_MSG_FROM));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the call id key exists but its value is missing or not numeric, the extra
                // is still added with the value 0.
                if (myMap.containsKey(KEY_MSG_EMERGENCY_CALLID)) {
                    String send_callid = myMap.get(KEY_MSG_EMERGENCY_CALLID);
                    long nCallId = 0;
                    if (send_callid != null) {
                        if (Util.isNumeric(send_callid)) {
                            nCallId = Long.parseLong(send_callid);
                        }
                    }
                    intent.putExtra("INTENT_KEY_EMERGENCY_CALLID", nCallId);
                }
                callDialogActivity.showDialogActivity(intent, false);
            }
        }

        LogEx.d(TAG, "END " + "exeRescureAccept()");
    }

    /**
     * If a SkyWay talk is already running, the new talk request is declined on the server and
     * handling stops; otherwise it may unlock a hidden app and then shows the talk dialog.
     */
    private void exeRescureTalk(String type, Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeRescureTalk()");

        if (PreferenceUtil.isSkyWayTalk(getApplicationContext())) {
            if (myMap.containsKey(KEY_MSG_ROOM_NAME)) {
                // callCancel returns without a request when the room name is null or empty.
                callCancel(getApplicationContext(), myMap.get(KEY_MSG_ROOM_NAME));
            }
            return;
        }

        // When both the passcode and the hide state are set, the hide state is cleared and the
        // passcode screen is started before the dialog.
        if (PreferenceUtil.getPassCodeState(this) && PreferenceUtil.getAppHideState(this)) {
            PreferenceUtil.setAppHideState(this, false);
            Intent intent = new Intent(getApplicationContext(), PassCodeInputActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        if (myMap.containsKey(KEY_MSG_MESSAGE)) {
            useDialogClass = GcmDialogActivityEx.class;
            Intent intent = new Intent(getApplicationContext(), useDialogClass);
            intent.putExtra("INTENT_KEY_TYPE", type);
            intent.putExtra("INTENT_KEY_MESSAGE", myMap.get(KEY_MSG_MESSAGE));
            String connectProcessCompleteRoomName = myMap.get(KEY_MSG_ROOM_NAME);
            // Missing room fields are replaced with defaults: empty strings, and for the room
            // option the MESH mode ordinal as a string, so the dialog never receives null extras.
            intent.putExtra("key_room_name", TextUtils.isEmpty(connectProcessCompleteRoomName) ? "" : connectProcessCompleteRoomName);
            String connectProcessCompleteRoomOption = myMap.get(KEY_MSG_ROOM_OPTION);
            intent.putExtra("key_room_option", TextUtils.isEmpty(connectProcessCompleteRoomOption) ? String.valueOf(RoomOption.RoomModeEnum.MESH.ordinal()) : connectProcessCompleteRoomOption);
            String connectProcessCompletePeerId = myMap.get(KEY_MSG_PEER_ID);
            intent.putExtra("key_peer_id", TextUtils.isEmpty(connectProcessCompletePeerId) ? "" : connectProcessCompletePeerId);
            String connectProcessCompleteRoomAnon = myMap.get(KEY_MSG_ROOM_ANON);
            intent.putExtra("key_room_anon", TextUtils.isEmpty(connectProcessCompleteRoomAnon) ? "" : connectProcessCompleteRoomAnon);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The talk state is checked again just before showing, so no dialog appears if a talk
            // began while the intent was built.
            if (!PreferenceUtil.isSkyWayTalk(this)) {
                callDialogActivity.showDialogActivity(intent, false);
            }
        }

        LogEx.d(TAG, "END " + "exeRescureTalk()");
    }

    /**
     * Acts only when SkyWayCallActivity.callRejection() returns true; the decline is then reported
     * as a type "5" dialog in the foreground or as a notification in the background.
     */
    private void exeSkyWayCallDecline(Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeSkyWayCallDecline()");
        if (SkyWayCallActivity.callRejection()) {
            Intent intent = new Intent(getApplicationContext(), useDialogClass);
            intent.putExtra("INTENT_KEY_TYPE", "5");
            intent.putExtra("INTENT_KEY_MESSAGE", myMap.get(KEY_MSG_MESSAGE));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (MySosLifecycleHandler.isApplicationInForeground()) {
                intent.putExtra("INTENT_KEY_SOUND_STOP", true);
                callDialogActivity.showDialogActivity(intent, false);
            } else {
                Common.notifyDisp(this, myMap.get(KEY_MSG_MESSAGE), null, true, true);
            }
            // Plays only when the app is in the background, since playNoticeSound checks that
            // itself.
            playNoticeSound(this);

            // Any open talk-start dialog is closed because the other side has declined.
            if (GcmDialogFragment.talkStartDialog != null) {
                GcmDialogFragment.talkStartDialog.endDialog();
            }
        }
        LogEx.d(TAG, "END " + "exeSkyWayCallDecline()");
    }

    /**
     * Handles a cancelled incoming call: closes the pending talk-start dialog if one exists, or
     * otherwise rejects an active SkyWay call unless the call status is 2 or 3.
     */
    private void exeSkyWayCallCancel() {
        LogEx.d(TAG, "START " + "exeSkyWayCallCancel()");

        // The cancel flag is raised only while the dialog intent queue is empty.
        if (callDialogActivity.getIntentQCount() <= 0) {
            PreferenceUtil.setHighSppedCancelFlag(this, true);
        }

        if (GcmDialogFragment.talkStartDialog != null) {
            GcmDialogFragment.talkStartDialog.endDialog();

            // The previous notification is removed first so only the incoming-call notice remains.
            Common.lastNotifyDel(this);
            Common.notifyDisp(this, R.string.Info_IncomingCall, null, true, true);
            playNoticeSound(this);
            // The stored-call dialog is requested only while the display is active.
            if (Common.isDisplayActive(this)) {
                callDialogActivity.callStoreDialog();
            }
        } else if (PreferenceUtil.isSkyWayTalk(this)) {
            int nCallStatus = PreferenceUtil.getCallStatus(this);
            // Call status 2 or 3 returns without rejecting or notifying.
            if (2 == nCallStatus || 3 == nCallStatus) {
                return;
            }
            SkyWayCallActivity.callRejection();
            Common.notifyDisp(this, R.string.Info_IncomingCall, null, true, true);
        }

        LogEx.d(TAG, "END " + "exeSkyWayCallCancel()");
    }

    /**
     * Notifies only when the user cannot already see the chat: app in the background or a page
     * other than chat open.
     */
    private void exeChat(String type, Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeChat()");

        if (!MySosLifecycleHandler.isApplicationInForeground() || !TopMenuActivity.isChatPage()) {
            Common.notifyChatDisp(this, type, myMap);
            // Below Android 8 a short toast is shown as well; the previous toast is cancelled
            // first so repeated pushes do not queue up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, getString(R.string.ChatPushMessage), Toast.LENGTH_SHORT);
                toast.show();
            }
            // The badge is refreshed only when a TopMenuActivity instance exists.
            if (TopMenuActivity.getInstance() != null) {
                TopMenuActivity.getInstance().updateChatBadge();
            }
        }
        LogEx.d(TAG, "END " + "exeChat()");

    }

    /**
     * Starts step counting only if no read is already flagged and Google Fit is installed, enabled
     * in preferences and accessible; any other case resets the read flag to false.
     */
    private void exeGetHealthInfo(Context context) {
        if (!PreferenceUtil.getGoogleFitRead(context)
                && Common.isGoogleFitInstalled(context)
                && PreferenceUtil.getGoogleFitState(context)
                && Common.isAccessibleGoogleFit(context)) {
            // The flag is set before initialisation so a second type "10" push arriving meanwhile
            // takes the other branch.
            PreferenceUtil.setGoogleFitRead(context, true);
            GetAutoStepCountUseCase stepCountUseCase = new GetAutoStepCountUseCase();
            stepCountUseCase.ActiveInit(context);
            Log.d(TAG, "GoogleFit:state:OK");
        } else {
            PreferenceUtil.setGoogleFitRead(context, false);
            Log.d(TAG, "GoogleFit:state:NG");
        }
    }

    /**
     * Passes the whole case-insensitive map to Common, which builds the notification.
     */
    private void exeGetDialysisHistory(Map<String, String> myMap) {
        LogEx.d(TAG, "START " + "exeGetDialysisHistory()");
        Common.notifyDialysisHistoryDisp(this, myMap);
        LogEx.d(TAG, "END " + "exeGetDialysisHistory()");
    }

    /**
     * Called only by exeMessage, for messages of type other than "7" whose message id is not "0";
     * the Bundle is stored as given.
     */
    void insertReceiveHistoryMedId(Context context, Bundle bundle){
        LogEx.d(TAG, "START " + "insertReceiveHistoryMedId()");

        MySosDb mySosDb = new MySosDb(context);
        mySosDb.insertReceiveHistoryMedId(bundle);

        LogEx.d(TAG, "END " + "insertReceiveHistoryMedId()");
    }

    /**
     * Sends a call-decline request for the given room; the listener only logs the outcome, so
     * failures are not retried or shown to the user.
     */
    private void callCancel(Context context, String valueStr) {
        LogEx.d(TAG, "START " + "callCancel()");
        if (TextUtils.isEmpty(valueStr)) {
            return;
        }
        WebAPI webApi = new WebAPI(context);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs type, JSONObject response) {
                // A response whose status check fails is logged as a failed decline even though
                // the request itself completed.
                if (!webApi.CheckStatus(response)) {
                    LogEx.d("MySOS", "Decline Failed");
                    return;
                }
                LogEx.d("MySOS", "Decline Success");
            }

            @Override
            public void onError(WebAPI.WebAPIs type, ErrorResponse err) {
                LogEx.d("MySOS", "Decline Error");
            }

            @Override
            public void onCancel(JSONObject response) {
                LogEx.d("MySOS", "Decline Cancel");
            }
        };
        webApi.CallDecline(valueStr, false);

        LogEx.d(TAG, "END " + "callCancel()");
    }

    /**
     * Silent in the foreground; in the background it plays through the speaker (earpiece off) and
     * releases the player once playback ends.
     */
    private void playNoticeSound(Context context) {
        LogEx.d(TAG, "START " + "playNoticeSound()");

        if (!MySosLifecycleHandler.isApplicationInForeground()) {
            SoundUtil sound = new SoundUtil(context);
            sound.setSoundEndedDestroy(true);
            sound.earpieceOnStatic(false);
            sound.playNoticeSound();
        }

        LogEx.d(TAG, "END " + "playNoticeSound()");
    }

    /**
     * Every new token overwrites the stored registration id, so the preference always holds the
     * latest token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Refreshed token: " + token);

        Common.putPref(Common.PROPERTY_GCM_REGISTRATION_ID, token, this);
    }
}
