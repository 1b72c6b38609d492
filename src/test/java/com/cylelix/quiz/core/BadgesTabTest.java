package com.cylelix.quiz.core;

import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylelix.quiz.core.data.model.Badge;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The badges tab of the statistics lists the won badges, or its caption when none is won. */
public class BadgesTabTest extends AppTestBase {

    private void openBadgesTab() {
        click("Statistics");
        activity.findViewById(R.id.fragment_statistics_badges_button).performClick();
        idle(100);
    }

    @Test
    public void badgesTabShowsItsCaptionThenTheWonBadges() {
        startApp();
        openBadgesTab();
        waitForText("No badge won yet. Play to earn your first one!");

        // A badge won (as a quiz unlocks it) shows with its icon and description.
        Badge flawless = Badge.helper().buildObject("uid = 'FlawlessBadgeCondition-0-category-europe'");
        flawless.setUnlocked(true);
        Badge.helper().saveObject(flawless);
        activity.onBackPressed();
        idle(100);
        openBadgesTab();
        waitForText("Finish a 'Europe' quiz without a single mistake.");
        assertFalse(texts().toString(), texts().contains("No badge won yet. Play to earn your first one!"));
        View row = (View) findText("Finish a 'Europe' quiz without a single mistake.").getParent();
        assertNotNull(((ImageView) row.findViewById(R.id.cell_fragment_statistics_badges_icon_imageview)).getDrawable());

        // The list is rebuilt on each return to the app; the replaced list's query is closed.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        SimpleCursorAdapter shown = (SimpleCursorAdapter) list.getAdapter();
        controller.pause().stop();
        controller.start().resume();
        idle(100);
        assertTrue(shown.getCursor().isClosed());
        waitForText("Finish a 'Europe' quiz without a single mistake.");
    }
}
