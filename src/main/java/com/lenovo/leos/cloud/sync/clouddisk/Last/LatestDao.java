/*
 * Reads and writes rows of the latest-files table through its content URI, using a lazily created
 * singleton. Queries return LatestEntry objects mapped by column position and sorted newest first
 * by last_Modified. Writes go through LatestEntry.toValues. Most updates and deletes match rows by
 * exact path and rely on the path column being unique.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.clouddisk.utils.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LatestDao {

    private static volatile LatestDao mDao = null;
    private static final String DEFAULT_SORT_ORDER = LatestEntry.TABLE_NAME + "." + LatestEntry.LatestColumns.LAST_MODIFIED + " DESC";
    /**
     * Must stay in the order of LatestEntry's index constants, since rows are read by position.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            LatestEntry.LatestColumns._ID,
            LatestEntry.LatestColumns.NAME,
            LatestEntry.LatestColumns.PATH,
            LatestEntry.LatestColumns.SIZE,
            LatestEntry.LatestColumns.HAS_THUMB,
            LatestEntry.LatestColumns.LAST_MODIFIED
    };

    private LatestDao() {
    }

    public static LatestDao getInstance() {
        if (null == mDao) {
            synchronized (LatestDao.class) {
                if (null == mDao) {
                    mDao = new LatestDao();
                }
            }
        }
        return mDao;
    }

    /**
     * Returns entries modified at or after startTimeMillis, newest first.
     */
    public List<LatestEntry> getLatest(ContentResolver resolver, long startTimeMillis) {
        return getAll(
                resolver,
                LatestEntry.LatestColumns.LAST_MODIFIED + ">=?",
                new String[]{String.valueOf(startTimeMillis)}
        );
    }

    /**
     * selection and args pass straight to the resolver, so a null selection asks for every row. A
     * null cursor or an empty result gives an empty list.
     */
    public List<LatestEntry> getAll(ContentResolver resolver, String selection, String[] args) {
        List<LatestEntry> entries = new LinkedList<>();
        try (Cursor cursor = resolver.query(
                LatestEntry.LatestColumns.CONTENT_URI,
                QUERY_COLUMNS,
                selection,
                args,
                DEFAULT_SORT_ORDER
        )) {
            if (cursor == null) {
                return entries;
            }
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new LatestEntry(cursor));
                } while (cursor.moveToNext());
            }
        }
        return entries;
    }

    public Uri insert(ContentResolver resolver, String filePath) {
        if (filePath == null) {
            return null;
        }
        // The entry holds only the normalized path and the file's last-modified time, which File
        // reports as 0 when the file is missing.
        LatestEntry entry = new LatestEntry(filePath);
        ContentValues values = LatestEntry.toValues(entry);
        return resolver.insert(
                LatestEntry.LatestColumns.CONTENT_URI,
                values
        );
    }

    public boolean insert(ContentResolver resolver, List<LatestEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        final int size = entries.size();
        ContentValues[] arrayValues = new ContentValues[size];
        for (int i = 0; i < size; i++) {
            LatestEntry entry = entries.get(i);
            ContentValues values = LatestEntry.toValues(entry);
            // An extra key that is not a column of the latest table, sent with every row of the
            // batch.
            values.put("sql_insert_or_replace", true);
            arrayValues[i] = values;
        }
        int result = resolver.bulkInsert(
                LatestEntry.LatestColumns.CONTENT_URI,
                arrayValues
        );
        // Success means every row was counted: three entries with bulkInsert returning 2 gives
        // false.
        return result == size;
    }

    public boolean update(ContentResolver resolver, String filePath) {
        if (filePath == null) {
            return false;
        }
        LatestEntry entry = new LatestEntry(filePath);
        return update(resolver, entry);
    }

    /**
     * Matches on path, so entry.filePath must equal the stored path exactly. Returns true only
     * when one row changed, and the unique path column allows at most one.
     */
    public boolean update(ContentResolver resolver, LatestEntry entry) {
        ContentValues values = LatestEntry.toValues(entry);
        String[] args = new String[]{entry.filePath};
        int rows = resolver.update(
                LatestEntry.LatestColumns.CONTENT_URI,
                values,
                "path=?",
                args
        );
        return rows == 1;
    }

    public boolean update(ContentResolver resolver, String OldPath, String NewPath) {
        ContentValues values = new ContentValues();
        values.put(LatestEntry.LatestColumns.PATH, NewPath);
        // The name column follows the new path's last segment; for example, /sdcard/a/b.txt gives
        // b.txt.
        values.put(LatestEntry.LatestColumns.NAME, (new File(NewPath)).getName());
        String[] args = new String[]{OldPath};
        int rows = resolver.update(LatestEntry.LatestColumns.CONTENT_URI, values, "path=?", args);
        return rows == 1;
    }

    public boolean delete(ContentResolver resolver, String filePath) {
        String[] args = new String[]{filePath};
        int rows = resolver.delete(
                LatestEntry.LatestColumns.CONTENT_URI,
                "path=?",
                args
        );
        return rows == 1;
    }

    /**
     * Builds a literal IN clause instead of using bound arguments, with each path escaped by
     * SqlUtils and quoted, giving the shape path in ( 'p1', 'p2' ). Returns true when any row was
     * removed.
     */
    public boolean delete(ContentResolver resolver, ArrayList<String> paths) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LatestEntry.LatestColumns.PATH + " in ( ");
        for (int i = 0; i < paths.size(); i++) {
            if (i == 0)
                buffer.append("'" + SqlUtils.sqlEscapeString(paths.get(i)) + "'");
            else
                buffer.append(", '" + SqlUtils.sqlEscapeString(paths.get(i)) + "'");
        }
        buffer.append(" )");
        int rows = resolver.delete(
                LatestEntry.LatestColumns.CONTENT_URI,
                buffer.toString(),
                null
        );
        return rows > 0;
    }

    /**
     * Uses strict less-than, so a row modified exactly at startTimeMillis stays, and getLatest
     * with the same value still returns it.
     */
    public boolean delete(ContentResolver resolver, long startTimeMillis) {
        String[] args = new String[]{String.valueOf(startTimeMillis)};
        int rows = resolver.delete(
                LatestEntry.LatestColumns.CONTENT_URI,
                LatestEntry.LatestColumns.LAST_MODIFIED + "<?",
                args
        );
        return rows > 0;
    }

    /**
     * Clears the table with no selection and returns the number of rows removed.
     */
    public int deleteAll(ContentResolver resolver) {
        return resolver.delete(
                LatestEntry.LatestColumns.CONTENT_URI,
                null,
                null
        );
    }
}
