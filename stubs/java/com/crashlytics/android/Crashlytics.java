// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: there is no crash reporter, so nothing is started or reported.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }

    /**
     * The custom keys would go with crash reports; without a reporter they go nowhere.
     */
    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }
}
