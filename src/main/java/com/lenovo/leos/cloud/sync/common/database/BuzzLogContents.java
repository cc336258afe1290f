/*
 * Contract constants for a content provider holding buzz log rows: its authority, MIME types,
 * default ordering, content URI and column names.
 */
package com.lenovo.leos.cloud.sync.common.database;

import android.net.Uri;

public class BuzzLogContents {
	
    public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.BuzzLog";
    
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.buzzlog";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.buzzlog";

    /**
     * Sorts by descending _id, so rows with the highest id come first.
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    private static final String SCHEME = "content://";
    private static final String PATH_BUZZLOG = "/buzzlog";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_BUZZLOG);
    
    public static interface BuzzLogTable {
        public static final String _ID = "_id";
        public static final String COLUMN_STATUS= "status";
        /**
         * The stored column name is spelled accoutName, so queries must use this constant rather
         * than a retyped name.
         */
        public static final String COLUMN_ACCOUNT_NAME = "accoutName";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_OPERATE = "operate";
        public static final String COLUMN_FLUX = "flux";
        public static final String COLUMN_STATUS_FLAG = "statusFlag";
        
    }
    
	
}
