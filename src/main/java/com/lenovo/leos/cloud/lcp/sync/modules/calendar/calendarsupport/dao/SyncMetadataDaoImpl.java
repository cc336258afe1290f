/*
 * Reads and writes sync rows through a content provider, each row linking a local id (cid) to a
 * server id (sid) for one user name and a numeric type, plus five optional extension columns.
 * getTableState probes the provider and sets the static SyncMetadata.HasExColumn flag, which
 * parseFromCursor and syncMetadataToContentValues both check before touching ex1 to ex5, so the
 * probe must run before reads or writes that need those columns. insert first searches for a row
 * with the same user, type and sid and updates that row instead of adding a second one. Except in
 * getTotalCount and deleteAll, provider errors are caught and turned into null, zero or a logged
 * no-op.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncMetadataDaoImpl implements SyncMetadataDao {

    private static final String TAG = "LcpCalendarTask";

    private static final String SYNC_URI = "content://com.lenovo.app.calendar/sync";

    private Uri syncUri = Uri.parse(SYNC_URI);

    /**
     * The resolver is taken from ContextUtil when the DAO is constructed, so a context must
     * already be available at that point.
     */
    private ContentResolver resolver = ContextUtil.getContext().getContentResolver();

    /**
     * 0: 表不可用; 1: 没有扩展列; 2: 有扩展列
     */
    @Override
    public int getTableState() {
        Cursor cursor = null;
        try {
            // Only the column layout of the result matters here, so no projection or selection is
            // passed.
            cursor = resolver.query(syncUri, null, null, null, null);
            if (cursor != null) {
                int exIndex;
                try {
                    // getColumnIndex returns -1 when the provider has no ex1 column, which is the
                    // state-1 case below.
                    exIndex = cursor.getColumnIndex("ex1");
                } catch (Exception e) {
                    return 1;
                }
                if (exIndex == -1) {
                    return 1;
                }
                try {
                    // Only this probe sets the flag true; nothing in this class resets it to
                    // false.
                    SyncMetadata.HasExColumn = true;
                } catch (Exception e) {
                    return 2;
                }
                return 2;
            }
        } catch (Exception e) {
            // A query that throws means the table cannot be used (state 0); a null cursor falls
            // through to the same 0 below.
            return 0;
        } finally {
            closeCursor(cursor);
        }

        return 0;
    }

    @Override
    public List<SyncMetadata> queryByUserName(String userName) {
        Cursor cursor = null;
        // Stays null when the query throws or returns no cursor, which callers can tell apart from
        // an empty list meaning no rows matched. If parsing fails partway through, the rows
        // already read are still returned.
        List<SyncMetadata> result = null;
        try {
            String selection = "username=?";
            String[] selectionArgs = {userName};

            cursor = resolver.query(syncUri, null, selection, selectionArgs, null);

            if (cursor != null) {
                result = new ArrayList<SyncMetadata>();

                while (cursor.moveToNext()) {
                    SyncMetadata meta = parseFromCursor(cursor);
                    result.add(meta);
                }
            }
        } catch (Exception e) {
            LogUtil.d("Table SyncMetadata does not exist");
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * getColumnIndexOrThrow throws when a column is missing, and the calling query methods catch
     * that.
     */
    private SyncMetadata parseFromCursor(Cursor cursor) {
        SyncMetadata meta = new SyncMetadata();

        meta.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        meta.setCid(cursor.getLong(cursor.getColumnIndexOrThrow("cid")));
        meta.setSid(cursor.getLong(cursor.getColumnIndexOrThrow("sid")));
        meta.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("username")));
        meta.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));

        if(SyncMetadata.HasExColumn) {
            meta.setEx1(cursor.getString(cursor.getColumnIndexOrThrow("ex1")));
            meta.setEx2(cursor.getString(cursor.getColumnIndexOrThrow("ex2")));
            meta.setEx3(cursor.getString(cursor.getColumnIndexOrThrow("ex3")));
            meta.setEx4(cursor.getString(cursor.getColumnIndexOrThrow("ex4")));
            meta.setEx5(cursor.getString(cursor.getColumnIndexOrThrow("ex5")));
        }

        return meta;
    }

    private void closeCursor(Cursor cursor) {
        if (null != cursor) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public long insert(SyncMetadata meta) {
        // Example: a row with username "u", type 2 and sid 42 already has _id 7, so meta gets id
        // 7, is updated, and 7 is returned. Otherwise the provider-assigned id is returned, or 0
        // if the insert throws.
        long id = 0;

        id = findDupData(meta);
        if (id > 0) {
            meta.setId(id);
            update(meta);
        } else {
            ContentValues cv = syncMetadataToContentValues(meta);

            try {
                id = ContentUris.parseId(resolver.insert(syncUri, cv));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        return id;
    }

    /**
     * 查询可能已经存在的冗余私有数据
     */
    private long findDupData(SyncMetadata meta) {
        long id = 0;
        Cursor cursor = null;
        try {
            // The sid and type are passed as strings, for example type 2 becomes "2". Only the
            // first matching row's _id is used.
            String selection = "username = ? AND "
                    + "type = ? AND "
                    + "sid = ? ";
            String[] selectionArgs = {
                    meta.getUserName(),
                    String.valueOf(meta.getType()),
                    String.valueOf(meta.getSid())};
            cursor = resolver.query(syncUri, null, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "查询冗余私有数据失败:" + meta.toString(), e);
        } finally {
            closeCursor(cursor);
        }

        return id;
    }

    @Override
    public void deleteById(long id) {
        // This targets the single row at the sync URI with the id appended.
        Uri uri = ContentUris.withAppendedId(syncUri, id);

        if (null != uri) {
            try {
                resolver.delete(uri, null, null);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public int update(SyncMetadata meta) {
        Uri uri = ContentUris.withAppendedId(syncUri, meta.getId());
        int result = 0;

        if (null != uri) {
            try {
                ContentValues cv = syncMetadataToContentValues(meta);
                result = resolver.update(uri, cv, null, null);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        return result;
    }

    private ContentValues syncMetadataToContentValues(SyncMetadata meta) {
        ContentValues cv = new ContentValues();
        // _id is written only when it is positive, so a new row gets its id from the provider.
        if (meta.getId() > 0) {
            cv.put("_id", meta.getId());
        }
        cv.put("cid", meta.getCid());
        cv.put("sid", meta.getSid());
        cv.put("username", meta.getUserName());
        cv.put("type", meta.getType());

        if (SyncMetadata.HasExColumn) {
            cv.put("ex1", meta.getEx1());
            cv.put("ex2", meta.getEx2());
            cv.put("ex3", meta.getEx3());
            cv.put("ex4", meta.getEx4());
            cv.put("ex5", meta.getEx5());
        }

        return cv;
    }

    @Override
    public List<SyncMetadata> queryAllSyncList() {
        Cursor cursor = null;
        List<SyncMetadata> result = null;
        try {
            cursor = resolver.query(syncUri, null, null, null, null);

            if (cursor != null) {
                result = new ArrayList<SyncMetadata>();

                while (cursor.moveToNext()) {
                    SyncMetadata meta = parseFromCursor(cursor);
                    result.add(meta);
                }
            }
        } catch (Exception e) {
            LogUtil.d("Table SyncMetadata does not exist");
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    @Override
    public int getTotalCount() {
        Cursor cursor = null;
        try {
            cursor = resolver.query(syncUri, null, null, null, null);
            // Exceptions from the query are not caught here and reach the caller, but the finally
            // block still closes the cursor.
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
    }

    @Override
    public int deleteAll() {
        // This has no error handling and returns the provider's count of deleted rows.
        return resolver.delete(syncUri, null, null);
    }
}
