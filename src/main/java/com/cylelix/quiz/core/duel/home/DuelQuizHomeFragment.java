/*
 * Shows the duel home screen: a list of received and sent duels whose header holds solo and duel
 * buttons, plus a second copy of that header laid over the root frame when there are no duels.
 * onResume rebuilds the adapter from the last loaded arrays, wires item clicks and, when the
 * current user has a uid, starts refreshDuels. Each refresh tags its request with a timestamp UID,
 * and callbacks act only when it still matches currentRequestUID, so replies to superseded
 * requests are dropped. The running flag, set in onResume and cleared in onStop, keeps callbacks
 * from touching views while the fragment is stopped. Navigation is done by posting
 * NavigationEvents on the EventBus.
 */
package com.cylelix.quiz.core.duel.home;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.duel.finder.DuelFinderFragment;
import com.cylelix.quiz.core.duel.yourturn.YourTurnFragment;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DuelQuizHomeFragment extends ListFragment implements View.OnClickListener {
	
	public static final String BACKSTACK_CODE = "DuelQuizHome";
	private static final String RECEIVED_KEY = "received";
	private static final String SENT_KEY = "sent";
	
	/**
	 * True between onResume and onStop; server callbacks check it before touching the list or the
	 * progress bar.
	 */
	private boolean running;
	private FrameLayout rootLayout;
	private ProgressBar progress;
	
	/**
	 * headerView scrolls inside the list; fakeHeaderView sits directly in the root frame because
	 * with an empty adapter the list and its header are hidden in favour of the empty view.
	 */
	private View headerView, fakeHeaderView;
	/**
	 * Kept across view recreation so onResume can show the last loaded duels at once, before the
	 * new refresh returns; either may be null.
	 */
	private JSONArray loadedReceivedDuelData, loadedSentDuelData;
	/**
	 * UID of the newest refresh; only callbacks carrying this value are applied.
	 */
	private String currentRequestUID;
	
	
	/*******************************
	 * LifeCycle methods
	 *******************************/

	public static DuelQuizHomeFragment newInstance() {
		DuelQuizHomeFragment fragment = new DuelQuizHomeFragment();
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
		View view = inflater.inflate(R.layout.fragment_duel_quiz_home, container, false);
		
		// title
		TextView homeDuelTitleTextView = (TextView) view.findViewById(R.id.fragment_duel_quiz_home_title_textview);
		homeDuelTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.title"));
		
		rootLayout = (FrameLayout)view.findViewById(R.id.fragment_duel_quiz_home_framelayout);
		
		// headers
		headerView = inflater.inflate(R.layout.fragment_duel_quiz_home_header_listview, null);
		fakeHeaderView = inflater.inflate(R.layout.fragment_duel_quiz_home_header_listview, null);
		rootLayout.addView(fakeHeaderView);
		
		ListView listView = (ListView)view.findViewById(android.R.id.list);
		listView.addHeaderView(headerView);
		
		// duel buttons
		Button soloButton = (Button)headerView.findViewById(R.id.fragment_duel_quiz_home_solo_button);
		Button duelButton = (Button)headerView.findViewById(R.id.fragment_duel_quiz_home_duel_button);
		Button fakeSoloButton = (Button)fakeHeaderView.findViewById(R.id.fragment_duel_quiz_home_solo_button);
		Button fakeDuelButton = (Button)fakeHeaderView.findViewById(R.id.fragment_duel_quiz_home_duel_button);
		
		soloButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.soloButton.title"));
		fakeSoloButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.soloButton.title"));
		duelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.duelButton.title"));
		fakeDuelButton.setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.duelButton.title"));
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)soloButton.getLayoutParams();
		// Margin in pixels, applied only to the in-list solo button and not to the fake header's
		// copy.
		params.topMargin = 15;

		// All four buttons share onClick, which dispatches by view id; both header copies use the
		// same ids, so either copy triggers the same action.
		soloButton.setOnClickListener(this);
		duelButton.setOnClickListener(this);
		fakeSoloButton.setOnClickListener(this);
		fakeDuelButton.setOnClickListener(this);
		
		TypefaceManager.sharedInstance().configureViewTypeface(homeDuelTitleTextView, "FUTURA_HEAVY");
		TypefaceManager.sharedInstance().configureViewTypeface(soloButton, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(duelButton, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(fakeSoloButton, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(fakeDuelButton, "FUTURA_STD");
		
		homeDuelTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
		soloButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
		duelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
		fakeSoloButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
		fakeDuelButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.menuButtonTitle"));
		
		this.progress = (ProgressBar) view.findViewById(R.id.fragment_duel_quiz_home_progress);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		HelpManager.sharedInstance().showHelp(this,LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.helpBubble.caption"));
		// Requires the layout's empty view to be a TextView, since it is cast three times here.
		TypefaceManager.sharedInstance().configureViewTypeface((TextView)getListView().getEmptyView(), "FUTURA_STD");
		((TextView)getListView().getEmptyView()).setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.special.text"));
		((TextView)getListView().getEmptyView()).setText(LocalizationManager.sharedInstance().localizedString("DuelQuizHomeViewController.noDuel.caption"));
		
		running = true;
		
		// Built from cached arrays, which are null before the first successful load.
		getListView().setAdapter(new DuelQuizHomeFragmentDuelAdapter(getActivity(),loadedReceivedDuelData,loadedSentDuelData));
		refreshHeaderView(loadedDuelDataCount());
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// only received duels can be opened
				if ((progress.getVisibility() != View.VISIBLE) && (loadedReceivedDuelData != null) && (position <= loadedReceivedDuelData.length())) {
					JSONObject duelData = (JSONObject) getListView().getAdapter().getItem(position);
					if (duelData != null) {
						duelData.optString("userId", "");
						SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
						EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(YourTurnFragment.newInstance(duelData)));
					}
				}
			}
		});
		
		// Without a uid no request is sent, and the spinner is just hidden.
		if (User.currentUser().getUid()!=null){
			refreshDuels();
		}
		else {
			hideLoadingIndicator();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		running = false;
	}
	
	
	/*******************************
	 * Private methods
	 *******************************/
	
	private void refreshHeaderView(int count) {
		// Any duel hides the fake header, since the list shows its own; a count of 0 shows it
		// again.
		if (count != 0) {
			fakeHeaderView.setVisibility(View.GONE);
		} else {
			if (fakeHeaderView.getVisibility() == View.GONE) {
				fakeHeaderView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private void refreshDuels() {
		showLoadingIndicator();
		
		// The UID is the current time in milliseconds, so each new refresh supersedes the UID of
		// the previous one.
		String requestUID = Long.toString(new Date().getTime());
		this.currentRequestUID = requestUID;
		
		DuelServerConnection.refreshDuels(requestUID, new ServerRequestUIDSuccessAction() {
			@Override
			public void execute(String requestUID, ServerRequest serverRequest, JSONObject jsonObject, HttpResponse httpResponse) {
				// The arrays are stored even when the fragment is stopped, so the next onResume
				// shows them; only the view updates wait for running.
				if (DuelQuizHomeFragment.this.currentRequestUID.equals(requestUID)) {
					loadedReceivedDuelData = jsonObject.optJSONObject("response").optJSONArray(RECEIVED_KEY);
					loadedSentDuelData = jsonObject.optJSONObject("response").optJSONArray(SENT_KEY);
					
					if (running) {
						// Clears the adapter before refreshing the header, then installs a fresh
						// adapter built from the new arrays.
						getListView().setAdapter(null);
						refreshHeaderView(loadedDuelDataCount());
						getListView().setAdapter(new DuelQuizHomeFragmentDuelAdapter(getActivity(), loadedReceivedDuelData, loadedSentDuelData));
					}
					
					hideLoadingIndicator();
				}
			}
		}, new ServerRequestUIDErrorAction() {
			@Override
			public void execute(String requestUID, ServerRequest serverRequest, HttpResponse httpResponse, Exception exception) {
				if (DuelQuizHomeFragment.this.currentRequestUID.equals(requestUID)) {
					// Only hides the spinner; no error text is shown.
					showLoadingError();
				}
			}
		}, new ServerRequestUIDFinallyAction() {
			@Override
			public void execute(String requestUID, ServerRequest serverRequest) {
				if (DuelQuizHomeFragment.this.currentRequestUID.equals(requestUID)) {
					// Runs after success or error for the current request, so the spinner is
					// hidden on either path.
					hideLoadingIndicator();
				}
			}
		});
	}
	
	private void showLoadingIndicator() {
		if (this.running) {
			this.progress.setVisibility(View.VISIBLE);
		}
	}
	
	private void showLoadingError() {
		if (this.running) {
			progress.setVisibility(View.INVISIBLE);
		}
	}
	
	private void hideLoadingIndicator() {
		if (this.running) {
			this.progress.setVisibility(View.INVISIBLE);
		}
	}
	
	private int loadedDuelDataCount() {
		// Sums received and sent lengths, counting a null array as 0: 2 received and no sent array
		// give 2.
		return ((loadedReceivedDuelData != null) && (loadedSentDuelData != null)) ? loadedReceivedDuelData.length()+loadedSentDuelData.length() : 
			((loadedReceivedDuelData != null) && (loadedSentDuelData == null)) ? loadedReceivedDuelData.length() : 
				((loadedReceivedDuelData == null) && (loadedSentDuelData != null)) ? loadedSentDuelData.length() : 0;
	}
	
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.fragment_duel_quiz_home_solo_button) {
			// The configuration value must be a Boolean, since it is cast and unboxed here.
			if((Boolean)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("multiCategories")){
				EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(ThemeFragment.newInstance()));
			}
			else{
				// With a single category, the quiz starts straight from a category built from the
				// categories cursor, which is closed once the fragment has been created.
				Cursor categories = QuestionCategory.helper().allObjectsCursor();
				EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizFragment.newInstance(QuestionCategory.helper().buildObject(categories))));
				categories.close();
			}
		}
		else if (id == R.id.fragment_duel_quiz_home_duel_button) {
			EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(DuelFinderFragment.newInstance()));
		}
		
		// Plays for every click routed here, after any navigation event has been posted.
		SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
	}
	
	
}
