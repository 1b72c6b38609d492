// Stand-in for Google Play's licensing library (LVL) class com.google.android.vending.licensing.LicenseChecker: no key, no policy, no check.
package com.google.android.vending.licensing;

public class LicenseChecker {

    /**
     * Nothing to release: this stand-in never binds to the licensing service.
     */
    public synchronized void onDestroy() {
    }
}
