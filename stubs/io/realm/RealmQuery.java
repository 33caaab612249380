/*
 * Stand-in for Realm (io.realm, not served here): a query over the stored objects of one model
 * class (or over a RealmResults), run by reading the public fields named in it; a name may be a
 * dotted path through links ("info.username"). Conditions are joined by AND, which binds
 * tighter than or(); beginGroup/endGroup bracket. Strings compare case-sensitively. Async finds
 * run later on the caller's Looper and answer through the change listeners.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmResults<E> source;
    // each group: branches joined by OR, each branch: conditions joined by AND
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String[] sortFields;
    private Sort[] sortOrders;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        final Field[] path = path(clazz, fieldName);
        // A value of the wrong type simply matches nothing here, where Realm refuses a type that
        // does not fit the field.
        return add(object -> same(value(object, path), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        final Field[] path = path(clazz, fieldName);
        return add(object -> !same(value(object, path), value));
    }

    public RealmQuery<E> greaterThan(String fieldName, Number value) {
        return compare(fieldName, value, order -> order > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Number value) {
        return compare(fieldName, value, order -> order >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Number value) {
        return compare(fieldName, value, order -> order < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Number value) {
        return compare(fieldName, value, order -> order <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        final Field[] path = path(clazz, fieldName);
        return add(object -> {
            Object fieldValue = value(object, path);
            return fieldValue instanceof String && value != null && ((String) fieldValue).contains(value);
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        // An or() with no condition before it leaves an empty branch that matches every object.
        // Realm refuses such a query.
        groups.peek().add(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1)
            throw new IllegalStateException("endGroup() without beginGroup().");
        final List<List<Predicate<Object>>> group = groups.pop();
        return add(object -> matches(group, object));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] orders) {
        for (String fieldName : fieldNames)
            path(clazz, fieldName);
        sortFields = fieldNames;
        sortOrders = orders;
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, this, run());
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        final RealmResults<E> results = new RealmResults<>(realm, clazz, this, null);
        Realm.handler().post(() -> {
            if (!realm.isClosed())
                results.load(run());
        });
        return results;
    }

    /**
     * Returns an object that is not valid; once loaded, its listeners get the first match, or
     * that invalid object when nothing matched.
     */
    public E findFirstAsync() {
        realm.checkOpen();
        final E pending = Realm.newObject(clazz);
        pending.valid = false;
        Realm.handler().post(() -> {
            if (realm.isClosed())
                return;
            List<E> found = run();
            E result = found.isEmpty() ? pending : found.get(0);
            for (RealmChangeListener<RealmObject> listener : new ArrayList<>(pending.listeners))
                listener.onChange(result);
        });
        return pending;
    }

    /** The matching objects as they are now, sorted when a sort was given. */
    List<E> run() {
        if (groups.size() != 1)
            throw new IllegalStateException("beginGroup() without endGroup().");
        List<E> candidates = source == null ? Realm.all(clazz) : source.current();
        List<E> found = new ArrayList<>();
        for (E object : candidates) {
            if (object.valid && matches(groups.peek(), object))
                found.add(object);
        }
        if (sortFields != null)
            sort(found, clazz, sortFields, sortOrders);
        return found;
    }

    // a null field value compares with nothing
    private RealmQuery<E> compare(String fieldName, final Number value, final IntPredicate test) {
        final Field[] path = path(clazz, fieldName);
        return add(object -> {
            Object fieldValue = value(object, path);
            return fieldValue instanceof Number && value != null && test.test(compareNumbers((Number) fieldValue, value));
        });
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<Predicate<Object>>());
        return group;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object object) {
        for (List<Predicate<Object>> branch : group) {
            boolean all = true;
            for (Predicate<Object> condition : branch) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all)
                return true;
        }
        return false;
    }

    // --- field access and comparison, shared with RealmResults and Realm ---

    /** The fields a (dotted) field name leads through; an unknown name is refused, as Realm does. */
    static Field[] path(Class<?> clazz, String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> type = clazz;
        for (int i = 0; i < names.length; i++) {
            for (Field field : Realm.fields(type)) {
                if (field.getName().equals(names[i]))
                    path[i] = field;
            }
            if (path[i] == null)
                throw new IllegalArgumentException("Field '" + names[i] + "' does not exist in class '" + type.getSimpleName() + "'.");
            // A dotted path cannot pass through a list field here, since a list has no such
            // fields. Realm allows it and matches any element.
            type = path[i].getType();
        }
        return path;
    }

    /** The value at the end of the path, or null where a link on the way is null. */
    static Object value(Object object, Field[] path) {
        Object value = object;
        for (Field field : path) {
            if (value == null)
                return null;
            value = Realm.get(field, value);
        }
        return value;
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number && b instanceof Number)
            return compareNumbers((Number) a, (Number) b) == 0;
        return a.equals(b);
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
            return Double.compare(a.doubleValue(), b.doubleValue());
        return Long.compare(a.longValue(), b.longValue());
    }

    /** Sorts by each field in turn; null comes first in ascending order. */
    static <E> void sort(List<E> objects, Class<?> clazz, String[] fieldNames, Sort[] orders) {
        Comparator<E> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            final Field[] path = path(clazz, fieldNames[i]);
            Comparator<E> byField = (x, y) -> compareValues(value(x, path), value(y, path));
            if (orders[i] == Sort.DESCENDING)
                byField = byField.reversed();
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        objects.sort(comparator);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return compareNumbers((Number) a, (Number) b);
        return ((Comparable<Object>) a).compareTo(b);
    }
}
