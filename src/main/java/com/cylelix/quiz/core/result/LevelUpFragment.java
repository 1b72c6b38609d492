/*
 * Shows the learner's level after a quiz and, on continue, pushes a QuizResultFragment built from
 * the same QuizManager. The QuizManager travels in the arguments bundle and is read in onCreate.
 * It is also saved in onSaveInstanceState and re-read in onCreateView when a saved state exists,
 * so the restored copy replaces the one from the arguments. The title gradient is applied once,
 * after the first layout pass.
 */
package com.cylelix.quiz.core.result;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TextViewUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class LevelUpFragment extends Fragment
{
    /**
     * Shared by the arguments bundle and the saved state, so both paths store and read the
     * QuizManager under one name.
     */
    private final static String QUIZ_MANAGER_KEY = "QuizManager";

    /**
     * Use this instead of the constructor: the framework keeps the arguments bundle when it
     * re-creates the fragment.
     */
    public static LevelUpFragment newInstance(QuizManager quizManager)
    {
        LevelUpFragment fragment = new LevelUpFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    private QuizManager quizManager;

    public LevelUpFragment() {}

    /* LifeCycle */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Kept so onCreateView can restore the QuizManager after re-creation.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Without arguments quizManager stays null until a saved state supplies one.
        if(args != null)
        {
            quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_level_up, container, false);

        // onCreate has already run, so a saved QuizManager overrides the one taken from the
        // arguments.
        if(savedInstanceState != null)
        {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        // Typefaces
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_level_up_title_textview, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_level_up_level_textview, "FUTURA_HEAVY");

        TextView titleTextLabel = (TextView)view.findViewById(R.id.fragment_level_up_title_textview);
        titleTextLabel.setText(LocalizationManager.sharedInstance().localizedString("LevelUpViewController.title"));

        Button nextScreenButton = (Button)view.findViewById(R.id.fragment_level_up_nextscreen_button);
        nextScreenButton.setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        TextView levelTextview = (TextView)view.findViewById(R.id.fragment_level_up_level_textview);
        // The level comes from the current user, not from the QuizManager; concatenating with an
        // empty string turns it into text.
        levelTextview.setText("" + User.currentUser().getLearner().getLevel());
        levelTextview.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));

        nextScreenButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        nextScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                // QuizResultFragment.BACKSTACK_CODE is passed with the event, the same way
                // WonBadgeFragment pushes this result screen.
                NavigationEvent event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), QuizResultFragment.BACKSTACK_CODE);
                EventBus.getDefault().post(event);
            }
        });

        // The gradient is deferred to a global layout listener so it runs on the laid-out view
        // rather than the freshly inflated one.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                TextViewUtils.sharedInstance().configureTextColorAsGradient((TextView) view.findViewById(R.id.fragment_level_up_title_textview));

                // removeOnGlobalLayoutListener exists only from API 16, hence the deprecated
                // fallback and the suppressed warnings; removing the listener keeps the gradient
                // from being reapplied on every later layout.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        return view;
    }


}
