/*
 * Declares bit flags for sync operations that can be combined with OR. SYNC_ALL is 63, the OR of
 * all six flags (1+2+4+8+16+32).
 */
package com.syteza.cloudservice.sync.album;

public class SyncOperations {
    public static final String OP_KEY = "sync_operation";

    public static final int SYNC_MEDIA_CHANGE = 1;
    public static final int SYNC_RECYCLE_CHANGE = 2;
    public static final int SYNC_MEDIA = 4;
    public static final int SYNC_RECYCLE = 8;
    public static final int SYNC_NOTIFY = 32;
    public static final int SYNC_ALBUM = 16;
    public static final int SYNC_ALL = 63;
}
