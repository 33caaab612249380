/*
 * Stand-in for Realm (io.realm, not served here): the base of the model classes. An object is
 * managed once the in-memory store holds it; it stops being valid when deleted. The object a
 * findFirstAsync hands back stays invalid; its listeners get the found object once loaded.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject {
    boolean managed;
    boolean valid = true;
    final List<RealmChangeListener<RealmObject>> listeners = new ArrayList<>();

    public final boolean isValid() {
        return valid;
    }

    public final void deleteFromRealm() {
        if (!managed || !valid)
            throw new IllegalStateException("Object is not stored in a Realm, or was already deleted.");
        Realm.current().checkInTransaction();
        List<RealmObject> objects = new ArrayList<>();
        objects.add(this);
        Realm.delete(objects);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        listeners.add((RealmChangeListener<RealmObject>) listener);
    }

    public final void removeAllChangeListeners() {
        listeners.clear();
    }
}
