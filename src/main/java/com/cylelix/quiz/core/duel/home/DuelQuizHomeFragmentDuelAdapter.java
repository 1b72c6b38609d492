/*
 * Turns two JSON arrays of duels, received ones first and sent ones after, into one scrolling list
 * of cells. getView inflates and styles a cell once through configureCell, then configureDuelCell
 * rebinds it on every call from the JSON at that position. Each bind sets the section title, the
 * opponent's login and score, the time left, a flipper that reveals a poke button for sent duels,
 * and an avatar loaded asynchronously. The shared mapLoading map ties each avatar URI to the image
 * view currently waiting for it, so a recycled cell does not show another row's picture. Positions
 * below receivedDuelsData.size() are received duels and the rest are sent duels.
 */
package com.cylelix.quiz.core.duel.home;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DuelQuizHomeFragmentDuelAdapter extends BaseAdapter {

    /**
     * Compared against the raw response's status code in the poke error handler to decide whether
     * to show the rate-limit alert.
     */
    private static final int HTTP_ERROR_CODE_TOO_MANY_REQUESTS = 429;

    /**
     * JSON keys: opponent, user and learnerId are read from the opponent object, while remaining
     * is read from the duel entry itself.
     */
    private static final String OPPONENT_KEY = "opponent";
    private static final String LEARNER_ID_KEY = "learnerId";
    private static final String USER_KEY = "user";
    private static final String REMAINING_KEY = "remaining";
    private Context context;
    /**
     * Received duels take the low positions and sent duels follow them, so every position lookup
     * offsets by this list's size.
     */
    private List<JSONObject> receivedDuelsData;
    private List<JSONObject> sentDuelsData;
    /**
     * Maps each avatar URI to the image view that should show it when its load finishes; a rebind
     * removes the view's old entry before adding the new one.
     */
    private Map<URI, ImageView> mapLoading;
    /**
     * Shown while an avatar loads and when a load is cancelled or fails; decoded once per adapter.
     */
    private Drawable defaultAvatar;

    /**
     * A null array yields an empty list, so both lists exist after construction.
     */
    public DuelQuizHomeFragmentDuelAdapter(Context context, JSONArray receivedDuelsData, JSONArray sentDuelsData) {
        super();

        this.context = context;
        this.receivedDuelsData = new ArrayList<JSONObject>();
        this.sentDuelsData = new ArrayList<JSONObject>();

        if (receivedDuelsData != null) {
            for (int i = 0; i < receivedDuelsData.length(); i++) {
                this.receivedDuelsData.add(receivedDuelsData.optJSONObject(i));
            }
        }

        if (sentDuelsData != null) {
            for (int i = 0; i < sentDuelsData.length(); i++) {
                this.sentDuelsData.add(sentDuelsData.optJSONObject(i));
            }
        }

        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
        mapLoading = new HashMap<URI, ImageView>();
    }

    @Override
    public int getCount() {
        // Total rows are both lists together, e.g. 2 received and 3 sent give 5; the other
        // branches cover a null list and give 0 when both are null.
        return receivedDuelsData != null && sentDuelsData != null ? receivedDuelsData.size() + sentDuelsData.size() :
                receivedDuelsData != null && sentDuelsData == null ? receivedDuelsData.size() :
                        receivedDuelsData == null && sentDuelsData != null ? sentDuelsData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Maps the flat position onto the two lists: with 2 received duels, position 1 is
        // received[1] and position 3 is sent[1].
        return position >= receivedDuelsData.size() ? sentDuelsData.get(position - receivedDuelsData.size()) : receivedDuelsData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A recycled view skips inflation and styling, but configureDuelCell still runs on every
        // call because the view still holds the previous row's text, flipper state and avatar.
        View v = view;

        if (v == null) {
            v = inflateCell();
        }

        configureDuelCell(v, position);

        return v;
    }


    private View inflateCell() {
        int layout = R.layout.cell_fragment_duel_quiz_home;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(layout, null);
        // Fonts and colours depend only on configuration, not on the row, so they are applied once
        // at inflation rather than on each bind.
        configureCell(v, layout);
        return v;
    }

    private void configureDuelCell(View view, final int position) {
        // A missing opponent, user, login or remaining value throws here; the stack trace is
        // printed and binding stops at that step, leaving later fields as the recycled view had
        // them.
        try {

            final JSONObject opponentData = ((JSONObject) getItem(position)).getJSONObject(OPPONENT_KEY);

            TextView sectionTitle = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_sectiontitle_textview);
            // The title shows only on the first row of each group: with 2 received duels, rows 0
            // and 2 show it.
            if (position == 0 || position == receivedDuelsData.size()) {
                sectionTitle.setVisibility(View.VISIBLE);
            } else {
                sectionTitle.setVisibility(View.GONE);
            }

            // With no received duels, position 0 is the first sent duel, so it gets the waiting
            // title; otherwise row 0 gets the your-turn title and the first sent row gets the
            // waiting title.
            if (receivedDuelsData.size() == 0) {
                sectionTitle.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.waiting"));
            } else {
                if (position == 0) {
                    sectionTitle.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.yourTurn"));
                }
                if (position == receivedDuelsData.size()) {
                    sectionTitle.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.sectionTitle.waiting"));
                }
            }

            final ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.cell_fragment_duel_quiz_home_viewflipper);
            // Animations are cleared before setDisplayedChild(0) so a recycled flipper snaps back
            // to its first child instead of sliding back.
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(0);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Screen width in pixels is the slide distance, so each child travels a full screen
            // width.
            int width = display.getWidth();

            // The incoming child slides in from the right after a 700 ms delay and takes 500 ms;
            // the outgoing child slides out to the right over 500 ms with no delay.
            Animation in = new TranslateAnimation(Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
            in.setStartOffset(700);
            in.setInterpolator(new DecelerateInterpolator());
            in.setDuration(500);

            Animation out = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
            out.setInterpolator(new AccelerateInterpolator());
            out.setDuration(500);

            viewFlipper.setInAnimation(in);
            viewFlipper.setOutAnimation(out);

            // Only sent duels can be flipped to reveal the poke button; received rows are made
            // non-clickable.
            if (position >= receivedDuelsData.size()) {
                viewFlipper.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (position >= receivedDuelsData.size()) {
                            // Each tap toggles between child 0 and child 1.
                            if (viewFlipper.getDisplayedChild() == 1) {
                                viewFlipper.showPrevious();
                            } else {
                                viewFlipper.showNext();
                            }
                        }
                    }
                });

                final Button pokeButton = (Button) view.findViewById(R.id.cell_fragment_duel_quiz_home_poke_button);
                pokeButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.pokeButton.title"));


                pokeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays disabled until the finally action re-enables it, so
                        // repeated taps cannot send more pokes while one request is pending.
                        pokeButton.setEnabled(false);
                        try {

                            // Flips back to the first child at once, hiding the button before the
                            // request completes.
                            viewFlipper.showPrevious();

                            DuelServerConnection.pokeLearner(opponentData.getString(LEARNER_ID_KEY), new ServerRequestSuccessAction() {
                                @Override
                                public void execute(ServerRequest request, JSONObject response, HttpResponse rawHTTPResponse) {
                                    // Nothing to do
                                    // We do not retrieve any useful information from the server
                                }
                            }, new ServerRequestErrorAction() {
                                @Override
                                public void execute(ServerRequest request, HttpResponse rawHTTPResponse, Exception exception) {
                                    // Only a 429 status shows an alert; other errors are ignored,
                                    // and the finally action re-enables the button in every case.
                                    if (rawHTTPResponse.getStatusLine().getStatusCode() == HTTP_ERROR_CODE_TOO_MANY_REQUESTS) {
                                        AlertsUtils.sharedInstance().showAlertInfo(context, LocalizationManager.sharedInstance().localizedString("globals.tooManyPoke.message"));
                                    }
                                }
                            }, new ServerRequestFinallyAction() {
                                @Override
                                public void execute(ServerRequest request) {
                                    pokeButton.setEnabled(true);
                                }
                            });
                        } catch (Exception exception) {
                            // Silent failure
                        }
                    }
                });
            } else {
                viewFlipper.setClickable(false);
            }

            String score;
            // A missing points value counts as 0 and gets the zero-score caption; a positive value
            // fills the POINTS and LEVEL placeholders, with the level from
            // Learner.levelFromTotalScore.
            int scoreValue = opponentData.optInt("points", 0);
            if (scoreValue > 0) {
                HashMap<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("POINTS", String.valueOf(scoreValue));
                placeholders.put("LEVEL", String.valueOf(Learner.levelFromTotalScore(scoreValue)));
                score = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("DuelQuizUserCell.userScoreMany.caption", placeholders);
            } else {
                score = LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.userScore0.caption");
            }

            TextView loginTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_login_textview);
            loginTextView.setText(opponentData.getJSONObject(USER_KEY).getString("login"));


            TextView scoreTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_score_textview);
            scoreTextView.setText(score);


            String remaining = "";

            // Time left is shown in the largest whole unit, using integer division: 90000 s gives
            // 1500 min, 25 h and 1 day, so the text is 1 plus the short day label; 3599 s shows 59
            // minutes. Zero or negative leaves the text empty.
            int remainingRawSeconds = ((JSONObject) getItem(position)).getInt(REMAINING_KEY);
            int remainingRawMinutes = remainingRawSeconds / 60;
            int remainingRawHours = remainingRawMinutes / 60;
            int remainingRawDays = remainingRawHours / 24;

            if (remainingRawDays >= 1) {
                remaining = remainingRawDays + LocalizationManager.sharedInstance().localizedString("globals.day.short");
            } else if (remainingRawHours >= 1) {
                remaining = remainingRawHours + LocalizationManager.sharedInstance().localizedString("globals.hour.short");
            } else if (remainingRawMinutes >= 1) {
                remaining = remainingRawMinutes + LocalizationManager.sharedInstance().localizedString("globals.minute.short");
            } else if (remainingRawSeconds >= 1) {
                remaining = remainingRawSeconds + LocalizationManager.sharedInstance().localizedString("globals.second.short");
            }

            TextView timeLeftTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_timeleft_textview);
            timeLeftTextView.setText(remaining);


            ImageView avatarImageView = (ImageView) view.findViewById(R.id.cell_fragment_duel_quiz_home_avatar_imageview);

            // The avatar path is built from the opponent's userId; optString gives an empty
            // segment when it is missing.
            URI loadedURI = QuizCoreApplication.serverURI("user/" + opponentData.optString("userId") + "/avatar");

            // The default is set before loading starts so the recycled view never shows the
            // previous row's avatar meanwhile.
            avatarImageView.setImageDrawable(defaultAvatar);

            // Forget any pending load previously bound to this recycled image view
            Set<URI> mapLoadingIndexSet = new HashSet<URI>(mapLoading.keySet());

            // Iterates over a copy of the keys because entries are removed from mapLoading inside
            // the loop.
            for (URI uri : mapLoadingIndexSet) {
                ImageView tmpImageView = mapLoading.get(uri);
                if (tmpImageView == avatarImageView) {
                    mapLoading.remove(uri);
                }
            }

            // If another visible row binds the same URI later, this entry is replaced and only
            // that later view receives the image.
            mapLoading.put(loadedURI, avatarImageView);

            // Callbacks look the view up by URI at delivery time rather than capturing
            // avatarImageView, so a load that finishes after its view was rebound to another URI
            // finds no entry and is dropped.
            ImageLoader.sharedInstance().loadImage(loadedURI, new ImageLoader.ImageLoaderListener() {

                @Override
                public void onImageLoadingWillStart(URI uri) {
                }

                @Override
                public void onImageLoaded(URI uri, Drawable image) {
                    ImageView tmpImageView = mapLoading.get(uri);

                    if (tmpImageView != null) {
                        tmpImageView.setImageDrawable(image);
                    }
                }

                // Cancellation and failure both restore the default avatar on whichever view is
                // still mapped to that URI.
                @Override
                public void onImageLoadingCancelled(URI uri) {
                    ImageView tmpImageView = mapLoading.get(uri);
                    if (tmpImageView != null) {
                        tmpImageView.setImageDrawable(defaultAvatar);
                    }
                }

                @Override
                public void onImageFailed(URI uri) {
                    ImageView tmpImageView = mapLoading.get(uri);
                    if (tmpImageView != null) {
                        tmpImageView.setImageDrawable(defaultAvatar);
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Applies named fonts and configured colours to the fixed text views and the poke button of a
     * freshly inflated cell; the layout argument is not read.
     */
    private void configureCell(View view, int layout) {

        TextView sectionTitleTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_sectiontitle_textview);
        TextView loginTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_login_textview);
        TextView timeLeftTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_timeleft_textview);
        TextView scoreTextView = (TextView) view.findViewById(R.id.cell_fragment_duel_quiz_home_score_textview);

        TypefaceManager.sharedInstance().configureViewTypeface(sectionTitleTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(loginTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(timeLeftTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(scoreTextView, "FUTURA_STD");

        sectionTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
        loginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
        timeLeftTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
        scoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));

        // Only the poke button's colour is set here; its title is set on each bind in
        // configureDuelCell.
        Button pokeButton = (Button) view.findViewById(R.id.cell_fragment_duel_quiz_home_poke_button);
        pokeButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
    }
}
