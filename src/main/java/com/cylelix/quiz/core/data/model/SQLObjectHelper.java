/*
 * Provides generic table access for SQLObject subclasses. Each helper is bound to one table name,
 * while every helper shares one SQLiteDatabase through a static field that setDatabase must fill
 * before any query. Query methods return cursors already moved to the first row, and the
 * buildObject and buildObjects methods turn those rows into model objects through the subclass's
 * buildObject(Cursor). Conditions are raw SQL WHERE text built by concatenating values onto the
 * _id column. Saving inserts or updates depending on whether the object's id equals
 * SQLObject.NOT_SAVED_OBJECT_ID.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SQLObjectHelper<T extends SQLObject>
{
    public static void setDatabase(SQLiteDatabase aDatabase)
    {
        database = aDatabase;
    }

    private static SQLiteDatabase database;

    private String tableName;

    public SQLObjectHelper(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Subclasses map only the cursor's current row to an object; the loop in buildObjects(Cursor)
     * does the advancing.
     */
    public abstract T buildObject(Cursor objectCursor);

    /**
     * Reads from the current position to the end, so the cursor must already be positioned, as
     * every cursor method here does. The cursor is closed before returning, so callers must not
     * use it afterwards.
     */
    public List<T> buildObjects(Cursor objectsCursor)
    {
        List<T> objects = new ArrayList<>();

        while ( !objectsCursor.isAfterLast())
        {
            T object = buildObject(objectsCursor);
            objects.add(object);
            objectsCursor.moveToNext();
        }

        objectsCursor.close();

        return objects;
    }

    /**
     * Builds the first matching row only and closes the cursor itself. Returns null when nothing
     * matches.
     */
    public T buildObject(String condition)
    {
        T object;

        Cursor cursor = objectCursor(condition);
        if (cursor == null)
        {
            object = null;
        }
        else
        {
            object = buildObject(cursor);
            cursor.close();
        }

        return object;
    }

    public T buildObject(long objectID)
    {
        return buildObject("_id == " + objectID);
    }

    public List<T> buildObjects(List<Long> objectIDs)
    {
        // The ids are joined with commas, so the list [3, 7] gives the condition "_id IN (3, 7)".
        return buildObjects("_id IN (" + TextUtils.join(", ", objectIDs) + ")");
    }

    /**
     * Never returns null: when no row matches, the result is an empty list.
     */
    public List<T> buildObjects(String condition)
    {
        List<T> objects;

        Cursor cursor = objectsCursor(condition);
        if (cursor != null)
        {
            objects = buildObjects(cursor);
        }
        else
        {
            objects = new ArrayList<>(0);
        }

        return objects;
    }


    /**
     * allObjectsCursor never returns null. On an empty table the cursor reports isAfterLast at
     * once, so the loop in buildObjects(Cursor) yields an empty list.
     */
    public List<T> buildObjects()
    {
        List<T> objects;

        Cursor asCursor = allObjectsCursor();

        if (asCursor == null)
        {
            objects = new ArrayList<>(0);
        }
        else
        {
            objects = buildObjects(asCursor);
        }

        return objects;
    }

    // Cursors

    public Cursor objectCursor(long objectID)
    {
        return objectCursor("_id = " + objectID);
    }

    public Cursor objectsCursor(List<Long> objectsIDs)
    {
        return objectsCursor("_id IN (" + TextUtils.join(", ", objectsIDs) + ")");
    }

    /**
     * When nothing matches, the cursor is closed here and null is returned, so callers test for
     * null rather than for a count. Otherwise the caller owns the cursor and must close it.
     */
    public Cursor objectsCursor(String condition)
    {
        Cursor objectsCursor = null;

        Cursor cursor = database.query(tableName, null, condition, null, null, null, null);

        if ( cursor.getCount() == 0)
        {
            cursor.close();
        }
        else
        {
            cursor.moveToFirst();

            objectsCursor = cursor;
        }

        return objectsCursor;
    }

    /**
     * Runs the same query as objectsCursor; only buildObject(String)'s use of the first row makes
     * it single-object.
     */
    public Cursor objectCursor(String condition)
    {
        Cursor objectCursor = null;

        Cursor cursor = database.query(tableName, null, condition, null, null, null, null);

        if ( cursor.getCount() == 0)
        {
            cursor.close();
        }
        else
        {
            cursor.moveToFirst();

            objectCursor = cursor;
        }

        return objectCursor;
    }

    public Cursor allObjectsCursor()
    {
        return allObjectsCursorWithCondition(null, null);
    }

    public Cursor allObjectsCursor(String orderBy)
    {
        return allObjectsCursorWithCondition(null, orderBy);
    }

    /**
     * Unlike objectsCursor, this returns the cursor even when it is empty, so the caller must
     * always close it. A null orderBy leaves the row order to SQLite.
     */
    public Cursor allObjectsCursorWithCondition(String condition, String orderBy)
    {
        Cursor asCursor = database.query(tableName, null, condition, null, null, null, orderBy);

        asCursor.moveToFirst();

        return asCursor;
    }

    public Cursor allObjectsCursorWithCondition(String condition)
    {
        return allObjectsCursorWithCondition(condition,  null);
    }

    public void deleteObject(SQLObject object)
    {
        String condition = "_id = " + object.getId();

        database.delete(tableName, condition, null);
    }

    /**
     * The deletions run in one transaction so that they commit together once the loop finishes.
     */
    public void deleteObjects(Collection<T> objects)
    {
        database.beginTransaction();

        for (T object : objects)
        {
            String condition = "_id = " + object.getId();

            database.delete(tableName, condition, null);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * An unsaved object is inserted, and the row id returned by insert is written back into it so
     * later saves take the update branch.
     */
    public void saveObject(SQLObject object)
    {
        if (object.getId() == SQLObject.NOT_SAVED_OBJECT_ID)
        {
            // New
            long newID = database.insert(tableName, null, object.contentValues());
            object.setId(newID);
        }
        else
        {
            // Update
            String condition = "_id = " + object.getId();
            database.update(tableName, object.contentValues(), condition, null);
        }
    }

    /**
     * Applies the same insert-or-update rule as saveObject to each object, inside one transaction.
     */
    public void saveObjects(Collection<T> objects)
    {
        database.beginTransaction();

        for (T object : objects)
        {
            if (object.getId() == SQLObject.NOT_SAVED_OBJECT_ID)
            {
                // New
                long newID = database.insert(tableName, null, object.contentValues());
                object.setId(newID);
            }
            else
            {
                // Update
                String condition = "_id = " + object.getId();
                database.update(tableName, object.contentValues(), condition, null);
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
