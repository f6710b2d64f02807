package net.elrivex.mysos.listener;

/**
 * <pre>
 * 確認ダイアログ時のパーミッション処理Listener.
 * ロケーションサービス機能ＯＦＦ時に聞き取り確認ダイアログを
 * させる処理周りの処理を、各種降先の画面(Activity)にて、
 * 確認ダイアログ表示後の
 * 各種処理（はい、いいえ 押下時）の処理内容を定義する。
 * </pre>
 */
public interface LocationSettingConfirmDialogListener {
    /**
     * Called for the yes button of the confirm dialog; onLocationNegative is called for no.
     */
    void onLocationPositive();
    void onLocationNegative();
}
