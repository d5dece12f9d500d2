/*
 * Stand-in for Icepick (not served by a registry here): saves the target's @State fields into the
 * instance-state Bundle and restores them from it, by reflection instead of generated helpers.
 * Each field is stored under "<declaring class>.<field name>"; a null value is not stored, and a
 * field whose key is missing keeps its value.
 */
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

public final class Icepick {

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(State.class)) {
                    continue;
                }
                Object value = get(field, target);
                String key = c.getName() + "." + field.getName();
                if (value instanceof Parcelable) {
                    state.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    state.putSerializable(key, (Serializable) value);
                } else if (value != null) {
                    throw new IllegalArgumentException("@State field " + key + " is neither Parcelable nor Serializable");
                }
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String key = c.getName() + "." + field.getName();
                if (field.isAnnotationPresent(State.class) && state.containsKey(key)) {
                    set(field, target, state.get(key));
                }
            }
        }
    }

    private static Object get(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
