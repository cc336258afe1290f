/*
 * Maps a storage name to an IStorage implementation, with one class per group: media categories,
 * other file categories, external volumes and the latest list. Search reuses one shared instance.
 * VrtlPath calls this factory to read a storage's root path.
 */
package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.ExternalStorage;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.LatestStorage;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MVPStorage;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.OtherStorage;
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.SearchStorage;

public class StorageFactory {
    /**
     * Same as the three-argument form with a null entry path, which only the external volume
     * storages take.
     */
    public static IStorage getStorage(Context context, IStorage.Name storageName) {
        return getStorage(context, storageName, null);
    }

    public static IStorage getStorage(Context context, IStorage.Name storageName, String entryPath) {
        IStorage storage = null;
        // A null context returns null before any storage is built, and a name with no case below
        // also leaves the result null.
        if (context == null) return null;
        switch (storageName) {
            case PIC:
            case AUDIO:
            case VIDEO:
                storage = new MVPStorage(context, storageName);
                break;
            case DOC:
            case APK:
            case ZIP:
                storage = new OtherStorage(context, storageName);
                break;
            case EMMC:
            case TFCARD:
            case OTG:
                storage = new ExternalStorage(context, storageName, entryPath);
                break;
            case SEARCH:
                // Search is the only case that does not construct a new object on each call.
                storage = SearchStorage.getInstance(context);
                break;
            case LATEST:
                storage = new LatestStorage(context, storageName);
                LogUtil.e("StorageFactory", "LATEST do not support");
                break;
        }
        return storage;
    }
}
