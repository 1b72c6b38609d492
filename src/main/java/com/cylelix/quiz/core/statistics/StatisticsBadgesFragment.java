/*
 * Shows the player's won badges as a list whose adapter runs its own badge query. Each resume, and
 * each localization event while resumed, sets a new adapter and first closes the cursor of the one
 * it replaces. The view teardown closes the last cursor. onResume styles the empty view's font and
 * color, and refreshLocalization sets its caption, so an empty list still shows a styled message.
 */
package com.cylelix.quiz.core.statistics;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class StatisticsBadgesFragment extends ListFragment
{
    public static StatisticsBadgesFragment newInstance()
    {
        StatisticsBadgesFragment fragment = new StatisticsBadgesFragment();
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        GATracker.sharedInstance().trackView("Badges");
        // On the first resume the list has no adapter yet, so closeBadgesCursor finds null and
        // does nothing.
        closeBadgesCursor();
        getListView().setAdapter(new StatisticsBadgesFragmentBadgeAdapter(getActivity()));
        TypefaceManager.sharedInstance().configureViewTypeface((TextView)getListView().getEmptyView(), "FUTURA_STD");
        ((TextView)getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text"));
        EventBus.getDefault().register(this);
        // This installs a second adapter straight after the one above; closeBadgesCursor inside it
        // closes the first adapter's cursor so that query is not left open.
        refreshLocalization();
    }

    public void onEventMainThread(LocalizationEvent event)
    {
        refreshLocalization();
    }

    private void refreshLocalization()
    {
        ((TextView)getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("BadgesViewController.noBadges.caption"));
        closeBadgesCursor();
        getListView().setAdapter(new StatisticsBadgesFragmentBadgeAdapter(getActivity()));
    }

    /**
     * Closes the won-badges query of the adapter about to be replaced.
     */
    private void closeBadgesCursor()
    {
        // The cast holds because every adapter this fragment sets on the list is a
        // StatisticsBadgesFragmentBadgeAdapter.
        StatisticsBadgesFragmentBadgeAdapter adapter = (StatisticsBadgesFragmentBadgeAdapter)getListView().getAdapter();
        if (adapter != null)
        {
            adapter.getCursor().close();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the register in onResume, so localization events arrive only while the
        // fragment is resumed and it is never registered twice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView()
    {
        // Runs before super so the list view, and with it the current adapter, can still be
        // reached.
        closeBadgesCursor();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_statistics_badges, container, false);
        return v;
    }

}
