// Stand-in for Realm Java's RealmObject (native library, cannot run on the JVM): base of the model classes.
// A model object is stored as itself in the in-memory store (see Store); these fields only serve the
// change listeners and are not stored.
package io.realm;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RealmObject {
    private transient List<RealmChangeListener<RealmObject>> listeners;
    private transient List<Object> snapshot;
    private transient Looper looper;
    private transient Thread thread;

    /** Deletes this object; the links and lists of stored objects drop it. */
    public final void deleteFromRealm() {
        Store.checkWrite();
        if (!Store.isManaged(this)) {
            // it may have been put into a stored list in this transaction
            Store.adopt();
        }
        if (!Store.isManaged(this)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        Store.remove(Collections.singletonList(this));
    }

    /** The listener is called, on this thread's looper, after a commit that changed or deleted this object. */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            snapshot = Store.snapshot(Collections.singletonList(this));
            looper = Looper.myLooper();
            thread = Thread.currentThread();
            Store.watch(this);
        }
        if (!listeners.contains(listener)) {
            listeners.add((RealmChangeListener<RealmObject>) listener);
        }
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    void update() {
        Store.onThread(thread, looper, () -> {
            List<Object> now = Store.snapshot(Collections.singletonList(this));
            if (!now.equals(snapshot)) {
                snapshot = now;
                for (RealmChangeListener<RealmObject> listener : listeners) {
                    listener.onChange(this);
                }
            }
        });
    }
}
