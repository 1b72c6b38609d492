// Stand-in for the Pushwoosh SDK's com.pushwoosh.BasePushMessageReceiver (the SDK is not served by any Maven registry).
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push message broadcast (action package name + PushManager.PUSH_MESSAGE_ACTION) and
 * hands it to onMessageReceive when it carries the message's JSON in PushManager.JSON_DATA_KEY.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null
                || !intent.getAction().equals(context.getPackageName() + PushManager.PUSH_MESSAGE_ACTION)
                || !intent.hasExtra(PushManager.JSON_DATA_KEY))
            return;

        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
