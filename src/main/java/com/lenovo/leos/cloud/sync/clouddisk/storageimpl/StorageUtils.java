/*
 * Relates file paths to storage volumes: it lists the volume paths from StorageManager, turns them
 * into a SQL condition that limits MediaStore _data to those volumes, and picks the
 * ExternalStorage that owns a given path.
 */
package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.Context;
import android.os.storage.StorageManager;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;

public class StorageUtils {
    public static final String SDCARD = "/sdcard";
    public static final String STORAGE_EMULATED_9 = "/storage/emulated/9";

    private StorageUtils() {
    }

    public static String[] getExternalStoragePaths(Context pContext) {
        StorageManager mStorageManager = ((StorageManager) pContext.getSystemService(Context.STORAGE_SERVICE));
        String[] paths = HideApiUtils.getVolumePaths(mStorageManager);
        return paths;
    }

    /**
     * Builds a fragment to append to a selection; e.g. volumes /storage/emulated/0 and /mnt/usb
     * give " and ( _data like '/storage/emulated/0%' or _data like '/mnt/usb%')". A null context
     * gives "", which leaves the query unchanged.
     */
    public static String getFilterStorageCondition(Context pContext) {
        if (pContext == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" and ( ");
        String[] mVolumePaths = StorageUtils.getExternalStoragePaths(pContext);
        int volumeLength = mVolumePaths.length;
        for (int i = 0; i < volumeLength; i++) {
            sb.append("_data like '").append(mVolumePaths[i]).append("%'");
            if (i < volumeLength - 1) {
                sb.append(" or ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Tries EMMC, TFCARD and OTG in that order and returns the first available storage whose root
     * prefixes the path. Paths under /sdcard or /storage/emulated/9 go to the first available
     * type. Returns null when an argument is null or nothing matches.
     */
    public static IStorage getEntityStorage(Context pContext, String pPath) {
        if (pContext != null && pPath != null) {
            IStorage.Name[] types = new IStorage.Name[]{IStorage.Name.EMMC, IStorage.Name.TFCARD, IStorage.Name.OTG};
            for (IStorage.Name type : types) {
                IStorage storage = new ExternalStorage(pContext, type, pPath);
                if (storage.isAvailable()) {
                    if (pPath.startsWith(storage.getRootPath()) || pPath.startsWith(SDCARD)
                            || pPath.startsWith(STORAGE_EMULATED_9)) {
                        return storage;
                    }
                }
            }
        }
        return null;
    }
}
