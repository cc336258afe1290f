/*
 * Holds constants for a call-log content provider: its authority, content URI, MIME types and
 * default sort order, plus key and column names grouped in three nested interfaces. No state or
 * behavior lives here, so a renamed value must still match the strings that other code reads or
 * writes.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.net.Uri;

public final class CalllogContents {
    public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncCalllog";
    private static final String SCHEME = "content://";
    private static final String PATH_SYNC_CALLLOG = "/synccalllog";

    /**
     * Concatenating the scheme, the authority and the path gives the provider's collection URI, so
     * changing any of the three private parts changes the URI that callers resolve.
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_CALLLOG);
    /**
     * The dir and item prefixes follow Android's cursor MIME convention for a set of rows versus a
     * single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.synccalllog";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.synccalllog";

    /**
     * Sorts by the date column, newest first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    public interface SyncKey {
        public static final String RESULT = "result";
        public static final String TOTAL = "total";
        /**
         * The constant name and its string differ: the key really written is "records".
         */
        public static final String CALLLOG_ITEMS = "records";
        public static final String CLIENTIDS = "clientIds";
        public static final String PARAMS = "params";
        public static final String PARAMS_TYPE = "type";
        public static final String PARAMS_VALUE = "value";
        public static final String DEVICE_ID = "deviceId";
    }

    public interface SyncMessage {
        public static final String _ID = "_id";
        /**
         * Maps to "clientId", a column separate from the "_id" row key above.
         */
        public static final String COLUMN_NAME_ID = "clientId";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_NEW = "new";
        public static final String COLUMN_NAME_CACHEDNAME = "cachedName";
        public static final String COLUMN_NAME_CACHEDNUMBERTYPE = "cachedNumberType";
        public static final String COLUMN_NAME_CACHEDNUMBERLABEL = "cachedNumberLabel";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TIMEMILLIS = "timeMillis";
        public static final String COLUMN_NAME_ISREAD = "isRead";

    }

    public interface SyncResultTable {
        public static final String _ID = "_id";
        /**
         * These names use snake_case, unlike the camelCase columns in SyncMessage.
         */
        public static final String COLUMN_SERVER_ID = "server_id";
        public static final String COLUMN_CALLLOG_ID = "calllog_id";
        public static final String COLUMN_ACCOUNT = "account";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SYNC4 = "sync4";
    }

}
