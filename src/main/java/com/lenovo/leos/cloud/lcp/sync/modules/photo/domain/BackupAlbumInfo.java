/*
 * Pairs an album with a backup category and a backup flag. Its natural order sorts entries by
 * ascending category value, so camera (0) comes before video, other and value 3.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.io.Serializable;

/**
 * 相册备份信息类
 */
public class BackupAlbumInfo implements Comparable<BackupAlbumInfo>, Serializable {

    private static final long serialVersionUID = -6778462696509154277L;
    
    public static final int TYPE_CAMERA = 0;
    
    public static final int TYPE_VIDEO = 1;
    
    public static final int TYPE_OTHER = 2;
    
    public static final int TYPE_WEIXIN = 3;
    
    public Album album;
    
    public int type = TYPE_OTHER;
    
    public boolean backupFlag = false;
    
    @Override
    public int compareTo(BackupAlbumInfo another) {
        // Subtraction is safe here because the type values are small constants.
        return type - another.type;
    }

}
