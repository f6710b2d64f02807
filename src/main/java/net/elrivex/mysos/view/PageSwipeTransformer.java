package net.elrivex.mysos.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page change animation. A page leaving to the left (position below 0) and one coming in from the
 * right (position above 0) each slide their XOffset share of the usual distance (1 = the usual
 * slide, 0 = stays in place); the incoming page fades in from minAlphaIn. With both offsets and
 * minAlphaIn at 0 the pages cross-fade in place.
 */
public class PageSwipeTransformer implements ViewPager.PageTransformer {

    private float positionXOffsetOut = 1f;
    private float positionXOffsetIn = 1f;
    private float minAlphaIn = 1f;

    public PageSwipeTransformer setPositionXOffsetOut(float offset) {
        positionXOffsetOut = offset;
        return this;
    }

    public PageSwipeTransformer setPositionXOffsetIn(float offset) {
        positionXOffsetIn = offset;
        return this;
    }

    public PageSwipeTransformer setMinAlphaIn(float alpha) {
        minAlphaIn = alpha;
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            // Off screen: back to rest.
            page.setTranslationX(0f);
            page.setAlpha(1f);
            return;
        }
        float offset = position < 0f ? positionXOffsetOut : positionXOffsetIn;
        // The pager has already moved the page by position * width; keep back the share not slid.
        page.setTranslationX(-position * page.getWidth() * (1f - offset));
        page.setAlpha(position > 0f ? minAlphaIn + (1f - minAlphaIn) * (1f - position) : 1f);
    }
}
