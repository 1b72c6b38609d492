/*
 * Tests the rate prompt, the contact mail and the sharing channels. The launch count is stored in
 * QuizPreferences before start, and it decides when the prompt appears. installAppFor registers
 * fake composers so that mail and SMS intents resolve, and the last test leaves them out to reach
 * the error alerts. nextStarted unwraps a chooser to the intent inside it, so assertions see the
 * mail or share intent itself. ratePromptsShown counts the dialogs titled with the prompt.
 */
package com.cylelix.quiz.core;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt at the configured launch count, the contact mail and sharing the app. */
public class RatePromptTest extends AppTestBase {

    private static final String RATE_PROMPT = "Do you enjoy the game? Please rate it!";
    private static final String SHARING_URL = "http://localhost:8080/share/quizflagsduel";

    /** Installs an app that handles the intents of the scheme (a mail or SMS composer). */
    private void installAppFor(String action, String scheme) {
        // The component is made up; its filter carries the action, the DEFAULT category and the
        // scheme, so intent resolution finds a handler for mailto or sms.
        ComponentName app = new ComponentName("com.example." + scheme, "Composer");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The intent the app started last, the one inside its chooser if it offered one. */
    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This expects an activity to have been started. A chooser is replaced by the intent in
        // its EXTRA_INTENT, and any other intent is returned as is.
        return intent.getAction().equals(Intent.ACTION_CHOOSER) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private void setLaunchesCount(int count) {
        // A flag named after MainActivity is written together with the count; commit writes
        // synchronously, so both are in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("QuizPreferences", Context.MODE_PRIVATE).edit()
                .putInt("launchesCount", count).putBoolean(MainActivity.class.getName(), true).commit();
    }

    private int ratePromptsShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so untitled dialogs never match.
            if (RATE_PROMPT.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void ratePromptContactMailAndSharing() {
        installAppFor(Intent.ACTION_SENDTO, "mailto");
        installAppFor(Intent.ACTION_VIEW, "sms");
        // The third launch (startCountNeededToRateApplication); the help was seen on the first.
        setLaunchesCount(2);
        loginAs("alice", "alice-pass");
        startApp();
        assertTrue(texts().contains(RATE_PROMPT));
        click("Rate the app");
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());

        // The menu's Rate button asks again; "comment" writes the contact mail.
        click("Rate the app");
        click("Send a comment");
        Intent mail = nextStarted();
        // For mailto data the scheme-specific part is the address.
        assertEquals("contact@example.com", mail.getData().getSchemeSpecificPart());
        // The mail text ends with the app id block, followed by a separator and empty lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("App ID : \ncom.cylelix.quiz.tom.quizflagsduel\n----------------------------\n\n"));
        click("Rate the app");
        click("No, thanks");
        assertTrue(texts().contains("No problem. You can rate the app later from the main menu."));
        click("OK");
        click("Contact us");
        assertEquals("contact@example.com", nextStarted().getData().getSchemeSpecificPart());

        // Sharing, offered when adding a friend: every channel is enabled in the configuration.
        click("Play");
        click("OK");
        click("Duel");
        click("A friend");
        // Each row pairs a channel's button with text that must appear in the intent it starts,
        // for example the sharer URL with the sharing URL for Facebook, or the invitation naming
        // alice for the others.
        String[][] channels = {{"Facebook", "https://www.facebook.com/sharer/sharer.php?u=" + SHARING_URL},
                {"Twitter", "I play Flags Quiz Duel as alice. Challenge me to a duel!"},
                {"Email", "Hi! I play Flags Quiz Duel as alice. Get it here and challenge me: " + SHARING_URL},
                {"Message", "Challenge me on Flags Quiz Duel, my pseudo is alice: " + SHARING_URL}};
        for (String[] channel : channels) {
            click("Add a friend");
            click("No");
            click(channel[0]);
            Intent shared = nextStarted();
            // The data string and the extras are joined, so the text matches whichever of the two
            // carries it.
            assertTrue(channel[0] + " " + shared, (shared.getDataString() + " " + shared.getExtras()).contains(channel[1]));
        }
    }

    private void leaveAndComeBack() {
        controller.pause().stop().restart().resume();
        // The short idle gives the resumed app time to decide whether to prompt.
        idle(100);
    }

    @Test
    public void ratePromptOnlyAtTheConfiguredLaunch() {
        // Each coming to the foreground counts as a launch; only the third asks.
        setLaunchesCount(0);
        startApp();
        // With the count at 0 this start is launch 1. Two returns make launch 3, which prompts
        // once, and launch 4 leaves the count at 1.
        assertEquals(0, ratePromptsShown());
        leaveAndComeBack();
        assertEquals(0, ratePromptsShown());
        leaveAndComeBack();
        assertEquals(1, ratePromptsShown());
        leaveAndComeBack();
        assertEquals(1, ratePromptsShown());
    }

    @Test
    public void withoutAMailOrMessageAppAnErrorIsShown() {
        loginAs("alice", "alice-pass");
        startApp();
        click("Contact us");
        // No composer is installed in this test, so the contact mail has no app to open.
        assertTrue(texts().contains("No mail application is set up on this device."));
        click("OK");
        click("Play");
        click("OK");
        click("Duel");
        click("A friend");
        click("Add a friend");
        click("No");
        click("Email");
        assertTrue(texts().contains("No mail application is set up on this device."));
        click("OK");
        click("Add a friend");
        click("No");
        click("Message");
        assertTrue(texts().contains("This device cannot send messages."));
        // None of the three attempts started an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
