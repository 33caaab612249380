/*
 * Stand-in for Realm (io.realm, not served here): one in-memory store of model objects by class,
 * shared by every instance. Objects are kept as they are (a managed object is the stored Java
 * object itself); copyToRealm copies unmanaged objects in, keyed by their @PrimaryKey field.
 * Deleting an object also clears the links and lists that point at it, as Realm does. Instances
 * are cached per thread and counted until closed; writes need a transaction. Async transactions
 * and async queries run later on the caller's Looper and answer there. A failed transaction
 * reports its error but keeps the writes made before the failure, and a cancelled one keeps its
 * writes too (nothing is rolled back).
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // the store: every stored object of each model class, in insertion order
    private static final Map<Class<?>, Set<RealmObject>> store = new HashMap<>();
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<>();

    private int openCount;
    private boolean inTransaction;

    private Realm() {
    }

    public static void init(Context context) {
    }

    // one store, whatever the configuration
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * The store only ever holds the current schema: an empty store is reported like a Realm
     * file that does not exist yet, and a filled one has nothing to migrate.
     */
    public static void migrateRealm(RealmConfiguration configuration) throws FileNotFoundException {
        synchronized (store) {
            for (Set<RealmObject> objects : store.values()) {
                if (!objects.isEmpty())
                    return;
            }
        }
        throw new FileNotFoundException("Cannot migrate a Realm file that does not exist yet.");
    }

    public static Realm getDefaultInstance() {
        Realm realm = threadInstance.get();
        if (realm == null) {
            realm = new Realm();
            threadInstance.set(realm);
        }
        realm.openCount++;
        return realm;
    }

    public void close() {
        if (openCount == 0)
            return;
        openCount--;
        if (openCount == 0) {
            inTransaction = false;
            if (threadInstance.get() == this)
                threadInstance.remove();
        }
    }

    boolean isClosed() {
        return openCount == 0;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction.");
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("The Realm is not in a write transaction.");
        inTransaction = false;
    }

    /** Ends the transaction; the writes made in it stay (see above). */
    public void cancelTransaction() {
        // Never checks for an open transaction and undoes nothing. Realm throws when none is open
        // and discards the transaction's writes.
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Runs the transaction later on the caller's Looper, then answers there with onSuccess, or
     * with onError when the transaction threw.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        handler().post(new Runnable() {
            @Override
            public void run() {
                Realm realm = getDefaultInstance();
                Throwable failure = null;
                boolean began = false;
                try {
                    realm.beginTransaction();
                    began = true;
                    transaction.execute(realm);
                    realm.commitTransaction();
                } catch (Throwable e) {
                    if (began)
                        realm.inTransaction = false;
                    failure = e;
                } finally {
                    realm.close();
                }
                if (failure == null) {
                    if (onSuccess != null)
                        onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(failure);
                } else {
                    throw new RuntimeException(failure);
                }
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = primaryKey(clazz);
        if (key == null)
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        if (find(clazz, key, primaryKeyValue) != null)
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        E object = newObject(clazz);
        try {
            key.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        add(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return copy(object, false, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (!object.managed && primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key.");
        return copy(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    // --- the store, used by the other stand-in classes ---

    static Handler handler() {
        Looper looper = Looper.myLooper();
        if (looper == null)
            throw new IllegalStateException("Async calls need a thread with a Looper.");
        return new Handler(looper);
    }

    void checkOpen() {
        if (isClosed())
            throw new IllegalStateException("This Realm instance has already been closed.");
    }

    void checkInTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Cannot modify the Realm outside of a write transaction.");
    }

    /** The calling thread's open instance, which writes to stored objects go through. */
    static Realm current() {
        Realm realm = threadInstance.get();
        if (realm == null)
            throw new IllegalStateException("No Realm instance is open on this thread.");
        return realm;
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (store) {
            Set<RealmObject> objects = store.get(clazz);
            return objects == null ? new ArrayList<E>() : new ArrayList<>((Collection<E>) objects);
        }
    }

    static void delete(Collection<? extends RealmObject> objects) {
        Set<RealmObject> deleted = java.util.Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        synchronized (store) {
            for (RealmObject object : objects) {
                if (object.managed && object.valid) {
                    store.get(object.getClass()).remove(object);
                    object.valid = false;
                    deleted.add(object);
                }
            }
            if (deleted.isEmpty())
                return;
            // links to a deleted object become null, lists drop it
            for (Set<RealmObject> stored : store.values()) {
                for (RealmObject object : stored) {
                    for (Field field : fields(object.getClass())) {
                        Object value = get(field, object);
                        if (value instanceof RealmObject && deleted.contains(value))
                            set(field, object, null);
                        else if (value instanceof RealmList)
                            ((RealmList<?>) value).removeIf(deleted::contains);
                    }
                }
            }
        }
    }

    /** The persisted fields of a model class: its public instance fields. */
    static List<Field> fields(Class<?> clazz) {
        // Only public fields count here, and @Ignore is not honoured. Realm also persists
        // non-public fields and skips @Ignore ones.
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        }
        return fields;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class))
                return field;
        }
        return null;
    }

    private static RealmObject find(Class<?> clazz, Field key, Object value) {
        synchronized (store) {
            Set<RealmObject> objects = store.get(clazz);
            if (objects != null) {
                for (RealmObject object : objects) {
                    if (RealmQuery.same(get(key, object), value))
                        return object;
                }
            }
        }
        return null;
    }

    static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an object of " + clazz.getSimpleName(), e);
        }
    }

    // a stored object's lists are never null, as with Realm
    private static void add(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            if (field.getType() == RealmList.class && get(field, object) == null)
                set(field, object, new RealmList<>());
        }
        // From here the stored object is the plain Java object, so setting its fields needs no
        // transaction, unlike Realm, which throws outside one.
        object.managed = true;
        synchronized (store) {
            Set<RealmObject> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new LinkedHashSet<>();
                store.put(object.getClass(), objects);
            }
            objects.add(object);
        }
    }

    /**
     * A stored object stays as it is. An unmanaged one is copied in with its linked objects; with
     * update, an object of the same primary key takes over its values instead.
     */
    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update, Map<RealmObject, RealmObject> copied) {
        if (object.managed) {
            if (!object.valid)
                throw new IllegalArgumentException("The object was deleted.");
            return object;
        }
        if (copied.containsKey(object))
            return (E) copied.get(object);
        Class<E> clazz = (Class<E>) object.getClass();
        Field key = primaryKey(clazz);
        E target = null;
        if (key != null) {
            target = (E) find(clazz, key, get(key, object));
            if (target != null && !update)
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
        }
        boolean isNew = target == null;
        if (isNew)
            target = newObject(clazz);
        copied.put(object, target);
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, copied);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object item : (RealmList<?>) value)
                    list.add(copy((RealmObject) item, update, copied));
                value = list;
            }
            set(field, target, value);
        }
        if (isNew)
            add(target);
        return target;
    }
}
