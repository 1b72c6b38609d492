package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List that persists through JSON, the list twin of ArchivableMap. The elements are kept in order
 * under "list", each one encoded as an ArchivableMap value, for example ["en"] becomes
 * {"list": [{"data": "en", "archivableObject": false}]}.
 */
public class ArchivableList<E> extends AbstractList<E> implements ArchivableObject {
private static final String ARCHIVED_LIST_KEY = "list";

    private List<E> list;

    public ArchivableList() {
        list = new ArrayList<>();
    }

    /**
     * The argument is copied, so later changes to it do not reach this list. null gives an empty
     * list.
     */
    public ArchivableList(List<E> list) {
        if (list == null)
            this.list = new ArrayList<>();
        else
            this.list = new ArrayList<>(list);
    }

    // Override methods

    /**
     * The elements go through an ArchivableMap keyed by their index, so each one is encoded as a
     * map value is.
     */
    @Override
    public JSONObject archiveObject() throws JSONException {
        ArchivableMap<E> byIndex = new ArchivableMap<>();
        for (int i = 0; i < list.size(); i++)
            byIndex.put(String.valueOf(i), list.get(i));
        JSONObject archivedByIndex = byIndex.archiveObject();

        JSONArray elements = new JSONArray();
        for (int i = 0; i < list.size(); i++)
            elements.put(archivedByIndex.get(String.valueOf(i)));
        JSONObject res = new JSONObject();
        res.put(ARCHIVED_LIST_KEY, elements);
        return res;
    }

    @Override
    public void configureObjectFromArchive(JSONObject archive) throws JSONException {
        // Elements are appended to the current list in their archived order.
        JSONArray elements = archive.getJSONArray(ARCHIVED_LIST_KEY);
        JSONObject archivedByIndex = new JSONObject();
        for (int i = 0; i < elements.length(); i++)
            archivedByIndex.put(String.valueOf(i), elements.get(i));
        ArchivableMap<E> byIndex = new ArchivableMap<>();
        byIndex.configureObjectFromArchive(archivedByIndex);

        for (int i = 0; i < elements.length(); i++)
            list.add(byIndex.get(String.valueOf(i)));
    }

    // List Override methods

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int index, E element) {
        list.add(index, element);
    }
}
