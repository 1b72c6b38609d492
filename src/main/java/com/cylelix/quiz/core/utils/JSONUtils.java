/*
 * Converts org.json trees to plain Java collections and back. jsonObjectToJavaObject and
 * javaObjectToJSONObject dispatch on the runtime type of a value and recurse through the map and
 * list helpers, so nested objects and arrays are converted at every depth. Other values pass
 * through unchanged.
 */
package com.cylelix.quiz.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static Object jsonObjectToJavaObject(Object json)
    {
        Object res = json;
        // JSONObject.NULL is the sentinel org.json uses for an explicit null, and it becomes Java
        // null here. Strings, numbers and booleans come back as they are.
        if (json instanceof JSONObject)
        {
            res = jsonObjectToMap((JSONObject)json);
        }
        else if (json instanceof JSONArray)
        {
            res = jsonArrayToList((JSONArray)json);
        }
        else if (json == null || json == JSONObject.NULL)
            res = null;
        return res;
    }

    public static List jsonArrayToList(JSONArray json)
    {
        // A null array gives null, not an empty list. The same rule holds for jsonObjectToMap.
        List res = null;
        if (json != null)
        {
            res = new ArrayList(json.length());
            for (int i=0; i<json.length(); i++)
            {
                // opt returns null instead of throwing. Each element recurses, so [1,[2],{}]
                // becomes a List holding 1, a List and a Map.
                res.add(jsonObjectToJavaObject(json.opt(i)));
            }
        }
        return res;
    }

    public static Map jsonObjectToMap(JSONObject json)
    {
        Map res = null;
        if (json != null)
        {
            // The result is a HashMap, so the key order of the JSON object is not kept.
            res = new HashMap(json.length());
            Iterator<String> it = json.keys();
            while (it.hasNext())
            {
                String key = it.next();
                res.put(key, jsonObjectToJavaObject(json.opt(key)));
            }
        }
        return res;
    }

    public static Object javaObjectToJSONObject(Object javaObject)
    {
        Object res = javaObject;
        if (javaObject instanceof List)
            res = javaListToJSONArray((List)javaObject);
        else if (javaObject instanceof Map)
            res = javaMapToJSONObject((Map)javaObject);

        return res;
    }

    public static JSONArray javaListToJSONArray(List list)
    {
        JSONArray res = new JSONArray();
        for (Object object : list)
        {
            res.put(javaObjectToJSONObject(object));
        }
        return res;
    }

    public static JSONObject javaMapToJSONObject(Map map)
    {
        JSONObject res = new JSONObject();
        try
        {
            for (Object key : map.keySet())
            {
                // Keys go through toString, so the key 1 becomes "1". If any put throws, for
                // example because of a null key, the loop stops, the exception is only printed,
                // and the object built so far is returned.
                res.put(key.toString(), javaObjectToJSONObject(map.get(key)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }
}
