// Stand-in for Realm Java's RealmObjectSchema (native library, cannot run on the JVM): one stored class,
// its fields and its rows, as a migration changes them.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    final String className;
    /** Field name to value type; DynamicRealmObject for a link, RealmList for a list. */
    final Map<String, Class<?>> fields = new LinkedHashMap<>();
    final Set<String> required = new HashSet<>();
    final List<DynamicRealmObject> rows = new ArrayList<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** Existing rows get the default: null, or for a required or primitive field "", 0, false or the date 0. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> list = Arrays.asList(attributes);
        add(fieldName, fieldType, fieldType.isPrimitive() || list.contains(FieldAttribute.REQUIRED));
        if (list.contains(FieldAttribute.PRIMARY_KEY)) {
            addPrimaryKey(fieldName);
        }
        return this;
    }

    /** Fails when the field holds a value twice, as no two objects may share a primary key. */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field not found in '" + className + "': " + fieldName);
        }
        if (primaryKey != null) {
            throw new IllegalStateException("'" + className + "' already has a primary key: " + primaryKey);
        }
        Set<Object> seen = new HashSet<>();
        for (DynamicRealmObject row : rows) {
            if (!seen.add(row.values.get(fieldName))) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of '" + className + "' holds duplicate values: " + row.values.get(fieldName));
            }
        }
        primaryKey = fieldName;
        return this;
    }

    /** Existing rows link to nothing. */
    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, DynamicRealmObject.class, false);
    }

    /** Existing rows get an empty list. */
    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, RealmList.class, false);
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (fields.remove(fieldName) == null) {
            throw new IllegalArgumentException("Field not found in '" + className + "': " + fieldName);
        }
        required.remove(fieldName);
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        for (DynamicRealmObject row : rows) {
            row.values.remove(fieldName);
        }
        return this;
    }

    /** Applies the function to every row of this class. */
    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : new ArrayList<>(rows)) {
            function.apply(row);
        }
        return this;
    }

    private RealmObjectSchema add(String fieldName, Class<?> type, boolean isRequired) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, type);
        if (isRequired) {
            required.add(fieldName);
        }
        for (DynamicRealmObject row : rows) {
            row.values.put(fieldName, initial(type, isRequired));
        }
        return this;
    }

    static Object initial(Class<?> type, boolean isRequired) {
        if (type == RealmList.class) {
            return new RealmList<>();
        }
        if (!isRequired || type == DynamicRealmObject.class) {
            return null;
        }
        if (type == String.class) {
            return "";
        }
        if (type == Date.class) {
            return new Date(0);
        }
        if (type == boolean.class || type == Boolean.class) {
            return false;
        }
        return 0L;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
