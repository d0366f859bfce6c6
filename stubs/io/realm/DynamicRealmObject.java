// Stand-in for Realm Java's DynamicRealmObject (native library, cannot run on the JVM): one stored row,
// its field values by name, as a migration reads and writes it.
package io.realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One stored row, kept as a map from field name to value; every setter checks only that the field
 * exists and that a required field does not get null.
 */
public class DynamicRealmObject {
    final RealmObjectSchema schema;
    final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject(RealmObjectSchema schema) {
        this.schema = schema;
    }

    public int getInt(String fieldName) {
        return ((Number) get(fieldName)).intValue();
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, value);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, value);
    }

    public <E> void setList(String fieldName, RealmList<E> list) {
        set(fieldName, list);
    }

    private Object get(String fieldName) {
        if (!schema.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field not found in '" + schema.className + "': " + fieldName);
        }
        return values.get(fieldName);
    }

    private void set(String fieldName, Object value) {
        get(fieldName);
        if (value == null && schema.required.contains(fieldName)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of '" + schema.className + "' is required and cannot be null");
        }
        values.put(fieldName, value);
    }
}
