/*
 * Checks alice's duel list: carol's duel under "Your turn" and hers to bob under "Waiting for
 * opponent", each showing the time left, and that a second poke of bob is refused.
 */
package com.cylelix.quiz.core;

import org.junit.Test;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;

/** The duel home lists received and sent duels with the time left; pokes. */
public class DuelHomeTest extends AppTestBase {

    @Test
    public void listsTheDuelsAndPokesAWaitingOpponentOnce() throws Exception {
        server.addAccount("carol", "carol-pass", null);
        sendDuel("carol", "alice", "Your move", new Object[0][]);
        sendDuel("alice", "bob", "Beat me", new Object[0][]);
        // Three and a half hours before both duels expire.
        server.advanceClock(QuizServer.DUEL_LIFETIME - 3 * 3600 - 1800);
        loginAs("alice", "alice-pass");
        startApp();
        click("Play");
        waitForText("Your turn");
        assertEquals(java.util.Arrays.asList("Your turn", "carol", "0 points", "3h", "Waiting for opponent", "bob", "480 points - level 3", "3h"),
                texts().subList(texts().indexOf("Your turn"), texts().indexOf("Your turn") + 8));

        click("bob");
        click("Poke");
        // The first poke went through, as the server's call log shows status 200.
        waitUntil(() -> server.calls().toString().contains("/poke/" + server.user("bob").learner.id + " 200"));
        click("bob");
        click("Poke");
        waitForText("You have already poked this player recently.");
    }
}
