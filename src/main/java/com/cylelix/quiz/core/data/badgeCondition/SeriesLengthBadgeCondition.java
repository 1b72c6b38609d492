/*
 * Describes a badge won once the current user's longest run of consecutive right answers reaches a
 * stored threshold. The threshold is the only state. It is written to and read back from JSON
 * under one key, picks the star image files, and fills the localized description. This kind of
 * badge offers no aggregate images or text, so those overrides return null.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesLengthBadgeCondition extends BadgeCondition {
	
	public static final String	SERIES_LENGTH_KEY							= "seriesLength";
	
	private int seriesLength;
	
	@Override
	public boolean conditionMet(QuizManager quizManager) {
		// The quiz manager argument is not consulted. With seriesLength 5, a best streak of 5 or
		// more meets the condition and 4 does not.
		return User.currentUser().getLearner().getMaxRightAnswersSeries() >= this.seriesLength;
	}
	
	@Override
	public JSONObject archiveObject() throws JSONException {
		JSONObject object = new JSONObject();
		
		object.put(SERIES_LENGTH_KEY, this.seriesLength);
		
		return object;
	}
	
	@Override
	public void configureObjectFromArchive(JSONObject archive) throws JSONException {
		this.seriesLength = archive.getInt(SERIES_LENGTH_KEY);
	}
	
	@Override
	public Drawable badgeWonDrawable(Context context) {
		// The threshold is embedded in the asset name, so seriesLength 10 loads
		// badges/badge_star_10_big.png, and each threshold in use needs an asset with its number.
		String imageName = "badges" + File.separator + "badge_star_" + this.seriesLength + "_big.png";
		return AssetsManager.sharedInstance().drawableForFile(imageName);
	}

	@Override
	public Drawable listIconImage(Context context) {
		String imageName = "badges" + File.separator + "badge_star_" + this.seriesLength + "_small.png";
		return AssetsManager.sharedInstance().drawableForFile(imageName);
	}

	@Override
	public Drawable aggregateListIconImage(Context context) {
		return null;
	}

	@Override
	public Drawable aggregateBadgeWonImage(Context context) {
		return null;
	}

	@Override
	public String aggregateName() {
		return null;
	}

	@Override
	public String aggregateBadgeDescription() {
		return null;
	}
	
	@Override
	public String name() {
		return LocalizationManager.sharedInstance().localizedString("BadgeCondition.seriesLength.name");
	}

	@Override
	public String badgeDescription() {
		HashMap<String, String> placeholders = new HashMap<String, String>();
		// The key is spelled SERIE_LENGTH here and has to match the placeholder written in the
		// localized description string.
		placeholders.put("SERIE_LENGTH", String.valueOf(this.seriesLength));
		
		return LocalizationManager.sharedInstance().localizedStringWithPlaceholders("BadgeCondition.seriesLength.description", placeholders);
	}
}
