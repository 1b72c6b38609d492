/*
 * Sets the current learner's level, then reads the duration of the quiz manager that a duel
 * creation fragment builds for the Europe category against another player.
 */
package com.cylelix.quiz.core.quiz.duel;

import com.cylelix.quiz.core.AppTestBase;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The time given to a created duel: 1 s plus defaultChallengeDuration (30 s), less 2 s a level, at least minChallengeDuration (10 s). */
public class DuelDurationTest extends AppTestBase {

    private long durationAtLevel(int level) throws Exception {
        User.currentUser().getLearner().setLevel(level);
        QuestionCategory europe = QuestionCategory.helper().buildObject("uid = 'category-europe'");
        JSONObject bob = new JSONObject().put("userId", "u3").put("learnerId", "l4");
        return QuizDuelCreationFragment.newInstance(europe, bob).buildQuizManager().getDuration();
    }

    @Test
    public void theDurationShrinksWithTheLevelDownToTheMinimum() throws Exception {
        // Level 10 gives 1 + 30 − 20 = 11 s, still above the floor; level 11 gives 31 − 22 = 9 s,
        // so the 10 s minimum applies.
        assertEquals(11000, durationAtLevel(10));
        assertEquals(10000, durationAtLevel(11));
    }
}
