/*
 * Shows the user's friends ranking as a list and lets the user add friends by login or by sharing
 * the app, and remove them by long press. onResume registers with EventBus, installs the adapter
 * and click listeners, then calls refreshData if the user has a UID; onPause unregisters. Each
 * refresh stamps currentRequestUID with a fresh ID, and callbacks from uploadSessionData and
 * refreshUserRank act only while their ID still matches, so a newer refresh overrides older
 * replies. The running flag, true from onResume to onStop, gates progress bar changes and adapter
 * replacement after a ranking reply.
 */
package com.cylelix.quiz.core.statistics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.FriendsServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.RankingServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsRankingFragment extends ListFragment {

    /**
     * Key of the ranking array inside the "response" object of the ranking reply.
     */
    private static final String LIST_KEY = "list";

    /**
     * Bound in onCreateView; the loading indicator methods change its visibility only while
     * running is true.
     */
    private ProgressBar progress;
    /**
     * False until the first onResume, so loading indicator calls made before then change nothing.
     */
    private boolean running;
    /**
     * Last ranking array received, or null before any reply; every adapter built here is given it
     * as is, so a resumed screen first shows the previous result.
     */
    private JSONArray loadedRankingData;
    /**
     * Set by refreshData before any callback that reads it can exist; callbacks compare their own
     * ID with it to drop stale replies.
     */
    private String currentRequestUID;

    /**
     *  Constructors
     */

    public static StatisticsRankingFragment newInstance() {
        // No arguments bundle is set; the fragment needs no input to build its list.
        StatisticsRankingFragment fragment = new StatisticsRankingFragment();
        return fragment;
    }

    /* Lifecycle */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_statistics_ranking, container, false);

        progress = (ProgressBar) v.findViewById(R.id.fragment_statistics_ranking_progress);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        GATracker.sharedInstance().trackView("Ranking");

        refreshLocalization();

        // Configure text view
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) getListView().getEmptyView(), "FUTURA_STD");

        // Starts a user information refresh separately from the ranking refresh below; the two are
        // not ordered against each other.
        UserProfileServerConnection.refreshUserInformation(true);

        // Configure text view
        ((TextView) getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text"));

        // Set before refreshData so its showLoadingIndicator call actually shows the bar.
        running = true;
        // Balanced by the unregister in onPause, so each resume registers once.
        EventBus.getDefault().register(this);
        // Rebuilds the list from cached data, so the last known ranking shows while a new one
        // loads.
        getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on any row other than the first are ignored.
                if (position == 0) { // Add friend button
                    addFriend();
                }
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long press on the first row only returns true, without any dialog.
                if (position != 0) { // User cannot remove "Friend 0"

                    // A null item means the adapter has no data for this row, and the press is
                    // consumed without action.
                    JSONObject friendDict = (JSONObject) getListView().getAdapter().getItem(position);

                    // Get friend information from adapter
                    if (friendDict == null) return true; // no information
                    // A missing userId yields an empty string, which is then used as is.
                    final String friendUID = friendDict.optString("userId", "");

                    // User cannot remove himself
                    if (!friendUID.equals(User.currentUser().getUid())) {
                        // Ask for validation to user
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.removeFriend.message"))
                                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // position is captured so the success handler can drop
                                        // that exact row from the adapter before reloading.
                                        removeFriend(friendUID, position);
                                    }
                                }).create().show();
                    }
                }
                // Returning true consumes the long press in every branch.
                return true;
            }
        });

        // Without a UID, neither the session upload nor the ranking request is sent; the list
        // keeps cached data or shows the empty view.
        if (User.currentUser().getUid() != null) {
            refreshData();
        } else {
            hideLoadingIndicator();
        }
    }

    /**
     * Delivered on the main thread by EventBus; re-applies the empty-view text and rebuilds the
     * adapter.
     */
    public void onEventMainThread(LocalizationEvent event) {
        refreshLocalization();
    }

    /**
     * Rebuilding the adapter makes its rows render again under the new localization, using the
     * cached data.
     */
    private void refreshLocalization() {
        ((TextView) getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("RankingViewController.noFriends.message"));
        getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));
    }

    @Override
    public void onPause() {
        super.onPause();
        // running stays true until onStop, so server callbacks arriving between onPause and onStop
        // still update the list and progress bar.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    /* Business methods */

    private void refreshData() {
        showLoadingIndicator();
        // The ID is the current time in milliseconds; two refreshes in the same millisecond get
        // equal IDs and both would pass the staleness check.
        final String requestUID = Long.toString((new Date()).getTime());
        currentRequestUID = requestUID;

        // The ranking request is sent only after the session upload succeeds; no finally action is
        // passed for the upload.
        SessionDataServerConnection.uploadSessionData(new ServerRequestSuccessAction() {
            @Override
            public void execute(ServerRequest serverRequest, JSONObject response, HttpResponse urlResponse) {
                // Staleness check: if refresh A stamped "1000" and refresh B later stamped "1005",
                // A's reply compares "1005" with "1000" and is dropped.
                if (currentRequestUID.equals(requestUID)) {
                    refreshRanking(requestUID);
                }
            }
        }, new ServerRequestErrorAction() {
            @Override
            public void execute(ServerRequest serverRequest, HttpResponse response, Exception error) {
                // On upload failure the bar is hidden; showLoadingError also just makes it
                // invisible.
                if (currentRequestUID.equals(requestUID)) {
                    hideLoadingIndicator();
                    showLoadingError();
                }
            }
        }, null);
    }

    /**
     * The ID is handed to the connection, which returns it to each callback as requestUID; those
     * parameters shadow this argument.
     */
    private void refreshRanking(final String rankingRequestUID) {
        RankingServerConnection.refreshUserRank(rankingRequestUID,
            new ServerRequestUIDSuccessAction() {
                @Override
                public void execute(String requestUID, ServerRequest serverRequest, JSONObject response, HttpResponse urlResponse) {
                    if (currentRequestUID.equals(requestUID)) {
                        // Data is stored even when not running, so the next onResume shows it;
                        // optJSONArray stores null if "list" is absent.
                        loadedRankingData = response.optJSONObject("response").optJSONArray(LIST_KEY);
                        if (running) {
                            getListView().setAdapter(new StatisticsRankingFragmentMapAdapter(getActivity(), loadedRankingData));
                        }
                        // The finally action below also hides the bar, so it ends hidden whichever
                        // callback runs.
                        hideLoadingIndicator();
                    }
                }

            },
            new ServerRequestUIDErrorAction() {
                @Override
                public void execute(String requestUID, ServerRequest serverRequest, HttpResponse response, Exception error) {
                    if (currentRequestUID.equals(requestUID)) {
                        // The error action hides the bar here; stale errors are dropped like stale
                        // successes.
                        showLoadingError();
                    }
                }

            },
            new ServerRequestUIDFinallyAction() {
                @Override
                public void execute(String requestUID, ServerRequest serverRequest) {
                    if (currentRequestUID.equals(requestUID)) {
                        hideLoadingIndicator();
                    }
                }
            }
        );
    }

    /**
     * Entry point from the first row and retry target of the validation dialogs. Without a UID it
     * offers login; with an empty sharing URL it goes straight to login input; otherwise it asks
     * whether to add by login or share the app.
     */
    private void addFriend() {
        // Checks that user has a username
        if (User.currentUser().getUid() == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.userNameMissing.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The success callback re-enters addFriend, so after a successful
                            // login the flow resumes with the UID set.
                            UserProfileEvent loginEvent = UserProfileEvent.updateUserLoginEvent();
                            loginEvent.setSuccessCallback(new Runnable() {
                                @Override
                                public void run() {
                                    addFriend();
                                }
                            });
                            EventBus.getDefault().post(loginEvent);
                        }
                    }).create().show();

        } else {
            // Checks that QuizConfiguration has a sharing URL
            if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length() == 0) {
                // An empty sharing URL leaves adding by login as the only route.
                askFriendLogin();
            } else {
                // "No" posts a ShareApplication intent event; "Yes" opens the login input dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseHowToAddFriend.message"))
                        .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                            }
                        }).setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askFriendLogin();
                        }
                }).create().show();
            }
        }
    }

    /**
     * The OK handler checks the typed login: empty goes to notifyIncorrectLogin, the user's own
     * login goes to notifyCannotAddYourself, anything else is sent to the server.
     */
    private void askFriendLogin() { // Add friend by login
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_textview_input, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.addFriend.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setView(view);
        // Looked up before the dialog is created so the OK listener can read the text typed at
        // click time.
        final TextView inputView = (TextView) view.findViewById(R.id.dialog_textview_input_textview);
        dialog.setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    if (inputView.getText().length() == 0)  { // Incorrect login
                        notifyIncorrectLogin();
                    } else {
                        // Case is ignored, so typing "Bob" when the own login is "bob" is
                        // rejected.
                        if (inputView.getText().toString().equalsIgnoreCase(User.currentUser().getLogin())) { // Cannot add himself
                            notifyCannotAddYourself();
                        } else {
                            addFriend(inputView.getText().toString());
                        }
                    }
                }
            }).create().show();
    }

    /**
     * Explains that the typed login was empty; OK restarts the add flow.
     */
    private void notifyIncorrectLogin() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.friendNameEmpty.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarting from addFriend rather than askFriendLogin brings back the
                        // chooser dialog when a sharing URL is set.
                        addFriend();
                    }
                }).create().show();
    }

    /**
     * Explains that the typed login is the user's own; OK restarts the add flow.
     */
    private void notifyCannotAddYourself() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.cantAddYourselfError.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same restart as notifyIncorrectLogin, so the user can try another login.
                        addFriend();
                    }
                }).create().show();
    }

    /**
     * Shows a non-cancelable progress dialog while the server adds the friend; success reloads the
     * whole ranking through refreshData, and errors are split into unknown login and generic
     * failure.
     */
    private void addFriend(final String friendLogin) {
        GATracker.sharedInstance().trackUIEvent("friendAdded");
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        FriendsServerConnection.addFriend(friendLogin, new ServerRequestSuccessAction() {
                    @Override
                    public void execute(ServerRequest serverRequest, JSONObject response, HttpResponse urlResponse) {
                        refreshData();
                    }
                },
                new ServerRequestErrorAction() {
                    @Override
                    public void execute(ServerRequest serverRequest, HttpResponse response, Exception error) {
                        // Handle error
                        if (response != null && response.getStatusLine().getStatusCode() == 404) {
                            // A 404 status is treated as an unknown login; a null response, such
                            // as a failure with no HTTP reply, falls to the generic alert.
                            notifyPseudoUnknown();
                        } else {
                            AlertsUtils.sharedInstance().showAlertError(getActivity(),LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                        }
                    }

                },
                new ServerRequestFinallyAction() {
                    @Override
                    public void execute(ServerRequest serverRequest) {
                        // The progress dialog is closed in the finally action, not in the success
                        // or error actions.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * After the server confirms removal, the row at the long-pressed position is removed from the
     * current adapter, then refreshData reloads the ranking from the server.
     */
    private void removeFriend(final String friendUID, final int position) {
        GATracker.sharedInstance().trackUIEvent("friendRemoved");
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        FriendsServerConnection.removeFriend(friendUID, new ServerRequestSuccessAction() {
                                                    @Override
                                                    public void execute(ServerRequest serverRequest, JSONObject response, HttpResponse urlResponse) {
                                                        ((StatisticsRankingFragmentMapAdapter) getListView().getAdapter()).removeFriend(position);
                                                        // The reload follows the local removal, so the row
                                                        // is already gone while the new ranking loads.
                                                        refreshData();
                                                    }
                                                },
                new ServerRequestErrorAction() {
                    @Override
                    public void execute(ServerRequest serverRequest, HttpResponse response, Exception error) {
                        // Handle error
                        AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                    }

                },
                new ServerRequestFinallyAction() {
                    @Override
                    public void execute(ServerRequest serverRequest) {
                        // Closed in the finally action, as in the add flow.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Shown after a 404 on add; without a sharing URL it is a plain info alert, otherwise OK posts
     * a ShareApplication intent event to invite the friend.
     */
    private void notifyPseudoUnknown() {
        // Checks that QuizConfiguration has a sharing URL
        if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL")).length() == 0) {
            AlertsUtils.sharedInstance().showAlertInfo(getActivity(), LocalizationManager.sharedInstance().localizedString("RootViewController.friendUnknown.message"));
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoUnknown.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                        }
                    }).create().show();
        }
    }

    /* Loading indicator methods */

    private void showLoadingIndicator() {
        // Skips the view while stopped, since callbacks can arrive after onStop.
        if (running) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only makes the bar invisible, like hideLoadingIndicator; it shows no message itself.
     */
    private void showLoadingError() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guarded by running like the other indicator methods.
     */
    private void hideLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives posted events of any type but acts only on UserProfileEvent; avatar and pseudo
     * updates each start a full refreshData, even when the user has no UID.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof UserProfileEvent) {
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserAvatarUpdated) {
                refreshData();
            }
            if (((UserProfileEvent) event).getEventType() == UserProfileEvent.UserProfileEventType.UserPseudoUpdated) {
                refreshData();
            }
        }
    }
}
