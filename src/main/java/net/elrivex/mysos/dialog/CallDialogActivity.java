/*
 * Decides how an incoming intent is shown: it is queued while the talk flag is set, dropped for
 * call status 2 or 3, posted as a full-screen notification on Android Q or later while the app is
 * in the background, and otherwise started directly. The instance only wraps the Context given to
 * its constructor. The queue is static, so intents queued through one instance are started by
 * callStoreDialog on any other.
 */
package net.elrivex.mysos.dialog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;

public class CallDialogActivity extends AppCompatActivity {

    Context con;

    /**
     * Holds intents received while a call is in progress,
     * to be started later by callStoreDialog().
     */

    static List<Intent> intentQ = null;

    /**
     * Creates the shared queue on first construction only, so later instances keep intents queued
     * earlier.
     */
    public CallDialogActivity(Context con) {
        this.con = con;
        if (CallDialogActivity.intentQ == null)
            CallDialogActivity.intentQ = new ArrayList<>();
    }

    public void showDialogActivity(Intent intent, boolean fromPush) {

        if (PreferenceUtil.isSkyWayTalk(con)) {
            if (intentQ != null) {
                intent.putExtra("INTENT_KEY_TALKING_STORE", true);
                intentQ.add(intent);
            }
        } else {
            int callStatus = PreferenceUtil.getCallStatus(con);
            if (2 == callStatus || 3 == callStatus) {
                return;
            }
            // A type of "4" sets the talk flag, so every following intent is queued until the flag
            // changes.
            if (intent.getStringExtra("INTENT_KEY_TYPE").equals("4")) {
                PreferenceUtil.setSkyWayTalk(con, true);
            }
            if (fromPush) {
                // Only push-originated intents record which message state is active: "1" for a
                // redirect and "2" otherwise.
                if (intent.getBooleanExtra("INTENT_KEY_REDIRECT", false)) {
                    // リダイレクトの場合
                    PreferenceUtil.putPushDialogActiveMessage(con, "1");
                } else {
                    PreferenceUtil.putPushDialogActiveMessage(con, "2");
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !MySosLifecycleHandler.isApplicationInForeground()) {
                // バックグラウンド時は通知で表示する
                displayNotification(intent);
            } else {
                con.startActivity(intent);
            }
        }
    }

    private void displayNotification(Intent intent) {
        int channelId;
        String type = intent.getStringExtra("INTENT_KEY_TYPE");
        // Each known type maps to a channel id string resource; any other type returns without
        // posting anything.
        switch (type) {
            case "0":
            case "1":
                channelId = R.string.notification_message_channel_id;
                break;
            case "2":
                channelId = R.string.notification_rescue_call_channel_id_vibration;
                break;
            case "3":
                channelId = R.string.notification_rescue_accept_channel_id;
                break;
            case "4":
                channelId = R.string.notification_call_channel_id;
                break;
            default:
                // NOP
                return;
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(con, con.getString(channelId));

        builder.setSmallIcon(R.drawable.ic_notification);

        if ("2".equals(type)) {
            builder.setContentTitle(con.getString(R.string.RequestHelp));
            // ロケーション情報を表示する
            String locationJson = intent.getStringExtra("INTENT_KEY_LOCATION");
            // For type 2 the expanded text is the location JSON, a newline, then the message, and
            // it is set only when a location is present.
            if (!TextUtils.isEmpty(locationJson)) {
                String message = intent.getStringExtra("INTENT_KEY_MESSAGE");
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(locationJson + '\n' + message));
            }

        } else {
            builder.setContentTitle(intent.getStringExtra("INTENT_KEY_MESSAGE"));
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        // The millisecond clock truncated to int serves as the request code, so each PendingIntent
        // stays distinct instead of reusing an earlier one.
        int uniqueInt = (int) System.currentTimeMillis();

        builder.setFullScreenIntent(PendingIntent.getActivity(con, uniqueInt, intent,
                PendingIntent.FLAG_UPDATE_CURRENT), true);

        builder.setAutoCancel(true);
        Notification notification = builder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(con);
        // A fixed id means each new notification replaces the previous one.
        int id = 999;
        notificationManager.notify(id, notification);
    }

    /**
     * Starts queued intents in arrival order, then empties the queue so none is started twice.
     */
    public void callStoreDialog() {

        if (intentQ != null) {
            for (Intent intent : intentQ) {
                con.startActivity(intent);
            }
            intentQ.clear();
        }
    }

    public int getIntentQCount() {
        return intentQ.size();
    }
}
