package com.cylelix.quiz.core;

import android.database.Cursor;

import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.User;

import org.junit.Test;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Coming back to the app refreshes the player's data and uploads what is pending. */
public class ResumeSyncTest extends AppTestBase {

    private int storedSessions() {
        Cursor sessions = Session.helper().allObjectsCursor();
        int count = sessions.getCount();
        sessions.close();
        return count;
    }

    @Test
    public void returningToTheAppRefreshesAndUploads() {
        loginAs("alice", "alice-pass");
        startApp();
        // The quiz's session waits for the way home; the player leaves the app on the result screen.
        playSoloQuiz("Europe");
        assertEquals(1, storedSessions());
        assertEquals(2, User.currentUser().getLearner().getRanking());
        controller.pause().stop();
        int before = server.calls().size();
        server.user("alice").learner.points = 1000;
        controller.restart().resume();
        idle(1500);

        StringBuilder calls = new StringBuilder();
        for (QuizServer.Call call : server.calls().subList(before, server.calls().size())) {
            calls.append(call.method).append(' ').append(call.path).append('\n');
        }
        for (String expected : new String[] {"GET /api/learner/l2/config", "GET /api/learner/l2/data", "GET /api/learner/l2/ranking",
                "PUT /api/learner/l2/appdata", "POST /api/session"}) {
            assertTrue(calls.toString(), calls.toString().contains(expected + "\n"));
        }
        assertEquals(0, storedSessions());
        // The server's total (the quiz's points may already be in it).
        assertTrue(User.currentUser().getLearner().getTotalScore() >= 1000);
        assertEquals(1, User.currentUser().getLearner().getRanking());
    }
}
