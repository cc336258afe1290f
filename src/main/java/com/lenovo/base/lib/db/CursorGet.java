/*
 * Reads one int, long or String from the cursor's current row by column name. The plain getters
 * look the column up with getColumnIndex, and the Ex getters use getColumnIndexOrThrow, which
 * throws IllegalArgumentException when the column is absent.
 */
package com.lenovo.base.lib.db;

import android.database.Cursor;

public class CursorGet {
    /**
     * getColumnIndex returns -1 for an unknown column, and that index goes straight to getInt. The
     * cursor must already be on a row.
     */
    public static int I(Cursor cr, String column) {
        return cr.getInt(cr.getColumnIndex(column));
    }

    public static long L(Cursor cr, String column) {
        return cr.getLong(cr.getColumnIndex(column));
    }

    public static String S(Cursor cr, String column) {
        return cr.getString(cr.getColumnIndex(column));
    }

    public static int IEx(Cursor cr, String column) throws IllegalArgumentException {
        return cr.getInt(cr.getColumnIndexOrThrow(column));
    }

    public static long LEx(Cursor cr, String column) throws IllegalArgumentException {
        return cr.getLong(cr.getColumnIndexOrThrow(column));
    }

    public static String SEx(Cursor cr, String column) throws IllegalArgumentException {
        return cr.getString(cr.getColumnIndexOrThrow(column));
    }
}
