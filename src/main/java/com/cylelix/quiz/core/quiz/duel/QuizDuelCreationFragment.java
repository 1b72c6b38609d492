/*
 * Plays a quiz whose outcome is used to start a new duel against a chosen opponent. newInstance
 * stores the category id and the opponent JSON as text in the arguments. buildQuizManager reads
 * them back, together with quiz configuration values and the current user's level, to build a
 * QuizManagerDuelCreation. onCreateView fills the opponent panel from the same JSON, loading the
 * avatar asynchronously through mapLoading. When the quiz ends, displayResult hands the manager to
 * a MessageFragment through an EventBus navigation event.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuelCreation;
import com.cylelix.quiz.core.duel.MessageFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelCreationFragment extends QuizFragment
{
    private static final String USER_KEY = "user";
    private static final String OPPONENT_DATA = "opponentData";

    private JSONObject opponentData;

    /**
     * Pending avatar loads, keyed by the requested URI and holding the view that URI should fill.
     * Each view sits under at most one URI, and callbacks for URIs no longer in the map are
     * ignored.
     */
    private Map<URI,ImageView> mapLoading;
    private android.graphics.drawable.Drawable defaultAvatar;


    /**
     * The opponent JSON is stored as text because a Bundle cannot hold a JSONObject. It is parsed
     * again in both buildQuizManager and onCreateView.
     */
    public static QuizDuelCreationFragment newInstance(QuestionCategory questionCategory, JSONObject opponentData)
    {
        QuizDuelCreationFragment fragment = new QuizDuelCreationFragment();
        Bundle args = new Bundle();
        args.putLong("_id", questionCategory.getId());
        args.putString(OPPONENT_DATA, opponentData.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected QuizManager buildQuizManager() {
        QuizManagerDuelCreation quizManager;
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject(getArguments().getLong("_id"));
        long defaultChallengeDuration = 1000 * (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("defaultChallengeDuration");
        long minChallengeDuration = 1000 * (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("minChallengeDuration");
        int questionsCount = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("questionsCount");
        long level = User.currentUser().getLearner().getLevel();
        // Time allowed is default plus 1000, minus 2000 per learner level, floored at the minimum.
        // With default 30000, minimum 10000 and level 5, it is 1000 + 30000 - 10000 = 21000; at
        // level 16 the sum is -1000, so 10000 is used.
        long duration = Math.max( 1000 + defaultChallengeDuration - level*(2 * 1000), minChallengeDuration);

        // If the opponent JSON fails to parse or the constructor throws, the error is only printed
        // and null is returned to the superclass.
        try {
            quizManager = new QuizManagerDuelCreation(questionCategory, questionsCount, duration, new JSONObject( getArguments().getString(OPPONENT_DATA) ), this);
        } catch (Exception e) {
            e.printStackTrace();
            quizManager = null;
        }
        return quizManager;
    }

    @Override
    protected void prepareCountDownLabelWithCaption(String caption, boolean vs) {
        super.prepareCountDownLabelWithCaption(caption,vs);

        // The opponent panel is hidden while the countdown shows its vs caption and shown for any
        // other caption.
        if (vs) {
            opponentView.setVisibility(View.GONE);
        }
        else {
            opponentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Decoded here so it is ready before configureOpponentViewForDuelCreation assigns it; it
        // is also the fallback for failed or cancelled loads.
        defaultAvatar = new RoundedDrawable( BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar) );

        // The listeners read this field at callback time, so a fresh map per view leaves loads
        // started for an earlier view with nothing to update.
        mapLoading = new HashMap<>();

        try {
            Bundle bundle = getArguments();

            if (bundle != null){
                opponentData = new JSONObject( bundle.getString(OPPONENT_DATA) );

                configureOpponentViewForDuelCreation(opponentData);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    protected void displayResult() {

        NavigationEvent navigationEvent;
        // The finished manager is handed to MessageFragment, which is pushed by posting the event
        // on the default EventBus.
        navigationEvent = NavigationEvent.pushNavigationEvent( MessageFragment.newInstance( (QuizManagerDuelCreation) getQuizManager()) );

        EventBus.getDefault().post(navigationEvent);
    }

    private void configureOpponentViewForDuelCreation(JSONObject opponentData) {

        TextView titleTextView = (TextView) opponentView.findViewById(R.id.fragment_quiz_opponentview_title_textview);
        titleTextView.setText( LocalizationManager.sharedInstance().localizedString("OpponentView.creationDuel.message") );

        try {

            TextView loginTextView = (TextView) opponentView.findViewById(R.id.fragment_quiz_opponentview_name_textview);
            // getJSONObject and getString throw when user or login is missing; the catch below
            // then skips the avatar load, but the panel is still made visible.
            loginTextView.setText( opponentData.getJSONObject(USER_KEY).getString("login") );

            ImageView avatarImageView = (ImageView) opponentView.findViewById(R.id.fragment_quiz_opponentview_avatar_imageview);
            // The URI uses the top-level userId, not the nested user object; a missing userId
            // gives an empty path segment.
            URI loadedURI = QuizCoreApplication.serverURI("user/" + opponentData.optString("userId") + "/avatar");

            avatarImageView.setImageDrawable(defaultAvatar);

            // Drop any earlier pending load bound to the same image view
            Set<URI> listURIs = new HashSet<>( mapLoading.keySet() );
            ImageView tmp;

            // Looping over a copy of the keys lets entries be removed inside the loop without a
            // ConcurrentModificationException.
            for ( URI uri :  listURIs ) {

                tmp = mapLoading.get(uri);

                if ( tmp == avatarImageView )
                    mapLoading.remove(uri);
            }

            // Example: if an earlier call bound URI A to this view and this call requests B, A was
            // removed above. A late onImageLoaded for A then finds no view and cannot overwrite
            // the B image.
            mapLoading.put(loadedURI, avatarImageView);

            ImageLoader.sharedInstance().loadImage(loadedURI, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URI resourceLocation)
                {

                }

                @Override
                public void onImageLoaded(URI uri, Drawable drawable)
                {
                    ImageView img = mapLoading.get(uri);
                    if ( img != null )
                        img.setImageDrawable(drawable);
                }


                @Override
                public void onImageLoadingCancelled(URI resourceLocation)
                {
                    // Cancelled and failed loads restore the default only while their URI is still
                    // bound.
                    ImageView img = mapLoading.get(resourceLocation);
                    if ( img != null )
                        img.setImageDrawable( defaultAvatar );
                }

                @Override
                public void onImageFailed(URI resourceLocation)
                {
                    ImageView img = mapLoading.get(resourceLocation);
                    if ( img != null )
                        img.setImageDrawable( defaultAvatar );
                }

            });

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        opponentView.setVisibility(View.VISIBLE);

    }

}
