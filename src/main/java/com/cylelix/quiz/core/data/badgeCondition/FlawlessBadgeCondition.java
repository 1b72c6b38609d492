/*
 * Badge condition for finishing a quiz in one question category with every question answered
 * right. It stores the category's tag, used to build image paths under "badges", and its UID, used
 * to match the quiz and to look up the category name. Texts come from LocalizationManager keys,
 * with the category name placed into the description.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FlawlessBadgeCondition extends BadgeCondition {

    public static final String FLAWLESS_BADGE_QUESTION_CATEGORY_TAG_KEY = "QuestionCategoryTag";
    public static final String FLAWLESS_BADGE_QUESTION_CATEGORY_UID_KEY = "QuestionCategoryUID";

    private String questionCategoryTag;
    private String questionCategoryUID;

    /**
     * Copies only the category's tag and UID; the category object itself is not kept.
     */
    public static FlawlessBadgeCondition flawlessBadgeCondition(QuestionCategory category) {
        FlawlessBadgeCondition badgeCondition = new FlawlessBadgeCondition();
        badgeCondition.questionCategoryTag = category.getTag();
        badgeCondition.questionCategoryUID = category.getUid();
        return badgeCondition;
    }

    @Override
    public void configureObjectFromArchive(JSONObject object) throws JSONException {
        // getString throws JSONException if either key is missing.
        questionCategoryTag = object.getString(FLAWLESS_BADGE_QUESTION_CATEGORY_TAG_KEY);
        questionCategoryUID = object.getString(FLAWLESS_BADGE_QUESTION_CATEGORY_UID_KEY);
    }

    @Override
    public JSONObject archiveObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(FLAWLESS_BADGE_QUESTION_CATEGORY_TAG_KEY, questionCategoryTag);
        object.put(FLAWLESS_BADGE_QUESTION_CATEGORY_UID_KEY, questionCategoryUID);
        return object;
    }

    /**
     * All three must hold: the quiz's category UID matches, the question count equals the
     * right-answer count, and the right-answered and answered lists have the same size. With 10
     * questions and 9 right, the second test fails.
     */
    @Override
    public boolean conditionMet(QuizManager quizManager) {
        return quizManager.getQuestionCategory().getUid().equals(questionCategoryUID) &&
                quizManager.getQuestionsCount() == quizManager.getRightAnswersCount() &&
                quizManager.getRightAnsweredQuestions().size() == quizManager.getAnsweredQuestions().size();
    }

    @Override
    public Drawable badgeWonDrawable(Context context) {
        // Tag "history" gives "badges/badge_flawless_history_big.png", since File.separator is "/"
        // on Android.
        String name = "badges" + File.separator + "badge_flawless_"+questionCategoryTag+"_big.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
    }

    @Override
    public Drawable listIconImage(Context context) {
        String name = "badges" + File.separator + "badge_flawless_"+questionCategoryTag+"_small.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
    }

    @Override
    public Drawable aggregateListIconImage(Context context) {
        // Every category uses the same group images.
        String name = "badges" + File.separator + "badge_flawless_aggregate_small.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
    }

    @Override
    public Drawable aggregateBadgeWonImage(Context context) {
        String name = "badges" + File.separator + "badge_flawless_aggregate_big.png";
        return AssetsManager.sharedInstance().drawableForFile(name);
    }

    @Override
    public String name() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.categoryFlawlessCondition.name");
    }

    @Override
    public String badgeDescription() {
        // Wraps a non-empty name as "'History' " with a trailing space; an empty name stays empty,
        // so BADGE_NAME then adds nothing.
        String categoryName = questionCategoryName();
        if (categoryName.length() > 0)
            categoryName = "'" + categoryName + "' ";

        HashMap<String, String> placeholders = new HashMap<>();
        placeholders.put("BADGE_NAME", categoryName);

        return LocalizationManager.sharedInstance().localizedStringWithPlaceholders("BadgeCondition.categoryFlawlessCondition.description", placeholders);
    }

    @Override
    public String aggregateName() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.flawlessAggregate.name");
    }

    @Override
    public String aggregateBadgeDescription() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.flawlessAggregate.description");
    }

    /**
     * Looks the category up by the stored UID on every call and returns its name.
     */
    private String questionCategoryName() {
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject("uid = '"+questionCategoryUID+"'");
        return questionCategory.getName();
    }
}
