package net.elrivex.mysos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 有線ヘッドセットの抜き差し: registered by a screen for Intent.ACTION_HEADSET_PLUG, it reports
 * whether a wired headset is now plugged in.
 */
public class HeadsetEventReceiver extends BroadcastReceiver {

    /**
     * Receives the headset state.
     */
    public interface Callback {
        void headsetEventDidEnd(boolean isConnected);
    }

    private final Callback callback;

    public HeadsetEventReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // "state": 1 plugged, 0 unplugged.
            callback.headsetEventDidEnd(intent.getIntExtra("state", 0) == 1);
        }
    }
}
