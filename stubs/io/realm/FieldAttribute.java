// Stand-in for Realm Java's FieldAttribute (native library, cannot run on the JVM): attributes of a field
// added by RealmObjectSchema.addField in a migration.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
