// Part of the stand-in for Realm Java (native, cannot run on the JVM): the one in-memory database behind
// every Realm and DynamicRealm of the process. Model objects are kept as the plain Java objects, read and
// written through their fields by reflection. Rows written through a DynamicRealm (an older schema
// version, the migration) are kept per class name and become model objects, matched by field name, when
// their class is first read through a Realm.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    /** Held by the thread in a write transaction; one writer at a time, as in Realm. */
    static final ReentrantLock writeLock = new ReentrantLock();
    /** Stored schema version; -1 until a Realm is first opened. */
    static volatile long version = -1;
    /** Rows written through DynamicRealm, by class name. */
    static final Map<String, RealmObjectSchema> tables = new LinkedHashMap<>();
    private static final Map<Class<?>, List<Object>> objects = new HashMap<>();
    private static final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<DynamicRealmObject, Object> typed = new IdentityHashMap<>();
    /** RealmResults, and RealmObjects with listeners, to bring up to date after each commit. */
    private static final List<WeakReference<Object>> live = new ArrayList<>();
    private static final Map<Class<?>, List<Field>> fields = new HashMap<>();

    private Store() {
    }

    /** Opens the store at the configuration's version, migrating stored rows of an older version. */
    static void open(RealmConfiguration config, boolean dynamic) {
        if (version == config.schemaVersion) {
            return;
        }
        writeLock.lock();
        try {
            if (version > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion + " is less than last set version " + version);
            }
            if (!dynamic && version >= 0 && !tables.isEmpty()) {
                if (config.migration == null) {
                    throw new IllegalStateException("Migration is required: schema version " + version + " is stored, " + config.schemaVersion + " is configured");
                }
                config.migration.migrate(new DynamicRealm(config), version, config.schemaVersion);
            }
            if (!dynamic || version < 0) {
                version = config.schemaVersion;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /** Empties the store, as deleting the database file does. */
    static synchronized void clear() {
        version = -1;
        tables.clear();
        objects.clear();
        managed.clear();
        typed.clear();
        live.clear();
    }

    static void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The stored objects of a class; the first call turns its stored rows into objects. */
    private static List<Object> objects(Class<?> c) {
        List<Object> list = objects.get(c);
        if (list == null) {
            objects.put(c, list = new ArrayList<>());
            RealmObjectSchema table = tables.remove(c.getSimpleName());
            if (table != null) {
                for (DynamicRealmObject row : table.rows) {
                    list.add(typed(row, c));
                }
            }
        }
        return list;
    }

    private static Object typed(DynamicRealmObject row, Class<?> c) {
        Object o = typed.get(row);
        if (o == null) {
            typed.put(row, o = newInstance(c));
            objects(c);
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                Field f = field(c, e.getKey());
                if (f != null) {
                    set(f, o, convert(e.getValue(), f));
                }
            }
            managed.add(o);
            initLists(o);
        }
        return o;
    }

    private static Object convert(Object v, Field f) {
        Class<?> t = f.getType();
        if (v instanceof DynamicRealmObject) {
            return typed((DynamicRealmObject) v, t);
        }
        if (v instanceof List) {
            Class<?> element = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            RealmList<Object> list = new RealmList<>();
            for (Object x : (List<?>) v) {
                list.add(x instanceof DynamicRealmObject ? typed((DynamicRealmObject) x, element) : x);
            }
            return list;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
        }
        return v;
    }

    static synchronized <E> List<E> all(Class<E> c) {
        @SuppressWarnings("unchecked")
        List<E> list = (List<E>) new ArrayList<>(objects(c));
        return list;
    }

    static synchronized boolean isManaged(Object o) {
        return managed.contains(o);
    }

    static synchronized void add(Object o) {
        objects(o.getClass()).add(o);
        managed.add(o);
        initLists(o);
    }

    /** A stored object's list fields are never null, as in Realm. */
    private static void initLists(Object o) {
        for (Field f : fields(o.getClass())) {
            if (f.getType() == RealmList.class && get(f, o) == null) {
                set(f, o, new RealmList<>());
            }
        }
    }

    /** Objects that stored objects reach through their fields and lists are stored too, as Realm copies them in. */
    static synchronized void adopt() {
        Deque<Object> todo = new ArrayDeque<>(managed);
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                for (Object x : v instanceof RealmList ? (List<?>) v : Collections.singletonList(v)) {
                    if (x instanceof RealmObject && !managed.contains(x)) {
                        add(x);
                        todo.push(x);
                    }
                }
            }
        }
    }

    /** Deletes objects: they leave the store, and links and lists of stored objects drop them. */
    static synchronized void remove(Collection<?> deleted) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(deleted);
        managed.removeAll(gone);
        for (List<Object> list : objects.values()) {
            list.removeIf(gone::contains);
        }
        for (Object o : managed) {
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                if (gone.contains(v)) {
                    set(f, o, null);
                } else if (v instanceof RealmList) {
                    ((List<?>) v).removeIf(gone::contains);
                }
            }
        }
    }

    /**
     * Deep copy of an object graph. into false: a detached copy (copyFromRealm). into true: stored
     * copies, where an object whose @PrimaryKey value is stored already updates that object.
     */
    static synchronized Object copy(Object o, Map<Object, Object> done, boolean into) {
        if (!(o instanceof RealmObject) || (into && managed.contains(o))) {
            return o;
        }
        Object c = done.get(o);
        if (c != null) {
            return c;
        }
        Field key = into ? primaryKey(o.getClass()) : null;
        c = key == null ? null : find(o.getClass(), key, get(key, o));
        boolean fresh = c == null;
        done.put(o, c = fresh ? newInstance(o.getClass()) : c);
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object x : (List<?>) v) {
                    list.add(copy(x, done, into));
                }
                v = list;
            }
            set(f, c, copy(v, done, into));
        }
        if (into && fresh) {
            add(c);
        }
        return c;
    }

    private static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    private static Object find(Class<?> c, Field key, Object value) {
        for (Object o : objects(c)) {
            if (Objects.equals(get(key, o), value)) {
                return o;
            }
        }
        return null;
    }

    /** What a listener compares: the objects, whether they are still stored, and their field values. */
    static synchronized List<Object> snapshot(Collection<?> items) {
        List<Object> s = new ArrayList<>();
        for (Object o : items) {
            s.add(o);
            s.add(managed.contains(o));
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                s.add(v instanceof List ? new ArrayList<>((List<?>) v) : v);
            }
        }
        return s;
    }

    static synchronized void watch(Object resultsOrObject) {
        live.add(new WeakReference<>(resultsOrObject));
    }

    /** After a commit or refresh: every RealmResults runs its query again and listeners hear of changes. */
    static void changed() {
        List<Object> now = new ArrayList<>();
        synchronized (Store.class) {
            for (Iterator<WeakReference<Object>> i = live.iterator(); i.hasNext(); ) {
                Object x = i.next().get();
                if (x == null) {
                    i.remove();
                } else {
                    now.add(x);
                }
            }
        }
        for (Object x : now) {
            if (x instanceof RealmResults) {
                ((RealmResults<?>) x).update();
            } else {
                ((RealmObject) x).update();
            }
        }
    }

    /**
     * Runs on the thread that made the result or listener: at once if that is this thread, else through
     * its looper. A thread without a looper sees changes at its own commits and refreshes, as in Realm.
     */
    static void onThread(Thread thread, Looper looper, Runnable r) {
        if (thread == Thread.currentThread()) {
            r.run();
        } else if (looper != null) {
            new Handler(looper).post(r);
        }
    }

    /** The fields Realm stores: declared fields of the model and its superclasses below RealmObject. */
    static synchronized List<Field> fields(Class<?> c) {
        List<Field> list = fields.get(c);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic() && !f.isAnnotationPresent(Ignore.class)) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            fields.put(c, list);
        }
        return list;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        if (v == null && f.getType().isPrimitive()) {
            return;
        }
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> c) {
        try {
            Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Model class needs a no-argument constructor: " + c.getName(), e);
        }
    }
}
