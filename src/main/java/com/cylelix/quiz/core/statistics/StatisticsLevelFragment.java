/*
 * Shows the current user's profile header and carries out its actions. onCreateView binds and
 * styles the views, builds the progress and avatar drawables and wires the buttons. While resumed,
 * the fragment listens on the EventBus. Each refresh reads User.currentUser() and its learner
 * again, fills the captions and chooses which buttons show, then refreshAvatar starts an avatar
 * load. loadingAvatarURI is shared between refreshAvatar and the loader's callback, so a load for
 * an older URI is not shown. Changing the avatar runs changeAvatar, then pickAvatar, then
 * onActivityResult, then uploadAvatar, which finally asks the server for the user's information
 * again.
 */
package com.cylelix.quiz.core.statistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.UserAvatarServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.GATrackerCodes;
import com.cylelix.quiz.core.utils.IntentChecker;
import com.cylelix.quiz.core.utils.OnOneClickListener;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Header of the statistics screen: the user's avatar, pseudo, level with its progress, rank and
 * points, and the profile actions (avatar, pseudo, language, log out). The actions go through the
 * events MainActivity handles, except the avatar upload, which is done here.
 */
public class StatisticsLevelFragment extends Fragment
{
    /**
     * Request code of the image picker. The fragment starts it, so the result comes back here.
     */
    private static final int PICK_AVATAR_REQUEST_CODE = 2;

    /**
     * Filled in onCreateView. Every refresh writes through these fields, so refreshes run only
     * while the view exists: they are triggered from onResume and from events received between
     * onResume and onPause.
     */
    private ImageView avatarImageView;
    private TextView pseudoTextView;
    private TextView levelTextView;
    private ProgressBar levelProgressBar;
    private TextView progressTextView;
    private TextView rankTextView;
    private TextView pointsTextView;
    private Button pseudoButton;
    private Button languageButton;
    private Button logOutButton;

    /**
     * Decoded once in onCreateView and reused whenever the user has no avatar.
     */
    private Drawable defaultAvatar;
    /**
     * Avatar URI being loaded. A load that finishes for another URI is not shown.
     */
    private URI loadingAvatarURI;

    /**
     * The fragment takes no arguments.
     */
    public static StatisticsLevelFragment newInstance()
    {
        StatisticsLevelFragment fragment = new StatisticsLevelFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_statistics_level, container, false);

        avatarImageView = (ImageView) view.findViewById(R.id.fragment_statistics_level_avatar_imageview);
        pseudoTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_pseudo_textview);
        levelTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_level_textview);
        levelProgressBar = (ProgressBar) view.findViewById(R.id.fragment_statistics_level_progressbar);
        progressTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_progress_textview);
        rankTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_rank_textview);
        pointsTextView = (TextView) view.findViewById(R.id.fragment_statistics_level_points_textview);
        pseudoButton = (Button) view.findViewById(R.id.fragment_statistics_level_pseudo_button);
        languageButton = (Button) view.findViewById(R.id.fragment_statistics_level_language_button);
        logOutButton = (Button) view.findViewById(R.id.fragment_statistics_level_logout_button);

        // Typefaces and colours
        TypefaceManager.sharedInstance().configureViewTypeface(pseudoTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(levelTextView, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(progressTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(rankTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(pointsTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(pseudoButton, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(languageButton, "FUTURA_BOLD");
        TypefaceManager.sharedInstance().configureViewTypeface(logOutButton, "FUTURA_BOLD");

        // One configured colour is used for every caption, and another for all three buttons.
        int textColor = ConfigurationManager.sharedInstance().colorForKey("texts.color.statsLevel.text");
        pseudoTextView.setTextColor(textColor);
        levelTextView.setTextColor(textColor);
        progressTextView.setTextColor(textColor);
        rankTextView.setTextColor(textColor);
        pointsTextView.setTextColor(textColor);

        int buttonTextColor = ConfigurationManager.sharedInstance().colorForKey("buttons.color.text");
        pseudoButton.setTextColor(buttonTextColor);
        languageButton.setTextColor(buttonTextColor);
        logOutButton.setTextColor(buttonTextColor);

        // The progress bar is drawn with the configured track and fill colours.
        ClipDrawable progressContent = new ClipDrawable(new ColorDrawable(ConfigurationManager.sharedInstance().colorForKey("stats.color.progressContent")), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The track colour sits under a clip drawable anchored left, so the fill grows from the
        // left in proportion to progress over max.
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] {new ColorDrawable(ConfigurationManager.sharedInstance().colorForKey("stats.color.progressBackground")), progressContent});
        // ProgressBar finds its layers by these ids; without the progress id the fill would not be
        // clipped to the progress.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        levelProgressBar.setProgressDrawable(progressDrawable);

        // The avatar sits on a disc of the border colour, which shows as a ring through the
        // image view's padding.
        ShapeDrawable avatarBorder = new ShapeDrawable(new OvalShape());
        avatarBorder.getPaint().setColor(ConfigurationManager.sharedInstance().colorForKey("stats.color.avatarBorder"));
        // The ring is the part of this disc that the image view's padding leaves visible.
        avatarImageView.setBackgroundDrawable(avatarBorder);
        // The default avatar is wrapped in a RoundedDrawable, like the avatars that are loaded.
        defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_avatar));
        avatarImageView.setImageDrawable(defaultAvatar);

        // Actions
        avatarImageView.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                // Anonymous users are sent to create a pseudo first.
                changeAvatar();
            }
        });
        pseudoButton.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                // The pseudo and language changes are only requested here; MainActivity carries
                // them out and later posts the resulting UserProfileEvent.
                EventBus.getDefault().post(UserProfileEvent.updateUserLoginEvent());
            }
        });
        languageButton.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                EventBus.getDefault().post(UserProfileEvent.updateUserLanguageEvent());
            }
        });
        logOutButton.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
                // Logging out asks for confirmation first.
                askToLogOut();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, like the tabs below it.
        EventBus.getDefault().register(this);
        // Also runs on each resume, so the header catches changes made while it was unregistered.
        refreshLocalization();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors the registration in onResume.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(LocalizationEvent event)
    {
        // A language change reloads the titles and the localized captions.
        refreshLocalization();
    }

    /**
     * Any change of the user's pseudo, avatar, rank or score redraws the header from the local
     * user and learner.
     */
    public void onEventMainThread(UserProfileEvent event)
    {
        // Event types not listed here fall to default and leave the header as it is.
        switch (event.getEventType())
        {
            case UserPseudoUpdated:
            case UserAvatarUpdated:
            case UserRankUpdated:
            case UserScoreUpdated:
                refreshUserData();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the button titles, then the user's data, whose captions are localized too.
     */
    private void refreshLocalization()
    {
        LocalizationManager localizationManager = LocalizationManager.sharedInstance();
        // The pseudo button's title depends on the user's state and is set in refreshUserData.
        logOutButton.setText(localizationManager.localizedString("StatisticsLevelViewController.logOut.button"));
        languageButton.setText(localizationManager.localizedString("StatisticsLevelViewController.changeLanguage.button"));

        refreshUserData();
    }

    private void refreshUserData()
    {
        User user = User.currentUser();
        Learner learner = user.getLearner();
        LocalizationManager localizationManager = LocalizationManager.sharedInstance();
        // A user with a null or empty uid has no server account; this flag drives the pseudo, the
        // avatar and which buttons show.
        boolean anonymous = user.getUid() == null || user.getUid().length() == 0;

        // Pseudo
        if (anonymous || user.getLogin() == null || user.getLogin().length() == 0)
        {
            // The anonymous caption is also shown for an account whose login is null or empty.
            pseudoTextView.setText(localizationManager.localizedString("StatisticsLevelViewController.anonymous.caption"));
        }
        else
        {
            pseudoTextView.setText(user.getLogin());
        }

        // Level, and progress inside it: the points earned in the current level out of its full
        // cost.
        int pointsToCompleteLevel = learner.pointsToCompleteCurrentLevel();
        // The score is clamped to [0, pointsToCompleteLevel]: with a full cost of 500, a score of
        // 620 shows 500 and a score of -10 shows 0.
        int currentScore = Math.max(0, Math.min(learner.getCurrentScore(), pointsToCompleteLevel));

        // One map serves every caption, and each template uses only the placeholders it names.
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("LEVEL", Integer.toString(learner.getLevel()));
        placeholders.put("POINTS", Integer.toString(currentScore));
        placeholders.put("LEVEL_POINTS", Integer.toString(pointsToCompleteLevel));
        placeholders.put("TOTAL_POINTS", Integer.toString(learner.getTotalScore()));
        placeholders.put("RANK", Integer.toString(learner.getRanking()));

        levelTextView.setText(localizationManager.localizedStringWithPlaceholders("StatisticsLevelViewController.level.caption", placeholders));
        // The max is set before the progress, because ProgressBar clamps the progress to the
        // current max.
        levelProgressBar.setMax(pointsToCompleteLevel);
        levelProgressBar.setProgress(currentScore);
        progressTextView.setText(localizationManager.localizedStringWithPlaceholders("StatisticsLevelViewController.progress.caption", placeholders));

        // Rank: 0 means the server has not ranked the user yet.
        if (learner.getRanking() > 0)
        {
            // The rank caption reads the RANK placeholder from the shared map.
            rankTextView.setText(localizationManager.localizedStringWithPlaceholders("StatisticsLevelViewController.rank.caption", placeholders));
        }
        else
        {
            rankTextView.setText(localizationManager.localizedString("StatisticsLevelViewController.noRank.caption"));
        }
        pointsTextView.setText(localizationManager.localizedStringWithPlaceholders("StatisticsLevelViewController.points.caption", placeholders));

        // Actions: an anonymous user may always choose a pseudo; renaming depends on the
        // configuration. Languages can be changed when there is more than one, and only a user
        // with an account can log out.
        boolean pseudoUpdateAllowed = (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("pseudoUpdateAllowed");
        // For example, an anonymous user sees the button even when renaming is disabled, with the
        // create-pseudo title.
        pseudoButton.setVisibility(anonymous || pseudoUpdateAllowed ? View.VISIBLE : View.GONE);
        pseudoButton.setText(localizationManager.localizedString(anonymous ? "StatisticsLevelViewController.createPseudo.button" : "StatisticsLevelViewController.changePseudo.button"));

        List<String> languagesCodes = localizationManager.getAvailableLanguagesCodes();
        // A null list, or one with a single language, hides the button.
        languageButton.setVisibility(languagesCodes != null && languagesCodes.size() > 1 ? View.VISIBLE : View.GONE);

        logOutButton.setVisibility(anonymous ? View.GONE : View.VISIBLE);

        // Runs last, after the anonymity check, which it reuses.
        refreshAvatar(user, anonymous);
    }

    /**
     * The user's avatar is fetched only when the server gave it a digest; otherwise the default
     * avatar is shown.
     */
    private void refreshAvatar(User user, boolean anonymous)
    {
        // The same anonymity rule applies: users without a uid always get the default avatar.
        if (!anonymous && user.getAvatarDigest() != null && user.getAvatarDigest().length() > 0)
        {
            // The avatar's address is built from the user's uid on the app's server.
            final URI avatarURI = QuizCoreApplication.serverURI("user/" + user.getUid() + "/avatar");
            // Recorded before the load starts, so its callback can tell whether a newer refresh
            // has replaced it.
            loadingAvatarURI = avatarURI;

            // Only a successful load acts; on failure or cancellation the image already shown
            // stays.
            ImageLoader.sharedInstance().loadImage(avatarURI, new ImageLoader.ImageLoaderListener()
            {
                @Override
                public void onImageLoadingWillStart(URI imageUri)
                {

                }

                @Override
                public void onImageLoaded(URI imageUri, Drawable drawable)
                {
                    // A refresh that switched to the default avatar (null) or to another URI makes
                    // this result stale, so it is dropped.
                    if (avatarURI.equals(loadingAvatarURI))
                        avatarImageView.setImageDrawable(drawable);
                }

                @Override
                public void onImageFailed(URI imageUri)
                {

                }

                @Override
                public void onImageLoadingCancelled(URI imageUri)
                {

                }
            });
        }
        else
        {
            // Clearing the URI stops any load still in flight from replacing the default avatar.
            loadingAvatarURI = null;
            avatarImageView.setImageDrawable(defaultAvatar);
        }
    }

    //region Avatar

    /**
     * The avatar is stored under the user's id, so an anonymous user is first asked for a pseudo;
     * the picker opens once it is created.
     */
    private void changeAvatar()
    {
        // Same anonymity test as refreshUserData: no uid means no account to store the avatar
        // under.
        if (User.currentUser().getUid() == null || User.currentUser().getUid().length() == 0)
        {
            UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
            event.setSuccessCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    // The pseudo flow may finish after this fragment has left its activity; the
                    // picker needs the fragment attached.
                    if (isAdded())
                        pickAvatar();
                }
            });
            EventBus.getDefault().post(event);
        }
        else
        {
            pickAvatar();
        }
    }

    private void pickAvatar()
    {
        // Asks for any openable image content.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // A false result from IntentChecker shows an alert instead of opening the picker.
        if (!IntentChecker.startIntentIfAvailable(this, getContentIntent, PICK_AVATAR_REQUEST_CODE))
        {
            AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.noImagePicker.message"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, another request code, or a result without a content URI is ignored
        // silently.
        if (requestCode == PICK_AVATAR_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            Bitmap avatar = null;
            try
            {
                // Any failure to read or decode the picked image is caught, which leaves avatar
                // null.
                avatar = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A null bitmap, whether from a caught failure or a null return, shows the
            // incorrect-avatar alert.
            if (avatar == null)
            {
                AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.avatarIncorrect.message"));
            }
            else
            {
                uploadAvatar(avatar);
            }
        }
    }

    /**
     * Uploads the avatar. The upload flushes the cached avatar and posts UserAvatarUpdated; the
     * user's data is then refreshed to get the new avatar digest, which reloads it.
     */
    private void uploadAvatar(Bitmap avatar)
    {
        // The dialog is indeterminate and cannot be cancelled, so the screen stays blocked until
        // the finally action dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.saving"), true, false);

        GATracker.sharedInstance().trackUIEvent(GATrackerCodes.GA_ADD_AVATAR_UI_EVENT);

        UserAvatarServerConnection.updateUserAvatar(avatar, getActivity(), new ServerRequestSuccessAction()
        {
            @Override
            public void execute(ServerRequest serverRequest, JSONObject response, HttpResponse httpResponse)
            {
                // On success only a refresh of the user's information is requested; the header
                // updates when the resulting events arrive.
                UserProfileServerConnection.refreshUserInformation(false);
            }
        }, new ServerRequestErrorAction()
        {
            @Override
            public void execute(ServerRequest serverRequest, HttpResponse response, Exception error)
            {
                // The response can arrive after the fragment has left its activity; the alert is
                // then skipped.
                if (getActivity() != null)
                    AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
            }
        }, new ServerRequestFinallyAction()
        {
            @Override
            public void execute(ServerRequest serverRequest)
            {
                // Runs after success and after failure alike, so the dialog never stays on screen.
                progressDialog.dismiss();
            }
        });
    }
    //endregion

    /**
     * Asks for confirmation, then lets MainActivity log the user out.
     */
    private void askToLogOut()
    {
        // The negative button has no listener and only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.logOut.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the yes button posts the log-out event.
                        EventBus.getDefault().post(NavigationEvent.logOutNavigationEvent());
                    }
                }).create().show();
    }
}
