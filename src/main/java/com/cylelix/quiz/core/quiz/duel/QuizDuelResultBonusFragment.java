/*
 * Shows the bonus points awarded for a finished duel, then sends the player on. The
 * QuizManagerDuel that newInstance parcels into the fragment arguments is read back in
 * onCreateView. Its duel result picks both the localized result word and the configured bonus
 * amount. Pressing continue plays a button sound and calls displayResult, which posts one push
 * NavigationEvent on the default EventBus: won badges come first, then a level change, and
 * otherwise the general quiz result screen.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.LevelUpFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class QuizDuelResultBonusFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the duel manager; onCreateView reads it back with
     * the same literal string.
     */
    private static final String QUIZ_MANAGER_KEY = "QuizManager";

    /**
     * Set in onCreateView and read again by displayResult when continue is pressed, so
     * displayResult relies on the view having been created first.
     */
    private QuizManagerDuel quizManager;

    public static QuizDuelResultBonusFragment newInstance(QuizManagerDuel quizManagerDuel) {
        QuizDuelResultBonusFragment fragment = new QuizDuelResultBonusFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(QUIZ_MANAGER_KEY, quizManagerDuel);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment, so state has to
     * travel through the arguments set by newInstance.
     */
    public QuizDuelResultBonusFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_duel_bonus_result, container, false);
        // Relies on the arguments bundle set by newInstance; unlike the duel result screen, there
        // is no saved-state path here.
        quizManager = getArguments().getParcelable("QuizManager");

        TextView titleTextView = view.findViewById(R.id.fragment_quiz_duel_bonus_title_textview);
        TextView resultTextView = view.findViewById(R.id.fragment_quiz_duel_bonus_result_textview);
        TextView pointsTextView = view.findViewById(R.id.fragment_quiz_duel_bonus_points_textview);

        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(resultTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(pointsTextView, "FUTURA_BOLD");

        // All three labels share the configured normal text color, while the button below uses the
        // separate button text color key.
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));
        resultTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));
        pointsTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));

        ((Button) view.findViewById(R.id.fragment_quiz_duel_bonus_next_screen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultBonusViewController.title"));
        ((Button) view.findViewById(R.id.fragment_quiz_duel_bonus_next_screen_button)).setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        // Starts at 0 so the Unknown case, which assigns nothing, still shows "+ 0" under a "---"
        // result.
        int bonusPoints = 0;
        switch (quizManager.getDuelResult()) {
            case Unknown:
                resultTextView.setText("---");
                break;
            case Win:
                resultTextView.setText(LocalizationManager.sharedInstance().localizedString("globals.win").toUpperCase());
                // The configuration value is cast to Integer and unboxed, so each of the three
                // bonus keys must hold an integer value.
                bonusPoints = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelWinBonusPoints");
                break;
            case Lose:
                resultTextView.setText(LocalizationManager.sharedInstance().localizedString("globals.loss").toUpperCase());
                bonusPoints = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelLossBonusPoints");
                break;
            case Draw:
                resultTextView.setText(LocalizationManager.sharedInstance().localizedString("globals.draw").toUpperCase());
                bonusPoints = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelDrawBonusPoints");
                break;
        }

        // For example, a win with duelWinBonusPoints set to 10 gives "+ 10 ", then the localized
        // points word, then " !".
        pointsTextView.setText(String.format("+ %d %s !", bonusPoints, LocalizationManager.sharedInstance().localizedString("QuizDuelResultBonusViewController.points")));

        view.findViewById(R.id.fragment_quiz_duel_bonus_next_screen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                displayResult();
            }
        });

        return view;
    }


    //------------------------------------------------------------------------------------------------------------------------------------------
	//region < NavigationEvents >
	//------------------------------------------------------------------------------------------------------------------------------------------

    protected void displayResult() {
        NavigationEvent event;

        // Checked in order: any won badge leads to the badge screen, otherwise a changed level
        // leads to the level-up screen, otherwise the quiz result screen; each call posts exactly
        // one event.
        if (quizManager.getWonBadges().size() > 0) {
            event = NavigationEvent.pushNavigationEvent(WonBadgeFragment.newInstance(quizManager, 0));
        } else if (quizManager.getUserDidChangeLevel()) {
            event = NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
        } else {
            // Only this branch passes the class's simple name as a second argument to the push
            // event.
            event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), QuizResultFragment.class.getSimpleName());
        }

        EventBus.getDefault().post(event);
    }

    //endregion

}
