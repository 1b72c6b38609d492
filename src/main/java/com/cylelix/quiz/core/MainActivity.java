/*
 * Hosts the quiz's fragment back stack and routes app-wide events to it: after a timed splash
 * screen it refreshes server data, starts training updates and turns events posted on the EventBus
 * (navigation, update, user profile and intent events) into fragment transactions and dialogs.
 * While the activity is stopped, incoming events are buffered and replayed on the next resume. An
 * available data update is held back until the back stack is down to the home level. Push messages
 * come either through the two registered receivers or as an extra on the launching intent, and
 * they are shown as alerts only when no quiz is on screen.
 */
package com.cylelix.quiz.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.QuizConfigurationServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.RankingServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationDatabaseUpdate;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.login.LoginActivity;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.OnOneClickListener;
import com.cylelix.quiz.core.utils.Sharer;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class MainActivity extends TOMMainActivity {
    /**
     * Back stack name of the root main menu entry; popping to it with flags 0 keeps the menu
     * itself on top.
     */
    private static final String MAIN_MENU_BACKSTACK_CODE = "mainMenu";
    /**
     * Saved-state key that is always written as true, so a recreated activity knows the splash
     * already ran and removes it at once instead of waiting again.
     */
    private static final String APPLICATION_STARTED = "applicationStarted";
    /**
     * Preference flag in "QuizPreferences" that is written before the save-score prompt is shown,
     * so the prompt appears only once even if it is dismissed.
     */
    private static final String DID_ASK_USER_TO_SAVE_SCORE_KEY = "didAskUserToSaveScore";
    /**
     * Preference flag that limits the download-manager-disabled alert to a single showing per
     * install.
     */
    private static final String USER_NOTIFIED_DOWNLOAD_MANAGER_DISABLED_KEY = "userNotifiedDownloadManagerDisabled";
    /**
     * Placeholder name in the not-enough-space message; it is replaced with the missing space as a
     * decimal string.
     */
    private static final String FREE_SPACE_SIZE_KEY = "FREE_SPACE_SIZE";
    /**
     * JSON field read from push payloads to get the alert text.
     */
    private static final String PUSH_MESSAGE_KEY = "title";

    /**
     * Non-null exactly while the blocking update dialog is on screen; completion and failure
     * handlers dismiss it and set it back to null.
     */
    private ProgressDialog updateProgressDialog;
    /**
     * Becomes true on the first resume or on restore; decides whether the splash is removed at
     * once or after the configured delay.
     */
    private boolean splashscreenDisplayed;
    /**
     * True between onResume and onStop; while it is false, onEventMainThread buffers events
     * instead of handling them.
     */
    private boolean running;
    /**
     * Non-update events received while stopped, kept in arrival order and replayed then cleared in
     * onResume.
     */
    private List<Object> lastReceivedEvents = new ArrayList<Object>();
    private LicenseChecker licenceChecker;
    /**
     * Holds at most one update event, either the latest one received while stopped or one deferred
     * because the user was not at home; a newer event overwrites an older one.
     */
    private UpdateEvent lastReceivedUpdateEvent;

    /**
     * On a push registration broadcast, shows any message carried by the intent. Only for an
     * authenticated user (non-null uid) does it store the new push token on the current user and
     * send it to the server.
     */
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);

            //do not register if current user is not authenticated
            if(User.currentUser().getUid() != null) {
                String pushToken = PushManager.getPushToken(context);

                User.currentUser().setPushToken(pushToken);

                LoginServerConnection.sendPushTokenToServer(pushToken);
            }
        }
    };

    /**
     * Handles push broadcasts that arrive while registered: it parses the JSON payload and shows
     * its title field. Malformed JSON or a missing title is caught and only logged.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
            // The push payload arrives as a JSON string in this extra.
            String message = intent.getExtras().getString("pw_data_json_string");

            try {
                JSONObject jsonData = new JSONObject(message);

                showMessage(jsonData.getString(PUSH_MESSAGE_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //region Activity overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The menu is added only on a fresh start, because after recreation the fragment manager
        // restores the old back stack and adding it again would stack a second menu. The menu
        // entry sits on the back stack, so a count of 1 means the menu alone is showing, which
        // onBackPressed and processAvailableUpdate rely on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.activity_main_fragment_container_view, MainMenuFragment.newInstance())
                                       .addToBackStack(MAIN_MENU_BACKSTACK_CODE)
                                       .commit();
        }

        // Localized strings for the current training must be loaded before the localizedString
        // calls further down.
        LocalizationManager.sharedInstance().loadLocalizablesDataForTraining(Training.currentTraining());

        // From here on, posted events reach onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // A configured count above zero enables the like button's click handler, while zero or
        // less leaves it without one. Visibility is set separately in updateLikeButtonVisibility.
        int askToLikeFacebookPageQuizCount = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount");
        if (askToLikeFacebookPageQuizCount > 0) {
            findViewById(R.id.activity_main_like_button).setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    openFacebookLikePage();
                }
            });
        }

        // With the beta caption off, the caption is hidden and the banner type may widen the
        // partner logo; with it on, the partner logo is hidden instead.
        boolean displayBetaCaption = (boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("displayBetaCaption");
        if (!displayBetaCaption) {
            findViewById(R.id.activity_main_betaCaption_textView).setVisibility(View.GONE);
            // ExtendedPartnerLogo hides the default logo and stretches the partner logo to full
            // width with no left margin. Any other type keeps the layout unchanged. The cast
            // requires the partner logo's parent to be a LinearLayout.
            BannerType bannerType = ConfigurationManager.sharedInstance().footerTypeForKey("logo.type");
            switch (bannerType) {
                case ExtendedPartnerLogo:
                    findViewById(R.id.activity_main_cyleLixLogo_imageView).setVisibility(View.GONE);
                    ImageView partnerLogoImageView = (ImageView) findViewById(R.id.activity_main_partnerLogo_imageView);
                    LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams) partnerLogoImageView.getLayoutParams();
                    layoutParameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParameters.leftMargin = 0;
                    partnerLogoImageView.setLayoutParams(layoutParameters);
                    break;
                default:
                    break;
            }
        } else {
            findViewById(R.id.activity_main_partnerLogo_imageView).setVisibility(View.GONE);
        }

        Session.resetSessionDataUploadableStatus();

        // registerReceivers unregisters first, so this call and the one in onResume do not
        // register the same receiver twice.
        registerReceivers();

        PushManager mPushManager = PushManager.getInstance(this);

        // Start push manager
        try {
            // A failed push startup is only logged, and registration is still attempted below.
            mPushManager.onStartup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Register for push!
        mPushManager.registerForPushNotifications();

        // Shows any push payload the activity was launched with, then strips it from the intent.
        checkMessage(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkLicence();
    }

    /**
     * Returns true and starts LoginActivity for a result when the enableLoginAuthentication
     * setting is on and the current user has no uid. Callers skip their post-login work in that
     * case; onActivityResult handles a cancelled login.
     */
    private boolean loginRequired() {
        boolean require = false;

        if ((boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication") && User.currentUser().getUid() == null){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(intent, LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE);
            require = true;
        }

        return require;
    }

    private void checkLicence() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is missing, which leads to the timed splash path in
        // onResume.
        splashscreenDisplayed = savedInstanceState.getBoolean(APPLICATION_STARTED, false);
        ImageLoader.sharedInstance().flushCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any saved state marks the splash as already shown, whatever its real state was.
        outState.putBoolean(APPLICATION_STARTED, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is refreshed on every resume, not only on creation.
        refreshData();
        // running must be true before the replay below; otherwise onEventMainThread would add the
        // replayed events back into the very list being iterated.
        running = true;
        checkAskToRateApplication();
        checkApplicationAccess();
        // Buffered events are replayed in arrival order. The update event is handled separately
        // because only the latest one is kept.
        for (Object lastReceivedEvent : lastReceivedEvents) {
            onEventMainThread(lastReceivedEvent);
        }
        lastReceivedEvents.clear();
        if (lastReceivedUpdateEvent != null) {
            // The field is cleared before handling because processAvailableUpdate may store the
            // event again if the user is still not at home.
            UpdateEvent updateEvent = lastReceivedUpdateEvent;
            lastReceivedUpdateEvent = null;
            handleUpdateEvent(updateEvent);
        }
        // The splash is removed at once if it was already shown. Otherwise removal is scheduled
        // after android.splashScreenDuration, parsed as milliseconds; a non-integer value makes
        // parseInt throw.
        if (splashscreenDisplayed) {
            Log.d(getClass().getSimpleName(), "splashscreenDisplayed, removing Splashscreen");
            removeSplashscreen();
        } else {
            // The flag is set before scheduling, so a second resume before the timer fires removes
            // the splash immediately rather than starting another timer.
            splashscreenDisplayed = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so the view changes are posted to
                    // the UI thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getClass().getSimpleName(), "Delayed removing Splashscreen");
                            removeSplashscreen();
                        }
                    });
                }
            }, Integer.parseInt(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("android.splashScreenDuration").toString()));
        }
        // Receivers are registered again here because onPause unregisters them.
        registerReceivers();
    }

    /**
     * While a login is required, the splash stays up and LoginActivity is started instead. Because
     * the splash flag is already true, every later resume calls this directly, so the update
     * process starts on each resume once no login is needed.
     */
    private void removeSplashscreen() {
        if(!loginRequired()) {
			UpdateManager.sharedInstance().startUpdateProcessForTraining(Training.currentTraining());
            findViewById(R.id.activity_main_splashscreen_image).setVisibility(View.GONE);
            findViewById(R.id.root_layout).invalidate();
            ((ImageView) findViewById(R.id.activity_main_background_image)).setImageResource(R.drawable.main_background);
            HelpManager.sharedInstance().showHelp(this, LocalizationManager.sharedInstance().localizedString("MainActivity.help.message"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery for this instance before it goes away.
        EventBus.getDefault().unregister(this);
        if(licenceChecker != null){
            licenceChecker.onDestroy();
        }
        licenceChecker = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From now on, events are buffered until the next onResume.
        running = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Push receivers are active only while the activity is in the foreground.
        unregisterReceivers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first so that resetIntentValues, which works on getIntent(),
        // strips the extra from this intent and not from the old one.
        setIntent(intent);
        checkMessage(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the login finishes the activity, so the main menu cannot be reached without
        // logging in when login is required. Other results fall through.
        if (requestCode == LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            this.finish();
        }
    }

    /**
     * Asks for confirmation before leaving. Yes finishes the activity and ends the process; No
     * only closes the dialog.
     */
    private void askForFinish() {
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("MainActivity.exit.application.message"))
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), null)
                .show();
    }
    //endregion

    //region EventBus related methods
    public void onEventMainThread(Object event) {
        if (!running) {
            if (event instanceof UpdateEvent) {
                lastReceivedUpdateEvent = (UpdateEvent) event;
            } else {
                lastReceivedEvents.add(event);
            }
        } else {
            if (event instanceof UpdateEvent) {
                handleUpdateEvent((UpdateEvent) event);
            }
            if (event instanceof NavigationEvent) {
                handleNavigationEvent((NavigationEvent) event);
            }
            if (event instanceof UserProfileEvent) {
                handleUserProfileEvent((UserProfileEvent) event);
            }
            if (event instanceof IntentEvent) {
                handleIntentEvent((IntentEvent) event);
            }
        }
    }

    /**
     * Only three update event types trigger any action; all others are ignored.
     */
    private void handleUpdateEvent(UpdateEvent event) {
        switch (event.getEventType()) {
            case UpdateAvailable:
                processAvailableUpdate(event);
                break;
            case UpdateCompleted:
                // The dialog exists only if processAvailableUpdate showed it. The change log alert
                // appears only when the text is non-null and non-empty.
                if (updateProgressDialog != null) {
                    updateProgressDialog.dismiss();
                    updateProgressDialog = null;
                }
                String changeLog = event.getChangeLog();
                if (changeLog != null && changeLog.length() != 0) {
                    AlertsUtils.sharedInstance().showAlertInfo(this, changeLog);
                }
                break;
            case UpdateDidFail:
                handleUpdateFailureEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * The update is applied only when the back stack holds at most one entry and no language
     * update is running; otherwise the event is kept and retried on the next Pop or resume. For
     * example, with a quiz pushed the count is 2, so the update is deferred; popping back to the
     * menu gives a count of 1, and the Pop handler applies it.
     */
    private void processAvailableUpdate(UpdateEvent event) {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && !LocalizationDatabaseUpdate.isUpdatingLanguage()) {
            // Indeterminate and not cancelable, so the user cannot dismiss the dialog until
            // UpdateCompleted or UpdateDidFail arrives.
            updateProgressDialog = ProgressDialog.show(this, LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
            updateProgressDialog.show();
            // Cleared so that a later Pop does not apply the same update again.
            lastReceivedUpdateEvent = null;
            // The matching UpdateCompleted or UpdateDidFail event later dismisses the dialog.
            UpdateManager.sharedInstance().completePendingTrainingUpdate();
        } else {
            Log.d(getClass().getSimpleName(), "Update available, waiting back to home to be applied...");
            lastReceivedUpdateEvent = event;
        }
    }

    private void handleUpdateFailureEvent(UpdateEvent event) {
        // Records whether the failure interrupted an update the user was watching. The
        // processing-error alert shows only in that case, so failures of background updates stay
        // silent.
        boolean processingViewDisplayed = false;
        if (updateProgressDialog != null) {
            updateProgressDialog.dismiss();
            updateProgressDialog = null;
            processingViewDisplayed = true;
        }

        switch (event.getReason()) {
            case ProcessingError:
                if (processingViewDisplayed)
                    AlertsUtils.sharedInstance().showAlertInfo(this, LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                break;
            case NotEnoughSpace:
                // The not-enough-space alert appears once per training update; the notified flag
                // is saved with the update object.
                if (!event.getTraining().getUpdate().isUserNotifiedNotEnoughSpace()) {
                    Map<String, String> placeholders = new HashMap<String, String>();
                    placeholders.put(FREE_SPACE_SIZE_KEY, Long.toString(event.getMissingSpace()));
                    AlertsUtils.sharedInstance().showAlertInfo(this, LocalizationManager.sharedInstance().localizedStringWithPlaceholders("UpdateManager.notEnoughSpaceAvailable.message", placeholders));
                    event.getTraining().getUpdate().setUserNotifiedNotEnoughSpace(true);
                    TrainingUpdate.helper().saveObject(event.getTraining().getUpdate());
                }
                break;
            case UpdateManagerDisabled:
                // This alert appears once per install; the flag is committed right after it is
                // shown.
                SharedPreferences sharedPref = getSharedPreferences("QuizPreferences", MODE_PRIVATE);
                Boolean userNotifiedForDownloadManagerDeactivated = sharedPref.getBoolean(USER_NOTIFIED_DOWNLOAD_MANAGER_DISABLED_KEY, false);
                if (!userNotifiedForDownloadManagerDeactivated) {
                    AlertsUtils.sharedInstance().showAlertInfo(this, LocalizationManager.sharedInstance().localizedString("UpdateManager.downloadManagerDisabled.message"));
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(USER_NOTIFIED_DOWNLOAD_MANAGER_DISABLED_KEY, true);
                    editor.commit();
                }
                break;
            case WrongPlatformVersion:
                // The flag is saved before the alert, so each user sees this error only once.
                if(!User.currentUser().isUserNotifiedWrongPlatformVersion()) {
                    User.currentUser().setUserNotifiedWrongPlatformVersion(true);
                    User.currentUser().save();
                    AlertsUtils.sharedInstance().showAlertError(this, LocalizationManager.sharedInstance().localizedString("UpdateManager.wrongPlatformVersion.message"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * UpdateLogin shows a text input prefilled with the current login. OK passes the text to
     * updateUserName, which may run the event's success callback; Cancel drops the event, so its
     * callback never runs. UpdateLanguage opens the language picker.
     */
    private void handleUserProfileEvent(final UserProfileEvent event) {
        switch (event.getEventType()) {
            case UpdateLogin:
                LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_textview_input, null);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.enterAName.caption"))
                        .setView(dialogView);

                final TextView inputView = (TextView) dialogView.findViewById(R.id.dialog_textview_input_textview);
                inputView.setText(User.currentUser().getLogin());

                alertDialog.setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                updateUserName(event, inputView.getText().toString());
                            }
                        }).create().show();
                break;
            case UpdateLanguage:
                showLanguageSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Sharing requires a user uid. Without one, the user is asked to pick a name, and an
     * UpdateLogin event is posted whose success callback performs the share, so sharing happens
     * only after the name is saved or left unchanged.
     */
    private void handleIntentEvent(IntentEvent event) {
        switch (event.getEventType()) {
            case RateApplication:
                askToRateApplication();
                break;
            case SendContactMail:
                Sharer.sharedInstance().sendContactMail(this);
                break;
            case ShareApplication:
                if (User.currentUser().getUid() == null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                            .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.userNameMissing.message"))
                            .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                            .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                                    event.setSuccessCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            Sharer.sharedInstance().shareApplication(MainActivity.this);
                                        }
                                    });
                                    EventBus.getDefault().post(event);
                                }
                            }).create().show();
                } else {
                    Sharer.sharedInstance().shareApplication(this);
                }
                break;
            default:
                break;
        }
    }

    private void handleNavigationEvent(NavigationEvent event) {
        switch (event.getEventType()) {
            case LogOut:
                logOutUser();
                break;
            case BackToHome:
                // BackToHome hides the like button and pops with flags 0, which keeps the named
                // entry on top. With duel enabled it pops to the duel home if that fragment exists
                // and to the statistics entry otherwise; without duel it pops to the main menu.
                findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE);

                if(ConfigurationManager.sharedInstance().duelQuizEnabled()) {
                    if(getSupportFragmentManager().findFragmentByTag(DuelQuizHomeFragment.class.getSimpleName()) != null) {
                        getSupportFragmentManager().popBackStack("DuelQuizHome", 0);
                    }
                    else {
                        getSupportFragmentManager().popBackStack(StatisticsFragment.BACKSTACK_CODE, 0);
                    }
                } else {
                    getSupportFragmentManager().popBackStack(MAIN_MENU_BACKSTACK_CODE, 0);
                }

                // An anonymous user when login is not enforced gets the save-score prompt once,
                // and the like-page prompt follows on either button. A known user or an enforced
                // login skips the prompt, uploads session data, then checks the like-page prompt.
                if (User.currentUser().getUid() == null && !((boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication"))) {
                    SharedPreferences sharedPref = getSharedPreferences("QuizPreferences", MODE_PRIVATE);
                    boolean didAskForPseudoCreation = sharedPref.getBoolean(DID_ASK_USER_TO_SAVE_SCORE_KEY, false);
                    if (!didAskForPseudoCreation) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The flag is committed before the dialog shows, so even a dismissed
                        // prompt is not repeated.
                        editor.putBoolean(DID_ASK_USER_TO_SAVE_SCORE_KEY, true);
                        editor.commit();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                .setMessage(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userNameMissing.message"))
                                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askUserToLikeFacebookPage();
                                    }
                                })
                                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                                        event.setSuccessCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                askUserToLikeFacebookPage();
                                            }
                                        });
                                        EventBus.getDefault().post(event);
                                    }
                                }).create().show();
                    } else {
                        askUserToLikeFacebookPage();
                    }
                } else {
                    SessionDataServerConnection.uploadSessionData();
                    askUserToLikeFacebookPage();
                }
                break;
            case Push:
                // Each pushed fragment is tagged with its simple class name; quizRunning,
                // onBackPressed and BackToHome look fragments up by those tags.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_main_fragment_container_view, event.getFragment(), event.getFragment().getClass().getSimpleName())
                        .addToBackStack(event.getBackStackCode())
                        .commit();

                // The commit runs right away so that updateLikeButtonVisibility sees the new top
                // fragment.
                getSupportFragmentManager().executePendingTransactions();
                int askToLikeFacebookPageQuizCount = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount");
                if(askToLikeFacebookPageQuizCount > 0) {
                    updateLikeButtonVisibility();
                }
                break;
            case Pop:
                // The pop is immediate so the top fragment has already changed when the like
                // button and the deferred update are checked.
                getSupportFragmentManager().popBackStackImmediate();
                int askToLikeFacebookPage = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount");
                if (askToLikeFacebookPage > 0) {
                    updateLikeButtonVisibility();
                }

                // Retries an update that processAvailableUpdate deferred because the user was away
                // from home.
                if (lastReceivedUpdateEvent != null) {
                    processAvailableUpdate(lastReceivedUpdateEvent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty name shows an error and skips the callback. An unchanged name runs the callback
     * with no server call. Otherwise the server request runs behind a dialog: success runs the
     * callback and posts a pseudo-updated event, a 409 reports a taken name, any other error shows
     * a generic failure, and the dialog is dismissed in every case.
     */
    private void updateUserName(final UserProfileEvent event, String updatedLogin) {
        if (updatedLogin.length() == 0) {
            AlertsUtils.sharedInstance().showAlertError(this, LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.nameIncorrect.caption"));
        } else if (updatedLogin.equals(User.currentUser().getLogin())) {
            event.executeSuccessCallback();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.saving"), true, false);
            progressDialog.show();

            GATracker.sharedInstance().trackUIEvent("pseudoCreated");

            UserProfileServerConnection.updateUserName(updatedLogin, new ServerRequestSuccessAction() {
                @Override
                public void execute(ServerRequest serverRequest, JSONObject response, HttpResponse httpResponse) {
                    event.executeSuccessCallback();
                    EventBus.getDefault().post(UserProfileEvent.userPseudoUpdatedEvent());
                }
            }, new ServerRequestErrorAction() {
                @Override
                public void execute(ServerRequest serverRequest, HttpResponse response, Exception error) {
                    // response may be null when the request failed without an HTTP reply, so the
                    // status is read only when a response exists.
                    if (response != null && response.getStatusLine().getStatusCode() == 409) {
                        AlertsUtils.sharedInstance().showAlertInfo(MainActivity.this, LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoAlreadyExists.message"));
                    } else {
                        AlertsUtils.sharedInstance().showAlertError(MainActivity.this, LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                    }
                }
            }, new ServerRequestFinallyAction() {
                @Override
                public void execute(ServerRequest serverRequest) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void updateLikeButtonVisibility() {
        // The like button is hidden on the main menu and during a quiz, and visible on every other
        // top fragment.
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
        if (topFragment instanceof MainMenuFragment || topFragment instanceof QuizFragment) {
            findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.activity_main_like_button).setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Classic Callback Methods
    @Override
    public void onBackPressed() {
        // During a quiz, duel or duel creation, back does nothing unless the result fragment is
        // also present; in that case it returns home. With only the menu on the stack it asks to
        // exit. Otherwise a Pop event goes through the EventBus to handleNavigationEvent.
        if (quizRunning()) {
            if(getSupportFragmentManager().findFragmentByTag(QuizResultFragment.class.getSimpleName()) != null) {
                EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1){
            askForFinish();
        } else {
            EventBus.getDefault().post(NavigationEvent.popNavigationEvent());
        }
    }

    private boolean quizRunning() {
        // Relies on the class-name tags set when fragments are pushed.
        return getSupportFragmentManager().findFragmentByTag(QuizFragment.class.getSimpleName()) != null ||
                getSupportFragmentManager().findFragmentByTag(QuizDuelFragment.class.getSimpleName()) != null ||
                getSupportFragmentManager().findFragmentByTag(QuizDuelCreationFragment.class.getSimpleName()) != null;
    }
    //endregion

    //region Ask User To Rate App
    private void checkAskToRateApplication() {
        int numberOfLaunches = getLaunchesCount();
        int neededLaunchesToRate = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("startCountNeededToRateApplication");
        // The rating prompt appears only while the launch count equals the configured number
        // exactly; with 5 configured, it shows during the fifth launch and never after. The check
        // runs on every resume.
        if (numberOfLaunches == neededLaunchesToRate) {
            askToRateApplication();
        }
    }

    private void askToRateApplication() {
        // Dialog indexes 0, 1 and 2 map to rate, comment by mail and refuse, in this order.
        final CharSequence[] sharingMethods = {LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.rateApplication.button"),
                LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.comment.button"),
                LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.no.button")};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.android.message"))
                .setSingleChoiceItems(sharingMethods, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.dismiss();

                        switch (index) {
                            case 0:
                                GATracker.sharedInstance().trackBehaviorEvent("userDidAcceptToRate");
                                final String appPackageName = getPackageName();
                                try {
                                    // Opens the store app through the market scheme; when no app
                                    // handles it, ActivityNotFoundException falls back to the web
                                    // page.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                break;
                            case 1:
                                Sharer.sharedInstance().sendContactMail(MainActivity.this);
                                GATracker.sharedInstance().trackBehaviorEvent("userDidOpenCommentAsRating");
                                break;
                            case 2:
                                GATracker.sharedInstance().trackBehaviorEvent("userDidRefuseToRate");
                                AlertsUtils.sharedInstance().showAlertInfo(MainActivity.this, LocalizationManager.sharedInstance().localizedString("AppDelegate.userDidNotRate.message"));
                                break;
                        }
                    }
                })
                .create().show();
    }
    //endregion

    private void checkDLC() {
        try {
            Date today = new Date();
            Date dlcDate = new SimpleDateFormat("yyyy-MM-dd").parse("2015-10-30");
            if (today.getTime() > dlcDate.getTime()) {
                findViewById(R.id.root_layout).setVisibility(View.GONE);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("AppDelegate.demoExpired.message"))
                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void askUserToLikeFacebookPage() {
        // The like-page prompt appears only when the learner's quiz count equals the configured
        // count exactly; with 3 configured, it shows on the return home after the third quiz. No
        // only records the refusal, and Yes opens the page.
        int askToLikeFacebookPageQuizCount = (int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount");
        int playerQuizCount = User.currentUser().getLearner().getQuizCount();
        if (playerQuizCount == askToLikeFacebookPageQuizCount) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("RootViewController.askToLikeFacebookPage.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GATracker.sharedInstance().trackBehaviorEvent("userDidRefuseLike");
                        }
                    })
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openFacebookLikePage();
                        }
                    })
                    .create().show();
        }
    }

    private void refreshData() {
        // The quiz configuration is refreshed for everyone; rank, profile, session upload, user
        // data and push token are sent only for an authenticated user.
        Session.resetSessionDataUploadStatus();
        QuizConfigurationServerConnection.refreshQuizConfiguration();
        if (User.currentUser().getUid() != null) {
            RankingServerConnection.refreshUserRank();
            UserProfileServerConnection.refreshUserInformation(true);
            SessionDataServerConnection.uploadSessionData();
            LoginServerConnection.saveUserData();

            // Generate push token if does not already exist
            if (User.currentUser().getPushToken() == null) {
                String pushToken = PushManager.getPushToken(this);
                User.currentUser().setPushToken(pushToken);
                LoginServerConnection.sendPushTokenToServer(pushToken);
            } else {
                LoginServerConnection.sendPushTokenToServer(User.currentUser().getPushToken());
            }
        }
    }

    private void openFacebookLikePage() {
        // The configured page URL is opened with ACTION_VIEW, and the acceptance is tracked after
        // the intent is started.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.facebookPageURL").toString())));
        GATracker.sharedInstance().trackBehaviorEvent("userDidAcceptLike");
    }

    private void checkApplicationAccess() {
        // The check runs only when login is enforced and the uid is non-empty. Only a 401 from the
        // access check logs the user out; success and other errors change nothing.
        if((boolean)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication") && User.currentUser().getUid() != null && User.currentUser().getUid().length() != 0) {
            ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverURI("user/" + User.currentUser().getUid() + "/checkaccess/com.cylelix.quiz.tom.quizflagsduel"));
            request.setErrorAction(new ServerRequestErrorAction() {
                @Override
                public void execute(ServerRequest serverRequest, HttpResponse response, Exception error) {
                    // The uid is checked again because the user may have logged out while the
                    // request was pending, which avoids a second logout and alert.
                    if(User.currentUser().getUid() != null && User.currentUser().getUid().length() != 0 && response != null && response.getStatusLine().getStatusCode() == 401) {
                        logOutUser();
                        AlertsUtils.sharedInstance().showAlertInfo(MainActivity.this, LocalizationManager.sharedInstance().localizedString("AppDelegate.appAccessExpired.message"));
                    }
                }
            });
            ServerConnection.sharedInstance().addServerRequest(request);
        }
    }

    private void logOutUser() {
        // The user is logged out first, then LoginActivity is started for a result (cancelling it
        // finishes this activity), and the stack is popped back to the main menu underneath.
        User.logout();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE);
        findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE);
        getSupportFragmentManager().popBackStack(MAIN_MENU_BACKSTACK_CODE, 0);
    }

    public void registerReceivers() {
        // A receiver registered twice (onCreate, then onResume) would get each broadcast twice.
        unregisterReceivers();
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

        // The message receiver accepts only broadcasts from senders that hold the package's
        // C2D_MESSAGE permission; the registration receiver below sets no permission.
        registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));

    }

    public void unregisterReceivers() {
        // Unregister receivers on pause
        try {
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // swallowed so this also works on the first registerReceivers call.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass.
        }

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // pass through
        }
    }

    /**
     * Shows the title of any push payload in the PUSH_RECEIVE_EVENT extra; bad JSON is only
     * logged. The extra is then removed from the activity's current intent, which in onCreate and
     * onNewIntent is the intent just checked, so the same message is not shown again.
     */
    private void checkMessage(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                String json = intent.getExtras().getString("PUSH_RECEIVE_EVENT");

                try {
                    JSONObject jsonData = new JSONObject(json);

                    showMessage(jsonData.getString(PUSH_MESSAGE_KEY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            resetIntentValues();
        }
    }

    private void resetIntentValues() {
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        }

        setIntent(mainAppIntent);
    }

    private void showMessage(String message) {
        // While a quiz is running the message is dropped, not queued.
        if (!quizRunning()) {
            AlertsUtils.sharedInstance().showAlertInfo(this, message);
        }
    }

    //region Update languages
    private void showLanguageSelection() {
        // Offers every available language except the current one (compared ignoring case). Each
        // label joins the language's name in the current language, " - " and its name in its own
        // language. The map turns the chosen label back into a language code.
        final Map<String, String> languagesMap = new HashMap<String, String>();
        final List<CharSequence> languagesList = new ArrayList<CharSequence>();
        final String currentLanguageCode = LocalizationManager.sharedInstance().getCurrentLanguageCode();
        for(String languageCode : LocalizationManager.sharedInstance().getAvailableLanguagesCodes()) {
            if (!currentLanguageCode.equalsIgnoreCase(languageCode)) {
                String localizationKey = "globals.languageCode." + languageCode.toLowerCase();
                String languageEntry = LocalizationManager.sharedInstance().localizedString(localizationKey, currentLanguageCode) +
                        " - " +
                        LocalizationManager.sharedInstance().localizedString(localizationKey, languageCode);
                languagesMap.put(languageEntry, languageCode);
                languagesList.add(languageEntry);
            }
        }

        final CharSequence[] languagesArray = languagesList.toArray(new CharSequence[languagesList.size()]);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.chooseLanguage.caption"))
                .setSingleChoiceItems(languagesArray, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.dismiss();
                        // The tapped index selects a label from the array, and the map returns the
                        // code that is passed to the database localization update.
                        String selectedLanguageCode = languagesMap.get(languagesArray[index].toString());
                        LocalizationDatabaseUpdate.updateDataBaseLocalization(MainActivity.this, selectedLanguageCode);
                    }
                })
                .create().show();
    }
    //endregion

    //region Unused overrides
    @Override protected void applicationDidUpgrade(String explicitlyPassedApplicationVersion, String explicitlyPassedApplicationShortVersion) {}

    @Override protected void applicationFirstLaunch() {}
    //endregion

    public enum BannerType {
        Default,
        ExtendedPartnerLogo
    }
}
