package net.elrivex.mysos.listener;

/**
 * 実行画面型Fragment用Listener.
 *
 * 実行画面型Fragmentにて必要な処理を受け付けるListenerを定義。
 */
public interface InspectionResultsListener {
    /**
     * Fragmentに対するDB登録が完了した結果を通知する.
     *
     * @param gmcdate  Google Meet予定日時（yyyy/MM/dd)
     */
    void   onFinishPostInspectionData( String gmcdate);
}
