/*
 * Checks that the app registers its push token with the server and how push messages become
 * alerts. receivePush sends the broadcast that carries a message. openedNotification builds the
 * intent of a tapped notification. alertsShown counts the shown dialogs whose message equals a
 * text. The tests expect exactly one alert per message, across a background trip, recreation and
 * new intents, and none while a quiz question is running.
 */
package com.cylelix.quiz.core;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pushwoosh.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Push registration and push messages. */
public class PushMessageTest extends AppTestBase {

    /** The push service delivering a message to the app. */
    private void receivePush(String title) {
        // The action is the package name plus .action.PUSH_MESSAGE_RECEIVE, and the JSON payload's
        // title is the text the alert shows.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_data_json_string", "{\"title\":\"" + title + "\"}"));
        idle(100);
    }

    /** How many alerts have shown the message. */
    private int alertsShown(String message) {
        int count = 0;
        // Every dialog shown during the test is counted, dismissed or not, so an alert shown twice
        // would give 2.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void registrationAndMessages() {
        loginAs("alice", "alice-pass");
        startApp();
        String token = PushManager.getPushToken(activity);
        // The token the push library gave the app must be stored on alice's learner and sent in
        // one pushconfig call with exactly this body.
        assertTrue(server.user("alice").learner.pushTokens.contains(token));
        boolean sent = false;
        for (QuizServer.Call call : server.calls()) {
            // The |= keeps sent true once any call matches the exact path and body.
            sent |= call.path.equals("/api/learner/l2/pushconfig") && call.body.equals("{\"adddevice\":{\"os\":\"android\",\"token\":\"" + token + "\"}}");
        }
        assertTrue(server.calls().toString(), sent);

        receivePush("Hello");
        assertEquals(1, alertsShown("Hello"));
        click("OK");
        // After a trip through the background and back, a new message must still give exactly one
        // alert.
        controller.pause().stop().restart().resume();
        idle(100);
        receivePush("Welcome back");
        assertEquals(1, alertsShown("Welcome back"));
    }

    private Intent openedNotification(String title) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"" + title + "\"}");
    }

    @Test
    public void notificationShownOnceAndMessagesDroppedDuringAQuiz() {
        controller = Robolectric.buildActivity(MainActivity.class, openedNotification("New flags")).setup();
        activity = controller.get();
        idle(100);
        assertEquals(1, alertsShown("New flags"));
        // Recreating keeps the same launch intent; the count staying at 1 shows the notification
        // is not shown a second time.
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals(1, alertsShown("New flags"));

        // The app opened again from a notification shows it; during a quiz nothing is shown.
        controller.newIntent(openedNotification("Second"));
        // A new intent from another notification is shown once as well.
        idle(100);
        assertEquals(1, alertsShown("Second"));
        click("OK");
        click("Play");
        click("OK");
        click("Solo");
        click("Europe");
        answerQuestion(true);
        receivePush("During the quiz");
        // Neither a received message nor an opened notification may show an alert while a question
        // is on screen.
        controller.newIntent(openedNotification("Opened during the quiz"));
        idle(100);
        assertEquals(0, alertsShown("During the quiz") + alertsShown("Opened during the quiz"));
    }
}
