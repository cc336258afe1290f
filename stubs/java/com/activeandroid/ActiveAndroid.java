// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Holds the app's model database ("Application.db"). Tables are created the first time a model
 * class is used.
 */
public final class ActiveAndroid {
    private static final String DB_NAME = "Application.db";
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private ActiveAndroid() {
    }

    /** Model classes are found when first used, so the package only documents the caller's scope. */
    public static void setScanPackage(String packageName) {
    }

    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            createdTables.clear();
        }
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    public static SQLiteDatabase getDatabase() {
        synchronized (ActiveAndroid.class) {
            if (helper == null) {
                initialize(currentApplication(), false);
            }
            return helper.getWritableDatabase();
        }
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (Exception ignored) {
            // fall through
        }
        throw new IllegalStateException("ActiveAndroid.initialize was not called");
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** Opens the database with the model's table in place. */
    static SQLiteDatabase database(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        // No lock is held while the statement runs: another thread's open transaction would
        // otherwise keep every thread waiting here (CREATE TABLE IF NOT EXISTS may run twice).
        if (!createdTables.contains(type)) {
            db.execSQL(createTableSql(type));
            createdTables.add(type);
        }
        return db;
    }

    static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static String idName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.id() : "Id";
    }

    static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column.name().length() > 0 ? column.name() : field.getName();
    }

    private static String createTableSql(Class<?> type) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                .append(" (").append(idName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Model.columnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            sb.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
            if (column.notNull()) {
                sb.append(" NOT NULL");
            }
            if (column.unique()) {
                sb.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sb.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                || t == Boolean.class || t == short.class || t == Short.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }
}
