/*
 * Manages a quiz category and its questions in the database. It picks the next question by
 * position, or a random one that favours the least presented and not yet right-answered questions,
 * and it updates category statistics after a quiz. updateQuestionsWithData rebuilds the question
 * set from a JSON array: it reuses rows by uid, creates missing ones and deletes the rest.
 * configureWithServerData and appData exchange score, quiz count and per-question progress as
 * JSON, after which rebuildMissingStatsData recomputes completion, answered count and progress
 * from the stored questions. Deleting a category first deletes each of its questions, and each
 * question deletes its own answers.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition;
import com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionCategory extends AbstractQuestionCategory
{
    /**
     * Number of presentedCount levels the random draw tries, starting from the category minimum.
     */
    private static final int MAX_TRY = 20;
    /**
     * JSON key that holds the per-question array in both appData and server data.
     */
    private static final String QUESTIONS_APPDATA_KEY = "questions";

    public static final String CATEGORIES_FOLDER = "categories";

    public QuestionCategory()
    {
        super();
    }

    public QuestionCategory(Cursor c)
    {
        super(c);
    }

    public QuestionCategory(ContentValues contentValues)
    {
        super(contentValues);
    }

    public QuestionCategory(Map<String, Object> map)
    {
        super(map);
    }


    /**
     * Returns the question with the smallest position greater than the current one; a null
     * question uses -1 as the bound, since positions start at 0.
     */
    public Question questionAfter(Question currentQuestion)
    {
        int currentQuestionPosition = -1;
        if(currentQuestion != null)
        {
            currentQuestionPosition = currentQuestion.getPosition();
        }

        // A limit of 1 with ordering by position returns the single next question; a current
        // question at position 3 yields the first question with position 4 or more.
        Cursor cursor = QuizDatabaseManager.sharedInstance().getDataBase().query(Question.getTableName(),
                null,
                "QuestionCategory_questionCategory_ID = " + this.getId() + " AND position > " + currentQuestionPosition,
                null,
                null,
                null,
                Question.positionOrderByClause(),
                Integer.toString(1));

        cursor.moveToFirst();
        Question question = Question.helper().buildObject(cursor);
        cursor.close();
        return question;
    }

    public Question randomQuestion(List<Question> drawnQuestions)
    {
        // The first attempt excludes the drawn questions. If it finds nothing, the fallback
        // ignores the drawn list and takes any question at the minimum count, so a question can
        // repeat once all have been drawn.
        int minPresCount = this.currentMinimumPresentationCount();
        Question question = this.randomQuestion(drawnQuestions, minPresCount);
        if(question == null)
        {
            String condition = "QuestionCategory_questionCategory_ID = " + this.getId() + " AND presentedCount = " + minPresCount;
            question = this.randomQuestionWithCondition(condition);
        }

        return question;
    }

    /**
     * Returns null when no undrawn question exists at any of the MAX_TRY counts tried.
     */
    private Question randomQuestion(List<Question> drawnQuestions, int minPresCount)
    {
        String notDrawnCondition = "";

        List<String> questionIDs = new ArrayList<>();
        for (Question question : drawnQuestions)
        {
            questionIDs.add(question.getUid());
        }
        if (questionIDs.size() > 0)
        {
            // For drawn uids a and b the prefix is NOT uid IN ('a', 'b') AND; with none drawn it
            // stays empty.
            notDrawnCondition = "NOT uid IN ('";
            notDrawnCondition += TextUtils.join("', '", questionIDs);
            notDrawnCondition += "') AND ";
        }

        String condition = notDrawnCondition + "QuestionCategory_questionCategory_ID = '" + this.getId() + "' AND ";

        Question question = null;
        int presentedcount = minPresCount;

        // Raises presentedCount by one on each try; with a minimum of 2 it tests 2, 3 and so on up
        // to 21, and stops at the first match.
        for(int i = 0 ; question == null && i < MAX_TRY ; ++i)
        {
            String presentedCountCondition = "presentedCount = " + presentedcount;
            question = randomQuestionWithCondition(condition + presentedCountCondition);
            presentedcount++;
        }

        return question;
    }

    private Question randomQuestionWithCondition(String condition)
    {
        Question question = null;

        // Reads at most 10 matching rows into ContentValues so the cursor can be closed before one
        // is chosen.
        Cursor cursor = QuizDatabaseManager.sharedInstance().getDataBase().query(Question.getTableName(),
                null,
                condition,
                null,
                null,
                null,
                Question.rightAnsweredPresentedCountOrderByClause(),
                Integer.toString(10));

        List<ContentValues> questions = new ArrayList<>();
        while (cursor.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            questions.add(contentValues);
        }
        cursor.close();

        if(questions.size() != 0)
        {
            // Shuffling before the stable Collections.sort keeps rows with equal keys in random
            // order, so the first element is a random pick among the best-ranked rows.
            Collections.shuffle(questions);

            Collections.sort(questions, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues contentValues, ContentValues contentValues2) {
                    // A lower presentedCount ranks first; at equal counts, a row with
                    // rightAnswered false ranks before one with true.
                    if (contentValues.getAsInteger("presentedCount") > contentValues2.getAsInteger("presentedCount")) {
                        return 1;
                    } else if (contentValues.getAsInteger("presentedCount") < contentValues2.getAsInteger("presentedCount")) {
                        return -1;
                    }
                    // Same presented count
                    else if (contentValues.getAsBoolean("rightAnswered") && !contentValues2.getAsBoolean("rightAnswered")) {
                        return 1;
                    }
                    else if (!contentValues.getAsBoolean("rightAnswered") && contentValues2.getAsBoolean("rightAnswered")) {
                        return -1;
                    }
                    return 0;
                }
            });

            // The ContentValues include _id, so the built question keeps its database id.
            question = new Question(questions.get(0));
        }

        return question;
    }

    private int currentMinimumPresentationCount()
    {
        // Query with a bound parameter that returns the smallest presentedCount among this
        // category's questions.
        Cursor minPresentationCountCursor = QuizDatabaseManager.sharedInstance().getDataBase().rawQuery("SELECT MIN(presentedCount) FROM " + Question.getTableName() + " WHERE QuestionCategory_questionCategory_ID = ?", new String[]{Long.toString(this.getId())});
        minPresentationCountCursor.moveToFirst();
        int minPresCount = minPresentationCountCursor.getInt(0);
        minPresentationCountCursor.close();

        return minPresCount;
    }

    public void updateStatisticsWithScore(int userScore)
    {
        // quizCount grows by one and the score accumulates across quizzes.
        this.setQuizCount(this.getQuizCount() + 1);
        this.setScore(this.getScore() + userScore);

        Cursor cursor = Question.helper().allObjectsCursorWithCondition(this.nonRightAnsweredQuestionsCondition());
        int nonRightAnsweredQuestionsCount = cursor.getCount();
        cursor.close();

        // Progress is the share of questions answered right: 10 questions with 4 not yet right
        // gives 1 - 0.4 = 0.6. The division is done in float, so zero questions gives NaN rather
        // than an exception.
        this.setProgress(1.0 - (float) nonRightAnsweredQuestionsCount / this.getQuestionsCount());

        // Persists all the updated fields in one save.
        QuestionCategory.helper().saveObject(this);
    }


    /**
     * WHERE fragments for this category's questions, used with the question helper's queries.
     */
    public String nonPresentedQuestionsCondition()
    {
        return "QuestionCategory_questionCategory_ID = " + this.getId() + " AND presentedCount = 0";
    }

    public String questionsCondition()
    {
        return "QuestionCategory_questionCategory_ID = " + this.getId();
    }

    public String nonRightAnsweredQuestionsCondition()
    {
        return "QuestionCategory_questionCategory_ID = " + this.getId() + " AND rightAnswered = 0";
    }

    public static String nonCompletedCategoriesCondition()
    {
        return "completed = 0";
    }

    public void configureWithServerData(JSONObject serverData)
    {
        // Missing keys reset the score and quiz count to 0.
        this.setScore(serverData.optInt("score", 0));
        this.setQuizCount(serverData.optInt("quiz_count", 0));

        // Question data is applied and saved before the stats rebuild, because the rebuild counts
        // rightAnswered from the stored rows.
        this.configureQuestions(serverData.optJSONArray(QUESTIONS_APPDATA_KEY));

        // Changes only the category's fields; the caller must save the category.
        this.rebuildMissingStatsData();
    }

    private void rebuildMissingStatsData()
    {
        // Counts the questions not yet answered right, with the category id bound as a parameter.
        Cursor nonRightAnsweredQuestionsCursor = QuizDatabaseManager.sharedInstance().getDataBase().rawQuery("SELECT COUNT(*) FROM " + Question.getTableName() + " WHERE QuestionCategory_questionCategory_ID = ? AND rightAnswered = 0", new String[]{Long.toString(this.getId())});
        nonRightAnsweredQuestionsCursor.moveToFirst();
        int nonRightAnsweredQuestions = nonRightAnsweredQuestionsCursor.getInt(0);
        nonRightAnsweredQuestionsCursor.close();

        // completed is only ever set to true here; a later nonzero count does not clear it.
        if (nonRightAnsweredQuestions == 0)
        {
            this.setCompleted(true);
        }
        // With 10 questions and 3 not yet right, answeredQuestions becomes 7 and progress 0.7.
        this.setAnsweredQuestions(this.getQuestionsCount() - nonRightAnsweredQuestions);
        this.setProgress(1.0 - (float) nonRightAnsweredQuestions / this.getQuestionsCount());
    }

    private void configureQuestions(JSONArray questionsData)
    {
        // A null array leaves all questions unchanged.
        if(questionsData != null)
        {
            List<Question> questions = new ArrayList<>();
            for(int i=0 ; i<questionsData.length() ; ++i)
            {
                JSONObject questionData = questionsData.optJSONObject(i);

                String uid = questionData.optString("id", "");
                // Entries without an id are skipped, and so are ids that match no stored question.
                if(!uid.equals(""))
                {
                    // The uid is quoted with sqlEscapeString before it goes into the condition.
                    Question question = Question.helper().buildObject("uid = " + DatabaseUtils.sqlEscapeString(uid));
                    if(question != null)
                    {
                        question.configureWithServerData(questionData);
                        questions.add(question);
                    }
                }
            }

            // Saves all the updated questions together after the loop.
            Question.helper().saveObjects(questions);
        }
    }

    public JSONObject appData()
    {
        JSONObject appData = new JSONObject();

        // On a JSON error the trace is printed and the object is returned with whatever was put
        // before the failure.
        try {
            appData.put("id", this.getUid());
            appData.put("score", this.getScore());
            appData.put("quiz_count", this.getQuizCount());

            // Questions data
            JSONArray questionsData = new JSONArray();
            // Each question adds its own id, right-answered flag and presented count.
            List<Question> questions = Question.helper().buildObjects(questionsCondition());
            for(Question question : questions)
            {
                questionsData.put(question.appData());
            }
            appData.put(QUESTIONS_APPDATA_KEY, questionsData);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return appData;
    }

    public static QuestionCategory defaultCategory()
    {
        // Returns the category built from the first row of the all-categories cursor.
        Cursor allCategories = QuestionCategory.helper().allObjectsCursor();
        QuestionCategory category = QuestionCategory.helper().buildObject(allCategories);
        allCategories.close();
        return category;
    }

    @Override
    protected void didConfigureWithMap(Map<String, Object> map)
    {
        super.didConfigureWithMap(map);

        // Tag history gives the image name picto_category_history; every configured category is
        // unlocked.
        this.setImage("picto_category_" + this.getTag());
        this.setUnlocked(true);
    }

    @Override
    public void delete()
    {
        // Each question is deleted individually, so its answers go too, before the category row is
        // removed.
        List<Question> questions = Question.helper().buildObjects(this.questionsCondition());
        for(Question question : questions)
        {
            question.delete();
        }

        super.delete();
    }

    public void updateQuestionsWithData(JSONArray questionsData)
    {
        // Creating questions from data
        int questionsCount = 0;
        // Existing questions are indexed by uid so that JSON entries reuse their rows.
        List<Question> questions = Question.helper().buildObjects(this.questionsCondition());
        Map<String, Question> questionsMap = new HashMap<>();
        for(Question question : questions)
        {
            questionsMap.put(question.getUid(), question);
        }

        for(int i=0 ; i < questionsData.length() ; ++i)
        {
            JSONObject questionJsonObject = questionsData.optJSONObject(i);

            String uid = questionJsonObject.optString("id");

            Question question = questionsMap.get(uid);

            // A new question is saved first so it has a database id before configureWithMap
            // creates answers that point to it.
            if(question == null)
            {
                question = new Question();
                question.save();
            }
            else
            {
                // Removing each matched uid leaves in the map only the questions absent from the
                // new data, and these are deleted after the loop.
                questionsMap.remove(uid);
            }

            question.configureWithMap(JSONUtils.jsonObjectToMap(questionJsonObject));
            // Position follows the JSON array order, starting at 0.
            question.setPosition(questionsCount);
            question.setQuestionCategory(this);
            questionsCount++;

            question.save();
        }

        Question.helper().deleteObjects(questionsMap.values());

        // The count equals the number of JSON entries processed; rebuildMissingStatsData then uses
        // it for the answered count and progress.
        this.setQuestionsCount(questionsCount);
        this.rebuildMissingStatsData();
    }

    public void generateBadges()
    {
        Badge speedBadge = new Badge();

        // Speed badge
        speedBadge.setTraining(this.getTraining());
        speedBadge.setType(BadgeType.BadgeTypeTime.getValue());
        // The speed threshold comes from the quiz configuration key badges.speedThreshold, cast to
        // int.
        speedBadge.setCondition(TimeBadgeCondition.timeCondition((int) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("badges.speedThreshold"), this));
        // Badge uids combine the condition class name with the category position and uid; position
        // 2 and uid c1 give TimeBadgeCondition-2-c1.
        speedBadge.setUid(TimeBadgeCondition.class.getSimpleName() + "-" + this.getPosition() + "-" + this.getUid());
        speedBadge.setScoreBonus(50);
        speedBadge.save();

        Badge flawlessBadge = new Badge();

        // Flawless badge
        flawlessBadge.setTraining(this.getTraining());
        flawlessBadge.setType(BadgeType.BadgeTypeFlawless.getValue());
        flawlessBadge.setCondition(FlawlessBadgeCondition.flawlessBadgeCondition(this));
        flawlessBadge.setUid(FlawlessBadgeCondition.class.getSimpleName() + "-" + this.getPosition() + "-" + this.getUid());
        // The flawless badge gives a bonus of 20, against 50 for the speed badge.
        flawlessBadge.setScoreBonus(20);

        flawlessBadge.save();
    }
}
