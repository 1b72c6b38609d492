/*
 * Drives alice's three ways of challenging bob through the UI: from her friends list, by a random
 * draw and from a ranking row. Each of them must reach the duel quiz screen against bob. For the
 * friend duel, bob's received duels are then read through the server's duel API to check its
 * steps, category and default message.
 */
package com.cylelix.quiz.core;

import android.view.View;
import android.widget.TextView;

import com.cylelix.quiz.core.events.NavigationEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import de.greenrobot.event.EventBus;
import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alice challenges bob from her friends list, a random draw and the ranking. */
public class DuelCreationTest extends AppTestBase {

    /**
     * Reads bob's duels from the server as bob, with his user and learner ids; list names the
     * array to return, such as "received".
     */
    private JSONArray bobsDuels(String list) throws Exception {
        QuizServer.User bob = server.user("bob");
        return server.call("GET", "learner/" + bob.learner.id + "/duels", null, bob.id, bob.learner.id).json()
                .getJSONObject("response").getJSONArray(list);
    }

    @Test
    public void aDuelAgainstAFriendReachesTheOpponent() throws Exception {
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");
        click("Duel");
        click("A friend");
        click("bob");
        click("Europe");
        waitForText("You are challenging");
        assertTrue(texts().contains("bob"));
        // Five right answers, so the host record checked below holds five steps.
        for (int i = 0; i < 5; i++) {
            answerQuestion(true);
        }

        // The message screen counts the characters left; an empty message sends the placeholder.
        waitForText("Send a message to your opponent");
        TextView message = (TextView) activity.findViewById(R.id.fragment_message_message_input_textview);
        message.setText("Catch me");
        // After the eight characters of "Catch me", the counter shows #92.
        assertTrue(texts().toString(), texts().contains("#92"));
        // Cleared again, so the sent duel carries the default message asserted below.
        message.setText("");
        click("Continue");
        // The duel is sent asynchronously, so poll until bob's received list holds it.
        waitUntil(() -> bobsDuels("received").length() == 1);
        JSONObject duel = bobsDuels("received").getJSONObject(0);
        assertEquals("alice", duel.getJSONObject("opponent").getJSONObject("user").getString("login"));
        assertEquals("Your turn to play!", duel.getJSONObject("data").getString("duelMessage"));
        JSONObject host = duel.getJSONObject("data").getJSONObject("duelData").getJSONObject("host");
        assertEquals(5, host.getJSONArray("steps").length());
        assertEquals("category-europe", host.getJSONObject("quizConfiguration").getString("questionCategoryID"));

        // Back home, the duel waits for bob.
        while (findText("See the answers") == null) {
            click("Continue");
        }
        click("See the answers");
        click("Back to home");
        waitForText("Waiting for opponent");
        assertTrue(texts().toString(), texts().contains("bob"));
    }

    @Test
    public void aRandomPlayerAndARankingRowOpenTheDuelQuiz() throws Exception {
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");
        click("Duel");
        click("A random player");
        click("Americas");
        waitForText("You are challenging");
        assertTrue(texts().contains("bob"));

        // Leave the duel screen for home, then go back to the main menu.
        EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
        idle(100);
        activity.onBackPressed();
        idle(100);
        // With one category, the ranking row asks before it starts the duel.
        setQuizConfiguration("multiCategories", false);
        click("Statistics");
        waitForText("bob");
        View row = findText("bob");
        // Climb to the list row, so the avatar lookup stays within bob's row and does not reach
        // another row.
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview).performClick();
        click("Duel");
        waitForText("Start a duel against this friend?");
        click("Yes");
        waitForText("You are challenging");
        assertTrue(texts().contains("bob"));
    }
}
