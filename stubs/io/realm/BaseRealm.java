// Stand-in for Realm Java's BaseRealm (native library, cannot run on the JVM): the write transactions and
// life cycle that Realm and DynamicRealm share over the one in-memory store (see Store).
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Waits while another thread writes; one write transaction per thread at a time. */
    public void beginTransaction() {
        checkOpen();
        if (Store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        Store.writeLock.lock();
    }

    /** Stores what the new data links to, ends the transaction, then updates results and calls listeners. */
    public void commitTransaction() {
        checkOpen();
        Store.checkWrite();
        Store.adopt();
        Store.writeLock.unlock();
        Store.changed();
    }

    /** Runs the queries of the live results again and calls the listeners of what changed. */
    public void refresh() {
        checkOpen();
        Store.changed();
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
