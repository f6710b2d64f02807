/*
 * Loads each control from the SOS preference file before attaching its listener, so filling the
 * screen writes nothing and sends no request. The receive switch goes to the server first and
 * stores its value only on success, while the silent switch, sound type and volume are stored
 * straight away. Turning silent on disables the sound type, music name and volume controls.
 * Choosing music needs a file from the document picker; the picked file's read grant is kept, and
 * its URI and flags are stored with the type.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * The SOS-receive settings, kept in the KEY_SOS_SETTING_PREFERENCE_NAME preferences that
 * FcmService, GcmDialogFragment and SoundUtil read: whether this phone receives SOS requests
 * from people nearby (told to the server through api/rescuer.aspx, and starting or stopping the
 * location and push services), and how a received SOS sounds: silent, the bundled sound, the
 * phone's ringtone or a chosen music file, at what volume.
 */
public class SosReceiveSettingActivity extends BaseFragmentActivity {

    private static final String PREFS = Common.KEY_SOS_SETTING_PREFERENCE_NAME;
    /**
     * Request code for the music picker, checked in onActivityResult.
     */
    private static final int REQUEST_MUSIC = 1;

    private Switch receiveSwitch;
    private RadioGroup soundTypeGroup;
    private TextView musicName;
    /** Set while the switch is put back after a failed request, so that is not sent again. */
    private boolean restoringReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_receive_setting);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        receiveSwitch = findViewById(R.id.sos_receive_switch);
        // Set before the listener is attached, so the stored value is not sent back to the server.
        receiveSwitch.setChecked(Common.getPrefBoolean(PREFS, Common.KEY_SOS_SETTING_RECEIVE_SOS, this, false));
        receiveSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (!restoringReceive) {
                sendReceiveSetting(isChecked);
            }
        });

        Switch silentSwitch = findViewById(R.id.sos_silent_switch);
        silentSwitch.setChecked(Common.getPrefBoolean(PREFS, Common.KEY_SOS_SETTING_SOUND_IS_SILENT, this, false));
        // Silent is stored at once with no server call, and the sound controls follow it.
        silentSwitch.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
            Common.putPrefBoolean(PREFS, Common.KEY_SOS_SETTING_SOUND_IS_SILENT, this, isChecked);
            enableSoundSettings(!isChecked);
        });

        soundTypeGroup = findViewById(R.id.sos_sound_type);
        // Checked before the listener is attached, so showing the stored type stores nothing and
        // opens no picker. An unknown stored type shows the default button.
        soundTypeGroup.check(buttonOfType(storedSoundType()));
        soundTypeGroup.setOnCheckedChangeListener((group, checkedId) -> onSoundTypeChecked(checkedId));
        musicName = findViewById(R.id.sos_music_name);
        musicName.setOnClickListener(v -> pickMusic());
        showMusicName();

        SeekBar volume = findViewById(R.id.sos_volume);
        volume.setMax(Common.SOS_SETTING_MAX_VOLUME);
        // Progress runs from zero to SOS_SETTING_MAX_VOLUME, starting from the stored volume or
        // the default.
        volume.setProgress(Common.getPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_VOLUME, this, Common.SOS_SETTING_DEFAULT_VOLUME));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The volume is written once when the finger lifts, not for each step of a drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_VOLUME, SosReceiveSettingActivity.this, seekBar.getProgress());
            }
        });

        // Applies the stored silent state once, because the listener above only fires on changes.
        enableSoundSettings(!silentSwitch.isChecked());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on each start, including the return from the music picker.
        Common.sendTrackingData(this, Constants.TRACKING_NAME.SOS_RECEIVE_SETTING_CAT_STR);
    }

    /**
     * The server learns first whether this phone takes part; the setting is stored and the
     * services follow only once it accepted, otherwise the switch goes back.
     */
    private void sendReceiveSetting(boolean receive) {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiName, JSONObject json) {
                // A failed status, an error or a cancel each put the switch back to its value
                // before the tap, and nothing is stored.
                if (!webApi.CheckStatus(json)) {
                    restoreReceiveSwitch(!receive);
                    return;
                }
                Common.putPrefBoolean(PREFS, Common.KEY_SOS_SETTING_RECEIVE_SOS, SosReceiveSettingActivity.this, receive);
                Common.updateRescuerGeoPointService(SosReceiveSettingActivity.this);
                Common.updateFcmService(SosReceiveSettingActivity.this);
            }

            @Override
            public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
                restoreReceiveSwitch(!receive);
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject json) {
                restoreReceiveSwitch(!receive);
            }
        };
        webApi.Rescuer(receive ? Common.SOS_SETTING_RECEIVE : Common.SOS_SETTING_NOT_RECEIVE);
    }

    /**
     * setChecked calls the change listener synchronously when the state changes. The flag stops
     * that call from sending a second request.
     */
    private void restoreReceiveSwitch(boolean checked) {
        restoringReceive = true;
        receiveSwitch.setChecked(checked);
        restoringReceive = false;
    }

    private void enableSoundSettings(boolean enabled) {
        // Each radio button is enabled or disabled by itself, because disabling the group alone
        // does not reach its children.
        for (int i = 0; i < soundTypeGroup.getChildCount(); i++) {
            soundTypeGroup.getChildAt(i).setEnabled(enabled);
        }
        musicName.setEnabled(enabled);
        findViewById(R.id.sos_volume).setEnabled(enabled);
    }

    private int storedSoundType() {
        return Common.getPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_TYPE, this, Common.TYPE_SOS_SETTING_SOUND_TYPE_DEFAULT);
    }

    /**
     * Any type other than ringtone or music, the default included, maps to the default button.
     */
    private static int buttonOfType(int type) {
        switch (type) {
            case Common.TYPE_SOS_SETTING_SOUND_TYPE_RINGTONE:
                return R.id.sos_sound_ringtone;
            case Common.TYPE_SOS_SETTING_SOUND_TYPE_MUSIC:
                return R.id.sos_sound_music;
            default:
                return R.id.sos_sound_default;
        }
    }

    /**
     * Music can only be chosen with a file; without one the file is asked for first, and the type
     * is stored once a file is picked.
     */
    private void onSoundTypeChecked(int checkedId) {
        // When no music URI is stored, no type is stored and the picker opens. The group stays on
        // music until onActivityResult checks the stored type again.
        if (checkedId == R.id.sos_sound_music) {
            if (Common.getPref(PREFS, Common.KEY_SOS_SETTING_SOUND_MUSIC_URI, this) == null) {
                pickMusic();
                return;
            }
            Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_TYPE, this, Common.TYPE_SOS_SETTING_SOUND_TYPE_MUSIC);
        } else if (checkedId == R.id.sos_sound_ringtone) {
            Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_TYPE, this, Common.TYPE_SOS_SETTING_SOUND_TYPE_RINGTONE);
        } else {
            Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_TYPE, this, Common.TYPE_SOS_SETTING_SOUND_TYPE_DEFAULT);
        }
        showMusicName();
    }

    private void pickMusic() {
        // ACTION_OPEN_DOCUMENT returns a document URI whose read grant can be made persistent.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        // Returning from the file picker does not ask for the passcode.
        PreferenceUtil.setOpeningExternalAppFlag(this, true);
        startActivityForResult(intent, REQUEST_MUSIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MUSIC) {
            return;
        }
        // A cancelled pick or an empty result skips storing and keeps the earlier file and type.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Only the read-grant bit of the returned flags is kept. That bit is the one passed to
            // takePersistableUriPermission and stored with the URI.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            try {
                // The sound is played long after this screen closed, so the read grant is kept.
                getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (SecurityException e) {
                // If the grant cannot be made persistent, the failure is logged and the file is
                // stored anyway.
                LogEx.d("MySOS", Log.getStackTraceString(e));
            }
            Common.putPrefString(PREFS, Common.KEY_SOS_SETTING_SOUND_MUSIC_URI, this, uri.toString());
            Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_MUSIC_FLAGS, this, flags);
            Common.putPrefInt(PREFS, Common.KEY_SOS_SETTING_SOUND_TYPE, this, Common.TYPE_SOS_SETTING_SOUND_TYPE_MUSIC);
        }
        // Without a new file the stored choice stays.
        soundTypeGroup.check(buttonOfType(storedSoundType()));
        // A check that moves the group fires onSoundTypeChecked, which stores the same type again.
        // This call keeps the name current when the check changed nothing.
        showMusicName();
    }

    /**
     * The name shows only while music is checked. It is the last path segment of the stored URI,
     * or the choose prompt when none is stored.
     */
    private void showMusicName() {
        String uri = Common.getPref(PREFS, Common.KEY_SOS_SETTING_SOUND_MUSIC_URI, this);
        musicName.setVisibility(soundTypeGroup.getCheckedRadioButtonId() == R.id.sos_sound_music ? View.VISIBLE : View.GONE);
        musicName.setText(uri == null ? getString(R.string.act_sos_music_choose) : Uri.parse(uri).getLastPathSegment());
    }
}
