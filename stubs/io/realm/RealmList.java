// Stand-in for Realm Java's RealmList (native library, cannot run on the JVM): a plain list field of a
// model; objects added to the list of a stored object are stored at the commit.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    /** A query over the current elements of this list. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(this));
    }
}
