package net.elrivex.mysos.listener;

import net.elrivex.mysos.activity.ReliefRequestActivity;

/**
 * <pre>
 * ＩＦ定義 Fragment用Listener.
 *
 * FragmentからAc（Activity）のメソッドを呼び出すためのListener.
 *  ・onPrevFragment　：１つ前のFragmentに戻すときにag側から呼び出す。
 *  ・getTabPosition ： タブの位置（インデックス番号）を取得する。
 *  ・setBackKeyListener ：　前画面へ戻すときのボタンイベント時の処理。
 * </pre>
 */
public interface onFragmentInteractionListener {
    // 前の画面に戻す
    void onPrevFragment();
    // 現在のTabのIndexを取得
    int getTabPosition();
    // タブレイアウトの設定
    void setTabLayout(boolean isTab);
    // 前画面へ戻すときのボタンイベント時の処理。
    void setBackKeyListener(ReliefRequestActivity.BackKeyListener backKeyListener);
    // 前画面へ戻すときのボタンイベント時の処理。
    void setBackStateListener(ReliefRequestActivity.BackStateListener backStateListener);
}
