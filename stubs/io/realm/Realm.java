// Stand-in for Realm (io.realm.Realm): keeps each named realm's objects in memory for the life of the process.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    static boolean initialized;

    /** One named realm: its objects by class; one writer at a time holds the lock. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        Map<Class<?>, List<RealmObject>> undo;
        Thread writer;

        List<RealmObject> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ArrayList<>());
        }

        void checkWrite() {
            if (writer != Thread.currentThread())
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private final Store store;
    private boolean closed, inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * The context is ignored and only a flag is set, unlike Realm, which loads its native library
     * here.
     */
    public static void init(Context context) {
        initialized = true;
    }

    /** No default module is generated here; Realm answers null when there is none. */
    public static Object getDefaultModule() {
        return null;
    }

    /**
     * Every call for the same file name shares one in-memory store, with no file or encryption
     * behind it, unlike Realm, which opens a file on disk.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.getRealmFileName(), n -> new Store()));
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(store, type);
    }

    public void beginTransaction() {
        checkOpen();
        if (store.writer == Thread.currentThread())
            throw new IllegalStateException("The Realm is already in a write transaction.");
        store.lock.lock();
        store.writer = Thread.currentThread();
        inTransaction = true;
        store.undo = new HashMap<>();
        store.tables.forEach((t, rows) -> store.undo.put(t, new ArrayList<>(rows)));
    }

    /**
     * Committing only releases the lock and drops the snapshot; nothing is written to disk, unlike
     * Realm.
     */
    public void commitTransaction() {
        store.checkWrite();
        store.writer = null;
        store.undo = null;
        inTransaction = false;
        store.lock.unlock();
    }

    /** Stores a copy of the object's persisted fields (not static, transient or @Ignore) and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        store.checkWrite();
        try {
            Constructor<? extends RealmObject> make = object.getClass().getDeclaredConstructor();
            make.setAccessible(true);
            @SuppressWarnings("unchecked") E copy = (E) make.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isAnnotationPresent(Ignore.class))
                        continue;
                    f.setAccessible(true);
                    Object value = f.get(object);
                    if (value instanceof RealmList)
                        value = new RealmList<>((RealmList<?>) value);
                    if (f.isAnnotationPresent(PrimaryKey.class) && !new RealmQuery<>(store, object.getClass()).match(f.getName(), value).findAll().isEmpty())
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    f.set(copy, value);
                }
            }
            copy.store = store;
            store.table(object.getClass()).add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(object.getClass() + " cannot be stored", e);
        }
    }

    /** Closing inside a transaction cancels it, as Realm does. */
    public void close() {
        if (inTransaction) {
            store.tables = store.undo;
            store.writer = null;
            inTransaction = false;
            store.lock.unlock();
        }
        closed = true;
    }

    private void checkOpen() {
        if (closed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
