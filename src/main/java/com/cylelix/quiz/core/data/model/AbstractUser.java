/*
 * Persists a user record, mapping its fields between SQLite cursor rows, ContentValues and plain
 * maps, and links it to one Learner through a stored foreign-key id. The static initializer
 * registers two things in maps inherited from SQLObject: the Learner class under the
 * "User.learner" relationship key, and a helper that builds User objects for the "User" table.
 * Each field has a key, a column name and an attribute name, and for most fields all three are the
 * same string. contentValues() writes the same columns that the cursor constructor reads back, so
 * the two must change together.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractUser extends SQLObject
{
        public final static String AVATAR_DIGEST_KEY = "avatarDigest";
        public final static String COL_AVATAR_DIGEST_NAME = AVATAR_DIGEST_KEY;
        public final static String AVATAR_DIGEST_ATTRIBUTE = AVATAR_DIGEST_KEY;
    
        public final static String EMAIL_KEY = "email";
        public final static String COL_EMAIL_NAME = EMAIL_KEY;
        public final static String EMAIL_ATTRIBUTE = EMAIL_KEY;
    
        public final static String LOGIN_KEY = "login";
        public final static String COL_LOGIN_NAME = LOGIN_KEY;
        public final static String LOGIN_ATTRIBUTE = LOGIN_KEY;
    
        public final static String PUSH_TOKEN_KEY = "pushToken";
        public final static String COL_PUSH_TOKEN_NAME = PUSH_TOKEN_KEY;
        public final static String PUSH_TOKEN_ATTRIBUTE = PUSH_TOKEN_KEY;
    
        /**
         * UID_KEY differs from the column name: updateWithMap reads the uid from "userId", while
         * the constructors and contentValues use "uid".
         */
        public final static String UID_KEY = "userId";
        public final static String COL_UID_NAME = "uid";
        public final static String UID_ATTRIBUTE = COL_UID_NAME;
    
        /**
         * Same split as for uid: updateWithMap reads "friends", while the constructors and
         * contentValues use the "userFriends" column.
         */
        public final static String USER_FRIENDS_KEY = "friends";
        public final static String COL_USER_FRIENDS_NAME = "userFriends";
        public final static String USER_FRIENDS_ATTRIBUTE = COL_USER_FRIENDS_NAME;
    
        public final static String USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY = "userNotifiedWrongPlatformVersion";
        public final static String COL_USER_NOTIFIED_WRONG_PLATFORM_VERSION_NAME = USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY;
        public final static String USER_NOTIFIED_WRONG_PLATFORM_VERSION_ATTRIBUTE = USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY;
    
        /**
         * Foreign-key column holding the linked Learner's id; it has no key or attribute alias,
         * and updateWithMap never reads it.
         */
        public final static String COL_LEARNER_ID_NAME = "Learner_learner_ID";
        
        public final static String LEARNER_RELATIONSHIP = "learner";
        
        private String avatarDigest;
        private String email;
        private String login;
        private String pushToken;
        private String uid;
        /**
         * Held in memory as an object but stored as the string produced by SQLObjectArchiver; see
         * contentValues() and the cursor constructor.
         */
        private ArchivableObject userFriends;
        private boolean userNotifiedWrongPlatformVersion;
        /**
         * Id of the linked Learner; setLearner(null) sets it to EMPTY_RELATIONSHIP_ID_VALUE.
         */
        private long learnerID;
        
        static
        {
        try
        {
            
        // Registers the class to instantiate for the "User.learner" relationship; if the lookup
        // throws, the trace is printed and the relationship stays unregistered.
        relationshipsClasses.put(User.class.getSimpleName() + "." + LEARNER_RELATIONSHIP,Class.forName(Learner.class.getName()));
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        // The anonymous helper turns each cursor row of the "User" table into a User through the
        // User(Cursor) constructor.
        classesHelpers.put(User.class, new SQLObjectHelper<User>(getTableName())
                {
                @Override
                public User buildObject(Cursor cursor)
                {
                    return new User(cursor);
                }
            });
         }
    
        public static String getTableName()
        {
            return "User";
        }
    
        /**
         * Returns the helper registered in the static block, cast to its User type; calling this
         * static method initializes the class, so the registration has already run.
         */
        public static SQLObjectHelper<User> helper()
        {
            return (SQLObjectHelper<User>)classesHelpers.get(User.class);
        }
    
        public AbstractUser()
        {
            // default constructor should stay public
            super();
        }
    
        /**
         * Reads every field from the current cursor row by column name, so the row must carry the
         * columns that contentValues() writes.
         */
        @SuppressWarnings("unchecked")
        public AbstractUser(Cursor cursor)
        {
            super(cursor);
    
                    avatarDigest = cursor.getString(cursor.getColumnIndex(AVATAR_DIGEST_KEY));
        
                    email = cursor.getString(cursor.getColumnIndex(EMAIL_KEY));
        
                    login = cursor.getString(cursor.getColumnIndex(LOGIN_KEY));
        
                    pushToken = cursor.getString(cursor.getColumnIndex(PUSH_TOKEN_KEY));
        
                    uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
        
                    // The friends column holds an archived string, which SQLObjectArchiver turns
                    // back into an object.
                    userFriends = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_USER_FRIENDS_NAME)));
        
                    // The flag is stored as an integer: exactly 1 reads as true, and any other
                    // value, such as 0 or 2, reads as false.
                    userNotifiedWrongPlatformVersion = cursor.getInt(cursor.getColumnIndex(USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY)) == 1?true:false;

                    learnerID = cursor.getLong(cursor.getColumnIndex(COL_LEARNER_ID_NAME));
            
        }
    
        /**
         * Absent string keys leave their field null, while an absent flag or learner id keeps its
         * default of false or 0.
         */
        @SuppressWarnings("unchecked")
        public AbstractUser(ContentValues contentValues)
        {
            super(contentValues);
    
                            avatarDigest = contentValues.getAsString(AVATAR_DIGEST_KEY);
        
                            email = contentValues.getAsString(EMAIL_KEY);
        
                            login = contentValues.getAsString(LOGIN_KEY);
        
                            pushToken = contentValues.getAsString(PUSH_TOKEN_KEY);
        
                            uid = contentValues.getAsString(COL_UID_NAME);
        
                            userFriends = SQLObjectArchiver.unarchiveObject(contentValues.getAsString(COL_USER_FRIENDS_NAME));
        
                    Integer userNotifiedWrongPlatformVersionValue = contentValues.getAsInteger(USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY);
                    if(userNotifiedWrongPlatformVersionValue != null) userNotifiedWrongPlatformVersion = userNotifiedWrongPlatformVersionValue == 1?true:false;

            
                    Long learnerIDValue = contentValues.getAsLong(COL_LEARNER_ID_NAME);
                    if(learnerIDValue != null) learnerID = learnerIDValue;
        }
    
        /**
         * Values must already have their Java types, as the casts require: the flag a Boolean and
         * the learner id a Long, so an Integer learner id would throw ClassCastException.
         */
        @SuppressWarnings("unchecked")
        public AbstractUser(Map<String, Object> object)
        {
            super(object);
    
                    avatarDigest = (String)object.get(AVATAR_DIGEST_KEY);
        
                    email = (String)object.get(EMAIL_KEY);
        
                    login = (String)object.get(LOGIN_KEY);
        
                    pushToken = (String)object.get(PUSH_TOKEN_KEY);
        
                    uid = (String)object.get(COL_UID_NAME);
        
                    // Unlike the other constructors, this one takes the friends value as an
                    // already unarchived object.
                    userFriends = (ArchivableObject)object.get(COL_USER_FRIENDS_NAME);
        
                    Object userNotifiedWrongPlatformVersionValue = object.get(USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY);
                    if(userNotifiedWrongPlatformVersionValue != null) userNotifiedWrongPlatformVersion = (boolean)userNotifiedWrongPlatformVersionValue;
            

                    Object learnerIDValue = object.get(COL_LEARNER_ID_NAME);
                    if(learnerIDValue != null) learnerID = (long)learnerIDValue;

        }
    
        /**
         * A string or friends key missing from the map sets that field to null; the flag changes
         * only when present, and learnerID is never touched.
         */
        @Override
        public void updateWithMap(Map<String, Object> object)
        {
                    avatarDigest = (String)object.get(AVATAR_DIGEST_ATTRIBUTE);
        
                    email = (String)object.get(EMAIL_ATTRIBUTE);
        
                    login = (String)object.get(LOGIN_ATTRIBUTE);
        
                    pushToken = (String)object.get(PUSH_TOKEN_ATTRIBUTE);
        
                    uid = (String)object.get(UID_KEY);
        
                    userFriends = (ArchivableObject)object.get(USER_FRIENDS_KEY);
        
                        Object userNotifiedWrongPlatformVersionValue = object.get(USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY);
                        if(userNotifiedWrongPlatformVersionValue != null) userNotifiedWrongPlatformVersion = (boolean)userNotifiedWrongPlatformVersionValue;
            

        }
    
        /**
         * Starts from the base class values and adds one column per field, writing the flag as 1
         * or 0 and the friends object as an archived string, matching what the cursor constructor
         * reads back.
         */
        @Override
        public ContentValues contentValues()
        {
            ContentValues contentValues = super.contentValues();
            
            contentValues.put(AVATAR_DIGEST_ATTRIBUTE, avatarDigest);
        
            contentValues.put(EMAIL_ATTRIBUTE, email);
        
            contentValues.put(LOGIN_ATTRIBUTE, login);
        
            contentValues.put(PUSH_TOKEN_ATTRIBUTE, pushToken);
        
            contentValues.put(UID_ATTRIBUTE, uid);
        
            contentValues.put(USER_FRIENDS_ATTRIBUTE, SQLObjectArchiver.archiveObject(userFriends));
        
            contentValues.put(USER_NOTIFIED_WRONG_PLATFORM_VERSION_ATTRIBUTE, userNotifiedWrongPlatformVersion?1:0);

            contentValues.put(COL_LEARNER_ID_NAME,learnerID);

        
            return contentValues;
        }
    
        public String getAvatarDigest()
        {
            return avatarDigest;
        }
    
    
        public void setAvatarDigest( String avatarDigest)
        {
            this.avatarDigest = avatarDigest;
        }
        
        public String getEmail()
        {
            return email;
        }
    
    
        public void setEmail( String email)
        {
            this.email = email;
        }
        
        public String getLogin()
        {
            return login;
        }
    
    
        public void setLogin( String login)
        {
            this.login = login;
        }
        
        public String getPushToken()
        {
            return pushToken;
        }
    
    
        public void setPushToken( String pushToken)
        {
            this.pushToken = pushToken;
        }
        
        public String getUid()
        {
            return uid;
        }
    
    
        public void setUid( String uid)
        {
            this.uid = uid;
        }
        
        public ArchivableObject getUserFriends()
        {
            return userFriends;
        }
    
    
        public void setUserFriends( ArchivableObject userFriends)
        {
            this.userFriends = userFriends;
        }
        
        public boolean getUserNotifiedWrongPlatformVersion()
        {
            return userNotifiedWrongPlatformVersion;
        }
    
        /**
         * Returns the same field as getUserNotifiedWrongPlatformVersion().
         */
        public boolean isUserNotifiedWrongPlatformVersion()
        {
            return userNotifiedWrongPlatformVersion;
        }
    
        public void setUserNotifiedWrongPlatformVersion( boolean userNotifiedWrongPlatformVersion)
        {
            this.userNotifiedWrongPlatformVersion = userNotifiedWrongPlatformVersion;
        }
        
        public long getLearnerID()
        {
            return learnerID;
        }
    
    
        /**
         * Changes only the stored id; unlike setLearner, it passes no object to the base class
         * relationship.
         */
        public void setLearnerID( long learnerID)
        {
            this.learnerID = learnerID;
        }
        
        /**
         * Resolves the Learner through the base class, using the relationship name and the stored
         * learnerID, and casts the result.
         */
        public  Learner getLearner()
        {
            return (Learner)getToOneRelationshipValue(LEARNER_RELATIONSHIP, learnerID);
        }
    
        /**
         * Keeps learnerID and the base class relationship in step: a null learner stores
         * EMPTY_RELATIONSHIP_ID_VALUE, otherwise the learner's own id is stored, and then the
         * object itself is handed to the base class.
         */
        public  void setLearner( Learner learner)
        {
            if (learner == null)
            {
                learnerID = EMPTY_RELATIONSHIP_ID_VALUE;
            }
            else
            {
                learnerID = learner.getId();
            }
            setToOneRelationshipValue(LEARNER_RELATIONSHIP, learner);
        }
}
