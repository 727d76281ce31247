/*
 * Stand-in for io.realm.RealmQuery (Realm's native core runs only on Android devices): equality
 * conditions on fields of one stored class, run over the objects in the in-memory store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    /**
     * The list is fixed when the query runs, where Realm's RealmResults update as the stored data
     * changes.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E obj : realm.objects(clazz)) {
            if (matches(obj)) found.add(obj);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        for (E obj : realm.objects(clazz)) {
            if (matches(obj)) return obj;
        }
        return null;
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    private boolean matches(E obj) {
        for (int i = 0; i < fields.size(); i++) {
            Object actual;
            try {
                actual = fields.get(i).get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (!same(actual, values.get(i))) return false;
        }
        return true;
    }

    /** Numbers compare by value whatever their boxed type, e.g. an int field and a Long. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }
}
