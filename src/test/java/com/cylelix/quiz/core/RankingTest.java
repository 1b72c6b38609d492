package com.cylelix.quiz.core;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.statistics.StatisticsLevelFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ranking tab of the statistics, as alice (120 points), whose friend is bob (480). */
@Config(qualifiers = "w480dp-h1200dp")
public class RankingTest extends AppTestBase {

    private void openRanking() {
        loginAs("alice", "alice-pass");
        startApp();
        click("OK");
        click("Statistics");
        waitForText("bob");
        waitForText("alice");
        // The list is rebuilt as the app's refresh requests come back: wait until they all have.
        int calls;
        do {
            calls = server.calls().size();
            idle(500);
        } while (calls != server.calls().size());
    }

    /** The ranking's row of this player (the level header above the list shows the own login too). */
    private View row(String login) {
        waitForText(login);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView loginView = (TextView) list.getChildAt(i).findViewById(R.id.cell_fragment_statistics_ranking_login_textview);
            if (loginView != null && loginView.getText().toString().equals(login)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + login + " in " + texts());
    }

    private void tapAvatar(String login) {
        row(login).findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview).performClick();
        idle(50);
    }

    /** The ranking's rows as "#rank login". */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        List<String> texts = texts();
        for (int i = 0; i + 1 < texts.size(); i++) {
            if (texts.get(i).matches("#\\d+")) {
                rows.append(rows.length() > 0 ? ", " : "").append(texts.get(i)).append(" ").append(texts.get(i + 1));
            }
        }
        return rows.toString();
    }

    /** The statistics headers that exist, in the activity and in the statistics screen. */
    private int levelHeaders() {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StatisticsFragment) {
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        int headers = 0;
        for (Fragment fragment : fragments) {
            headers += fragment instanceof StatisticsLevelFragment ? 1 : 0;
        }
        return headers;
    }

    @Test
    public void rankedByPointsPokeAddAndRemoveAFriend() {
        server.addAccount("carol", "carol-pass", null);
        openRanking();
        assertEquals("#1 bob, #2 alice", rows());
        tapAvatar("bob");
        click("Poke");
        waitUntil(() -> server.calls().toString().contains("/poke/" + server.user("bob").learner.id + " 200"));
        // A second poke so soon is refused by the server (429).
        tapAvatar("bob");
        click("Poke");
        waitForText("You have already poked this player recently.");
        click("OK");
        click("Add a friend");
        click("Yes");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_input_textview)).setText("carol");
        click("OK");
        waitForText("carol");
        assertEquals("#1 bob, #2 alice, #3 carol", rows());
        longClick("bob");
        click("OK");
        idle(500);
        assertEquals("#1 alice, #2 carol", rows());
    }

    @Test
    public void theOwnRowCanBeNeitherPokedNorRemoved() {
        openRanking();
        tapAvatar("alice");
        assertFalse(texts().contains("Poke"));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int own = list.getPositionForView(row("alice"));
        list.getOnItemLongClickListener().onItemLongClick(list, row("alice"), own, own);
        idle(50);
        assertFalse(texts().contains("Remove this friend?"));
        tapAvatar("bob");
        assertTrue(texts().contains("Poke"));

        // A duel screen opened from the ranking, then the way back: the header is there once.
        click("Duel");
        waitForText("Choose a theme");
        activity.onBackPressed();
        waitForText("bob");
        assertEquals(1, levelHeaders());
    }
}
