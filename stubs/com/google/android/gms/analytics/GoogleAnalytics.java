/* Stand-in for Google Analytics (an analytics service, not rebuilt): hands out trackers. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    /**
     * A new instance on every call, unlike the library's shared singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
