package net.elrivex.mysos.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * View のリソース解放: lets a screen's images go when it is destroyed.
 */
public class ViewUtil {

    /**
     * Clears the image and background of every ImageView in view and below it. view may be null
     * (a fragment's getView() after its view is gone).
     */
    public static void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }
}
