// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps the hits in a list and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TRACKING_ID_KEY = "&tid";
    private static final String SCREEN_NAME_KEY = "&cd";

    private final Map<String, String> parameters = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        parameters.put(TRACKING_ID_KEY, trackingId);
    }

    /**
     * The screen name is added to every later hit.
     */
    public void setScreenName(String screenName) {
        parameters.put(SCREEN_NAME_KEY, screenName);
    }

    /**
     * Keeps the hit, completed with the tracker's parameters.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(parameters);
        hit.putAll(params);
        hits.add(hit);
    }
}
