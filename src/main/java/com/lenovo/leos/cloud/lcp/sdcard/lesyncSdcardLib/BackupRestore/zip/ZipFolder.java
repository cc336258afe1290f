package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A zip backup holds the module folders of a plain backup (Contact/, Sms/, Calendar/, ...). The
 * zip composers unpack their module's folder into a scratch folder and restore from there.
 */
final class ZipFolder {
    private static final String TAG = "BackupRestore/ZipFolder";

    private ZipFolder() {
    }

    /**
     * Unpacks the entries under folder/ of the archive into a fresh scratch root; returns the
     * root (holding folder/), or null when the archive has no such entries or cannot be read.
     */
    static String extract(Context context, String zipPath, String folder) {
        if (zipPath == null) {
            return null;
        }
        try {
            List<String> entries = BackupZip.GetFileList(zipPath, false, true, folder + "/.+");
            if (entries.isEmpty()) {
                return null;
            }
            File root = new File(context.getCacheDir(), "zip_restore" + File.separator + folder);
            delete(root);
            for (String entry : entries) {
                File target = new File(root, entry);
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    LogUtil.w(TAG, "skipping entry outside scratch folder: " + entry);
                    continue;
                }
                BackupZip.unZipFile(zipPath, entry, target.getAbsolutePath());
            }
            return root.getAbsolutePath();
        } catch (IOException e) {
            LogUtil.w(TAG, "cannot unpack " + folder + " of " + zipPath + ": " + e.getMessage());
            return null;
        }
    }

    static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            LogUtil.d(TAG, "cannot delete " + file);
        }
    }
}
