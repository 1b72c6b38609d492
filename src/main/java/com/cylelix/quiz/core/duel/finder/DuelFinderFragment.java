/*
 * Entry screen for starting a duel, offering either a friend picker or a server-side search for a
 * random opponent. A click on either button is routed through onClick by view id. A random search
 * shows a blocking progress dialog and asks the duel server connection for an opponent. On success
 * it hands the returned opponent JSON to startDuelWithOpponent, which branches on the
 * multiCategories quiz setting: theme selection when it is set, otherwise a yes/no dialog that
 * opens duel creation directly. Navigation happens by posting NavigationEvent objects on the
 * default EventBus.
 */
package com.cylelix.quiz.core.duel.finder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.duel.finder.friends.DuelFriendsFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Acts as its own click listener for both menu buttons.
 */
public class DuelFinderFragment extends Fragment implements View.OnClickListener {



    /**
     * The arguments bundle is empty; this screen takes no input.
     */
    public static DuelFinderFragment newInstance() {
        DuelFinderFragment fragment = new DuelFinderFragment();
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
        View view = inflater.inflate(R.layout.fragment_duel_finder, container, false);
        TextView duelFinderTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_finder_title_textview);
        TextView duelFinderCaptionTextView = (TextView) view.findViewById(R.id.fragment_duel_finder_caption_textView);
        Button friendButton = (Button) view.findViewById(R.id.fragment_duel_finder_friend_button);
        Button randomButton = (Button) view.findViewById(R.id.fragment_duel_finder_random_button);

        // Both buttons share this fragment as their listener, and onClick tells them apart by id.
        friendButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);

        // XIB localization
        duelFinderTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.title"));
        duelFinderCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.findPlayer.caption"));
        friendButton.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.friendsButton.title"));
        randomButton.setText(LocalizationManager.sharedInstance().localizedString("DuelFinderViewController.randomButton.title"));

        // XIB themes
        TypefaceManager.sharedInstance().configureViewTypeface(duelFinderTitleTextView, "FUTURA_HEAVY");
        TypefaceManager.sharedInstance().configureViewTypeface(duelFinderCaptionTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(friendButton, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(randomButton, "FUTURA_STD");

        // XIB global params
        duelFinderTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        duelFinderCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        friendButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
        randomButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the two button ids are handled; any other view just plays the sound.
        int viewId = view.getId();
        if (viewId == R.id.fragment_duel_finder_friend_button) {
            // Friend duels go to the friend list screen; no server call is made from here.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(DuelFriendsFragment.newInstance()));
        } else if (viewId == R.id.fragment_duel_finder_random_button) {
            searchRandomOpponent();
        }
        // The sound plays after the action has been started, for either button.
        SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
    }

    private void searchRandomOpponent() {
        // Indeterminate and not cancelable (the last two arguments), so the player cannot dismiss
        // it; only the finally action below closes it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                LocalizationManager.sharedInstance().localizedString("globals.info"),
                LocalizationManager.sharedInstance().localizedString("globals.loading"),
                true, false);
        progressDialog.show();

        DuelServerConnection.findRandomOpponent(new ServerRequestSuccessAction() {
            @Override
            public void execute(ServerRequest request, JSONObject jsonData, HttpResponse response) {
                // The opponent is the response object nested in the reply JSON.
                startDuelWithOpponent(jsonData.optJSONObject("response"));
            }
        }, new ServerRequestErrorAction() {
            @Override
            public void execute(ServerRequest request, HttpResponse response, Exception error) {
                // A failure only shows a localized error alert; the progress dialog is left to the
                // finally action.
                AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.duel.standard.error.message"));
            }
        }, new ServerRequestFinallyAction() {
            @Override
            public void execute(ServerRequest request) {
                // The progress dialog is dismissed only here, not in the success or error actions.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Chooses the path by the multiCategories setting; the configuration value must be a Boolean
     * for this cast. With several categories the player first picks a theme; otherwise they
     * confirm and play with a category built from the stored categories.
     */
    private void startDuelWithOpponent(final JSONObject opponent) {

        if ((Boolean)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories") == true) {
            // The opponent JSON is forwarded unchanged to the theme screen.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeDuelFragment.newInstance(opponent)));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.title"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("DuelFriendsViewController.alert.startChallenge.random.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cursor over all stored question categories; buildObject reads the
                            // category from it, so the cursor is closed only after the object and
                            // the event are built.
                            Cursor questionCategoryCursor = QuestionCategory.helper().allObjectsCursor();
                            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(QuestionCategory.helper().buildObject(questionCategoryCursor), opponent)));
                            questionCategoryCursor.close();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
