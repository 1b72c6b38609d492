/*
 * Shows the root menu of four buttons, styled from ConfigurationManager with texts from
 * LocalizationManager, and turns each click into an EventBus post (a navigation push or an intent
 * event) for other subscribers to handle. The fragment is registered on the bus only between
 * onResume and onPause, so a LocalizationEvent relabels it only while it is visible. onResume also
 * refreshes the labels to cover a language change made while it was paused.
 */
package com.cylelix.quiz.core.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

/**
 * Root screen: Play, Statistics, Rate and Contact. Play opens the duel home when duels are
 * enabled, otherwise the theme grid or, with a single category, its quiz.
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener {
    private TextView titleTextView;
    private Button playButton;
    private Button statisticsButton;
    private Button rateButton;
    private Button contactButton;

    /**
     * The arguments bundle is empty; nothing is passed in.
     */
    public static MainMenuFragment newInstance() {
        MainMenuFragment fragment = new MainMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        titleTextView = (TextView) view.findViewById(R.id.fragment_main_menu_title_textview);
        playButton = (Button) view.findViewById(R.id.fragment_main_menu_play_button);
        statisticsButton = (Button) view.findViewById(R.id.fragment_main_menu_statistics_button);
        rateButton = (Button) view.findViewById(R.id.fragment_main_menu_rate_button);
        contactButton = (Button) view.findViewById(R.id.fragment_main_menu_contact_button);

        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        // Every button shares one style and uses this fragment as its listener, so onClick tells
        // them apart by view id.
        for (Button button : new Button[]{playButton, statisticsButton, rateButton, contactButton}) {
            TypefaceManager.sharedInstance().configureViewTypeface(button, "FUTURA_STD");
            button.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
            button.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause. The refresh that follows catches
        // any LocalizationEvent missed while unregistered.
        EventBus.getDefault().register(this);
        refreshLocalization();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread for each posted LocalizationEvent while this fragment
     * is registered.
     */
    public void onEventMainThread(LocalizationEvent event) {
        refreshLocalization();
    }

    private void refreshLocalization() {
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("MainMenuViewController.title"));
        playButton.setText(LocalizationManager.sharedInstance().localizedString("MainMenuViewController.playButton.title"));
        statisticsButton.setText(LocalizationManager.sharedInstance().localizedString("MainMenuViewController.statisticsButton.title"));
        rateButton.setText(LocalizationManager.sharedInstance().localizedString("MainMenuViewController.rateButton.title"));
        contactButton.setText(LocalizationManager.sharedInstance().localizedString("MainMenuViewController.contactButton.title"));
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id; the button sound below plays for every click, including one
        // whose id matches none of the four.
        int id = view.getId();

        if (id == R.id.fragment_main_menu_play_button) {
            play();
        } else if (id == R.id.fragment_main_menu_statistics_button) {
            // BackToHome in duel mode pops to this code when no duel home is on the stack.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(StatisticsFragment.newInstance(), StatisticsFragment.BACKSTACK_CODE));
        } else if (id == R.id.fragment_main_menu_rate_button) {
            // Rate and Contact only post an IntentEvent; what opens depends on whoever subscribes
            // to it.
            EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.RateApplication));
        } else if (id == R.id.fragment_main_menu_contact_button) {
            EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.SendContactMail));
        }

        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }

    private void play() {
        // The duel check comes first, so the multiCategories setting is not read when duels are
        // enabled. That setting is cast to Boolean, so a missing value would fail on unboxing.
        if (ConfigurationManager.sharedInstance().duelQuizEnabled()) {
            // BackToHome in duel mode pops to this code.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(DuelQuizHomeFragment.newInstance(), DuelQuizHomeFragment.BACKSTACK_CODE));
        } else if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories")) {
            // Pushed without a back-stack code, unlike the duel home and statistics screens.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeFragment.newInstance()));
        } else {
            // Single-category mode builds the category from the cursor before closing it.
            Cursor categories = QuestionCategory.helper().allObjectsCursor();
            // The category comes from the cursor as returned by allObjectsCursor, without moving
            // it to any other row first.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizFragment.newInstance(QuestionCategory.helper().buildObject(categories))));
            categories.close();
        }
    }
}
