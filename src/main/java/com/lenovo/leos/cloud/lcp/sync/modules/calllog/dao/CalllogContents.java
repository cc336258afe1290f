/*
 * Constants for a content provider of synced call records. They cover the authority, the content
 * URI, the list and single-row MIME types and the default sort order. Nested interfaces name the
 * columns of a synced record, the keys of sync payloads, and the columns of a table that links
 * local call-log ids to server uids. Only constants are held here, and the private constructor
 * blocks instances.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;

/**
 * Convenience definitions for Sync Contract
 */
public final class CalllogContents {

    /**
     * This authority must match the provider's registered authority for CONTENT_URI to resolve.
     */
    public static final String AUTHORITY  = "com.lenovo.leos.lecloud.provider.SyncCalllog";
    private static final String SCHEME     = "content://";
    private static final String PATH_SYNC_CALLLOG = "/synccalllog";
    
    private CalllogContents() {
    }

    /**
     * The dir type describes a set of rows; CONTENT_ITEM_TYPE below describes one row.
     */
    public static final String    CONTENT_TYPE         = "vnd.android.cursor.dir/com.lenovo.leos.synccalllog";

    public static final String    CONTENT_ITEM_TYPE    = "vnd.android.cursor.item/com.lenovo.leos.synccalllog";

    /**
     * Resolves to "date DESC", so queries that use it list the newest records first.
     */
    public static final String     DEFAULT_SORT_ORDER  = SyncMessage.COLUMN_NAME_DATE + " DESC";

    /**
     * Built as scheme, then authority, then path.
     */
    public static final Uri    CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_CALLLOG);

    
    /**
     * Column names for one synced call record in the provider's table.
     */
    public interface SyncMessage {
        public static final String _ID = BaseColumns._ID; // Integer
        
        public static final String COLUMN_NAME_ID = "clientId";// 1

        public static final String COLUMN_NAME_NUMBER = "number";// 2
        
        // Call type: incoming, outgoing, or missed
        public static final String COLUMN_NAME_TYPE = "type";// 3

        public static final String COLUMN_NAME_DATE = "date";// 4

        public static final String COLUMN_NAME_DURATION = "duration";// 5
        
        public static final String COLUMN_NAME_TIMEMILLIS = "timeMillis";// 6

        public static final String COLUMN_NAME_NEW = "new";// 7
        
        public static final String COLUMN_NAME_CACHEDNAME = "cachedName";// 8
        
        public static final String COLUMN_NAME_CACHEDNUMBERTYPE = "cachedNumberType";// 9
        
        public static final String COLUMN_NAME_CACHEDNUMBERLABEL = "cachedNumberLabel";// 10
        
        public static final String COLUMN_NAME_ISREAD = "isRead";// 11
        
        public static final String COLUMN_NAME_NUMBER_PRESENTATION = "presentation";// 12
        
        /**
         * Defaults to Android's allowed presentation, under which the number may be shown.
         */
        public static final int NUMBER_PRESENTATION_DEFAULT = Calls.PRESENTATION_ALLOWED;

    }

    /**
     * Key names for the fields of sync request and response payloads.
     */
    public interface SyncKey {
        public static final String CLIENTIDS      = "clientIds";
        //elements of CLIENTIDS
        public static final String CALLLOG_ITEMS      = "records";
        public static final String DEVICE_ID  = "deviceId";
        public static final String RESULT     = "result";
        public static final String TOTAL      = "total";
        public static final String PARAMS     = "params";
        public static final String PARAMS_VALUE = "value";
        public static final String PARAMS_TYPE  = "type";
    }
    
    /**
     * constants for the sync result table
     */
    public interface SyncResultTable {
        
        public static final String _ID = BaseColumns._ID; // Integer

        public static final String COLUMN_SYNC4 = "sync4"; // customer field 1
        
        public static final String COLUMN_DATE = "date";
        
        public static final String COLUMN_DURATION = "duration";
        
        public static final String COLUMN_ACCOUNT = "account";
        
        public static final String COLUMN_TYPE = "type";
        
        /**
         * 本地通话记录里_id
         */
        public static final String COLUMN_CALLLOG_ID = "calllog_id";
        
        /**
         * 服务器端通话记录uid
         */
        public static final String COLUMN_SERVER_ID = "server_id";
        
        public static final String COLUMN_NUMBER = "number";
        
    }

}
