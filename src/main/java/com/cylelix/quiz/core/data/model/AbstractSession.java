/*
 * Converts a session record between a database row (Cursor), a ContentValues set and a Map, and
 * serialises it back with contentValues(). Three object-valued fields (badges, duelData,
 * questions) are stored in their columns as strings produced by SQLObjectArchiver, and two boolean
 * flags are stored as the integers 1 and 0. The static block registers, under the table name
 * "Session", a helper that builds a Session from a cursor. Unlike the other conversions, the Map
 * constructor does not read fields itself; it passes the map to the inherited configureWithMap.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractSession extends SQLObject {
	
	//Predefined keys
	public static final String ACTIVITY_ID_KEY = "activityId";
	public static final String BADGES_KEY = "badges";
	public static final String CAN_BE_UPLOADED_KEY = "canBeUploaded";
	public static final String CREATED_KEY = "created";
	public static final String DUEL_DATA_KEY = "duelData";
	public static final String DUEL_MESSAGE_KEY = "duelMessage";
	public static final String HOST_SESSION_ID_KEY = "hostSessionId";
	/**
	 * The uid is looked up in maps under "id" (used by updateWithMap), while its attribute and
	 * column name is "uid".
	 */
	public static final String UID_KEY = "id";
	public static final String LEARNER_ID_KEY = "learnerId";
	public static final String LEVEL_KEY = "level";
	public static final String OPPONENT_ID_KEY = "opponentId";
	public static final String POINTS_KEY = "points";
	public static final String PROGRESS_KEY = "progress";
	public static final String QUESTIONS_KEY = "questions";
	public static final String SCORE_KEY = "score";
	public static final String TIME_KEY = "time";
	public static final String TYPE_KEY = "type";
	public static final String UPLOADING_KEY = "uploading";
	
	//Predefined attributes
	public static final String ACTIVITY_ID_ATTRIBUTE = "activityId";
	public static final String BADGES_ATTRIBUTE = "badges";
	public static final String CAN_BE_UPLOADED_ATTRIBUTE = "canBeUploaded";
	public static final String CREATED_ATTRIBUTE = "created";
	public static final String DUEL_DATA_ATTRIBUTE = "duelData";
	public static final String DUEL_MESSAGE_ATTRIBUTE = "duelMessage";
	public static final String HOST_SESSION_ID_ATTRIBUTE = "hostSessionId";
	public static final String LEARNER_ID_ATTRIBUTE = "learnerId";
	public static final String LEVEL_ATTRIBUTE = "level";
	public static final String OPPONENT_ID_ATTRIBUTE = "opponentId";
	public static final String POINTS_ATTRIBUTE = "points";
	public static final String PROGRESS_ATTRIBUTE = "progress";
	public static final String QUESTIONS_ATTRIBUTE = "questions";
	public static final String SCORE_ATTRIBUTE = "score";
	public static final String TIME_ATTRIBUTE = "time";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String UID_ATTRIBUTE = "uid";
	public static final String UPLOADING_ATTRIBUTE = "uploading";
	
	//Predefined column names
	public static final String COL_ACTIVITY_ID_NAME = "activityId";
	public static final String COL_BADGES_NAME = "badges";
	public static final String COL_CAN_BE_UPLOADED_NAME = "canBeUploaded";
	public static final String COL_CREATED_NAME = "created";
	public static final String COL_DUEL_DATA_NAME = "duelData";
	public static final String COL_DUEL_MESSAGE_NAME = "duelMessage";
	public static final String COL_HOST_SESSION_ID_NAME = "hostSessionId";
	public static final String COL_UID_NAME = "uid";
	public static final String COL_LEARNER_ID_NAME = "learnerId";
	public static final String COL_LEVEL_NAME = "level";
	public static final String COL_OPPONENT_ID_NAME = "opponentId";
	public static final String COL_POINTS_NAME = "points";
	public static final String COL_PROGRESS_NAME = "progress";
	public static final String COL_QUESTIONS_NAME = "questions";
	public static final String COL_SCORE_NAME = "score";
	public static final String COL_TIME_NAME = "time";
	public static final String COL_TYPE_NAME = "type";
	public static final String COL_UPLOADING_NAME = "uploading";
	
	//Predefined properties
	private String activityId;
	/**
	 * badges, duelData and questions are archived to strings on write and unarchived on read;
	 * updateWithMap assigns them directly, without going through the archiver.
	 */
	private ArchivableObject badges;
	private boolean canBeUploaded;
	private int created;
	private ArchivableObject duelData;
	private String duelMessage;
	private String hostSessionId;
	private String learnerId;
	private int level;
	private String opponentId;
	private int points;
	private double progress;
	private ArchivableObject questions;
	private int score;
	private double time;
	private String type;
	private String uid;
	private boolean uploading;

	//Predefined getters and setters
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public ArchivableObject getBadges() {
		return badges;
	}

	public void setBadges(ArchivableObject badges) {
		this.badges = badges;
	}

	public boolean getCanBeUploaded() {
		return canBeUploaded;
	}

	/**
	 * Both isCanBeUploaded and getCanBeUploaded return the same field.
	 */
	public boolean isCanBeUploaded() {
		return canBeUploaded;
	}

	public void setCanBeUploaded(boolean canBeUploaded) {
		this.canBeUploaded = canBeUploaded;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public ArchivableObject getDuelData() {
		return duelData;
	}

	public void setDuelData(ArchivableObject duelData) {
		this.duelData = duelData;
	}

	public String getDuelMessage() {
		return duelMessage;
	}

	public void setDuelMessage(String duelMessage) {
		this.duelMessage = duelMessage;
	}

	public String getHostSessionId() {
		return hostSessionId;
	}

	public void setHostSessionId(String hostSessionId) {
		this.hostSessionId = hostSessionId;
	}
	
	public String getLearnerId() {
		return learnerId;
	}

	public void setLearnerId(String learnerId) {
		this.learnerId = learnerId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(String opponentId) {
		this.opponentId = opponentId;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public ArchivableObject getQuestions() {
		return questions;
	}

	public void setQuestions(ArchivableObject questions) {
		this.questions = questions;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean getUploading() {
		return uploading;
	}

	public boolean isUploading() {
		return uploading;
	}

	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}


	
	static {
		// Registers the cursor-to-Session factory keyed by Session.class; helper() reads it back
		// from that key with an unchecked cast. No relationship classes are registered for
		// sessions.
		classesHelpers.put(Session.class, new SQLObjectHelper<Session>(getTableName()) {
			@Override
			public Session buildObject(Cursor cursor) {
				return new Session(cursor);
			}
		});
	}
	public static SQLObjectHelper<Session> helper() {
		return (SQLObjectHelper<Session>)classesHelpers.get(Session.class);
	}
	
	public static String getTableName() {
		return "Session";
	}
	
	public AbstractSession() {
		super();
	}

	public AbstractSession(Cursor cursor) {
		super(cursor);
		this.activityId = cursor.getString(cursor.getColumnIndex(COL_ACTIVITY_ID_NAME));
		// The column holds the archived string written by contentValues(), which
		// SQLObjectArchiver.unarchiveObject turns back into an ArchivableObject.
		this.badges = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_BADGES_NAME)));
		// Only the exact value 1 maps to true; 0, or any other integer such as 2, gives false,
		// matching the 1/0 written by contentValues().
		this.canBeUploaded = cursor.getInt(cursor.getColumnIndex(COL_CAN_BE_UPLOADED_NAME))==1?true:false;
		this.created = cursor.getInt(cursor.getColumnIndex(COL_CREATED_NAME));
		this.duelData = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_DUEL_DATA_NAME)));
		this.duelMessage = cursor.getString(cursor.getColumnIndex(COL_DUEL_MESSAGE_NAME));
		this.hostSessionId = cursor.getString(cursor.getColumnIndex(COL_HOST_SESSION_ID_NAME));
		this.learnerId = cursor.getString(cursor.getColumnIndex(COL_LEARNER_ID_NAME));
		this.level = cursor.getInt(cursor.getColumnIndex(COL_LEVEL_NAME));
		this.opponentId = cursor.getString(cursor.getColumnIndex(COL_OPPONENT_ID_NAME));
		this.points = cursor.getInt(cursor.getColumnIndex(COL_POINTS_NAME));
		this.progress = cursor.getDouble(cursor.getColumnIndex(COL_PROGRESS_NAME));
		this.questions = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_QUESTIONS_NAME)));
		this.score = cursor.getInt(cursor.getColumnIndex(COL_SCORE_NAME));
		this.time = cursor.getDouble(cursor.getColumnIndex(COL_TIME_NAME));
		this.type = cursor.getString(cursor.getColumnIndex(COL_TYPE_NAME));
		this.uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
		this.uploading = cursor.getInt(cursor.getColumnIndex(COL_UPLOADING_NAME))==1?true:false;
	}

	public AbstractSession(ContentValues values) {
		super(values);
		this.activityId = values.getAsString(COL_ACTIVITY_ID_NAME);
		this.badges = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_BADGES_NAME));
		// When a column is absent or null, the primitive field keeps its current value. When it is
		// present, the same rule applies as for the cursor: 1 is true, and any other value is
		// false.
		Integer canBeUploadedValue = values.getAsInteger(COL_CAN_BE_UPLOADED_NAME);
		if (canBeUploadedValue != null) {
			this.canBeUploaded = canBeUploadedValue==1?true:false;
		}
		Integer createdValue = values.getAsInteger(COL_CREATED_NAME);
		if (createdValue != null) {
			this.created = createdValue;
		}
		this.duelData = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_DUEL_DATA_NAME));
		this.duelMessage = values.getAsString(COL_DUEL_MESSAGE_NAME);
		this.hostSessionId = values.getAsString(COL_HOST_SESSION_ID_NAME);
		this.learnerId = values.getAsString(COL_LEARNER_ID_NAME);
		Integer levelValue = values.getAsInteger(COL_LEVEL_NAME);
		if (levelValue != null) {
			this.level = levelValue;
		}
		this.opponentId = values.getAsString(COL_OPPONENT_ID_NAME);
		Integer pointsValue = values.getAsInteger(COL_POINTS_NAME);
		if (pointsValue != null) {
			this.points = pointsValue;
		}
		// progress and time are doubles, so they are read with getAsDouble. A missing value leaves
		// the field unchanged.
		Double progressValue = values.getAsDouble(COL_PROGRESS_NAME);
		if (progressValue != null) {
			this.progress = progressValue;
		}
		this.questions = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_QUESTIONS_NAME));
		Integer scoreValue = values.getAsInteger(COL_SCORE_NAME);
		if (scoreValue != null) {
			this.score = scoreValue;
		}
		Double timeValue = values.getAsDouble(COL_TIME_NAME);
		if (timeValue != null) {
			this.time = timeValue;
		}
		this.type = values.getAsString(COL_TYPE_NAME);
		this.uid = values.getAsString(COL_UID_NAME);
		Integer uploadingValue = values.getAsInteger(COL_UPLOADING_NAME);
		if (uploadingValue != null) {
			this.uploading = uploadingValue==1?true:false;
		}
	}
	
	public AbstractSession(Map<String, Object> map) {
		super(map);
		// All field mapping for the Map form is delegated to configureWithMap; this constructor
		// sets no fields directly.
		configureWithMap(map);
	}
	
	@Override
	public void updateWithMap(Map<String, Object> map) {
		// A missing key sets String and ArchivableObject fields to null but leaves int, double and
		// boolean fields unchanged. The flags must arrive as Boolean objects, not as 1/0 integers:
		// an Integer under "uploading" would throw a ClassCastException.
		this.activityId = (String)map.get(ACTIVITY_ID_KEY);
		this.badges = (ArchivableObject)map.get(BADGES_KEY);
		Object canBeUploadedValue = map.get(CAN_BE_UPLOADED_KEY);
		if (canBeUploadedValue != null) {
			this.canBeUploaded = (Boolean)canBeUploadedValue;
		}
		Object createdValue = map.get(CREATED_KEY);
		if (createdValue != null) {
			this.created = (Integer)createdValue;
		}
		this.duelData = (ArchivableObject)map.get(DUEL_DATA_KEY);
		this.duelMessage = (String)map.get(DUEL_MESSAGE_KEY);
		this.hostSessionId = (String)map.get(HOST_SESSION_ID_KEY);
		this.learnerId = (String)map.get(LEARNER_ID_KEY);
		Object levelValue = map.get(LEVEL_KEY);
		if (levelValue != null) {
			this.level = (Integer)levelValue;
		}
		this.opponentId = (String)map.get(OPPONENT_ID_KEY);
		Object pointsValue = map.get(POINTS_KEY);
		if (pointsValue != null) {
			this.points = (Integer)pointsValue;
		}
		Object progressValue = map.get(PROGRESS_KEY);
		if (progressValue != null) {
			// The progress value must be a boxed Double; an Integer such as 1 would fail the cast
			// even though a whole-number progress is valid.
			this.progress = (Double)progressValue;
		}
		this.questions = (ArchivableObject)map.get(QUESTIONS_KEY);
		Object scoreValue = map.get(SCORE_KEY);
		if (scoreValue != null) {
			this.score = (Integer)scoreValue;
		}
		Object timeValue = map.get(TIME_KEY);
		if (timeValue != null) {
			this.time = (Double)timeValue;
		}
		this.type = (String)map.get(TYPE_KEY);
		// Reads the uid from UID_KEY ("id"), not from "uid".
		this.uid = (String)map.get(UID_KEY);
		Object uploadingValue = map.get(UPLOADING_KEY);
		if (uploadingValue != null) {
			this.uploading = (Boolean)uploadingValue;
		}
	}
	
	@Override
	public ContentValues contentValues() {
		ContentValues values = super.contentValues();
		values.put(COL_ACTIVITY_ID_NAME, this.activityId);
		// Archives each object to a string so that it fits in a text column; the constructors
		// reverse this with unarchiveObject.
		values.put(COL_BADGES_NAME, SQLObjectArchiver.archiveObject(this.badges));
		// Booleans are stored as 1 or 0 because both constructors treat only 1 as true.
		values.put(COL_CAN_BE_UPLOADED_NAME, this.canBeUploaded?1:0);
		values.put(COL_CREATED_NAME, this.created);
		values.put(COL_DUEL_DATA_NAME, SQLObjectArchiver.archiveObject(this.duelData));
		values.put(COL_DUEL_MESSAGE_NAME, this.duelMessage);
		values.put(COL_HOST_SESSION_ID_NAME, this.hostSessionId);
		values.put(COL_LEARNER_ID_NAME, this.learnerId);
		values.put(COL_LEVEL_NAME, this.level);
		values.put(COL_OPPONENT_ID_NAME, this.opponentId);
		values.put(COL_POINTS_NAME, this.points);
		values.put(COL_PROGRESS_NAME, this.progress);
		values.put(COL_QUESTIONS_NAME, SQLObjectArchiver.archiveObject(this.questions));
		values.put(COL_SCORE_NAME, this.score);
		values.put(COL_TIME_NAME, this.time);
		values.put(COL_TYPE_NAME, this.type);
		values.put(COL_UID_NAME, this.uid);
		values.put(COL_UPLOADING_NAME, this.uploading?1:0);
		return values;
	}

}
