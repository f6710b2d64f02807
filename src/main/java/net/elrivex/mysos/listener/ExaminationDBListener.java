package net.elrivex.mysos.listener;

/**
 * <pre>
 * データベース処理Listener.
 *
 * データベースのFragmentといったUI処理のスレッドとの間での、
 * 処理に時間がかかる等でスレッドが固められる事象に対応する為、
 * ダイアログ処理をUIスレッドとして扱う為、処理クラス（データベース）から
 * 状態をFragmentへ通知させる為のListenerクラス。
 * </pre>
 */
public interface ExaminationDBListener {
    /**
     * Called when the database work finishes, with addResult as its result code.
     */
    void onFinishDB(int addResult);
}
