/*
 * Plays a sound through a MediaPlayer, runs a vibration pattern alongside it, and puts the music
 * stream volume back afterwards. playSound does most of the work. It checks the silent preference
 * and the ringer mode, then posts the vibration. It picks a music-stream volume for the mode and
 * builds a fresh player for an asset, Uri or file descriptor. Finally it schedules stopSound after
 * the duration. The volume read in the constructor is restored by stopSound or onCompletion, which
 * then set it to -1 so the restore happens once. earpieceOnStatic switches output routing through
 * reflection on the platform AudioSystem class.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.elrivex.mysos.Common;

/**
 * 効果音の再生、バイブレーション、イヤーピース／スピーカーの切替を行う。
 */
public class SoundUtil implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
	private Context con = null;
	private AudioManager audioManager = null;// イヤーピースに音声を送るのに必要なオブジェクト
	private MediaPlayer player = null;
	private Vibrator vibrator = null; // vibrator.cancel()をしないと、バイブが動き続ける
	/**
	 * Music-stream volume read in the constructor; set to -1 once restored, which keeps stopSound
	 * and onCompletion from restoring it a second time.
	 */
	int currentVolume = 0;
	/**
	 * When false, playSound returns true right after starting vibration, without touching the
	 * volume or the player.
	 */
	boolean soundEnabled = false;
	boolean loopMode = false;
	/**
	 * Chooses the long vibration pattern in playSound instead of the short one.
	 */
	private boolean rescueFlag = false; // 緊急時のみ長いバイブをさせるために利用。
	boolean vibratorOn = true; // 緊急事態時以外にバイブをする画面次第でバイブをしない場合
	/**
	 * When true, playSound routes the player to the voice-call stream instead of the music stream.
	 */
	boolean EarpieceOn = false; //イヤーピースモード時、イヤーピースに出力する

	/**
	 * Static, so it is shared by every instance; earpieceOnStatic sets it before attempting the
	 * switch, even if the reflection then fails.
	 */
	public static boolean lastearpieceOn = true; // 最後のイヤーピースの状態

	public SoundUtil(Context context_) {
		this.con = context_;
		this.vibrator = (Vibrator) this.con.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) this.con.getSystemService(Context.AUDIO_SERVICE);
		// Read here, before any playSound changes it, so the value later restored is the volume
		// the device had at construction.
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 元のボリュームを記録しておき、停止時に戻す
		vibratorOn = true; // 緊急事態時以外にバイブをする画面次第でバイブをしない場合
		loopMode = false;
		soundEnabled = true;
		soundEndedDestroy = false;
	}

	public boolean isRescueFlag() {
		return rescueFlag;
	}

	public void setRescueFlag(boolean rescueFlag_) {
		rescueFlag = rescueFlag_;
	}

	public void setLoopMode(boolean flag) {
		loopMode = flag;
	}

	/**
	 * Plays an asset by path in TEL_SOUND mode and returns false if the asset cannot be opened;
	 * the descriptor is closed once playSound has returned.
	 */
	public boolean playSound(String str, long duration) {
		try {
			AssetFileDescriptor afd = null;
			afd = this.con.getAssets().openFd(str);
			if (afd != null) {
				boolean result = playSound(afd, duration, TEL_MODE.TEL_SOUND);
				afd.close();
				return result;
			} else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean playNoticeSound() {
		// Uses the system default notification sound; a duration of 0 falls back to the 30 s cap.
		return playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0,TEL_MODE.NOTICE_SOUND);
	}

	public void setvibratorSwitch(boolean vibrator) {
		vibratorOn = vibrator;
	} // 緊急事態時以外にバイブをする画面次第でバイブをしない場合

	public void setEarpieceSw(boolean earpieceOn) {
		EarpieceOn = earpieceOn;
	}

	/**
	 * Returns false if the silent preference is set or player setup throws. Returns true if sound
	 * is disabled (after vibrating) or if playback started.
	 */
	public boolean playSound(Object sound, long duration, TEL_MODE mode_) {
		boolean ret = false;
		if (Common.getPrefBoolean("KEY_SOS_SETTING_PREFERENCE_NAME",
				"KEY_SOS_SETTING_SOUND_IS_SILENT", con, false)) {
			return ret; // 設定画面で「サイレントモード」に指定している場合は、マナーモードでもなくても、消音。
		}
		// Local copy so the silent-ringer check can suppress vibration for this call only, leaving
		// vibratorOn unchanged.
		boolean vibratorFl = vibratorOn;
		int am_mode = audioManager.getRingerMode();
		if (mode_ != TEL_MODE.SOS_SOUND && am_mode == AudioManager.RINGER_MODE_SILENT) {
			vibratorFl = false;
		} // 緊急時以外は、マナーモードではバイブも消音

		if (vibrator != null) {
			if (vibrator.hasVibrator() && vibratorFl == true) {
				// Timings follow the Android waveform convention: the first entry is an initial
				// off delay, then on and off durations alternate in ms. The rescue pattern repeats
				// the same six-value group many more times.
				final long[] seep_cnt = isRescueFlag()?
						new long[] { 1000L, 200L, 300L, 200L, 300L, 800L, 300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,
								300L, 200L, 300L, 200L, 300L, 800L, 300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,
								300L, 200L, 300L, 200L, 300L, 800L, 300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,300L, 200L, 300L, 200L, 300L, 800L,
								300L, 200L, 300L, 200L, 300L, 800L, 300L, 200L, 300L, 200L, 300L, 800L
						}:
						new long[] { 1000L, 200L, 300L, 200L, 300L, 800L, 300L, 200L, 300L, 200L, 300L, 800L };
				// The vibration is posted to the calling thread's looper, so it starts after the
				// current message, including this playSound call, has finished.
				Handler handler = new Handler(Looper.myLooper());
				handler.post(() -> {
					vibrator.vibrate(1L);
					vibrator.cancel(); // バイブ中止するのにvibrator.vibrate(1L)が必要です。
					// API 26 and later take a VibrationEffect; older versions use the long[]
					// overload with the same timings and no repeat.
					if (android.os.Build.VERSION.SDK_INT >= 26) {
						VibrationEffect vibe = VibrationEffect.createWaveform(seep_cnt, -1);// 第2引数 -1=繰り返さない
						vibrator.vibrate(vibe);
					}else {
						vibrator.vibrate(seep_cnt, -1);
					}
				});
			}
		}

		// 音声なしの場合はここまでで終了する。
		if (!soundEnabled) {
			return true;
		}

		// Zero or negative means MAX_SOUND_DURATION (30000 ms) before the timer stops playback.
		if (duration <= 0) {
			duration = MAX_SOUND_DURATION;
		}

		// 音量を設定
		int vol = 0;// SOS音声か、TEL・通知などの簡易な音声かで音量を選ぶ
		// SOS sound scales the stream maximum by the volume preference. For example, 60% of a
		// maximum of 16 gives ceil(9.6) = 10. Other modes copy the ring, notification or music
		// volume. In every mode, a ringer mode other than normal leaves vol at 0.
		if (mode_ == TEL_MODE.SOS_SOUND) {
			if (am_mode == AudioManager.RINGER_MODE_NORMAL) {
				int sound_vol = Common.getPrefInt("KEY_SOS_SETTING_PREFERENCE_NAME",
						"KEY_SOS_SETTING_SOUND_VOLUME", this.con, 60);
				int max_vol = 0;
				max_vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				vol = (int) Math.ceil(max_vol * sound_vol / 100.0);
			}
		} else { // SOS音声ではなく、簡易な音声の場合の処理
			if (am_mode == AudioManager.RINGER_MODE_NORMAL) {
				if(mode_ == TEL_MODE.TEL_SOUND) {
					vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				} else if(mode_ == TEL_MODE.NOTICE_SOUND) {
					vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);;
				} else {
					vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				}
			}
		}
		// Always sets the music stream, even when the player is on the voice-call stream.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

		try {
			// Releases the previous player so that only one exists per instance.
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			if (EarpieceOn == true) {
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			} else {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if (sound instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) sound;
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());

			} else if (sound instanceof Uri) {
				player.setDataSource(this.con, (Uri) sound);
			} else {
				// Any source that is neither an AssetFileDescriptor nor a Uri is cast to
				// FileDescriptor; a ClassCastException here is not caught below and reaches the
				// caller.
				player.setDataSource((FileDescriptor) sound);
			}

			// A looping player never fires onCompletion, so only the timer, stopSound or focus
			// loss ends it.
			if (loopMode == true) {
				player.setLooping(true);
			}

			player.prepare();
			player.start();
			player.setOnCompletionListener(this);

			// 一定時間で終える
			if (handler != null && runnable != null) {
				handler.removeCallbacks(runnable);
			}
			handler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// Passing true also restores the volume and stops vibration when the
						// duration runs out.
						stopSound(true);
					} catch (Exception e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}
				}
			};
			handler.postDelayed(runnable, duration);

			ret = true;
		} catch (IllegalArgumentException e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		} catch (IllegalStateException e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		} catch (IOException e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * Stops and releases the player. With true, it also restores the saved volume once and ends
	 * vibration.
	 */
	public void stopSound(boolean vibrator_out){
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		if (vibrator_out == true) {
			if(currentVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0); // ボリュームを初期値に戻す
				currentVolume = -1;
			}
			// stopVibrator sets vibrator to null, so later playSound calls on this instance skip
			// vibration.
			stopVibrator();
		}
	}

	public void stopVibrator() {
		// Vibrator
		if (vibrator != null) {
			// The 1 ms pulse is sent only when vibratorOn is set; cancel always runs.
			if (vibratorOn == true) {
				vibrator.vibrate(1L);
			}
			vibrator.cancel(); // バイブ中止するのにvibrator.vibrate(1L)が必要です。
			vibrator = null;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// On regaining focus, resumes a paused player and undoes any ducking by setting full
		// volume.
		case AudioManager.AUDIOFOCUS_GAIN:
			if (player != null) {
				if (!player.isPlaying()) {
					player.start();
				}
				player.setVolume(1.0f, 1.0f);
			}
			break;

		// Ducks to 10% only while playing; a paused player is left alone.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (player != null) {
				if (player.isPlaying()) {
					player.setVolume(0.1f, 0.1f);
				}
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				}
			}
			break;

		// Releases the player but leaves the volume and timer as they are; the pending timer later
		// calls stopSound, which restores the volume.
		case AudioManager.AUDIOFOCUS_LOSS:
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
			break;

		}
	}

	// 一定時間で音声を終える
	Handler handler = null;
	/**
	 * Pending automatic stop for the current playback; playSound replaces it on each call.
	 */
	Runnable runnable = null;

	// 再生を止めてリソースを解放する
	public void deleteSoundUtil() {
		// A playing sound goes through stopSound(true), which also restores the volume and
		// vibration state. A stopped one is only released.
		if (player != null) {
			if (player.isPlaying()) {
				stopSound(true);
			} else {
				player.release();
				player = null;
			}
		}
		// setMicrophoneMute returns early once this is null.
		audioManager = null;

		if (runnable != null) {
			if (handler != null) {
				handler.removeCallbacks(runnable);
				runnable = null;
				handler = null;
			}
		}
	}

	/**
	 * When true, a sound that ends on its own restores the volume and tears the instance down
	 * through deleteSoundUtil.
	 */
	boolean soundEndedDestroy = false;

	public void setSoundEndedDestroy(boolean set) {
		soundEndedDestroy = set;
	}

	// 再生終了リスナー
	@Override
	public void onCompletion(MediaPlayer mp) {
		// At completion the player is not playing, so deleteSoundUtil only releases it; a
		// vibration pattern still running is left to finish.
		if(soundEndedDestroy){
			if (currentVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0); // ボリュームを初期値に戻す
				currentVolume = -1;
			}
			deleteSoundUtil();
		}
	}

	/**
	 * Applied when playSound receives a duration of zero or less.
	 */
	private static final long MAX_SOUND_DURATION = 30000L;

	/**
	 * SOS_SOUND uses the preference volume and still vibrates in silent ringer mode. TEL_SOUND and
	 * NOTICE_SOUND copy the ring and notification volumes. MEDIA_SOUND copies the music volume.
	 */
	public static enum TEL_MODE {
		SOS_SOUND, TEL_SOUND, NOTICE_SOUND, MEDIA_SOUND
	};

	private static final String SET_FOURCE_USE_NAME = "setForceUse";
	private static final String AUDIO_SYSTEM_NAME = "android.media.AudioSystem";

	private static final String FOR_COMMUNICATION_INF = "FOR_COMMUNICATION";
	private static final String FORCE_SPEAKER_INF = "FORCE_SPEAKER";
	private static final String FORCE_NONE_INF = "FORCE_NONE";

	// ******************************************************************************
	// true gets earpiece, false gets speaker
	public void earpieceOnStatic(boolean earpiece) {
		// Reads the FORCE_* constants from AudioSystem by field name, leaving 0 for any not found.
		// It toggles the speakerphone, then calls setForceUse for communication with either
		// FORCE_NONE or FORCE_SPEAKER.
		lastearpieceOn = earpiece;
		Class<?> audioSystemClass = null;
		try {
			audioSystemClass = Class.forName(AUDIO_SYSTEM_NAME);

			Method[] methods = audioSystemClass.getDeclaredMethods();
			Field[] fields = audioSystemClass.getDeclaredFields();

			int force_for_communication = 0;
			int force_for_speaker = 0;
			int force_for_none = 0;

			for (Field field : fields) {
				field.setAccessible(true);

				if (field.getName().equals(FOR_COMMUNICATION_INF)) {
					force_for_communication = field.getInt(null);
				}

				if (field.getName().equals(FORCE_NONE_INF)) {
					force_for_none = field.getInt(null);
				}

				if (field.getName().equals(FORCE_SPEAKER_INF)) {
					force_for_speaker = field.getInt(null);
				}
			}

			// Calling setForceUse
			if (earpiece) {
				audioManager.setSpeakerphoneOn(false);//Earpice ON
			} else {
				audioManager.setSpeakerphoneOn(true);
			}
			// Stops at the first method named setForceUse; if none is found, only the speakerphone
			// setting changes.
			for (Method m1 : methods) {
				if (m1.getName().equals(SET_FOURCE_USE_NAME)) {
					m1.setAccessible(true);
					if (earpiece) {
						m1.invoke(null, force_for_communication, force_for_none); // Earpice ON
					} else {
						m1.invoke(null, force_for_communication, force_for_speaker); // Speaker ON
					}
					break;
				}

			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public void setMicrophoneMute(boolean isMute){
		if(audioManager == null){
			return;//nullPointerException対策
		}
		// Mute is applied while in communication mode, then the mode the device was in before is
		// put back.
		int nowMode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setMicrophoneMute(isMute);
		audioManager.setMode(nowMode);// 元のモードに戻す
	}

	// WebRTCのトーン音の再生時間と、その補正値
	public final static long WEB_RTC_TONE_SOUND_DURATION = 60000L + 10000L;
	/**
	 * Together with the 70000 ms duration, this offset nets 60000 ms.
	 */
	public final static long WEB_RTC_TONE_SOUND_DURATION_OFFSET = -10000L;
}
