/*
 * Fetches the player's duel win, loss and draw counts from the server and draws them as a pie
 * chart above a total-duels caption. Every resume and every localization event starts a new
 * request tagged with a time-based UID stored in currentRequestUID. The success, error and finally
 * actions ignore any reply whose UID differs, so only the latest request updates the screen. The
 * running flag is true between onResume and onPause; the success action builds the chart only
 * while it is set, and the progress bar is only touched while it is set.
 */
package com.cylelix.quiz.core.statistics;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class StatisticsDuelFragment extends Fragment
{
    /**
     * Integer keys read from the "response" object of the duel stats reply.
     */
    private static final String WIN_KEY = "win";
    private static final String LOSS_KEY = "loss";
    private static final String DRAW_KEY = "draw";
    private static final String TOTAL_KEY = "total";

    private ProgressBar progress;
    private FrameLayout pieLayout;
    private TextView totalDuelTextView;

    /**
     * Set from each current reply, even when the fragment is no longer running.
     */
    private JSONObject loadedStatsData;
    private boolean running;

    /**
     * UID of the newest request; replies to older requests are dropped by the UID checks in the
     * actions.
     */
    private String currentRequestUID;

    public static StatisticsDuelFragment newInstance()
    {
        StatisticsDuelFragment fragment = new StatisticsDuelFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_statistics_duel, container, false);
        progress = (ProgressBar) view.findViewById(R.id.fragment_statistics_duel_progress);
        pieLayout = (FrameLayout) view.findViewById(R.id.fragment_statistics_duel_piechart);
        totalDuelTextView = (TextView) view.findViewById(R.id.fragment_statistics_duel_total_textview);
        totalDuelTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgesCell.text"));
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set before refreshing so showLoadingIndicator actually shows the progress bar.
        running = true;
        EventBus.getDefault().register(this);
        refreshLocalization();
    }

    public void onEventMainThread(LocalizationEvent event)
    {
        refreshLocalization();
    }

    private void refreshLocalization()
    {
        // A language change simply refetches, so the chart labels and caption are rebuilt from the
        // current localized strings.
        refreshDuels();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        running = false;
        EventBus.getDefault().unregister(this);
    }

    private void refreshDuels()
    {
        // Clears any chart from an earlier reply before the new request starts.
        pieLayout.removeAllViewsInLayout();
        totalDuelTextView.setVisibility(View.INVISIBLE);
        showLoadingIndicator();

        // The current time in milliseconds as text gives each request its UID.
        String requestUID = Long.toString(new Date().getTime());
        currentRequestUID = requestUID;
        DuelServerConnection.duelStats(requestUID, new ServerRequestUIDSuccessAction() {
            @Override
            public void execute(String inRequestUID, ServerRequest serverRequest, JSONObject jsonObject, HttpResponse httpResponse) {
                if (currentRequestUID.equals(inRequestUID))
                {
                    // optJSONObject returns null when "response" is missing; the getInt below then
                    // throws a NullPointerException, which the catch also handles by showing the
                    // loading error.
                    loadedStatsData = jsonObject.optJSONObject("response");
                    if (running)
                    {
                        try
                        {
                            // getInt throws JSONException when a key is missing or is not numeric.
                            // That exception is caught below: the chart stays empty and the
                            // loading error is shown.
                            if (loadedStatsData.getInt(TOTAL_KEY) > 0)
                            {
                                // Picks the caption form: a total of 1 gives "1" plus the singular
                                // word on a new line, a total of 5 gives "5" plus the plural word.
                                if (loadedStatsData.getInt(TOTAL_KEY) == 1)
                                {
                                    totalDuelTextView.setText(1 + "\n" + LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.duel.singular"));
                                }
                                else
                                {
                                    totalDuelTextView.setText(loadedStatsData.getInt(TOTAL_KEY) + "\n" + LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.duel.plural"));
                                }

                                PieChart pieChart = new PieChart(getActivity());
                                pieLayout.addView(pieChart);

                                pieChart.setDrawHoleEnabled(true);
                                pieChart.setHoleColorTransparent(true);
                                pieChart.setHoleRadius(30.0f);
                                pieChart.setTransparentCircleRadius(30.0f);
                                // Slices show shares, not counts: 3 wins and 1 draw show as 75%
                                // and 25%.
                                pieChart.setUsePercentValues(true);

                                ArrayList<Entry> yVals = new ArrayList<>();
                                ArrayList<String> xVals = new ArrayList<>();
                                ArrayList<Integer> colors = new ArrayList<>();
                                // Index of the next entry. Only categories with a count above zero
                                // are added, so the indices stay contiguous: with win 3, loss 0
                                // and draw 1 the entries are (3, 0) and (1, 1), labelled win and
                                // draw.
                                int i = 0;
                                if (loadedStatsData.getInt(WIN_KEY) > 0)
                                {
                                    yVals.add(new Entry(loadedStatsData.getInt(WIN_KEY), i++));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.win"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.win"));
                                }
                                if (loadedStatsData.getInt(LOSS_KEY) > 0)
                                {
                                    yVals.add(new Entry(loadedStatsData.getInt(LOSS_KEY), i++));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.loss"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.defeat"));
                                }
                                if (loadedStatsData.getInt(DRAW_KEY) > 0)
                                {
                                    yVals.add(new Entry(loadedStatsData.getInt(DRAW_KEY), i++));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.draw"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.draw"));
                                }

                                PieDataSet dataSet = new PieDataSet(yVals, "");
                                // colors is filled in the same order as yVals, so each slice gets
                                // its category's color.
                                dataSet.setColors(colors);

                                PieData data = new PieData(xVals, dataSet);
                                data.setValueFormatter(new PercentFormatter());
                                data.setValueTextSize(16);
                                data.setValueTextColor(Color.WHITE);
                                pieChart.setData(data);

                                // The empty description and the disabled legend leave the slice
                                // labels from xVals as the only text on the chart.
                                pieChart.setDescription("");
                                pieChart.getLegend().setEnabled(false);
                                // Animates the slices in along the Y axis over 2000 ms.
                                pieChart.animateY(2000);
                                pieChart.invalidate();
                            }
                            else
                            {
                                // A total of zero or less shows the placeholder message instead of
                                // a chart.
                                totalDuelTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.placeholder.message"));
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            showLoadingError();
                        }
                    }
                    // Runs even when not running; hideLoadingIndicator does its own running check,
                    // and the caption is made visible either way.
                    hideLoadingIndicator();
                    totalDuelTextView.setVisibility(View.VISIBLE);
                }
            }
        }, new ServerRequestUIDErrorAction() {
            @Override
            public void execute(String inRequestUID, ServerRequest serverRequest, HttpResponse httpResponse, Exception e) {
                if (currentRequestUID.equals(inRequestUID))
                {
                    // Only the latest request's failure replaces the caption with the placeholder
                    // message.
                    showLoadingError();
                }
            }
        }, new ServerRequestUIDFinallyAction() {
            @Override
            public void execute(String inRequestUID, ServerRequest serverRequest) {
                // Repeats the success action's final steps for the current request, so the spinner
                // is hidden and the caption shown whichever action ran before it.
                if (currentRequestUID.equals(inRequestUID))
                {
                    hideLoadingIndicator();
                    totalDuelTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showLoadingIndicator()
    {
        // The progress bar's visibility changes only while the fragment is resumed; this rule
        // holds for all three helpers.
        if (running)
        {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingError()
    {
        if (running)
        {
            progress.setVisibility(View.INVISIBLE);
        }
        // The placeholder text is set even when not running, so the caption is correct when the
        // view is next shown.
        totalDuelTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.placeholder.message"));
    }

    private void hideLoadingIndicator()
    {
        if (running)
        {
            progress.setVisibility(View.INVISIBLE);
        }
    }
}
