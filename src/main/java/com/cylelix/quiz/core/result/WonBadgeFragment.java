/*
 * Shows one badge won in the quiz, chosen by index from the QuizManager's won badges, and chains
 * one such screen per badge. Continue pushes the next index. After the last badge it pushes the
 * level-up screen if the user's level changed, or otherwise the quiz result screen. The
 * QuizManager and badge index travel in the arguments and are read in onCreate. They are also
 * saved in onSaveInstanceState and re-read in onCreateView. The badge supplies its description and
 * score bonus, and its BadgeCondition supplies the icon.
 */
package com.cylelix.quiz.core.result;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TextViewUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class WonBadgeFragment extends Fragment
{
    private static final String QUIZ_MANAGER_KEY = "QuizManager";
    /**
     * Key for the badge index, used in both the arguments and the saved state.
     */
    private static final String BADGE_INDEX_KEY = "badgeIndex";

    /**
     * badgeIndex must be a valid position in quizManager.getWonBadges(), because onCreateView
     * reads that element directly. Each following screen is created here with the index plus one.
     */
    public static WonBadgeFragment newInstance(QuizManager quizManager, int badgeIndex)
    {
        WonBadgeFragment fragment = new WonBadgeFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        args.putInt(BADGE_INDEX_KEY, badgeIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Position of the shown badge in the won list; it decides what is displayed and whether
     * another badge screen follows.
     */
    private int badgeIndex;
    private QuizManager quizManager;

    /* LifeCycle */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        // Both values are saved so the same badge is shown again after the fragment is re-created.
        outState.putInt(BADGE_INDEX_KEY, badgeIndex);
    }

    public WonBadgeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Without arguments badgeIndex stays 0 and quizManager stays null until a saved state
        // supplies them.
        if (args != null)
        {
            badgeIndex = args.getInt(BADGE_INDEX_KEY);
            quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_won_badge, container, false);

        // onCreate has already run, so the saved values replace those read from the arguments.
        if(savedInstanceState != null)
        {
            quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
            badgeIndex = savedInstanceState.getInt(BADGE_INDEX_KEY);
        }

        // Typefaces
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_won_badge_title_textfield, "FUTURA_HEAVY");
        TextView bonusTextLabel = (TextView)view.findViewById(R.id.fragment_won_badge_bonus_textfield);
        TypefaceManager.sharedInstance().configureViewTypeface(bonusTextLabel, "FUTURA_HEAVY");
        TextView captionTextLabel = (TextView)view.findViewById(R.id.fragment_won_badge_caption_textfield);
        TypefaceManager.sharedInstance().configureViewTypeface(captionTextLabel, "FUTURA_STD");

        bonusTextLabel.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgeBonus.text"));
        captionTextLabel.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgeDescription.text"));

        Button nextScreenButton = (Button)view.findViewById(R.id.fragment_won_badge_nextscreen_button);
        nextScreenButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        TextView titleTextLabel = (TextView)view.findViewById(R.id.fragment_won_badge_title_textfield);
        titleTextLabel.setText(LocalizationManager.sharedInstance().localizedString("WonBadgeViewController.title"));

        nextScreenButton.setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        // List get throws when badgeIndex is out of range, so callers of newInstance must keep it
        // inside the list.
        Badge wonBadge = quizManager.getWonBadges().get(badgeIndex);

        captionTextLabel.setText(wonBadge.badgeDescription());
        int points = wonBadge.getScoreBonus();

        // The POINTS placeholder takes the badge's score bonus; a bonus of 50, for example, is
        // inserted as "50" in the bonusPoints caption.
        HashMap<String, String> placeHolders = new HashMap<String, String>();
        placeHolders.put("POINTS" , String.valueOf(points));
        String textForDisplay = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("WonBadgeViewController.bonusPoints.caption", placeHolders);

        bonusTextLabel.setText(textForDisplay);

        ImageView badgeIconImage = (ImageView)view.findViewById(R.id.fragment_won_badge_bonus_image_imageview);
        // The condition is cast to BadgeCondition, so each won badge must carry one. It builds the
        // icon drawable using the hosting activity.
        BadgeCondition badgeCondition = (BadgeCondition) wonBadge.getCondition();
        Drawable badgeIcon = badgeCondition.badgeWonDrawable(getActivity());
        badgeIconImage.setImageDrawable(badgeIcon);

        // Finds the same button styled above as nextScreenButton by looking up its id again.
        view.findViewById(R.id.fragment_won_badge_nextscreen_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                NavigationEvent event;
                // With three won badges, indices 0 and 1 pass (0 < 2, 1 < 2) and push the next
                // badge. At index 2 the test 2 < 2 fails, and the chain moves on to level-up or
                // result.
                if(badgeIndex < quizManager.getWonBadges().size() - 1)
                {
                    event = NavigationEvent.pushNavigationEvent(newInstance(quizManager, badgeIndex + 1));
                }
                else if(quizManager.getUserDidChangeLevel())
                {
                    // Reached only after the last badge; LevelUpFragment then pushes the result
                    // screen on its own continue button.
                    event = NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
                }
                else
                {
                    // Same push that LevelUpFragment makes, so the result screen gets the same
                    // QuizManager and back-stack code by either route.
                    event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), QuizResultFragment.BACKSTACK_CODE);
                }
                EventBus.getDefault().post(event);
            }
        });
        // Applies the title gradient once after layout, then unregisters with the method the
        // running API level offers.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                TextViewUtils.sharedInstance().configureTextColorAsGradient((TextView)view.findViewById(R.id.fragment_won_badge_title_textfield));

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
