// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: makes trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    /**
     * Holds no state, so a new one serves as well as a shared one.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Nothing to dispatch, now or periodically: the trackers send nothing.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public void dispatchLocalHits() {
    }
}
