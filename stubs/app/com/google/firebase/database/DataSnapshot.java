/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: one child of the in-process tree, its key and
 * its value, read back into an app class by that class's fields (no-arg constructor).
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Map<String, Object> value;

    DataSnapshot(String key, Map<String, Object> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Each stored field goes into the field of that name; fields with no stored value keep their default. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        try {
            Constructor<T> c = valueType.getDeclaredConstructor();
            c.setAccessible(true);
            T o = c.newInstance();
            for (Map.Entry<String, Object> e : value.entrySet()) {
                Field f = field(valueType, e.getKey());
                if (f == null) continue;
                f.setAccessible(true);
                Object v = e.getValue();
                if (v instanceof Number && (f.getType() == long.class || f.getType() == Long.class)) {
                    v = ((Number) v).longValue();
                } else if (v instanceof Number && (f.getType() == int.class || f.getType() == Integer.class)) {
                    v = ((Number) v).intValue();
                }
                f.set(o, v);
            }
            return o;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IllegalStateException("Can't convert to " + valueType.getName() + ": " + e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
