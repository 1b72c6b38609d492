/*
 * Backs a list of friends built from a JSON array, with a fixed add-friend row at position 0 and
 * each friend shifted down by one. getView inflates one of two layouts and reuses a recycled view
 * only when it has the same layout as the requested row, then fills friend rows with the login, a
 * localized score line and an avatar. Avatars come from the shared ImageLoader; mapLoading ties
 * each pending avatar URI to the ImageView that asked for it, so a late callback only updates a
 * view still waiting for that URI. removeFriend takes list positions, header row included.
 */
package com.cylelix.quiz.core.duel.finder.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.RoundedDrawable;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuelFriendsFragmentFriendAdapter extends BaseAdapter {

	private Context context;
	private List<JSONObject> friendsData;
	private static final String USER_KEY = "user";
	private Drawable defaultAvatar;
	/**
	 * Maps each avatar URI to the image view that last requested it; configureFriendCell keeps at
	 * most one entry per view.
	 */
	private Map<URI, ImageView> mapLoading;
	
	public DuelFriendsFragmentFriendAdapter(Context context, JSONArray loadedFriendsData) {
		this.context = context;
		this.friendsData = new ArrayList<>();
		
		if (loadedFriendsData != null) {
			for (int i = 0 ; i < loadedFriendsData.length(); i++) {
				// optJSONObject stores null for entries that are not JSON objects, so the list can
				// hold nulls.
				this.friendsData.add(loadedFriendsData.optJSONObject(i));
			}
		}
		
		// Decoded once per adapter and shared by every friend row and by the failure and cancel
		// callbacks.
		this.defaultAvatar = new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar));
		this.mapLoading = new HashMap<>();
	}
	
	// first row is the add-friend cell
	@Override
	public int getCount() {
		// Adds one for the add-friend row, so 3 friends give a count of 4.
		return friendsData != null ? friendsData.size()+1 : 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the add-friend row and has no data; position 3 maps to friendsData index
		// 2.
		return (position== 0) ? null : friendsData.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		
		if (cell == null) {
			cell = inflateCell(position);
		} else {
			// recycled view of the other cell type must be inflated again
			ImageView imageView = (ImageView) cell.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
			// Only the add-friend layout has this image view, so its presence tells the recycled
			// view's type; a recycled add-friend view requested for position 2 has the image view
			// and is replaced.
			if ((position != 0 && imageView != null) ||
				(position == 0 && imageView == null)) {
				cell = inflateCell(position);
			}
		}
		
		if (position != 0) {
			configureFriendCell(cell, position);
		}
		
		return cell;
	}
	
	private View inflateCell(int position) {
		int layout = (position == 0) ? R.layout.cell_fragment_statistics_ranking_add_friend : R.layout.cell_fragment_duel_friends;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cell = inflater.inflate(layout, null);
		
		configureCell(cell, layout);
		
		if (position == 0) {
			ImageView imageView = (ImageView) cell.findViewById(R.id.cell_fragment_statistics_addFriend_imageview);
			imageView.setImageDrawable(new RoundedDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_friend_button)));
			
			TextView caption = (TextView) cell.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
			caption.setText(LocalizationManager.sharedInstance().localizedString("RankingViewControllerAddFriendCell.caption"));
		}
		
		return cell;
	}
	
	public void removeFriend(int position) {
		// Accepts only friend rows 1..size; position 0 and out-of-range values are ignored. With 3
		// friends, position 3 removes index 2.
		if (position > 0 && position <= friendsData.size()) {
			friendsData.remove(position - 1);
			notifyDataSetChanged();
		}
	}
	
	
	private void configureFriendCell(View cell, int position) {
		try {
			JSONObject friendData = (JSONObject) getItem(position);
			int score = friendData.optInt("points", 0);
			String scoreText = "";
			// Zero or negative points use the zero caption; points 120 with no level give POINTS
			// "120" and LEVEL "1".
			if (score > 0) {
				HashMap<String, String> placeholders = new HashMap<String, String>();
				placeholders.put("POINTS", String.valueOf(score));
				placeholders.put("LEVEL", String.valueOf(friendData.optInt("level", 1)));
				scoreText = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewControllerCell.userScoreMany.caption", placeholders);
			} else {
				scoreText = LocalizationManager.sharedInstance().localizedString("RankingViewControllerCell.userScore0.caption");
			}
			((TextView)cell.findViewById(R.id.cell_fragment_duel_friends_login_textview)).setText(friendData.getJSONObject(USER_KEY).getString("login"));
			((TextView)cell.findViewById(R.id.cell_fragment_duel_friends_score_textview)).setText(scoreText);
			
			ImageView avatarView = (ImageView) cell.findViewById(R.id.cell_fragment_duel_friends_avatar_imageview);
			URI loadingURI = QuizCoreApplication.serverURI("user/"+friendData.optString("userId")+"/avatar");
			// Shows the default first so a recycled view does not keep the previous friend's
			// avatar while the new one loads.
			avatarView.setImageDrawable(defaultAvatar);
			
			// Iterates over a copy because removing from the live key set during iteration would
			// throw; dropping the view's old URI keeps a late callback for the previous friend
			// from overwriting this row.
			for (URI uri : new HashSet<>(mapLoading.keySet())) {
				ImageView tmp = mapLoading.get(uri);
				if (tmp == avatarView) {
					mapLoading.remove(uri);
				}
			}
			// If two views request the same URI, the later put replaces the earlier view, so only
			// the later one receives the image.
			mapLoading.put(loadingURI, avatarView);
			
			ImageLoader.sharedInstance().loadImage(loadingURI, new ImageLoader.ImageLoaderListener() {
				 @Override
				public void onImageLoadingWillStart(URI imageURI) {
					
				}
				
				@Override
				public void onImageLoaded(URI imageURI, Drawable drawable) {
					// Looks the view up by URI instead of capturing avatarView, so a view since
					// reassigned to another URI is skipped.
					ImageView loadedView = mapLoading.get(imageURI);
					if (loadedView != null) {
						loadedView.setImageDrawable(drawable);
					}
				}
				
				@Override
				public void onImageLoadingCancelled(URI imageURI) {
					ImageView loadedView = mapLoading.get(imageURI);
					if (loadedView != null) {
						loadedView.setImageDrawable(defaultAvatar);
					}
				}
				
				@Override
				public void onImageFailed(URI imageURI) {
					ImageView loadedView = mapLoading.get(imageURI);
					if (loadedView != null) {
						loadedView.setImageDrawable(defaultAvatar);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void configureCell(View cell, int layout) {
		// Styles both layouts with the same font and configured text color; the add-friend branch
		// sets its typeface by view id.
		if (layout == R.layout.cell_fragment_statistics_ranking_add_friend) { // add friend cell
			TypefaceManager.sharedInstance().configureViewTypeface(cell, R.id.cell_fragment_statistics_ranking_add_friend_caption_textview, "FUTURA_STD");
			TextView addFriendCaptionTextView = (TextView) cell.findViewById(R.id.cell_fragment_statistics_ranking_add_friend_caption_textview);
			addFriendCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
		}
		else { // friend
			TextView rankingLoginTextView = (TextView) cell.findViewById(R.id.cell_fragment_duel_friends_login_textview);
			TextView rankingScoreTextView = (TextView) cell.findViewById(R.id.cell_fragment_duel_friends_score_textview);
			
			TypefaceManager.sharedInstance().configureViewTypeface(rankingLoginTextView, "FUTURA_STD");
			TypefaceManager.sharedInstance().configureViewTypeface(rankingScoreTextView, "FUTURA_STD");
	
			rankingLoginTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
			rankingScoreTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rankingCell.text"));
		}
	}

	
}
