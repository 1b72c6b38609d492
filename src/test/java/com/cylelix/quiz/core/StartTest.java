/*
 * Starts the app through AppTestBase and checks the first screens. The first test checks the
 * default language, the shipped question database and the main menu. The second goes into Play,
 * comes back with the back key, and opens Statistics.
 */
package com.cylelix.quiz.core;

import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts to its main menu, and Play and Statistics open their screens. */
public class StartTest extends AppTestBase {

    private Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
    }

    @Test
    public void startsToTheMainMenuWithTheShippedDatabase() {
        startApp();
        assertEquals("en", Training.currentTraining().getCurrentLanguageCode());
        // The shipped database holds 24 questions.
        assertEquals(24, Question.helper().allObjectsCursor().getCount());
        assertTrue(shownFragment() instanceof MainMenuFragment);
        // The one-time help message shows over the menu.
        waitForText("Play");
        assertTrue(texts().toString(), texts().contains("Statistics"));
    }

    @Test
    public void playAndStatisticsOpenTheirScreens() {
        startApp();
        click("Play");
        assertTrue(shownFragment() instanceof DuelQuizHomeFragment);
        activity.onBackPressed();
        // Lets the back navigation finish before the shown fragment is checked.
        idle(100);
        assertTrue(shownFragment() instanceof MainMenuFragment);
        click("Statistics");
        assertTrue(shownFragment() instanceof StatisticsFragment);
    }
}
