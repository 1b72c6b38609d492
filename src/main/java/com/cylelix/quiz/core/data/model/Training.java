/*
 * Training model with a process-wide current training, loaded lazily and synchronized, taken as
 * the first row of the training table. reloadCurrentTraining clears the cache so that the next
 * currentTraining call reads the table again.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;

import java.util.List;
import java.util.Map;

public class Training extends AbstractTraining
{
    // DB Access

    private static Training currentTraining = null;

    public Training( Cursor cursor )
    {
        super( cursor );
    }

    public static synchronized Training currentTraining()
    {
        if ( currentTraining == null )
        {
            List<Training> trainings = Training.helper().buildObjects();
            // On an empty training table, get(0) throws IndexOutOfBoundsException.
            currentTraining = trainings.get( 0 );
        }
        return currentTraining;
    }

    public static synchronized void reloadCurrentTraining()
    {
        currentTraining = null;
    }

    public Training()
    {
        super();
    }

    public Training( Map<String, Object> attributes )
    {
        super( attributes );
    }
}
