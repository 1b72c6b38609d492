/*
 * Maps one row of the "Badge" table to a Java object and back, and links each badge to a training
 * through a foreign key column. The static block records Training as the target of the
 * "Badge.training" relationship and registers a helper that builds Badge objects from cursor rows.
 * The condition field is stored as a string made by SQLObjectArchiver and restored on load. The
 * unlocked flag is stored as the integer 1 or 0 in rows and ContentValues, but as a Boolean in
 * maps. The constructors read by column name, updateWithMap reads by attribute or key names, and
 * contentValues writes every column back.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * 
 * Represents a badge that an user might win. <br/>
 * 
 */
public abstract class AbstractBadge extends SQLObject 
{
	//region KEYS
	public static final String UID_KEY = "id";
	public static final String CONDITION_KEY = "condition";
	public static final String SCORE_BONUS_KEY = "score_bonus";
	/**
	 * The literal key that updateWithMap uses to read type from an incoming map.
	 */
	public static final String TYPE_KEY = "(null)";
	public static final String UNLOCKED_KEY = "is_unlocked";
	//endregion

	//region SQL ATTRIBUTES
	public static final String UID_ATTRIBUTE = "uid";
	public static final String CONDITION_ATTRIBUTE = "condition";
	public static final String SCORE_BONUS_ATTRIBUTE = "scoreBonus";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String UNLOCKED_ATTRIBUTE = "unlocked";
	//endregion

	//region SQL RELATIONSHIPS
	public static final String TRAINING_RELATIONSHIP = "training";
	//endregion

	//region COLUMNS
	public static final String COL_UID_NAME = "uid";
	public static final String COL_CONDITION_NAME = "condition";
	public static final String COL_SCORE_BONUS_NAME = "scoreBonus";
	public static final String COL_TYPE_NAME = "type";
	public static final String COL_UNLOCKED_NAME = "unlocked";
	/**
	 * Foreign key column that holds the id of the owning Training.
	 */
	public static final String COL_TRAINING_ID_NAME = "Training_training_ID";
	//endregion

	static {
		try {
			// Registered under the key "Badge.training", which matches Badge's simple name plus
			// the relationship name.
			relationshipsClasses.put(Badge.class.getSimpleName() + "." + TRAINING_RELATIONSHIP, Class.forName(Training.class.getName()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Stored under Badge.class with the table name "Badge", and each cursor row becomes a new
		// Badge.
		classesHelpers.put(Badge.class, new SQLObjectHelper<Badge>(getTableName()) {
			@Override
			public Badge buildObject(Cursor cursor) {
				return new Badge(cursor);
			}
		});
	}

	//region STATICS

	public static String getTableName(){
		return "Badge";
	}

	public static SQLObjectHelper<Badge> helper() {
		// Unchecked cast of the helper that the static block registered when this class was
		// initialized.
		return (SQLObjectHelper<Badge>) classesHelpers.get(Badge.class);
	}
	//endregion

	//region ATTRIBUTES
	private ArchivableObject condition;
	private int scoreBonus;
	private int type;
	private String uid;
	private boolean unlocked;
	private long trainingID;
	//endregion

	//region CONSTRUCTORS
	public AbstractBadge() 
	{
		super();

	}

	public AbstractBadge(Cursor cursor) 
	{
		super(cursor);
		// The column holds the archived string, which is turned back into an object here.
		this.condition = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_CONDITION_NAME)));
		this.scoreBonus = cursor.getInt(cursor.getColumnIndex(COL_SCORE_BONUS_NAME));
		this.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE_NAME));
		this.uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
		// Only the value 1 counts as unlocked; 0 or any other integer gives false.
		this.unlocked = (cursor.getInt(cursor.getColumnIndex(COL_UNLOCKED_NAME)) == 1);
		this.trainingID = cursor.getLong(cursor.getColumnIndex(COL_TRAINING_ID_NAME));
	}

	public AbstractBadge(ContentValues contentValues) 
	{
		super(contentValues);
		// ContentValues carries the archived string form, just as the database column does.
		this.condition = SQLObjectArchiver.unarchiveObject(contentValues.getAsString(COL_CONDITION_NAME));
		Integer objectscoreBonus = contentValues.getAsInteger(COL_SCORE_BONUS_NAME);
		if (objectscoreBonus != null) {
			this.scoreBonus = objectscoreBonus;
		}
		Integer objecttype = contentValues.getAsInteger(COL_TYPE_NAME);
		if (objecttype != null) {
			this.type = objecttype;
		}
		this.uid = contentValues.getAsString(COL_UID_NAME);
		Integer objectunlocked = contentValues.getAsInteger(COL_UNLOCKED_NAME);
		if (objectunlocked != null) {
			// For example, 1 gives true and 0 gives false, while an absent key leaves false.
			this.unlocked = objectunlocked.intValue() == 1;
		}
		Long objecttrainingID = contentValues.getAsLong(COL_TRAINING_ID_NAME);
		if (objecttrainingID != null) {
			this.trainingID = objecttrainingID;
		}
	}

	public AbstractBadge(Map<String, Object> map) 
	{
		super(map);
		// Unlike the cursor and ContentValues paths, the map must hold the already-unarchived
		// object.
		this.condition = (ArchivableObject) map.get(COL_CONDITION_NAME);
		Object objectscoreBonus = map.get(COL_SCORE_BONUS_NAME);
		if (objectscoreBonus != null) {
			this.scoreBonus = (Integer) objectscoreBonus;
		}
		Object objecttype = map.get(COL_TYPE_NAME);
		if (objecttype != null) {
			this.type = (Integer) objecttype;
		}
		this.uid = (String) map.get(COL_UID_NAME);
		Object objectunlocked = map.get(COL_UNLOCKED_NAME);
		if (objectunlocked != null) {
			// The map form expects a Boolean, not the integer used by the column.
			this.unlocked = ((Boolean) objectunlocked).booleanValue();
		}
		Object objecttrainingID = map.get(COL_TRAINING_ID_NAME);
		if (objecttrainingID != null) {
			this.trainingID = (Long) objecttrainingID;
		}
	}
	//endregion 

	@Override
	public void updateWithMap(Map<String, Object> map) {
		// Condition is read under "condition", and the other fields under the keys "score_bonus",
		// "(null)", "id" and "is_unlocked". An absent condition or uid becomes null, absent
		// numbers and flags keep their old values, and trainingID is not touched.
		this.condition = (ArchivableObject)map.get(CONDITION_ATTRIBUTE);
		Object objectscoreBonus = map.get(SCORE_BONUS_KEY);
		if(objectscoreBonus != null) {
			this.scoreBonus = (Integer) objectscoreBonus; 
		}
		Object objecttype = map.get(TYPE_KEY);
		if(objecttype != null) {
			this.type = (Integer) objecttype; 
		}
		this.uid = (String)map.get(UID_KEY);
		Object objectunlocked = map.get(UNLOCKED_KEY);
		if(objectunlocked != null) {
			this.unlocked = ((Boolean) objectunlocked).booleanValue(); 
		}
	}

	@Override
	public ContentValues contentValues() 
	{
		// Extends the superclass's values, so inherited columns are kept.
		final ContentValues contentValues = super.contentValues();

		// Archived to a string, which the cursor constructor unarchives when the row is loaded.
		contentValues.put(COL_CONDITION_NAME, SQLObjectArchiver.archiveObject(this.condition));
		contentValues.put(COL_SCORE_BONUS_NAME, this.scoreBonus);
		contentValues.put(COL_TYPE_NAME, this.type);
		contentValues.put(COL_UID_NAME, this.uid);
		// Written as 1 or 0, which matches the == 1 test used when loading.
		contentValues.put(COL_UNLOCKED_NAME, (this.unlocked ? 1 : 0));
		contentValues.put(COL_TRAINING_ID_NAME, this.trainingID);
		return contentValues;
	}

	//region GETTERS AND SETTERS

	public ArchivableObject getCondition() {
		return this.condition;
	}

	public void setCondition(ArchivableObject condition) {
		this.condition = condition;
	}

	public int getScoreBonus() {
		return this.scoreBonus;
	}

	public void setScoreBonus(int scoreBonus) {
		this.scoreBonus = scoreBonus;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Returns the same field as isUnlocked.
	 */
	public boolean getUnlocked() {
		return this.unlocked;
	}

	public boolean isUnlocked() {
		return this.unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public long getTrainingID() {
		return this.trainingID;
	}

	public void setTrainingID(long trainingID) {
		this.trainingID = trainingID;
	}

	public Training getTraining(){
		// The lookup uses the stored id, so it reflects the last setTraining or the loaded row.
		return (Training) this.getToOneRelationshipValue(TRAINING_RELATIONSHIP, this.trainingID);	
	}

	public void setTraining(Training training){
		if (training == null) {
			// A null training resets the id to EMPTY_RELATIONSHIP_ID_VALUE, so contentValues
			// stores no link.
			this.trainingID = EMPTY_RELATIONSHIP_ID_VALUE;
		} else {			
			this.trainingID = training.getId();
		}
		// Both the id and the object are updated, so the column and the cached relationship stay
		// consistent.
		this.setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
	}
	//endregion
}
