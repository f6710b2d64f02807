package net.elrivex.mysos.task;

/**
 * 通話時間タイマー: counts up every second and reports the elapsed time to its callback.
 */
public class CountUpTimerTask extends CountUpTimerAbstract {

    private static final long INTERVAL = 1000L;

    /**
     * Receives the elapsed time.
     */
    public interface CountUpTimerTaskCallBack {
        /**
         * @param progressTime elapsed time, millisecond
         */
        void countUpDidEnd(long progressTime);
    }

    private final CountUpTimerTaskCallBack callBack;

    public CountUpTimerTask(CountUpTimerTaskCallBack callBack) {
        super(INTERVAL);
        this.callBack = callBack;
    }

    @Override
    public void onTick(long elapsedMillis) {
        callBack.countUpDidEnd(elapsedMillis);
    }
}
