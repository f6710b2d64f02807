package net.elrivex.mysos.listener;

/**
 * <pre>
 * 共同通訳アプリ内で飛ぶ情報をのせたIntent用Listener.
 *
 * 共同通訳アプリ呼び出し処理(ComdialogFragment)のBusy画面のステータスを
 * ReliefRequestactivity内の共通progressDialog作成処理実行・解除をするファンクションIF.
 * </pre>
 *
 */
public interface ReliefRequestListener {
    /**
     * Busy中のダイアログの表示.
     *
     * 共同通訳アプリ内にあるprogress画面(Busy画面)を表示させる為のダイアログ表示処理
     */
    void onShowEasyProgress();

    /**
     * busy中のダイアログの非表示.
     *
      * 共同通訳アプリ内にあるprogress画面(Busy画面)の表示を解除させる為のダイアログ非表示処理
     */
    void onCloseEasyProgress();

    /**
     * Indexの取得.
     *
     *　各種Fragmentのindexを算出する
     *
     * @return index値を返す。
     */
    int  onGetPageIndex();
}
