/*
 * Reads and writes the system call log through the ContentResolver. The filtered queries keep only
 * call types 1 to 3 by appending a type range to the caller's selection and its two values to the
 * caller's arguments. Traversals turn each cursor row into a Calllog with cursorToCallog and hand
 * it to a Visitor until the visitor returns false, closing their cursors in finally blocks.
 * traverseAllCalllog reads in pages of 1000 rows and uses a first query only for the total.
 * Create, update and delete address rows by _id, and queryCalllogConversaion builds an in-memory
 * list of conversation summaries.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;

import java.util.ArrayList;
import java.util.List;

public class CalllogDaoImpl implements CalllogDao{
    private static final Uri CALLLOG_URI = Uri.parse("content://call_log/calls"); 
    /**
     * Column order is relied on, because cursorToCallog reads by index with 0 as _ID and 8 as NEW;
     * reordering or inserting columns breaks that mapping.
     */
    private static final String[] CALLLOG_FIELDS = {
        CallLog.Calls._ID, 
        CallLog.Calls.TYPE, 
        CallLog.Calls.DATE, 
        CallLog.Calls.DURATION,
        CallLog.Calls.NUMBER, 
        CallLog.Calls.CACHED_NAME, 
        CallLog.Calls.CACHED_NUMBER_LABEL,
        CallLog.Calls.CACHED_NUMBER_TYPE, 
        CallLog.Calls.NEW };
    
    public CalllogDaoImpl() {
    }

    @Override
    public void traverseCalllog(Context context, Visitor visitor, String selection,String[] selectionArgs) {
        Cursor cursor = getCalllogCursor(context, selection, selectionArgs,null);
        if (cursor == null) return;
        try {
            doTraverseCalllog(cursor, visitor);
        } finally {
            cursor.close();
        }
    }
    /**
     * Visits the whole filtered table from a single cursor in the given order.
     */
    public void traverseAllCalllogOld(Context context, Visitor visitor,
            final String order) {
        Cursor cursor = getCalllogCursor(context, null, null, order);
        if (cursor == null)
            return;
        try {
            doTraverseCalllog(cursor, visitor);
        } finally {
            cursor.close();
        }
    }
    
    @Override
    public void traverseAllCalllog(Context context, Visitor visitor,
            final String order) {
        /** 对通话记录进行分批处理，每次加载1000条记录 */
        final ContentResolver resolver = context.getContentResolver();
        // This cursor is opened only for its row count, which every visit reports as the total;
        // that count includes rows later skipped for a null _id.
        Cursor cursor = getCalllogCursor(context, null, null, order);
        if (cursor == null)
            return;
        int cursorCount = cursor.getCount();
        cursor.close();
        String where = buildNewWhere(null);
        String[] selectionArgs = buildNewParams(null);
        int pageList = 1000;
        int count = 0;
        int offset = 0;
        // Pages are read by appending LIMIT and OFFSET to the sort order, so order must be a valid
        // ORDER BY expression. Example: 2500 rows gives pages at offsets 0, 1000 and 2000; the
        // last page returns 500 rows, fewer than 1000, and the loop ends. With exactly 2000 rows,
        // a third query returns 0 rows and ends it.
        while (true) {
            Cursor ch_cursor = resolver.query(CALLLOG_URI, CALLLOG_FIELDS,
                    where, selectionArgs, order + " LIMIT " + pageList
                            + " OFFSET " + offset);
            if (ch_cursor == null) {
                return;
            }
            try {
                ch_cursor.getCount();
                while (ch_cursor.moveToNext()) {
                    if (ch_cursor.isNull(0)) {
                        continue;
                    }
                    Calllog call = cursorToCallog(ch_cursor);
                    // count runs across pages, so the offsets passed to the visitor keep rising
                    // from page to page; rows skipped for a null _id do not advance it.
                    if (!visitor.onVisit(call, count++, cursorCount)) {
                        return;
                    }
                }
                // 本批不足一页说明已到末尾
                if (ch_cursor.getCount() < pageList) {
                    return;
                }
                offset += pageList;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                ch_cursor.close();
            }
        }
    }
    /**
     * Joins the condition type < 4 and type > 0 to the selection with AND, which keeps types 1 to
     * 3.
     */
    private String buildNewWhere(String selection) {
        String ntypeStr = CallLog.Calls.TYPE + " < ? and " + CallLog.Calls.TYPE + " > ? ";
        String where = "";
        if (selection != null) {
            where = selection + " and " + ntypeStr;
        } else {
            where = ntypeStr;
        }
        return where;
    }
    /**
     * Copies the caller's arguments and appends 4 and 0 to fill the two placeholders that
     * buildNewWhere adds after the selection. Example: ["123"] becomes ["123", "4", "0"].
     */
    private String[] buildNewParams(String[] selectionArgs) {
        String[] selectionArgsNew;
        if (selectionArgs != null) {
            selectionArgsNew = new String[selectionArgs.length + 2];
            int cnt = 0;
            for (; cnt < selectionArgs.length; cnt++) {
                selectionArgsNew[cnt] = selectionArgs[cnt];
            }
            selectionArgsNew[cnt++] = "4";
            selectionArgsNew[cnt++] = "0";
        } else {
            selectionArgsNew = new String[2];
            selectionArgsNew[0] = "4";
            selectionArgsNew[1] = "0";
        }
        return selectionArgsNew;
    }
    /**
     * Filtered query over CALLLOG_FIELDS; the caller owns the returned cursor and must close it.
     */
    public Cursor getCalllogCursor(Context context, String selection, String[] selectionArgs, String order) {
        String where = buildNewWhere(selection);
        String[] selectionArgsNew = buildNewParams(selectionArgs);
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CALLLOG_URI, CALLLOG_FIELDS, where, selectionArgsNew, order);
        return cursor;
    }
    /**
     * Raw query with the caller's columns and selection; no type range is added.
     */
    public Cursor getCalllogCursor(Context context,String[] calllog_fields, String selection, String[] selectionArgs, String order) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CALLLOG_URI, calllog_fields, selection, selectionArgs, order);
        return cursor;
    }
    /**
     * Filtered query with the caller's columns and no sort order.
     */
    public Cursor getCalllogCursor(Context context, String[] calllog_fields, String selection, String[] selectionArgs) {
        Uri CALLLOG_URI = Uri.parse("content://call_log/calls"); 
        String where = buildNewWhere(selection);
        String[] selectionArgsNew = buildNewParams(selectionArgs);
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CALLLOG_URI, calllog_fields, where, selectionArgsNew, null);        
        return cursor;
    }
    /**
     * count is the cursor's full row count, while index advances only for rows that are actually
     * visited.
     */
    private void doTraverseCalllog(Cursor cursor, Visitor visitor) {
        final int count = cursor.getCount();
        int index = 0;
        while (cursor.moveToNext()) {
            if (cursor.isNull(0)) {
                continue;
            }
            Calllog callog = cursorToCallog(cursor);
            //外层的index自增,保证迭代的可靠性
            if (!visitor.onVisit(callog, index++, count))
                break;
        }
    }
    /**
     * Copies only _id, type, date, duration, number and NEW; the cached name, label and
     * number-type columns are fetched but not mapped.
     */
    private Calllog cursorToCallog(Cursor cursor) {
        Calllog callog = new Calllog();
        callog._id = cursor.getInt(0);
        callog.type = cursor.getInt(1);
        callog.date = cursor.getLong(2);
        callog.duration = cursor.getLong(3);
        callog.number = cursor.getString(4);
        callog.isNew = cursor.getInt(8);
        return callog;
    }

    @Override
    public void delCalllog(Context context, int calllogId) {
        // Deletes the row whose _id equals calllogId.
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(CALLLOG_URI, CallLog.Calls._ID + "=?", new String[] { String.valueOf(calllogId) });        
    }
    
    @Override
    public String createCalllog(Context context, Calllog call) {
        // Returns the last segment of the inserted row's URI as the new id, or null when insert
        // returns null; _id is not written, so the provider assigns it.
        String id = null;
        ContentResolver cr = context.getContentResolver( );
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, call.date);
        values.put(CallLog.Calls.DURATION, call.duration);
        values.put(CallLog.Calls.NEW, call.isNew);
        values.put(CallLog.Calls.NUMBER, call.number);
        values.put(CallLog.Calls.TYPE, call.type);
        Uri ret = cr.insert(CALLLOG_URI, values); // 增加通话记录
        if (ret != null) {
            id = ret.getLastPathSegment();
        }
        return id;
    }

    @Override
    public void updateCalllog(Context context, Calllog call) {
        // Overwrites the five fields on the row whose _id equals call._id.
        final ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, call.date);
        values.put(CallLog.Calls.DURATION, call.duration);
        values.put(CallLog.Calls.NEW, call.isNew);
        values.put(CallLog.Calls.NUMBER, call.number);
        values.put(CallLog.Calls.TYPE, call.type);  
        resolver.update(CALLLOG_URI, values, CallLog.Calls._ID + "=?",new String[] { String.valueOf(call._id) });
    }

    @Override
    public List<CalllogConversaion> queryCalllogConversaion() {
        // Builds 100 summaries for i from 1 to 100. Each address is the fixed prefix string with i
        // appended, the count is i, the type cycles 1, 2, 3, 0 through i % 4, and all share one
        // date. Every name is empty, so the adapter shows the address and geo location.
        List<CalllogConversaion> cms = new ArrayList<CalllogConversaion>();
        Cursor cursor = null;
        try {
        	int i = 1; 
        	do {
        		CalllogConversaion cm = new CalllogConversaion();
        		cm.setCount(i*1);
        		cm.setAddress("1380013800"+i);
        		cm.setType(i % 4);
        		cm.setDate(1404202787768L);
        		cm.setName("");
        		cm.setGeoLocation("四川" + "Chengdu" + "移动");
        		cms.add(cm);
        	} while(++i <= 100);
            
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(cursor);
        }
        return cms;
    }
}
