/*
 * Converts a quiz configuration record between a database row (Cursor), a ContentValues set and a
 * Map, and writes it back through contentValues(). The static block registers, under the table
 * name "QuizConfiguration", the class of the questionCategory relationship and a helper that
 * builds a QuizConfiguration from a cursor. Dates are kept in the database as epoch milliseconds,
 * and a stored 0 or null is read back as a null Date. The question category is held twice: as a
 * plain ID that is persisted, and as a to-one relationship value managed by inherited SQLObject
 * methods.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Map;

public abstract class AbstractQuizConfiguration extends SQLObject {
	
	//Predefined keys
	public static final String DRAW_METHOD_KEY = "drawMethod";
	/**
	 * The *_KEY names, used only by updateWithMap, do not all match the *_ATTRIBUTE names used by
	 * the Map constructor. For example, the run count is read from "maxAttempts" in one and from
	 * "maxRunCout" in the other, and the end date from "to" versus "endDate".
	 */
	public static final String MAX_RUN_COUT_KEY = "maxAttempts";
	public static final String END_DATE_KEY = "to";
	public static final String QUIZ_END_CONDITION_KEY = "end";
	public static final String QUIZ_DURATION_KEY = "duration";
	public static final String START_DATE_KEY = "from";
	public static final String QUIZ_QUESTIONS_COUNT_KEY = "successThreshold";
	
	//Predefined attributes
	public static final String DRAW_METHOD_ATTRIBUTE = "drawMethod";
	public static final String MAX_RUN_COUT_ATTRIBUTE = "maxRunCout";
	public static final String END_DATE_ATTRIBUTE = "endDate";
	public static final String QUIZ_END_CONDITION_ATTRIBUTE = "quizEndCondition";
	public static final String QUIZ_DURATION_ATTRIBUTE = "quizDuration";
	public static final String START_DATE_ATTRIBUTE = "startDate";
	public static final String QUIZ_QUESTIONS_COUNT_ATTRIBUTE = "quizQuestionsCount";
	
	//Predefined relations
	public static final String QUESTION_CATEGORY_RELATIONSHIP = "questionCategory";
	
	//Predefined column names
	public static final String COL_DRAW_METHOD_NAME = "drawMethod";
	public static final String COL_MAX_RUN_COUT_NAME = "maxRunCout";
	public static final String COL_END_DATE_NAME = "endDate";
	public static final String COL_QUIZ_END_CONDITION_NAME = "quizEndCondition";
	public static final String COL_QUIZ_DURATION_NAME = "quizDuration";
	public static final String COL_START_DATE_NAME = "startDate";
	public static final String COL_QUIZ_QUESTIONS_COUNT_NAME = "quizQuestionsCount";
	/**
	 * Foreign-key column holding questionCategoryID; it is the only column here with no matching
	 * field attribute name, and the Map constructor also looks it up under this column name.
	 */
	public static final String COL_QUESTION_CATEGORY_ID_NAME = "QuestionCategory_questionCategory_ID";
	
	//Predefined properties
	private String drawMethod;
	private Date endDate;
	private int maxRunCout;
	private String quizEndCondition;
	private int quizDuration;
	private Date startDate;
	private int quizQuestionsCount;
	/**
	 * Persisted ID of the related QuestionCategory; setQuestionCategory(null) sets it to
	 * EMPTY_RELATIONSHIP_ID_VALUE.
	 */
	private long questionCategoryID;

	//Predefined getters and setters
	public String getDrawMethod() {
		return drawMethod;
	}

	public void setDrawMethod(String drawMethod) {
		this.drawMethod = drawMethod;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getMaxRunCout() {
		return maxRunCout;
	}

	public void setMaxRunCout(int maxRunCout) {
		this.maxRunCout = maxRunCout;
	}

	public int getQuizDuration() {
		return quizDuration;
	}

	public void setQuizDuration(int quizDuration) {
		this.quizDuration = quizDuration;
	}

	public String getQuizEndCondition() {
		return quizEndCondition;
	}

	public void setQuizEndCondition(String quizEndCondition) {
		this.quizEndCondition = quizEndCondition;
	}

	public int getQuizQuestionsCount() {
		return quizQuestionsCount;
	}

	public void setQuizQuestionsCount(int quizQuestionsCount) {
		this.quizQuestionsCount = quizQuestionsCount;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getQuestionCategoryID() {
		return questionCategoryID;
	}

	public void setQuestionCategoryID(long questionCategoryID) {
		this.questionCategoryID = questionCategoryID;
	}

	public QuestionCategory getQuestionCategory() {
		// Resolves the category through the inherited relationship lookup, keyed by relationship
		// name and the stored ID, then casts the result to QuestionCategory.
		return (QuestionCategory)getToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategoryID);
	}

	public void setQuestionCategory(QuestionCategory questionCategory) {
		// The ID is updated before the relationship value is set, so that the persisted column and
		// the cached object describe the same category; null maps to the empty-relationship ID.
		if (questionCategory==null) {
			this.questionCategoryID = EMPTY_RELATIONSHIP_ID_VALUE;
		} else {
			this.questionCategoryID = questionCategory.getId();
		}
		this.setToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategory);
	}

	static {
		try {
			// The registry key is the concrete class name plus the relationship, i.e.
			// "QuizConfiguration.questionCategory". A ClassNotFoundException is only printed, so
			// class initialisation continues without that entry.
			relationshipsClasses.put(QuizConfiguration.class.getSimpleName()+"."+QUESTION_CATEGORY_RELATIONSHIP, Class.forName(QuestionCategory.class.getName()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Registers the row-to-object factory keyed by the concrete QuizConfiguration class, which
		// is the same key helper() reads back with an unchecked cast.
		classesHelpers.put(QuizConfiguration.class, new SQLObjectHelper<QuizConfiguration>(getTableName()) {
			@Override
			public QuizConfiguration buildObject(Cursor cursor) {
				return new QuizConfiguration(cursor);
			}
		});
	}
	public static SQLObjectHelper<QuizConfiguration> helper() {
		return (SQLObjectHelper<QuizConfiguration>)classesHelpers.get(QuizConfiguration.class);
	}
	
	public static String getTableName() {
		return "QuizConfiguration";
	}
	
	public AbstractQuizConfiguration() {
		super();
	}

	public AbstractQuizConfiguration(Cursor cursor) {
		super(cursor);
		// getColumnIndex is called for every column, so the cursor must have been queried with all
		// of the columns named here.
		this.drawMethod = cursor.getString(cursor.getColumnIndex(COL_DRAW_METHOD_NAME));
		// A stored 0 is treated as "no date" and yields null; any other value, e.g. 1000, becomes
		// new Date(1000), i.e. one second after the epoch.
		if (cursor.getLong(cursor.getColumnIndex(COL_END_DATE_NAME))!=0) {
			this.endDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_END_DATE_NAME)));
		} else {
			this.endDate = null;
		}
		this.maxRunCout = cursor.getInt(cursor.getColumnIndex(COL_MAX_RUN_COUT_NAME));
		this.quizDuration = cursor.getInt(cursor.getColumnIndex(COL_QUIZ_DURATION_NAME));
		this.quizEndCondition = cursor.getString(cursor.getColumnIndex(COL_QUIZ_END_CONDITION_NAME));
		this.quizQuestionsCount = cursor.getInt(cursor.getColumnIndex(COL_QUIZ_QUESTIONS_COUNT_NAME));
		if (cursor.getLong(cursor.getColumnIndex(COL_START_DATE_NAME))!=0) {
			this.startDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_START_DATE_NAME)));
		} else {
			this.startDate = null;
		}
		this.questionCategoryID = cursor.getLong(cursor.getColumnIndex(COL_QUESTION_CATEGORY_ID_NAME));
	}

	public AbstractQuizConfiguration(ContentValues values) {
		super(values);
		this.drawMethod = values.getAsString(COL_DRAW_METHOD_NAME);
		// contentValues() stores a null date when it is not set
		Long endDateValue = values.getAsLong(COL_END_DATE_NAME);
		// Accepts both null (which contentValues() writes for an unset date) and 0 as "no date",
		// so the result matches what the cursor constructor would produce for the same row.
		if (endDateValue != null && endDateValue != 0) {
			this.endDate = new Date(endDateValue);
		} else {
			this.endDate = null;
		}
		// For each numeric column, a missing or null value leaves the field as it already is
		// instead of forcing it to 0.
		Integer maxRunCoutValue = values.getAsInteger(COL_MAX_RUN_COUT_NAME);
		if (maxRunCoutValue != null) {
			this.maxRunCout = maxRunCoutValue;
		}
		Integer quizDurationValue = values.getAsInteger(COL_QUIZ_DURATION_NAME);
		if (quizDurationValue != null) {
			this.quizDuration = quizDurationValue;
		}
		this.quizEndCondition = values.getAsString(COL_QUIZ_END_CONDITION_NAME);
		Integer quizQuestionsCountValue = values.getAsInteger(COL_QUIZ_QUESTIONS_COUNT_NAME);
		if (quizQuestionsCountValue != null) {
			this.quizQuestionsCount = quizQuestionsCountValue;
		}
		Long startDateValue = values.getAsLong(COL_START_DATE_NAME);
		if (startDateValue != null && startDateValue != 0) {
			this.startDate = new Date(startDateValue);
		} else {
			this.startDate = null;
		}
		Long questionCategoryIdValue = values.getAsLong(COL_QUESTION_CATEGORY_ID_NAME);
		if (questionCategoryIdValue != null) {
			this.questionCategoryID = questionCategoryIdValue;
		}
	}
	
	public AbstractQuizConfiguration(Map<String, Object> map) {
		super(map);
		// Reads the *_ATTRIBUTE names, not the *_KEY names. Each value must already have the exact
		// boxed type: a Long stored under "maxRunCout" would fail the Integer cast with a
		// ClassCastException.
		this.drawMethod = (String)map.get(DRAW_METHOD_ATTRIBUTE);
		this.endDate = (Date)map.get(END_DATE_ATTRIBUTE);
		Object maxRunCoutValue = map.get(MAX_RUN_COUT_ATTRIBUTE);
		if (maxRunCoutValue != null) {
			this.maxRunCout = (Integer)maxRunCoutValue;
		}
		Object quizDurationValue = map.get(QUIZ_DURATION_ATTRIBUTE);
		if (quizDurationValue != null) {
			this.quizDuration = (Integer)quizDurationValue;
		}
		this.quizEndCondition = (String)map.get(QUIZ_END_CONDITION_ATTRIBUTE);
		Object quizQuestionsCountValue = map.get(QUIZ_QUESTIONS_COUNT_ATTRIBUTE);
		if (quizQuestionsCountValue != null) {
			this.quizQuestionsCount = (Integer)quizQuestionsCountValue;
		}
		this.startDate = (Date)map.get(START_DATE_ATTRIBUTE);
		Object questionCategoryIdValue = map.get(COL_QUESTION_CATEGORY_ID_NAME);
		if (questionCategoryIdValue != null) {
			this.questionCategoryID = (Long)questionCategoryIdValue;
		}
	}
	
	@Override
	public void updateWithMap(Map<String, Object> map) {
		// Uses the *_KEY names. When a key is absent, the string and date fields become null while
		// the int fields keep their values; questionCategoryID is never changed here.
		this.drawMethod = (String)map.get(DRAW_METHOD_KEY);
		this.endDate = (Date)map.get(END_DATE_KEY);
		Object maxRunCoutValue = map.get(MAX_RUN_COUT_KEY);
		if (maxRunCoutValue != null) {
			this.maxRunCout = (Integer)maxRunCoutValue;
		}
		Object quizDurationValue = map.get(QUIZ_DURATION_KEY);
		if (quizDurationValue != null) {
			this.quizDuration = (Integer)quizDurationValue;
		}
		this.quizEndCondition = (String)map.get(QUIZ_END_CONDITION_KEY);
		Object quizQuestionsCountValue = map.get(QUIZ_QUESTIONS_COUNT_KEY);
		if (quizQuestionsCountValue != null) {
			this.quizQuestionsCount = (Integer)quizQuestionsCountValue;
		}
		this.startDate = (Date)map.get(START_DATE_KEY);
	}
	
	@Override
	public ContentValues contentValues() {
		ContentValues values = super.contentValues();
		values.put(COL_DRAW_METHOD_NAME, this.drawMethod);
		// A null date is written as a null column value, which both constructors turn back into a
		// null Date.
		values.put(COL_END_DATE_NAME, this.endDate!=null?this.endDate.getTime():null);
		values.put(COL_MAX_RUN_COUT_NAME, this.maxRunCout);
		values.put(COL_QUIZ_DURATION_NAME, this.quizDuration);
		values.put(COL_QUIZ_END_CONDITION_NAME, this.quizEndCondition);
		values.put(COL_QUIZ_QUESTIONS_COUNT_NAME, this.quizQuestionsCount);
		values.put(COL_START_DATE_NAME, this.startDate!=null?this.startDate.getTime():null);
		// The ID is written even when it holds EMPTY_RELATIONSHIP_ID_VALUE, so a cleared category
		// is persisted as that value.
		values.put(COL_QUESTION_CATEGORY_ID_NAME, this.questionCategoryID);
		return values;
	}

}
