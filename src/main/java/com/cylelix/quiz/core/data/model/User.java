/*
 * User model with a process-wide current user, loaded lazily from the first row of the user table.
 * On an empty table, currentUser creates and saves a placeholder Learner, then a User linked to it
 * through Learner_learner_ID. logout deletes the cached user's row and clears the cache, so the
 * next currentUser call reloads a user or creates a new one.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class User extends AbstractUser
{
    private static User currentUser = null;

    // DB Access

    public User( Cursor cursor )
    {
        super( cursor );
    }

    public User( Map<String, Object> attributes )
    {
        super( attributes );
    }

    public User(ContentValues contentValues)
    {
        super(contentValues);
    }

    public static synchronized User currentUser()
    {
        if ( currentUser == null )
        {
            Cursor cursor = User.helper().allObjectsCursor();
            if ( cursor.getCount() == 0 )
            {
                // No User saved, we create one and an associated new Learner

                Map<String, Object> nullLearnerAttributes = new HashMap<>();
                nullLearnerAttributes.put( "_id" , -1l );
                nullLearnerAttributes.put( "bestScore", -1 );
                nullLearnerAttributes.put( "currentRightAnswersSeries", 0 );
                nullLearnerAttributes.put( "currentScore", 0 );
                nullLearnerAttributes.put( "level", 1 );
                nullLearnerAttributes.put( "maxRightAnswersSeries", 0 );
                nullLearnerAttributes.put( "quizCount", 0 );
                nullLearnerAttributes.put( "ranking", 0 );
                nullLearnerAttributes.put( "totalScore", 0 );
                nullLearnerAttributes.put( "worstScore", -1 );

                Learner nullLearner = new Learner( nullLearnerAttributes );

                // Save newly created Learner
                Learner.helper().saveObject( nullLearner );

                // The learner has already been passed to saveObject, so the id read below is
                // whatever saveObject left in it.
                Map<String, Object> nullUserAttributes = new HashMap<>();
                nullUserAttributes.put( "_id" , -1l );
                nullUserAttributes.put( "email", "" );
                nullUserAttributes.put( "Learner_learner_ID", nullLearner.getId() );

                User nullUser = new User( nullUserAttributes );

                // Save newly created User
                User.helper().saveObject( nullUser );

                currentUser = nullUser;
            }
            else
            {
                // allObjectsCursor is already on the first row, so this builds the first stored
                // user. The cursor is closed below in both branches.
                currentUser = User.helper().buildObject(cursor);
            }

            cursor.close();
        }
        return currentUser;
    }

    public static void logout()
    {
        // Does nothing when no current user has been loaded, so the row is deleted only through a
        // cached user.
        if ( currentUser != null )
        {
            User.helper().deleteObject( currentUser );
            currentUser = null;
        }
    }

    public String serverUpdatePath()
    {
        // A uid of "abc" gives "user/abc" here and "user/abc/avatar" from avatarUpdatePath.
        return "user/" + getUid();
    }

    public String avatarUpdatePath()
    {
        return "user/" + getUid() + "/avatar";
    }
}
