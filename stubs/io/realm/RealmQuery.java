// Stand-in for Realm Java's RealmQuery (native library, cannot run on the JVM): conditions on field paths
// ("categories.id" matches when any element of the list does), all of which must hold, and a sort.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Keeps its conditions as predicates and an optional comparator, and applies them with run to a
 * new list fetched from the source each time, so later stores show up in a repeated run.
 */
public class RealmQuery<E> {
    private final Supplier<List<E>> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return condition(field, value, c -> c == 0);
    }

    public RealmQuery<E> greaterThan(String field, int value) {
        return condition(field, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) {
        return condition(field, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return condition(field, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String field, int value) {
        return condition(field, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return condition(field, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) {
        return condition(field, value, c -> c <= 0);
    }

    public RealmQuery<E> contains(String field, String value) {
        return where(field, v -> v instanceof String && ((String) v).contains(value));
    }

    /** Conditions are joined by AND unless or() is called, which this app never does. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String field, Sort sort) {
        order = (x, y) -> {
            Object a = values(x, field).get(0);
            Object b = values(y, field).get(0);
            int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
            return sort == Sort.ASCENDING ? c : -c;
        };
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> result = run();
        return result.isEmpty() ? null : result.get(0);
    }

    List<E> run() {
        List<E> result = new ArrayList<>();
        for (E o : source.get()) {
            if (conditions.stream().allMatch(c -> c.test(o))) {
                result.add(o);
            }
        }
        if (order != null) {
            result.sort(order);
        }
        return result;
    }

    /** A null field value matches only equalTo null. */
    private RealmQuery<E> condition(String field, Object value, IntPredicate test) {
        return where(field, v -> v == null || value == null ? v == value : test.test(compare(v, value)));
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        // An unknown field name fails only when the query runs over at least one object, unlike
        // Realm, which throws as soon as the condition is added.
        conditions.add(o -> values(o, field).stream().anyMatch(test));
        return this;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Integers are compared as doubles, so longs beyond 2^53 may compare equal here,
            // unlike Realm, which compares integer fields exactly.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** The values a field path reaches from an object: through links, and through every element of lists. */
    private static List<Object> values(Object o, String path) {
        List<Object> out = new ArrayList<>();
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        Field f = Store.field(o.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name '" + name + "' in " + o.getClass().getSimpleName());
        }
        Object v = Store.get(f, o);
        if (dot < 0) {
            out.add(v);
        } else if (v instanceof List) {
            for (Object x : (List<?>) v) {
                out.addAll(values(x, path.substring(dot + 1)));
            }
        } else if (v != null) {
            out.addAll(values(v, path.substring(dot + 1)));
        }
        return out;
    }
}
