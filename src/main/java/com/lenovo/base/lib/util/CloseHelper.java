/*
 * Null-tolerant close helpers that swallow the failures of closing a Closeable or a Cursor, so
 * callers can close in finally blocks without their own try/catch.
 */
package com.lenovo.base.lib.util;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

public final class CloseHelper {
    private static final String TAG = "CloseHelper";

    private CloseHelper() {

    }

    /**
     * Does nothing for null. IOException and IncompatibleClassChangeError thrown by close() are
     * caught and dropped.
     */
    public static void close(String tag, String name, Closeable ccl) {
        if (ccl != null) {
            try {
                ccl.close();
            } catch (IOException ioe) {

            } catch (IncompatibleClassChangeError ice) {

            }
        }
    }

    public static void close(String tag, Closeable ccl) {
        close(tag, "", ccl);
    }

    public static void close(Closeable ccl) {
        close(TAG, ccl);
    }

    public static void close(Cursor c){
        if (c == null || c.isClosed()) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }
}
