/*
 * Reads, counts, inserts, updates and deletes rows of the system call-log provider and maps rows
 * to Calllog objects. Most reads go through buildNewWhere and buildNewParams, which AND a
 * call-type range onto the caller's selection, and all mapped reads use the projection from
 * getCalllogFields, whose column order cursorToCallog reads by index. Traversals hand each mapped
 * row to a Visitor with its position and a total. traverseAllCalllog pages through results 1000
 * rows at a time and turns a visitor refusal into UserCancelException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class CalllogDaoImpl implements CalllogDao {

    private static final String TAG = "CalllogDaoImpl ";

    private static final Uri CALLLOG_URI = Uri.parse("content://call_log/calls");

    /**
     * Projection for SDK 18 and below; cursorToCallog reads by position, so index 0 must stay _ID,
     * 1 TYPE, 2 DATE, 3 DURATION, 4 NUMBER and 8 NEW.
     */
    private static final String[] CALLLOG_FIELDS = new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.NEW, };

    /**
     * Same order with NUMBER_PRESENTATION appended at index 9, which cursorToCallog reads above
     * SDK 18.
     */
    private static final String[] CALLLOG_FIELDS_PRESENTATION = new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.NEW,
            CallLog.Calls.NUMBER_PRESENTATION };

    /**
     * Taken from ContextUtil when the DAO is built; every method except queryLocalCalllogNumber,
     * which uses its parameter, queries through it.
     */
    private Context context = ContextUtil.getContext();
    private static final int QUERY_DATA_LIMIT = 1000;

    @Override
    public void traverseCalllog(Visitor v, String selection, String[] selectionArgs) {
        // The type filter is applied inside getCalllogCursor; a null cursor means nothing is
        // visited, and the cursor is closed even if the visitor throws.
        Cursor cursor = getCalllogCursor(selection, selectionArgs, null);
        if (cursor == null)
            return;
        try {
            doTraverseCalllog(cursor, v);
        } finally {
            cursor.close();
        }
    }

    /**
     * Walks everything in one unpaged query; a false from the visitor just stops the walk instead
     * of throwing as traverseAllCalllog does.
     */
    public void traverseAllCalllogOld(Visitor v, String sortOrder) {
        Cursor cursor = getCalllogCursor(null, null, sortOrder);
        if (cursor == null)
            return;
        try {
            doTraverseCalllog(cursor, v);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void traverseAllCalllog(Visitor v, String sortOrder) throws UserCancelException {
        ContentResolver resolver = context.getContentResolver();
        // This full query only supplies the total handed to the visitor, so it is closed before
        // paging starts.
        Cursor allCursor = getCalllogCursor(null, null, sortOrder);
        if (allCursor == null)
        	return;
        int total = allCursor.getCount();
        allCursor.close();

        String newSelection = buildNewWhere(null);
        String[] newSelectionArgs = buildNewParams(null);
        // offset marks the start of the current page, while position counts visited rows across
        // pages so the index keeps rising from page to page.
        int offset = 0;
        int position = 0;
        while (true) {
            Cursor cursor;
            Bundle queryArgs = new Bundle();
            // On O and later paging goes through the query-argument bundle; older releases append
            // LIMIT and OFFSET to the sort string, e.g. "date DESC LIMIT 1000 OFFSET 2000".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, QUERY_DATA_LIMIT);// 设置最大查询量为limit
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);// 设置偏移量
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, newSelection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, newSelectionArgs);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{sortOrder});// 数组元素是排序字段
                cursor = resolver.query(CALLLOG_URI, getCalllogFields(), queryArgs, null);
            } else {
                String pagedSortOrder = sortOrder + " LIMIT " + QUERY_DATA_LIMIT + " OFFSET " + offset;
                cursor = resolver.query(CALLLOG_URI, getCalllogFields(), newSelection, newSelectionArgs, pagedSortOrder);
            }

            if (cursor == null) {
                return;
            }

            try {
                while (cursor.moveToNext()) {
                    // Rows with a null _id are skipped without advancing position.
                    if (cursor.isNull(0))
                        continue;
                    final Calllog cl = cursorToCallog(cursor);
                    position++;
                    // position was already incremented, so position - 1 is the zero-based index of
                    // this row.
                    if (!v.onVisit(cl, position - 1, total)) {
                        throw new UserCancelException();
                    }
                }

                // A page shorter than 1000 rows is the last: with 2500 rows the pages start at 0,
                // 1000 and 2000, and the third returns 500 rows and stops; with exactly 2000 rows
                // a third query returns 0 rows and stops.
                if (cursor.getCount() < QUERY_DATA_LIMIT) {
                    break;
                } else if (cursor.getCount() > QUERY_DATA_LIMIT) {
                    break;
                } else {
                    offset += QUERY_DATA_LIMIT;
                }
            } catch (UserCancelException e) {
                // Rethrown ahead of the generic catch so cancellation reaches the caller instead
                // of being logged as a page failure.
                throw e;
            } catch (Exception e) {
                // a failing page ends the walk
                LogUtil.w(TAG, e);
                return;
            } finally {
                cursor.close();
            }
        }
        return;
    }

    /**
     * Picks the projection by SDK level using the same test as cursorToCallog and createCalllog,
     * so index 9 is read only when it was requested.
     */
    private String[] getCalllogFields() {
        String[] results = null;
        if (Build.VERSION.SDK_INT > 18) {
            results=CALLLOG_FIELDS_PRESENTATION;
        } else {
            results=CALLLOG_FIELDS;
        }
        return results;
    }

    /**
     * Appends the type range after the caller's clause, e.g. "number = ?" becomes "number = ? and
     * type < ? and type > ? ".
     */
    private String buildNewWhere(String selection){
        String newSelection = null;
        if (selection != null) {
            newSelection = selection + " and " + CallLog.Calls.TYPE + " < ? " + "and type > ? ";
        } else {
            newSelection =  CallLog.Calls.TYPE + " < ? " + "and type > ? ";
        }
        return newSelection;
    }

    /**
     * Caller arguments come first and the two bounds last, matching the placeholder order from
     * buildNewWhere, e.g. {"123"} becomes {"123", "4", "0"}.
     */
    private String[] buildNewParams(String[] selectionArgs) {
        String[] newSelectionArgs = null;
        int old_length = 0;
        if (selectionArgs != null) {
            newSelectionArgs = new String[selectionArgs.length + 2];
            old_length = selectionArgs.length;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
        } else {
            newSelectionArgs = new String[2];
            old_length = 0;
        }
        // keeps only call types between 0 and 4 (exclusive)
        newSelectionArgs[old_length++] = "4";
        newSelectionArgs[old_length++] = "0";
        return newSelectionArgs;
    }

    @Override
    public String getCalllogCount(String selection, String[] selectionArgs) {
        String newSelection = buildNewWhere(selection);
        String[] newSelectionArgs = buildNewParams(selectionArgs);
        
        Cursor cursor = null;
        ContentResolver c = context.getContentResolver();
        try {
            cursor = c.query(CALLLOG_URI, getCalllogFields(), newSelection, newSelectionArgs, null);
            return String.valueOf(cursor.getCount());
        } finally {
            DBUtil.close(cursor);
        }
    }

    public Cursor getCalllogCursor(String selection, String[] selectionArgs, String sortOrder) {
        String newSelection = buildNewWhere(selection);
        String[] newSelectionArgs = buildNewParams(selectionArgs);
        
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(CALLLOG_URI, getCalllogFields(), newSelection, newSelectionArgs, sortOrder);
        return c;
    }

    /**
     * Passes everything straight through: no type filter is added and the caller chooses the
     * columns.
     */
    public Cursor getCalllogCursor(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(CALLLOG_URI, columns, selection, selectionArgs, sortOrder);
        return c;
    }

    /**
     * Adds the type filter to the caller's selection and columns but applies no sort order.
     */
    public Cursor getCalllogCursor(String[] columns, String selection, String[] selectionArgs) {
        String newSelection = buildNewWhere(selection);
        String[] newSelectionArgs = buildNewParams(selectionArgs);
        
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Uri.parse("content://call_log/calls"), columns, newSelection,
                newSelectionArgs, null);
        return c;
    }

    private void doTraverseCalllog(Cursor cursor, Visitor v) {
        // total is the raw cursor count, so it also includes null-id rows that are skipped and
        // never visited.
        int total = cursor.getCount();
        int position = 0;
        while (cursor.moveToNext()) {
            if (cursor.isNull(0))
                continue;
            final Calllog cl = cursorToCallog(cursor);
            if (!v.onVisit(cl, position++, total)) {
                break;
            }
        }
    }

    /**
     * Maps the columns by position; the cached name, label and number type columns are fetched but
     * not copied.
     */
    private Calllog cursorToCallog(Cursor cursor) {
        Calllog callog = new Calllog();
        callog.id = cursor.getInt(0);
        callog.type = cursor.getInt(1);
        callog.date = cursor.getLong(2);
        callog.duration = cursor.getLong(3);
        callog.number = cursor.getString(4);
        callog.isNew = cursor.getInt(8);
        // Without index 9 in the projection, presentation keeps the Calllog default of 1.
        if (Build.VERSION.SDK_INT > 18) {
            callog.presentation=cursor.getInt(9);
        }
        return callog;
    }

    @Override
    public void delCalllog(int id) {
        ContentResolver resolver = context.getContentResolver();
        // Deletes the single row whose _id matches; a missing id deletes nothing.
        resolver.delete(CALLLOG_URI, "_id=?", new String[] { String.valueOf(id) });
    }

    @Override
    public String createCalllog(Calllog cl) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, cl.date);
        values.put(CallLog.Calls.DURATION, cl.duration);
        values.put(CallLog.Calls.NEW, cl.isNew);
        values.put(CallLog.Calls.NUMBER, cl.number);
        values.put(CallLog.Calls.TYPE, cl.type);
        if (Build.VERSION.SDK_INT > 18) {
            values.put(CallLog.Calls.NUMBER_PRESENTATION,cl.presentation);
        }
        // The last segment of the returned URI is the inserted row's id as a string; null means
        // the provider returned no URI.
        Uri insertUri = resolver.insert(CALLLOG_URI, values);
        if (insertUri != null) {
            return insertUri.getLastPathSegment();
        } else {
            return null;
        }
    }

    @Override
    public void updateCalllog(Calllog cl) {
        // Writes the same fields as createCalllog except presentation, matching the row by cl.id.
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, cl.date);
        values.put(CallLog.Calls.DURATION, cl.duration);
        values.put(CallLog.Calls.NEW, cl.isNew);
        values.put(CallLog.Calls.NUMBER, cl.number);
        values.put(CallLog.Calls.TYPE, cl.type);
        resolver.update(CALLLOG_URI, values, "_id=?", new String[] { String.valueOf(cl.id) });
    }

	@Override
	public Integer queryLocalCalllogNumber(Context context) {

		Cursor localCursor = null;
		int localCalllogListSize = 0;
		try {
			ContentResolver resolver = context.getContentResolver();
			// Counts every row of the provider with no type filter, through the given context; a
			// null cursor yields 0 and any exception yields -1.
			localCursor = resolver.query(CallLog.Calls.CONTENT_URI, getCalllogFields(), null, null, null);
			if (localCursor != null) {
				localCalllogListSize = localCursor.getCount();
			}else{
			    return 0; //如果localCursor是空的就返回0
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		} finally {
			DBUtil.close(localCursor);
		}

		return localCalllogListSize;
	}
}
