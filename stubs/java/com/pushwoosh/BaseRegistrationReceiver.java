// Stand-in for the Pushwoosh SDK's com.pushwoosh.BaseRegistrationReceiver (the SDK is not served by any Maven registry).
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives PushManager's registration broadcast (token in PushManager.REGISTER_EVENT) and hands
 * it to onRegisterActionReceive.
 */
public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null
                || !intent.getAction().equals(context.getPackageName() + PushManager.REGISTER_BROAD_CAST_ACTION))
            return;

        onRegisterActionReceive(context, intent);
    }

    protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
