// Stand-in for Realm's RealmQuery: conditions on field values, answered by reading the stored objects' fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<List<Object>> allowed = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return match(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return match(fieldName, value);
    }

    /** An empty or null array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return match(fieldName, values == null ? new Object[0] : values);
    }

    RealmQuery<E> match(String fieldName, Object... values) {
        Field field = null;
        // Only a field declared on the class or a superclass is found; a dotted link path, which
        // Realm queries accept, fails here as not found.
        for (Class<?> c = type; field == null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        if (field == null)
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + type.getSimpleName() + "'.");
        Class<?> fieldType = field.getType().isPrimitive() ? boxed(field.getType()) : field.getType();
        for (Object value : values) {
            if (value != null && !fieldType.isInstance(value))
                throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + value.getClass().getSimpleName() + ", expected " + fieldType.getSimpleName() + ".");
        }
        field.setAccessible(true);
        fields.add(field);
        allowed.add(Arrays.asList(values));
        return this;
    }

    private static Class<?> boxed(Class<?> primitive) {
        return primitive == int.class ? Integer.class : primitive == long.class ? Long.class : primitive == boolean.class ? Boolean.class : primitive;
    }

    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
        store.lock.lock();
        try {
            for (RealmObject row : store.table(type)) {
                if (matches(row))
                    rows.add(type.cast(row));
            }
        } finally {
            store.lock.unlock();
        }
        // These results are a list fixed when the query ran; Realm's own findAll results are live
        // and follow later changes.
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private boolean matches(RealmObject row) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (!allowed.get(i).contains(fields.get(i).get(row)))
                    return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
