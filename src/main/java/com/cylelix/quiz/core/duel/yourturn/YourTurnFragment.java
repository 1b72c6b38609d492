/*
 * Shows the opponent of a pending duel and starts that duel when the player presses the button.
 * The duel JSON travels as a string through the fragment arguments and the saved state, and is
 * parsed back in onCreate and again in onCreateView. configureWithDuelData fills the name, score
 * and message views and sets opponentDuelData, which onCreateView then uses to build the avatar
 * URI, so it must run before that step. mapLoading links each pending avatar request to the view
 * that should receive it, so the loader callbacks only update a view still waiting for that URI.
 * startDuel asks the server to start the duel, then either pushes the duel screen or shows an
 * alert and pops back.
 */
package com.cylelix.quiz.core.duel.yourturn;

import android.app.ProgressDialog;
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
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class YourTurnFragment extends Fragment {

    //Properties
    private JSONObject duelData;
    /**
     * The "opponent" object taken from duelData by configureWithDuelData; onCreateView later reads
     * its "userId" to build the avatar URI.
     */
    private JSONObject opponentDuelData;
    /**
     * Maps an avatar request URI to the view waiting for it; a callback whose URI is no longer in
     * the map changes nothing.
     */
    private Map<URI, ImageView> mapLoading;
    /**
     * Rounded default image, shown while the avatar loads and again when loading is cancelled or
     * fails; built once in onCreate.
     */
    private Drawable defaultAvatar;

    private TextView opponentScoreTextView;
    private TextView opponentNameTextView;
    private TextView messageTextView;

    // Static data keys
    private static final String DUEL_DATA_KEY = "duelData";
    /**
     * Keys into the duel JSON: "opponent" holds the opponent object, "data" may hold
     * "duelMessage", and the opponent's "user" object holds "login".
     */
    private static final String OPPONENT_KEY = "opponent";
    private static final String DATA_KEY = "data";
    private static final String USER_KEY = "user";

    // Static

    public static YourTurnFragment newInstance(JSONObject duelData) {
        // The JSON is stored in the arguments as its string form, because a Bundle holds strings
        // but not JSONObject; onCreate parses it back.
        YourTurnFragment fragment = new YourTurnFragment();
        Bundle args = new Bundle();
        args.putString(DUEL_DATA_KEY, duelData.toString());
        fragment.setArguments(args);
        return fragment;
    }

    //Activity Flow

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the argument so onCreateView can restore the duel after the
        // fragment is recreated.
        outState.putString(DUEL_DATA_KEY, duelData.toString());
    }

    /**
     * Parses the duel from the arguments; on a parse error the trace is printed and duelData keeps
     * its earlier value. The default avatar and the loading map are created here because
     * onCreateView needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                duelData = new JSONObject(bundle.getString(DUEL_DATA_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_opponent_avatar));
        mapLoading = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_your_turn, container, false);

        // When saved state exists it replaces the value parsed from the arguments in onCreate.
        if (savedInstanceState != null) {
            try {
                duelData = new JSONObject(savedInstanceState.getString(DUEL_DATA_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Views
        TextView titleTextView = (TextView) rootView.findViewById(R.id.fragment_yourturn_title_textview);
        messageTextView = (TextView) rootView.findViewById(R.id.fragment_yourturn_message_textview);
        opponentNameTextView = (TextView) rootView.findViewById(R.id.fragment_yourturn_opponent_name_textview);
        opponentScoreTextView = (TextView) rootView.findViewById(R.id.fragment_yourturn_opponent_score_textview);

        // Localized Labels
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.title"));
        ((Button) rootView.findViewById(R.id.fragment_yourturn_nextscreen_button)).setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.okButton.title"));

        // Configure Font
        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentNameTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(opponentScoreTextView, "FUTURA_STD");

        // Colors
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        opponentNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));
        opponentScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.score.text"));
        ((Button) rootView.findViewById(R.id.fragment_yourturn_nextscreen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        // Must come before targetURI is built, since it sets opponentDuelData.
        configureWithDuelData(duelData);

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_yourturn_opponent_avatar_imageview);
        // For example, a userId of 42 gives the path "user/42/avatar"; optString returns an empty
        // string when the key is missing.
        final URI targetURI = QuizCoreApplication.serverURI("user/" + opponentDuelData.optString("userId") + "/avatar");
        // The default stays on screen until a loader callback replaces it.
        imageView.setImageDrawable(defaultAvatar);
        // Loops over a copy of the key set because removing from the map while iterating its own
        // key set would throw ConcurrentModificationException. Any earlier request tied to this
        // same view is dropped, so a late result for an old URI cannot overwrite the new avatar.
        for (URI uri_loop : new HashSet<>(mapLoading.keySet())) {
            ImageView tmp = mapLoading.get(uri_loop);
            if (tmp == imageView) {
                mapLoading.remove(uri_loop);
            }
        }
        // Added after the cleanup, so at most one URI maps to this view.
        mapLoading.put(targetURI, imageView);
        ImageLoader.sharedInstance().loadImage(targetURI, new ImageLoader.ImageLoaderListener() {
            @Override
            public void onImageLoadingWillStart(URI uri) {

            }

            @Override
            public void onImageLoaded(URI uri, Drawable drawable) {
                // Looks the view up by URI instead of using the captured view, so only a request
                // that is still registered can update it.
                ImageView imageView = mapLoading.get(uri);
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onImageLoadingCancelled(URI uri) {
                ImageView imageView = mapLoading.get(uri);
                // A cancelled load falls back to the default avatar.
                if (imageView != null) {
                    imageView.setImageDrawable(defaultAvatar);
                }
            }

            @Override
            public void onImageFailed(URI uri) {
                ImageView imageView = mapLoading.get(uri);
                // A failed load falls back to the default avatar, the same as a cancelled one.
                if (imageView != null) {
                    imageView.setImageDrawable(defaultAvatar);
                }
            }
        });

        // OnClickListener
        rootView.findViewById(R.id.fragment_yourturn_nextscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDuel();
            }
        });

        return rootView;
    }

    //Utils
    private void configureWithDuelData(JSONObject data) {
        // The opponent object is read from the duelData field, while the message below is read
        // from the parameter; onCreateView passes duelData as that parameter.
        opponentDuelData = duelData.optJSONObject(OPPONENT_KEY);

        try {
            String score;
            // Points default to 0 and level to 1. With points 1200 and level 7, POINTS becomes
            // "1200" and LEVEL becomes "7" in the many-points caption; 0 or less picks the zero
            // caption instead.
            int scoreValue = opponentDuelData.optInt("points", 0);
            if(scoreValue>0) {
                HashMap<String, String> placeholders = new HashMap<>();
                placeholders.put("POINTS", String.valueOf(scoreValue));
                placeholders.put("LEVEL", String.valueOf(opponentDuelData.optInt("level", 1)));
                score = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption", placeholders);
            } else {
                score = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
            }

            // A duel without "data" or "duelMessage" shows the placeholder.
            String message = data.has(DATA_KEY) ? data.getJSONObject(DATA_KEY).optString("duelMessage") : null;
            // optString returns an empty string when "duelMessage" is absent, so the length check
            // covers that case as well as a missing "data" object.
            if (message != null && message.length() > 0) {
                messageTextView.setText(message);
            } else {
                messageTextView.setText(LocalizationManager.sharedInstance().localizedString("YourTurnViewController.message.placeholder.caption"));
            }
            // getJSONObject and getString throw when "user" or "login" is missing; the empty catch
            // then leaves the name and score views unset, while the message set above remains.
            opponentNameTextView.setText(opponentDuelData.getJSONObject(USER_KEY).getString("login"));
            opponentScoreTextView.setText(score);
        } catch (Exception e) {
        }
    }

    // Start duel
    private void startDuel() {
        // Indeterminate and not cancelable, so the user cannot close the dialog while the request
        // runs.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();
        // optString returns an empty id when the duel JSON has no "id".
        DuelServerConnection.startDuel(duelData.optString("id"), new ServerRequestSuccessAction() {
                    @Override
                    public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response) {
                        // On success the duel screen is pushed with the same duel JSON this screen
                        // received.
                        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelFragment.newInstance(duelData)));
                    }
                }, new ServerRequestErrorAction() {
                    @Override
                    public void execute(ServerRequest request, HttpResponse response, Exception exception) {
						switch (response.getStatusLine().getStatusCode()) {
							case 406:
								// Expired duel
								AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.duelExpired.message"));
								break;
							case 409:
								// Already started duel
								AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.duelAlreadyStarted.message"));
								break;
							default:
								// Other error
								AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.duel.standard.error.message"));
                        		break;
						}
						// After any error alert this screen is popped, whatever the status code
						// was.
						EventBus.getDefault().post(NavigationEvent.popNavigationEvent());
              }
            }, new ServerRequestFinallyAction() {
                    @Override
                    public void execute(ServerRequest request) {
                        // The dialog is closed only here, in the action passed as the finally
                        // handler.
                        progressDialog.dismiss();
                    }
                }
            );
    }
}
