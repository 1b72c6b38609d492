package com.cylelix.quiz.core;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.result.QuizResultFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An anonymous player is offered to choose a pseudo, which creates their account. */
public class AnonymousPlayerTest extends AppTestBase {

    private Fragment shownFragment() {
        // Whatever fragment fills the main container; the quiz loop watches it for the result
        // screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
    }

    /** Types into the open pseudo dialog and confirms it. */
    private void enterPseudo(String pseudo) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_input_textview)).setText(pseudo);
        click("OK");
        // Gives the pseudo's server call and the dialog's dismissal time to run.
        idle(300);
    }

    /** Plays a solo quiz on Europe to its result screen, tapping the first answer each time. */
    private void playSoloQuiz() {
        click("Play");
        click("OK");
        click("Solo");
        click("Europe");
        long end = System.currentTimeMillis() + 60000;
        // Each pass taps at most one answer and then idles, so an unanswered question is retried
        // next pass; the 60 s deadline fails the test instead of looping forever.
        while (!(shownFragment() instanceof QuizResultFragment)) {
            assertTrue("the quiz did not end; screen shows " + texts(), System.currentTimeMillis() < end);
            idle(300);
            ListView answers = (ListView) activity.findViewById(R.id.fragment_quiz_answers_listview);
            if (answers != null && answers.getAdapter() != null && answers.getAdapter().getCount() > 0) {
                String caption = ((Answer) answers.getAdapter().getItem(0)).getCaption();
                // click would wait 10 s for a missing caption and then fail, so the row is tapped
                // only once shown; any answer, right or wrong, reaches the result.
                if (findText(caption) != null) {
                    click(caption);
                }
            } else if (findText("Continue") != null) {
                click("Continue");
            }
        }
    }

    @Test
    public void afterTheFirstQuizThePlayerIsOfferedAPseudo() {
        startApp();
        click("OK");
        playSoloQuiz();
        // Leaving the result screen brings up the pseudo offer.
        activity.onBackPressed();
        waitForText("Choose a pseudo to save your score and play duels.");
        click("OK");
        enterPseudo("carol");
        // Account creation finishes asynchronously, so the uid is polled.
        waitUntil(() -> User.currentUser().getUid() != null);
        assertNotNull(server.user("carol"));
        assertEquals(server.user("carol").id, User.currentUser().getUid());
        assertEquals("carol", User.currentUser().getLogin());
    }

    @Test
    public void sharingAsksForAFreePseudoFirst() {
        startApp();
        click("OK");
        click("Statistics");
        click("Add a friend");
        assertTrue(texts().contains("Choose a pseudo first to appear in the ranking."));
        click("OK");
        enterPseudo("bob");
        waitForText("This pseudo is already taken.");
        click("OK");
        // A refused pseudo leaves the player without an account.
        assertNull(User.currentUser().getUid());

        click("Add a friend");
        click("OK");
        enterPseudo("dave");
        waitForText("How do you want to add a friend?");
        assertEquals(server.user("dave").id, User.currentUser().getUid());
        click("No");
        assertTrue(texts().toString(), texts().contains("Share with"));
    }
}
