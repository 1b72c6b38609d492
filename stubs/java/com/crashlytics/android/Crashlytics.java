// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: keeps the custom keys in memory and reports nothing.
package com.crashlytics.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, Object> keys = new HashMap<>();

    /**
     * Nothing to start: there is no crash reporter.
     */
    public static void start(Context context) {
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }
}
