/*
 * A count-up timer driven by Handler messages on the thread that creates it. Each message measures
 * the elapsed milliseconds since baseTime, stores them in eTime, calls onTick and schedules the
 * next message after interval. start sets baseTime to now. stop removes the pending message but
 * keeps eTime. restart moves baseTime back by eTime, so counting resumes from where it stopped.
 */
package net.elrivex.mysos.task;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * タイマークラス
 * <br />
 */
public abstract class CountUpTimerAbstract {

    /** millisecond */
    private final long interval;

    /**
     * The only message type; it is removed and re-sent to keep a single tick chain.
     */
    private static final int MSG = 1;

    /** タイマー開始(reset)時刻 */
    private long baseTime;

    /** 前回停止時刻 */
    private long eTime;

    /**
     * @param interval millisecond
     */
    public CountUpTimerAbstract(long interval) {
        this.interval = interval;
    }

    /**
     * タイマー開始
     * reset()と静止時刻リセット
     */
    public void start() {
        baseTime = SystemClock.elapsedRealtime();
        // Removing any pending tick before sending a new one means that calling start twice does
        // not produce two tick chains.
        handler.removeMessages(MSG);
        handler.sendMessage(handler.obtainMessage(MSG));
    }
    
    /**
     * タイマー再開
     * reset()と静止時刻は保持
     */
    public void restart(){
    	
    	// For example, after stopping at eTime 5000 ms, baseTime becomes now − 5000, so the first
    	// tick reports about 5000 ms.
    	baseTime = SystemClock.elapsedRealtime() - eTime;

    	handler.removeMessages(MSG);
    	handler.sendMessage(handler.obtainMessage(MSG));
    }

    /**
     * タイマー停止
     * 静止時刻保持
     */
    public void stop() {
        handler.removeMessages(MSG);
    }

    /**
     * タイマークリア
     * タイマーの経過時間をリセット
     */
    public void reset(){

        synchronized(this) {
            // reset does not touch the handler: a running timer keeps ticking from zero, and a
            // stopped timer keeps its old eTime until the next tick.
            baseTime = SystemClock.elapsedRealtime();
        }
    }

    private Handler handler = new Handler() {

        // ハンドラのメッセージを受け取るメソッド
        @Override
        public void handleMessage(Message msg) {

            synchronized(this) {

                long t = SystemClock.elapsedRealtime() - baseTime;

                // eTime is the value that restart resumes from after stop.
                eTime = t;

                // コンストラクタで指定したinterval間隔でタイマー実行される
                onTick(t);

                // 次の呼出を予約
                sendMessageDelayed(obtainMessage(MSG), interval);
            }
        }
    };

    /**
     * タイマー定期処理
     * @param elapsedMillis 経過時間 millisecond
     */
    public abstract void onTick(long elapsedMillis);
}
