/*
 * Builds the activity's badges through createBadges once a global layout pass has run, then
 * removes itself from chatIconBadge's view tree observer so later layouts don't repeat it.
 */
package net.elrivex.mysos.activity;

import android.view.ViewTreeObserver;

class TopMenuActivity$6 implements ViewTreeObserver.OnGlobalLayoutListener {
    final /* synthetic */ TopMenuActivity this$0;

    TopMenuActivity$6(TopMenuActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onGlobalLayout() {
        this.this$0.createBadges();
        this.this$0.chatIconBadge.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
