// Stand-in for Realm Java's RealmChangeListener (native library, cannot run on the JVM): called after a
// commit changed a listened RealmResults or RealmObject.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
