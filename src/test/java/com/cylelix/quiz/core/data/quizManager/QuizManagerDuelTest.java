package com.cylelix.quiz.core.data.quizManager;

import android.os.Looper;

import com.cylelix.quiz.core.AppTestBase;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizDuelResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules of a received duel: the host's replay, the result and its bonus. */
public class QuizManagerDuelTest extends AppTestBase {

    private static final String[] HOST_QUESTIONS = {"flag-it", "flag-fr", "flag-hu", "flag-de", "flag-be", "flag-nl", "flag-at", "flag-ie"};

    private final List<String> replayed = new ArrayList<String>();
    private int duels;

    private final QuizManagerDuelListener listener = new QuizManagerDuelListener() {
        @Override
        public void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel manager) {
            replayed.add("wrong");
        }

        @Override
        public void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel manager) {
            replayed.add("right");
        }

        @Override
        public void quizManagerDidUpdateRemainingTime(QuizManager manager, long remainingTime) {
        }

        @Override
        public void quizManagerTimeIsUp(QuizManager manager) {
        }
    };

    /**
     * A duel on Europe, three questions, 30 s; hostSteps are [ms since the start, right], or null
     * for none. Each duel of a test starts one host question further, so that its first question
     * has never been answered.
     */
    private QuizManagerDuel duel(Object[][] hostSteps) throws Exception {
        JSONArray questions = new JSONArray();
        for (int i = 0; i < HOST_QUESTIONS.length; i++) {
            questions.put(HOST_QUESTIONS[(i + duels) % HOST_QUESTIONS.length]);
        }
        duels++;
        JSONObject host = new JSONObject().put("questionsIDs", questions);
        if (hostSteps != null) {
            JSONArray steps = new JSONArray();
            for (Object[] step : hostSteps) {
                steps.put(new JSONObject().put("timestamp", step[0]).put("rightAnswered", step[1]));
            }
            host.put("steps", steps);
        }
        JSONObject duelData = new JSONObject().put("id", "s1")
                .put("data", new JSONObject().put("duelData", new JSONObject().put("host", host)));
        QuestionCategory europe = QuestionCategory.helper().buildObject("uid = 'category-europe'");
        QuizManagerDuel manager = new QuizManagerDuel(duelData, europe, 3, 30000, listener);
        manager.startQuiz();
        return manager;
    }

    private void elapse(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Answers the next question right or wrong, after some time. */
    private void answer(QuizManagerDuel manager, long after, boolean right) {
        elapse(after);
        Question question = manager.nextQuestion();
        for (Answer answer : question.shuffledAnswers()) {
            if (question.isCorrectAnswer(answer) == right) {
                manager.answerQuestion(question, answer);
                return;
            }
        }
    }

    private QuizDuelResult result(QuizManagerDuel manager) {
        manager.endQuiz();
        return manager.getDuelResult();
    }

    @Test
    public void theHostsQuestionsAndAnswersReplayInOrderAndInTime() throws Exception {
        QuizManagerDuel manager = duel(new Object[][]{{100, true}, {300, false}, {2000, true}});
        elapse(350);
        assertEquals(Arrays.asList("right", "wrong"), replayed);
        elapse(1000);
        assertEquals(2, replayed.size());
        elapse(1000);
        assertEquals(Arrays.asList("right", "wrong", "right"), replayed);
        elapse(5000);
        assertEquals(3, replayed.size());

        List<String> questions = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            questions.add(manager.nextQuestion().getUid());
        }
        assertEquals(Arrays.asList("flag-it", "flag-fr", "flag-hu"), questions);
    }

    @Test
    public void theFirstRocketAtTheTopWinsElseTheHigherOne() throws Exception {
        // Both at the top: the host got there at 3 s, the player at about 1.5 s.
        QuizManagerDuel manager = duel(new Object[][]{{1000, true}, {2000, true}, {3000, true}});
        for (int i = 0; i < 3; i++) {
            answer(manager, 500, true);
        }
        assertEquals(QuizDuelResult.Win, result(manager));

        manager = duel(new Object[][]{{1000, true}, {2000, true}, {3000, true}});
        for (int i = 0; i < 3; i++) {
            answer(manager, 1500, true);
        }
        assertEquals(QuizDuelResult.Lose, result(manager));

        // Only the host at the top: he wins even if the player is one step below.
        manager = duel(new Object[][]{{100, true}, {200, true}, {300, true}});
        answer(manager, 100, true);
        answer(manager, 100, true);
        assertEquals(QuizDuelResult.Lose, result(manager));

        // Neither at the top: the heights decide, a wrong answer taking a step back down.
        manager = duel(new Object[][]{{100, true}, {200, false}, {300, true}});
        answer(manager, 100, true);
        assertEquals(QuizDuelResult.Draw, result(manager));

        manager = duel(new Object[][]{{100, true}, {200, false}});
        answer(manager, 100, true);
        answer(manager, 100, true);
        assertEquals(QuizDuelResult.Win, result(manager));

        // Without the host's steps the duel cannot be told.
        manager = duel(null);
        answer(manager, 100, true);
        assertEquals(QuizDuelResult.Unknown, result(manager));
    }

    /** The score is the answers' points, the won badges' bonus and the duel bonus of the result. */
    private int duelBonus(QuizManagerDuel manager) {
        int badges = 0;
        for (Badge badge : manager.getWonBadges()) {
            badges += badge.getScoreBonus();
        }
        return manager.getComputedUserScore() - 10 * manager.getRightAnswersCount() - badges;
    }

    @Test
    public void theResultsBonusJoinsTheScore() throws Exception {
        QuizManagerDuel manager = duel(new Object[][]{{100, false}});
        answer(manager, 100, true);
        manager.endQuiz();
        assertEquals(50, duelBonus(manager));

        manager = duel(new Object[][]{{100, true}});
        answer(manager, 100, false);
        manager.endQuiz();
        assertEquals(10, duelBonus(manager));

        manager = duel(new Object[][]{{100, true}});
        answer(manager, 100, true);
        manager.endQuiz();
        assertEquals(25, duelBonus(manager));

        manager = duel(null);
        answer(manager, 100, true);
        manager.endQuiz();
        assertEquals(0, duelBonus(manager));
    }
}
