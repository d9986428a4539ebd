// Stand-in for MicroOrm (org.chalup.microorm, not served by Maven Central): maps @Column fields from cursors and to ContentValues.
package org.chalup.microorm;

import android.content.ContentValues;
import android.database.Cursor;

import org.chalup.microorm.annotations.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection mapping between objects and database rows through the @Column fields of the class and
 * its superclasses. Supported field types: String, the primitive numbers and boolean and their
 * boxes, byte[]. Booleans are stored as 1/0.
 */
public class MicroOrm {

    /**
     * Creates an instance with its no-argument constructor and fills every @Column field whose
     * column the cursor has from the cursor's current row. A NULL leaves a primitive at its default.
     */
    public <T> T fromCursor(Cursor cursor, Class<T> klass) {
        try {
            Constructor<T> constructor = klass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : columnFields(klass)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).value());
                if (index >= 0) {
                    Object value = readValue(cursor, index, field.getType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(object, value);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't map a cursor to " + klass, e);
        }
    }

    /**
     * Puts every @Column field that is not readonly into new ContentValues.
     */
    public ContentValues toContentValues(Object object) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(object.getClass())) {
                Column column = field.getAnnotation(Column.class);
                if (!column.readonly()) {
                    putValue(values, column.value(), field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Can't read the fields of " + object.getClass(), e);
        }
        return values;
    }

    private static List<Field> columnFields(Class<?> klass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = klass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        throw new IllegalArgumentException("Unsupported column type " + type);
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            throw new IllegalArgumentException("Unsupported column type " + value.getClass());
        }
    }
}
