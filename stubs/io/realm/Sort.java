// Stand-in for Realm Java's Sort (native library, cannot run on the JVM): the order of RealmQuery.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
