/*
 * Tests QuizManager directly, without the UI. Each quiz is built from a category, the rocket's top
 * step, a duration in milliseconds and a null listener. The first test checks that the score
 * counts new and repeated right answers, and that the level goes up only once the points pass its
 * cost. The second checks the badge conditions, including an aggregate badge. The third checks the
 * question draw, both by default and as configured by the server.
 */
package com.cylelix.quiz.core.data.quizManager;

import android.os.Looper;

import com.cylelix.quiz.core.AppTestBase;
import com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.BadgeType;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.connections.QuizConfigurationServerConnection;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules a quiz rests on: score, level, badges and the draw of the questions. */
public class QuizManagerTest extends AppTestBase {

    /**
     * The tag goes straight into the SQL where clause.
     */
    private static QuestionCategory category(String tag) {
        return QuestionCategory.helper().buildObject("tag = '" + tag + "'");
    }

    private static Question question(String uid) {
        return Question.helper().buildObject("uid = '" + uid + "'");
    }

    /**
     * Returns the first answer, in sorted order, that is right or wrong as requested.
     */
    private static Answer answerOf(Question question, boolean right) {
        for (Answer answer : question.sortedAnswers()) {
            if (question.isCorrectAnswer(answer) == right) {
                return answer;
            }
        }
        throw new AssertionError();
    }

    /** Draws the next question and answers it right or wrong. */
    private static void play(QuizManager quiz, boolean... rights) {
        // Each flag draws one question and answers it.
        for (boolean right : rights) {
            Question question = quiz.nextQuestion();
            quiz.answerQuestion(question, answerOf(question, right));
        }
    }

    private static Set<String> wonBadges(QuizManager quiz) {
        Set<String> uids = new HashSet<>();
        for (Badge badge : quiz.getWonBadges()) {
            uids.add(badge.getUid());
        }
        return uids;
    }

    @Test
    public void scoreCountsNewAndAlreadyRightAnswersAndTheLevelGoesUpPastItsCost() {
        // flag-fr is marked as already answered right, so answering it right again earns 5 points
        // instead of 10.
        Question seenRight = question("flag-fr");
        seenRight.setRightAnswered(true);
        Question.helper().saveObject(seenRight);
        Learner learner = User.currentUser().getLearner();
        // Puts the learner 10 points short of level 1's cost.
        learner.setCurrentScore(Learner.pointsForLevel(1) - 10);
        learner.setTotalScore(Learner.pointsForLevel(1) - 10);

        // Rocket trace: wrong at 0 stays at 0, right gives 1, right gives 2, wrong gives 1, right
        // gives 2, right gives 3, which is the top. Points: it 10, fr 5, nl 10, at 10, so 35.
        QuizManager quiz = new QuizManager(category("europe"), 3, 60000, null);
        quiz.startQuiz();
        // A wrong answer at the bottom keeps the rocket there; the rocket stops at the top.
        quiz.answerQuestion(question("flag-de"), answerOf(question("flag-de"), false));
        assertEquals(0, quiz.getCurrentStep());
        quiz.answerQuestion(question("flag-it"), answerOf(question("flag-it"), true));
        quiz.answerQuestion(seenRight, answerOf(seenRight, true));
        quiz.answerQuestion(question("flag-be"), answerOf(question("flag-be"), false));
        assertEquals(1, quiz.getCurrentStep());
        quiz.answerQuestion(question("flag-nl"), answerOf(question("flag-nl"), true));
        quiz.answerQuestion(question("flag-at"), answerOf(question("flag-at"), true));
        assertEquals(3, quiz.getCurrentStep());
        assertTrue(quiz.isQuizCompleted());
        quiz.endQuiz();

        // 10 for each question right for the first time, 5 for one already answered right.
        assertEquals(35, quiz.getComputedUserScore());
        assertTrue(quiz.getWonBadges().isEmpty());
        learner = User.currentUser().getLearner();
        // Total = cost − 10 + 35 = cost + 25. Passing the cost raises the level and leaves 25 as
        // the current score.
        assertEquals(Learner.pointsForLevel(1) + 25, learner.getTotalScore());
        assertTrue(quiz.getUserDidChangeLevel());
        assertEquals(2, learner.getLevel());
        assertEquals(25, learner.getCurrentScore());
        // The session's score is the 4 right answers, and its points are the 35 earned.
        assertEquals(4, quiz.getSessionData().getScore());
        assertEquals(35, quiz.getSessionData().getPoints());

        // Points that only reach the level's cost leave the level as it is.
        learner.setCurrentScore(Learner.pointsForLevel(2) - 10);
        QuizManager next = new QuizManager(category("americas"), 2, 60000, null);
        play(next, true, false);
        next.endQuiz();
        assertFalse(next.getUserDidChangeLevel());
        assertEquals(2, User.currentUser().getLearner().getLevel());
        assertEquals(Learner.pointsForLevel(2), User.currentUser().getLearner().getCurrentScore());
    }

    @Test
    public void eachBadgeConditionUnlocksItsBadge() {
        // An aggregate of Europe's two badges, won in the quiz that wins them.
        Badge aggregate = new Badge();
        aggregate.setUid("europe-aggregate");
        aggregate.setType(BadgeType.BadgeTypeAggregate.getValue());
        aggregate.setCondition(AggregateBadgeCondition.aggregateBadgeCondition(Arrays.asList(
                Badge.helper().buildObject("uid = 'FlawlessBadgeCondition-0-category-europe'"),
                Badge.helper().buildObject("uid = 'TimeBadgeCondition-0-category-europe'"))));
        Badge.helper().saveObject(aggregate);

        // A wrong answer among the right ones wins nothing.
        QuizManager quiz = new QuizManager(category("europe"), 2, 60000, null);
        quiz.startQuiz();
        // Steps go 1, 0, 1, 2: the top is reached, but one wrong answer loses both badges.
        play(quiz, true, false, true, true);
        quiz.endQuiz();
        assertEquals(new HashSet<String>(), wonBadges(quiz));

        // All right in time: the theme's flawless and speed badges, then the aggregate.
        quiz = new QuizManager(category("europe"), 2, 60000, null);
        quiz.startQuiz();
        play(quiz, true, true);
        quiz.endQuiz();
        assertEquals(new HashSet<>(Arrays.asList("FlawlessBadgeCondition-0-category-europe", "TimeBadgeCondition-0-category-europe", "europe-aggregate")), wonBadges(quiz));
        // The first 20 is two new right answers; the other two terms are bonuses of the badges
        // won.
        assertEquals(20 + 20 + 50, quiz.getComputedUserScore());
        assertTrue(Badge.helper().buildObject("uid = 'europe-aggregate'").getUnlocked());

        // All right but slower than the speed badge's 20 s: flawless only. Third quiz: the quiz
        // count badge. The series goes on across quizzes (2, then 4, now 6 right in a row).
        quiz = new QuizManager(category("americas"), 2, 120000, null);
        quiz.startQuiz();
        // Advances the main looper's clock by 21 s before answering, past the speed badge's limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        play(quiz, true, true);
        quiz.endQuiz();
        assertEquals(new HashSet<>(Arrays.asList("FlawlessBadgeCondition-1-category-americas", "QuizCountBadgeCondition-3", "SeriesLengthBadgeCondition-5")), wonBadges(quiz));
    }

    @Test
    public void nextQuestionDrawsTheLeastPresentedFirstAndFollowsTheConfiguredOrderAndEnd() throws Exception {
        // Random draw: the least presented question comes first, and none repeats within a quiz.
        QuestionCategory europe = category("europe");
        for (Question question : Question.helper().buildObjects("QuestionCategory_questionCategory_ID = " + europe.getId())) {
            // Every question except flag-hu is set to presented once, so flag-hu is the single
            // least-presented question.
            question.setPresentedCount(question.getUid().equals("flag-hu") ? 0 : 1);
            Question.helper().saveObject(question);
        }
        QuizManager quiz = new QuizManager(europe, 5, 60000, null);
        assertEquals("flag-hu", quiz.nextQuestion().getUid());
        Set<String> drawn = new HashSet<>(Arrays.asList("flag-hu"));
        // No question is answered here, so the draw goes past the 5 steps. All 8 of Europe's
        // questions come up, each once.
        for (int i = 1; i < 8; i++) {
            assertTrue(drawn.add(quiz.nextQuestion().getUid()));
        }

        // Configured by the server: a sorted draw, which ends after the last question; a random
        // draw that ends once every question is presented.
        server.putActivity(new JSONObject("{\"activityId\":\"americas\",\"quiz\":{\"drawMethod\":\"sorted\"}}"));
        server.putActivity(new JSONObject("{\"activityId\":\"asia_africa\",\"quiz\":{\"end\":\"allQuestionsCompleted\"}}"));
        // The refresh runs asynchronously, so the test waits until both categories hold their
        // configuration.
        QuizConfigurationServerConnection.refreshQuizConfiguration();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return category("americas").getQuizConfiguration() != null && category("asia_africa").getQuizConfiguration() != null;
            }
        });
        QuestionCategory americas = category("americas");
        List<String> expected = new ArrayList<>();
        // The expected order is the position column.
        for (Question question : Question.helper().buildObjects("QuestionCategory_questionCategory_ID = " + americas.getId() + " ORDER BY position")) {
            expected.add(question.getUid());
        }
        quiz = new QuizManager(americas, 10, 60000, null);
        List<String> order = new ArrayList<>();
        // Wrong answers keep the rocket at the bottom, so the quiz can only end because the sorted
        // draw runs out of questions and nextQuestion returns null.
        for (Question question = quiz.nextQuestion(); question != null; question = quiz.nextQuestion()) {
            order.add(question.getUid());
            quiz.answerQuestion(question, answerOf(question, false));
        }
        assertEquals(expected, order);

        quiz = new QuizManager(category("asia_africa"), 10, 60000, null);
        drawn.clear();
        // Eight distinct questions, then null once every question has been presented.
        for (int i = 0; i < 8; i++) {
            assertTrue(drawn.add(quiz.nextQuestion().getUid()));
        }
        assertNull(quiz.nextQuestion());
    }
}
