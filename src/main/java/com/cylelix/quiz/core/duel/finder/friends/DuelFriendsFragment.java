/*
 * Shows the current user's friends as a list from which a duel can be started, and lets the user
 * add or remove friends. onResume sets up the list, its click handlers and the event-bus
 * registration, then starts refreshData, which fetches the list from the server. Only the newest
 * request's callbacks are applied, by matching a timestamp id. Row 0 starts the add-friend
 * dialogs, which end in a server call that refetches the list. The running flag, true from
 * onResume to onStop, keeps late server callbacks from touching the views once the fragment has
 * stopped.
 */
package com.cylelix.quiz.core.duel.finder.friends;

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
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.FriendsServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.statistics.StatisticsRankingFragmentMapAdapter;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DuelFriendsFragment extends ListFragment {
    private static final String LIST_KEY = "list";

    /**
     * Most recent "list" array received from the server, or null until the first fetch succeeds.
     * It is stored even while the fragment is stopped, so the next onResume can show it at once,
     * before a new fetch completes.
     */
    private JSONArray loadedFriendsData;
    /**
     * Id of the newest refreshData call. Callbacks whose id differs belong to an older request and
     * are ignored, so a slow old response cannot overwrite newer data.
     */
    private String currentRequestUID;
    /**
     * Loading spinner found in onCreateView. The loading-UI methods only touch it while running is
     * true.
     */
    private ProgressBar progress;
    /**
     * True between onResume and onStop. Guards every view update made from asynchronous server
     * callbacks.
     */
    private boolean running;

    /**
     * Attaches an empty arguments bundle; no arguments are read back in this class.
     */
    public static DuelFriendsFragment newInstance() {
        DuelFriendsFragment fragment = new DuelFriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_duel_friends, container, false);

        TextView duelFriendsTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_friends_title_textview);
        TextView duelFriendsCaptionTextView = (TextView) view.findViewById(R.id.fragment_duel_friends_caption_textView);

        TypefaceManager.sharedInstance().configureViewTypeface(duelFriendsTitleTextView,"FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(duelFriendsCaptionTextView,"FUTURA_STD");

        // Title and caption both take the navigation bar text color from the configuration, not
        // the general text color.
        duelFriendsTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        duelFriendsCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));

        duelFriendsTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.title"));
        duelFriendsCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.caption"));

        // Must be assigned here, before onResume can call refreshData and the loading methods that
        // use it.
        progress = (ProgressBar) view.findViewById(R.id.fragment_duel_friends_progress);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the server layer to refresh the current user's profile every time the screen comes
        // back into view.
        UserProfileServerConnection.refreshUserInformation(true);

        // The list's empty view is cast to TextView, so the layout must supply a TextView as the
        // empty view or this cast throws.
        TypefaceManager.sharedInstance().configureViewTypeface((TextView) getListView().getEmptyView(),"FUTURA_STD");
        ((TextView) getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text"));
        ((TextView) getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.noFriends.message"));

        // Set before refreshData runs below, so that showLoadingIndicator actually shows the
        // spinner.
        running = true;
        // Paired with unregister in onPause. While registered, onEventMainThread receives every
        // posted event.
        EventBus.getDefault().register(this);

        // Builds a new adapter from the cached data, so the last known list appears while a fresh
        // fetch is in progress.
        getListView().setAdapter(new DuelFriendsFragmentFriendAdapter(getActivity(),loadedFriendsData));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 is the add-friend entry and is handled before any adapter item is
                // read. Every other position is treated as a friend record.
                if (position==0) {
                    addFriend();
                } else {
                    final JSONObject friendScoresData = (JSONObject) getListView().getAdapter().getItem(position);
                    if (friendScoresData!=null) {
                        final String friendUID = friendScoresData.optString("userId","");
                        // Rows with no "userId" fall back to an empty string and are ignored, so
                        // no duel starts for them.
                        if (friendUID.length()!=0) {
                            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);

                            // The configuration value is cast and unboxed as a Boolean, so the
                            // "multiCategories" key must hold a Boolean. With several categories,
                            // the user picks a theme first; otherwise the duel uses the default
                            // category after a yes/no confirmation.
                            if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories")) {
                                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(friendScoresData)));
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title")).
                                        setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.message")).
                                        setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).
                                        setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The "QuizFragment" tag is passed with the
                                                // navigation event along with the new duel-creation
                                                // screen, which receives the default category and
                                                // the friend's record.
                                                EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.defaultCategory(),friendScoresData),"QuizFragment"));
                                            }
                                        }).create().show();
                            }
                        }
                    }
                }
            }
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long press on the add-friend row does nothing, but it still returns true below,
                // so no normal click follows the long press.
                if (position!=0) {
                    JSONObject friendScoresData = (JSONObject) getListView().getAdapter().getItem(position);
                    if (friendScoresData != null) {
                        final String friendUID = friendScoresData.optString("userId", "");
                        // The list can include the current user's own record. Removal is offered
                        // only for other users' ids.
                        if (!friendUID.equals(User.currentUser().getUid())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                                    setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.removeFriend.message")).
                                    setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                                    setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The clicked position is captured so the row can be
                                            // removed locally once the server confirms.
                                            removeFriend(friendUID,position);
                                        }
                                    }).create().show();
                        }
                    }
                }
                return true;
            }
        });

        // Without a user id there is no account to fetch friends for, so only the spinner is
        // hidden and the cached data stays on screen.
        if (User.currentUser().getUid()!=null) {
            refreshData();
        } else {
            hideLoadingIndicator();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The running flag stays true until onStop, so server callbacks that arrive between pause
        // and stop still update the list.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    // Data

    private void refreshData() {
        showLoadingIndicator();

        // The id is the current time in milliseconds as a string. Storing it in currentRequestUID
        // makes every earlier in-flight request stale.
        String requestUID=Long.toString(new Date().getTime());
        currentRequestUID=requestUID;

        DuelServerConnection.friendsList(requestUID, new ServerRequestUIDSuccessAction() {
            @Override
            public void execute(String requestUID, ServerRequest request, JSONObject data, HttpResponse response) {
                // Ignores responses from any request other than the newest one.
                if (currentRequestUID.equals(requestUID)) {
                    // Reads response.list from the payload. The data is cached even when the
                    // fragment is not running, so the next onResume can show it.
                    loadedFriendsData=data.optJSONObject("response").optJSONArray("list");
                    if (running) {
                        // Update adapter
                        getListView().setAdapter(new DuelFriendsFragmentFriendAdapter(getActivity(),loadedFriendsData));
                    }
                    // The spinner is hidden here and again in the finally callback. Both calls are
                    // harmless because they only set the view to invisible.
                    hideLoadingIndicator();
                }
            }
        }, new ServerRequestUIDErrorAction() {
            @Override
            public void execute(String requestUID, ServerRequest request, HttpResponse response, Exception error) {
                // showLoadingError only hides the spinner; this screen shows no separate error
                // message.
                if (currentRequestUID.equals(requestUID)) showLoadingError();
            }
        }, new ServerRequestUIDFinallyAction() {
            @Override
            public void execute(String requestUID, ServerRequest request) {
                // Runs after success or error, so the spinner for the current request always ends
                // hidden.
                if (currentRequestUID.equals(requestUID)) hideLoadingIndicator();
            }
        });
    }

    /**
     * Add-friend entry point. With no user id, the user is asked to log in first, and the success
     * callback re-enters this method. With an id and no sharing URL configured, the user goes
     * straight to typing a friend's login. With a sharing URL, the user chooses: yes enters a
     * login, no shares the app instead.
     */
    private void addFriend() {
        if (User.currentUser().getUid()==null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                    setMessage(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userNameMissing.message")).
                    setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                    setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                            event.setSuccessCallback(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-entering after login means the now-present user id takes
                                    // the else branch.
                                    addFriend();
                                }
                            });
                            EventBus.getDefault().post(event);
                        }
                    }).create().show();
        } else {
            // The configuration value is cast to String. An empty string means app sharing is not
            // offered.
            String sharingApplicationURL=(String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
            if (sharingApplicationURL.length()==0) {
                askFriendLogin();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                        setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseHowToAddFriend.message")).
                        setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                // The "no" answer posts a share-the-app intent event instead of
                                // asking for a login.
                                EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                            }
                        }).
                        setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                askFriendLogin();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Shows a dialog with a text field for the friend's login. Input is checked only when OK is
     * pressed; cancel simply closes the dialog.
     */
    private void askFriendLogin() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_textview_input, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.addFriend.message")).
                setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                setView(view);

        final TextView inputView = (TextView) view.findViewById(R.id.dialog_textview_input_textview);
        builder.setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty input shows an error dialog whose OK button restarts the add-friend flow.
                if (inputView.getText().length()==0) {
                    notifyIncorrectLogin();
                } else if (inputView.getText().toString().equalsIgnoreCase(User.currentUser().getLogin())) {
                    notifyCannotAddYourself();
                } else {
                    // Only non-empty logins that differ from the user's own reach the server call.
                    addFriend(inputView.getText().toString());
                }
            }
        }).create().show();
    }

    /**
     * Error dialog for an empty login. OK restarts addFriend() from the beginning, including the
     * sharing choice; cancel ends the flow.
     */
    private void notifyIncorrectLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.friendNameEmpty.message")).
                setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFriend();
                    }
                }).create().show();
    }

    /**
     * Same retry pattern as notifyIncorrectLogin, shown when the user tries to add their own
     * login.
     */
    private void notifyCannotAddYourself() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.cantAddYourselfError.message")).
                setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFriend();
                    }
                }).create().show();
    }

    /**
     * Sends the friend request while a progress dialog is shown that cannot be cancelled. Success
     * refetches the list. A 404 reply is treated as an unknown login, and any other failure shows
     * a generic update error. The finally callback closes the dialog in all cases.
     */
    private void addFriend(String friendLogin) {
        GATracker.sharedInstance().trackUIEvent("friendAdded");

        // Arguments true and false make the dialog indeterminate and not cancelable, so the user
        // waits until the finally callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        FriendsServerConnection.addFriend(friendLogin, new ServerRequestSuccessAction() {
            @Override
            public void execute(ServerRequest request, JSONObject data, HttpResponse response) {
                refreshData();
            }
        }, new ServerRequestErrorAction() {
            @Override
            public void execute(ServerRequest request, HttpResponse response, Exception error) {
                // The response can be null, for example when no HTTP reply was received, so it is
                // checked before reading the status code.
                if (response != null && response.getStatusLine().getStatusCode() == 404) {
                    notifyPseudoUnknown();
                } else {
                    AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                }
            }
        }, new ServerRequestFinallyAction() {
            @Override
            public void execute(ServerRequest request) {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Removes the friend on the server. On success, the row at the captured position is dropped
     * from the current adapter at once. A full refresh then replaces it with server data, and the
     * progress dialog is dismissed in every outcome.
     */
    private void removeFriend(String friendUID, final int position) {
        GATracker.sharedInstance().trackUIEvent("friendRemoved");

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
        progressDialog.show();

        FriendsServerConnection.removeFriend(friendUID, new ServerRequestSuccessAction() {
            @Override
            public void execute(ServerRequest request, JSONObject data, HttpResponse response) {
                ((DuelFriendsFragmentFriendAdapter) getListView().getAdapter()).removeFriend(position);
                // The refetch runs after the local removal so the list matches the server even if
                // the local removal and the server disagree.
                refreshData();
            }
        }, new ServerRequestErrorAction() {
            @Override
            public void execute(ServerRequest request, HttpResponse response, Exception error) {
                AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
            }
        }, new ServerRequestFinallyAction() {
            @Override
            public void execute(ServerRequest request) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Reports an unknown login. Without a sharing URL, it only shows an info alert. With one, it
     * offers to share the app, so the friend can install it and register.
     */
    private void notifyPseudoUnknown() {
        String sharingApplicationURL = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
        if (sharingApplicationURL.length() == 0) {
            AlertsUtils.sharedInstance().showAlertInfo(getActivity(), LocalizationManager.sharedInstance().localizedString("RootViewController.friendUnknown.message"));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info")).
                    setMessage(LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoUnknown.message")).
                    setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null).
                    setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.ShareApplication));
                        }
                    }).create().show();
        }
    }

    // Update loading UI

    private void showLoadingIndicator() {
        // The running check keeps callbacks that arrive after onStop from touching the stopped
        // fragment's view.
        if (running) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has the same effect as hideLoadingIndicator; a failed fetch leaves the previous list
     * visible.
     */
    private void showLoadingError() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * EventBus calls this on the main thread for every posted event while the fragment is
     * registered. Only avatar and pseudo updates of the user profile trigger a refetch of the
     * list. All other events are ignored.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(Object event) {
        if (event instanceof UserProfileEvent) {
            if (((UserProfileEvent) event).getEventType()== UserProfileEvent.UserProfileEventType.UserAvatarUpdated) {
                refreshData();
            }
            if (((UserProfileEvent) event).getEventType()== UserProfileEvent.UserProfileEventType.UserPseudoUpdated) {
                refreshData();
            }
        }
    }
}
