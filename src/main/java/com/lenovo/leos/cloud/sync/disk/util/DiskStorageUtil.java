/*
 * Builds local download paths under a resource-named folder on external storage, and keeps the
 * current remote upload directory as shared static state. uploadPath starts as null, so
 * initUploadPath or setUploadPath must run before getUploadPathText, which would otherwise throw
 * on split.
 */
package com.lenovo.leos.cloud.sync.disk.util;

import android.os.Environment;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;

import java.io.File;

public class DiskStorageUtil {
    
    /**
     * Read once, when the class loads.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String getStoragePath() {
        String diskDir = ContextUtil.getContext().getString(R.string.disk_download_dir);
        return ROOT_DIR + File.separator + diskDir + File.separator;
    }
    
    /**
     * For example, "a.txt" gives ROOT_DIR + "/" + folder name + "/a.txt". The folder name is
     * re-read from resources on every call.
     */
    public static String getDownloadFilePath(String filename){
        return getStoragePath() + filename;
    }
    
    private static String DIR_ROOT = "/";
    
    private static String uploadPath; 

    public static void initUploadPath() {
        uploadPath = DIR_ROOT;
    }
    
    public static String getUploadPathText(){
        String ret;
        if (DIR_ROOT.equals(uploadPath)) {
            ret = ContextUtil.getContext().getString(R.string.disk_upload_dir_root);
        } else {
            // For example, "/docs/work/" splits into "", "docs" and "work", because trailing empty
            // strings are dropped, so the label is "work".
            String[] paths = uploadPath.split(DIR_ROOT);
            if (paths != null && paths.length > 0)
                ret = paths[paths.length - 1];
            else
                ret = uploadPath;
        }
        return ret;
    }
    
    public static String getUploadPath() {
        return uploadPath;
    }

    /**
     * Any non-root path gets a trailing separator, so "/docs" becomes "/docs/". "/" is stored as
     * is so that getUploadPathText still recognises the root.
     */
    public static void setUploadPath(String path) {
        if (DIR_ROOT.equals(path)) {
            uploadPath = path;
        } else {
            uploadPath = path + File.separator;
        }
    }
    
}
