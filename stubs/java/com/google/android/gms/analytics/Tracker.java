// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: there is no analytics service, so the hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
