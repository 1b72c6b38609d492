/*
 * Maps one TrainingUpdate record between a database cursor row, a ContentValues set and
 * string-keyed maps, and writes it back out as ContentValues through contentValues(). When the
 * class loads, the static block registers Training as the class behind "TrainingUpdate.training"
 * and registers a helper that builds TrainingUpdate objects from rows of the "TrainingUpdate"
 * table. The assets manifest, changelog and training manifest are ArchivableObjects in memory and
 * strings from SQLObjectArchiver in their columns. The linked Training is kept as trainingID plus
 * a value cached through the inherited to-one relationship calls, and setTraining updates both
 * together.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractTrainingUpdate extends SQLObject {

    /**
     * Names read by updateWithMap; two differ from their column names: "training" for the training
     * manifest and "assets" for the assets manifest.
     */
    public static final String VERSION_KEY = "version";
    public static final String USER_NOTIFIED_NOT_ENOUGH_SPACE_KEY = "userNotifiedNotEnoughSpace";
    public static final String UPDATE_SIZE_KEY = "updateSize";
    public static final String TRAINING_MANIFEST_KEY = "training";
    public static final String STATUS_KEY = "status";
    public static final String ROOT_URL_KEY = "rootURL";
    public static final String REQUIRED_PLATFORM_VERSION_KEY = "requiredPlatformVersion";
    public static final String DOWNLOADED_SIZE_KEY = "downloadedSize";
    public static final String CHANGELOG_KEY = "changelog";
    public static final String ASSETS_MANIFEST_KEY = "assets";

    /**
     * Names read by the Map constructor; each equals its column name.
     */
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String USER_NOTIFIED_NOT_ENOUGH_SPACE_ATTRIBUTE = "userNotifiedNotEnoughSpace";
    public static final String UPDATE_SIZE_ATTRIBUTE = "updateSize";
    public static final String TRAINING_MANIFEST_ATTRIBUTE = "trainingManifest";
    public static final String STATUS_ATTRIBUTE = "status";
    public static final String ROOT_URL_ATTRIBUTE = "rootURL";
    public static final String REQUIRED_PLATFORM_VERSION_ATTRIBUTE = "requiredPlatformVersion";
    public static final String DOWNLOADED_SIZE_ATTRIBUTE = "downloadedSize";
    public static final String CHANGELOG_ATTRIBUTE = "changelog";
    public static final String ASSETS_MANIFEST_ATTRIBUTE = "assetsManifest";

    public static final String COL_VERSION_NAME = "version";
    public static final String COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME = "userNotifiedNotEnoughSpace";
    public static final String COL_UPDATE_SIZE_NAME = "updateSize";
    public static final String COL_TRAINING_MANIFEST_NAME = "trainingManifest";
    /**
     * Foreign-key column holding trainingID; the Map constructor also looks this column name up in
     * its map and casts the value to Long.
     */
    public static final String COL_TRAINING_ID_NAME = "Training_training_ID";
    public static final String COL_STATUS_NAME = "status";
    public static final String COL_ROOT_URL_NAME = "rootURL";
    public static final String COL_REQUIRED_PLATFORM_VERSION_NAME = "requiredPlatformVersion";
    public static final String COL_DOWNLOADED_SIZE_NAME = "downloadedSize";
    public static final String COL_CHANGELOG_NAME = "changelog";
    public static final String COL_ASSETS_MANIFEST_NAME = "assetsManifest";

    /**
     * The static block joins this with the simple class name, giving "TrainingUpdate.training".
     */
    public static final String TRAINING_RELATIONSHIP = "training";

    /* Static constructor, to initialize data structures when class is loaded */
    static {
        /* Relationship class init (maps relationships with their respective classes) */
        try {
            // Class.forName on Training.class.getName() yields Training itself; if it throws, the
            // trace is printed and the helper below is still registered.
            relationshipsClasses.put(TrainingUpdate.class.getSimpleName() + "." + TRAINING_RELATIONSHIP, Class.forName(Training.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        /* Helper class init */
        classesHelpers.put(TrainingUpdate.class, new SQLObjectHelper<TrainingUpdate>(getTableName()) {
            @Override
            public TrainingUpdate buildObject(final Cursor cursor) {
                return new TrainingUpdate(cursor);
            }
        });
    }

    public static String getTableName() {
        return "TrainingUpdate";
    }

    public static SQLObjectHelper<TrainingUpdate> helper() {
        // Calling this static method initializes the class first, so the helper is already stored;
        // the cast restores the type the shared map does not keep.
        return (SQLObjectHelper<TrainingUpdate>) classesHelpers.get(TrainingUpdate.class);
    }

    /* Attributes */
    private ArchivableObject assetsManifest;
    private ArchivableObject changelog;
    private int downloadedSize;
    private int requiredPlatformVersion;
    private String rootURL;
    private int status;
    private ArchivableObject trainingManifest;
    private int updateSize;
    /**
     * Stored as 1 or 0 in its column.
     */
    private boolean userNotifiedNotEnoughSpace;
    private int version;
    /**
     * Id of the linked Training row; setTraining keeps it in step with the cached relationship
     * value.
     */
    private long trainingID;

    /* Constructors */
    public AbstractTrainingUpdate() {
    }

    /**
     * Reads one row, and each COL_* column must be present in the cursor's projection.
     */
    public AbstractTrainingUpdate(final Cursor c) {
        super(c);
        // The three archived columns are decoded by SQLObjectArchiver, the inverse of the
        // archiveObject calls in contentValues().
        assetsManifest = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_ASSETS_MANIFEST_NAME)));
        changelog = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_CHANGELOG_NAME)));
        downloadedSize = c.getInt(c.getColumnIndex(COL_DOWNLOADED_SIZE_NAME));
        requiredPlatformVersion = c.getInt(c.getColumnIndex(COL_REQUIRED_PLATFORM_VERSION_NAME));
        rootURL = c.getString(c.getColumnIndex(COL_ROOT_URL_NAME));
        status = c.getInt(c.getColumnIndex(COL_STATUS_NAME));
        trainingManifest = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_TRAINING_MANIFEST_NAME)));
        updateSize = c.getInt(c.getColumnIndex(COL_UPDATE_SIZE_NAME));
        // Only a stored 1 reads as true; 0 or any other number reads as false.
        userNotifiedNotEnoughSpace = c.getInt(c.getColumnIndex(COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME)) == 1;
        version = c.getInt(c.getColumnIndex(COL_VERSION_NAME));
        trainingID = c.getLong(c.getColumnIndex(COL_TRAINING_ID_NAME));
    }

    /**
     * Primitive fields are set only when their value is present, so a missing key keeps false or
     * 0; rootURL and the archived fields take whatever the set holds.
     */
    public AbstractTrainingUpdate(final ContentValues c) {
        super(c);
        Object tmpObject;

        assetsManifest = SQLObjectArchiver.unarchiveObject(c.getAsString(COL_ASSETS_MANIFEST_NAME));
        changelog = SQLObjectArchiver.unarchiveObject(c.getAsString(COL_CHANGELOG_NAME));
        tmpObject = c.getAsInteger(COL_DOWNLOADED_SIZE_NAME);
        if (tmpObject != null) this.downloadedSize = (Integer) tmpObject;
        tmpObject = c.getAsInteger(COL_REQUIRED_PLATFORM_VERSION_NAME);
        if (tmpObject != null) this.requiredPlatformVersion = (Integer) tmpObject;
        this.rootURL = c.getAsString(COL_ROOT_URL_NAME);
        tmpObject = c.getAsInteger(COL_STATUS_NAME);
        if (tmpObject != null) this.status = (Integer) tmpObject;
        trainingManifest = SQLObjectArchiver.unarchiveObject(c.getAsString(COL_TRAINING_MANIFEST_NAME));
        tmpObject = c.getAsInteger(COL_UPDATE_SIZE_NAME);
        if (tmpObject != null) this.updateSize = (Integer) tmpObject;
        tmpObject = c.getAsInteger(COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME);
        // A stored 1 sets the flag true, 0 sets it false, and an absent key leaves it false.
        if (tmpObject != null) this.userNotifiedNotEnoughSpace = ((Integer) tmpObject == 1);
        tmpObject = c.getAsInteger(COL_VERSION_NAME);
        if (tmpObject != null) this.version = (Integer) tmpObject;
        tmpObject = c.getAsLong(COL_TRAINING_ID_NAME);
        // Read with getAsLong because contentValues() puts trainingID as a long.
        if (tmpObject != null) this.trainingID = (Long) tmpObject;
    }

    /**
     * Primitives take a map value only when it is non-null, while object fields take whatever the
     * map holds, including null. Values must already have the field's boxed type or the casts
     * throw ClassCastException; the flag here is a Boolean, not the integer used in columns.
     */
    public AbstractTrainingUpdate(final Map<String, Object> map) {
        super(map);
        Object tmpObject;

        assetsManifest = (ArchivableObject) map.get(ASSETS_MANIFEST_ATTRIBUTE);
        changelog = (ArchivableObject) map.get(CHANGELOG_ATTRIBUTE);
        tmpObject = map.get(DOWNLOADED_SIZE_ATTRIBUTE);
        if (tmpObject != null) this.downloadedSize = (Integer) tmpObject;
        tmpObject = map.get(REQUIRED_PLATFORM_VERSION_ATTRIBUTE);
        if (tmpObject != null) this.requiredPlatformVersion = (Integer) tmpObject;
        this.rootURL = (String) map.get(ROOT_URL_ATTRIBUTE);
        tmpObject = map.get(STATUS_ATTRIBUTE);
        if (tmpObject != null) this.status = (Integer) tmpObject;
        trainingManifest = (ArchivableObject) map.get(TRAINING_MANIFEST_ATTRIBUTE);
        tmpObject = map.get(UPDATE_SIZE_ATTRIBUTE);
        if (tmpObject != null) this.updateSize = (Integer) tmpObject;
        tmpObject = map.get(USER_NOTIFIED_NOT_ENOUGH_SPACE_ATTRIBUTE);
        if (tmpObject != null) this.userNotifiedNotEnoughSpace = (Boolean) tmpObject;
        tmpObject = map.get(VERSION_ATTRIBUTE);
        if (tmpObject != null) this.version = (Integer) tmpObject;
        tmpObject = map.get(COL_TRAINING_ID_NAME);
        if (tmpObject != null) this.trainingID = (Long) tmpObject;
    }


    /* SQLObject methods */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        // Reads the *_KEY names, so the training manifest comes from "training" and the assets
        // manifest from "assets". A missing key leaves a primitive unchanged but sets rootURL or
        // an archived field to null. trainingID and the cached training are not read here.
        Object tmpObject;

        assetsManifest = (ArchivableObject) map.get(ASSETS_MANIFEST_KEY);
        changelog = (ArchivableObject) map.get(CHANGELOG_KEY);
        tmpObject = map.get(DOWNLOADED_SIZE_KEY);
        if (tmpObject != null) this.downloadedSize = (Integer) tmpObject;
        tmpObject = map.get(REQUIRED_PLATFORM_VERSION_KEY);
        if (tmpObject != null) this.requiredPlatformVersion = (Integer) tmpObject;
        this.rootURL = (String) map.get(ROOT_URL_KEY);
        tmpObject = map.get(STATUS_KEY);
        if (tmpObject != null) this.status = (Integer) tmpObject;
        // This key is the same string as TRAINING_RELATIONSHIP, but here it supplies the training
        // manifest.
        trainingManifest = (ArchivableObject) map.get(TRAINING_MANIFEST_KEY);
        tmpObject = map.get(UPDATE_SIZE_KEY);
        if (tmpObject != null) this.updateSize = (Integer) tmpObject;
        tmpObject = map.get(USER_NOTIFIED_NOT_ENOUGH_SPACE_KEY);
        if (tmpObject != null) this.userNotifiedNotEnoughSpace = (Boolean) tmpObject;
        tmpObject = map.get(VERSION_KEY);
        if (tmpObject != null) this.version = (Integer) tmpObject;
    }

    @Override
    public ContentValues contentValues() {
        // Starting from the superclass values puts the inherited columns in the same set as these.
        ContentValues c = super.contentValues();
        // Each archived field is stored as the string from SQLObjectArchiver, matching the
        // unarchiveObject calls in both constructors.
        c.put(COL_ASSETS_MANIFEST_NAME, SQLObjectArchiver.archiveObject(assetsManifest));
        c.put(COL_CHANGELOG_NAME, SQLObjectArchiver.archiveObject(changelog));
        c.put(COL_DOWNLOADED_SIZE_NAME, downloadedSize);
        c.put(COL_REQUIRED_PLATFORM_VERSION_NAME, requiredPlatformVersion);
        c.put(COL_ROOT_URL_NAME, rootURL);
        c.put(COL_STATUS_NAME, status);
        c.put(COL_TRAINING_MANIFEST_NAME, SQLObjectArchiver.archiveObject(trainingManifest));
        c.put(COL_UPDATE_SIZE_NAME, updateSize);
        // Written as 1 or 0 to match the == 1 test on read.
        c.put(COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME, userNotifiedNotEnoughSpace ? 1 : 0);
        c.put(COL_VERSION_NAME, version);
        // Holds EMPTY_RELATIONSHIP_ID_VALUE when setTraining was last given null.
        c.put(COL_TRAINING_ID_NAME, trainingID);
        return c;
    }


    /* Getters/setters */

    public ArchivableObject getAssetsManifest() {
        return assetsManifest;
    }

    public void setAssetsManifest(ArchivableObject assetsManifest) {
        this.assetsManifest = assetsManifest;
    }


    public ArchivableObject getChangelog() {
        return changelog;
    }

    public void setChangelog(ArchivableObject changelog) {
        this.changelog = changelog;
    }


    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }


    public int getRequiredPlatformVersion() {
        return requiredPlatformVersion;
    }

    public void setRequiredPlatformVersion(int requiredPlatformVersion) {
        this.requiredPlatformVersion = requiredPlatformVersion;
    }


    public String getRootURL() {
        return rootURL;
    }

    public void setRootURL(String rootURL) {
        this.rootURL = rootURL;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public ArchivableObject getTrainingManifest() {
        return trainingManifest;
    }

    public void setTrainingManifest(ArchivableObject trainingManifest) {
        this.trainingManifest = trainingManifest;
    }


    public int getUpdateSize() {
        return updateSize;
    }

    public void setUpdateSize(int updateSize) {
        this.updateSize = updateSize;
    }


    public boolean getUserNotifiedNotEnoughSpace() {
        return userNotifiedNotEnoughSpace;
    }

    /**
     * Returns the same value as getUserNotifiedNotEnoughSpace.
     */
    public boolean isUserNotifiedNotEnoughSpace() {
        return userNotifiedNotEnoughSpace;
    }

    public void setUserNotifiedNotEnoughSpace(boolean userNotifiedNotEnoughSpace) {
        this.userNotifiedNotEnoughSpace = userNotifiedNotEnoughSpace;
    }


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public long getTrainingID() {
        return trainingID;
    }

    public void setTrainingID(final long trainingID) {
        this.trainingID = trainingID;
    }

    public Training getTraining() {
        // Resolves the related Training through the inherited lookup, given the relationship name
        // and the stored trainingID.
        return (Training) this.getToOneRelationshipValue(TRAINING_RELATIONSHIP, trainingID);
    }

    public void setTraining(Training training) {
        // A null training sets the foreign key to EMPTY_RELATIONSHIP_ID_VALUE; otherwise the
        // training's own id is stored, so the id and the cached value refer to the same object.
        if (training == null) {
            this.trainingID = EMPTY_RELATIONSHIP_ID_VALUE;
        } else {
            this.trainingID = training.getId();
        }
        // Caches the object, or null, under the relationship name once the id has been set.
        this.setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
    }


}
