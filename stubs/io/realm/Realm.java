/*
 * Stand-in for io.realm.Realm (Realm's native core runs only on Android devices, and its model
 * classes need a Gradle-only transformer): a plain in-memory object store with only the members
 * RealmManager and the app's start use. Every Realm instance of the process works on the same
 * store, which lives as long as the process. Changes are made only inside executeTransaction, one
 * thread at a time; a transaction that throws is rolled back. Objects are copied in and out field
 * by field (shallow), so a stored class needs a no-argument constructor.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static RealmConfiguration defaultConfiguration;
    // The stored objects by class, in insertion order; guarded by itself.
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    // Held by the thread that runs a write transaction.
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private final RealmConfiguration configuration;
    private boolean inTransaction = false;
    private boolean closed = false;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    /**
     * Each call builds a new instance with its own open and transaction flags, where Realm hands
     * back a reference-counted instance cached per thread. None of these instances checks which
     * thread uses it, where Realm throws on access from another thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(defaultConfiguration);
    }

    public void close() {
        closed = true;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        WRITE_LOCK.lock();
        // The snapshot holds only which objects each class list contains. A rollback therefore
        // undoes adds and removes but not field values set on stored objects, which a cancelled
        // Realm transaction would revert.
        Map<Class<?>, List<RealmObject>> before = snapshot();
        inTransaction = true;
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            restore(before);
            throw e;
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    /**
     * This stub does not check whether the class has a primary key, where Realm throws and asks
     * for createObject(Class, Object). Here the object is stored with its key field left at its
     * default value.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkWrite();
        E obj = newInstance(clazz);
        add(obj);
        return obj;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWrite();
        Field key = primaryKey(clazz);
        if (key == null) throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key defined.");
        E obj = newInstance(clazz);
        try {
            key.set(obj, keyValue(key.getType(), primaryKeyValue));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        add(obj);
        return obj;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of an unmanaged object and returns the stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        if (object.managed) return object;
        E copy = copy(object);
        add(copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E obj : objects) result.add(copyToRealm(obj));
        return result;
    }

    /** Unmanaged copies, which later changes to the store do not touch. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> result = new ArrayList<>();
        for (E obj : objects) result.add(copy(obj));
        return result;
    }

    public void insert(RealmObject object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject obj : objects) copyToRealm(obj);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkWrite();
        synchronized (STORE) {
            List<RealmObject> list = STORE.remove(clazz);
            if (list != null) for (RealmObject obj : list) obj.managed = false;
        }
    }

    public void deleteAll() {
        checkWrite();
        synchronized (STORE) {
            for (List<RealmObject> list : STORE.values()) {
                for (RealmObject obj : list) obj.managed = false;
            }
            STORE.clear();
        }
    }

    // ---- used by RealmQuery and RealmObject ----

    /** The stored objects of one class as they are now. */
    <E extends RealmObject> List<E> objects(Class<E> clazz) {
        checkOpen();
        List<E> result = new ArrayList<>();
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            if (list != null) for (RealmObject obj : list) result.add(clazz.cast(obj));
        }
        return result;
    }

    static void remove(RealmObject object) {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(object.getClass());
            if (list != null) list.remove(object);
            object.managed = false;
        }
    }

    /** The field of that name in the class or its superclasses below RealmObject. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + clazz.getSimpleName());
    }

    // ---- internals ----

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkWrite() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void add(RealmObject obj) {
        Field key = primaryKey(obj.getClass());
        synchronized (STORE) {
            List<RealmObject> list = STORE.computeIfAbsent(obj.getClass(), c -> new ArrayList<>());
            if (key != null) {
                Object value = get(key, obj);
                for (RealmObject other : list) {
                    if (RealmQuery.same(get(key, other), value)) {
                        // A duplicate key raises a plain IllegalArgumentException here, where
                        // Realm throws RealmPrimaryKeyConstraintException.
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                }
            }
            list.add(obj);
            obj.managed = true;
        }
    }

    private static Map<Class<?>, List<RealmObject>> snapshot() {
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        synchronized (STORE) {
            for (Map.Entry<Class<?>, List<RealmObject>> e : STORE.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        return copy;
    }

    private static void restore(Map<Class<?>, List<RealmObject>> before) {
        synchronized (STORE) {
            for (List<RealmObject> list : STORE.values()) {
                for (RealmObject obj : list) obj.managed = false;
            }
            STORE.clear();
            STORE.putAll(before);
            for (List<RealmObject> list : STORE.values()) {
                for (RealmObject obj : list) obj.managed = true;
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A numeric key converted to the key field's type, so a Long fits an int field. */
    private static Object keyValue(Class<?> type, Object value) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        return value;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName()
                    + "; it needs a constructor without arguments", e);
        }
    }

    /** A new unmanaged object with the same field values. */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                try {
                    f.set(copy, f.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return copy;
    }
}
