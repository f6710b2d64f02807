/*
 * Runs one voice/video call screen on the SkyWay room API, driven by a server WebAPI and a
 * call-status number kept in PreferenceUtil. The call type extra decides whether an incoming call
 * is answered or an outgoing one is started; the server reply supplies the peer id and room name,
 * after which a peer is created and the room joined. Remote streams and the peerName/videoEnable
 * JSON each remote peer sends are merged per peer id, then shown in a main canvas and, in SFU
 * mode, in a RecyclerView list. The call status (0 to 3) decides what hanging up does, while
 * timeouts, a keep-alive and lifecycle callbacks end or tidy the call through callFinish and
 * endProcessing.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.MediaConnection;
import io.skyway.Peer.PeerError;
import io.skyway.Peer.RoomDataMessage;
import io.skyway.Peer.RoomOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.OnRecyclerListener;
import net.elrivex.mysos.adapter.SkyWayCallWindowAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.CallDialogActivity;
import net.elrivex.mysos.dialog.ListenerDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.SkyWayMediaHolder;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.receiver.HeadsetEventReceiver;
import net.elrivex.mysos.task.CountUpTimerTask;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.SoundUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets timer ticks, headset plug events and list clicks through its three interfaces; the peer,
 * room, local stream and send() it uses are not declared here and come from SkyWayBaseActivity.
 */
public class SkyWayCallActivity extends SkyWayBaseActivity
                                implements CountUpTimerTask.CountUpTimerTaskCallBack,
                                           HeadsetEventReceiver.Callback,
                                           OnRecyclerListener {

    /**
     * Values of roomAnon: "0" shows real names, and any other value makes non-admin names
     * anonymous in getPeerName and createPeerSendData.
     */
    public static final String ROOM_ANON_0 = "0"; // 非匿名
    public static final String ROOM_ANON_1 = "1"; // 匿名
    private static final boolean enableRoomAnon = false;
    /**
     * Name sent and shown in place of a real name when the room is anonymous.
     */
    public static final String ANONYMOUS = "匿名";
    /**
     * JSON keys read from the CallStart/CallStartUserId and CallResponse replies.
     */
    private final String TAG_ROOM_NAME = "room_name";
    private final String TAG_IN_CALL = "in_call";
    private final String TAG_PEER_ID = "peer_id";
    private final String TAG_ON_HOOK = "on_hook";
    /**
     * Keys of the JSON text each peer sends over the room data channel, built by
     * createPeerSendData and parsed by the room data listener.
     */
    private final String PEER_SEND_KEY_VIDEO_ENABLE = "videoEnable";
    private final String PEER_SEND_KEY_PEERNAME = "peerName";
    /**
     * Format for one quoted "key":"value" pair; the value must already be JSON-escaped before it
     * is put in.
     */
    private String PEER_SEND_DATA_FORMAT = "\"%s\":\"%s\"";
    private String SEPARATOR_COMMA = ",";
    /**
     * Id of the talking notification shown once a stream arrives; endProcessing deletes it and
     * then sets it to Integer.MIN_VALUE.
     */
    private int talkingNotify = 0;

    /**
     * True while a wired headset is plugged in; it keeps the video button from moving audio to the
     * loudspeaker.
     */
    private boolean isHeadset = false;
    /**
     * Set when the camera/microphone request is refused, so the next onResume shows the settings
     * dialog once.
     */
    private boolean mCameraRequired = false;

    /**
     * Static handle to the live instance so the static callRejection can reach it; endProcessing
     * sets it back to null.
     */
    private static SkyWayCallActivity self;
    /**
     * Static so the static getPeerName can read it; taken from the intent and forced to "1" when
     * an SOS-button call has an emergency code.
     */
    private static String roomAnon;
    /**
     * Static so callRejection can stop the ringing; created in setupSpeaker and released and
     * nulled in endProcessing.
     */
    private static SoundUtil soundUtil;
    private HeadsetEventReceiver headsetEventReceiver;
    /**
     * Chosen in startSkyWayCallActivity from the call type; it also decides whether remote streams
     * go into the list and whether join/leave notifications are shown.
     */
    public RoomOption.RoomModeEnum roomMode;
    // 共有するデータ.
    private String callType;
    /**
     * Room name from the intent or the CallStart reply; the keep-alive, cancel, decline and end
     * requests all use it.
     */
    private String roomName;
    private String roomOption;
    /**
     * Own SkyWay peer id, filled from the server reply before setupPeerEventListeners;
     * notificationGroupCall skips holders that carry this id.
     */
    private String peerId;
    private String emergencyCode;
    private long userId;
    /**
     * Each handler is non-null only while its timeout is pending; the matching stop method removes
     * the callback and nulls it so the start method can run again.
     */
    private Handler callTimerHandler;
    private Handler talkTimerHandler;
    private Handler streamTimerHandler;
    private CountUpTimerTask talkCountUpTimerTask;
    private WebAPI webApi;
    // ボタン連打防止の間隔.
    private static final long EXECUTABLE_INTERVAL = 4000;
    // In-Call TALKING
    public static final String IN_CALL_TALKING = "1";
    // API Response parameter
    private int onHook;
    /**
     * Equal to IN_CALL_TALKING when a talk is already going on in the room, in which case the user
     * is asked to join instead.
     */
    private String inCall;
    /**
     * Holder for the stream drawn in the large skyWayRemoteWindow canvas; createOwnerRemoteView
     * replaces it.
     */
    private SkyWayMediaHolder remoteMainViewInfo;
    private ConstraintLayout skyWayLocalWindow;
    private Canvas localWindowCanvas;
    private ImageView skyWayRemoteWindowHide;
    private RecyclerView remoteWindowRecyclerView;
    private SkyWayCallWindowAdapter remoteAdapter;
    private ImageView callButton;
    private ImageView microphoneButton;
    private ImageView speakerButton;
    private ImageView videoCallButton;
    private ImageView localWindowSwitch;
    private TextView messageTv;
    private String groupCode;
    /**
     * Current local-video visibility; onPause saves it in the local canvas tag and onResume reads
     * it back.
     */
    private boolean isLocalWindowCanvasVisible;
    /**
     * Per-peer holders waiting for both a stream and a name, keyed by peer id; each entry is
     * removed once it is moved into the list.
     */
    private Map<String, SkyWayMediaHolder> tempRemoteHolderMap;
    // Admin peerIds start with a_ or s_. Other peerIds are normal users.
    private static final String TAG = "SkyWayCallActivity";
    private static final String PRE_USER_TYPE_MYSOS_ADMIN = "a_";// Admin of MySOS
    private static final String PRE_USER_TYPE_SOSBTN_ADMIN = "s_";// Admin of sos-button
    /**
     * Period of the CallKeepAlive request while talking; the first request goes out with no delay.
     */
    public static long EXECUTABLE_INTERVAL_KEEP_ALIVE = 30 * 1000;// 30sec
    /**
     * Value of on_hook in a CallResponse reply that lets an answered call go on; any other value
     * finishes the screen.
     */
    private static final int HOOK_CALL = 0;
    public static long COUNTDOWN_CALLOUT = 60 * 1000; // 呼び出しタイムアウト(1分)
    /**
     * Started on room open only while the call status is 1, and cleared when the first stream
     * arrives.
     */
    public static long COUNTDOWN_STREAM = 10 * 1000; // ストリーム受信タイムアウト(10秒)
    public static long COUNTDOWN_TALKING = 60 * 60 * 1000; // 会話タイムアウト(60分)

    //------------WebAPI CallBack------------------//
    private WebAPI.ResponseListener callApisResponseListener = new WebAPI.ResponseListener() {
        // Handles each call API reply: a refused status opens the error dialog, otherwise the API
        // kind picks the next step, and a JSON read error finishes the screen.
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject jsonObject) {

            try {
                if (jsonObject == null) {
                    finish();
                }
                // CheckStatus decides from the reply body whether the server accepted the request;
                // on refusal the dialog activity reports it and nothing else changes.
                if (!webApi.CheckStatus(jsonObject)) {
                    startDialogActivity(self, jsonObject);
                    return;
                }
                // A confirmed cancel leaves the room through roomDisconnection.
                if (WebAPI.WebAPIs.CallCancel.equals(webAPIs)) {
                    roomDisconnection();
                } else if (WebAPI.WebAPIs.CallEnd.equals(webAPIs)) {
                    // After CallEnd the remote renderers are released and every room listener is
                    // cleared before finishing, so later room events reach no handler.
                    removeMediaViewAllRenderers();
                    setRoomOpenListener(null);
                    setRoomCloseListener(null);
                    setRoomStreamListener(null);
                    setRoomRemoveStreamListener(null);
                    setRoomPeerJoinListener(null);
                    setRoomPeerLeaveListener(null);
                    finish();
                } else if (WebAPI.WebAPIs.CallStart.equals(webAPIs)
                        || WebAPI.WebAPIs.CallStartUserId.equals(webAPIs)) {
                    // Start SOS-Group Call. Or Start Talk
                    PreferenceUtil.setSkyWayTalk(getApplicationContext(), true);
                    // Status 2 marks an outgoing call the server accepted; callFinish then
                    // withdraws it with CallCancel.
                    PreferenceUtil.setCallStatus(getApplicationContext(), 2);
                    // Get Response parameter
                    roomName = jsonObject.has(TAG_ROOM_NAME) ? jsonObject.getString(TAG_ROOM_NAME) : "";
                    inCall = jsonObject.has(TAG_IN_CALL) ? jsonObject.getString(TAG_IN_CALL) : "0";
                    // A talk is already on in the room: Join answers it with CallResponse, and Not
                    // join finishes the screen.
                    if (IN_CALL_TALKING.equals(inCall)) {
                        // Joined room call
                        final ListenerDialogFragment dialogFragment =
                                ListenerDialogFragment.getInstance(0, R.string.QuestionJoinGroupCall, R.string.Common_Join, R.string.Common_Notjoin);
                        dialogFragment.setCancelable(false);
                        dialogFragment.setOnNgListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        dialogFragment.setOnOkListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callResponseApi(roomName);
                            }
                        });
                        showDialogFragment(dialogFragment, "TAG_INFORMATION");
                    } else {
                        // Response peerId. EventListener Setting.
                        peerId = jsonObject.has(TAG_PEER_ID) ? jsonObject.getString(TAG_PEER_ID) : "";
                        setupPeerEventListeners();
                    }

                } else if (WebAPI.WebAPIs.CallResponse.equals(webAPIs)) {
                    // Start In-Call Talk
                    PreferenceUtil.setSkyWayTalk(getApplicationContext(), true);
                    // Status 1 marks an answered call with no remote stream yet; the stream
                    // timeout only runs in this state.
                    PreferenceUtil.setCallStatus(getApplicationContext(), 1);
                    // Get Response parameter
                    onHook = jsonObject.has(TAG_ON_HOOK) ? jsonObject.getInt(TAG_ON_HOOK) : 0;
                    peerId = jsonObject.has(TAG_PEER_ID) ? jsonObject.getString(TAG_PEER_ID) : "";

                    // A missing on_hook reads as 0 and so counts as HOOK_CALL.
                    if (HOOK_CALL == onHook) {
                        setupPeerEventListeners();// Response peerId. EventListener Setting.
                    } else {
                        finish();// On-hook
                    }
                } else if (WebAPI.WebAPIs.CallDecline.equals(webAPIs)) {
                    finish();
                } else if (WebAPI.WebAPIs.CallKeepAlive.equals(webAPIs)) {
                    // Do Nothing.
                } else {
                    // Any other API kind ends the screen.
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse errorResponse) {
            // Only a failed start shows an error dialog, using the "ERR00002" key when no error
            // body came back; every failure then goes through callFinish.
            if (WebAPI.WebAPIs.CallStart.equals(webAPIs)
                    || WebAPI.WebAPIs.CallStartUserId.equals(webAPIs)) {
                try {
                    startDialogActivity(self, (null == errorResponse) ? "ERR00002" : errorResponse);
                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }
            }
            // Failed start call.
            callFinish();
        }

        @Override
        public void onCancel(JSONObject response) {
            // Do Nothing.
        }
    };

    // ----------OnClickListener--------------------------------//
    private View.OnClickListener onClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        // Hang-up: the button stays disabled for EXECUTABLE_INTERVAL (4 seconds)
                        // so repeated taps in that time cannot send more hang-up requests.
                        case R.id.skyWayCallButton:
                            // Call button.
                            view.setEnabled(false);
                            callFinish();
                            // multiple click prohibition
                            final Handler callHandler = new Handler(Looper.myLooper());
                            callHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                }
                            }, EXECUTABLE_INTERVAL);
                            view.setOnClickListener(onClickListener);
                            break;
                        case R.id.skyWayMicrophoneButton:
                            // The microphone only toggles during a talk (status 3); earlier taps
                            // are ignored.
                            if (3 == PreferenceUtil.getCallStatus(getApplicationContext())) {
                                // Microphone button.
                                setMicrophoneButton(!microphoneButton.isSelected());
                            }
                            break;
                        case R.id.skyWaySpeakerButton:
                            // Speaker button.
                            setSpeakerButton(!speakerButton.isSelected());
                            break;
                        case R.id.skyWayVideoCallButton:
                            // VideoCall button.
                            if (null == localMediaStream) {
                                break;
                            }
                            // The button state is flipped first because the window, the camera
                            // switch, the holder flag and the sent videoEnable all read it
                            // afterwards.
                            setVideoButton(!videoCallButton.isSelected());
                            showVideoCallWindow(videoCallButton.isSelected());
                            showLocalWindowSwitch(videoCallButton.isSelected());
                            // Remote VideoEnable flg update.
                            if (null != remoteMainViewInfo) {
                                remoteMainViewInfo.setVideoEnable(videoCallButton.isSelected() ? "1" : "0");
                            }
                            send(roomMode, createPeerSendData()); // videoEnable send
                            // Without a wired headset, turning video on also moves audio to the
                            // loudspeaker; turning it off leaves the speaker as it is.
                            if (!isHeadset && videoCallButton.isSelected()) {
                                setSpeakerButton(videoCallButton.isSelected());
                            }
                            break;
                        case R.id.skyWayLocalWindowSwitch:
                            // Switch camera button.
                            if (null == localMediaStream) {
                                break;
                            }
                            // The camera switch is locked for EXECUTABLE_INTERVAL after each
                            // switch; the selected state only flips along with each switch.
                            view.setEnabled(false);
                            localMediaStream.switchCamera();
                            setLocalWindowSwitchButton(!localWindowSwitch.isSelected());
                            // multiple click prohibition
                            final Handler switchHandler = new Handler(Looper.myLooper());
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                }
                            }, EXECUTABLE_INTERVAL);
                            view.setOnClickListener(onClickListener);
                            break;
                    }
                }
            };

    // ------------------Activity method-----------------------//
    // ==========================================================
    // onCreate()
    // ==========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sky_way_call);
        // Notification Clear
        PreferenceUtil.removeAcceptedEcodes(getApplicationContext());
        // Clears any talking notification left from an earlier call, both by the stored id and by
        // this instance's field, which still holds 0 here.
        int talkingNotifyID = PreferenceUtil.getTalkingNotify(getApplicationContext());
        Common.notifyDel(getApplicationContext(), talkingNotifyID);
        PreferenceUtil.removeTalkingNotify(getApplicationContext());
        Common.notifyDel(getApplicationContext(), this.talkingNotify);
        PreferenceUtil.removeTalkingNotify(this);
        // Set CANCEL Event flg off
        PreferenceUtil.setHighSppedCancelFlag(getApplicationContext(), false);
        // Initial call status.
        PreferenceUtil.setCallStatus(getApplicationContext(), 0);
        // Get Intent parameter
        Bundle bundle = this.getIntent().getExtras();
        // Without extras callType stays null, so startSkyWayCallActivity matches no call type and
        // only the layout, ringing and call timer start.
        if (null != bundle) {
            this.callType = bundle.getString("key_call_type", "");
            this.emergencyCode = bundle.getString("key_emergency_code", "");
            this.userId = bundle.getLong("key_user_id", 0);
            this.roomName = bundle.getString("key_room_name", "");
            // The room option defaults to the MESH ordinal as text, and roomAnon defaults to "0"
            // so names are shown.
            this.roomOption = bundle.getString("key_room_option", String.valueOf(RoomOption.RoomModeEnum.MESH.ordinal()));
            roomAnon = bundle.getString("key_room_anon", "0");
            this.peerId = bundle.getString("key_peer_id", "");
            // For group call.
            this.groupCode = bundle.getString("key_group_code", "");
        }
        // self must be set before any path that can reach the static callRejection.
        self = this;
        // When permissions are missing they are requested here, and the call starts from
        // onRequestPermissionsResult instead.
        boolean isPermissionsGranted = checkPermission(0);
        if (isPermissionsGranted) {
            startSkyWayCallActivity();
        }
    }

    /**
     * カメラとマイクの権限をチェックし、無い場合は要求する.
     */
    private boolean checkPermission(int requestCode) {
        if ((checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            // The result comes back through onRequestPermissionsResult with the given request
            // code, which both callers pass as 0.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, requestCode);
            return false;
        }
    }

    /**
     * Builds the views, then branches on callType: "0" answers an incoming call, "1" starts an
     * SOS-button call, "2" calls one user; a branch that does not finish early ends by showing the
     * controls and ringing.
     */
    private void startSkyWayCallActivity() {
        setupSkyWayCallLayout();
        if ("0".equals(this.callType)) {
            // Incoming call. That is start peer talk, Media stream connection and data channel connection .
            roomMode = (TextUtils.isEmpty(roomOption) || !String.valueOf(RoomOption.RoomModeEnum.MESH.ordinal()).equals(roomOption)) ? RoomOption.RoomModeEnum.SFU : RoomOption.RoomModeEnum.MESH;
            callResponseApi(this.roomName);
            Common.sendTrackingEvent(this, Constants.TRACKING_NAME.TALK_INCOMING_CAT_STR, "", Constants.TRACKING_NAME.TALK_INCOMING_LAB_STR);
        } else if ("1".equals(this.callType)) {
            // SOS-BUTTONでのCall.
            roomMode = RoomOption.RoomModeEnum.SFU;
            messageTv.setTag(getString(R.string.Duringthecall));
            if (TextUtils.isEmpty(emergencyCode)) {
                PreferenceUtil.eCodeListClass eCodeList = PreferenceUtil.getAcceptedEcodes(getApplicationContext());
                // With no code passed in and no accepted codes stored there is nothing to call
                // about, so the screen ends with an error toast.
                if ((0 == eCodeList.eList.size()) && TextUtils.isEmpty(emergencyCode)) {
                    // No emergency code. That is finish.
                    Toast.makeText(getApplicationContext(), R.string.ERR60440, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // group call. That is get the newest talking code.
                long acceptTime = Long.MIN_VALUE;
                for (Map.Entry<String, PreferenceUtil.eCodeListInf> entry : eCodeList.eList.entrySet()) {
                    PreferenceUtil.eCodeListInf eCodeInf = entry.getValue();
                    if ((acceptTime <= eCodeInf.acceptTime) && (eCodeInf.acceptedFlg) && (!eCodeInf.rescueReqFlg)) {
                        emergencyCode = entry.getKey();
                        acceptTime = eCodeInf.acceptTime;
                    }
                }
            }
            // Having an emergency code makes the SOS-button call anonymous.
            if (!TextUtils.isEmpty(emergencyCode)) {
                roomAnon = "1";
            }
            // Start call.
            callStartApi(this.emergencyCode, this.groupCode);
            Common.sendTrackingEvent(this, Constants.TRACKING_NAME.TALK_OUTGOING_CAT_STR, "", Constants.TRACKING_NAME.TALK_OUTGOING_LAB_STR);
        } else if ("2".equals(this.callType)) {
            // TALK　CALL START
            if (userId <= 0L) {
                // No userId callOut failed. That is finish.
                Toast.makeText(getApplicationContext(), R.string.ERR60440, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            messageTv.setTag(getString(R.string.Duringthecall));
            roomMode = RoomOption.RoomModeEnum.MESH;
            callStartUserIdApi(userId);
            Common.sendTrackingEvent(this, Constants.TRACKING_NAME.TALK_OUTGOING_CAT_STR, "", Constants.TRACKING_NAME.TALK_OUTGOING_LAB_STR);
        }
        // Show Call window.
        showCallLayout();
    }

    /**
     * Status becomes 1 here whatever the answer, which lets onResume reach the branch that shows
     * the camera dialog after a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            PreferenceUtil.setCallStatus(getApplicationContext(), 1);
            // Both CAMERA and RECORD_AUDIO must be granted, read in the order they were requested.
            if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED) ||
                    (grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                mCameraRequired = true;
            } else {
                startSkyWayCallActivity();
            }
        }
    }

    /**
     * Positive opens the app settings, negative declines the call through callRejection; the
     * dialog cannot be cancelled otherwise.
     */
    private void showCameraRequiredDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.SettingTitle_Camera));
        dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, which) -> this.openSettings());
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), (dialog, which) -> callRejection());
        dialogData.setCanceled(false);
        MySOSDialogFragment mySOSDialogFragment = MySOSDialogFragment.newInstance(dialogData);
        mySOSDialogFragment.setCancelable(false);
        mySOSDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return with FOR_APPLICATION_SETTING, permissions are checked again. The call starts if
        // they are now granted; otherwise they are requested again.
        if (requestCode == FOR_APPLICATION_SETTING) {
            if (checkPermission(0)) {
                startSkyWayCallActivity();
            }
        }
    }

    /**
     * Sets the arrows from whether the list can scroll: both hidden when empty or not scrollable,
     * only up at the bottom, only down at the top, both in between.
     */
    private void switchArrowButton(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() <= 0) {
            switchArrowUpImageView(false);
            switchArrowDownImageView(false);
            return;
        } else if (!recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1)) {
            switchArrowUpImageView(false);
            switchArrowDownImageView(false);
        } else {
            switchArrowUpImageView(true);
            switchArrowDownImageView(true);
        }
        // 下にスクロールできない際は、上方向のボタンのみオンに
        if (!recyclerView.canScrollVertically(1)
                && recyclerView.canScrollVertically(-1)) {
            switchArrowDownImageView(false);
            switchArrowUpImageView(true);
        }

        // 上にスクロールできない際は、下方向のボタンのみオンに
        if (!recyclerView.canScrollVertically(-1)
                && recyclerView.canScrollVertically(1)) {
            switchArrowUpImageView(false);
            switchArrowDownImageView(true);
        }
    }

    /**
     * bringToFront keeps the arrow drawn above the list items.
     */
    private void switchArrowUpImageView(boolean isCheck) {
        ImageView arrowUp = findViewById(R.id.arrowUp);
        arrowUp.setVisibility(isCheck ? View.VISIBLE : View.INVISIBLE);
        arrowUp.bringToFront();
    }

    private void switchArrowDownImageView(boolean isCheck) {
        ImageView arrowDown = findViewById(R.id.arrowDown);
        arrowDown.setVisibility(isCheck ? View.VISIBLE : View.INVISIBLE);
        arrowDown.bringToFront();
    }

    // Parts setting method ----------------------------------------------------------------------------------
    private void showCallLayout() {
        // 音声処理の設定値. ヘッドセット接続状態の判定.
        registerReceiver();
        // setupSpeaker must come before the button setters, which do nothing while soundUtil is
        // null.
        setupSpeaker();
        // Call window setting.
        setMicrophoneButton(true);
        // All three controls start selected: microphone live, loudspeaker on, video button on.
        setVideoButton(true);
        setSpeakerButton(true);
    }

    /**
     * Runs when the first stream arrives: the message tag becomes the talking label, local video
     * follows the video button, and the elapsed-time counter starts.
     */
    private void showInComingLayout() {
        messageTv.setTag(getString(R.string.talking));
        showVideoCallWindow(videoCallButton.isSelected());
        startTalkCountUpTimer();
    }

    /**
     * Binds views and listeners and starts the call timer, so a call with no stream ends through
     * callFinish after COUNTDOWN_CALLOUT (60 seconds).
     */
    private void setupSkyWayCallLayout() {
        // Local window setting.
        skyWayLocalWindow = findViewById(R.id.skyWayLocalWindow);
        localWindowCanvas = skyWayLocalWindow.findViewById(R.id.skyWayCallWindow);
        FrameLayout rootLayout = skyWayLocalWindow.findViewById(R.id.skyWayCallWindowRoot);
        SkyWayCallActivity.screenSizeAdjustment(this, rootLayout);
        skyWayRemoteWindowHide = findViewById(R.id.skyWayRemoteWindowHide);

        // The remote list starts empty; holders are only added by insertToRecyclerView.
        remoteWindowRecyclerView = findViewById(R.id.skyWayRemoteWindowList);
        remoteWindowRecyclerView.setLayoutManager(new LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false));
        remoteAdapter = new SkyWayCallWindowAdapter(this, new ArrayList<SkyWayMediaHolder>(), this); // インスタンス作成.
        remoteWindowRecyclerView.swapAdapter(remoteAdapter, true); // 設定.
        remoteWindowRecyclerView.setHasFixedSize(true); // 場合によっては有効にすると描画速度が上がる.
        remoteWindowRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 128); // 再利用の量を変更.
        DefaultItemAnimator animator = (DefaultItemAnimator) remoteWindowRecyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false); // 表示/非表示時のアニメーションを無効にする設定.
        // add items separator
        DividerItemDecoration divider = new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_transparent));
        remoteWindowRecyclerView.addItemDecoration(divider);
        // Re-evaluates the arrows on every scroll.
        remoteWindowRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                switchArrowButton(recyclerView);
            }
        });
        // Local video starts hidden until showInComingLayout runs.
        showVideoCallWindow(false);

        // Call button.
        callButton = findViewById(R.id.skyWayCallButton);
        // The call button starts unselected and greyed unless a room name is already known; the
        // room open listener enables it.
        setCallButton(false);
        callButton.setOnClickListener(onClickListener);
        setColorFilteredImageView(callButton, !TextUtils.isEmpty(roomName));
        // Microphone button.
        microphoneButton = findViewById(R.id.skyWayMicrophoneButton);
        microphoneButton.setOnClickListener(onClickListener);
        // Speaker button.
        speakerButton = findViewById(R.id.skyWaySpeakerButton);
        speakerButton.setOnClickListener(onClickListener);
        // VideoCall button.
        videoCallButton = findViewById(R.id.skyWayVideoCallButton);
        videoCallButton.setOnClickListener(onClickListener);
        // Switch camera button.
        localWindowSwitch = findViewById(R.id.skyWayLocalWindowSwitch);
        setLocalWindowSwitchButton(false);
        localWindowSwitch.setOnClickListener(onClickListener);
        messageTv = findViewById(R.id.skyWayMessageTv);
        messageTv.setText(getString(R.string.Duringthecall)); // 情報を表示.
        // Start calling timer!!
        startCallTimer();
    }

    /**
     * Does nothing before setupSkyWayCallLayout binds the views; while video is hidden, the
     * skyWayRemoteWindowHide view is shown instead.
     */
    private void showVideoCallWindow(boolean isVisibility) {
        if (null != skyWayLocalWindow) {
            isLocalWindowCanvasVisible = isVisibility;
            updateVideoTrack(isLocalWindowCanvasVisible);
            skyWayRemoteWindowHide.setVisibility(isLocalWindowCanvasVisible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void showLocalWindowSwitch(boolean isVisibility) {
        if (null != localWindowSwitch) {
            localWindowSwitch.setVisibility(isVisibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setCallButton(boolean isSelected) {
        if (callButton != null) {
            callButton.setSelected(isSelected);
        }
    }

    /**
     * Selected means the microphone is live; unselected mutes it.
     */
    private void setMicrophoneButton(boolean isSelected) {
        if (microphoneButton != null && soundUtil != null) {
            microphoneButton.setSelected(isSelected);
            soundUtil.setMicrophoneMute(!isSelected);
        }
    }

    /**
     * Selected means loudspeaker; unselected routes audio to the earpiece.
     */
    private void setSpeakerButton(boolean isSelected) {
        if (speakerButton != null && soundUtil != null) {
            speakerButton.setSelected(isSelected);
            soundUtil.earpieceOnStatic(!isSelected);
        }
    }

    private void setVideoButton(boolean isSelected) {
        if (videoCallButton != null) {
            videoCallButton.setSelected(isSelected);
        }
    }

    private void setLocalWindowSwitchButton(boolean isSelected) {
        if (localWindowSwitch != null) {
            localWindowSwitch.setSelected(isSelected);
        }
    }

    /**
     * A true flag enables the button; false tints it with a DST_IN colour filter and disables it.
     */
    private void setColorFilteredImageView(ImageView imageView, boolean isFlg) {
        if (isFlg) {
            imageView.clearColorFilter();
            imageView.setOnClickListener(onClickListener);
            imageView.setEnabled(true);
        } else {
            int color = 0xCCFF00FF;
            imageView.setColorFilter(color, PorterDuff.Mode.DST_IN);
            imageView.setEnabled(false);
        }
    }

    // CallFinish method -----------------------------------------------------------------------------------
    private void callFinish() {
        // Hang-up by call status: 0 finishes; 1 declines an incoming call and finishes other
        // types; 2 withdraws an outgoing call through CallCancel, whose reply leaves the room; 3
        // leaves the room and finishes; any other value finishes.
        int callStatus = PreferenceUtil.getCallStatus(getApplicationContext());
        switch (callStatus) {
            case 0:
                finish();
                break;
            case 1:
                if ("0".equals(this.callType)) {
                    callRejection();
                } else {
                    finish();
                }
                break;
            case 2:
                if ("1".equals(this.callType) ||
                        "2".equals(this.callType)) {
                    callCancelApi(this.roomName);
                } else {
                    finish();
                }
                break;
            case 3:
                roomDisconnection();
                finish();
                break;
            default:
                finish();
        }
    }

    /**
     * In SFU mode the call goes on while any remote holder remains in the list; in MESH mode, or
     * once the list is empty, the room is left.
     */
    private void skyWayCallFinish() {
        if (RoomOption.RoomModeEnum.SFU.equals(roomMode) &&
                (null != remoteAdapter.remoteInfoSet) &&
                (remoteAdapter.remoteInfoSet.size() > 0)) {
            // do nothing.
        } else {
            roomDisconnection();
        }
    }

    // HeadsetEvent-----------------------------------------------------------------------------------
    @Override
    public void headsetEventDidEnd(boolean isConnected) {
        // Plugging a headset in moves audio off the loudspeaker; unplugging changes nothing.
        isHeadset = isConnected;
        // Speaker: Wired headset off.
        if (isConnected) {
            setSpeakerButton(false);
        }
    }

    // Sound setting-----------------------------------------------------------------------------------
    /**
     * Wired headset.
     */
    private void registerReceiver() {
        // headset Broadcast register
        headsetEventReceiver = new HeadsetEventReceiver(this);
        // ACTION_HEADSET_PLUG reports wired headset changes; the receiver is unregistered in
        // endProcessing.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetEventReceiver, filter);
    }

    private void setupSpeaker() {
        // Plays the ringing sound in a loop until the first stream stops it or the call is
        // declined or released.
        soundUtil = new SoundUtil(getApplicationContext());
        // ※is not using vibrator mp3.
        soundUtil.setvibratorSwitch(false);
        // ※is using earpieceOn mp3.
        soundUtil.setEarpieceSw(true);
        soundUtil.setLoopMode(true);
        soundUtil.playSound("sound/call_internal28.mp3", 70000);
    }

    // ==========================================================
    // 着信の拒否 (incoming)
    // ==========================================================
    public static boolean callRejection() {
        // Returns false, doing nothing, when no instance is live or it is already finishing;
        // otherwise stops and releases the sound, sends CallDecline, whose reply finishes the
        // screen, and resets the stored status.
        if ((null != self) && (!self.isFinishing())) {
            if (null != soundUtil) {
                soundUtil.stopSound(true);
                soundUtil.deleteSoundUtil();
            }
            self.callDecline(self.roomName);
            PreferenceUtil.setCallStatus(self.getApplicationContext(), 0);
            PreferenceUtil.setSkyWayTalk(self, false);
            return true;
        }
        return false;
    }

    // WebAPI cal method------------------------------------------------------------------

    /**
     * CallStart() API execution.
     */
    private void callStartApi(String emergencyCode, String groupCode) {
        // Every call request goes through getWebApi, so all replies reach
        // callApisResponseListener.
        getWebApi().CallStart(emergencyCode, groupCode, false);
    }

    /**
     * CallStartUserId() API execution.
     */
    private void callStartUserIdApi(long userId) {
        getWebApi().CallStartUserId(userId, false);
    }

    /**
     * CallCancel() API execution.
     */
    private void callCancelApi(String roomName) {
        getWebApi().CallCancel(roomName, false);
    }

    /**
     * CallResponse() API execution.
     */
    private void callResponseApi(String roomName) {
        getWebApi().CallResponse(roomName, false);
    }

    /**
     * CallEnd() API execution.
     */
    private void callEndApi(String roomName) {
        getWebApi().CallEnd(roomName, false);
    }

    /**
     * CallDecline() API execution.
     */
    private void callDecline(String roomId) {
        getWebApi().CallDecline(roomId, false);
    }

    /**
     * CallKeepAlive() API execution.
     */
    private void callKeepAlive(String roomId) {
        getWebApi().CallKeepAlive(roomId, false);
    }

    /**
     * WebAPI Reuse method. Initialized and CallBack set.
     */
    private WebAPI getWebApi() {
        // Created once per instance and reused; setEndActivity hands this screen to WebAPI.
        if (null == webApi) {
            this.webApi = new WebAPI(this);
            this.webApi.setEndActivity(this);
            this.webApi.responseListener = callApisResponseListener;
        }
        return this.webApi;
    }

    /**
     * バックグラウンド遷移時の強制切断.
     */
    private void finishCheck() {
        // returnCode is 1 below API 16 and 0 otherwise, so the call is forced to end when the
        // high-speed cancel flag is set, or on every pause on those old versions.
        int returnCode = Build.VERSION.SDK_INT < 16 ? 1 : 0;
        if ((PreferenceUtil.getHighSppedCancelFlag(getApplicationContext()) ? 1 : returnCode) != 0) {
            // Skipped while already finishing, so a pause caused by finish() does not end the call
            // again or show the toast.
            if (!this.isFinishing()) {
                callFinish();// バックグランドに回った場合の強制終了.
                Toast.makeText(getApplicationContext(), R.string.Communicationhasbeencut, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * initPeer must run first; then OPEN attaches the local stream to the local canvas with video
     * off and joins the room, CLOSE finishes, and ERROR leaves the room and finishes.
     */
    private void setupPeerEventListeners() {
        initPeer(peerId);

        setPeerOpenListener(object -> {
            Log.d(TAG, "Peer.PeerEventEnum.OPEN");
            setMediaStream(SkyWayCallActivity.this, localWindowCanvas);
            updateVideoTrack(false);

            // SkyWay room mode.
            joinRoom();
        });

        // Receiving a call.
        setPeerCallListener(object -> {
            Log.d(TAG, "Peer.PeerEventEnum.CALL");
            // Direct peer calls are not answered; media only comes through the room.
            if (!(object instanceof MediaConnection)) {
                return;
            }
            // Do nothing.
        });

        setPeerCloseListener(object -> {
            Log.d(TAG, "Peer.PeerEventEnum.CLOSE");
            finish();
        });

        setPeerErrorListener(object -> {
            PeerError peerError = (PeerError) object;
            if (null != peerError) {
                Log.d(TAG, "Peer.PeerEventEnum.ERROR:" + peerError.getMessage());
            }
            roomDisconnection();
            finish();
        });
    }

    private void joinRoom() {
        // Joining needs a peer, a peer id and a room name; without them it only logs, and the call
        // timer later ends the call.
        if (null == peer || TextUtils.isEmpty(peerId)) {
            Log.d(TAG, "Your PeerID is null or invalid.");
            return;
        }
        if (TextUtils.isEmpty(roomName)) {
            Log.d(TAG, "You should input room name.");
            return;
        }
        RoomOption option = new RoomOption();
        option.mode = roomMode;
        option.stream = localMediaStream;
        // The local stream is offered to the room on join; remote streams arrive through the
        // STREAM event.
        room = peer.joinRoom(roomName, option);

        // success Call Connection.
        setRoomOpenListener(object -> {
            // A non-String payload is ignored; otherwise the call button is enabled and, for an
            // answered call, the stream timeout starts.
            Log.d(TAG, "Room.RoomEventEnum.OPEN");
            if (!(object instanceof String)) {
                return;
            }
            String roomName = (String) object;
            setColorFilteredImageView(callButton, !TextUtils.isEmpty(roomName));
            startStreamTimer();
        });
        // room close.
        setRoomCloseListener(object -> {
            Log.d(TAG, "Room.RoomEventEnum.CLOSE");
            // CallEnd is sent only when the status is 2 or 3; finish() runs here either way.
            int callStatus = PreferenceUtil.getCallStatus(getApplicationContext());
            if ((3 == callStatus) ||
                    (2 == callStatus)) {
                // Call end api Execution
                callEndApi(((String) object));
            }
            // Finish.
            finish();
        });
        // receive media stream.
        setRoomStreamListener(object -> {
            // The first stream goes into the main canvas; in SFU mode every stream is also held
            // until its peer's name arrives, while in MESH mode it is only shown in the main
            // canvas.
            Log.d(TAG, "Room.RoomEventEnum.STREAM");
            if (!(object instanceof MediaStream)) {
                return;
            }
            // A stream cancels the 10-second stream timeout.
            stopStreamTimer();
            MediaStream stream = (MediaStream) object;
            if (null == remoteMainViewInfo) {
                createOwnerRemoteView(stream, "");
            }
            if (RoomOption.RoomModeEnum.SFU.equals(roomMode)) {
                // Temporarily save the retrieved stream in sfu mode → add to the list next.
                SkyWayMediaHolder remoteMediaInfo = new SkyWayMediaHolder();
                remoteMediaInfo.setPeerId(stream.getPeerId());
                remoteMediaInfo.setStream(stream);
                saveRemoteMediaDataTemp(remoteMediaInfo);
            }
            // Notifications are deleted at the start of the call(for In-call)
            int talkNotifyId = PreferenceUtil.getTalkingNotify(getApplicationContext());
            if (0 != talkNotifyId) {
                Common.notifyDel(getApplicationContext(), talkNotifyId);
                PreferenceUtil.removeTalkingNotify(SkyWayCallActivity.this);
            }
            // Notifications are sent when communication is secured.
            talkingNotify = Common.notifyDisp(getApplicationContext(), R.string.talking, SkyWayCallActivity.class, false, false);
            PreferenceUtil.setTalkingNotify(getApplicationContext(), talkingNotify);

            // Talking status. Stop call timer.
            PreferenceUtil.setCallStatus(getApplicationContext(), 3);
            if (null != SkyWayCallActivity.soundUtil) {
                SkyWayCallActivity.soundUtil.stopSound(false);
            }
            stopCallTimer();
            startTalkTimer();
            startKeepAliveTimer();

            //  call window show.
            showInComingLayout();

            // Sends this side's name and video state to the room.
            send(roomMode, createPeerSendData()); // videoEnable send
        });

        // Any removed stream checks whether the call should end.
        setRoomRemoveStreamListener(object -> {
            Log.d(TAG, "Room.RoomEventEnum.REMOVE_STREAM");
            if (!(object instanceof MediaStream)) {
                return;
            }
            // 通話が全員切れ次第強制終了
            skyWayCallFinish();
        });

        // Received the first send.
        setRoomPeerJoinListener(object -> {
            // Each joining peer triggers a resend so it learns this side's name and video state.
            Log.d(TAG, "Room.RoomEventEnum.PEER_JOIN");
            if (!(object instanceof String)) {
                return;
            }
            send(roomMode, createPeerSendData());
        });
        // 相手が切れた時の処理
        setRoomPeerLeaveListener(object -> {
            Log.d(TAG, "Room.RoomEventEnum.PEER_LEAVE");
            if (!(object instanceof String)) {
                return;
            }
            // Releases the leaving peer's renderer and list entry before checking whether anyone
            // remains.
            removeMediaView((String) object);
            // 通話が全員切れ次第強制終了
            skyWayCallFinish();
        });

        // Receives peerName and videoEnable as JSON.
        setRoomDataListener(object -> {
            // Expects JSON text with peerName and videoEnable; messages with no sender or no
            // peerName are dropped, and a missing videoEnable throws JSONException, which is only
            // printed.
            Log.d(TAG, "Room.RoomEventEnum.DATA");
            if (!(object instanceof RoomDataMessage)) {
                return;
            }
            RoomDataMessage message = (RoomDataMessage) object;

            String src = message.src;
            if (TextUtils.isEmpty(src)) {
                return;
            }
            try {
                JSONObject receiveSendData = new JSONObject((String) message.data);
                if (!receiveSendData.has(PEER_SEND_KEY_PEERNAME)) {
                    return;
                }
                // 匿名対応
                String peerName = SkyWayCallActivity.getPeerName(src, receiveSendData.getString(PEER_SEND_KEY_PEERNAME));
                // A peer still waiting in the temporary map gets its name merged, a peer already
                // listed is updated in place, and an unknown peer gets a new temporary holder that
                // waits for its stream.
                if (null != tempRemoteHolderMap && 0 < tempRemoteHolderMap.size() && tempRemoteHolderMap.containsKey(src)) {
                    SkyWayMediaHolder tempHolder = tempRemoteHolderMap.get(src);
                    tempHolder.setPeerId(src);
                    tempHolder.setPeerName(peerName);
                    tempHolder.setVideoEnable(receiveSendData.getString(PEER_SEND_KEY_VIDEO_ENABLE));
                    saveRemoteMediaDataTemp(tempHolder);
                } else {
                    boolean isVideoEnableUpdate = false;
                    if ((null != remoteAdapter) && (null != remoteAdapter.remoteInfoSet) && (0 < remoteAdapter.remoteInfoSet.size())) {
                        for (SkyWayMediaHolder holder : remoteAdapter.remoteInfoSet) {
                            if (src.equals(holder.getPeerId())) {
                                holder.setPeerName(peerName);
                                holder.setVideoEnable(receiveSendData.getString(PEER_SEND_KEY_VIDEO_ENABLE));
                                updateToRecyclerView(holder);
                                isVideoEnableUpdate = true;
                                break;
                            }
                        }
                    }
                    if (!isVideoEnableUpdate) {
                        SkyWayMediaHolder holder = new SkyWayMediaHolder();
                        holder.setPeerId(src);
                        holder.setPeerName(peerName);
                        holder.setVideoEnable(receiveSendData.getString(PEER_SEND_KEY_VIDEO_ENABLE));
                        saveRemoteMediaDataTemp(holder);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        });
    }

    // Timer---------------------------------------------------------------------------------------
    private void startCallTimer() {
        // Started once from setupSkyWayCallLayout; stopped when the first stream arrives.
        if (null == this.callTimerHandler) {
            this.callTimerHandler = new Handler(Looper.getMainLooper());
            this.callTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callFinish();
                }
            }, COUNTDOWN_CALLOUT);
        }
    }

    private void stopCallTimer() {
        if (null != this.callTimerHandler) {
            // removeCallbacksAndMessages(null) drops the pending timeout so it never fires.
            this.callTimerHandler.removeCallbacksAndMessages(null);
            this.callTimerHandler = null;
        }
    }

    private void startTalkTimer() {
        if (null == this.talkTimerHandler) {
            this.talkTimerHandler = new Handler(Looper.getMainLooper());
            this.talkTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callFinish();
                }
            }, COUNTDOWN_TALKING);
        }
    }

    private void stopTalkTimer() {
        if (null != this.talkTimerHandler) {
            this.talkTimerHandler.removeCallbacksAndMessages(null);
            this.talkTimerHandler = null;
        }
    }

    private void startStreamTimer() {
        // Only an answered call (status 1) waits for a stream; outgoing calls rely on the call
        // timer instead.
        if (1 == PreferenceUtil.getCallStatus(getApplicationContext())) {
            if (null == this.streamTimerHandler) {
                this.streamTimerHandler = new Handler(Looper.getMainLooper());
                this.streamTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callFinish();
                    }
                }, COUNTDOWN_STREAM);
            }
        }
    }

    private void stopStreamTimer() {
        if (null != this.streamTimerHandler) {
            this.streamTimerHandler.removeCallbacksAndMessages(null);
            this.streamTimerHandler = null;
        }
    }

    // Timer Task
    private Timer keepAliveTimer;

    private void startKeepAliveTimer() {
        if (null == this.keepAliveTimer) {
            // java.util.Timer runs the task on its own background thread, so callKeepAlive is
            // called off the main thread.
            this.keepAliveTimer = new Timer();
            this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            if (!TextUtils.isEmpty(roomName)) {
                                                                callKeepAlive(roomName);
                                                            }
                                                        }
                                                    },
                    0,
                    EXECUTABLE_INTERVAL_KEEP_ALIVE);
        }
    }

    private void stopKeepAliveTimer() {
        if (null != this.keepAliveTimer) {
            // cancel() stops the timer thread for good, so a fresh Timer is made on the next
            // start.
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }
    }

    //------------Timer Task---------------------------------------------------------------
    private void startTalkCountUpTimer() {
        // CountUpTimerTask reports progress through countUpDidEnd; onRestart calls restart() on
        // it.
        if (null == this.talkCountUpTimerTask) {
            this.talkCountUpTimerTask = new CountUpTimerTask(this);
            this.talkCountUpTimerTask.start();
        }
    }

    private void stopTalkCountUpTimer() {
        if (null != this.talkCountUpTimerTask) {
            this.talkCountUpTimerTask.stop();
            this.talkCountUpTimerTask = null;
        }
    }

    /**
     * TalkCountUpTimerTask callBack method.
     *
     * @param progressTime elapsed time, shown as mm:ss
     */
    @Override
    public void countUpDidEnd(long progressTime) {
        // Shows the message tag followed by the elapsed time; the UTC zone keeps any local offset
        // out. Example: 125000 ms gives "02:05"; as only minutes and seconds are printed, 3725000
        // ms also gives "02:05".
        if (null != messageTv) {
            // 通話時間を表示する.
            String tagMessage = String.valueOf(messageTv.getTag());
            SimpleDateFormat elapsedFormat = new SimpleDateFormat("mm:ss");
            elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            messageTv.setText(String.format("%s%s", tagMessage, elapsedFormat.format(progressTime)));
        }
    }

    /**
     * Detaches the old stream's renderer from the main canvas first, so the canvas is fed by one
     * stream only, then builds a new holder with the given stream and name and attaches the
     * renderer.
     */
    private void createOwnerRemoteView(MediaStream stream, String peerName) {
        if (null != remoteMainViewInfo && null != remoteMainViewInfo.getCanvas()) {
            if (null != remoteMainViewInfo.getStream()) {
                remoteMainViewInfo.getStream().removeVideoRenderer(remoteMainViewInfo.getCanvas(), 0);
            }
        }
        remoteMainViewInfo = new SkyWayMediaHolder();
        remoteMainViewInfo.setPeerId(stream.getPeerId());
        remoteMainViewInfo.setPeerName(peerName);
        remoteMainViewInfo.setStream(stream);
        Canvas canvas = (Canvas) findViewById(R.id.skyWayRemoteWindow);
        remoteMainViewInfo.setCanvas(canvas);
        remoteMainViewInfo.getStream().addVideoRenderer(remoteMainViewInfo.getCanvas(), 0);
        remoteMainViewInfo.getCanvas().setZOrderMediaOverlay(false);
        remoteMainViewInfo.getCanvas().requestLayout();
        remoteMainViewInfo.getCanvas().invalidate();
    }

    /**
     * Builds {"peerName":"…","videoEnable":"1"}: videoEnable is "1" when the video button is
     * selected, and the name is last and first name from preferences when roomAnon is "0",
     * ANONYMOUS otherwise.
     */
    private String createPeerSendData() {
        // ※データは {"peerName":"...","videoEnable":"1"} の形式
        String videoEnable = videoCallButton.isSelected() ? "1" : "0";
        String peerName;
        if ("0".equals(roomAnon)) {
            String familyName = PreferenceUtil.getLastName(this);
            String firstName = PreferenceUtil.getFirstName(this);
            peerName = String.format("%s %s", familyName, firstName);
        } else {
            peerName = ANONYMOUS;
        }
        // Escape the name so that it can not break the JSON.
        String quotedPeerName = JSONObject.quote(peerName);
        peerName = quotedPeerName.substring(1, quotedPeerName.length() - 1);
        String peerNameString = String.format(PEER_SEND_DATA_FORMAT, PEER_SEND_KEY_PEERNAME, peerName);
        String videoEnableString = String.format(PEER_SEND_DATA_FORMAT, PEER_SEND_KEY_VIDEO_ENABLE, videoEnable);
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        buffer.append(peerNameString).append(SEPARATOR_COMMA).append(videoEnableString);
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * リモートWindow(group call) Remove Video Window..
     *
     * @param peerId peerId of the remote user who left
     */
    public void removeMediaView(String peerId) {
        // Finds the leaving peer's holder; when it has a stream, the renderer is removed and the
        // stream closed, then the holder is dropped from the list and, in SFU mode, a leave
        // notification is shown.
        if ((null == this.remoteAdapter) || (null == this.remoteAdapter.remoteInfoSet) || 0 == this.remoteAdapter.remoteInfoSet.size()) {
            return;
        }
        for (SkyWayMediaHolder remoteMediaInfo : this.remoteAdapter.remoteInfoSet) {
            if ((null == remoteMediaInfo) || (!remoteMediaInfo.getPeerId().equals(peerId))) {
                continue;
            }
            if (null == remoteMediaInfo.getStream()) {
                break;
            }
            removeMediaViewRenderer(remoteMediaInfo);
            // removeMediaViewRenderer nulls the canvas when one was attached, and the deletion
            // requires a null canvas.
            if ((null != remoteMediaInfo) && (null == remoteMediaInfo.getCanvas()) && (-1 != this.remoteAdapter.indexOf(remoteMediaInfo))) {
                deleteFromRecyclerView(remoteMediaInfo);
                notificationGroupCall(R.string.GotoutGroupCall, remoteMediaInfo);
            }
            break;
        }

    }

    /**
     * Notifications only appear in SFU mode and never for this side's own peer id;
     * setNotification(true) lets insertToRecyclerView skip announcing the same holder again.
     */
    private void notificationGroupCall(int resId, SkyWayMediaHolder holder) {
        if (!RoomOption.RoomModeEnum.SFU.equals(roomMode)) {
            return;
        }
        if ((null != holder) && (!peerId.equals(holder.getPeerId()))) {
            String messageFormat = String.format(getString(resId), holder.getPeerName());
            Common.notifyDisp(SkyWayCallActivity.this, messageFormat, null, true, true,
                    getString(R.string.notification_call_channel_id), true);
            holder.setNotification(true);
        }
    }

    /**
     * リモートWindow(group call) Remove All Video Windows.
     */
    public void removeMediaViewAllRenderers() {
        // Detaches and closes every listed stream, then empties the list without notifying the
        // adapter.
        if ((null == this.remoteAdapter) || (null == this.remoteAdapter.remoteInfoSet) || 0 == this.remoteAdapter.remoteInfoSet.size()) {
            return;
        }
        for (SkyWayMediaHolder remoteMediaInfo : this.remoteAdapter.remoteInfoSet) {
            removeMediaViewRenderer(remoteMediaInfo);
        }
        this.remoteAdapter.remoteInfoSet.clear();
    }

    /**
     * remove Renderer.
     */
    private void removeMediaViewRenderer(SkyWayMediaHolder remoteMediaInfo) {
        // The renderer is removed and the canvas nulled before the stream is closed.
        if (null == remoteMediaInfo) {
            return;
        }
        if (null != remoteMediaInfo.getCanvas() && null != remoteMediaInfo.getStream()) {
            remoteMediaInfo.getStream().removeVideoRenderer(remoteMediaInfo.getCanvas(), 0);
            remoteMediaInfo.setCanvas(null);// must
        }
        if (null != remoteMediaInfo.getStream()) {
            remoteMediaInfo.getStream().close();
        }
    }

    //================================================================
    //================================================================
    //----------OnRecyclerListener callback-----------------------
    //================================================================
    //================================================================

    /**
     * RecyclerViewItemをクリックした時に呼ばれるメソッド.
     *
     * @param view clicked view
     * @param position clicked position
     */
    @Override
    public void onRecyclerClicked(View view, int position) {

        // Shows the tapped item's stream in the main canvas and scrolls the item to the top; an
        // empty list or a position past the size is ignored, and any exception is only printed.
        try {
            // 選択箇所の変更.
            if ((null == this.remoteAdapter) || (null == this.remoteAdapter.remoteInfoSet) || (0 >= this.remoteAdapter.remoteInfoSet.size())) {
                return;
            } else if (position > this.remoteAdapter.remoteInfoSet.size()) {
                return;
            }
            // Only the clone's stream and name are used to build the main view.
            SkyWayMediaHolder holder = this.remoteAdapter.remoteInfoSet.get(position).clone();

            createOwnerRemoteView(holder.getStream(), holder.getPeerName());
            this.remoteAdapter.notifyItemRangeChanged(0, this.remoteAdapter.remoteInfoSet.size(), view);
            // At the first item the up arrow is hidden, at the last item the down arrow.
            if (position == 0) {
                switchArrowUpImageView(false);
            } else if (position == this.remoteAdapter.remoteInfoSet.size() - 1) {
                switchArrowDownImageView(false);
            }
            ((LinearLayoutManager) this.remoteWindowRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Anonymity processing.
    public static String getPeerName(String peerId, String beforeName) {
        // Admin peer ids (prefix a_ or s_) always keep their name; other names are kept only when
        // roomAnon is "0". Example: "a_12" keeps its name, while "u7" in an anonymous room becomes
        // ANONYMOUS.
        if (isAdmin(peerId)) {
            return beforeName;
        } else {
            return ("0".equals(roomAnon)) ? beforeName : ANONYMOUS;
        }
    }

    private static boolean isAdmin(String peerId) {
        return !TextUtils.isEmpty(peerId) && (peerId.startsWith(PRE_USER_TYPE_MYSOS_ADMIN) ||
                peerId.startsWith(PRE_USER_TYPE_SOSBTN_ADMIN));
    }

    /**
     * ストリームと名前が揃うまで一時保存し、揃ったらRecyclerViewに登録する.
     *
     * @param holder received remote information
     */
    private void saveRemoteMediaDataTemp(SkyWayMediaHolder holder) {
        // Merges what is known about a peer, a stream or a name with its videoEnable, and moves
        // the entry to the list once it has both. Example: STREAM stores a holder with only the
        // stream; the later DATA message adds the name, and the entry is inserted.
        if (null == tempRemoteHolderMap) {
            tempRemoteHolderMap = new HashMap<>();
        }
        SkyWayMediaHolder target;
        if (tempRemoteHolderMap.containsKey(holder.getPeerId())) {
            target = tempRemoteHolderMap.get(holder.getPeerId());
        } else {
            target = new SkyWayMediaHolder();
        }
        target.setPeerId(holder.getPeerId());
        if (null != holder.getStream()) {
            target.setStream(holder.getStream());
        }
        if (!TextUtils.isEmpty(holder.getPeerName())) {
            target.setPeerName(holder.getPeerName());
            target.setVideoEnable(holder.getVideoEnable());
        }
        tempRemoteHolderMap.put(holder.getPeerId(), target);
        target = tempRemoteHolderMap.get(holder.getPeerId());
        if ((null != target.getStream()) && !TextUtils.isEmpty(target.getPeerName())) {
            insertToRecyclerView(target);
        }
    }

    /**
     * RecyclerViewにホルダーを登録する.
     *
     * @param holder holder to insert
     */
    public void insertToRecyclerView(SkyWayMediaHolder holder) {
        // A holder already listed is not added again; the first holder added is marked selected.
        if ((null != this.remoteAdapter) && (null != this.remoteAdapter.remoteInfoSet)
                && (-1 == this.remoteAdapter.indexOf(holder))) {
            if (0 == this.remoteAdapter.remoteInfoSet.size()) {
                holder.setSelected(true);// 1人目はメイン表示.
            }
            this.remoteAdapter.remoteInfoSet.add(holder);
            this.remoteAdapter.notifyItemInserted(this.remoteAdapter.remoteInfoSet.size() - 1);// 末尾に追加.
        }
        // The join notification is shown once per holder.
        if (!holder.isNotification()) {
            notificationGroupCall(R.string.JoinedGroupCall, holder);
        }
        // The entry leaves the temporary map once it is listed.
        if ((null != tempRemoteHolderMap) && tempRemoteHolderMap.containsKey(holder.getPeerId())) {
            tempRemoteHolderMap.remove(holder.getPeerId());
        }
        if (null != remoteWindowRecyclerView && null != remoteAdapter) {
            // Scrolls to the inserted holder and refreshes the arrows.
            remoteWindowRecyclerView.smoothScrollToPosition(this.remoteAdapter.indexOf(holder));
            switchArrowButton(remoteWindowRecyclerView);
        }
    }

    /**
     * RecyclerViewの指定したホルダーを更新する.
     *
     * @param holder holder to update
     */
    public void updateToRecyclerView(SkyWayMediaHolder holder) {
        if ((null == remoteAdapter) || (null == remoteAdapter.remoteInfoSet)) {
            return;
        }
        // Rebinds from the holder's position onward, passing the holder as payload; nothing
        // happens if it is not listed.
        int selectPosition = this.remoteAdapter.indexOf(holder);
        if (-1 != selectPosition) {
            this.remoteAdapter.notifyItemRangeChanged(selectPosition, this.remoteAdapter.remoteInfoSet.size(), holder);
        }
    }

    /**
     * RecyclerViewの指定したホルダーを削除する.
     *
     * @param holder holder to delete
     */
    public void deleteFromRecyclerView(SkyWayMediaHolder holder) {
        // After a removal, the top item, if any, becomes the main view and is marked selected; the
        // arrows are refreshed either way.
        if ((null == this.remoteAdapter) || (null == this.remoteAdapter.remoteInfoSet) || (0 >= this.remoteAdapter.remoteInfoSet.size())) {
            // Nothing to delete.
        } else {
            int selectPosition = this.remoteAdapter.indexOf(holder);
            if (-1 != selectPosition && this.remoteAdapter.remoteInfoSet.remove(holder)) {
                this.remoteAdapter.notifyItemRemoved(selectPosition);
            }
            if (0 < this.remoteAdapter.remoteInfoSet.size()) {
                SkyWayMediaHolder tempHolder = this.remoteAdapter.remoteInfoSet.get(0);// 一番上を指定する.
                createOwnerRemoteView(tempHolder.getStream(), tempHolder.getPeerName());// set mainWindow.
                tempHolder.setSelected(true);
                updateToRecyclerView(tempHolder);
                this.remoteAdapter.notifyItemRangeChanged(selectPosition, this.remoteAdapter.remoteInfoSet.size(), holder);
            }
        }
        if (null != remoteWindowRecyclerView) {
            switchArrowButton(remoteWindowRecyclerView);
        }
    }

    //================================================================
    //================================================================
    //----------Activity lifecycle-----------------------
    //================================================================
    //================================================================

    /**
     * @param event 戻るキー以外は親に流す.
     * @return true if the back key was handled
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key release and only opens a confirmation; only the Yes button has a
        // listener, which hangs up through callFinish.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    final ListenerDialogFragment dialogFragment =
                            ListenerDialogFragment.getInstance(0, R.string.CallEndConfirmation, R.string.Common_YES, R.string.Common_NO);
                    dialogFragment.setCancelable(false);
                    dialogFragment.setOnOkListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callFinish();
                        }
                    });
                    showDialogFragment(dialogFragment, "TAG_INFORMATION");
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when MySosLifecycleHandler.isApplicationActiveBack() is true.
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            // During a talk, restores the local video visibility saved in the canvas tag by
            // onPause.
            if (3 == PreferenceUtil.getCallStatus(getApplicationContext())) {
                if (null != localWindowCanvas && null != localWindowCanvas.getTag()) {
                    showVideoCallWindow((boolean) localWindowCanvas.getTag());
                }
            } else if (PreferenceUtil.getCallStatus(getApplicationContext()) == 0) {
                // Status 0 with an outgoing call type: everything is released and an ERR36008
                // dialog is shown, whose OK cleans up the views and finishes.
                if ("1".equals(this.callType) || "2".equals(this.callType)) {
                    endProcessing();
                    DialogData dialogData = new DialogData();
                    dialogData.setMessage(getString(R.string.ERR36008));
                    dialogData.setPositiveLabel(getResources().getString(R.string.OK), (dialog, which) -> {
                        View callBody = findViewById(R.id.activitySkyWayCallRoot);
                        cleanupView(callBody);
                        finish();
                    });
                    dialogData.setCanceled(true);
                    MySOSDialogFragment mySOSDialogFragment = MySOSDialogFragment.newInstance(dialogData);
                    mySOSDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
                }
            } else {
                // Shows the camera permission dialog once after a refused request.
                if (mCameraRequired) {
                    this.showCameraRequiredDialog();
                    mCameraRequired = false;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // バックグランド・フォアグランド状態でカメラの動画状態を制御する.
        if (3 == PreferenceUtil.getCallStatus(getApplicationContext())) {
            boolean isApplicationInForeground = MySosLifecycleHandler.isApplicationInForeground();
            if (null != localWindowCanvas) {
                localWindowCanvas.setTag(isLocalWindowCanvasVisible);
                showVideoCallWindow(isApplicationInForeground);
            }
        }
        // バックグラウンド遷移時の強制切断.
        finishCheck();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // endProcessing runs here when finishing and again in onDestroy; its null-guarded steps do
        // nothing the second time.
        if (isFinishing()) {
            // SkyWayTalkEnd
            endProcessing();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes the elapsed-time counter when the screen comes back.
        if (null != talkCountUpTimerTask) {
            talkCountUpTimerTask.restart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 先に切断・解放処理を行う.
        if (null != localWindowCanvas) {
            destroyPeer(localWindowCanvas);
        }
        endProcessing();

        View callBody = findViewById(R.id.activitySkyWayCallRoot);
        cleanupView(callBody);
    }

    /**
     * Stops every timer, releases the receiver and the sound, resets the stored talk flag and
     * status to 0, and removes the notifications and stored call data; self is cleared first so
     * callRejection no longer acts on this instance.
     */
    private void endProcessing() {
        self = null;
        stopTalkCountUpTimer();
        stopCallTimer();
        stopTalkTimer();
        stopStreamTimer();
        stopKeepAliveTimer();

        // メモリリーク対策.
        if (null != headsetEventReceiver) {
            unregisterReceiver(headsetEventReceiver);
            headsetEventReceiver = null;
        }
        if ((null != soundUtil)) {
            soundUtil.deleteSoundUtil();
            soundUtil = null;
        }
        PreferenceUtil.setSkyWayTalk(getApplicationContext(), false);
        PreferenceUtil.setCallStatus(getApplicationContext(), 0);
        // ※通話中通知の削除（表示した時の通知IDを指定すること）
        Common.notifyDel(getApplicationContext(), talkingNotify);
        PreferenceUtil.removeTalkingNotify(SkyWayCallActivity.this);
        // ※永続化通知の削除
        Common.lastNotifyDel(this);
        // MIN_VALUE marks that no talking notification is held.
        talkingNotify = Integer.MIN_VALUE;

        // With the adapter nulled, the list helpers return early from here on.
        remoteAdapter = null;

        // 通話中の情報を全て削除する.
        CallDialogActivity mCallDialogActivity = new CallDialogActivity(getApplicationContext());
        mCallDialogActivity.callStoreDialog();
    }
}
