package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/**
 * Test stand-in for a system content provider Robolectric lacks: keeps real rows in an in-memory
 * SQLite database, one table per path (content://authority/a/b[/id] is table a_b).
 * Columns not declared up front are added on first insert.
 */
public class StandInProvider extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers a provider for the authority with the given tables and column definitions
     * ("name TYPE", besides _id).
     */
    public static StandInProvider register(String authority, Map<String, String[]> tables) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        StandInProvider provider = Robolectric.buildContentProvider(StandInProvider.class).create(info).get();
        for (Map.Entry<String, String[]> table : tables.entrySet()) {
            provider.createTable(table.getKey(), table.getValue());
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    void createTable(String table, String[] columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        db.execSQL(sql.append(")").toString());
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    private void addMissingColumns(String table, ContentValues values) {
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            for (String key : values.keySet()) {
                if (c.getColumnIndex(key) < 0) {
                    Object value = values.get(key);
                    String type = value instanceof Number || value instanceof Boolean ? " INTEGER" : " TEXT";
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key + type);
                }
            }
        } finally {
            c.close();
        }
    }

    /** The table of a URI: its path segments up to a trailing row id, joined by "_". */
    static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int end = segments.size();
        if (end > 1 && segments.get(end - 1).matches("\\d+")) {
            end--;
        }
        return android.text.TextUtils.join("_", segments.subList(0, end));
    }

    private static String idSelection(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        if (segments.size() < 2 || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(last);
        return selection == null || selection.trim().isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        return db.query(table, projection, idSelection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        createTable(table, new String[0]);
        addMissingColumns(table, values);
        long id = db.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri.buildUpon().path(uri.getPath().replaceAll("/\\d+$", "")).build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(tableOf(uri), idSelection(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        addMissingColumns(table, values);
        return db.update(table, values, idSelection(uri, selection), selectionArgs);
    }
}
