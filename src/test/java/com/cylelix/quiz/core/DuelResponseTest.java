/*
 * Plays, as alice, duels that bob and carol sent through the server. One is won, and its bonus is
 * checked against alice's points on the server. The other two are refused, one because it was
 * already started and one because it expired. opponentRocket finds the opponent's rocket in the
 * view tree to check that bob's recorded answers replay.
 */
package com.cylelix.quiz.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice answers the duels she received. */
public class DuelResponseTest extends AppTestBase {

    /**
     * A depth-first search returns the first ImageView, in child order, whose drawable Robolectric
     * records as built from quiz_opponent_rocket, or null when there is none.
     */
    private ImageView opponentRocket(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.quiz_opponent_rocket) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = opponentRocket(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aWonDuelGivesTheWinBonus() throws Exception {
        // bob went up twice at once, then down once late: he ends one step up.
        sendDuel("bob", "alice", "Beat this!", new Object[][]{{200, true}, {400, true}, {6000, false}});
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");
        click("bob");
        waitForText("Beat this!");
        click("Play");
        waitForText("You are playing against");
        answerQuestion(true);
        idle(500);
        // bob's rocket has replayed his first two answers.
        assertTrue(opponentRocket(activity.getWindow().getDecorView()).getTranslationY() < 0);
        // A wrong answer takes alice's avatar, the track's last view but one, back to the start.
        answerQuestion(false);
        idle(500);
        ViewGroup track = (ViewGroup) activity.findViewById(R.id.fragment_quiz_layout);
        // A translation of zero means the avatar is back at its start.
        assertEquals(0f, track.getChildAt(track.getChildCount() - 2).getTranslationY(), 0f);
        // After one right and one wrong answer, five more right answers win the duel.
        for (int i = 0; i < 5; i++) {
            answerQuestion(true);
        }

        waitForText("You won!");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_quiz_duel_result_user_winner_imageview).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_quiz_duel_result_opponent_winner_imageview).getVisibility());
        click("Continue");
        waitForText("WIN");
        assertTrue(texts().contains("+ 50 points !"));
        // Then the badges, the level and the score, which holds the bonus.
        while (findText("Your score") == null) {
            click("Continue");
        }
        // The score follows "Your score" as "<n> points".
        int score = Integer.parseInt(texts().get(texts().indexOf("Your score") + 1).replace(" points", ""));
        // Points reach the server asynchronously, so poll until alice's points equal 120 plus the
        // shown score.
        waitUntil(() -> server.user("alice").learner.points == 120 + score);
        QuizServer.User bob = server.user("bob");
        // Once alice has answered, the duel leaves bob's sent list.
        assertEquals(0, server.call("GET", "learner/" + bob.learner.id + "/duels", null, bob.id, bob.learner.id).json()
                .getJSONObject("response").getJSONArray("sent").length());
    }

    @Test
    public void aStartedOrExpiredDuelCannotBePlayed() throws Exception {
        server.addAccount("carol", "carol-pass", null);
        String started = sendDuel("bob", "alice", "Started", new Object[0][]);
        // carol sent hers with no message.
        sendDuel("carol", "alice", null, new Object[0][]);
        QuizServer.User alice = server.user("alice");
        // alice starts bob's duel through the API, so the app finds it already started.
        server.call("POST", "duel/" + started + "/start", "", alice.id, alice.learner.id);
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");

        click("bob");
        click("Play");
        waitForText("You have already started this duel.");
        click("OK");
        waitForText("Your turn");

        click("carol");
        // carol's duel had a null message, so the default text shows.
        waitForText("Your turn to play!");
        assertTrue(texts().toString(), texts().contains("carol"));
        // The clock passes the lifetime after the duel is opened, so it expires between viewing
        // and playing.
        server.advanceClock(QuizServer.DUEL_LIFETIME);
        click("Play");
        waitForText("This duel has expired.");
        click("OK");
        waitForText("Duels");
        // The expired duel is removed from the list.
        assertTrue(texts().toString(), findText("carol") == null);
    }
}
