/*
 * Shows the score of a finished quiz and a button that leads either to the correction screen or
 * back home. The QuizManager arrives in the arguments bundle and is read in onCreate. It is also
 * saved in onSaveInstanceState and re-read in onCreateView, which takes the score and the answered
 * questions from it. The score selects one of three localized captions. One two-part test decides
 * both the button label and, at click time, which navigation event goes to the EventBus: answered
 * questions must be present and the showCorrection quiz setting must be on.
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
import com.cylelix.quiz.core.correction.CorrectionFragment;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TextViewUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class QuizResultFragment extends Fragment
{
    /**
     * Public so the screens that push this fragment, LevelUpFragment and WonBadgeFragment, can
     * pass it along with their navigation event.
     */
    public static final String BACKSTACK_CODE = "QuizResultFragment";
    private final static String QUIZ_MANAGER_KEY = "QuizManager";

    /**
     * Factory that stores the QuizManager in the arguments bundle, which survives the fragment
     * being re-created.
     */
    public static QuizResultFragment newInstance(QuizManager quizManager)
    {
        QuizResultFragment fragment = new QuizResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    private QuizManager quizManager;

    public QuizResultFragment() {}

    /* LifeCycle */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can prefer this QuizManager over the one in the arguments.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Without arguments quizManager stays null, and the score lookup below needs it set by
        // either the arguments or the saved state.
        if(args != null)
        {
            quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_quiz_result, container, false);

        // onCreate runs first, so a saved QuizManager replaces the one from the arguments.
        if(savedInstanceState != null)
        {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        // Typefaces
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_quiz_result_scoreCaption_textview, "FUTURA_STD");

        TextView userScoreTextLabel = (TextView)view.findViewById(R.id.fragment_quiz_result_userScore_textview);
        TypefaceManager.sharedInstance().configureViewTypeface(userScoreTextLabel, "FUTURA_HEAVY");

        userScoreTextLabel.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));

        TextView yourScoreCaptionTextView = (TextView)view.findViewById(R.id.fragment_quiz_result_yourScoreCaption_textview);
        yourScoreCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));

        TextView titleTextLabel = (TextView)view.findViewById(R.id.fragment_quiz_result_scoreCaption_textview);
        titleTextLabel.setText(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.title"));

        yourScoreCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.yourScore.caption"));

        int userScore = this.quizManager.getComputedUserScore();
        String computedUserScoreString;

        // Zero and one have their own captions; every other value, negatives included, takes the
        // default branch. A score of 7, for example, puts "7" into the POINTS placeholder of the
        // userScoreMany caption.
        switch (userScore)
        {
            case 0:
                computedUserScoreString = LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userScore0.caption");
                break;
            case 1:
                computedUserScoreString = LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userScore1.caption");
                break;
            default:
                HashMap<String, String> placeHolders = new HashMap<String, String>();
                placeHolders.put("POINTS" , String.valueOf(userScore));
                computedUserScoreString = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("QuizResultViewController.userScoreMany.caption", placeHolders);
                break;
        }

        userScoreTextLabel.setText(computedUserScoreString);

        final Button nextScreenButton = (Button)view.findViewById(R.id.fragment_quiz_result_nextscreen_button);

        // The size check comes first, so with no answered questions the showCorrection setting is
        // never read. The setting is cast to Boolean, so it must be stored as one. This test must
        // match the one in the click listener, or the label will not describe where the button
        // leads.
        if(this.quizManager.getAnsweredQuestions().size() > 0 && (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("showCorrection"))
        {
            nextScreenButton.setText(LocalizationManager.sharedInstance().localizedString("QuizViewController.correction.button"));
        }
        else
        {
            nextScreenButton.setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.backToHome.caption"));
        }
        nextScreenButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        nextScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                NavigationEvent event;
                // Evaluated again at click time with the same test as the label. True pushes the
                // correction screen for this QuizManager; false posts a back-to-home event instead
                // of a push.
                if (quizManager.getAnsweredQuestions().size() > 0 && (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("showCorrection"))
                {
                    event = NavigationEvent.pushNavigationEvent(CorrectionFragment.newInstance(quizManager));
                }
                else
                {
                    event = NavigationEvent.backToHomeNavigationEvent();
                }
                EventBus.getDefault().post(event);
            }
        });

        // Applies the title gradient after the first layout pass. The listener then removes
        // itself, with the API 16 method or its deprecated older form, so the gradient runs only
        // once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                TextViewUtils.sharedInstance().configureTextColorAsGradient((TextView) view.findViewById(R.id.fragment_quiz_result_scoreCaption_textview));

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
