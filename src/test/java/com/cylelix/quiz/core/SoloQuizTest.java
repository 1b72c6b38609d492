/*
 * Drives the solo quiz end to end against the stub server: it logs in, opens the theme grid and
 * answers flag questions through the answers list. It then walks the badge, level, score and
 * correction screens back to the duel home, and checks what was saved locally and what the server
 * received. The second test gives the themes access windows and an attempt limit, checks each
 * alert, then raises the limit and refreshes until the quiz opens. The helpers read the main
 * fragment container and the rocket's child progress fragment. answer() keeps the last adapter in
 * a field, so consecutive calls wait for a fresh question.
 */
package com.cylelix.quiz.core;

import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.correction.CorrectionFragment;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.connections.QuizConfigurationServerConnection;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.QuizProgressFragment;
import com.cylelix.quiz.core.utils.SoundManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The solo quiz, from the main menu through a theme, the quiz and the result screens, home. */
public class SoloQuizTest extends AppTestBase {

    /**
     * The fragment in the main container stands for the screen on show.
     */
    private Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
    }

    private int rocketStep() {
        // The progress fragment is a child of the shown fragment, so this only works while the
        // quiz screen is up; on any other screen the lookup or the cast fails.
        QuizProgressFragment progress = (QuizProgressFragment) shownFragment().getChildFragmentManager().findFragmentById(R.id.fragment_quiz_progress_container);
        return progress.getCurrentStep();
    }

    /**
     * Holds the adapter of the question last answered. answer() waits for a different instance, so
     * it relies on each question getting its own adapter.
     */
    private ListAdapter answeredQuestion;

    /** Taps the right answer of the next question on screen, or a wrong one; returns its row. */
    private View answer(boolean right) {
        final ListView answers = (ListView) activity.findViewById(R.id.fragment_quiz_answers_listview);
        // Polls until a new question's rows are laid out. Without the adapter check, a second call
        // could tap an answer of the question still on screen.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.getAdapter() != null && answers.getAdapter() != answeredQuestion && answers.getChildCount() > 0;
            }
        });
        answeredQuestion = answers.getAdapter();
        // Child index i matches adapter position i only while the list shows its first row at the
        // top. The row is taken before the click so the caller can inspect it afterwards.
        for (int i = 0; i < answers.getAdapter().getCount(); i++) {
            Answer answer = (Answer) answers.getAdapter().getItem(i);
            if (answer.getQuestion().isCorrectAnswer(answer) == right) {
                View row = answers.getChildAt(i);
                click(answer.getCaption());
                return row;
            }
        }
        // Reached when no answer of the requested kind exists in the list.
        throw new AssertionError("no such answer");
    }

    /**
     * The result image ("picto") is visible once an answer row has been judged.
     */
    private boolean pictoShown(View row) {
        return row.findViewById(R.id.cell_fragment_quiz_answer_result_image).getVisibility() == View.VISIBLE;
    }

    private void openThemes() {
        click("Play");
        click("OK"); // the one-time help of the duel home
        click("Solo");
        waitForText("Choose a theme");
    }

    @Test
    public void soloQuizGoesThroughItsScreensAndSavesAndUploadsItsOutcome() throws Exception {
        // 200 points: the 90 of this quiz pass level 1's 231.
        server.user("alice").learner.points = 200;
        loginAs("alice", "alice-pass");
        startApp();
        openThemes();
        // "0%" is the progress label of a theme that has never been played.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Europe", "Americas", "Asia and Africa", "0%")));
        click("Europe");
        assertTrue(shownFragment() instanceof QuizFragment);
        // Right after the tap, the countdown reads "3", before any question appears.
        assertEquals("3", ((TextView) activity.findViewById(R.id.fragment_quiz_countdown_textview)).getText().toString());
        waitForText("Which country has this flag?");
        TextView timer = (TextView) activity.findViewById(R.id.fragment_quiz_timer_textview);
        // Kept so that a later check can show the timer moved during the quiz.
        String startTime = timer.getText().toString();

        // Right, then wrong (the right row is shown too), then right until the rocket is at the top.
        View row = answer(true);
        assertTrue(pictoShown(row));
        // The rocket goes up one step per right answer; the wrong answer below drops it back from
        // 1 to 0.
        assertEquals(1, rocketStep());
        ListView answers = (ListView) activity.findViewById(R.id.fragment_quiz_answers_listview);
        row = answer(false);
        assertTrue(pictoShown(row));
        assertEquals(0, rocketStep());
        // After a wrong answer, the right row's text must take the configured right-answer colour.
        // The loop keeps the result of the last right row it finds.
        int rightColor = ConfigurationManager.sharedInstance().colorForKey("texts.color.rightAnswer.text");
        boolean rightRowColoured = false;
        for (int i = 0; i < answers.getChildCount(); i++) {
            Answer answer = (Answer) answers.getAdapter().getItem(i);
            if (answer.getQuestion().isCorrectAnswer(answer)) {
                rightRowColoured = ((TextView) answers.getChildAt(i).findViewById(R.id.cell_fragment_quiz_answer_textview)).getCurrentTextColor() == rightColor;
            }
        }
        assertTrue(rightRowColoured);
        // Five more right answers lift the rocket from 0 to 5. That makes seven questions in all,
        // six of them right, which the saved counts check later.
        for (int i = 0; i < 5; i++) {
            answer(true);
        }
        assertEquals(5, rocketStep());
        assertFalse(startTime.equals(timer.getText().toString()));
        // The private soundPool is read by reflection so that Robolectric's shadow can report
        // which sound resources were played.
        SoundPool sounds = (SoundPool) field(SoundManager.sharedInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.right_answer));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.wrong_answer));

        // Five right answers in a row win the series badge: its screen, then the score, the correction, home.
        waitForText("Give 5 right answers in a row.");
        assertTrue(texts().toString(), texts().contains("+30 bonus points"));
        click("Continue");
        waitForText("Level up!");
        click("Continue");
        // 90 matches 6 right answers at 10 points each plus the 30 bonus of the series badge.
        waitForText("90 points");
        click("See the answers");
        assertTrue(shownFragment() instanceof CorrectionFragment);
        assertTrue(texts().toString(), texts().toString().contains("Right answer: "));
        // Exactly one session is stored for this theme, with these points.
        assertEquals(1, Session.helper().buildObjects("activityId = 'europe' AND points = 90").size());
        click("Back to home");
        assertTrue(shownFragment() instanceof DuelQuizHomeFragment);

        // Saved: questions, category, learner, badge, session; the session reached the server.
        Learner learner = User.currentUser().getLearner();
        assertEquals(1, learner.getQuizCount());
        assertEquals(5, learner.getMaxRightAnswersSeries());
        assertEquals(2, learner.getLevel());
        QuestionCategory europe = QuestionCategory.helper().buildObject("tag = 'europe'");
        assertEquals(1, europe.getQuizCount());
        assertEquals(90, europe.getScore());
        // Counts the 6 questions answered right, not the 7 presented.
        assertEquals(6, europe.getAnsweredQuestions());
        int presented = 0, right = 0;
        // Sums over every question of the category: the wrong one counts as presented but not as
        // right.
        for (Question question : Question.helper().buildObjects("QuestionCategory_questionCategory_ID = " + europe.getId())) {
            presented += question.getPresentedCount();
            right += question.getRightAnswered() ? 1 : 0;
        }
        assertEquals(7, presented);
        assertEquals(6, right);
        assertTrue(Badge.helper().buildObject("uid = 'SeriesLengthBadgeCondition-5'").getUnlocked());
        // The upload is asynchronous, so the test waits until the server's learner has gained the
        // quiz's 90 points.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("alice").learner.points == 200 + 90;
            }
        });
        JSONObject data = null;
        // Keeps the body of the last /api/session call. The body is an array whose first element
        // carries "data". If no such call was made, data stays null and the next line throws.
        for (QuizServer.Call call : server.calls()) {
            if (call.path.endsWith("/api/session")) {
                data = new JSONArray(call.body).getJSONObject(0).getJSONObject("data");
            }
        }
        // The "badges" field is a JSON string, so it is compared with a serialized array.
        assertEquals(new JSONArray().put("SeriesLengthBadgeCondition-5").toString(), data.getString("badges"));
        assertEquals(7, new JSONArray(data.getString("questions")).length());

        // The grid shows the theme's new progress: 6 of its 8 questions answered right.
        click("Solo");
        // 6 of the theme's 8 questions right gives 75%.
        waitForText("75%");
    }

    @Test
    public void themesOutsideTheirConfiguredAccessShowTheirAlertInsteadOfAQuiz() throws Exception {
        // A start date far ahead gives "not yet", an end date in the past gives "no longer", and a
        // cap of 2 attempts applies to Asia and Africa.
        server.putActivity(new JSONObject("{\"activityId\":\"europe\",\"access\":{\"from\":\"2999-01-01\"}}"));
        server.putActivity(new JSONObject("{\"activityId\":\"americas\",\"access\":{\"to\":\"2000-01-01\"}}"));
        server.putActivity(new JSONObject("{\"activityId\":\"asia_africa\",\"quiz\":{\"maxAttempts\":2}}"));
        startApp();
        // Two played quizzes are written locally after startup, so Asia and Africa has reached its
        // cap of 2.
        QuestionCategory asia = QuestionCategory.helper().buildObject("tag = 'asia_africa'");
        asia.setQuizCount(2);
        QuestionCategory.helper().saveObject(asia);
        openThemes();

        // Each pair is a theme caption and the alert its tap must show.
        String[][] alerts = {
                {"Europe", "This quiz is not available yet."},
                {"Americas", "This quiz is no longer available."},
                {"Asia and Africa", "You have played this quiz as many times as allowed."}};
        for (String[] alert : alerts) {
            click(alert[0]);
            waitForText(alert[1]);
            click("OK");
            // After the alert is dismissed, the quiz screen must not have opened.
            assertFalse(shownFragment() instanceof QuizFragment);
        }
        // Each cell shows its lock instead of its progress.
        assertFalse(texts().toString(), texts().contains("0%"));

        // One attempt more is allowed again: the quiz opens.
        server.putActivity(new JSONObject("{\"activityId\":\"asia_africa\",\"quiz\":{\"maxAttempts\":3}}"));
        // The refresh runs asynchronously, so the test polls the stored configuration until the
        // new cap of 3 is in.
        QuizConfigurationServerConnection.refreshQuizConfiguration();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return QuestionCategory.helper().buildObject("tag = 'asia_africa'").getQuizConfiguration().getMaxRunCout() == 3;
            }
        });
        click("Asia and Africa");
        assertTrue(shownFragment() instanceof QuizFragment);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws
     * NoSuchFieldException if the field is missing there.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
