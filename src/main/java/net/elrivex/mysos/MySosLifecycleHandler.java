package net.elrivex.mysos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started and resumed screens, so that any class can ask whether the app is
 * visible, in the foreground, or showing a single screen that has just come (back) to the front.
 * Registered once in MySosApplication. Screens hosted inside an ActivityGroup (getParent() != null)
 * are not counted: their group is.
 */
public class MySosLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int started;
    private static int resumed;

    /**
     * True while at least one screen of the app is resumed (the user is using the app).
     */
    public static synchronized boolean isApplicationInForeground() {
        return resumed > 0;
    }

    /**
     * True while at least one screen of the app is started (visible). In onStop, after
     * super.onStop(), false means the app has just gone to the background.
     */
    public static synchronized boolean isApplicationVisible() {
        return started > 0;
    }

    /**
     * True while exactly one screen of the app is started. Moving between the app's own screens
     * always has two started for a while (the next one starts before the previous one stops), so
     * during onStart / onResume this is true only when the app comes to the front (from the
     * background, or from another app's window over it), and during onStop only when the app is
     * going to the background.
     */
    public static synchronized boolean isApplicationActiveBack() {
        return started == 1;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity.getParent() == null) {
            synchronized (MySosLifecycleHandler.class) {
                started++;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.getParent() == null) {
            synchronized (MySosLifecycleHandler.class) {
                resumed++;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.getParent() == null) {
            synchronized (MySosLifecycleHandler.class) {
                resumed = Math.max(0, resumed - 1);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.getParent() == null) {
            synchronized (MySosLifecycleHandler.class) {
                started = Math.max(0, started - 1);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only start/stop and resume/pause change the state.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Only start/stop and resume/pause change the state.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only start/stop and resume/pause change the state.
    }
}
