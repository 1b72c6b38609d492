package com.cylelix.quiz.core;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity that keeps a persistent launch count and tells the subclass about the first
 * launch and about a change of installed version.
 * A launch is counted each time the activity comes to the foreground (onResume), so a check run on
 * every resume for an exact count matches once and only once.
 */
public abstract class TOMMainActivity extends FragmentActivity {
    private static final String PREFERENCES_NAME = "QuizPreferences";
    private static final String LAUNCHES_COUNT_KEY = "launchesCount";
    private static final String APPLICATION_VERSION_KEY = "applicationVersion";

    //region Activity overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            checkApplicationVersion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        preferences.edit().putInt(LAUNCHES_COUNT_KEY, preferences.getInt(LAUNCHES_COUNT_KEY, 0) + 1).commit();
    }
    //endregion

    protected int getLaunchesCount() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getInt(LAUNCHES_COUNT_KEY, 0);
    }

    /**
     * The version is the versionCode as a String and the short version is the versionName. No
     * stored version means first launch; a stored one that differs means upgrade.
     */
    private void checkApplicationVersion() {
        String version;
        String shortVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = Integer.toString(packageInfo.versionCode);
            shortVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        String storedVersion = preferences.getString(APPLICATION_VERSION_KEY, null);
        // The version is stored first, so a failure in the callback does not repeat it forever.
        preferences.edit().putString(APPLICATION_VERSION_KEY, version).commit();
        if (storedVersion == null) {
            applicationFirstLaunch();
        } else if (!storedVersion.equals(version)) {
            applicationDidUpgrade(version, shortVersion);
        }
    }

    protected abstract void applicationFirstLaunch();

    protected abstract void applicationDidUpgrade(String explicitlyPassedApplicationVersion, String explicitlyPassedApplicationShortVersion);
}
