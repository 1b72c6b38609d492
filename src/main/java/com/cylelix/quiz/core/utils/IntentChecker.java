/*
 * Checks whether any installed activity can handle an intent and launches it only in that case,
 * from either an Activity or a support Fragment. Each launcher calls isIntentAvailable first, so
 * when nothing resolves the caller gets false instead of an ActivityNotFoundException.
 */
package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import java.util.List;

public class IntentChecker {

    public static boolean isIntentAvailable(Context ctx, Intent intent)
    {
        PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities in CATEGORY_DEFAULT, which are the
        // ones an implicit start can actually reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
            return true;
        else
            return false;
    }

    public static boolean startIntentIfAvailable(final Activity activity, final Intent intent, int requestCode)
    {
        if (IntentChecker.isIntentAvailable(activity, intent))
        {
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    public static boolean startIntentIfAvailable(final Fragment fragment, final Intent intent, int requestCode)
    {
        // A fragment has no PackageManager of its own, so the lookup uses the host activity. The
        // launch still goes through the fragment, so the fragment's onActivityResult receives the
        // result.
        if (IntentChecker.isIntentAvailable(fragment.getActivity(), intent))
        {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    public static boolean startIntentIfAvailable(Activity activity, Intent intent)
    {
        // The request code -1 is negative, so Android starts the activity without sending a result
        // back.
        return startIntentIfAvailable(activity, intent, -1);
    }

    public static boolean startIntentIfAvailable(Fragment fragment, Intent intent)
    {
        return startIntentIfAvailable(fragment, intent, -1);
    }
}
