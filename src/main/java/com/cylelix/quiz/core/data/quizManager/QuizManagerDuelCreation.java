package com.cylelix.quiz.core.data.quizManager;

import android.os.Parcel;

import com.cylelix.quiz.core.data.model.Learner;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.utils.ArchivableMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz that starts a duel against a chosen opponent. Its Session names the opponent and carries
 * the quiz for the opponent to replay (duelData.host); uploading it creates the duel. The session
 * stays out of the upload until the message screen has added the message.
 */
public class QuizManagerDuelCreation extends QuizManager
{
    private static final String HOST_KEY = "host";
    private static final String LEARNER_ID_KEY = "learnerId";

    private JSONObject opponentData;

    public QuizManagerDuelCreation(QuestionCategory questionCategory, int questionsCount, long duration, JSONObject opponentData, QuizManagerListener listener)
    {
        super(questionCategory, questionsCount, duration, listener);
        this.opponentData = opponentData;
    }

    @Override
    protected Map<String, Object> sessionAttributes(Learner learner)
    {
        Map<String, Object> attributes = super.sessionAttributes(learner);
        attributes.put(Session.OPPONENT_ID_KEY, opponentData.optString(LEARNER_ID_KEY, ""));

        ArchivableMap<Object> duelData = new ArchivableMap<>();
        duelData.put(HOST_KEY, challengeData());
        attributes.put(Session.DUEL_DATA_KEY, duelData);

        // MessageFragment sets the message and then makes the session uploadable.
        attributes.put(Session.CAN_BE_UPLOADED_KEY, false);
        return attributes;
    }

    public JSONObject getOpponentData()
    {
        return opponentData;
    }

    //region Parcelable
    protected QuizManagerDuelCreation(Parcel in)
    {
        super(in);
        try
        {
            opponentData = new JSONObject(in.readString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            opponentData = new JSONObject();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(opponentData.toString());
    }

    public static final Creator<QuizManagerDuelCreation> CREATOR = new Creator<QuizManagerDuelCreation>()
    {
        @Override
        public QuizManagerDuelCreation createFromParcel(Parcel in)
        {
            return new QuizManagerDuelCreation(in);
        }

        @Override
        public QuizManagerDuelCreation[] newArray(int size)
        {
            return new QuizManagerDuelCreation[size];
        }
    };
    //endregion
}
