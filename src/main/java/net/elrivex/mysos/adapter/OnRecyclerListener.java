package net.elrivex.mysos.adapter;

import android.view.View;

/**
 * Tap on one row of a RecyclerView, reported by its adapter.
 */
public interface OnRecyclerListener {
    /**
     * @param view     the tapped row
     * @param position its position in the adapter
     */
    void onRecyclerClicked(View view, int position);
}
