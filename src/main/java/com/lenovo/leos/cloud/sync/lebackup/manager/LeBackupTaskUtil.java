/*
 * Builds the four file-description headers (length, MD5, name, package) that the upload attaches
 * to its final commit request; a null field is stored as a null map value.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import com.lenovo.leos.cloud.sync.lebackup.model.BackupLocalFileInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务工具类
 */
public class LeBackupTaskUtil {
    private static final String TAG = "LeBackupTaskUtil";
    
	public static Map<String , String> buildUploadHeaders(BackupLocalFileInfo info) {
        Map<String , String> headers= new HashMap<String,String>();
        headers.put("X-File-Length",Long.toString(info.fileSize) );
        headers.put("X-File-Md5", info.md5);
        headers.put("X-File-Name", info.fileName);
        headers.put("X-File-Pkg", info.packageName);
        return headers;
	}
}
