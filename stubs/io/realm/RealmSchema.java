// Stand-in for Realm Java's RealmSchema (native library, cannot run on the JVM): the stored classes by
// name, as a migration changes them.
package io.realm;

public class RealmSchema {
    RealmSchema() {
    }

    public RealmObjectSchema create(String className) {
        if (Store.tables.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema table = new RealmObjectSchema(className);
        Store.tables.put(className, table);
        return table;
    }

    /** The class, or null if none is stored under that name. */
    public RealmObjectSchema get(String className) {
        return Store.tables.get(className);
    }

    static RealmObjectSchema table(String className) {
        RealmObjectSchema table = Store.tables.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class not found: " + className);
        }
        return table;
    }
}
