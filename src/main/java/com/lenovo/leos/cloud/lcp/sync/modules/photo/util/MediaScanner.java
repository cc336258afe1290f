package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 让媒体库收录新写入的文件：文件本身，或目录下的全部文件。
 */
public class MediaScanner {
    private final Context context;

    public MediaScanner(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void scan(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        List<String> paths = new ArrayList<String>();
        collect(file, paths);
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
        }
    }

    private static void collect(File file, List<String> paths) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collect(child, paths);
                }
            }
        } else {
            paths.add(file.getAbsolutePath());
        }
    }
}
