// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Lets the query builders reach the package's table helpers. */
public final class ActiveAndroidAccess {
    private ActiveAndroidAccess() {
    }

    public static SQLiteDatabase database(Class<? extends Model> type) {
        return ActiveAndroid.database(type);
    }

    public static String tableName(Class<?> type) {
        return ActiveAndroid.tableName(type);
    }

    public static Model load(Class<? extends Model> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Model model = ctor.newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type, e);
        }
    }
}
