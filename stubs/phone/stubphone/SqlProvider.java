package stubphone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base of the phone's system-provider stand-ins (contacts, telephony, call log, calendar, media,
 * SIM) that Robolectric lacks: keeps real rows in an in-memory SQLite database. The path of a URI
 * names its table (segments joined by "_"; a trailing number selects the row with that _id; an
 * empty path is the provider's root table); an alias maps a path onto a table with one column
 * fixed (as content://sms/inbox is the messages of type 1). Columns a caller writes or asks for
 * that a table lacks are added on the fly; tables first written are created.
 */
public abstract class SqlProvider extends ContentProvider {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final Map<String, String> schemas = new LinkedHashMap<>();
    private final Map<String, String[]> aliases = new HashMap<>();
    protected SQLiteDatabase db;

    /** Declares a table with its columns ("name TYPE", besides _id). */
    protected void table(String name, String columns) {
        schemas.put(name, columns);
    }

    /** Maps a path onto a table whose rows all have column = value. */
    protected void alias(String path, String table, String column, String value) {
        aliases.put(path, new String[] {table, column, value});
    }

    /** The table an empty path (content://authority or content://authority/id) names. */
    protected String root(Uri uri) {
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (Map.Entry<String, String> e : schemas.entrySet()) {
            db.execSQL("CREATE TABLE " + e.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + (e.getValue().isEmpty() ? "" : ", " + e.getValue()) + ")");
        }
        return true;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    /** Counts the rows of a table. */
    public int count(String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Where a URI points: its table, its fixed column/value (or nulls) and its row id (or null). */
    protected static final class Target {
        public String table;
        public String column;
        public String value;
        public String id;
    }

    protected Target target(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        Target t = new Target();
        if (!segments.isEmpty() && segments.get(segments.size() - 1).matches("\\d+")) {
            t.id = segments.remove(segments.size() - 1);
        }
        String path = TextUtils.join("_", segments);
        String[] alias = aliases.get(path);
        if (alias != null) {
            t.table = alias[0];
            t.column = alias[1];
            t.value = alias[2];
        } else {
            t.table = path.isEmpty() ? root(uri) : path;
        }
        return t;
    }

    protected String where(Target t, String selection) {
        List<String> parts = new ArrayList<>();
        if (t.column != null) {
            parts.add(t.column + "=" + DatabaseUtils.sqlEscapeString(t.value));
        }
        if (t.id != null) {
            parts.add("_id=" + Long.parseLong(t.id));
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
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
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit);
    }

    protected Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String limit) {
        Target t = target(uri);
        ensureTable(t.table);
        String[] columns = null;
        if (projection != null) {
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String p = projection[i];
                if (NAME.matcher(p).matches()) {
                    ensureColumn(t.table, p, null);
                    p = "\"" + p + "\"";
                }
                columns[i] = p;
            }
        }
        return db.query(t.table, columns, where(t, selection), selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = new ContentValues(values == null ? new ContentValues() : values);
        if (t.column != null && !v.containsKey(t.column)) {
            v.put(t.column, t.value);
        }
        beforeInsert(uri, t, v);
        long id = db.insertOrThrow(t.table, "_id", prepare(t.table, v));
        Uri base = t.id == null ? uri : Uri.parse(uri.toString().replaceAll("/\\d+$", ""));
        return ContentUris.withAppendedId(base.buildUpon().clearQuery().build(), id);
    }

    /** Lets a stand-in fill columns a real provider fills on insert. */
    protected void beforeInsert(Uri uri, Target t, ContentValues values) {
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.update(t.table, prepare(t.table, values), where(t, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        ensureTable(t.table);
        return db.delete(t.table, where(t, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Creates missing columns of the values and quotes their names (a SIM row has an "index"). */
    private ContentValues prepare(String table, ContentValues values) {
        ensureTable(table);
        ContentValues quoted = new ContentValues();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            ensureColumn(table, key, value);
            String name = "\"" + key + "\"";
            if (value == null) {
                quoted.putNull(name);
            } else if (value instanceof byte[]) {
                quoted.put(name, (byte[]) value);
            } else if (value instanceof Boolean) {
                quoted.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Number && !(value instanceof Float || value instanceof Double)) {
                quoted.put(name, ((Number) value).longValue());
            } else if (value instanceof Number) {
                quoted.put(name, ((Number) value).doubleValue());
            } else {
                quoted.put(name, value.toString());
            }
        }
        return quoted;
    }

    protected void ensureTable(String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    private void ensureColumn(String table, String column, Object value) {
        // The table's columns as they are now (a compiled SELECT may keep an older column list).
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) return;
            }
        }
        String type = value instanceof Number || value instanceof Boolean ? " INTEGER"
                : value instanceof byte[] ? " BLOB" : value == null ? "" : " TEXT";
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"" + type);
    }
}
