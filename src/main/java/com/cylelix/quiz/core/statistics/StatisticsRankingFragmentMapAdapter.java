/*
 * Feeds a ranking list where position 0 is a fixed "add friend" cell and positions 1 to n show the
 * ranking entries, entry i appearing at position i+1. getView reuses a recycled view only when its
 * layout matches the position; inflateCell builds and styles a new one through configureCell, and
 * configureFriendCell fills a friend row with rank, login, score and avatar. Each friend row is a
 * two-child flipper: tapping the avatar slides in a second child with poke and duel buttons. The
 * shared mapLoading map ties each avatar URI to the image view waiting for it, so image loader
 * callbacks only reach the view still bound to that URI.
 */
package com.cylelix.quiz.core.statistics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsRankingFragmentMapAdapter extends BaseAdapter {
    /**
     * Key of the ranking entry field sent to the server as the learner to poke.
     */
    private static final String LEARNER_ID_KEY = "learnerId";

    /**
     * Only this status code makes a failed poke show an alert; any other error code shows nothing.
     */
    private static final int HTTP_ERROR_CODE_TOO_MANY_REQUESTS = 429;

    /**
     * Key of the nested object whose "login" value fills the login text.
     */
    private static final String USER_KEY = "user";

    private Context context;
    /**
     * One entry per ranking row, in the order received; elements that are not JSON objects are
     * stored as null by optJSONObject.
     */
    private List<JSONObject> rankingData;
    /**
     * Decoded once and shared by every friend cell as the loading placeholder and as the fallback
     * when an avatar fails or is cancelled.
     */
    private Drawable defaultAvatar;
    /**
     * Avatar URI to the image view currently waiting for it; configureFriendCell rebinds entries
     * and the loader callbacks read them, and two rows with the same URI leave only the later view
     * mapped.
     */
    private Map<URI, ImageView> mapLoading;

    public StatisticsRankingFragmentMapAdapter(Context context, JSONArray data) {
        this.context = context;
        this.rankingData = new ArrayList<JSONObject>();
        // A null array leaves the list empty, so the adapter then shows only the add-friend cell.
        if (data != null) {
            for (int i = 0; i < data.length(); ++i) {
                this.rankingData.add(data.optJSONObject(i));
            }
        }

        this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
        this.mapLoading = new HashMap<URI, ImageView>();
    }

    @Override
    public int getCount() {
        // One row more than the entries for the add-friend cell, e.g. 3 entries give 4 rows.
        return (this.rankingData != null) ? this.rankingData.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // 'add' cell doesn't have data
        return position == 0 ? null : this.rankingData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after removeFriend.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = inflateCell(position);
        }
        else {
            // Only the add-friend layout contains this image view, so its presence tells which
            // layout a recycled view has.
            ImageView imageView = (ImageView) view.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
            // && binds tighter than ||, so this reads as a friend row holding the add-friend
            // layout or the add-friend row holding the friend layout.
            if ((position != 0) && (imageView != null) || (position == 0) && (imageView == null)) {
                // recycled layout doesn't match the one needed for this position
                view = inflateCell(position);
            }
        }

        // The add-friend cell is fully set up at inflation, while friend cells are refilled on
        // every call because a recycled view still carries its previous row's data.
        if (position != 0) {
            configureFriendCell(view, position);
        }

        return view;
    }

    private View inflateCell(int position) {
        int res;
        // Position alone selects the layout; configureCell later branches on the same resource id.
        if (position == 0) {
            res = R.layout.cell_fragment_statistics_ranking_add_friend;
        }
        else {
            res = R.layout.cell_fragment_statistics_ranking;
        }

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(res, null);

        // Fonts and colors do not depend on the row, so they are applied only when a view is
        // created, not on reuse.
        configureCell(view, res);

        // The add-friend image and caption never change, so they are also set only once here.
        if (position == 0) {
            ImageView addFriendImageView = (ImageView) view.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
            addFriendImageView.setImageDrawable(new RoundedDrawable(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.add_friend_button)));
            TextView addFriendButton = (TextView)view.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
            addFriendButton.setText(LocalizationManager.sharedInstance().localizedString("RankingViewControllerAddFriendCell.caption"));
        }

        return view;
    }

    public void removeFriend(int position) {
        // Accepts 1 to size only, so the add-friend row and out-of-range positions are ignored;
        // with 3 entries, removeFriend(2) drops list index 1 and the rows below move up, each
        // showing a rank one lower since the rank text comes from the position.
        if (position > 0 && position <= this.rankingData.size()) {
            this.rankingData.remove(position - 1);
            this.notifyDataSetChanged();
        }
    }

    /**
     * rank is the adapter position, which is also the number shown after "#".
     */
    private void configureFriendCell(View view, final int rank) {
        try {
            //noinspection ConstantConditions
            final ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.cell_fragment_statistics_ranking_viewflipper);

            // reset the flipper before setting up animations
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            // With the animations cleared, returning a recycled cell to child 0 happens instantly
            // instead of sliding.
            viewFlipper.setDisplayedChild(0);

            final Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Full display width in pixels is the slide distance for both animations.
            final int width = display.getWidth();

            // The incoming child slides from the right edge to its place, starting 700 ms after
            // the flip and lasting 500 ms.
            TranslateAnimation in = new TranslateAnimation(Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            in.setStartOffset(700);
            in.setInterpolator(new DecelerateInterpolator());
            in.setDuration(500);

            // The outgoing child slides from its place off to the right edge over 500 ms with no
            // delay.
            TranslateAnimation out = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            out.setInterpolator(new AccelerateInterpolator());
            out.setDuration(500);

            viewFlipper.setInAnimation(in);
            viewFlipper.setOutAnimation(out);

            final JSONObject friendData = (JSONObject) this.getItem(rank);

            String score;

            // A missing "points" counts as 0; any value of 0 or below takes the plain zero-score
            // caption instead of the points-and-level one.
            int scoreValue = friendData.optInt("points", 0);
            if(scoreValue>0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("POINTS", String.format("%d", scoreValue));
                // Both placeholders are filled as decimal text, e.g. 1200 points becomes "1200".
                map.put("LEVEL", String.format("%d", Learner.levelFromTotalScore(scoreValue)));
                score = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption",map);
            }
            else {
                score = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
            }

            TextView tmp = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
            // Position 3, for example, shows "#3".
            tmp.setText("#" + rank);

            tmp = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_login_textview);
            // getJSONObject and getString throw when "user" or "login" is absent, and the outer
            // catch then leaves the remaining fields of the cell unset.
            tmp.setText(friendData.getJSONObject(USER_KEY).getString("login"));

            tmp = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_score_textview);
            tmp.setText(score);

            ImageView imageView = (ImageView) view.findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview);

            String userId = friendData.optString("userId");
            // optString yields an empty string when "userId" is absent, and the URI is built from
            // it either way.
            URI loadedURI = QuizCoreApplication.serverURI("user/" + userId + "/avatar");

            // The placeholder goes in first so a recycled view does not keep showing the previous
            // row's avatar while the new one loads.
            imageView.setImageDrawable(this.defaultAvatar);

            // Iterates over a copy of the keys so entries can be removed while looping; unbinding
            // this view from its earlier URI keeps a late callback for the old row from
            // overwriting it.
            for (URI tmpUri : new HashSet<URI>(this.mapLoading.keySet())) {
                ImageView tmpImageView = this.mapLoading.get(tmpUri);
                if (tmpImageView == imageView) this.mapLoading.remove(tmpUri);
            }

            this.mapLoading.put(loadedURI, imageView);

            // The cast unboxes the configuration value, so the key must hold a Boolean.
            boolean duelQuizEnabled = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelQuizEnabled");

            if (duelQuizEnabled) {
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping one's own avatar does nothing; otherwise the flipper toggles
                        // between child 0 and the button child 1.
                        if (!friendData.optString("userId").equals(User.currentUser().getUid())) {
                            if (viewFlipper.getDisplayedChild() == 1)
                                viewFlipper.showPrevious();
                            else {
                                viewFlipper.showNext();
                            }
                        }
                    }
                });
            }

            final Button pokeButton = (Button) view.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button);
            pokeButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.pokeButton.title"));
            pokeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the finally action runs, so the button sends at most one poke
                    // at a time.
                    pokeButton.setEnabled(false);
                    try {
                        // Flips back to child 0 before the request, so the buttons hide as soon as
                        // the poke is sent.
                        viewFlipper.showPrevious();

                        DuelServerConnection.pokeLearner(
                                friendData.getString(LEARNER_ID_KEY),
                                new ServerRequestSuccessAction() {
                                    @Override
                                    public void execute(ServerRequest serverRequest, JSONObject jsonObject, HttpResponse httpResponse) {

                                    }
                                },
                                new ServerRequestErrorAction() {
                                    @Override
                                    public void execute(ServerRequest serverRequest, HttpResponse httpResponse, Exception e) {
                                        // The alert uses the adapter's context, as this callback
                                        // runs outside the click listener's view.
                                        if (httpResponse.getStatusLine().getStatusCode() == HTTP_ERROR_CODE_TOO_MANY_REQUESTS) {
                                            AlertsUtils.sharedInstance().showAlertInfo(StatisticsRankingFragmentMapAdapter.this.context, LocalizationManager.sharedInstance().localizedString("globals.tooManyPoke.message"));
                                        }
                                    }
                                },
                                new ServerRequestFinallyAction() {
                                    @Override
                                    public void execute(ServerRequest serverRequest) {
                                        // Re-enables the button after success or failure, since
                                        // the finally action follows either outcome.
                                        pokeButton.setEnabled(true);
                                    }
                                }
                        );
                    } catch (Exception ignored) {
                    }
                }
            });

            final Button duelButton = (Button) view.findViewById(R.id.cell_fragment_statistics_ranking_score_duel_button);
            duelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizUserCell.duelButton.title"));
            duelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (friendData != null) {
                        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);

                        // With several categories the theme duel screen is pushed directly;
                        // otherwise a yes/no dialog asks first, and "yes" pushes duel creation
                        // with the default category tagged "QuizFragment".
                        boolean multiCategories = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories");
                        if (multiCategories) {
                            NavigationEvent navigationEvent = NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(friendData));
                            EventBus.getDefault().post(navigationEvent);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder
                                    .setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title"))
                                    .setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.message"))
                                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // "No" only closes the dialog; no navigation is
                                            // posted.
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            NavigationEvent navigationEvent = NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.defaultCategory(), friendData), "QuizFragment");
                                            EventBus.getDefault().post(navigationEvent);
                                        }
                                    })
                                    .create().show();
                        }
                    }
                }
            });

            // The load starts only after the URI is mapped to this view, so every callback can
            // resolve its target through mapLoading.
            ImageLoader.sharedInstance().loadImage(loadedURI, new ImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoadingWillStart(URI url) {
                }

                @Override
                public void onImageLoaded(URI url, Drawable drawable) {
                    // A null lookup means the view was rebound to another URI, and the image is
                    // dropped.
                    ImageView imageView = mapLoading.get(url);
                    if(imageView!=null) {
                        imageView.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onImageLoadingCancelled(URI url) {
                    // Cancellation restores the shared default avatar on the view still waiting
                    // for this URI.
                    ImageView imageView = mapLoading.get(url);
                    if(imageView!=null) {
                        imageView.setImageDrawable(defaultAvatar);
                    }
                }

                @Override
                public void onImageFailed(URI url) {
                    ImageView imageView = mapLoading.get(url);
                    if(imageView!=null) {
                        imageView.setImageDrawable(defaultAvatar);
                    }
                }
            });
        }
        catch (Exception e) {
             // Any exception stops filling the cell at that step and only prints the stack trace,
             // so the list keeps rendering.
             e.printStackTrace();
        }
    }

    /**
     * res must be one of the two ranking cell layouts; any other id is styled as a friend row.
     */
    private void configureCell(View view, int res) {

        // The add-friend layout only has its caption text to style.
        if (res == R.layout.cell_fragment_statistics_ranking_add_friend) {
            // 'add cell'
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_add_friend_caption_textview, "FUTURA_STD");

            TextView addFriendCaptionTextView = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
            addFriendCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
        } else {
            // The friend layout gets a bold font for the rank and the standard font for login and
            // score.
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_rank_textview, "FUTURA_BOLD");
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_login_textview, "FUTURA_STD");
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_statistics_ranking_score_textview, "FUTURA_STD");

            TextView rankingRankTextView = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
            rankingRankTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));

            TextView rankingLoginTextView = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_login_textview);
            rankingLoginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));

            TextView rankingScoreTextView = (TextView) view.findViewById(R.id.cell_fragment_statistics_ranking_score_textview);
            rankingScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));

            Button rankingPokeButton = (Button) view.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button);
            // Both action buttons take the shared button text color rather than the ranking text
            // color.
            rankingPokeButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

            Button rankingDuelButton = (Button) view.findViewById(R.id.cell_fragment_statistics_ranking_score_duel_button);
            rankingDuelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));
        }

    }
}
