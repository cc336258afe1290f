// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a table: the @Column fields of the subclass (and its superclasses) are its columns,
 * getId() is its primary key once saved.
 */
public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when it was loaded or saved before; returns its id (-1 on failure). */
    public final Long save() {
        Class<? extends Model> type = getClass();
        ContentValues values = new ContentValues();
        for (Field field : columnFields(type)) {
            putValue(values, ActiveAndroid.columnName(field), read(field));
        }
        String table = ActiveAndroid.tableName(type);
        if (mId == null) {
            mId = ActiveAndroid.database(type).insert(table, null, values);
        } else {
            ActiveAndroid.database(type).update(table, values, ActiveAndroid.idName(type) + "=?",
                    new String[] { String.valueOf(mId) });
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        Class<? extends Model> type = getClass();
        ActiveAndroid.database(type).delete(ActiveAndroid.tableName(type), ActiveAndroid.idName(type) + "=?",
                new String[] { String.valueOf(mId) });
    }

    /** Deletes the row with this id from the model's table. */
    public static void delete(Class<? extends Model> type, long id) {
        ActiveAndroid.database(type).delete(ActiveAndroid.tableName(type), ActiveAndroid.idName(type) + "=?",
                new String[] { String.valueOf(id) });
    }

    /** The rows of another model whose column foreignKey refers to this row. */
    @SuppressWarnings("unchecked")
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + "=?", getId()).execute();
    }

    /** A column holding another model keeps that row's id; reading it loads the row. */
    private static Model loadById(Class<? extends Model> type, long id) {
        List<?> rows = new Select().from(type).where(ActiveAndroid.idName(type) + "=?", id).execute();
        return rows.isEmpty() ? null : (Model) rows.get(0);
    }

    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private Object read(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else if (value instanceof Model) {
            Long id = ((Model) value).getId();
            if (id == null) {
                values.putNull(key);
            } else {
                values.put(key, id);
            }
        } else {
            values.put(key, value.toString());
        }
    }

    /** Fills this instance from the cursor's current row. */
    final void loadFromCursor(Cursor cursor) {
        Class<? extends Model> type = getClass();
        int idIndex = cursor.getColumnIndex(ActiveAndroid.idName(type));
        if (idIndex >= 0) {
            mId = cursor.getLong(idIndex);
        }
        for (Field field : columnFields(type)) {
            int index = cursor.getColumnIndex(ActiveAndroid.columnName(field));
            if (index < 0) {
                continue;
            }
            try {
                field.set(this, cursorValue(cursor, index, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object cursorValue(Cursor c, int i, Class<?> t) {
        boolean isNull = c.isNull(i);
        if (t == int.class) return isNull ? 0 : c.getInt(i);
        if (t == long.class) return isNull ? 0L : c.getLong(i);
        if (t == short.class) return isNull ? (short) 0 : c.getShort(i);
        if (t == boolean.class) return !isNull && c.getInt(i) != 0;
        if (t == float.class) return isNull ? 0f : c.getFloat(i);
        if (t == double.class) return isNull ? 0d : c.getDouble(i);
        if (isNull) return null;
        if (t == Integer.class) return c.getInt(i);
        if (t == Long.class) return c.getLong(i);
        if (t == Short.class) return c.getShort(i);
        if (t == Boolean.class) return c.getInt(i) != 0;
        if (t == Float.class) return c.getFloat(i);
        if (t == Double.class) return c.getDouble(i);
        if (t == byte[].class) return c.getBlob(i);
        if (Model.class.isAssignableFrom(t)) return loadById(t.asSubclass(Model.class), c.getLong(i));
        return c.getString(i);
    }
}
