/*
 * Sends screen views, events and social hits to Google Analytics through one process-wide
 * instance. initGATracker must be called before sharedInstance returns anything but null. The
 * constructor builds a tracker only when Google Play services reports SUCCESS, and each tracking
 * method does nothing while the tracker is null. Hits are dispatched locally every 60 seconds, and
 * close forces a dispatch and clears the shared instance.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GATracker {

    private static final String BEHAVIOR_EVENT_CATEGORY = "Behavior event";
    private static final String DATA_EVENT_CATEGORY = "Data event";
    private static final String UI_ACTION_CATEGORY = "UI Action";
    private static final String SHARE_ACTION_NAME = "share";
    private static GATracker sharedInstance;

	private Tracker tracker;
    private Context context;

    public static void initGATracker(Context context) {
        // Calling this again replaces the previous instance without dispatching its pending hits.
        sharedInstance = new GATracker(context);
    }

    public static GATracker sharedInstance() {
        return sharedInstance;
    }

	public GATracker(Context context) {
		// When Play services are unavailable, both context and tracker stay null, so every later
		// call on this object is a no-op.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			Log.e(getClass().getSimpleName(), "Google Play services unavailable");
		} else {
            this.context = context;
			tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
            // Set dispatch period.
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(60);
        }
	}

	public void trackView(String viewName) {
		if(tracker != null) {
			tracker.setScreenName(viewName);
			// setScreenName stays on the tracker, so hits sent afterwards also carry this screen
			// name.
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

    public void trackUIEvent(String label) {
        String action = label;
        if(tracker != null) {
            // The given label is sent as both the event action and the event label.
            tracker.send(new HitBuilders.EventBuilder().setCategory(UI_ACTION_CATEGORY).setAction(action).setLabel(action).build());
        }
    }

    public void trackSocialInvitation(String type) {
        if(tracker != null) {
            // The type becomes the social network, and the action is always the fixed "share".
            tracker.send(new HitBuilders.SocialBuilder().setNetwork(type).setAction(SHARE_ACTION_NAME).build());
        }
    }

    public void trackDataEvent(String type, String info) {
        String action = type;
        String label = info;
        if(tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(DATA_EVENT_CATEGORY).setAction(action).setLabel(label).build());
        }
    }

    public void trackBehaviorEvent(String behavior) {
        String action = behavior;
        String label = behavior;
        if(tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(BEHAVIOR_EVENT_CATEGORY).setAction(action).setLabel(label).build());
        }
    }

    public void close() {
        if(tracker != null) {
            GoogleAnalytics.getInstance(context).dispatchLocalHits();
            // The shared instance is cleared only when a tracker exists. The tracker field is not
            // reset, so a reference kept to this object can still send hits.
            sharedInstance = null;
        }
    }
}
