/*
 * Base activity for SkyWay video calls. It holds one Peer and one Room in static fields, shared by
 * every instance of this class and its subclasses, plus this instance's local MediaStream. A
 * subclass calls initPeer, registers its callbacks through the listener setters, then calls
 * setMediaStream to capture the front camera into a Canvas. destroyPeer tears everything down in
 * this order: room close, renderer removal and stream close, Navigator.terminate, clearing the
 * Peer callbacks, disconnect, destroy. The lifecycle overrides let the window wake and show over
 * the lock screen between onStart and onStop, and route the volume keys to the call stream while
 * resumed.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.OnCallback;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomOption;

import net.elrivex.mysos.Common;

import org.json.JSONObject;

/**
 * SkyWayBaseActivity
 */
@SuppressWarnings("SpellCheckingInspection")
public class SkyWayBaseActivity extends BaseFragmentActivity {

    private static final String TAG = SkyWayBaseActivity.class.getSimpleName();

    /**
     * Track index used for rendering, enabling and renderer removal; all three calls pass this
     * same value.
     */
    public static final int SKYWAY_VIDEO_TRACK_NUMBER = 0; // SkyWayのVideoTrackナンバー指定

    /**
     * Static, so a Peer created by one activity is seen by every other instance until destroyPeer
     * sets it to null.
     */
    public static Peer peer;

    /**
     * This class only reads and closes the room. destroyPeer does not clear the reference.
     */
    public static Room room;

    /**
     * Set by setMediaStream and released in destroyPeer. It stays null if no Peer existed when
     * setMediaStream ran, and updateVideoTrack then does nothing.
     */
    public MediaStream localMediaStream;

    /**
     * アプリケーション起動処理
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 最終通知の削除
        Common.lastNotifyDel(getApplicationContext());
    }

    /**
     * Peer初期化
     *
     * @param myId String
     */
    protected void initPeer(String myId) {

        // PeerKeyの設定
        PeerOption option = new PeerOption();
        option.key = "YOUR_SKYWAY_API_KEY";
        option.domain = "net.elrivex.mysos";
        // ALL_LOGS turns on every SDK log level. Assigning peer below overwrites any earlier Peer
        // without disconnecting or destroying it.
        option.debug = Peer.DebugLevelEnum.ALL_LOGS;

        // Peerインスタンスの生成
        peer = new Peer(this, myId, option);
    }

    /**
     * Peerリスナー設定（OPEN）
     * @param onCallback OnCallback
     */
    public void setPeerOpenListener(OnCallback onCallback) {
        // Each Peer setter silently does nothing before initPeer has run, so initPeer must come
        // first for the callback to be registered.
        if (peer != null && onCallback != null) {
            peer.on(Peer.PeerEventEnum.OPEN, onCallback);
        }
    }

    /**
     * Peerリスナー設定（CALL）
     * @param onCallback OnCallback
     */
    public void setPeerCallListener(OnCallback onCallback) {
        if (peer != null && onCallback != null) {
            peer.on(Peer.PeerEventEnum.CALL, onCallback);
        }
    }

    /**
     * Peerリスナー設定（CLOSE）
     * @param onCallback OnCallback
     */
    public void setPeerCloseListener(OnCallback onCallback) {
        if (peer != null && onCallback != null) {
            peer.on(Peer.PeerEventEnum.CLOSE, onCallback);
        }
    }

    /**
     * Peerリスナー設定（DISCONNECTED）
     * @param onCallback OnCallback
     */
    public void setPeerDisconnectedListener(OnCallback onCallback) {
        if (peer != null && onCallback != null) {
            peer.on(Peer.PeerEventEnum.DISCONNECTED, onCallback);
        }
    }

    /**
     * Peerリスナー設定（ERROR）
     * @param onCallback OnCallback
     */
    public void setPeerErrorListener(OnCallback onCallback) {
        if (peer != null && onCallback != null) {
            peer.on(Peer.PeerEventEnum.ERROR, onCallback);
        }
    }

    /**
     * Roomリスナー設定（OPEN）
     * @param onCallback OnCallback
     */
    public void setRoomOpenListener(OnCallback onCallback) {
        // The Room setters register nothing while room is null, and give no error.
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.OPEN, onCallback);
        }
    }

    /**
     * Roomリスナー設定（CLOSE）
     * @param onCallback OnCallback
     */
    public void setRoomCloseListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.CLOSE, onCallback);
        }
    }

    /**
     * Roomリスナー設定（PEER_JOIN）
     * @param onCallback OnCallback
     */
    public void setRoomPeerJoinListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.PEER_JOIN, onCallback);
        }
    }

    /**
     * Roomリスナー設定（PEER_LEAVE）
     * @param onCallback OnCallback
     */
    public void setRoomPeerLeaveListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.PEER_LEAVE, onCallback);
        }
    }

    /**
     * Roomリスナー設定（STREAM）
     * @param onCallback OnCallback
     */
    public void setRoomStreamListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.STREAM, onCallback);
        }
    }

    /**
     * Roomリスナー設定（REMOVE_STREAM）
     * @param onCallback OnCallback
     */
    public void setRoomRemoveStreamListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.REMOVE_STREAM, onCallback);
        }
    }

    /**
     * Roomリスナー設定（DATA）
     * @param onCallback OnCallback
     */
    public void setRoomDataListener(OnCallback onCallback) {
        if (room != null && onCallback != null) {
            room.on(Room.RoomEventEnum.DATA, onCallback);
        }
    }

    /**
     * SFUルームへのデータ送信
     *
     * @param roomModeEnum RoomModeEnum
     * @param text String
     */
    public void send(RoomOption.RoomModeEnum roomModeEnum, String text) {
        // Only SFU mode sends. Any other mode, a null room, or null or empty text drops the
        // message silently.
        if (RoomOption.RoomModeEnum.SFU.equals(roomModeEnum)
            && room != null
            && !TextUtils.isEmpty(text)) {
            room.send(text);
        }
    }

    /**
     * MediaStream設定
     *
     * @param context Context
     * @param canvas Canvas
     */
    public void setMediaStream(Context context
        , Canvas canvas
    ) {

        // Without a Peer nothing is captured, and localMediaStream keeps its previous value.
        if (peer != null) {
            // Navigatorの初期化
            Navigator.initialize(peer);

            // MediaConstraintsの設定
            MediaConstraints constraints = new MediaConstraints();
            // The front camera is requested, and the screen size below caps the capture size.
            constraints.cameraPosition = MediaConstraints.CameraPositionEnum.FRONT;

            // ディスプレイサイズに応じて調整
            screenSizeAdjustment(context, constraints);

            // MediaStreamの取得
            localMediaStream = Navigator.getUserMedia(constraints);

            // videoTrackにレンダリング
            localMediaStream.addVideoRenderer(canvas, SKYWAY_VIDEO_TRACK_NUMBER);

            // This puts the canvas surface above other media surfaces in the window, which suits a
            // small local preview.
            canvas.setZOrderMediaOverlay(true);
        }

    }

    /**
     * 端末サイズ調整
     *
     * @param context Context
     * @param object Object
     */
    public static void screenSizeAdjustment(Context context, Object object) {

        // 画面サイズの取得
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point real = new Point();
        display.getRealSize(real);
        // 幅を画面幅の１／４、高さを幅の1.3倍とする
        int width = (int) ((real.x * 1.0) / 4.0);
        int height = (int) (width * 1.3);
        // MeasureSpec keeps its mode in the top two bits. A pixel count such as 270 has them
        // clear, so getMode gives UNSPECIFIED (0) and makeMeasureSpec returns the same 270.
        int widthMode = View.MeasureSpec.getMode(width);
        int heightMode = View.MeasureSpec.getMode(height);
        width = View.MeasureSpec.makeMeasureSpec(width, widthMode);
        height = View.MeasureSpec.makeMeasureSpec(height, heightMode);

        Log.d(TAG,"width = " + width);
        Log.d(TAG,"height = " + height);
        // A MediaConstraints takes the values as its maximum capture size, a View takes them as
        // its layout size, and any other object is left unchanged.
        if (object instanceof MediaConstraints) {
            MediaConstraints constraints = (MediaConstraints) object;
            constraints.maxHeight = height;
            constraints.maxWidth = width;

        } else if (object instanceof View) {

            View view = (View) object;
            // The cast throws ClassCastException unless the view sits in a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);

        }
    }

    /**
     * VideoTrack有効/無効
     *
     * @param enable boolean
     */
    public void updateVideoTrack(boolean enable) {
        if (localMediaStream != null) {
            // This only mutes or resumes the outgoing video; the camera stays open until
            // destroyPeer closes the stream.
            localMediaStream.setEnableVideoTrack(SKYWAY_VIDEO_TRACK_NUMBER, enable);
        }
    }

    /**
     * 切断
     */
    public void roomDisconnection() {
        // The room is closed only while a Peer also exists.
        if (peer != null && room != null) {
            room.close();
        }
    }

    /**
     * Peerの破棄
     *
     * @param canvas Canvas
     */
    public void destroyPeer(Canvas canvas) {

        // ルーム退出（切断）
        roomDisconnection();

        // The renderer is detached before close(), and close() stops camera and microphone. A null
        // canvas skips both steps.
        if (localMediaStream != null && canvas != null) {
            // 配信を止めたいMediaStreamからLocalRendererを削除
            localMediaStream.removeVideoRenderer(canvas, SkyWayBaseActivity.SKYWAY_VIDEO_TRACK_NUMBER);
            // MediaStreamが持つカメラ・マイクデバイスの停止(close()を使用しないとカメラ・マイクデバイスは停止しない）
            localMediaStream.close();
        }

        // NavigatorのMediaStreamの解除
        Navigator.terminate();

        // Peerの削除
        if (peer != null) {
            // The five Peer callbacks that the setters register are replaced with null before
            // disconnecting. The Room callbacks are left as they are.
            peer.on(Peer.PeerEventEnum.OPEN, null);
            peer.on(Peer.PeerEventEnum.CALL, null);
            peer.on(Peer.PeerEventEnum.CLOSE, null);
            peer.on(Peer.PeerEventEnum.DISCONNECTED, null);
            peer.on(Peer.PeerEventEnum.ERROR, null);

            // Peerの切断
            if (!peer.isDisconnected()) {
                peer.disconnect();
            }

            // Peerの破棄
            if (!peer.isDestroyed()) {
                peer.destroy();
            }
            peer = null;
        }
    }

    /**
     * ダイアログ画面起動
     *
     * @param activity Activity
     * @param o Object
     */
    public void startDialogActivity(Activity activity, Object o) {

        // Nothing is started for a null or finishing activity, or for a null payload.
        if (activity == null || activity.isFinishing() || o == null) return;

        Intent intent = new Intent(activity.getApplicationContext(), DialogActivity.class);
        // The payload travels as String.valueOf text: a JSONObject as its JSON text and a
        // Throwable as its toString. DIALOG_SEND_SW carries the ordinal that tells which kind it
        // was.
        intent.putExtra("DIALOG_SEND_DATA", String.valueOf(o));

        // Any other type keeps 0, the ordinal of the first DIALOG_SELECT constant.
        int selectNum = 0;
        if (o instanceof String) {
            selectNum = DialogActivity.DIALOG_SELECT.STRING.ordinal();
        } else if (o instanceof JSONObject) {
            selectNum = DialogActivity.DIALOG_SELECT.JSON_OBJECT.ordinal();
        } else if (o instanceof Throwable) {
            selectNum = DialogActivity.DIALOG_SELECT.NET_LIB_ERROR.ordinal();
        }
        intent.putExtra("DIALOG_SEND_SW", selectNum);
        // The dialog is started from this activity, not from the one passed in, and this activity
        // then finishes.
        startActivity(intent);
        finish();
    }

    /**
     * Viewデータクリーンアップ
     *
     * @param view View
     */
    public static final void cleanupView(View view) {
        // Walks the view tree depth first, detaching the foreground drawable and background of
        // each ImageView so that no image stays referenced by those views.
        if (view instanceof ImageView) {
            ImageView iv = ((ImageView) view);
            iv.setImageDrawable(null);
            iv.setBackground(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) view);
            for (int i = 0; i < vg.getChildCount(); i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * パーミッション設定完了通知
     *
     * @param requestCode  複数リクエストの通算値
     * @param permissions  設定待ちになったパーミッション一覧
     * @param grantResults パーミッションの設定状況一覧
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 開始時処理
     */
    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        // The four flags let a call screen light the display and appear over the lock screen while
        // started; onStop clears the same four.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 入力有効時処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // While resumed, the hardware volume keys change the voice-call stream. onPause restores
        // the default before calling super.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * 一時停止処理
     */
    @Override
    protected void onPause() {
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        super.onPause();
    }

    /**
     * 停止時処理
     */
    @Override
    protected void onStop() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onStop();
    }

    /**
     * 終了処理
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * ローメモリ
     */
    @Override
    public void onLowMemory () {
        super.onLowMemory();
        // System.gc only asks for a collection, and the runtime may ignore it.
        System.gc();
    }
}
