/*
 * Plays a received duel from the server's duel JSON, which configureWithDuelData reads once into
 * the host fields that the other methods share. drawQuestion works through the host's question ids
 * with hostQuestionIndex before using the base draw. Each clock tick moves replayedStepsCount
 * through the host steps that are due and reports each one to the duel listener. endQuiz fixes
 * duelResult once, before super.endQuiz, so bonusPoints and sessionAttributes read the final
 * result. The parcel round trip keeps only the raw duel JSON and the result, and rebuilds the host
 * fields from that JSON.
 */
package com.cylelix.quiz.core.data.quizManager;

import android.database.Cursor;
import android.os.Parcel;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizDuelResult;
import com.cylelix.quiz.core.utils.ArchivableMap;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz that answers a received duel. The host's questions come first, in the host's order, and
 * the host's answers are replayed at the times the host gave them, for the opponent rocket. The
 * duel is decided when the quiz ends (see computeDuelResult) and its bonus joins the score.
 */
public class QuizManagerDuel extends QuizManager
{
    /**
     * Keys of the server duel JSON and of the duelData map that sessionAttributes builds; HOST_KEY
     * and OPPONENT_KEY are used for both.
     */
    private static final String ID_KEY = "id";
    private static final String DATA_KEY = "data";
    private static final String DUEL_DATA_KEY = "duelData";
    private static final String HOST_KEY = "host";
    private static final String OPPONENT_KEY = "opponent";
    private static final String RESULT_KEY = "result";

    /**
     * Kept whole so that writeToParcel can write it out again and sessionAttributes can read the
     * duel id.
     */
    private JSONObject duelData;
    private JSONObject opponentData;
    private JSONObject hostData;
    /**
     * Host answers in answer order, each with a timestamp and a right-answered flag; both the
     * replay and computeDuelResult read them.
     */
    private JSONArray hostSteps;
    private JSONArray hostQuestionsIDs;
    /**
     * Next position in hostQuestionsIDs; it only grows, so each host id is tried once.
     */
    private int hostQuestionIndex;
    /**
     * Number of host steps already reported, which is also the index of the next step to report.
     */
    private int replayedStepsCount;
    private QuizManagerDuelListener duelListener;
    /**
     * Stays Unknown until endQuiz computes the result.
     */
    private QuizDuelResult duelResult = QuizDuelResult.Unknown;

    /**
     * duelData is the duel as the server lists it: {id, opponent, data: {duelData: {host}}}.
     */
    public QuizManagerDuel(JSONObject duelData, QuestionCategory questionCategory, int questionsCount, long duration, QuizManagerDuelListener listener)
    {
        super(questionCategory, questionsCount, duration, listener);
        // Kept under its duel type so the opponent callbacks can be made; super only sees it as a
        // QuizManagerListener.
        this.duelListener = listener;
        configureWithDuelData(duelData);
    }

    private void configureWithDuelData(JSONObject duelData)
    {
        this.duelData = duelData;
        // The opt getters return null for a missing key, so any missing level leaves hostData,
        // hostSteps and hostQuestionsIDs null: there is then no replay, only base draws, and the
        // result is Unknown.
        opponentData = duelData.optJSONObject(OPPONENT_KEY);

        JSONObject data = duelData.optJSONObject(DATA_KEY);
        JSONObject hostDuelData = data != null ? data.optJSONObject(DUEL_DATA_KEY) : null;
        hostData = hostDuelData != null ? hostDuelData.optJSONObject(HOST_KEY) : null;
        if (hostData != null)
        {
            hostSteps = hostData.optJSONArray(Session.CHALLENGE_STEPS_KEY);
            hostQuestionsIDs = hostData.optJSONArray(Session.CHALLENGE_QUESTIONS_IDS_KEY);
        }
    }

    @Override
    protected Question drawQuestion()
    {
        // Host questions missing from this category (another category was taken) are skipped.
        while (hostQuestionsIDs != null && hostQuestionIndex < hostQuestionsIDs.length())
        {
            // The index is advanced inside the query arguments, so an id that matches nothing in
            // this category is not tried again on the next draw.
            Cursor cursor = QuizDatabaseManager.sharedInstance().getDataBase().query(Question.getTableName(), null, "uid = ? AND " + questionCategory.questionsCondition(),
                    new String[]{hostQuestionsIDs.optString(hostQuestionIndex++, "")}, null, null, null);
            Question question = cursor.moveToFirst() ? Question.helper().buildObject(cursor) : null;
            // The cursor is closed before the question is returned.
            cursor.close();
            if (question != null)
            {
                return question;
            }
        }
        // Reached once the host ids are used up or absent; for example, five host ids of which two
        // are missing here give three host questions, then base draws.
        return super.drawQuestion();
    }

    @Override
    protected void quizClockDidTick(long elapsedTime)
    {
        // Reports every step whose timestamp is at or below elapsedTime, so steps that fall due
        // between two ticks all arrive in one tick. With steps at 1200 and 4000 and a tick at
        // 3000, only the first is reported; the second waits for a tick at 4000 or later.
        while (hostSteps != null && replayedStepsCount < hostSteps.length())
        {
            JSONObject step = hostSteps.optJSONObject(replayedStepsCount);
            if (step != null && step.optLong(Session.CHALLENGE_TIMESTAMP_KEY) > elapsedTime)
            {
                break;
            }
            // A null step is counted and skipped rather than blocking the steps after it.
            replayedStepsCount++;
            if (step != null && duelListener != null)
            {
                if (step.optBoolean(Session.CHALLENGE_RIGHT_ANSWERED_KEY))
                {
                    duelListener.quizManagerOpponentDidChooseCorrectAnswer(this);
                }
                else
                {
                    duelListener.quizManagerOpponentDidChooseWrongAnswer(this);
                }
            }
        }
    }

    @Override
    public void endQuiz()
    {
        // Only the first endQuiz stops the clock and computes the result; later calls go straight
        // to super.
        if (!isQuizEnded())
        {
            stopClock();
            duelResult = computeDuelResult();
        }
        super.endQuiz();
    }

    /**
     * Both rockets follow the same rule (up on a right answer, down on a wrong one, between 0 and
     * questionsCount). A rocket at the top beats one that is not; two at the top are ranked by the
     * time they got there; otherwise the higher one wins, and the same height is a draw. Without
     * host steps the duel cannot be told.
     */
    private QuizDuelResult computeDuelResult()
    {
        if (hostSteps == null)
        {
            return QuizDuelResult.Unknown;
        }

        // Replays the host rocket. With questionsCount 3 and steps right, right, wrong, right,
        // right (the last at 9000), the height goes 1, 2, 1, 2, 3, so hostTopTime is 9000.
        int hostStep = 0;
        long hostTopTime = -1;
        for (int i = 0; i < hostSteps.length(); i++)
        {
            JSONObject step = hostSteps.optJSONObject(i);
            if (step == null)
            {
                continue;
            }
            if (step.optBoolean(Session.CHALLENGE_RIGHT_ANSWERED_KEY))
            {
                if (hostStep < questionsCount)
                {
                    hostStep++;
                }
                // Only the first arrival at the top is recorded; a later wrong answer lowers
                // hostStep but keeps hostTopTime, so the host still counts as at the top.
                if (hostStep >= questionsCount && hostTopTime < 0)
                {
                    hostTopTime = step.optLong(Session.CHALLENGE_TIMESTAMP_KEY);
                }
            }
            else if (hostStep > 0)
            {
                hostStep--;
            }
        }

        boolean userAtTop = isQuizCompleted();
        boolean hostAtTop = hostTopTime >= 0;
        long comparison;
        if (userAtTop && hostAtTop)
        {
            // Positive when the host reached the top later than the user's total duration: host
            // 9000 and user 8000 gives 1000, a Win.
            comparison = hostTopTime - getTotalQuizDuration();
        }
        else if (userAtTop || hostAtTop)
        {
            comparison = userAtTop ? 1 : -1;
        }
        else
        {
            // Heights are compared: user 2 against host 1 gives 1, a Win; equal heights give 0, a
            // Draw.
            comparison = getCurrentStep() - hostStep;
        }

        if (comparison > 0)
        {
            return QuizDuelResult.Win;
        }
        else if (comparison < 0)
        {
            return QuizDuelResult.Lose;
        }
        return QuizDuelResult.Draw;
    }

    /**
     * The bonus that QuizDuelResultBonusFragment shows for the result.
     */
    @Override
    protected int bonusPoints()
    {
        String bonusKey;
        switch (duelResult)
        {
            case Win:
                bonusKey = ConfigurationManager.CONFIGURATION_DUEL_WIN_BONUS_POINTS_KEY;
                break;
            case Lose:
                bonusKey = ConfigurationManager.CONFIGURATION_DUEL_LOSS_BONUS_POINTS_KEY;
                break;
            case Draw:
                bonusKey = ConfigurationManager.CONFIGURATION_DUEL_DRAW_BONUS_POINTS_KEY;
                break;
            default:
                return 0;
        }
        // Unknown returns 0 without reading the configuration. The cast expects the configured
        // value to be an Integer.
        return (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey(bonusKey);
    }

    /**
     * The session answers the duel (hostSessionId is the duel id) and carries both quizzes and the
     * result as seen by this user.
     */
    @Override
    protected Map<String, Object> sessionAttributes(Learner learner)
    {
        Map<String, Object> attributes = super.sessionAttributes(learner);
        // An empty string is stored when the duel has no id.
        attributes.put(Session.HOST_SESSION_ID_KEY, duelData.optString(ID_KEY, ""));

        ArchivableMap<Object> sessionDuelData = new ArchivableMap<>();
        if (hostData != null)
        {
            // The host quiz is left out when the duel carries none; opponent is this user's own
            // challenge data, and result is the lowercase enum name, for example "win".
            sessionDuelData.put(HOST_KEY, JSONUtils.jsonObjectToMap(hostData));
        }
        sessionDuelData.put(OPPONENT_KEY, challengeData());
        sessionDuelData.put(RESULT_KEY, duelResult.name().toLowerCase());
        attributes.put(Session.DUEL_DATA_KEY, sessionDuelData);
        return attributes;
    }

    public QuizDuelResult getDuelResult()
    {
        return duelResult;
    }

    public JSONObject getOpponentData()
    {
        return opponentData;
    }

    //region Parcelable
    protected QuizManagerDuel(Parcel in)
    {
        super(in);
        try
        {
            // The read order must match writeToParcel: super's fields, then the duel JSON string,
            // then the result ordinal. A malformed string leaves an empty object, so all host
            // fields become null.
            configureWithDuelData(new JSONObject(in.readString()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            configureWithDuelData(new JSONObject());
        }
        // Relies on the enum order being the same at write time and at read time.
        duelResult = QuizDuelResult.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(duelData.toString());
        dest.writeInt(duelResult.ordinal());
    }

    public static final Creator<QuizManagerDuel> CREATOR = new Creator<QuizManagerDuel>()
    {
        @Override
        public QuizManagerDuel createFromParcel(Parcel in)
        {
            return new QuizManagerDuel(in);
        }

        @Override
        public QuizManagerDuel[] newArray(int size)
        {
            return new QuizManagerDuel[size];
        }
    };
    //endregion
}
