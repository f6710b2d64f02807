// Stand-in for Google Analytics (com.google.android.gms.analytics, not served): hands out trackers
// that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One instance per process; newTracker gives a tracker for a tracker configuration resource.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker for the tracker configuration of that xml resource. The configuration only
     * sets up uploading, which this stand-in does not do.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
