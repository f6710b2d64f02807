package net.elrivex.mysos.listener;

/**
 * <pre>
 * フォルダ置き場選択ボタンイベント周りの処理Listener.
 *
 * フォルダ置き場選択用ボタンにアラートダイアログを選択した際の各種イベント内容を
 * onClinicListDialogItemClickで各子ダイアログ毎に、クリック時の処理を行う。
 * ユーザーがリスト上のアイテムを選択したときの呼び出す処理内容を行う。
 * 依存クラス（呼び出し側）：ClinicListDialog
 * </pre>
 */
public interface ClinicListDialogListener {

    /**
     * リストのアイテム押下時の処理.
     *
     * @param which リストアイテムの選択行数
     */

    void onClinicListItemClick(int which);
}
