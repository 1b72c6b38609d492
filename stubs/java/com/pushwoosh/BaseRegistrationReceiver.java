// Stand-in for the Pushwoosh SDK's com.pushwoosh.BaseRegistrationReceiver (the SDK is not served by any Maven registry).
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives PushManager's registration broadcast, which the app registers it for, and hands it to
 * onRegisterActionReceive.
 */
public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
