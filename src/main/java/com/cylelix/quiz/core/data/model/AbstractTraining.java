/*
 * Maps one Training record between a database cursor row, a ContentValues set and string-keyed
 * maps, and writes it back out as ContentValues through contentValues(). When the class loads, the
 * static block registers the classes behind the "Training.badges", "Training.categories" and
 * "Training.update" relationships. It also registers a helper that builds Training objects from
 * rows of the "Training" table. Each field has up to three name constants: *_KEY for
 * updateWithMap, *_ATTRIBUTE for the map constructor and COL_*_NAME for columns. The update
 * relationship is kept as the numeric updateID plus a value cached through the inherited to-one
 * relationship calls.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractTraining extends SQLObject {

    /**
     * Names read by updateWithMap; they match the attribute and column names except UID_KEY, which
     * is "id" where the attribute and column use "uid".
     */
    public static final String VERSION_KEY = "version";
    public static final String UID_KEY = "id";
    public static final String TITLE_KEY = "title";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String POSITION_KEY = "position";
    public static final String IMAGE_KEY = "image";
    public static final String DEFAULT_LANGUAGE_CODE_KEY = "defaultLanguageCode";
    public static final String CURRENT_LANGUAGE_CODE_KEY = "currentLanguageCode";
    public static final String AVAILABLE_LANGUAGES_CODES_KEY = "availableLanguagesCodes";
    public static final String ACCESSIBLE_KEY = "accessible";

    /**
     * Names read by the Map constructor; each equals its column name.
     */
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String TITLE_ATTRIBUTE = "title";
    public static final String TIMESTAMP_ATTRIBUTE = "timestamp";
    public static final String POSITION_ATTRIBUTE = "position";
    public static final String IMAGE_ATTRIBUTE = "image";
    public static final String DEFAULT_LANGUAGE_CODE_ATTRIBUTE = "defaultLanguageCode";
    public static final String CURRENT_LANGUAGE_CODE_ATTRIBUTE = "currentLanguageCode";
    public static final String AVAILABLE_LANGUAGES_CODES_ATTRIBUTE = "availableLanguagesCodes";
    public static final String ACCESSIBLE_ATTRIBUTE = "accessible";

    /**
     * Column names shared by the Cursor and ContentValues constructors and by contentValues(), so
     * a row written by contentValues() is read back under the same names.
     */
    public static final String COL_VERSION_NAME = "version";
    public static final String COL_UID_NAME = "uid";
    public static final String COL_TITLE_NAME = "title";
    public static final String COL_TIMESTAMP_NAME = "timestamp";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_IMAGE_NAME = "image";
    public static final String COL_DEFAULT_LANGUAGE_CODE_NAME = "defaultLanguageCode";
    public static final String COL_CURRENT_LANGUAGE_CODE_NAME = "currentLanguageCode";
    public static final String COL_AVAILABLE_LANGUAGES_CODES_NAME = "availableLanguagesCodes";
    public static final String COL_ACCESSIBLE_NAME = "accessible";
    /**
     * Foreign-key column holding updateID; the Map constructor also looks this column name up in
     * its map and casts the value to Long.
     */
    public static final String COL_UPDATE_ID_NAME = "TrainingUpdate_update_ID";

    /**
     * The static block joins each relationship name with the simple name of Training, e.g.
     * "Training" + "." + "badges" gives "Training.badges".
     */
    public static final String BADGES_RELATIONSHIP = "badges";
    public static final String CATEGORIES_RELATIONSHIP = "categories";
    public static final String UPDATE_RELATIONSHIP = "update";

    /* Static constructor, to initialize data structures when class is loaded */
    static {
        /* Relationship class init (maps relationships with their respective classes) */
        try {
            // Class.forName on X.class.getName() yields X itself; if one call throws, the puts
            // after it in this try are skipped and the trace is printed, but the helper below is
            // still registered.
            relationshipsClasses.put(Training.class.getSimpleName() + "." + BADGES_RELATIONSHIP, Class.forName(Badge.class.getName()));
            relationshipsClasses.put(Training.class.getSimpleName() + "." + CATEGORIES_RELATIONSHIP, Class.forName(QuestionCategory.class.getName()));
            relationshipsClasses.put(Training.class.getSimpleName() + "." + UPDATE_RELATIONSHIP, Class.forName(TrainingUpdate.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        /* Helper class init */
        classesHelpers.put(Training.class, new SQLObjectHelper<Training>(getTableName()) {
            @Override
            public Training buildObject(final Cursor cursor) {
                return new Training(cursor);
            }
        });
    }

    public static String getTableName() {
        return "Training";
    }

    /**
     * Calling this static method initializes the class first, so the static block has already
     * stored the helper; the cast restores the type the shared map does not keep.
     */
    public static SQLObjectHelper<Training> helper() {
        return (SQLObjectHelper<Training>) classesHelpers.get(Training.class);
    }

    /* Attributes */
    private String uid;
    private boolean accessible;
    /**
     * Held as an ArchivableObject in memory but stored as the string produced by
     * SQLObjectArchiver.
     */
    private ArchivableObject availableLanguagesCodes;
    private String currentLanguageCode;
    private String defaultLanguageCode;
    private String image;
    private int position;
    private int timestamp;
    private String title;
    private int version;
    /**
     * Id of the linked TrainingUpdate row; setUpdate keeps it in step with the cached relationship
     * value.
     */
    private long updateID;

    /* Constructors */
    public AbstractTraining() {
    }

    /**
     * Reads one row, and each COL_* column must be present in the cursor's projection.
     */
    public AbstractTraining(final Cursor c) {
        super(c);
        // Booleans are stored as integers, so only 1 reads as true; 0 or any other number reads as
        // false.
        accessible = c.getInt(c.getColumnIndex(COL_ACCESSIBLE_NAME)) == 1;
        // Turns the stored string back into an object, the inverse of the archiveObject call in
        // contentValues().
        availableLanguagesCodes = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_AVAILABLE_LANGUAGES_CODES_NAME)));
        currentLanguageCode = c.getString(c.getColumnIndex(COL_CURRENT_LANGUAGE_CODE_NAME));
        defaultLanguageCode = c.getString(c.getColumnIndex(COL_DEFAULT_LANGUAGE_CODE_NAME));
        image = c.getString(c.getColumnIndex(COL_IMAGE_NAME));
        position = c.getInt(c.getColumnIndex(COL_POSITION_NAME));
        timestamp = c.getInt(c.getColumnIndex(COL_TIMESTAMP_NAME));
        title = c.getString(c.getColumnIndex(COL_TITLE_NAME));
        uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        version = c.getInt(c.getColumnIndex(COL_VERSION_NAME));
        updateID = c.getLong(c.getColumnIndex(COL_UPDATE_ID_NAME));
    }

    /**
     * Primitive fields are set only when their value is present, so a missing key keeps false or
     * 0; string and archived fields become null when missing.
     */
    public AbstractTraining(final ContentValues c) {
        super(c);
        Object tmpObject;

        // A stored 1 sets accessible to true, a stored 0 sets it to false, and an absent key
        // leaves it false.
        tmpObject = c.getAsInteger(COL_ACCESSIBLE_NAME);
        if (tmpObject != null) this.accessible = ((Integer) tmpObject == 1);
        availableLanguagesCodes = SQLObjectArchiver.unarchiveObject(c.getAsString(COL_AVAILABLE_LANGUAGES_CODES_NAME));
        this.currentLanguageCode = c.getAsString(COL_CURRENT_LANGUAGE_CODE_NAME);
        this.defaultLanguageCode = c.getAsString(COL_DEFAULT_LANGUAGE_CODE_NAME);
        this.image = c.getAsString(COL_IMAGE_NAME);
        tmpObject = c.getAsInteger(COL_POSITION_NAME);
        if (tmpObject != null) this.position = (Integer) tmpObject;
        tmpObject = c.getAsInteger(COL_TIMESTAMP_NAME);
        if (tmpObject != null) this.timestamp = (Integer) tmpObject;
        this.title = c.getAsString(COL_TITLE_NAME);
        this.uid = c.getAsString(COL_UID_NAME);
        tmpObject = c.getAsInteger(COL_VERSION_NAME);
        if (tmpObject != null) this.version = (Integer) tmpObject;
        // Read with getAsLong because contentValues() puts updateID as a long.
        tmpObject = c.getAsLong(COL_UPDATE_ID_NAME);
        if (tmpObject != null) this.updateID = (Long) tmpObject;
    }

    /**
     * Primitives take a map value only when it is non-null, while object fields take whatever the
     * map holds, including null. Values must already have the field's boxed type (Boolean,
     * Integer, Long) or the casts throw ClassCastException.
     */
    public AbstractTraining(final Map<String, Object> map) {
        super(map);
        Object tmpObject;

        tmpObject = map.get(ACCESSIBLE_ATTRIBUTE);
        if (tmpObject != null) this.accessible = (Boolean) tmpObject;
        availableLanguagesCodes = (ArchivableObject) map.get(AVAILABLE_LANGUAGES_CODES_ATTRIBUTE);
        this.currentLanguageCode = (String) map.get(CURRENT_LANGUAGE_CODE_ATTRIBUTE);
        this.defaultLanguageCode = (String) map.get(DEFAULT_LANGUAGE_CODE_ATTRIBUTE);
        this.image = (String) map.get(IMAGE_ATTRIBUTE);
        tmpObject = map.get(POSITION_ATTRIBUTE);
        if (tmpObject != null) this.position = (Integer) tmpObject;
        tmpObject = map.get(TIMESTAMP_ATTRIBUTE);
        if (tmpObject != null) this.timestamp = (Integer) tmpObject;
        this.title = (String) map.get(TITLE_ATTRIBUTE);
        this.uid = (String) map.get(UID_ATTRIBUTE);
        tmpObject = map.get(VERSION_ATTRIBUTE);
        if (tmpObject != null) this.version = (Integer) tmpObject;
        tmpObject = map.get(COL_UPDATE_ID_NAME);
        if (tmpObject != null) this.updateID = (Long) tmpObject;
    }

    /* SQLObject methods */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        // Reads the *_KEY names, so uid comes from "id". A missing key leaves a primitive field
        // unchanged but sets a string or archived field to null. updateID and the cached update
        // are not read here.
        Object tmpObject;

        tmpObject = map.get(ACCESSIBLE_KEY);
        if (tmpObject != null) this.accessible = (Boolean) tmpObject;
        availableLanguagesCodes = (ArchivableObject) map.get(AVAILABLE_LANGUAGES_CODES_KEY);
        this.currentLanguageCode = (String) map.get(CURRENT_LANGUAGE_CODE_KEY);
        this.defaultLanguageCode = (String) map.get(DEFAULT_LANGUAGE_CODE_KEY);
        this.image = (String) map.get(IMAGE_KEY);
        tmpObject = map.get(POSITION_KEY);
        if (tmpObject != null) this.position = (Integer) tmpObject;
        tmpObject = map.get(TIMESTAMP_KEY);
        if (tmpObject != null) this.timestamp = (Integer) tmpObject;
        this.title = (String) map.get(TITLE_KEY);
        this.uid = (String) map.get(UID_KEY);
        tmpObject = map.get(VERSION_KEY);
        if (tmpObject != null) this.version = (Integer) tmpObject;
    }

    @Override
    public ContentValues contentValues() {
        // Starting from the superclass values puts the inherited columns in the same set as these.
        ContentValues c = super.contentValues();
        // Written as 1 or 0 to match the == 1 test on read.
        c.put(COL_ACCESSIBLE_NAME, accessible ? 1 : 0);
        c.put(COL_AVAILABLE_LANGUAGES_CODES_NAME, SQLObjectArchiver.archiveObject(availableLanguagesCodes));
        c.put(COL_CURRENT_LANGUAGE_CODE_NAME, currentLanguageCode);
        c.put(COL_DEFAULT_LANGUAGE_CODE_NAME, defaultLanguageCode);
        c.put(COL_IMAGE_NAME, image);
        c.put(COL_POSITION_NAME, position);
        c.put(COL_TIMESTAMP_NAME, timestamp);
        c.put(COL_TITLE_NAME, title);
        c.put(COL_UID_NAME, uid);
        c.put(COL_VERSION_NAME, version);
        // Holds EMPTY_RELATIONSHIP_ID_VALUE when setUpdate was last given null.
        c.put(COL_UPDATE_ID_NAME, updateID);
        return c;
    }


    /* Getters/setters */
    
    public boolean getAccessible() {
        return accessible;
    }

    /**
     * Returns the same value as getAccessible.
     */
    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    
    public ArchivableObject getAvailableLanguagesCodes() {
        return availableLanguagesCodes;
    }

    public void setAvailableLanguagesCodes(ArchivableObject availableLanguagesCodes) {
        this.availableLanguagesCodes = availableLanguagesCodes;
    }

    
    public String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    public void setCurrentLanguageCode(String currentLanguageCode) {
        this.currentLanguageCode = currentLanguageCode;
    }

    
    public String getDefaultLanguageCode() {
        return defaultLanguageCode;
    }

    public void setDefaultLanguageCode(String defaultLanguageCode) {
        this.defaultLanguageCode = defaultLanguageCode;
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

    
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    
    public long getUpdateID() {
        return updateID;
    }

    public void setUpdateID(final long updateID) {
        this.updateID = updateID;
    }

    public TrainingUpdate getUpdate() {
        // Resolves the related TrainingUpdate through the inherited lookup, given the relationship
        // name and the stored updateID.
        return (TrainingUpdate) this.getToOneRelationshipValue(UPDATE_RELATIONSHIP, updateID);
    }

    public void setUpdate(TrainingUpdate update) {
        // A null update sets the foreign key to EMPTY_RELATIONSHIP_ID_VALUE; otherwise the
        // update's own id is stored, so the id and the cached value refer to the same object.
        if (update == null) {
            this.updateID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            this.updateID = update.getId();
        }
        // Caches the object, or null, under the relationship name once the id has been set.
        this.setToOneRelationshipValue(UPDATE_RELATIONSHIP, update);
    }


}
