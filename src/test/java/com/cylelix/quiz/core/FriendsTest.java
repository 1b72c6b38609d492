/*
 * Drives the friends list of a new duel through the UI as alice against the stub server.
 * openFriends walks Play, Duel, A friend and waits for bob's row. addFriend answers the add-friend
 * prompts with a login. friendRequests counts the server calls whose path ends in /friend, so a
 * test can tell whether a refused login ever reached the server.
 */
package com.cylelix.quiz.core;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The friends list of a new duel (Play, Duel, A friend), as alice, whose friend is bob. */
public class FriendsTest extends AppTestBase {

    private void openFriends() {
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");
        click("Duel");
        click("A friend");
        waitForText("bob");
    }

    /** Add a friend, Yes (by login), the login typed, OK. */
    private void addFriend(String login) {
        click("Add a friend");
        // Yes opens the login prompt, and the next line finds its text field on the latest dialog,
        // so no other dialog may open between these steps.
        click("Yes");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_input_textview)).setText(login);
        click("OK");
    }

    private int friendRequests() {
        int count = 0;
        for (QuizServer.Call call : server.calls()) {
            // This matches by path suffix only, so any call ending in /friend counts, whatever its
            // method.
            if (call.path.endsWith("/friend")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void addAndRemoveAFriend() {
        server.addAccount("carol", "carol-pass", null);
        openFriends();
        addFriend("carol");
        waitForText("carol");
        longClick("bob");
        click("OK");
        // A fixed wait is used because a disappearing row gives no new text to wait for.
        idle(500);
        assertFalse(texts().toString(), texts().contains("bob"));
        assertTrue(texts().toString(), texts().contains("carol"));
    }

    @Test
    public void emptyOwnAndUnknownLoginsAreRefused() {
        openFriends();
        addFriend("");
        waitForText("Please enter a login.");
        click("Cancel");
        // Own login, whatever its case.
        addFriend("ALICE");
        waitForText("You cannot add yourself as a friend.");
        click("Cancel");
        // The empty login and the own login are refused before any request is sent, which keeps
        // the count at zero; the unknown login below is the first to reach the server.
        assertEquals(0, friendRequests());
        addFriend("zed");
        waitForText("No player has this pseudo.");
        assertEquals(1, friendRequests());
        click("OK");
        // OK on the unknown-login alert leads on to the sharing choices.
        waitForText("Share with");
    }
}
