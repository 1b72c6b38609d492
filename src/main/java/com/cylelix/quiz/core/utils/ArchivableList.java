package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.model.SQLObjectArchiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List that persists through JSON, the list twin of ArchivableMap. The elements are kept in order
 * under "list", and each one becomes {"data": value, "archivableObject": flag}, for example
 * ["en"] becomes {"list": [{"data": "en", "archivableObject": false}]}.
 */
public class ArchivableList<E> implements ArchivableObject, List<E> {
private static final String ARCHIVED_LIST_KEY = "list";
private static final String ARCHIVED_DATA_KEY = "data";
private static final String ARCHIVABLE_OBJECT_KEY = "archivableObject";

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

    @Override
    public JSONObject archiveObject() throws JSONException {
        JSONArray elements = new JSONArray();
        for (E obj : list) {
            JSONObject archive = new JSONObject();
            if (obj instanceof ArchivableObject) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject((ArchivableObject) obj));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof List) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableList((List) obj)));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof Set) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableList(new ArrayList((Set) obj))));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else if (obj instanceof Map) {
                archive.put(ARCHIVED_DATA_KEY, SQLObjectArchiver.archiveObject(new ArchivableMap((Map) obj)));
                archive.put(ARCHIVABLE_OBJECT_KEY, true);
            }
            else {
                // Other values are stored raw. Putting a null value leaves "data" absent, and
                // reading it back restores null.
                archive.put(ARCHIVED_DATA_KEY, obj);
                archive.put(ARCHIVABLE_OBJECT_KEY, false);
            }
            elements.put(archive);
        }
        JSONObject res = new JSONObject();
        res.put(ARCHIVED_LIST_KEY, elements);
        return res;
    }

    @Override
    public void configureObjectFromArchive(JSONObject archive) throws JSONException {
        // Elements are appended to the current list in their archived order.
        JSONArray elements = archive.getJSONArray(ARCHIVED_LIST_KEY);
        for (int i = 0; i < elements.length(); i++) {
            // Every element must be a JSONObject, or getJSONObject throws JSONException.
            JSONObject objectArchive = elements.getJSONObject(i);
            Object object = objectArchive.opt(ARCHIVED_DATA_KEY);
            // A missing flag counts as false, so the raw value is used.
            if (objectArchive.optBoolean(ARCHIVABLE_OBJECT_KEY, false)) {
                // Archived data may arrive as a String or as a JSONObject, and both are accepted.
                if (object instanceof String) {
                    list.add((E) SQLObjectArchiver.unarchiveObject((String) object));
                }
                else {
                    list.add((E) SQLObjectArchiver.unarchiveObject((JSONObject) object));
                }
            }
            else
                list.add((E) object);
        }
    }

    // List Override methods

    @Override
    public boolean add(E e) {
        return list.add(e);
    }

    @Override
    public void add(int index, E element) {
        list.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return list.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return list.addAll(index, c);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        return list.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return list.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return list.retainAll(c);
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, element);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
