/*
 * Shows the two players of a finished duel side by side, with names, avatars, winner markers and a
 * localized verdict, then hands off to the bonus screen. The QuizManagerDuel comes from the
 * fragment arguments in onCreate. When onCreateView receives saved state, the copy stored by
 * onSaveInstanceState replaces it. Avatars start as bundled default images and are replaced when
 * ImageLoader reports a finished download; mapLoading links each requested URI to the ImageView
 * that should receive it, so callbacks find their target by URI. The continue button posts a push
 * NavigationEvent for QuizDuelResultBonusFragment carrying the same manager.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class QuizDuelResultFragment extends Fragment {

    private static final String QUIZ_MANAGER_KEY = "QuizManager";
    /**
     * Not a Bundle key: it names the nested JSON object in the opponent data that holds the
     * opponent's login.
     */
    private static final String USER_KEY = "user";

    private QuizManagerDuel quizManager;
    /**
     * Created once in onCreate and kept across view re-creation; the loader callbacks find their
     * target view through it.
     */
    private Map<URI, ImageView> mapLoading;
    // Images for users
    private Drawable defaultUserAvatar;
    /**
     * Serves as the placeholder and as the fallback after a failed or cancelled opponent avatar
     * load; defaultUserAvatar does the same for the player.
     */
    private Drawable defaultOpponentAvatar;

    public static QuizDuelResultFragment newInstance(QuizManagerDuel quizManager) {
        QuizDuelResultFragment fragment = new QuizDuelResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    public QuizDuelResultFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current manager so onCreateView can restore it when the fragment is rebuilt
        // with saved state.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A fragment built without newInstance has no arguments, and quizManager then stays null
        // here.
        if (arguments != null) {
            // A failure while unparcelling is only printed, and quizManager then keeps its
            // previous value.
            try {
                this.quizManager = arguments.getParcelable(QUIZ_MANAGER_KEY);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // The default avatars are decoded once per fragment instance and reused both for the first
        // display and by the failure callbacks.
        defaultUserAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_avatar));
        defaultOpponentAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<URI, ImageView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_duel_result, container, false);

        // onCreate has already run with the original arguments; saved state, when present, takes
        // precedence over them.
        if (savedInstanceState != null) {
            this.quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        TextView usernameTextView = view.findViewById(R.id.fragment_quiz_duel_result_username_textview);
        TextView opponentnameTextView = view.findViewById(R.id.fragment_quiz_duel_result_opponentname_textview);
        TextView resultTextView = view.findViewById(R.id.fragment_quiz_duel_result_textview);

        TypefaceManager.sharedInstance().configureViewTypeface(resultTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(usernameTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentnameTextView, "FUTURA_STD");

        usernameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        opponentnameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        resultTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));

        ((Button) view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
        ((Button) view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button)).setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        // Everything up to the end of the result switch shares this try. If quizManager is null,
        // or the opponent JSON lacks "user", "login" or "userId", the exception is printed and the
        // remaining avatar, verdict and marker steps are skipped. The continue button below is
        // still wired either way.
        try {
            usernameTextView.setText(User.currentUser().getLogin());
            // The opponent's login sits inside a nested "user" object, while the opponent id used
            // for the avatar below is read from the top level of the same JSON.
            opponentnameTextView.setText(quizManager.getOpponentData().getJSONObject(USER_KEY).getString("login"));

            // user avatar loading
            final ImageView userImageView = view.findViewById(R.id.fragment_quiz_duel_result_user_avatar_imageview);
            // For a current user whose uid is 42, this asks serverURI for "user/42/avatar".
            final URI userLoadedURI = QuizCoreApplication.serverURI("user/" + User.currentUser().getUid() + "/avatar");
            // The placeholder is set before the download starts, so the view shows something while
            // the download is pending.
            userImageView.setImageDrawable(defaultUserAvatar);
            // opponent avatar loading
            final ImageView opponentImageView = view.findViewById(R.id.fragment_quiz_duel_result_opponent_avatar_imageview);
            final URI opponentLoadedURI = QuizCoreApplication.serverURI("user/" + quizManager.getOpponentData().getString("userId") + "/avatar");
            opponentImageView.setImageDrawable(defaultOpponentAvatar);

            // remove old ones
            for (URI uri : new HashSet<URI>(mapLoading.keySet())) {
                ImageView tmp = mapLoading.get(uri);
                if (tmp == userImageView) {
                    mapLoading.remove(uri);
                }
                if (tmp == opponentImageView) {
                    mapLoading.remove(uri);
                }
            }
            // If both URIs are equal, the second put replaces the first, so that URI maps only to
            // the opponent view.
            mapLoading.put(userLoadedURI, userImageView);
            mapLoading.put(opponentLoadedURI, opponentImageView);
            // The two listeners differ only in the fallback image they set on cancellation or
            // failure. Each looks up its target view by URI, so a callback for a URI no longer in
            // mapLoading changes nothing.
            ImageLoader.ImageLoaderListener mLoaderListener = new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URI uri) {

                }

                @Override
                public void onImageLoaded(URI uri, Drawable drawable) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URI uri) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultUserAvatar);
                    }
                }

                @Override
                public void onImageFailed(URI uri) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultUserAvatar);
                    }
                }
            };
            // The first listener is handed over before the variable is reassigned, so it keeps
            // serving the user avatar request.
            ImageLoader.sharedInstance().loadImage(userLoadedURI, mLoaderListener);

            mLoaderListener = new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URI uri) {

                }

                @Override
                public void onImageLoaded(URI uri, Drawable drawable) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URI uri) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultOpponentAvatar);
                    }
                }

                @Override
                public void onImageFailed(URI uri) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultOpponentAvatar);
                    }
                }
            };
            ImageLoader.sharedInstance().loadImage(opponentLoadedURI, mLoaderListener);

            // statuses
            final ImageView userWinnerImageView = view.findViewById(R.id.fragment_quiz_duel_result_user_winner_imageview);
            final ImageView opponentWinnerImageView = view.findViewById(R.id.fragment_quiz_duel_result_opponent_winner_imageview);

            // Winner markers use INVISIBLE rather than GONE, so they keep their layout space; a
            // draw shows both markers and an unknown result hides both.
            switch (quizManager.getDuelResult()) {
                case Unknown:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.unkown"));
                    userWinnerImageView.setVisibility(View.INVISIBLE);
                    opponentWinnerImageView.setVisibility(View.INVISIBLE);
                    break;
                case Win:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.win"));
                    userWinnerImageView.setVisibility(View.VISIBLE);
                    opponentWinnerImageView.setVisibility(View.INVISIBLE);
                    break;
                case Lose:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.lose"));
                    userWinnerImageView.setVisibility(View.INVISIBLE);
                    opponentWinnerImageView.setVisibility(View.VISIBLE);
                    break;
                case Draw:
                    resultTextView.setText(LocalizationManager.sharedInstance().localizedString("QuizDuelResultViewController.result.draw"));
                    userWinnerImageView.setVisibility(View.VISIBLE);
                    opponentWinnerImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // The bonus screen receives the same manager and uses it to pick the next screen when its
        // own continue button is pressed.
        view.findViewById(R.id.fragment_quiz_duel_result_next_screen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                NavigationEvent event = NavigationEvent.pushNavigationEvent(QuizDuelResultBonusFragment.newInstance(quizManager));
                EventBus.getDefault().post(event);
            }
        });

        return view;
    }
}
