package com.cylelix.quiz.core;

import android.view.View;

import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The like prompt after the configured number of quizzes, and the like button. */
public class LikePromptTest extends AppTestBase {

    private static final String FACEBOOK_PAGE = "http://localhost:8080/facebook/quizflagsduel";

    @Test
    public void likePromptAfterTheSecondQuizAndLikeButton() {
        // One quiz played already; askToLikeFacebookPageQuizCount is 2.
        Learner learner = User.currentUser().getLearner();
        learner.setQuizCount(1);
        Learner.helper().saveObject(learner);
        startApp();
        click("OK");
        View likeButton = activity.findViewById(R.id.activity_main_like_button);
        assertEquals(View.INVISIBLE, likeButton.getVisibility());
        playSoloQuiz("Europe");

        // Shown on the screens after the quiz; it opens the page.
        assertEquals(View.VISIBLE, likeButton.getVisibility());
        likeButton.performClick();
        assertEquals(FACEBOOK_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        while (findText("Continue") != null) {
            click("Continue");
        }
        click("See the answers");
        click("Back to home");
        // The anonymous player is first offered a pseudo, then asked to like the page.
        click("Cancel");
        click("Yes");
        assertEquals(FACEBOOK_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, likeButton.getVisibility());
    }
}
