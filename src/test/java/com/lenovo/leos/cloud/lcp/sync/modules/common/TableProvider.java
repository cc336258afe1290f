package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test stand-in for a system provider Robolectric lacks: keeps real rows in an in-memory SQLite
 * database, one table per first path segment (content://authority/table[/id]). Columns a caller
 * writes that the table lacks are added on the fly.
 */
public abstract class TableProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** CREATE TABLE statements of the provider's tables. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) {
            return query(uri, projection, null, null, null);
        }
        String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (sort == null && sortColumns != null && sortColumns.length > 0 && sortColumns[0] != null) {
            sort = TextUtils.join(",", sortColumns);
        }
        String limit = null;
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT);
        }
        return db.query(table(uri), projection, where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, sort, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        addMissingColumns(table(uri), values);
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addMissingColumns(table(uri), values);
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void addMissingColumns(String table, ContentValues values) {
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            for (Map.Entry<String, Object> e : values.valueSet()) {
                if (c.getColumnIndex(e.getKey()) < 0) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + e.getKey());
                }
            }
        } finally {
            c.close();
        }
    }

    /** Counts rows of a table, for assertions. */
    public int count(String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Registers the stand-in under its authority and points the engine's context at this test's app. */
    public static <T extends TableProvider> T install(Class<T> type, String authority) {
        useTestContext();
        return Robolectric.setupContentProvider(type, authority);
    }

    /** ContextUtil keeps the first context it is given; each test gets its own application. */
    public static void useTestContext() {
        try {
            Field app = ContextUtil.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ContextUtil.init(RuntimeEnvironment.getApplication());
    }
}
