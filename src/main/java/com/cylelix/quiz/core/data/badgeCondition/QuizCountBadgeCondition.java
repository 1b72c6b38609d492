/*
 * Badge condition met when the current user's learner has finished at least a set number of
 * quizzes. The threshold is set only from the archive and also names the star images, so each
 * threshold in use needs a matching pair of badge_star images. These badges have no group form, so
 * the aggregate methods return null.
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

public class QuizCountBadgeCondition extends BadgeCondition {

    public static final String QUIZ_COUNT_KEY = "QuizCount";

    /**
     * Stays 0 until configureObjectFromArchive sets it.
     */
    private int quizCount;

    /**
     * Ignores the passed quiz and checks the user's total; with quizCount 10, a count of 10 or
     * more meets it.
     */
    @Override
    public boolean conditionMet(QuizManager quizManager) {
        return User.currentUser().getLearner().getQuizCount() >= quizCount;
    }

    @Override
    public void configureObjectFromArchive(JSONObject object) throws JSONException {
        quizCount = object.getInt(QUIZ_COUNT_KEY);
    }

    @Override
    public JSONObject archiveObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(QUIZ_COUNT_KEY, quizCount);
        return object;
    }

    @Override
    public Drawable badgeWonDrawable(Context context) {
        // quizCount 10 gives "badges/badge_star_10_big.png".
        String name = "badges" + File.separator + "badge_star_"+quizCount+"_big.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
    }

    @Override
    public Drawable listIconImage(Context context) {
        String name = "badges" + File.separator + "badge_star_"+quizCount+"_small.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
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
    public String name() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.quizCount.name");
    }

    /**
     * The threshold fills QUIZ_COUNT in the localized description.
     */
    @Override
    public String badgeDescription() {
        HashMap<String, String> placeholders = new HashMap<>();
        placeholders.put("QUIZ_COUNT", String.valueOf(quizCount));
        return LocalizationManager.sharedInstance().localizedStringWithPlaceholders("BadgeCondition.quizCount.description", placeholders);
    }

    @Override
    public String aggregateName() {
        return null;
    }

    @Override
    public String aggregateBadgeDescription() {
        return null;
    }
}
