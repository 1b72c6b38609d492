/*
 * Final step of creating a duel: shows the opponent's login and avatar and lets the player type a
 * message to them. It then stores that message in the duel session, queues the session for upload
 * and moves on to the result screens. The duel-creation quiz manager arrives through the fragment
 * arguments and is written to and read back from saved state under the same key. Avatar loading is
 * asynchronous; mapLoading ties each requested avatar URI to the image view waiting for it, so a
 * loader callback only touches a view whose latest request matches.
 */
package com.cylelix.quiz.core.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuelCreation;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.result.LevelUpFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MessageFragment extends Fragment {

    /**
     * The same key serves both the arguments bundle from newInstance and the saved-state bundle,
     * so either one can restore quizManager.
     */
    private static final String QUIZ_MANAGER_KEY = "QuizManager";
    /**
     * Key of the nested user object inside the opponent JSON; its login field becomes the
     * displayed name.
     */
    private static final String USER_KEY = "user";

    private QuizManagerDuelCreation quizManager;
    private Drawable defaultAvatar;
    /**
     * Pending avatar requests keyed by URI; the loader callbacks look the view up here instead of
     * capturing it.
     */
    private Map<URI, ImageView> mapLoading;
    /**
     * Assigned in onCreateView before the watcher is attached, since the watcher writes to it on
     * every edit.
     */
    private TextView countTextView;

    /**
     * Shows how many of 100 characters remain, recomputed from the full text on each change;
     * typing 12 characters shows #88.
     */
    private final TextWatcher textEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            countTextView.setText("#" + String.valueOf(100 - s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Passes the quiz manager as a Parcelable argument so the framework can recreate the fragment
     * with it.
     */
    public static MessageFragment newInstance(QuizManagerDuelCreation quizManager) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current quizManager so onCreateView can restore it after the fragment is
        // recreated.
        outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments quizManager stays null at this point.
            quizManager = (QuizManagerDuelCreation) args.getParcelable(QUIZ_MANAGER_KEY);
        }
        // Needs an attached activity for its resources; the same rounded drawable is used as the
        // placeholder and as the fallback when a load fails or is cancelled.
        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<URI, ImageView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        countTextView = (TextView) view.findViewById(R.id.fragment_message_message_input_count_textview);

        // Saved state, when present, replaces the manager read from the arguments in onCreate.
        if (savedInstanceState != null) {
            quizManager = (QuizManagerDuelCreation) savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
        }

        // XIB localization
        TextView captionTextView = (TextView) view.findViewById(R.id.fragment_message_caption_textview);
        TextView opponentNameTextView = (TextView) view.findViewById(R.id.fragment_message_opponent_name_textview);

        captionTextView.setText(LocalizationManager.sharedInstance().localizedString("MessageViewController.duel.opponent.title"));
        ((Button)view.findViewById(R.id.fragment_message_nextscreen_button)).setText(LocalizationManager.sharedInstance().localizedString("globals.continue"));

        // XIB themes
        TypefaceManager.sharedInstance().configureViewTypeface(captionTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentNameTextView, "FUTURA_BOLD");
        captionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        opponentNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.about.text"));
        ((Button)view.findViewById(R.id.fragment_message_nextscreen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));


        // XIB global params
        EditText editView = (EditText)view.findViewById(R.id.fragment_message_message_input_textview);
        editView.setHint(LocalizationManager.sharedInstance().localizedString("MessageViewController.placeholder.caption"));
        editView.addTextChangedListener(textEditorWatcher);

        // profile picture
        try {
            // getJSONObject and getString throw when the user object or its login is missing; the
            // catch below then skips the rest of this block, so neither the name nor the avatar
            // request is set.
            opponentNameTextView.setText(quizManager.getOpponentData().getJSONObject(USER_KEY).getString("login"));
            final ImageView imageView = (ImageView)view.findViewById(R.id.fragment_message_opponent_avatar_imageview);
            // The avatar URL is built from the opponent's userId; for example, userId 42 gives the
            // server path user/42/avatar.
            URI loadedURI = QuizCoreApplication.serverURI("user/" + quizManager.getOpponentData().optString("userId") + "/avatar");
            // The placeholder is set first, so the default shows until the loaded image arrives,
            // or in its place.
            imageView.setImageDrawable(defaultAvatar);
            // Drops any older URI still mapped to this view, iterating over a copy of the keys
            // because entries are removed inside the loop; a late callback for that old URI then
            // finds no view and does nothing.
            for (URI uri : new HashSet<URI>(mapLoading.keySet())) {
                ImageView tmp = mapLoading.get(uri);
                if (tmp == imageView) {
                    mapLoading.remove(uri);
                }
            }
            mapLoading.put(loadedURI, imageView);

            ImageLoader.sharedInstance().loadImage(loadedURI, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URI uri) {

                }

                @Override
                public void onImageLoaded(URI uri, Drawable drawable) {
                    // Looks the view up by URI instead of using imageView directly, so only the
                    // request currently registered for a view can update it.
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URI uri) {
                    // Cancelled and failed loads both fall back to the default avatar.
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultAvatar);
                    }
                }

                @Override
                public void onImageFailed(URI uri) {
                    ImageView img = mapLoading.get(uri);
                    if (img != null) {
                        img.setImageDrawable(defaultAvatar);
                    }
                }
            });
        } catch (Exception e) {

        }

        // buttons action
        view.findViewById(R.id.fragment_message_nextscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayResult();
            }
        });

        return view;
    }

    /**
     * Runs on the continue button. It stores the typed message in the session, or a localized
     * default when the field is empty. It then marks the session uploadable, saves it, starts the
     * upload and pushes the next screen.
     */
    private void displayResult() {
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
        Session session = quizManager.getSessionData();
        // Read from the fragment view at click time, so it holds whatever the player has typed.
        EditText textView = (EditText)getView().findViewById(R.id.fragment_message_message_input_textview);
        if (textView.getText().length() == 0) {
            session.setDuelMessage(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.message.placeholder.caption"));
        }
        else {
            session.setDuelMessage(textView.getText().toString());
        }
        session.setCanBeUploaded(true);
        Session.helper().saveObject(session);
        SessionDataServerConnection.uploadSessionData();

        NavigationEvent event;
        // Screen order: won badges come first, starting at index 0, then the level-up screen if
        // the level changed, and the quiz result otherwise; only the result screen is pushed with
        // a tag.
        if (quizManager.getWonBadges().size() > 0) {
            event = NavigationEvent.pushNavigationEvent(WonBadgeFragment.newInstance(quizManager, 0));
        } else if (quizManager.getUserDidChangeLevel()) {
            event = NavigationEvent.pushNavigationEvent(LevelUpFragment.newInstance(quizManager));
        } else {
            event = NavigationEvent.pushNavigationEvent(QuizResultFragment.newInstance(quizManager), "QuizResultFragment");
        }
        EventBus.getDefault().post(event);
    }
}
