/*
 * Wraps a HashMap with String keys so it works as an ordinary Map and can also be written to and
 * rebuilt from JSON. archiveObject stores each value under its key as a small object holding the
 * data and a flag saying whether the data went through SQLObjectArchiver.
 * configureObjectFromArchive reads that flag to decide whether to unarchive the data or put it
 * back as it is. Lists, sets and nested maps are wrapped in archivable types before archiving.
 */
package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.model.SQLObjectArchiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchivableMap<V> implements ArchivableObject, Map<String, V> {
/**
 * These name the two fields of each per-key archive: the value itself, and whether it was archived
 * through SQLObjectArchiver.
 */
private static final String ARCHIVED_DATA_KEY = "data";
private static final String ARCHIVABLE_OBJECT_KEY = "archivableObject";

    private Map<String, V> map;

    public ArchivableMap() {
        map = new HashMap<>();
    }

    /**
     * Copies the entries into a new HashMap, so later puts or removes on either map don't affect
     * the other; a null map gives an empty one.
     */
    public ArchivableMap(Map<String, V> map) {
        if (map == null)
            this.map = new HashMap<>();
        else
            this.map = new HashMap<>(map);
    }

    // Override methods

    @Override
    public JSONObject archiveObject() throws JSONException {
        // Example: {"score": 5} becomes {"score": {"data": 5, "archivableObject": false}}. A null
        // value goes through JSONObject.put, which removes the data key, and it comes back as null
        // through opt.
        JSONObject res = new JSONObject();
        for (String key : map.keySet()) {
            JSONObject archive = new JSONObject();
            V obj = map.get(key);
            if (obj instanceof ArchivableObject) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject((ArchivableObject) obj));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof List) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableList((List) obj)));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof Set) {
                // A set is copied into an ArrayList so it can be archived as an ArchivableList;
                // its element order is the set's iteration order.
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableList(new ArrayList((Set) obj))));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof Map) {
                // A nested map is wrapped in a new ArchivableMap so it can go through
                // SQLObjectArchiver like any other archivable value.
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableMap((Map) obj)));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else {
                archive.put(ARCHIVED_DATA_KEY, obj);
                archive.put(ARCHIVABLE_OBJECT_KEY, false);
            }
            res.put(key, archive);
        }
        return res;
    }

    @Override
    public void configureObjectFromArchive(JSONObject archive) throws JSONException {
        // Entries are added to the current contents without clearing them first, so keys already
        // present are overwritten and the others kept. Each key's value must be a JSONObject, or
        // the cast throws ClassCastException.
        Iterator<String> i = archive.keys();
        while (i.hasNext()) {
            String key = i.next();
            JSONObject objectArchive = (JSONObject) archive.get(key);
            Object object = objectArchive.opt(ARCHIVED_DATA_KEY);
            // A missing flag counts as false, so the raw data is stored as it is.
            if (objectArchive.optBoolean(ARCHIVABLE_OBJECT_KEY, false)) {
                if (object instanceof String) {
                    // The (V) casts are unchecked, so a value of the wrong type only fails where a
                    // caller reads it as V.
                    map.put(key, (V) SQLObjectArchiver.unarchiveObject((String) object));
                }
                else {
                    map.put(key, (V) SQLObjectArchiver.unarchiveObject((JSONObject) object));
                }
            }
            else
                map.put(key, (V)object);
        }
    }

    // Map Override methods

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        return map.containsValue(o);
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        // keySet, entrySet and values return the inner HashMap's views, so removing through them
        // changes this map.
        return map.entrySet();
    }

    @Override
    public V get(Object o) {
        return map.get(o);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public V put(String key, V value) {
        return map.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        this.map.putAll(map);
    }

    @Override
    public V remove(Object o) {
        return map.remove(o);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
