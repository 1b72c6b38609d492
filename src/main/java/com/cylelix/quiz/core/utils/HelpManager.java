/*
 * Shows a help alert at most once per screen. The screen is keyed by the class name of the
 * Activity or Fragment, and a boolean under that key in the private "QuizPreferences" preferences
 * records that the help was shown. initHelpManager must run before sharedInstance returns
 * non-null.
 */
package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.localization.LocalizationManager;

public class HelpManager {

    private static HelpManager sharedInstance;

    public static HelpManager sharedInstance() {
        return sharedInstance;
    }

    public static void initHelpManager(Context applicationContext) {
        sharedInstance = new HelpManager(applicationContext);
    }

    private Context context;

    private HelpManager(Context context) {
        this.context = context;
    }

    public void showHelp(Fragment fragment, String message) {
        // The fragment must be attached, since its activity supplies the preferences and hosts the
        // alert.
        showHelp(fragment.getActivity(), fragment.getClass().getName(), message);
    }

    public void showHelp(Activity activity, String message) {
        showHelp(activity, activity.getClass().getName(), message);
    }

    private void showHelp(Activity activity, String name, String message) {
        SharedPreferences pref = activity.getSharedPreferences("QuizPreferences", Context.MODE_PRIVATE);
        boolean helpDisplayed = pref.getBoolean(name, false);
        if (!helpDisplayed) {
            // mark help as displayed
            SharedPreferences.Editor edit = pref.edit();
            // The flag is set before the alert is shown, so the help is never shown a second time,
            // even if showing it fails. commit writes synchronously.
            edit.putBoolean(name, true);
            edit.commit();

            // The title is the localized "globals.help" string.
            AlertsUtils.sharedInstance().showAlert(activity,
                    LocalizationManager.sharedInstance().localizedString("globals.help"),
                    message);
        }
    }
}
