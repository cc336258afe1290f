/*
 * Holds shared limits: 1073741824 bytes (1024³, one GiB) for uploads and 32 KB for share
 * thumbnails. It also holds the string keys for moved files, move destinations and disk-content
 * changes.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

public class Constants {

    public static final long MAX_FILE_UPLOAD_SIZE = 1073741824;//1GB。
    public static final int MAX_SHARE_THUMB_SIZE = 32 * 1024;//32K。
    
    public static final String EXTRA_FILE_TO_MOVE = "EXTRA_FILE_TO_MOVE";
    public static final String EXTRA_MOVE_DESTINATION = "EXTRA_MOVE_DESTINATION";
    public static final String EXTRA_DISK_CONTENT_CHANGE = "EXTRA_DISK_CONTENT_CHANGE";
}
