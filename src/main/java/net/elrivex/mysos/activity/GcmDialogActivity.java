/*
 * Shows push-notification dialogs in one activity, one GcmDialogFragment per distinct tag built
 * from the intent's type extra. onCreate (first start only) and onNewIntent pass intents to
 * handleIntent, which picks a notification id and tag, skips tags already showing, and builds the
 * fragment. tagSet, currentNotificationId and notificalionIdHolder are kept across recreation
 * through onSaveInstanceState. The fragment reports back through onFinishGcmDialog, onPositive and
 * onNegative. When the last dialog closes, or when a manual-call accept or decline request
 * completes, dialogFinish writes "-1" to the active-message preference, which dialogThread polls
 * for.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.GcmDialogFragment;
import net.elrivex.mysos.dto.Rescue;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.ActivityDspInf;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

public class GcmDialogActivity extends BaseFragmentActivity implements GcmDialogFragment.GcmDialogFragmentListener {
    public static final String INTENT_KEY_TYPE = "INTENT_KEY_TYPE";
    public static final String INTENT_KEY_MESSAGE = "INTENT_KEY_MESSAGE";
    public static final String INTENT_KEY_SOUND_STOP = "INTENT_KEY_SOUND_STOP";
    public static final String INTENT_KEY_REDIRECT = "INTENT_KEY_REDIRECT";
    public static final String INTENT_KEY_PEER_KEY = "INTENT_KEY_PEER_KEY";
    public static final String INTENT_KEY_TALKING_STORE = "INTENT_KEY_TALKING_STORE";
    public static final String INTENT_KEY_LOCATION = "INTENT_KEY_LOCATION";
    public static final String INTENT_KEY_MANUAL_CALL = "INTENT_KEY_MANUAL_CALL";
    public static final String INTENT_KEY_FROM_SIG_ID = "INTENT_KEY_FROM_SIG_ID";
    public static final String INTENT_KEY_RECEIVE_LIST_MSG_ID = "INTENT_KEY_RECEIVE_LIST_MSG_ID";
    public static final String INTENT_KEY_HTML = "INTENT_KEY_HTML";
    public static final String INTENT_KEY_ECODE = "INTENT_KEY_ECODE";
    public static final String INTENT_KEY_EMERGENCY_CALLID = "INTENT_KEY_EMERGENCY_CALLID";
    public static final String DIALOG_RESULT_MSG_MANUAL = "DIALOG_RESULT_MSG_MANUAL";
    public static final boolean OLD_STYLE_DIALOG = false;
    private static final String TAG_MESSAGE = "TAG_MESSAGE";
    private static final String TAG_RESCUE_ACCEPT_PREFIX = "TAG_RESCUE_ACCEPT_PREFIX";
    private static final String TAG_RESCUE_CALL_PREFIX = "TAG_RESCUE_CALL_PREFIX";
    private static final String TAG_RESCUE_TALK = "TAG_RESCUE_TALK";
    private static final String KEY_TAG_SET = "KEY_TAG_SET";
    private static final String KEY_CURRENT_NOTIFICATION_ID = "KEY_CURRENT_NOTIFICATION_ID";
    private static final String KEY_NOTIFICATION_ID_HOLDER = "KEY_NOTIFICATION_ID_HOLDER";
    private static final String KEY_RESCUE_ECODE = "KEY_RESCUE_ECODE";
    private Rescue rescue;
    /**
     * Tags of the dialogs currently shown; a tag already here is never shown twice, and removing
     * the last one finishes the activity.
     */
    private Set<String> tagSet;
    /**
     * Counter that is 1 on a fresh start; each new dialog pre-increments it, so the first id
     * handed out is 2.
     */
    private int currentNotificationId;
    /**
     * Maps a tag to its notification id so types "3" and "4" reuse one id for repeat intents;
     * getInt gives 0 for a missing key, which the code reads as "no id yet".
     */
    private Bundle notificalionIdHolder = new Bundle();
    /**
     * Volatile because the polling thread from dialogThread reads it while onDestroy clears it on
     * the main thread.
     */
    private volatile boolean bRunning;
    /**
     * Id returned by Common.notifyDisp for a type "4" dialog, removed in onDestroy; stays 0 for
     * every other type.
     */
    private int talkingNotify = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int windowFlag;

        super.onCreate(savedInstanceState);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Cancels notification 999 on every creation, before any intent is handled.
        notificationManager.cancel(999);
        // Only a fresh start handles the launch intent; on recreation the state is read back
        // instead, so the same intent doesn't add a second dialog.
        if (savedInstanceState == null) {
            tagSet = new HashSet<>();
            currentNotificationId = 1;
            handleIntent(getIntent());
        } else {
            tagSet = new HashSet<>(savedInstanceState.getStringArrayList(KEY_TAG_SET));
            currentNotificationId = savedInstanceState.getInt(KEY_CURRENT_NOTIFICATION_ID);
            notificalionIdHolder = savedInstanceState.getBundle(KEY_NOTIFICATION_ID_HOLDER);
            // Only the eCode is saved, so the Rescue is reloaded from the database by that code.
            String rescueECode = savedInstanceState.getString(KEY_RESCUE_ECODE);
            if (rescueECode != null) {
                rescue = getMySosDb().getRescueCall(rescueECode);
            }
        }

        // From API 27 on, the activity methods take the place of the keyguard window flags, so
        // windowFlag starts at 0 there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
            windowFlag = 0;
        } else {
            windowFlag = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }

        // Types "0" to "3" only wake the screen and keep it on; "4" swaps in the talk-back layout
        // with a hidden back button, dims behind and posts a notification; any other type adds no
        // flags.
        switch (getIntent().getStringExtra(INTENT_KEY_TYPE)) {
            case "0":
            case "1":
            case "2":
            case "3":
                windowFlag |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                break;
            case "4":
                setContentView(R.layout.activity_talk_back);
                View view = findViewById(R.id.img_back);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                TextView titleView = (TextView) findViewById(R.id.title);

                if (titleView != null) {
                    titleView.setText(R.string.CallQuestion);
                }

                WindowManager.LayoutParams param = getWindow().getAttributes();
                param.dimAmount = 2.0f; // 半透明の場合は0.5f
                getWindow().setAttributes(param);
                windowFlag |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // The returned id is kept so onDestroy can delete this notification.
                talkingNotify = Common.notifyDisp(this, getIntent().getStringExtra(INTENT_KEY_MESSAGE), null, true, false);
                break;
        }
        // All flags chosen above are applied in a single call after the switch.
        getWindow().addFlags(windowFlag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityDspInf acivityObj = new ActivityDspInf();
        acivityObj.set(false);
    }

    @Override
    protected void onDestroy() {
        bRunning = false;

        // The "-1" written by dialogFinish counts as non-empty, so it is reset to "" here too.
        if (PreferenceUtil.getPushDialogActiveMessage(this).length() != 0) {
            PreferenceUtil.putPushDialogActiveMessage(this, "");
        }

        // Runs on every destroy; talkingNotify is still 0 unless a type "4" dialog was set up.
        Common.notifyDel(this, talkingNotify);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The push's "subtype" is its dialog's: BaseFragmentActivity would take it for a
        // notification's redirect and open My Karte, so it gets the intent without it.
        Intent withoutRedirect = new Intent(intent);
        withoutRedirect.removeExtra("subtype");
        super.onNewIntent(withoutRedirect);
        // handleIntent gets the original intent, so the fragment still receives "subtype" from it.
        handleIntent(intent);
    }

    /**
     * Picks an id and tag per type, then shows a fragment unless the tag is already in tagSet.
     * Example from a fresh start: type "1" gives id 2 and tag TAG_MESSAGE2; type "3" with ecode E
     * finds 0 in the holder, so it takes id 3 and stores it; a second "3" with E reuses id 3, its
     * tag is already in the set, and nothing new is shown.
     */
    private void handleIntent(Intent intent) {
        int id;
        String tag;

        String type = intent.getStringExtra(INTENT_KEY_TYPE);
        // Message types always get a fresh id and so a unique tag, so every message shows its own
        // dialog.
        if ("1".equals(type)
                || "0".equals(type)) {
            id = currentNotificationId + 1;
            currentNotificationId = id;
            tag = TAG_MESSAGE + currentNotificationId;
        } else if ("2".equals(type)
                || "8".equals(type)) {
            rescue = getMySosDb().getRescueCall(intent.getStringExtra(INTENT_KEY_ECODE));
            // With no stored rescue for the ecode, the activity finishes without showing anything.
            if (rescue == null) {
                finish();
                return;
            }
            rescue.manualcall = intent.getStringExtra(INTENT_KEY_MANUAL_CALL);

            // The call is marked as not accepted before its dialog appears.
            PreferenceUtil.setIsAccepted(this.getApplicationContext(),
                    intent.getStringExtra(INTENT_KEY_ECODE), false, false);

            id = ++currentNotificationId;

            // The tag includes the new id, so repeated calls for the same ecode each get their own
            // dialog.
            tag = TAG_RESCUE_CALL_PREFIX + intent.getStringExtra(INTENT_KEY_ECODE) + currentNotificationId;
            notificalionIdHolder.putInt(tag, id);

            // Only manual calls start the thread that watches the preference for "-1".
            if (rescue.manualcall.equals("1")) {
                dialogThread();
            }
        } else if ("3".equals(type)) {
            String ecode = intent.getStringExtra(INTENT_KEY_ECODE);
            tag = TAG_RESCUE_ACCEPT_PREFIX + ecode;
            id = notificalionIdHolder.getInt(tag);
            if (id == 0) {
                id = ++currentNotificationId;
                notificalionIdHolder.putInt(tag, id);
            }
        } else if ("4".equals(type)) {
            tag = TAG_RESCUE_TALK;
            id = notificalionIdHolder.getInt(TAG_RESCUE_TALK);
            if (id == 0) {
                id = ++currentNotificationId;
                notificalionIdHolder.putInt(TAG_RESCUE_TALK, id);
            }
        } else {
            // Any other type is handled like a message, with a fresh id and tag.
            id = ++currentNotificationId;
            tag = TAG_MESSAGE + id;
        }

        // An intent whose tag is already showing is ignored completely.
        if (!tagSet.contains(tag)) {
            tagSet.add(tag);
            boolean isTalking = intent.getBooleanExtra(INTENT_KEY_TALKING_STORE, false);

            if (isTalking) {
                if (rescue != null) {
                    // For a talking-store intent the rescue passed to the fragment gets a
                    // callCount of 1.
                    rescue.callCount = 1;
                }
            }
            boolean soundStop = intent.getBooleanExtra(INTENT_KEY_SOUND_STOP, false);

            if (intent.hasExtra(INTENT_KEY_LOCATION)) {
                // The location extra replaces the rescue's location before the fragment is built
                // from it.
                rescue.location = intent.getStringExtra(INTENT_KEY_LOCATION);
            }

            GcmDialogFragment fragment = GcmDialogFragment.getInstance(tag
                    , type
                    , intent.getStringExtra("subtype")
                    , intent.getStringExtra(INTENT_KEY_MESSAGE)
                    , intent.getStringExtra(INTENT_KEY_HTML)
                    , id
                    , intent.getLongExtra(INTENT_KEY_EMERGENCY_CALLID, 0)
                    , rescue);
            showDialogFragment(fragment, tag);
            fragment.setIsTalking(isTalking);
            fragment.setSoundStop(soundStop);
            fragment.setMsgId(intent.getLongExtra(INTENT_KEY_RECEIVE_LIST_MSG_ID, 0));

            // Only types "3" and "4" pass the ecode and the three room extras to the fragment.
            if (type.equals("4")
                    || type.equals("3"))
            {
                fragment.setNotificationData(intent.getStringExtra(INTENT_KEY_ECODE),
                        intent.getStringExtra("key_room_name"),
                        intent.getStringExtra("key_room_option"),
                        intent.getStringExtra("key_room_anon"));
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bundle has no Set type, so the tags are stored as an ArrayList and turned back into a
        // HashSet in onCreate.
        outState.putStringArrayList(KEY_TAG_SET, new ArrayList<>(tagSet));
        outState.putInt(KEY_CURRENT_NOTIFICATION_ID, currentNotificationId);
        outState.putBundle(KEY_NOTIFICATION_ID_HOLDER, notificalionIdHolder);
        if (rescue != null) {
            outState.putString(KEY_RESCUE_ECODE, rescue.eCode);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onFinishGcmDialog(String tag) {
        // Closing a dialog removes its tag; the activity finishes only when no dialog is left.
        tagSet.remove(tag);
        if (tagSet.isEmpty()) {
            dialogFinish();
        }
    }

    // Accepts the manual rescue call
    @Override
    public void onPositive(String tag) {

        // Only the manual-call tag triggers a request; other tags are ignored.
        switch (tag) {
            case DIALOG_RESULT_MSG_MANUAL:
                setManualAccepted("0");
                break;
        }
    }


    // Declines the manual rescue call
    @Override
    public void onNegative(String tag) {

        switch (tag) {
            case DIALOG_RESULT_MSG_MANUAL:
                setManualAccepted("1");
                break;
        }
    }

    /**
     * Sends denial ("0" accepts, "1" declines) through RescueAccept for the current rescue. If
     * CheckStatus passes, an accept marks the call accepted, logs tracking and opens
     * RescueCallActivity in history mode, and a decline removes the rescue from the database.
     * Every response, error or cancel then ends in dialogFinish.
     */
    void setManualAccepted(String denial) {
        WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiType, JSONObject jsonObj) {
                if (webApi.CheckStatus(jsonObj)) {
                    if (denial.equals("0")) {
                        PreferenceUtil.setIsAccepted(GcmDialogActivity.this, rescue.eCode, true, true);
                        Common.sendTrackingEvent(GcmDialogActivity.this, Constants.TRACKING_NAME.ACCEPTED_CAT_STR,
                                "", Constants.TRACKING_NAME.ACCEPTED_LAB_STR);
                        Intent intent = new Intent(getApplicationContext(), RescueCallActivity.class);
                        intent.putExtra(INTENT_KEY_ECODE, rescue.eCode);
                        intent.putExtra("INTENT_KEY_MODE", "INTENT_VALUE_MODE_HISTORY");
                        intent.putExtra("INTENT_VALUE_EMERGENCYCALLID", rescue.emergencycallid);
                        // NEW_TASK is needed because the start goes through the application
                        // context; CLEAR_TOP drops activities above an existing
                        // RescueCallActivity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        MySosApplication mySosApp = (MySosApplication) (getApplication());
                        mySosApp.getMySosDb().removeRescue(rescue.eCode);
                    }
                }
                dialogFinish();
            }

            @Override
            public void onError(WebAPI.WebAPIs apiType, ErrorResponse error) {
                dialogFinish();
            }

            @Override
            public void onCancel(JSONObject obj) {
                dialogFinish();
            }
        };
        // Needs rescue to be set, which types "2" and "8" or a restored eCode provide.
        webApi.RescueAccept(rescue.eCode, denial);

    }

    private void dialogFinish() {
        // "-1" is the value dialogThread polls for; onDestroy later resets it to "".
        PreferenceUtil.putPushDialogActiveMessage(this, "-1");
        finish();
    }

    /**
     * Starts a background loop that reads the active-message preference with no pause between
     * reads. It finishes the activity when the value is "-1", and stops when onDestroy clears
     * bRunning.
     */
    private void dialogThread() {
            bRunning = true;

            new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        while (bRunning) {
                            if(PreferenceUtil.getPushDialogActiveMessage(GcmDialogActivity.this).equals("-1"))
                            {
                                bRunning = false;
                                finish();
                            }
                        }
                    }catch(Exception e){
                        bRunning = false;
                        e.printStackTrace();
                    }
                }
            }).start();
        }
}
