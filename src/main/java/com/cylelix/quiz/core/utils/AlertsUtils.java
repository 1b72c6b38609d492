/*
 * Shows simple one-button alert dialogs whose title, button label and, in some overloads, message
 * come from localized strings or Android resources. Every overload ends in showAlert(Context,
 * String, String), and callers reach the single instance through sharedInstance().
 */
package com.cylelix.quiz.core.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.cylelix.quiz.core.localization.LocalizationManager;

public class AlertsUtils {
    private static AlertsUtils sharedInstance = null;

    /**
     * The instance is created on the first call and returned on every later one.
     */
    public static AlertsUtils sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AlertsUtils();
        }
        return sharedInstance;
    }

    public void showAlertError(Context context, String message) {
        showAlert(context, LocalizationManager.sharedInstance().localizedString("globals.error"), message);
    }

    /**
     * resId is resolved through the given context's resources before delegating, so an unknown id
     * throws from getString.
     */
    public void showAlertError(Context context, int resId) {
        showAlertError(context, context.getResources().getString(resId));
    }

    public void showAlertInfo(Context context, String message) {
        showAlert(context, LocalizationManager.sharedInstance().localizedString("globals.info"), message);
    }

    public void showAlertInfo(Context context, int resId) {
        showAlertInfo(context, context.getResources().getString(resId));
    }

    public void showAlert(Context context, int titleResID, int messageResID) {
        showAlert(context, context.getResources().getString(titleResID), context.getResources().getString(messageResID));
    }

    public void showAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The positive button has a null listener, so pressing it only dismisses the dialog;
        // create() and show() run at once on the calling thread.
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), null)
                .create()
                .show();
    }
}
