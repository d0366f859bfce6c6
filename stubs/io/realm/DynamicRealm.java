// Stand-in for Realm Java's DynamicRealm (native library, cannot run on the JVM): the stored rows by class
// name, as a migration sees them. DynamicRealm.getInstance with a configuration of an older schema version
// writes rows of that version; the next Realm.getDefaultInstance migrates them (see Store.open).
package io.realm;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicRealm extends BaseRealm {
    DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        Store.open(configuration, true);
        return new DynamicRealm(configuration);
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema();
    }

    /** A new row; each field starts at its default (see RealmObjectSchema). */
    public DynamicRealmObject createObject(String className) {
        checkOpen();
        Store.checkWrite();
        RealmObjectSchema table = RealmSchema.table(className);
        DynamicRealmObject row = new DynamicRealmObject(table);
        for (Map.Entry<String, Class<?>> field : table.fields.entrySet()) {
            row.values.put(field.getKey(), RealmObjectSchema.initial(field.getValue(), table.required.contains(field.getKey())));
        }
        table.rows.add(row);
        return row;
    }

    /** Deletes all rows of the class; links to them become null and lists drop them. */
    public void delete(String className) {
        checkOpen();
        Store.checkWrite();
        RealmObjectSchema table = RealmSchema.table(className);
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(table.rows);
        table.rows.clear();
        for (RealmObjectSchema other : Store.tables.values()) {
            for (DynamicRealmObject row : other.rows) {
                for (Map.Entry<String, Object> value : row.values.entrySet()) {
                    if (gone.contains(value.getValue())) {
                        value.setValue(null);
                    } else if (value.getValue() instanceof List) {
                        ((List<?>) value.getValue()).removeIf(gone::contains);
                    }
                }
            }
        }
    }
}
