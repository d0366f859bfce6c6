// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (native, cannot run on the JVM): the
// interface of the generated proxy classes. The in-memory stand-in keeps plain model objects, so no
// object implements it; Book only tests for it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
