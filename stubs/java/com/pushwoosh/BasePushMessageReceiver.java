// Stand-in for the Pushwoosh SDK's com.pushwoosh.BasePushMessageReceiver (the SDK is not served by any Maven registry).
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push message broadcasts the app registers it for and hands each to onMessageReceive.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
