/*
 * Describes a badge for finishing a quiz of one question category within a time limit and with
 * every answer right. The factory copies the limit plus the category's tag and uid. The uid is
 * what conditionMet compares against the finished quiz and what the name lookup queries, while the
 * tag only builds image file names. All three values round-trip through JSON, and the description
 * pulls the category name from the database and shows the limit divided by 1000.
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

public class TimeBadgeCondition extends BadgeCondition {

    public static final String TIME_INTERVAL_KEY = "timeInterval";
    public static final String TIME_BADGE_QUESTION_CATEGORY_TAG_KEY = "questionCategoryTag";
    public static final String TIME_BADGE_QUESTION_CATEGORY_UID_KEY = "questionCategoryUID";

    private long timeInterval;
    private String questionCategoryTag;
    private String questionCategoryUID;

    /**
     * Reads getTag and getUid once at creation, so the condition keeps those values even if the
     * category object is changed later.
     */
    public static TimeBadgeCondition timeCondition(long timeInterval, QuestionCategory questionCategory){
        TimeBadgeCondition condition = new TimeBadgeCondition();
        condition.timeInterval = timeInterval;
        condition.questionCategoryTag = questionCategory.getTag();
        condition.questionCategoryUID = questionCategory.getUid();
        return condition;
    }

    @Override
    public boolean conditionMet(QuizManager quizManager){
        // All three tests must hold: the same category uid, a total duration no greater than
        // timeInterval, and a right-answer count equal to the question count. Example: with a
        // limit of 60000, a 10-question quiz done in 59000 with 9 right fails on the last test.
        return quizManager.getQuestionCategory().getUid().equals(this.questionCategoryUID) && quizManager.getTotalQuizDuration() <= this.timeInterval && quizManager.getQuestionsCount() == quizManager.getRightAnswersCount();
    }

    @Override
    public JSONObject archiveObject() throws JSONException {
        JSONObject object = new JSONObject();

        object.put(TIME_INTERVAL_KEY, this.timeInterval);
        object.put(TIME_BADGE_QUESTION_CATEGORY_TAG_KEY, this.questionCategoryTag);
        object.put(TIME_BADGE_QUESTION_CATEGORY_UID_KEY, this.questionCategoryUID);

        return object;
    }

    @Override
    public void configureObjectFromArchive(JSONObject archive) throws JSONException {
        // getLong and getString throw JSONException when a key is absent, so an archive lacking
        // any of the three keys is rejected rather than half-applied.
        this.timeInterval = archive.getLong(TIME_INTERVAL_KEY);
        this.questionCategoryTag = archive.getString(TIME_BADGE_QUESTION_CATEGORY_TAG_KEY);
        this.questionCategoryUID = archive.getString(TIME_BADGE_QUESTION_CATEGORY_UID_KEY);
    }

    @Override
    public Drawable badgeWonDrawable(Context context) {
        // The category tag, not the uid, is what picks the image, so categories sharing a tag
        // share badge artwork.
        String imageName = "badges" + File.separator + "badge_timer_" + this.questionCategoryTag + "_big.png";
        return AssetsManager.sharedInstance().drawableForFile(imageName);
    }

    @Override
    public Drawable listIconImage(Context context) {
        String imageName = "badges"+ File.separator + "badge_timer_" + this.questionCategoryTag + "_small.png";
        return AssetsManager.sharedInstance().drawableForFile(imageName);
    }

    @Override
    public Drawable aggregateListIconImage(Context context) {
        String imageName = "badges" + File.separator + "badge_timer_aggregate_small.png";
        return AssetsManager.sharedInstance().drawableForFile(imageName);
    }

    @Override
    public Drawable aggregateBadgeWonImage(Context context) {
        String imageName = "badges" + File.separator + "badge_timer_aggregate_big.png";
        return AssetsManager.sharedInstance().drawableForFile(imageName);
    }

    @Override
    public String name() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.categoryTimeCondition.name");
    }

    @Override
    public String badgeDescription() {
        String questionCategoryName = this.questionCategoryName();
        String badgeName = "";
        // An empty category name leaves BADGE_NAME empty. Otherwise it becomes the name in single
        // quotes followed by a space, for example 'History' and a space.
        if (questionCategoryName.length() > 0) {
            badgeName = "'" + questionCategoryName + "' ";
        }
        HashMap<String , String> placeholders = new HashMap<String , String>();
        placeholders.put("BADGE_NAME", badgeName);
        // Integer division drops the remainder, so a timeInterval of 90500 is shown as 90.
        placeholders.put("TIME_THRESHOLD", String.valueOf(timeInterval / 1000));
        return LocalizationManager.sharedInstance().localizedStringWithPlaceholders("BadgeCondition.categoryTimeCondition.description", placeholders);
    }

    @Override
    public String aggregateName() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.timeAggregate.name");
    }

    @Override
    public String aggregateBadgeDescription() {
        return LocalizationManager.sharedInstance().localizedString("BadgeCondition.timeAggregate.description");
    }

    private String questionCategoryName(){
        // escape single quotes so the uid stays inside the SQL string literal
        String escapedUID = questionCategoryUID == null ? null : questionCategoryUID.replace("'", "''");
        // The category is looked up by uid every time a description is built, and the name of the
        // returned object is what badgeDescription displays.
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject("uid = '" + escapedUID + "'");
        return questionCategory.getName();
    }
}
