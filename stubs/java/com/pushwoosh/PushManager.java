// Stand-in for the Pushwoosh SDK's com.pushwoosh.PushManager (the SDK is not served by any Maven registry).
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain push manager with no push service behind it. Registering makes a random token once, keeps
 * it in the app's private preferences and broadcasts the registration action; the app then reads
 * the token with getPushToken.
 */
public class PushManager {

    /** Suffix of the registration broadcast's action; the full action starts with the package name. */
    private static final String REGISTER_BROAD_CAST_ACTION = ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION";

    private static final String PREFERENCES_NAME = "com.pushwoosh.stand-in";
    private static final String PUSH_TOKEN_KEY = "pushToken";

    private static PushManager instance;

    private final Context context;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null)
            instance = new PushManager(context);
        return instance;
    }

    /**
     * The kept token, or null before the first registration.
     */
    public static String getPushToken(Context context) {
        return preferences(context).getString(PUSH_TOKEN_KEY, null);
    }

    /**
     * Nothing to start: there is no push service.
     */
    public void onStartup(Context context) {
    }

    /**
     * Makes the token on the first call and keeps it, then tells the app's registration receiver.
     */
    public void registerForPushNotifications() {
        String token = getPushToken(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences(context).edit().putString(PUSH_TOKEN_KEY, token).apply();
        }

        Intent intent = new Intent(context.getPackageName() + REGISTER_BROAD_CAST_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
