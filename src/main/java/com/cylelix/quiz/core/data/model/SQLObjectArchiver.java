/*
 * Converts ArchivableObject instances to and from JSON text that holds the object's class name
 * under "class" and the object's own serialized form under "data". To unarchive, it reads the
 * class name, creates an instance by reflection with the no-argument constructor, and lets that
 * instance configure itself from the data object. Failures are printed, not thrown.
 */
package com.cylelix.quiz.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLObjectArchiver
{
    public static final String UNARCHIVER_CLASS_KEY = "class";
    public static final String UNARCHIVER_DATA_KEY = "data";

    public static ArchivableObject unarchiveObject(String archiveString)
    {
        ArchivableObject object = null;

        // Null and empty strings skip parsing and return null, which matches the empty string that
        // archiveObject produces for a null object.
        if (archiveString != null && archiveString.length() != 0)
        {
            try
            {
                object = unarchiveObject(new JSONObject(archiveString));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return object;
    }

    public static ArchivableObject unarchiveObject(JSONObject archive)
    {
        ArchivableObject res = null;

        if (archive != null)
        {
            try
            {
                String objectClass = archive.getString(UNARCHIVER_CLASS_KEY);

                Class<?> targetClass = Class.forName(objectClass);
                // The named class needs a public no-argument constructor and must implement
                // ArchivableObject. If a failure happens here or earlier, res stays null. If it
                // happens later, while reading "data" or configuring, the instance already created
                // is returned without its data.
                res = (ArchivableObject) targetClass.newInstance();

                JSONObject serializedData = archive.getJSONObject(UNARCHIVER_DATA_KEY);

                res.configureObjectFromArchive(serializedData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return res;
    }

    public static String archiveObject(ArchivableObject object)
    {
        String archive;

        // Three outcomes are possible: a null object archives to "", a built archive returns its
        // JSON text, and any exception while building returns null.
        if (object == null)
        {
            archive = "";
        }
        else
        {
            try
            {
                JSONObject res = new JSONObject();

                res.put(UNARCHIVER_DATA_KEY, object.archiveObject());
                res.put(UNARCHIVER_CLASS_KEY, object.getClass().getName());

                archive = res.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                archive = null;
            }
        }

        return archive;
    }
}
