/*
 * Callback that reports a clicked item by its position.
 */
package net.elrivex.mysos.listener;

/**
 * 本アプリ用Listener.
 *
 */
public interface onRecyclerViewItemListener {
    public void onItemClick(int position);
}
