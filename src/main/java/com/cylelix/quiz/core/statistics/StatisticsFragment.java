/*
 * Statistics screen with a title, a level panel, and three image buttons (badges, ranking, duels)
 * that choose which child fragment fills the content container. Each toggle disables the chosen
 * button, enables the other two, and replaces the container through the child fragment manager.
 * Ranking is shown first when the view is built and reuses one cached instance, while badges and
 * duels get a new instance on every click. The duels button is hidden when duel quizzes are
 * disabled. Localization events received while resumed refresh the title.
 */
package com.cylelix.quiz.core.statistics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.OnOneClickListener;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class StatisticsFragment extends Fragment implements View.OnClickListener
{
    public static String BACKSTACK_CODE = "StatisticsMenu";

    private TextView statisticsTitleTextView;
    private ImageButton badgesButton;
    private ImageButton rankingButton;
    private ImageButton duelsButton;
    /**
     * Created on first use and then reused, so switching back to ranking puts back the same
     * fragment instead of building a new one.
     */
    private StatisticsRankingFragment statisticsRankingFragment;

    public static StatisticsFragment newInstance()
    {
        StatisticsFragment fragment = new StatisticsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        badgesButton = (ImageButton)view.findViewById(R.id.fragment_statistics_badges_button);
        rankingButton = (ImageButton)view.findViewById(R.id.fragment_statistics_ranking_button);
        duelsButton = (ImageButton)view.findViewById(R.id.fragment_statistics_duel_button);

        // The badges button goes through OnOneClickListener, whose onOneClick hands the view to
        // this fragment's shared onClick.
        badgesButton.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                StatisticsFragment.this.onClick(v);
            }
        });
        rankingButton.setOnClickListener(this);
        // With duels disabled the button is GONE and gets no listener, so onClick's final branch
        // is only reached from the duels button.
        if (ConfigurationManager.sharedInstance().duelQuizEnabled())
        {
            duelsButton.setOnClickListener(this);
        }
        else
        {
            duelsButton.setVisibility(View.GONE);
        }

        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_statistics_title_textView, "FUTURA_HEAVY");

        statisticsTitleTextView = (TextView) view.findViewById(R.id.fragment_statistics_title_textView);
        statisticsTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));

        // Ranking is the starting tab each time the view is created.
        toggleRanking(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The level fragment lives in this fragment's own manager, which keeps it while this
        // fragment is on the back stack and restores it with its state, so it is added only once.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_statistics_statistics_level_container_view) == null)
        {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_statistics_statistics_level_container_view, StatisticsLevelFragment.newInstance()).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getDefault().register(this);
        refreshLocalization();
    }

    private void refreshLocalization()
    {
        statisticsTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("StatisticsViewController.title"));
    }

    public void onEventMainThread(LocalizationEvent event)
    {
        refreshLocalization();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; any id other than badges or ranking falls through
        // to duels.
        if (v.getId() == R.id.fragment_statistics_badges_button)
        {
            toggleBadges(true);
        }
        else if (v.getId() == R.id.fragment_statistics_ranking_button)
        {
            toggleRanking(true);
        }
        else
        {
            toggleDuels(true);
        }

        // The button sound plays after the switch, on every handled click.
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }

    private void toggleRanking(boolean animated)
    {
        badgesButton.setEnabled(true);
        rankingButton.setEnabled(false);
        duelsButton.setEnabled(true);
        if (statisticsRankingFragment == null)
        {
            statisticsRankingFragment = StatisticsRankingFragment.newInstance();
        }
        // replace removes whatever tab fragment is in the container, so only one tab is shown at a
        // time.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_statistics_container_view, statisticsRankingFragment).commit();
    }

    private void toggleBadges(boolean animated)
    {
        badgesButton.setEnabled(false);
        rankingButton.setEnabled(true);
        duelsButton.setEnabled(true);
        // A new badges fragment each time, so its list comes from a fresh won-badges query.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_statistics_container_view, StatisticsBadgesFragment.newInstance()).commit();
    }

    private void toggleDuels(boolean animated)
    {
        badgesButton.setEnabled(true);
        rankingButton.setEnabled(true);
        duelsButton.setEnabled(false);
        // A new duels fragment each time, which sends a new stats request when it resumes.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_statistics_container_view, StatisticsDuelFragment.newInstance()).commit();
    }
}
