/*
 * Plays alert sounds, or sends a call-cancel request, depending on an int extra in each start
 * intent. onCreate builds one SoundUtil that every later command shares. onStartCommand first
 * copies an optional rescue flag into that SoundUtil, then chooses a branch from the ACTION_SWITCH
 * extra. The service stops itself only on the cancel path, once the WebAPI listener reports a
 * response, an error or a cancel. onDestroy releases the SoundUtil and clears the field.
 */
package net.elrivex.mysos.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.SoundUtil;
import android.text.TextUtils;

import org.json.JSONObject;

public class TalkService extends Service{

    /**
     * Extra key holding an asset file path for ASSETS_TONE, or a URI string for STORAGE_TONE.
     */
    public static final String SEND_PARM = "SEND_PARM";
    public static final  String ACTION_SWITCH = "SOUND_SWITCH";

    /**
     * Values of the ACTION_SWITCH extra; onStartCommand reads a missing extra as 0, which selects
     * RING_TONE.
     */
    public static final int RING_TONE = 0;
    public static final int NOTICE_TONE = 1;
    public static final int ASSETS_TONE = 2;
    public static final int STORAGE_TONE = 3;
    public static final int ORG_RING_TONE = 4;
    public static final int CALL_CANCEL_EVENT = 5;

    /** 緊急呼出フラグ */
    public static final String RESCUE_FLAG = "rescue_flag";

    /** サウンドユーティリティ */
    private SoundUtil soundUtil = null;

    /** 緊急呼出フラグ */
    private boolean rescueFlag = false;

    @Override
    public void onCreate() {
        soundUtil = new SoundUtil(getApplicationContext());
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Because the default is 0, an intent without ACTION_SWITCH plays the looping ringtone.
        final int intentId = intent.getIntExtra(ACTION_SWITCH, 0);
        // The flag changes only when the extra is present, so a value sent once stays in effect
        // for later commands to this service instance.
        if(intent.hasExtra(RESCUE_FLAG)){
            rescueFlag = intent.getBooleanExtra(RESCUE_FLAG, false);
            if(null != soundUtil){
                soundUtil.setRescueFlag(rescueFlag);
            }
        }

        switch (intentId) {

            case CALL_CANCEL_EVENT:
                final String room_name = intent.getStringExtra("key_room_name");
                // An empty or missing room name skips the request, and nothing on this path then
                // stops the service.
                if (!TextUtils.isEmpty(room_name)) {
                    callCancelApi(room_name);
                }
                break;
            case RING_TONE:
                //着信音
                soundUtil.setLoopMode(true);
                soundUtil.playSound("sound/ringtone.mp3", 70000L);
                soundUtil.earpieceOnStatic(false);
                break;
            case ORG_RING_TONE:
                //着信音
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                soundUtil.playSound(uri, 0L, SoundUtil.TEL_MODE.SOS_SOUND);
                break;
            case ASSETS_TONE:
                try {
                    String file_name = intent.getStringExtra(SEND_PARM);
                    // Any failure while opening or playing the asset is logged and the command
                    // ends without sound.
                    AssetFileDescriptor afd = getApplicationContext().getAssets().openFd(file_name);
                    soundUtil.playSound(afd, 0L, SoundUtil.TEL_MODE.SOS_SOUND);
                    // The descriptor is closed as soon as playSound returns.
                    afd.close();
                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }

                break;
            case STORAGE_TONE:
                try {
                    String file_name = intent.getStringExtra(SEND_PARM);
                    Uri file_uri = Uri.parse(file_name);
                    soundUtil.playSound(file_uri, 0L, SoundUtil.TEL_MODE.SOS_SOUND);
                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                }

                break;
            case NOTICE_TONE:
                //着信通知音
                soundUtil.playNoticeSound();
                break;
            default:
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed while
        // no commands are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each of the three listener callbacks calls stopSelf, so the service ends when the request
     * finishes, whatever its outcome.
     */
    private void callCancelApi(final String room_name) {
        WebAPI webAPI = new WebAPI(this);
        webAPI.responseListener = new WebAPI.ResponseListener() {
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                stopSelf();
            }

            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                stopSelf();

            }

            public void onCancel(JSONObject response) {
                stopSelf();

            }
        };

        webAPI.CallCancel(room_name, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start this service with intents.
        return null;
    }

    @Override
    public void onDestroy() {
        soundUtil.deleteSoundUtil();
        soundUtil = null;

    }
}
