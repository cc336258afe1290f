/* Stand-in for the account SDK's sign-in service (not served by any registry): its account store, rows "<type>#<name>" in the meta table. */
package com.lenovo.lsf.lenovoid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataStorage {
    private static final DataStorage INSTANCE = new DataStorage();

    public static DataStorage getInstance() {
        return INSTANCE;
    }

    /** Keeps value under type and name; a null value removes the row. extra is not stored. */
    public synchronized void store(Context context, String type, String name, String value, String extra) {
        DBDataStorage.DatabaseHelper helper = new DBDataStorage.DatabaseHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String key = type + "#" + name;
            if (value == null) {
                db.delete("meta", "key = ?", new String[] { key });
            } else {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            helper.close();
        }
    }

    public synchronized String get(Context context, String type, String name) {
        DBDataStorage.DatabaseHelper helper = new DBDataStorage.DatabaseHelper(context);
        try (Cursor cursor = helper.getReadableDatabase().query("meta", new String[] { "value" },
                "key = ?", new String[] { type + "#" + name }, null, null, null)) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }

    /** Finds the name whose row of this type holds value, or null. */
    public synchronized String findName(Context context, String type, String value) {
        DBDataStorage.DatabaseHelper helper = new DBDataStorage.DatabaseHelper(context);
        try (Cursor cursor = helper.getReadableDatabase().query("meta", new String[] { "key" },
                "key LIKE ? AND value = ?", new String[] { type + "#%", value }, null, null, null)) {
            return cursor.moveToNext() ? cursor.getString(0).substring(type.length() + 1) : null;
        } finally {
            helper.close();
        }
    }

    /** Removes every row of this type whose name starts with prefix. */
    public synchronized void removeAll(Context context, String type, String prefix) {
        DBDataStorage.DatabaseHelper helper = new DBDataStorage.DatabaseHelper(context);
        try {
            helper.getWritableDatabase().delete("meta", "substr(key, 1, ?) = ?",
                    new String[] { String.valueOf(type.length() + 1 + prefix.length()), type + "#" + prefix });
        } finally {
            helper.close();
        }
    }

    /** Caches the user id found for a signed-in name. */
    public void saveValue(Context context, String name, String userId) {
        store(context, "Userid", name, userId, null);
    }
}
