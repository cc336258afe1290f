/*
 * Reads folder rows from the folder content URI into FolderEntry objects. A lazily created
 * singleton queries with a filter on the type column and sorts by app descending. Each row is
 * mapped by column position, and try-with-resources closes the cursor before the list is returned.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

public class FolderDao {
    private static volatile FolderDao mDao = null;
    private static final String USER_FOLDER_SELECTION = FolderEntry.FolderColumns.TYPE + "=? ";
    private static final String DEFAULT_SORT_ORDER = FolderEntry.TABLE_NAME + "." + FolderEntry.FolderColumns.APP + " DESC";
    /**
     * Order matters: FolderEntry's cursor constructor reads index 0 as id through index 5 as type,
     * so this array and those indices must change together.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            FolderEntry.FolderColumns._ID,
            FolderEntry.FolderColumns.APP,
            FolderEntry.FolderColumns.DATA,
            FolderEntry.FolderColumns.DESC,
            FolderEntry.FolderColumns.DEPTH,
            FolderEntry.FolderColumns.TYPE
    };

    private FolderDao() {
    }

    public static FolderDao getInstance() {
        if (null == mDao) {
            synchronized (FolderDao.class) {
                if (null == mDao) {
                    mDao = new FolderDao();
                }
            }
        }
        return mDao;
    }

    /**
     * Returns only rows whose type is DEFAULT_FOLDER (0); otherwise it runs the same query as
     * getUserFolders.
     */
    public List<FolderEntry> getFolders(ContentResolver resolver) {
        List<FolderEntry> entries = new LinkedList<>();
        try (Cursor cursor = resolver.query(
                FolderEntry.FolderColumns.CONTENT_URI,
                QUERY_COLUMNS,
                USER_FOLDER_SELECTION,
                new String[]{String.valueOf(FolderEntry.DEFAULT_FOLDER)},
                DEFAULT_SORT_ORDER
        )) {
            // A null cursor from the resolver yields an empty list, so callers never get null.
            if (cursor == null) {
                return entries;
            }
            // moveToFirst is false on an empty result, which skips the do-while so no row is read
            // from an invalid position.
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new FolderEntry(cursor));
                } while (cursor.moveToNext());
            }
        }
        return entries;
    }

    public List<FolderEntry> getUserFolders(ContentResolver resolver, int type) {
        List<FolderEntry> entries = new LinkedList<>();
        try (Cursor cursor = resolver.query(
                FolderEntry.FolderColumns.CONTENT_URI,
                QUERY_COLUMNS,
                USER_FOLDER_SELECTION,
                new String[]{String.valueOf(type)},
                DEFAULT_SORT_ORDER
        )) {
            if (cursor == null) {
                return entries;
            }
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new FolderEntry(cursor));
                } while (cursor.moveToNext());
            }
        }
        return entries;
    }
}
