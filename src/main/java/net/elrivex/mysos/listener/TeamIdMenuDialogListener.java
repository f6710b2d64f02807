package net.elrivex.mysos.listener;

/**
 * <pre>
 * メニュー選択リスト表示リスナ.
 *
 * ボタン選択時のアラートダイアログ表示後のリスト項目選択時の処理内容を
 * 受け付けるリスナインターフェイス。
 *
 * 依存クラス（呼び出し側）：TeamIdMenuDialog.
 * </pre>
 */
public interface TeamIdMenuDialogListener {

    /**
     * メニュー選択時の処理.
     *
     * @param which リスト選択した番号
     */

    void onTeamIdMenuDialogItemClick(int which) ;
}
