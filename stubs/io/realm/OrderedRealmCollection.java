// Stand-in for Realm Java's OrderedRealmCollection (native library, cannot run on the JVM): the list type
// shared by RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
