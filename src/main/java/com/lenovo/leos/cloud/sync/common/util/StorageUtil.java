package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.util.HashSet;

/**
 * The phone's storage: whether the primary one is mounted, and where the removable ones are.
 */
public class StorageUtil {

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the mounted storage paths other than the primary one
     */
    public static HashSet<String> getExternalPaths() {
        HashSet<String> result = new HashSet<>();
        Context context = ContextUtil.getContext();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return result;
        }
        File primary = Environment.getExternalStorageDirectory();
        for (String path : HideApiUtils.getVolumePaths(sm)) {
            if (primary != null && path.equals(primary.getPath())) {
                continue;
            }
            String state = HideApiUtils.getVolumeState(sm, path);
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                result.add(path);
            }
        }
        return result;
    }
}
