/*
 * Stand-in for Realm (io.realm, not served here): the objects a query found, as a read-only list
 * taken when the query ran (the objects themselves are the stored ones, so their values are
 * current). where() queries again over what the original query matches now. An async result is
 * empty until it loads on the caller's Looper, then its change listeners are called.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private List<E> objects;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    /** objects null: an async result not loaded yet. query null: a fixed set of objects. */
    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
        this.objects = objects == null ? new ArrayList<E>() : objects;
    }

    @Override
    public E get(int location) {
        // No check that the Realm is open here; Realm throws IllegalStateException when results of
        // a closed Realm are read.
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    private RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        List<E> sorted = new ArrayList<>(objects);
        RealmQuery.sort(sorted, clazz, fieldNames, sortOrders);
        return new RealmResults<>(realm, clazz, query, sorted);
    }

    /** A Long for integer fields, a Double for floating point ones, as Realm answers. */
    public Number sum(String fieldName) {
        Field[] path = RealmQuery.path(clazz, fieldName);
        Class<?> type = path[path.length - 1].getType();
        boolean floating = type == double.class || type == float.class || type == Double.class || type == Float.class;
        boolean integral = type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
        if (!floating && !integral)
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number.");
        long longSum = 0;
        double doubleSum = 0;
        for (E object : objects) {
            Object value = RealmQuery.value(object, path);
            if (value instanceof Number) {
                longSum += ((Number) value).longValue();
                doubleSum += ((Number) value).doubleValue();
            }
        }
        return floating ? (Number) doubleSum : (Number) longSum;
    }

    public E first() {
        if (objects.isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return objects.get(0);
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (objects.isEmpty())
            return false;
        Realm.delete(objects);
        objects = new ArrayList<>();
        return true;
    }

    /**
     * A null listener is accepted here and fails only when a load calls it; Realm throws
     * IllegalArgumentException when one is added.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /** The objects the query behind these results matches now. */
    List<E> current() {
        return query == null ? new ArrayList<>(objects) : query.run();
    }

    void load(List<E> found) {
        objects = found;
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners))
            listener.onChange(this);
    }
}
