/*
 * Maps a learner record between three forms: a database cursor row, Android ContentValues and
 * plain key/value maps. It holds score, answer-streak, level, ranking, quiz-count and identifier
 * fields, plus the id of a linked User. Loading the class runs the static block, which records the
 * User class for the "Learner.user" relationship and registers a helper that builds Learner
 * objects from cursor rows. Cursor reads use the COL_ names, the ContentValues and Map
 * constructors and contentValues() use the _ATTRIBUTE names, and only updateWithMap uses the
 * snake-case _KEY names. The user link is kept as a numeric id, while lookup and storage of the
 * User object go through the SQLObject superclass.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractLearner extends SQLObject {

    // region Attributes and Relationships
    public static final String BEST_SCORE_KEY = "best_score";
    public static final String CURRENT_RIGHT_ANSWERS_SERIES_KEY = "current_right_answers_series";
    public static final String CURRENT_SCORE_KEY = "current_score";
    public static final String LAST_PUSH_REFRESH_TIMESTAMP_KEY = "lastPushRefreshTimestamp";
    public static final String LEVEL_KEY = "level";
    public static final String MAX_RIGHT_ANSWERS_SERIES_KEY = "max_right_answers_series";
    public static final String QUIZ_COUNT_KEY = "quiz_count";
    public static final String RANKING_KEY = "position";
    public static final String TOTAL_SCORE_KEY = "points";
    public static final String UID_KEY = "learnerId";
    public static final String WORST_SCORE_KEY = "worst_score";

    /**
     * Names used by the ContentValues and Map constructors and by contentValues(). Each one equals
     * its COL_ column name, so the ContentValues produced carry column names directly.
     */
    public static final String BEST_SCORE_ATTRIBUTE = "bestScore";
    public static final String CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE = "currentRightAnswersSeries";
    public static final String CURRENT_SCORE_ATTRIBUTE = "currentScore";
    public static final String LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE = "lastPushRefreshTimestamp";
    public static final String LEVEL_ATTRIBUTE = "level";
    public static final String MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE = "maxRightAnswersSeries";
    public static final String QUIZ_COUNT_ATTRIBUTE = "quizCount";
    public static final String RANKING_ATTRIBUTE = "ranking";
    public static final String TOTAL_SCORE_ATTRIBUTE = "totalScore";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String WORST_SCORE_ATTRIBUTE = "worstScore";

    /**
     * Relationship name passed to the superclass lookups and, prefixed with "Learner.", the
     * registry key under which the User class is recorded.
     */
    public static final String USER_RELATIONSHIP = "user";
    public static final String COL_BEST_SCORE_NAME = "bestScore";
    public static final String COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME = "currentRightAnswersSeries";
    public static final String COL_CURRENT_SCORE_NAME = "currentScore";
    public static final String COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME = "lastPushRefreshTimestamp";
    public static final String COL_LEVEL_NAME = "level";
    public static final String COL_MAX_RIGHT_ANSWERS_SERIES_NAME = "maxRightAnswersSeries";
    public static final String COL_QUIZ_COUNT_NAME = "quizCount";
    public static final String COL_RANKING_NAME = "ranking";
    public static final String COL_TOTAL_SCORE_NAME = "totalScore";
    public static final String COL_UID_NAME = "uid";
    public static final String COL_WORST_SCORE_NAME = "worstScore";
    /**
     * Foreign-key column for the linked User. It is also the key for userID in ContentValues and
     * in the Map constructor, because no _ATTRIBUTE name exists for it.
     */
    public static final String COL_USER_ID_NAME = "User_user_ID";

    static {
        // Class.forName on the class literal's own name loads that same class. A
        // ClassNotFoundException is only printed, and the helper below is registered either way.
        try {
            relationshipsClasses.put(Learner.class.getSimpleName()+"."+USER_RELATIONSHIP, Class.forName(User.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The helper is keyed by the concrete Learner subclass, not by this abstract class, and it
        // creates each row's object through Learner's cursor constructor.
        classesHelpers.put(Learner.class, new SQLObjectHelper<Learner>(getTableName())
        {
            @Override
            public Learner buildObject(Cursor c) {
                return new Learner(c);
            }
        });
    }

    /**
     * Table name handed to the helper when it is registered in the static block.
     */
    public static String getTableName() {
        return "Learner";
    }

    /**
     * Calling this static method first initializes AbstractLearner, so the static block has
     * already put the helper into classesHelpers. The cast is unchecked and relies on that
     * registration.
     */
    public static SQLObjectHelper<Learner> helper() {
        return ((SQLObjectHelper<Learner>) classesHelpers.get(Learner.class));
    }

    /**
     * Persisted fields stay at 0 or null until a constructor, updateWithMap or a setter fills
     * them.
     */
    private int bestScore;
    private int currentRightAnswersSeries;
    private int currentScore;
    private int lastPushRefreshTimestamp;
    private int level;
    private int maxRightAnswersSeries;
    private int quizCount;
    private int ranking;
    private int totalScore;
    private String uid;
    private int worstScore;
    /**
     * Id of the linked User row, or EMPTY_RELATIONSHIP_ID_VALUE after setUser(null). updateWithMap
     * never changes it.
     */
    private long userID;

    // endregion

    // region Constructors
    public AbstractLearner() {
        super();
    }

    /**
     * Reads the cursor's current row after the superclass has read its own columns. The row must
     * contain every COL_ column this class looks up.
     */
    public AbstractLearner(Cursor c) {
        super(c);
        bestScore = c.getInt(c.getColumnIndex(COL_BEST_SCORE_NAME));
        currentRightAnswersSeries = c.getInt(c.getColumnIndex(COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME));
        currentScore = c.getInt(c.getColumnIndex(COL_CURRENT_SCORE_NAME));
        lastPushRefreshTimestamp = c.getInt(c.getColumnIndex(COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME));
        level = c.getInt(c.getColumnIndex(COL_LEVEL_NAME));
        maxRightAnswersSeries = c.getInt(c.getColumnIndex(COL_MAX_RIGHT_ANSWERS_SERIES_NAME));
        quizCount = c.getInt(c.getColumnIndex(COL_QUIZ_COUNT_NAME));
        ranking = c.getInt(c.getColumnIndex(COL_RANKING_NAME));
        totalScore = c.getInt(c.getColumnIndex(COL_TOTAL_SCORE_NAME));
        uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        worstScore = c.getInt(c.getColumnIndex(COL_WORST_SCORE_NAME));
        userID = c.getLong(c.getColumnIndex(COL_USER_ID_NAME));
    }

    /**
     * Each numeric field is set only when its key is present, and otherwise keeps its default of
     * 0. uid is always overwritten, so it becomes null when its key is absent.
     */
    public AbstractLearner(ContentValues contentValues) {
        super(contentValues);
        Integer bestScoreValue = contentValues.getAsInteger(BEST_SCORE_ATTRIBUTE);
        if (bestScoreValue != null) {
            bestScore = bestScoreValue;
        }
        Integer currentRightAnswersSeriesValue = contentValues.getAsInteger(CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (currentRightAnswersSeriesValue != null) {
            currentRightAnswersSeries = currentRightAnswersSeriesValue;
        }
        Integer currentScoreValue = contentValues.getAsInteger(CURRENT_SCORE_ATTRIBUTE);
        if (currentScoreValue != null) {
            currentScore = currentScoreValue;
        }
        Integer lastPushRefreshTimestampValue = contentValues.getAsInteger(LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE);
        if (lastPushRefreshTimestampValue != null) {
            lastPushRefreshTimestamp = lastPushRefreshTimestampValue;
        }
        Integer levelValue = contentValues.getAsInteger(LEVEL_ATTRIBUTE);
        if (levelValue != null) {
            level = levelValue;
        }
        Integer maxRightAnswersSeriesValue = contentValues.getAsInteger(MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (maxRightAnswersSeriesValue != null) {
            maxRightAnswersSeries = maxRightAnswersSeriesValue;
        }
        Integer quizCountValue = contentValues.getAsInteger(QUIZ_COUNT_ATTRIBUTE);
        if (quizCountValue != null) {
            quizCount = quizCountValue;
        }
        Integer rankingValue = contentValues.getAsInteger(RANKING_ATTRIBUTE);
        if (rankingValue != null) {
            ranking = rankingValue;
        }
        Integer totalScoreValue = contentValues.getAsInteger(TOTAL_SCORE_ATTRIBUTE);
        if (totalScoreValue != null) {
            totalScore = totalScoreValue;
        }
        uid = contentValues.getAsString(UID_ATTRIBUTE);
        Integer worstScoreValue = contentValues.getAsInteger(WORST_SCORE_ATTRIBUTE);
        if (worstScoreValue != null) {
            worstScore = worstScoreValue;
        }
        // The user id is read under the column name, the same key contentValues() writes. A
        // learner copied through contentValues() therefore keeps its user link.
        Long userIDValue = contentValues.getAsLong(COL_USER_ID_NAME);
        if (userIDValue != null) {
            userID = userIDValue;
        }
    }

    /**
     * Values must already be Integer objects, and a Long for the user id. A Long or a String under
     * a numeric key makes the cast throw ClassCastException. Missing keys leave fields at their
     * defaults.
     */
    public AbstractLearner(Map<String, Object> entries) {
        super(entries);
        Object bestScoreValue = entries.get(BEST_SCORE_ATTRIBUTE);
        if (bestScoreValue != null) {
            bestScore = (Integer) bestScoreValue;
        }
        Object currentRightAnswersSeriesValue = entries.get(CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (currentRightAnswersSeriesValue != null) {
            currentRightAnswersSeries = (Integer) currentRightAnswersSeriesValue;
        }
        Object currentScoreValue = entries.get(CURRENT_SCORE_ATTRIBUTE);
        if (currentScoreValue != null) {
            currentScore = (Integer) currentScoreValue;
        }
        Object lastPushRefreshTimestampValue = entries.get(LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE);
        if (lastPushRefreshTimestampValue != null) {
            lastPushRefreshTimestamp = (Integer) lastPushRefreshTimestampValue;
        }
        Object levelValue = entries.get(LEVEL_ATTRIBUTE);
        if (levelValue != null) {
            level = (Integer) levelValue;
        }
        Object maxRightAnswersSeriesValue = entries.get(MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (maxRightAnswersSeriesValue != null) {
            maxRightAnswersSeries = (Integer) maxRightAnswersSeriesValue;
        }
        Object quizCountValue = entries.get(QUIZ_COUNT_ATTRIBUTE);
        if (quizCountValue != null) {
            quizCount = (Integer) quizCountValue;
        }
        Object rankingValue = entries.get(RANKING_ATTRIBUTE);
        if (rankingValue != null) {
            ranking = (Integer) rankingValue;
        }
        Object totalScoreValue = entries.get(TOTAL_SCORE_ATTRIBUTE);
        if (totalScoreValue != null) {
            totalScore = (Integer) totalScoreValue;
        }
        // uid is cast without a null check, so an absent key gives null.
        uid = (String) entries.get(UID_ATTRIBUTE);
        Object worstScoreValue = entries.get(WORST_SCORE_ATTRIBUTE);
        if (worstScoreValue != null) {
            worstScore = (Integer) worstScoreValue;
        }
        Object userIDValue = entries.get(COL_USER_ID_NAME);
        if (userIDValue != null) {
            userID = (Long) userIDValue;
        }
    }

    @Override
    public void updateWithMap(Map<String, Object> entries) {
        Object bestScoreValue = entries.get(BEST_SCORE_KEY);
        if (bestScoreValue != null) {
            bestScore = (Integer) bestScoreValue;
        }
        Object currentRightAnswersSeriesValue = entries.get(CURRENT_RIGHT_ANSWERS_SERIES_KEY);
        if (currentRightAnswersSeriesValue != null) {
            currentRightAnswersSeries = (Integer) currentRightAnswersSeriesValue;
        }
        Object currentScoreValue = entries.get(CURRENT_SCORE_KEY);
        if (currentScoreValue != null) {
            currentScore = (Integer) currentScoreValue;
        }
        Object lastPushRefreshTimestampValue = entries.get(LAST_PUSH_REFRESH_TIMESTAMP_KEY);
        if (lastPushRefreshTimestampValue != null) {
            lastPushRefreshTimestamp = (Integer) lastPushRefreshTimestampValue;
        }
        Object levelValue = entries.get(LEVEL_KEY);
        if (levelValue != null) {
            level = (Integer) levelValue;
        }
        Object maxRightAnswersSeriesValue = entries.get(MAX_RIGHT_ANSWERS_SERIES_KEY);
        if (maxRightAnswersSeriesValue != null) {
            maxRightAnswersSeries = (Integer) maxRightAnswersSeriesValue;
        }
        Object quizCountValue = entries.get(QUIZ_COUNT_KEY);
        if (quizCountValue != null) {
            quizCount = (Integer) quizCountValue;
        }
        Object rankingValue = entries.get(RANKING_KEY);
        if (rankingValue != null) {
            ranking = (Integer) rankingValue;
        }
        Object totalScoreValue = entries.get(TOTAL_SCORE_KEY);
        if (totalScoreValue != null) {
            totalScore = (Integer) totalScoreValue;
        }
        // Like the numeric fields, uid changes only when the map holds a "learnerId" entry.
        Object uidValue = entries.get(UID_KEY);
        if (uidValue != null) {
            uid = (String) uidValue;
        }
        Object worstScoreValue = entries.get(WORST_SCORE_KEY);
        if (worstScoreValue != null) {
            worstScore = (Integer) worstScoreValue;
        }
    }

    @Override
    public ContentValues contentValues() {
        // Starts from the superclass's values and adds every field, including the user foreign
        // key, so the result describes a full row. A null uid is put as null.
        ContentValues values = super.contentValues();
        values.put(BEST_SCORE_ATTRIBUTE, bestScore);
        values.put(CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE, currentRightAnswersSeries);
        values.put(CURRENT_SCORE_ATTRIBUTE, currentScore);
        values.put(LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE, lastPushRefreshTimestamp);
        values.put(LEVEL_ATTRIBUTE, level);
        values.put(MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE, maxRightAnswersSeries);
        values.put(QUIZ_COUNT_ATTRIBUTE, quizCount);
        values.put(RANKING_ATTRIBUTE, ranking);
        values.put(TOTAL_SCORE_ATTRIBUTE, totalScore);
        values.put(UID_ATTRIBUTE, uid);
        values.put(WORST_SCORE_ATTRIBUTE, worstScore);
        values.put(COL_USER_ID_NAME, userID);
        return values;
    }

    // endregion

    // region Getters and Setters

    public int getBestScore() {
        return bestScore;
    }

    /**
     * The setters assign only their own field and do not touch the superclass relationship state.
     */
    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }
    public int getCurrentRightAnswersSeries() {
        return currentRightAnswersSeries;
    }

    public void setCurrentRightAnswersSeries(int currentRightAnswersSeries) {
        this.currentRightAnswersSeries = currentRightAnswersSeries;
    }
    public int getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }
    public int getLastPushRefreshTimestamp() {
        return lastPushRefreshTimestamp;
    }

    public void setLastPushRefreshTimestamp(int lastPushRefreshTimestamp) {
        this.lastPushRefreshTimestamp = lastPushRefreshTimestamp;
    }
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
    public int getMaxRightAnswersSeries() {
        return maxRightAnswersSeries;
    }

    public void setMaxRightAnswersSeries(int maxRightAnswersSeries) {
        this.maxRightAnswersSeries = maxRightAnswersSeries;
    }
    public int getQuizCount() {
        return quizCount;
    }

    public void setQuizCount(int quizCount) {
        this.quizCount = quizCount;
    }
    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }
    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    public int getWorstScore() {
        return worstScore;
    }

    public void setWorstScore(int worstScore) {
        this.worstScore = worstScore;
    }
    public long getUserID() {
        return userID;
    }

    /**
     * Changes only the stored id; unlike setUser, it does not call setToOneRelationshipValue.
     */
    public void setUserID(long userID) {
        this.userID = userID;
    }

    /**
     * Resolves the user through the superclass, using the relationship name and the current
     * userID, so the result follows whichever id setUserID or setUser stored last.
     */
    public User getUser() {
        return (User) getToOneRelationshipValue(USER_RELATIONSHIP, userID);
    }

    /**
     * Keeps the id and the relationship in step. A null user stores EMPTY_RELATIONSHIP_ID_VALUE;
     * any other user stores its getId(). The object itself is then handed to the superclass under
     * "user".
     */
    public void setUser(User user) {
        if (user == null) {
            userID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            userID = user.getId();
        }
        setToOneRelationshipValue(USER_RELATIONSHIP, user);
    }

    // endregion
}
