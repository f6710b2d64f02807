/*
 * Records itself for static access, then creates the analytics tracker, registers
 * MySosLifecycleHandler and sets up the notification channels in onCreate. It then clears call
 * state left over from an earlier run. getInstance returns null until onCreate has run, and the
 * MySosDb instance is created only on the first getMySosDb call.
 */
package net.elrivex.mysos;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.util.PreferenceUtil;

/**
 * アプリケーションクラス
 */
public class MySosApplication extends MultiDexApplication{

    private Tracker tracker;

	private MySosDb mySosDb;

    private static MySosApplication sInstance;

    public static MySosApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other steps in onCreate so that any code reached from them can already
        // use getInstance.
        sInstance = this;

        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker_release);

        registerActivityLifecycleCallbacks(new MySosLifecycleHandler());

        // this = context
        Common.createChannelIfNeeded(this);
        Common.createHeadUpChannel(this, getString(R.string.notification_call_channel_id), getString(R.string.PhoneCall));
        Common.createHeadUpChannel(this, getString(R.string.notification_chat_channel_id), getString(R.string.ChatTitle));
        Common.createHeadUpChannel(this, getString(R.string.notification_dialysis_channel_id), getString(R.string.DialysisHistory));
        Common.createHeadUpChannel(this, getString(R.string.notification_message_channel_id), getString(R.string.Information));

        // 緊急救命通報のチャンネルを更新
        Common.createHeadUpChannelVibration(this, getString(R.string.notification_rescue_call_channel_id_vibration), getString(R.string.EmergencyCallTitle));
        Common.createHeadUpChannel(this, getString(R.string.notification_rescue_accept_channel_id), getString(R.string.RescueCallAcceptance));

        // アプリ落ちたときに通話中のサインが残るため、強制終了
        try {
            // Cleanup runs only when the isSkyWayTalk flag is set and the stored call status
            // equals 3. Any exception is caught and printed so that startup still finishes.
            if ((PreferenceUtil.isSkyWayTalk(this) && 3 == PreferenceUtil.getCallStatus(this))) {

                Common.notifyDel(this, PreferenceUtil.getTalkingNotify(this));

                PreferenceUtil.removeTalkingNotify(this);
                PreferenceUtil.setSkyWayTalk(this, false);

                // 強制的に通信状態を未接続にする
                PreferenceUtil.setCallStatus(this, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

	/**
	 * Synchronized so that two threads calling it at once, before the first instance exists, still
	 * create only one MySosDb.
	 */
	public synchronized MySosDb getMySosDb() {
		if (mySosDb == null) {
			mySosDb = new MySosDb(this);
		}
		return mySosDb;
	}
}
