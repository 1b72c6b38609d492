// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The stand-in services are always present.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
