package net.elrivex.mysos.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import net.elrivex.mysos.activity.MainActivityGroup;
import net.elrivex.mysos.activity.ScreenLockActivity;

/**
 * スクリーン状態監視: while the lock-screen shortcut is on (setting "is_lockEnable" with lock
 * method "0"), each time the screen goes off it puts the shortcut screen (ScreenLockActivity in
 * MainActivityGroup, shown over the keyguard) in front, so that it is there when the screen comes
 * on again.
 */
public class ScreenStateService extends Service {

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                showLockScreen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen on/off is only delivered to receivers registered at run time.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void showLockScreen() {
        SharedPreferences pref = getSharedPreferences("pref_setting", Context.MODE_PRIVATE);
        if (!pref.getBoolean("is_lockEnable", false) || !"0".equals(pref.getString("KEY_LOCK_METHOD", "0"))) {
            stopSelf();
            return;
        }
        Intent target = new Intent(getApplicationContext(), ScreenLockActivity.class);
        Intent intent = new Intent(getApplicationContext(), MainActivityGroup.class);
        intent.putExtra(MainActivityGroup.INTENT_KEY_TARGET_ACTIVITY, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }
}
