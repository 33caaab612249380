/*
 * Stand-in for Realm (io.realm, not served here): the list field of a model, holding stored
 * objects (a stored object's lists are never null). Deleting an object drops it from every list.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(this);
        Class<E> clazz = null;
        if (!sorted.isEmpty())
            clazz = (Class<E>) sorted.get(0).getClass();
        // An empty list skips the field-name check that Realm makes.
        if (clazz != null)
            RealmQuery.sort(sorted, clazz, new String[]{fieldName}, new Sort[]{sortOrder});
        return new RealmResults<>(Realm.current(), clazz, null, sorted);
    }
}
