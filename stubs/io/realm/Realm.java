// Stand-in for Realm Java (native, cannot run on the JVM): in-memory store with the API this app calls.
// Every instance works on the one process-wide store (see Store); data lives as long as the process.
package io.realm;

import android.content.Context;

import java.util.IdentityHashMap;

public class Realm extends BaseRealm {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Each application start is a new process here: the in-memory store starts empty. */
    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        Store.clear();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Opens the store at the default configuration's schema version. Rows stored at an older version
     * (written through DynamicRealm.getInstance with an older configuration) are first migrated by the
     * configuration's RealmMigration.
     */
    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration` before calling this method.");
        }
        Store.open(defaultConfiguration, false);
        return new Realm(defaultConfiguration);
    }

    /** A query over the stored objects of the class. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(() -> Store.all(clazz));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        Store.checkWrite();
        E object = Store.newInstance(clazz);
        Store.add(object);
        return object;
    }

    /** A detached deep copy, usable after this Realm is closed. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) Store.copy(object, new IdentityHashMap<>(), false);
    }

    /** Stores a deep copy; objects whose @PrimaryKey value is stored already are updated instead. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        Store.checkWrite();
        return (E) Store.copy(object, new IdentityHashMap<>(), true);
    }

    /** Deletes all objects of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        Store.checkWrite();
        Store.remove(Store.all(clazz));
    }

    /**
     * Runs the transaction and commits it. If it throws, the write lock is given up and the exception
     * passed on; this stand-in keeps no undo log, so changes made before the exception are not undone.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            Store.writeLock.unlock();
            throw e;
        }
        commitTransaction();
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
