/*
 * Maps one row of the "Answer" table to a Java object and back, and links each answer to a
 * question through a foreign key column. The static block records Question as the target of the
 * "Answer.question" relationship and registers a helper that builds Answer objects from cursor
 * rows, using registries inherited from SQLObject. The constructors read fields by column name
 * from a Cursor, ContentValues or a map. updateWithMap reads incoming data by attribute and key
 * names, and contentValues writes the columns back. getQuestion and setQuestion resolve and keep
 * the link through questionID.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * 
 * Represents an answer of a question. <br/>
 * 
 */
public abstract class AbstractAnswer extends SQLObject 
{
	//region KEYS
	public static final String UID_KEY = "id";
	public static final String CAPTION_KEY = "caption";
	public static final String POSITION_KEY = "position";
	//endregion

	//region SQL ATTRIBUTES
	public static final String UID_ATTRIBUTE = "uid";
	public static final String CAPTION_ATTRIBUTE = "caption";
	public static final String POSITION_ATTRIBUTE = "position";
	//endregion

	//region SQL RELATIONSHIPS
	public static final String QUESTION_RELATIONSHIP = "question";
	//endregion

	//region COLUMNS
	public static final String COL_UID_NAME = "uid";
	public static final String COL_CAPTION_NAME = "caption";
	public static final String COL_POSITION_NAME = "position";
	/**
	 * Foreign key column that holds the id of the owning Question.
	 */
	public static final String COL_QUESTION_ID_NAME = "Question_question_ID";
	//endregion

	static {
		try {
			// Registered under the key "Answer.question", which matches Answer's simple name plus
			// the relationship name.
			relationshipsClasses.put(Answer.class.getSimpleName() + "." + QUESTION_RELATIONSHIP, Class.forName(Question.class.getName()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Stored under Answer.class with the table name "Answer", and each cursor row becomes a
		// new Answer.
		classesHelpers.put(Answer.class, new SQLObjectHelper<Answer>(getTableName()) {
			@Override
			public Answer buildObject(Cursor cursor) {
				return new Answer(cursor);
			}
		});
	}

	//region STATICS

	public static String getTableName(){
		return "Answer";
	}

	public static SQLObjectHelper<Answer> helper() {
		// Unchecked cast of the helper that the static block registered when this class was
		// initialized.
		return (SQLObjectHelper<Answer>) classesHelpers.get(Answer.class);
	}
	//endregion

	//region ATTRIBUTES
	private String caption;
	private int position;
	private String uid;
	/**
	 * Id of the linked Question, written to COL_QUESTION_ID_NAME and kept in step by setQuestion.
	 */
	private long questionID;
	//endregion

	//region CONSTRUCTORS
	public AbstractAnswer() 
	{
		super();

	}

	public AbstractAnswer(Cursor cursor) 
	{
		super(cursor);
		// The cursor must include the caption, position, uid and foreign key columns.
		this.caption = cursor.getString(cursor.getColumnIndex(COL_CAPTION_NAME));
		this.position = cursor.getInt(cursor.getColumnIndex(COL_POSITION_NAME));
		this.uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
		this.questionID = cursor.getLong(cursor.getColumnIndex(COL_QUESTION_ID_NAME));
	}

	public AbstractAnswer(ContentValues contentValues) 
	{
		super(contentValues);
		this.caption = contentValues.getAsString(COL_CAPTION_NAME);
		// A null value means the key is absent, and primitive fields then keep their default of 0.
		Integer objectposition = contentValues.getAsInteger(COL_POSITION_NAME);
		if (objectposition != null) {
			this.position = objectposition;
		}
		this.uid = contentValues.getAsString(COL_UID_NAME);
		Long objectquestionID = contentValues.getAsLong(COL_QUESTION_ID_NAME);
		if (objectquestionID != null) {
			this.questionID = objectquestionID;
		}
	}

	public AbstractAnswer(Map<String, Object> map) 
	{
		super(map);
		this.caption = (String) map.get(COL_CAPTION_NAME);
		Object objectposition = map.get(COL_POSITION_NAME);
		if (objectposition != null) {
			// Map values must already be Integer for position and Long for questionID, or the
			// casts throw ClassCastException.
			this.position = (Integer) objectposition;
		}
		this.uid = (String) map.get(COL_UID_NAME);
		Object objectquestionID = map.get(COL_QUESTION_ID_NAME);
		if (objectquestionID != null) {
			this.questionID = (Long) objectquestionID;
		}
	}
	//endregion 

	@Override
	public void updateWithMap(Map<String, Object> map) {
		// Caption and position are read under attribute names and uid under the key "id". An
		// absent caption or uid becomes null, an absent position keeps its old value, and
		// questionID is not touched.
		this.caption = (String)map.get(CAPTION_ATTRIBUTE);
		Object objectposition = map.get(POSITION_ATTRIBUTE);
		if(objectposition != null) {
			this.position = (Integer) objectposition; 
		}
		this.uid = (String)map.get(UID_KEY);
	}

	@Override
	public ContentValues contentValues() 
	{
		// Extends the superclass's values, so inherited columns are kept.
		final ContentValues contentValues = super.contentValues();

		contentValues.put(COL_CAPTION_NAME, this.caption);
		contentValues.put(COL_POSITION_NAME, this.position);
		contentValues.put(COL_UID_NAME, this.uid);
		// Written even when no question is linked, in which case it holds
		// EMPTY_RELATIONSHIP_ID_VALUE.
		contentValues.put(COL_QUESTION_ID_NAME, this.questionID);
		return contentValues;
	}

	//region GETTERS AND SETTERS

	public String getCaption() {
		return this.caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public String getUid() {
		return this.uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public long getQuestionID() {
		return this.questionID;
	}
	
	public void setQuestionID(long questionID) {
		this.questionID = questionID;
	}
	
	public Question getQuestion(){
		// The lookup uses the stored id, so it reflects the last setQuestion or the loaded row.
		return (Question) this.getToOneRelationshipValue(QUESTION_RELATIONSHIP, this.questionID);	
	}

	public void setQuestion(Question question){
		// A null question resets the id to EMPTY_RELATIONSHIP_ID_VALUE, so contentValues stores no
		// link.
		if (question == null) {
			this.questionID = EMPTY_RELATIONSHIP_ID_VALUE;
		} else {			
			this.questionID = question.getId();
		}
		// Both the id and the object are updated, so the column and the cached relationship stay
		// consistent.
		this.setToOneRelationshipValue(QUESTION_RELATIONSHIP, question);
	}
	//endregion
}
