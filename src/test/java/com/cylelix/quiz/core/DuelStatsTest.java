/*
 * Checks alice's duel statistics tab: a placeholder and no chart before any duel, then a pie chart
 * with one slice for each outcome that occurred. playDuel records finished duels through the
 * server's session API, and slices reads the chart's entries back through reflection.
 */
package com.cylelix.quiz.core;

import android.view.ViewGroup;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The duel statistics tab. */
public class DuelStatsTest extends AppTestBase {

    /**
     * A duel that host created and opponent then started and answered, each through the stand-in's API
     * as the app sends it: the answer carries the result as the opponent saw it ("win", "lose" or "draw").
     */
    private void playDuel(String host, int hostScore, String opponent, int opponentScore, String result) throws Exception {
        // The host posts a duel session with its score and the opponent's id; the session id it
        // gets back is the duel id.
        QuizServer.User h = server.user(host), o = server.user(opponent);
        JSONObject hostSession = new JSONObject().put("learnerId", h.learner.id).put("opponentId", o.learner.id)
                .put("data", new JSONObject().put("score", hostScore).put("type", "duel"));
        QuizServer.Reply created = server.call("POST", "session", new JSONArray().put(hostSession).toString(), h.id, h.learner.id);
        String duelId = created.json().getJSONObject("response").getJSONArray("sessionIds").getString(0);
        // The opponent must start the duel before answering it.
        assertEquals(200, server.call("POST", "duel/" + duelId + "/start", "", o.id, o.learner.id).status);
        // The answer links to the duel through hostSessionId and carries the result from the
        // opponent's side.
        JSONObject answer = new JSONObject().put("learnerId", o.learner.id).put("hostSessionId", duelId)
                .put("data", new JSONObject().put("score", opponentScore).put("type", "duel")
                        .put("duelData", new JSONObject().put("result", result)));
        assertEquals(200, server.call("POST", "session", new JSONArray().put(answer).toString(), o.id, o.learner.id).status);
    }

    private void openDuelTab() {
        activity.findViewById(R.id.fragment_statistics_duel_button).performClick();
        idle(300);
    }

    /** The pie chart's slices as "label value", or an empty list when no chart shows. */
    private List<String> slices() throws Exception {
        List<String> slices = new ArrayList<String>();
        ViewGroup pie = (ViewGroup) activity.findViewById(R.id.fragment_statistics_duel_piechart);
        for (int i = 0; i < pie.getChildCount(); i++) {
            // The chart's data field is read by reflection; every child of the container is taken
            // to be a PieChart.
            Field field = PieChart.class.getDeclaredField("data");
            field.setAccessible(true);
            PieData data = (PieData) field.get(pie.getChildAt(i));
            for (Entry entry : data.getDataSet().getYVals()) {
                // Each slice's label comes from the x values at the entry's index, and its value
                // is truncated to an int.
                slices.add(data.getXVals().get(entry.getXIndex()) + " " + (int) entry.getVal());
            }
        }
        return slices;
    }

    @Test
    public void pieChartOfThePlayedDuelsAndItsPlaceholder() throws Exception {
        loginAs("alice", "alice-pass");
        startApp();
        click("OK");
        click("Statistics");
        openDuelTab();
        waitForText("No duel played yet");
        assertTrue(slices().isEmpty());
        // bob answered more questions right, but alice's rocket reached the top first.
        playDuel("alice", 2, "bob", 4, "lose");
        playDuel("bob", 3, "alice", 5, "win");
        playDuel("bob", 3, "alice", 1, "lose");
        playDuel("alice", 2, "bob", 2, "draw");
        // Switching to the ranking tab and back reloads the duel tab with the new duels.
        activity.findViewById(R.id.fragment_statistics_ranking_button).performClick();
        idle(300);
        openDuelTab();
        waitForText("4\nduels");
        assertEquals("[Win 2, Loss 1, Draw 1]", slices().toString());
    }

    @Test
    public void oneDuelIsSingularAndEmptyOutcomesGetNoSlice() throws Exception {
        playDuel("bob", 1, "alice", 3, "win");
        loginAs("alice", "alice-pass");
        startApp();
        click("OK");
        click("Statistics");
        openDuelTab();
        waitForText("1\nduel");
        // Only a Win slice: outcomes with zero duels get no slice, and the count label uses the
        // singular.
        assertEquals("[Win 1]", slices().toString());
    }
}
