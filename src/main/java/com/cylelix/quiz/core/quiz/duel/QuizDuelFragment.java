/*
 * Plays a duel quiz whose settings come from received duel data, with the opponent's answers
 * moving a second cursor. newInstance stores the duel JSON as text. onCreateView parses it, takes
 * the quiz configuration and question category from data.duelData.host, and fills the opponent
 * panel. buildQuizManager uses those fields to build a QuizManagerDuel, which reports opponent
 * answers through the QuizManagerDuelListener methods. Those answers move the opponent's cursor in
 * the QuizDuelProgressFragment kept by buildProgressFragment. At the end, the session data is
 * uploaded and a QuizDuelResultFragment is pushed via EventBus.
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
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.QuizProgressFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelFragment extends QuizFragment implements QuizManagerDuelListener {

    private static final String DUEL_DATA_KEY = "duelData";
    private static final String USER_KEY = "user";
    private static final String OPPONENT_KEY = "opponent";
    private static final String HOST_KEY = "host";
    private static final int COUNTDOWN_GAP_DUEL = 120;

    private QuizManagerDuel quizManagerDuel;
    private JSONObject duelData;
    private QuestionCategory duelQuestionCategory;
    private JSONObject quizConfiguration;
    /**
     * The host entry of data.duelData, which carries the quizConfiguration object.
     */
    private JSONObject opponentDuelData;
    private QuizDuelProgressFragment quizDuelProgressFragment;
    private Drawable defaultAvatar;
    private Map<URI,ImageView> mapLoading;

    @Override
    protected QuizManager buildQuizManager()
    {
        int questionsCount;
        long duration;

        // quizConfiguration and duelQuestionCategory are set only by configureWithDuelData, which
        // must run before this. optInt yields 0 for a missing count.
        questionsCount = quizConfiguration.optInt("questionsCount");
        // quizDuration is scaled by 1000, so 45.5 becomes 45500. A missing value gives NaN from
        // optDouble, which the int cast turns into 0.
        duration = (int) (quizConfiguration.optDouble("quizDuration")*1000);

        quizManagerDuel = new QuizManagerDuel(duelData, duelQuestionCategory, questionsCount, duration, this);

        return quizManagerDuel;
    }

    /**
     * onCreateView expects the JSON to hold an opponent entry and
     * data.duelData.host.quizConfiguration.
     */
    public static QuizDuelFragment newInstance(JSONObject duelData)
    {
        QuizDuelFragment fragment = new QuizDuelFragment();
        Bundle args = new Bundle();
        args.putString(DUEL_DATA_KEY, duelData.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Parsed before super.onCreateView so the field is already set while the superclass builds
        // its view. A parse failure is only printed, and duelData keeps its earlier value.
        try {
            this.duelData = new JSONObject(this.getArguments().getString(DUEL_DATA_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        defaultAvatar = new RoundedDrawable( BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar) );

        mapLoading = new HashMap<>();

        // Sets the configuration and category that buildQuizManager needs.
        this.configureWithDuelData(duelData);

        JSONObject opponentData = duelData.optJSONObject(OPPONENT_KEY);

        configureOpponentViewForDuelResponse(opponentData);

        return view;
    }

    /**
     * Kept in a field so the listener callbacks below can move the opponent's cursor. It reads the
     * same opponent entry as the panel.
     */
    protected QuizProgressFragment buildProgressFragment() {
        quizDuelProgressFragment = QuizDuelProgressFragment.newInstance(duelData.optJSONObject(OPPONENT_KEY));

        return quizDuelProgressFragment;
    }

    private void configureWithDuelData(JSONObject duelData) {
        this.duelData = duelData;
        // optJSONObject returns null for a missing key, so a missing data, duelData or host entry
        // makes the next call in this chain throw.
        opponentDuelData = this.duelData.optJSONObject("data").optJSONObject("duelData").optJSONObject(HOST_KEY);
        quizConfiguration = opponentDuelData.optJSONObject("quizConfiguration");
        // Single quotes are doubled so the id can sit inside the quoted uid literal, so that it's
        // becomes it''s.
        String questionCategoryUID = quizConfiguration.optString("questionCategoryID").replace("'", "''");
            QuestionCategory questionCategory = QuestionCategory.helper().buildObject("uid = '" + questionCategoryUID + "'");

        // Fall back to another category when the requested one is not available locally
        if (questionCategory == null) {
                // Example: if uid 'abc' is not found, uid != 'abc' takes another category; if that
                // also yields null, duelQuestionCategory stays null.
                questionCategory = QuestionCategory.helper().buildObject("uid != '" + questionCategoryUID + "'");
        }

        this.duelQuestionCategory = questionCategory;
    }

    @Override
    protected void prepareCountDownLabelWithCaption(String caption, boolean vs) {
        super.prepareCountDownLabelWithCaption(caption, vs);

        // Same rule as the creation screen: the opponent panel is hidden only during the vs
        // caption.
        if (vs) {
            opponentView.setVisibility(View.GONE);
        }
        else {
            opponentView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel manager)
    {
        // Called by QuizManagerDuel for each wrong opponent answer; quizDuelProgressFragment must
        // already have been built by buildProgressFragment.
        quizDuelProgressFragment.moveOpponentCursorDown();
    }

    @Override
    public void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel manager)
    {
        quizDuelProgressFragment.moveOpponentCursorUp();
    }

    @Override
    protected void displayResult() {
        // Session data is uploaded before the result screen is posted.
        SessionDataServerConnection.uploadSessionData();
        NavigationEvent navigationEvent = NavigationEvent.pushNavigationEvent( QuizDuelResultFragment.newInstance((QuizManagerDuel) getQuizManager()) );
        EventBus.getDefault().post(navigationEvent);
    }

    private void configureOpponentViewForDuelResponse(JSONObject opponentData) {

        TextView titleTextView = (TextView) opponentView.findViewById(R.id.fragment_quiz_opponentview_title_textview);
        titleTextView.setText( LocalizationManager.sharedInstance().localizedString("OpponentView.respondingDuel.message") );

        try {

            TextView loginTextView = (TextView) opponentView.findViewById(R.id.fragment_quiz_opponentview_name_textview);
            // A missing user or login throws here; the catch skips the avatar load, and the panel
            // is still shown.
            loginTextView.setText( opponentData.getJSONObject(USER_KEY).getString("login") );

            ImageView avatarImageView = (ImageView) opponentView.findViewById(R.id.fragment_quiz_opponentview_avatar_imageview);
            URI loadedURI = QuizCoreApplication.serverURI("user/" + opponentData.optString("userId") + "/avatar");

            avatarImageView.setImageDrawable(defaultAvatar);

            // Drop any earlier pending load bound to the same image view
            Set<URI> listURIs = new HashSet<>( mapLoading.keySet() );
            ImageView tmp;

            // Iterating a copy of the keys lets entries be removed inside the loop.
            for ( URI uri :  listURIs ) {

                tmp = mapLoading.get(uri);

                if ( tmp == avatarImageView )
                    mapLoading.remove(uri);
            }

            // Example: if URI A was bound to this view before and B is requested now, A is gone,
            // so a late callback for A finds no view and leaves the B image alone.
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
                    // Failed or cancelled loads fall back to the default only while the URI is
                    // still bound.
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
