package com.lenovo.leos.cloud.lcp.common.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Quiet close of cursors and databases.
 */
public final class DBUtil {
    private static final String TAG = "DBUtil";

    private DBUtil() {
    }

    public static void close(Cursor... cursors) {
        if (cursors == null) {
            return;
        }
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (RuntimeException e) {
                    LogUtil.w(TAG, "cursor close failed", e);
                }
            }
        }
    }

    public static void close(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                db.close();
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "database close failed", e);
            }
        }
    }
}
