/*
 * Adds upload support on top of AbstractSession. serverUploadData packs scores, timing and
 * archived badge and question data into a JSON object. That object is nested under "data" beside
 * the app, activity and learner ids, and is marked as a duel when a host session or opponent is
 * set. Static helpers give the SQL condition for sessions ready to upload, and reset the
 * "uploading" and "canBeUploaded" flags on every row through QuizDatabaseManager's database.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

public class Session extends AbstractSession
{
    public final static String CHALLENGE_TYPE_DUEL = "duel";

    public static final String CHALLENGE_QUESTIONS_IDS_KEY = "questionsIDs";
    public static final String CHALLENGE_QUESTIONS_COUNT_KEY = "questionsCount";
    public static final String CHALLENGE_STEPS_KEY = "steps";
    public static final String CHALLENGE_QUESTION_CATEGORY_KEY = "questionCategoryID";
    public static final String CHALLENGE_DURATION_KEY = "quizDuration";
    public static final String CHALLENGE_QUIZ_CONFIGURATION_KEY = "quizConfiguration";
    public static final String CHALLENGE_TIMESTAMP_KEY = "timestamp";
    public static final String CHALLENGE_RIGHT_ANSWERED_KEY = "rightAnswered";

    // DB Access

    public Session(Cursor cursor)
    {
        super(cursor);
    }

    public Session(Map<String, Object> attributes)
    {
        super(attributes);
    }

    public static String uploadableSessionCondition()
    {
        // Selects rows not being uploaded and allowed to upload; after
        // resetSessionDataUploadableStatus runs, every row matches.
        return "uploading = 0 AND canBeUploaded = 1";
    }

    // Upload

    public JSONObject serverUploadData()
    {
        JSONObject uploadData = null;

        try
        {
            // A missing learner id is taken from the current user's learner. This changes the
            // in-memory session, but nothing is saved here.
            if (getLearnerId() == null || getLearnerId().length() == 0)
            {
                setLearnerId(User.currentUser().getLearner().getUid());
            }

            JSONObject res = new JSONObject();

            res.put("time", getTime());
            res.put("score", getScore());
            res.put("level", getLevel());
            res.put("created", getCreated());
            res.put("points", getPoints());
            res.put("progress", getProgress());

            ArchivableObject badges = getBadges();
            if (badges != null)
            {
                Object jsonBadges = JSONUtils.javaObjectToJSONObject(badges);
                // Badges and questions are stored as JSON strings, whereas duelData below is
                // stored as a JSON value.
                res.put("badges", jsonBadges.toString());
            }

            ArchivableObject questions = getQuestions();
            if (questions != null)
            {
                Object jsonQuestions = JSONUtils.javaObjectToJSONObject(questions);
                res.put("questions", jsonQuestions.toString());
            }

            // res is placed by reference, so the "type", "duelData" and "duelMessage" entries
            // added to it after this line still appear in the payload.
            uploadData = new JSONObject();

            uploadData.put("appId", QuizCoreApplication.applicationID());
            uploadData.put("data", res);
            uploadData.put("activityId", getActivityId());
            uploadData.put("learnerId", getLearnerId());

            // A host session id or an opponent id each set type "duel", so having both gives the
            // same result.
            if ( getHostSessionId() != null && getHostSessionId().length() > 0)
            {
                uploadData.put("hostSessionId", getHostSessionId());
                res.put("type", CHALLENGE_TYPE_DUEL);
            }

            if ( getOpponentId() != null && getOpponentId().length() > 0)
            {
                uploadData.put("opponentId", getOpponentId());
                res.put("type", CHALLENGE_TYPE_DUEL);
            }

            ArchivableObject duelData = getDuelData();

            if (duelData != null)
            {
                res.put("duelData", JSONUtils.javaObjectToJSONObject(duelData));
                res.put("duelMessage", getDuelMessage());
            }
        }
        catch (Exception e)
        {
            // Any exception discards the partial payload and returns null.
            e.printStackTrace();
            uploadData = null;
        }

        return uploadData;
    }


    public static void resetSessionDataUploadStatus()
    {
        ContentValues values = new ContentValues();
        values.put("uploading",false);

        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        // A null WHERE clause applies the update to every session row.
        db.update(Session.getTableName(), values, null, null);
    }

    public static void resetSessionDataUploadableStatus()
    {
        ContentValues values = new ContentValues();
        values.put("uploading",false);
        values.put("canBeUploaded",true);

        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        db.update(Session.getTableName(), values, null, null);
    }
}
