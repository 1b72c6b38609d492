/*
 * Maps one quiz question category between a database row read through a Cursor, a map of values,
 * and ContentValues for writing back. Static blocks put entries into two static tables from the
 * superclass: the related class for each relationship of QuestionCategory, and a helper that
 * builds a QuestionCategory from a Cursor row. Constructors fill the fields from one source,
 * updateWithMap overlays values keyed by the JSON names, and contentValues writes every column
 * again. Relationship accessors keep the stored foreign-key ids in step with the related objects
 * passed to the superclass.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * Holds the columns and fields of a question category, while the concrete type that the registered
 * helper builds and returns is QuestionCategory. The three groups of names below differ for some
 * fields, for example the id is "uid" as a column and attribute but "id" as a JSON key, so each
 * source must be read with its own group.
 */
@SuppressWarnings({"unused", "SameParameterValue", "UnusedReturnValue"})
public abstract class AbstractQuestionCategory extends SQLObject {
    /* column name */
    public static final String COL_UID_NAME = "uid";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_UNLOCKED_NAME = "unlocked";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_TAG_NAME = "tag";
    public static final String COL_PRODUCT_IDENTIFIER_NAME = "productIdentifier";
    public static final String COL_IMAGE_NAME = "image";
    public static final String COL_TIMESTAMP_NAME = "timestamp";
    public static final String COL_COMPLETED_NAME = "completed";
    public static final String COL_PROGRESS_NAME = "progress";
    public static final String COL_QUIZ_COUNT_NAME = "quizCount";
    public static final String COL_SCORE_NAME = "score";
    public static final String COL_ANSWERED_QUESTIONS_NAME = "answeredQuestions";
    public static final String COL_QUESTIONS_COUNT_NAME = "questionsCount";
    // These two foreign-key column names also act as the map keys in the Map constructor, because
    // no attribute or JSON names exist for the ids; updateWithMap never reads them.
    public static final String COL_QUIZ_CONFIGURATION_ID_NAME = "QuizConfiguration_quizConfiguration_ID";
    public static final String COL_TRAINING_ID_NAME = "Training_training_ID";

    /* JSON key name */
    public static final String UID_KEY = "id";
    // Keys read only by updateWithMap; several differ from the column names, for example
    // "is_unlocked" for the "unlocked" column and "quiz_count" for "quizCount".
    public static final String NAME_KEY = "name";
    public static final String UNLOCKED_KEY = "is_unlocked";
    public static final String POSITION_KEY = "position";
    public static final String TAG_KEY = "tag";
    public static final String PRODUCT_IDENTIFIER_KEY = "product_identifier";
    public static final String IMAGE_KEY = "image";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String COMPLETED_KEY = "is_completed";
    public static final String PROGRESS_KEY = "progress";
    public static final String QUIZ_COUNT_KEY = "quiz_count";
    public static final String SCORE_KEY = "score";
    public static final String ANSWERED_QUESTIONS_KEY = "answered_questions";
    public static final String QUESTIONS_COUNT_KEY = "questions_count";

    /* attributes */
    public static final String UID_ATTRIBUTE = "uid";
    // Keys read only by the Map constructor; for every field they equal the column names above.
    public static final String NAME_ATTRIBUTE = "name";
    public static final String UNLOCKED_ATTRIBUTE = "unlocked";
    public static final String POSITION_ATTRIBUTE = "position";
    public static final String TAG_ATTRIBUTE = "tag";
    public static final String PRODUCT_IDENTIFIER_ATTRIBUTE = "productIdentifier";
    public static final String IMAGE_ATTRIBUTE = "image";
    public static final String TIMESTAMP_ATTRIBUTE = "timestamp";
    public static final String COMPLETED_ATTRIBUTE = "completed";
    public static final String PROGRESS_ATTRIBUTE = "progress";
    public static final String QUIZ_COUNT_ATTRIBUTE = "quizCount";
    public static final String SCORE_ATTRIBUTE = "score";
    public static final String ANSWERED_QUESTIONS_ATTRIBUTE = "answeredQuestions";
    public static final String QUESTIONS_COUNT_ATTRIBUTE = "questionsCount";

    /* relationships */
    public static final String QUESTIONS_RELATIONSHIP = "questions";
    // Each relationship name is joined to the simple class name to key relationshipsClasses, for
    // example "QuestionCategory.training", and is passed to the superclass as the key of the
    // to-one lookups below.
    public static final String QUIZ_CONFIGURATION_RELATIONSHIP = "quizConfiguration";
    public static final String TRAINING_RELATIONSHIP = "training";

    // Table name handed to the helper registered below.
    static public String getTableName() {
        return "QuestionCategory";
    }
    static {
        // Because each class is already referenced as a literal, Class.forName of its own name
        // yields that same class. On failure the exception is only printed, so the remaining puts
        // are skipped and those keys stay absent.
        try {
            relationshipsClasses.put(QuestionCategory.class.getSimpleName()+ "."+QUESTIONS_RELATIONSHIP, Class.forName(Question.class.getName()));
            relationshipsClasses.put(QuestionCategory.class.getSimpleName()+ "."+QUIZ_CONFIGURATION_RELATIONSHIP, Class.forName(QuizConfiguration.class.getName()));
            relationshipsClasses.put(QuestionCategory.class.getSimpleName()+ "."+TRAINING_RELATIONSHIP, Class.forName(Training.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    static {
        // Keyed by QuestionCategory.class so helper() can fetch it back; buildObject turns the
        // cursor's current row into a new object through the Cursor constructor.
        AbstractQuestionCategory.classesHelpers.put(QuestionCategory.class, new SQLObjectHelper<QuestionCategory>(AbstractQuestionCategory.getTableName()) {
            @Override
            public QuestionCategory buildObject(Cursor cursor) {
                return new QuestionCategory(cursor);
            }
        });
    }
    // Calling this static method first runs class initialisation, so the static block above has
    // already stored the entry; the cast is unchecked because the shared map holds helpers of
    // several types.
    public static SQLObjectHelper<QuestionCategory> helper() {
        return (SQLObjectHelper<QuestionCategory>) classesHelpers.get(QuestionCategory.class);
    }

    private String uid;
    private String name;
    private boolean unlocked;

    private int position;

    private String tag;
    private String productIdentifier;
    private String image;
    // Kept as an int both here and in the cursor and ContentValues reads, so it is limited to the
    // int range.
    private int timestamp;
    private boolean completed;
    private double progress;
    private int quizCount;
    private int score;

    private int answeredQuestions;
    private int questionsCount;

    // Foreign keys, stored as longs; they start at 0 unless a source supplies them, and a null
    // relationship sets them to EMPTY_RELATIONSHIP_ID_VALUE.
    private long quizConfigurationID;
    private long trainingID;

    public AbstractQuestionCategory() {
        super();
    }

    // Reads the cursor's current row, so the caller must have positioned it first. Booleans are
    // stored as integers and only the value 1 gives true; a stored 2 reads as false.
    // getColumnIndex returns -1 for a column absent from the query, so the query must include
    // every column named here.
    public AbstractQuestionCategory(Cursor cursor) {
        super(cursor);
        answeredQuestions = cursor.getInt(cursor.getColumnIndex(COL_ANSWERED_QUESTIONS_NAME));
        completed = cursor.getInt(cursor.getColumnIndex(COL_COMPLETED_NAME)) == 1;
        image = cursor.getString(cursor.getColumnIndex(COL_IMAGE_NAME));
        name = cursor.getString(cursor.getColumnIndex(COL_NAME_NAME));
        position = cursor.getInt(cursor.getColumnIndex(COL_POSITION_NAME));
        productIdentifier = cursor.getString(cursor.getColumnIndex(COL_PRODUCT_IDENTIFIER_NAME));
        progress = cursor.getDouble(cursor.getColumnIndex(COL_PROGRESS_NAME));
        questionsCount = cursor.getInt(cursor.getColumnIndex(COL_QUESTIONS_COUNT_NAME));
        quizCount = cursor.getInt(cursor.getColumnIndex(COL_QUIZ_COUNT_NAME));
        score = cursor.getInt(cursor.getColumnIndex(COL_SCORE_NAME));
        tag = cursor.getString(cursor.getColumnIndex(COL_TAG_NAME));
        timestamp = cursor.getInt(cursor.getColumnIndex(COL_TIMESTAMP_NAME));
        uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
        unlocked = cursor.getInt(cursor.getColumnIndex(COL_UNLOCKED_NAME)) == 1;
        quizConfigurationID = cursor.getLong(cursor.getColumnIndex(COL_QUIZ_CONFIGURATION_ID_NAME));
        trainingID = cursor.getLong(cursor.getColumnIndex(COL_TRAINING_ID_NAME));
    }

    // Numeric and boolean entries are cast to their exact boxed types, so an Integer where a Long
    // is expected, for example for the foreign keys, throws ClassCastException. A missing or null
    // entry leaves such a field at its Java default, 0 or false, while String fields are always
    // assigned and become null when their key is absent.
    public AbstractQuestionCategory(Map<String,Object> params) {
        super(params);
        Object param = null;
        if ((param = params.get(ANSWERED_QUESTIONS_ATTRIBUTE)) != null) {
            answeredQuestions = (Integer) param;
        }
        if ((param = params.get(COMPLETED_ATTRIBUTE)) != null) {
            completed = (Boolean) param;
        }
        image = (String) params.get(IMAGE_ATTRIBUTE);
        name = (String) params.get(NAME_ATTRIBUTE);
        if ((param = params.get(POSITION_ATTRIBUTE)) != null) {
            position = (Integer) param;
        }
        productIdentifier = (String) params.get(PRODUCT_IDENTIFIER_ATTRIBUTE);
        if ((param = params.get(PROGRESS_ATTRIBUTE)) != null) {
            progress = (Double) param;
        }
        if ((param = params.get(QUESTIONS_COUNT_ATTRIBUTE)) != null) {
            questionsCount = (Integer) param;
        }
        if ((param = params.get(QUIZ_COUNT_ATTRIBUTE)) != null) {
            quizCount = (Integer) param;
        }
        if ((param = params.get(SCORE_ATTRIBUTE)) != null) {
            score = (Integer) param;
        }
        tag = (String) params.get(TAG_ATTRIBUTE);
        if ((param = params.get(TIMESTAMP_ATTRIBUTE)) != null) {
            timestamp = (Integer) param;
        }
        uid = (String) params.get(UID_ATTRIBUTE);
        if ((param = params.get(UNLOCKED_ATTRIBUTE)) != null) {
            unlocked = (Boolean) param;
        }
        if ((param = params.get(COL_QUIZ_CONFIGURATION_ID_NAME)) != null) {
            quizConfigurationID = (Long) param;
        }
        if ((param = params.get(COL_TRAINING_ID_NAME)) != null) {
            trainingID = (Long) param;
        }
    }

    // getAsInteger and getAsLong convert stored numbers and parsable strings, and return null when
    // a key is missing or cannot be converted; in that case the field keeps its default. Booleans
    // use the same 1-means-true rule as the Cursor constructor, so a row written by contentValues
    // reads back unchanged.
    public AbstractQuestionCategory(ContentValues values) {
        super(values);
        Integer answeredQuestionsValue = values.getAsInteger(COL_ANSWERED_QUESTIONS_NAME);
        if (answeredQuestionsValue != null) {
            answeredQuestions = answeredQuestionsValue;
        }
        Integer completedValue = values.getAsInteger(COL_COMPLETED_NAME);
        if (completedValue != null) {
            completed = completedValue == 1;
        }
        image = values.getAsString(COL_IMAGE_NAME);
        name = values.getAsString(COL_NAME_NAME);
        Integer positionValue = values.getAsInteger(COL_POSITION_NAME);
        if (positionValue != null) {
            position = positionValue;
        }
        productIdentifier = values.getAsString(COL_PRODUCT_IDENTIFIER_NAME);
        Double progressValue = values.getAsDouble(COL_PROGRESS_NAME);
        if (progressValue != null) {
            progress = progressValue;
        }
        Integer questionsCountValue = values.getAsInteger(COL_QUESTIONS_COUNT_NAME);
        if (questionsCountValue != null) {
            questionsCount = questionsCountValue;
        }
        Integer quizCountValue = values.getAsInteger(COL_QUIZ_COUNT_NAME);
        if (quizCountValue != null) {
            quizCount = quizCountValue;
        }
        Integer scoreValue = values.getAsInteger(COL_SCORE_NAME);
        if (scoreValue != null) {
            score = scoreValue;
        }
        tag = values.getAsString(COL_TAG_NAME);
        Integer timestampValue = values.getAsInteger(COL_TIMESTAMP_NAME);
        if (timestampValue != null) {
            timestamp = timestampValue;
        }
        uid = values.getAsString(COL_UID_NAME);
        Integer unlockedValue = values.getAsInteger(COL_UNLOCKED_NAME);
        if (unlockedValue != null) {
            unlocked = unlockedValue == 1;
        }
        Long quizConfigurationID_value;
        if((quizConfigurationID_value = values.getAsLong(COL_QUIZ_CONFIGURATION_ID_NAME)) != null) {
            this.quizConfigurationID = quizConfigurationID_value;
        }
        Long trainingID_value;
        if((trainingID_value = values.getAsLong(COL_TRAINING_ID_NAME)) != null) {
            this.trainingID = trainingID_value;
        }

    }

    // Overlays values keyed by the JSON names onto an existing object without calling the
    // superclass. Primitives change only when their key is present and non-null, but the five
    // String fields are always overwritten. For example, a map holding only "is_completed" true
    // and "name" sets those two and resets image, productIdentifier, tag and uid to null. The
    // foreign-key ids are left untouched.
    @Override
    public void updateWithMap(Map<String,Object> params) {
        Object param = null;
        if ((param = params.get(ANSWERED_QUESTIONS_KEY)) != null) {
            answeredQuestions = (Integer) param;
        }
        if ((param = params.get(COMPLETED_KEY)) != null) {
            completed = (Boolean) param;
        }
        image = (String) params.get(IMAGE_KEY);
        name = (String) params.get(NAME_KEY);
        if ((param = params.get(POSITION_KEY)) != null) {
            position = (Integer) param;
        }
        productIdentifier = (String) params.get(PRODUCT_IDENTIFIER_KEY);
        if ((param = params.get(PROGRESS_KEY)) != null) {
            progress = (Double) param;
        }
        if ((param = params.get(QUESTIONS_COUNT_KEY)) != null) {
            questionsCount = (Integer) param;
        }
        if ((param = params.get(QUIZ_COUNT_KEY)) != null) {
            quizCount = (Integer) param;
        }
        if ((param = params.get(SCORE_KEY)) != null) {
            score = (Integer) param;
        }
        tag = (String) params.get(TAG_KEY);
        if ((param = params.get(TIMESTAMP_KEY)) != null) {
            timestamp = (Integer) param;
        }
        uid = (String) params.get(UID_KEY);
        if ((param = params.get(UNLOCKED_KEY)) != null) {
            unlocked = (Boolean) param;
        }
    }

    // Adds every column to the superclass's values, including nulls for unset Strings; booleans go
    // out as 1 or 0 so the Cursor and ContentValues constructors turn them back into the same
    // value.
    @Override
    public ContentValues contentValues() {
        ContentValues values = super.contentValues();
        values.put(COL_ANSWERED_QUESTIONS_NAME, answeredQuestions);
        values.put(COL_COMPLETED_NAME, completed?1:0);
        values.put(COL_IMAGE_NAME, image);
        values.put(COL_NAME_NAME, name);
        values.put(COL_POSITION_NAME, position);
        values.put(COL_PRODUCT_IDENTIFIER_NAME, productIdentifier);
        values.put(COL_PROGRESS_NAME, progress);
        values.put(COL_QUESTIONS_COUNT_NAME, questionsCount);
        values.put(COL_QUIZ_COUNT_NAME, quizCount);
        values.put(COL_SCORE_NAME, score);
        values.put(COL_TAG_NAME, tag);
        values.put(COL_TIMESTAMP_NAME, timestamp);
        values.put(COL_UID_NAME, uid);
        values.put(COL_UNLOCKED_NAME, unlocked?1:0);
        values.put(COL_QUIZ_CONFIGURATION_ID_NAME, quizConfigurationID);
        values.put(COL_TRAINING_ID_NAME, trainingID);
        return values;
    }

    public int getAnsweredQuestions() {
        return answeredQuestions;
    }

    public void setAnsweredQuestions(int answeredQuestions) {
        this.answeredQuestions = answeredQuestions;
    }

    public boolean getCompleted() {
        return completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }

    public int getQuizCount() {
        return quizCount;
    }

    public void setQuizCount(int quizCount) {
        this.quizCount = quizCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean getUnlocked() {
        return unlocked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    // Changes only the stored id; unlike setQuizConfiguration it passes no object to
    // setToOneRelationshipValue.
    public long getQuizConfigurationID() {
        return quizConfigurationID;
    }

    public void setQuizConfigurationID(long quizConfigurationID) {
        this.quizConfigurationID = quizConfigurationID;
    }

    public long getTrainingID() {
        return trainingID;
    }

    public void setTrainingID(long trainingID) {
        this.trainingID = trainingID;
    }

    // Resolves the related object from the relationship name and the current stored id; the cast
    // assumes the entry is a QuizConfiguration, which is the class registered for this name above.
    public QuizConfiguration getQuizConfiguration() {
        return (QuizConfiguration) getToOneRelationshipValue(QUIZ_CONFIGURATION_RELATIONSHIP, quizConfigurationID);
    }

    // The id is updated before the object is handed to the superclass, so the foreign-key column
    // written by contentValues matches the relationship; passing null stores
    // EMPTY_RELATIONSHIP_ID_VALUE, not 0.
    public void setQuizConfiguration(QuizConfiguration quizConfiguration) {
        if(quizConfiguration == null) {
            quizConfigurationID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            quizConfigurationID = quizConfiguration.getId();
        }
        setToOneRelationshipValue(QUIZ_CONFIGURATION_RELATIONSHIP, quizConfiguration);
    }

    // Same lookup as getQuizConfiguration, keyed by the training relationship and trainingID.
    public Training getTraining() {
        return (Training) getToOneRelationshipValue(TRAINING_RELATIONSHIP, trainingID);
    }

    // Same ordering as setQuizConfiguration: trainingID is set from the object, or to
    // EMPTY_RELATIONSHIP_ID_VALUE for null, before the object goes to setToOneRelationshipValue.
    public void setTraining(Training training) {
        if(training == null) {
            trainingID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            trainingID = training.getId();
        }
        setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
    }


}
