// Stand-in for Realm Java's RealmMigration (native library, cannot run on the JVM): run by
// Realm.getDefaultInstance when the stored schema version is older than the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
