// Stand-in for Realm Java's RealmResults (native library, cannot run on the JVM): the live result of a
// RealmQuery. After each commit it runs its query again and calls its listeners if the result changed.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final Looper looper = Looper.myLooper();
    private final Thread thread = Thread.currentThread();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> items;
    private List<Object> snapshot;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        items = query.run();
        snapshot = Store.snapshot(items);
        Store.watch(this);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Iterates the result as it was when iteration began, as Realm's snapshot iterators do. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    /** The listener is called, on this thread's looper, after a commit that changed this result or its objects. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    void update() {
        Store.onThread(thread, looper, () -> {
            List<E> now = query.run();
            List<Object> state = Store.snapshot(now);
            items = now;
            if (!state.equals(snapshot)) {
                snapshot = state;
                for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                    listener.onChange(this);
                }
            }
        });
    }
}
