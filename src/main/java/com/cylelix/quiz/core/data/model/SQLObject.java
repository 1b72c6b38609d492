/*
 * Base class for database-backed models. Each instance carries its row id, which stays
 * NOT_SAVED_OBJECT_ID until the object is stored, and a per-instance cache of related to-one
 * objects. Two static registries map relationship keys to classes and classes to SQLObjectHelper
 * instances, and the helpers do the actual building, saving and deleting. Each constructor sets
 * the id from its source and then calls configureObject, while configureWithMap runs
 * willConfigureWithMap, updateWithMap and didConfigureWithMap in that order.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public abstract class SQLObject
{
    public static final String COL_ID_NAME = "_id";
    /**
     * An id equal to this value makes getToOneRelationshipValue skip the cache and ask the helper.
     */
    public static final long EMPTY_RELATIONSHIP_ID_VALUE = -1;
    public static final long NOT_SAVED_OBJECT_ID = -1;

    /**
     * Keys have the form SimpleClassName.relationshipName.
     */
    protected static Map<String, Class<?>> relationshipsClasses = new HashMap<String, Class<?>>();
    /**
     * save, delete and getToOneRelationshipValue look up their helper here by class; an
     * unregistered class leaves the helper null and the call throws NullPointerException.
     */
    protected static Map<Class, SQLObjectHelper<? extends SQLObject>> classesHelpers = new HashMap<Class, SQLObjectHelper<? extends SQLObject>>();

    private long id;
    private Map<String, SQLObject> toOneRelationshipsCache;

    public SQLObject(Cursor c)
    {
        super();
        // Reads _id from the cursor's current row, so the cursor must already point at a row.
        Long obj = c.getLong(c.getColumnIndex(COL_ID_NAME));
        if (obj != null)
        {
            this.id = obj.longValue();
        }
        else
        {
            this.id = NOT_SAVED_OBJECT_ID;
        }
        this.configureObject();
    }

    public SQLObject(Map<String, Object> map)
    {
        super();

        Object obj = map.get(COL_ID_NAME);
        if (obj != null)
        {
            // The cast requires the value to be a Long; any other type throws ClassCastException.
            this.id = (long)obj;
        }
        else
        {
            this.id = NOT_SAVED_OBJECT_ID;
        }
        this.configureObject();
    }

    public SQLObject(ContentValues contentValues)
    {
        super();

        // getAsLong returns null when _id is absent, which marks the object as unsaved.
        Long obj = contentValues.getAsLong(COL_ID_NAME);
        if(obj != null)
        {
            this.id = obj.longValue();
        }
        else
        {
            this.id = NOT_SAVED_OBJECT_ID;
        }
        this.configureObject();
    }

    public SQLObject()
    {
        super();

        this.id = NOT_SAVED_OBJECT_ID;

        this.configureObject();
    }



    protected void configureObject()
    {
        // Each instance starts with its own empty cache.
        this.toOneRelationshipsCache = new HashMap<String, SQLObject>();
    }

    /**
     * Override this method if you want to edit the map before the configuration. The returned value will be used as source for the configuration.
     *
     * @param map
     * @return a map to be used by the configuration method. ( by default  : returns the passed map )
     */
    protected Map<String, Object> willConfigureWithMap(Map<String, Object> map)
    {
        return map;
    }

    /**
     * Override this method if you want to perform actions after the configuration.
     *
     * @param map
     */
    protected void didConfigureWithMap(Map<String, Object> map)
    {

    }

    /**
     * Configures the object with the map returned by willConfigureWithMap, then calls didConfigureWithMap.
     *
     * @param map
     */
    public void configureWithMap(Map<String, Object> map)
    {
        Map<String, Object> updatedMap = willConfigureWithMap(map);
        this.updateWithMap(updatedMap);
        didConfigureWithMap(updatedMap);
    }

    public abstract void updateWithMap(Map<String, Object> map);

    public ContentValues contentValues()
    {
        ContentValues contentValues = new ContentValues();
        // An unsaved object's values carry no _id column.
        if(this.id != NOT_SAVED_OBJECT_ID)
        {
            contentValues.put(COL_ID_NAME, this.getId());
        }

        return contentValues;
    }


    @Override
    public String toString()
    {
        return this.getClass() + " ("+this.id + ") : ";
    }

    /**
     * Static, so subclasses hide it rather than override it; callers must name the subclass, as
     * Question.getTableName() does.
     */
    public static String getTableName()
    {
        return null;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    protected SQLObject getToOneRelationshipValue(String relationshipName, long objectID)
    {
        SQLObject object = this.toOneRelationshipsCache.get(relationshipName);
        if(objectID != EMPTY_RELATIONSHIP_ID_VALUE && (object != null || this.toOneRelationshipsCache.containsKey(object)))
        {
            return object;
        }
        else
        {
            // Relationship rel on a Question is looked up under the key Question.rel.
            Class relationshipClass = SQLObject.relationshipsClasses.get(this.getClass().getSimpleName() + "." + relationshipName);
            SQLObjectHelper<? extends SQLObject> helper = SQLObject.classesHelpers.get(relationshipClass);
            object = helper.buildObject(objectID);
            // The built object is cached under the relationship name for later calls.
            this.toOneRelationshipsCache.put(relationshipName, object);
        }

        return object;
    }

    protected void setToOneRelationshipValue(String relationshipName, SQLObject object)
    {
        if (object == null)
        {
            // Removing the entry makes the next get reload the object from the database.
            this.toOneRelationshipsCache.remove(relationshipName);
        }
        else
        {
            this.toOneRelationshipsCache.put(relationshipName, object);
        }
    }

    public void save()
    {
        // The helper is chosen by the runtime class, so each concrete subclass needs its own
        // registration.
        SQLObjectHelper helper = classesHelpers.get(this.getClass());
        helper.saveObject(this);
    }

    public void delete()
    {
        SQLObjectHelper helper = classesHelpers.get(this.getClass());
        helper.deleteObject(this);
    }

}
