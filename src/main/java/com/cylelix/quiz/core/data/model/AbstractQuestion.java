/*
 * Maps a quiz question between cursor rows, ContentValues and key/value maps. It holds the
 * question text, comment data, images, position, presentation count, answered flag, tag and uid,
 * plus the ids of a linked QuestionCategory and a right Answer. The static block records the
 * classes for three relationships (answers, questionCategory, rightAnswer) and registers a helper
 * that builds Question objects from cursor rows. Cursor reads use COL_ names, the ContentValues
 * and Map constructors and contentValues() use _ATTRIBUTE names, and updateWithMap uses the _KEY
 * names. The two to-one links are stored as numeric ids and are resolved or set through the
 * SQLObject superclass.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractQuestion extends SQLObject {

    // region Attributes and Relationships
    public static final String COMMENT_KEY = "comment";
    public static final String COMMENT_IMAGE_KEY = "comment_image";
    public static final String COMMENT_LINK_KEY = "link";
    public static final String IMAGE_KEY = "image";
    public static final String POSITION_KEY = "position";
    public static final String PRESENTED_COUNT_KEY = "presented_count";
    public static final String QUESTION_KEY = "question";
    public static final String RIGHT_ANSWERED_KEY = "is_right_answered";
    public static final String TAG_KEY = "tag";
    public static final String UID_KEY = "id";

    /**
     * Each attribute name equals its COL_ column name, so the output of contentValues() uses
     * column names.
     */
    public static final String COMMENT_ATTRIBUTE = "comment";
    public static final String COMMENT_IMAGE_ATTRIBUTE = "commentImage";
    public static final String COMMENT_LINK_ATTRIBUTE = "commentLink";
    public static final String IMAGE_ATTRIBUTE = "image";
    public static final String POSITION_ATTRIBUTE = "position";
    public static final String PRESENTED_COUNT_ATTRIBUTE = "presentedCount";
    public static final String QUESTION_ATTRIBUTE = "question";
    public static final String RIGHT_ANSWERED_ATTRIBUTE = "rightAnswered";
    public static final String TAG_ATTRIBUTE = "tag";
    public static final String UID_ATTRIBUTE = "uid";

    /**
     * "answers" is registered with the Answer class, but this class has no id column, field or
     * accessor for it. Only questionCategory and rightAnswer have foreign-key columns.
     */
    public static final String ANSWERS_RELATIONSHIP = "answers";
    public static final String QUESTION_CATEGORY_RELATIONSHIP = "questionCategory";
    public static final String RIGHT_ANSWER_RELATIONSHIP = "rightAnswer";
    public static final String COL_COMMENT_NAME = "comment";
    public static final String COL_COMMENT_IMAGE_NAME = "commentImage";
    public static final String COL_COMMENT_LINK_NAME = "commentLink";
    public static final String COL_IMAGE_NAME = "image";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_PRESENTED_COUNT_NAME = "presentedCount";
    public static final String COL_QUESTION_NAME = "question";
    public static final String COL_RIGHT_ANSWERED_NAME = "rightAnswered";
    public static final String COL_TAG_NAME = "tag";
    public static final String COL_UID_NAME = "uid";
    /**
     * Foreign-key columns, which also serve as the ContentValues and Map keys for the two ids,
     * because no _ATTRIBUTE names exist for them.
     */
    public static final String COL_QUESTION_CATEGORY_ID_NAME = "QuestionCategory_questionCategory_ID";
    public static final String COL_RIGHT_ANSWER_ID_NAME = "Answer_rightAnswer_ID";

    static {
        try {
            // Answer is registered twice, under "Question.answers" and under
            // "Question.rightAnswer". An exception here only prints its trace, and the helper is
            // still registered.
            relationshipsClasses.put(Question.class.getSimpleName()+"."+ANSWERS_RELATIONSHIP, Class.forName(Answer.class.getName()));
            relationshipsClasses.put(Question.class.getSimpleName()+"."+QUESTION_CATEGORY_RELATIONSHIP, Class.forName(QuestionCategory.class.getName()));
            relationshipsClasses.put(Question.class.getSimpleName()+"."+RIGHT_ANSWER_RELATIONSHIP, Class.forName(Answer.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        classesHelpers.put(Question.class, new SQLObjectHelper<Question>(getTableName())
        {
            @Override
            public Question buildObject(Cursor c) {
                return new Question(c);
            }
        });
    }

    public static String getTableName() {
        return "Question";
    }

    /**
     * Invoking this static method initializes AbstractQuestion, so the static block's registration
     * is in place before the unchecked cast.
     */
    public static SQLObjectHelper<Question> helper() {
        return ((SQLObjectHelper<Question>) classesHelpers.get(Question.class));
    }

    private String comment;
    private String commentImage;
    private String commentLink;
    private String image;
    private int position;
    private int presentedCount;
    private String question;
    /**
     * Stored as an integer column: contentValues() writes 1 or 0.
     */
    private boolean rightAnswered;
    private String tag;
    private String uid;
    private long questionCategoryID;
    private long rightAnswerID;

    // endregion

    // region Constructors
    public AbstractQuestion() {
        super();
    }

    /**
     * Every COL_ column read below must be present in the cursor's current row.
     */
    public AbstractQuestion(Cursor c) {
        super(c);
        comment = c.getString(c.getColumnIndex(COL_COMMENT_NAME));
        commentImage = c.getString(c.getColumnIndex(COL_COMMENT_IMAGE_NAME));
        commentLink = c.getString(c.getColumnIndex(COL_COMMENT_LINK_NAME));
        image = c.getString(c.getColumnIndex(COL_IMAGE_NAME));
        position = c.getInt(c.getColumnIndex(COL_POSITION_NAME));
        presentedCount = c.getInt(c.getColumnIndex(COL_PRESENTED_COUNT_NAME));
        question = c.getString(c.getColumnIndex(COL_QUESTION_NAME));
        // Only a stored 1 gives true. A stored 0 or 2 gives false.
        rightAnswered = c.getInt(c.getColumnIndex(COL_RIGHT_ANSWERED_NAME))== 1;
        tag = c.getString(c.getColumnIndex(COL_TAG_NAME));
        uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        questionCategoryID = c.getLong(c.getColumnIndex(COL_QUESTION_CATEGORY_ID_NAME));
        rightAnswerID = c.getLong(c.getColumnIndex(COL_RIGHT_ANSWER_ID_NAME));
    }

    /**
     * String fields are always assigned, so absent keys give null. Numeric, flag and id fields
     * keep their defaults when their key is absent.
     */
    public AbstractQuestion(ContentValues contentValues) {
        super(contentValues);
        comment = contentValues.getAsString(COMMENT_ATTRIBUTE);
        commentImage = contentValues.getAsString(COMMENT_IMAGE_ATTRIBUTE);
        commentLink = contentValues.getAsString(COMMENT_LINK_ATTRIBUTE);
        image = contentValues.getAsString(IMAGE_ATTRIBUTE);
        Integer positionValue = contentValues.getAsInteger(POSITION_ATTRIBUTE);
        if (positionValue != null) {
            position = positionValue;
        }
        Integer presentedCountValue = contentValues.getAsInteger(PRESENTED_COUNT_ATTRIBUTE);
        if (presentedCountValue != null) {
            presentedCount = presentedCountValue;
        }
        question = contentValues.getAsString(QUESTION_ATTRIBUTE);
        Integer rightAnsweredValue = contentValues.getAsInteger(RIGHT_ANSWERED_ATTRIBUTE);
        if (rightAnsweredValue != null) {
            // Follows the same 1-means-true rule as the cursor constructor.
            rightAnswered = rightAnsweredValue == 1;
        }
        tag = contentValues.getAsString(TAG_ATTRIBUTE);
        uid = contentValues.getAsString(UID_ATTRIBUTE);
        Long questionCategoryIDValue = contentValues.getAsLong(COL_QUESTION_CATEGORY_ID_NAME);
        if (questionCategoryIDValue != null) {
            questionCategoryID = questionCategoryIDValue;
        }
        Long rightAnswerIDValue = contentValues.getAsLong(COL_RIGHT_ANSWER_ID_NAME);
        if (rightAnswerIDValue != null) {
            rightAnswerID = rightAnswerIDValue;
        }
    }

    /**
     * Expects Integer for position and presentedCount, Boolean for rightAnswered and Long for the
     * ids. An Integer 1 under "rightAnswered" would fail the Boolean cast, even though
     * ContentValues holds this flag as 1 or 0.
     */
    public AbstractQuestion(Map<String, Object> entries) {
        super(entries);
        comment = (String) entries.get(COMMENT_ATTRIBUTE);
        commentImage = (String) entries.get(COMMENT_IMAGE_ATTRIBUTE);
        commentLink = (String) entries.get(COMMENT_LINK_ATTRIBUTE);
        image = (String) entries.get(IMAGE_ATTRIBUTE);
        Object positionValue = entries.get(POSITION_ATTRIBUTE);
        if (positionValue != null) {
            position = (Integer) positionValue;
        }
        Object presentedCountValue = entries.get(PRESENTED_COUNT_ATTRIBUTE);
        if (presentedCountValue != null) {
            presentedCount = (Integer) presentedCountValue;
        }
        question = (String) entries.get(QUESTION_ATTRIBUTE);
        Object rightAnsweredValue = entries.get(RIGHT_ANSWERED_ATTRIBUTE);
        if (rightAnsweredValue != null) {
            rightAnswered = (Boolean) rightAnsweredValue;
        }
        tag = (String) entries.get(TAG_ATTRIBUTE);
        uid = (String) entries.get(UID_ATTRIBUTE);
        Object questionCategoryIDValue = entries.get(COL_QUESTION_CATEGORY_ID_NAME);
        if (questionCategoryIDValue != null) {
            questionCategoryID = (Long) questionCategoryIDValue;
        }
        Object rightAnswerIDValue = entries.get(COL_RIGHT_ANSWER_ID_NAME);
        if (rightAnswerIDValue != null) {
            rightAnswerID = (Long) rightAnswerIDValue;
        }
    }

    @Override
    public void updateWithMap(Map<String, Object> entries) {
        comment = (String) entries.get(COMMENT_KEY);
        commentImage = (String) entries.get(COMMENT_IMAGE_KEY);
        commentLink = (String) entries.get(COMMENT_LINK_KEY);
        image = (String) entries.get(IMAGE_KEY);
        Object positionValue = entries.get(POSITION_KEY);
        if (positionValue != null) {
            position = (Integer) positionValue;
        }
        Object presentedCountValue = entries.get(PRESENTED_COUNT_KEY);
        if (presentedCountValue != null) {
            presentedCount = (Integer) presentedCountValue;
        }
        question = (String) entries.get(QUESTION_KEY);
        Object rightAnsweredValue = entries.get(RIGHT_ANSWERED_KEY);
        if (rightAnsweredValue != null) {
            rightAnswered = (Boolean) rightAnsweredValue;
        }
        tag = (String) entries.get(TAG_KEY);
        uid = (String) entries.get(UID_KEY);
    }

    @Override
    public ContentValues contentValues() {
        ContentValues values = super.contentValues();
        values.put(COMMENT_ATTRIBUTE, comment);
        values.put(COMMENT_IMAGE_ATTRIBUTE, commentImage);
        values.put(COMMENT_LINK_ATTRIBUTE, commentLink);
        values.put(IMAGE_ATTRIBUTE, image);
        values.put(POSITION_ATTRIBUTE, position);
        values.put(PRESENTED_COUNT_ATTRIBUTE, presentedCount);
        values.put(QUESTION_ATTRIBUTE, question);
        // The boolean becomes 1 or 0, so the ContentValues and cursor constructors can read it
        // back with == 1.
        values.put(RIGHT_ANSWERED_ATTRIBUTE, rightAnswered?1:0);
        values.put(TAG_ATTRIBUTE, tag);
        values.put(UID_ATTRIBUTE, uid);
        values.put(COL_QUESTION_CATEGORY_ID_NAME, questionCategoryID);
        values.put(COL_RIGHT_ANSWER_ID_NAME, rightAnswerID);
        return values;
    }
    // endregion

    // region Getters and Setters

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
    public String getCommentImage() {
        return commentImage;
    }

    public void setCommentImage(String commentImage) {
        this.commentImage = commentImage;
    }
    public String getCommentLink() {
        return commentLink;
    }

    public void setCommentLink(String commentLink) {
        this.commentLink = commentLink;
    }
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    public int getPresentedCount() {
        return presentedCount;
    }

    public void setPresentedCount(int presentedCount) {
        this.presentedCount = presentedCount;
    }
    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
    /**
     * getRightAnswered and isRightAnswered both return the same field.
     */
    public boolean getRightAnswered() {
        return rightAnswered;
    }

    public boolean isRightAnswered() {
        return rightAnswered;
    }

    public void setRightAnswered(boolean rightAnswered) {
        this.rightAnswered = rightAnswered;
    }
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    public long getQuestionCategoryID() {
        return questionCategoryID;
    }

    /**
     * Changes the id only; setQuestionCategory also updates the superclass relationship.
     */
    public void setQuestionCategoryID(long questionCategoryID) {
        this.questionCategoryID = questionCategoryID;
    }
    public long getRightAnswerID() {
        return rightAnswerID;
    }

    public void setRightAnswerID(long rightAnswerID) {
        this.rightAnswerID = rightAnswerID;
    }

    /**
     * Looks the category up through the superclass using the current questionCategoryID.
     */
    public QuestionCategory getQuestionCategory() {
        return (QuestionCategory) getToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategoryID);
    }

    /**
     * A null category stores EMPTY_RELATIONSHIP_ID_VALUE; otherwise the category's getId() is
     * copied. The object is passed to the superclass after the id is set.
     */
    public void setQuestionCategory(QuestionCategory questionCategory) {
        if (questionCategory == null) {
            questionCategoryID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            questionCategoryID = questionCategory.getId();
        }
        setToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategory);
    }

    public Answer getRightAnswer() {
        return (Answer) getToOneRelationshipValue(RIGHT_ANSWER_RELATIONSHIP, rightAnswerID);
    }

    /**
     * Works like setQuestionCategory: the id is set first, EMPTY_RELATIONSHIP_ID_VALUE for null,
     * and then the Answer is stored under "rightAnswer".
     */
    public void setRightAnswer(Answer rightAnswer) {
        if (rightAnswer == null) {
            rightAnswerID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            rightAnswerID = rightAnswer.getId();
        }
        setToOneRelationshipValue(RIGHT_ANSWER_RELATIONSHIP, rightAnswer);
    }

    // endregion
}
