/*
 * Decides whether a storage path counts as external storage, using the platform removability check
 * found by reflection on API level 9 and later.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.os.Build;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class BackupLocationHelper {
    private static final String TAG = "BackupLocationHelper";

    public static final String SD_BACKUP_LOCATION = "sdcard_backup_location";
    public static final String IS_LOCATION_EXTERNAL = "is_location_external";

    public static final String IS_RESTORE_FIRST = "is_restore_first";

    private static final int SDK_9_VERSION_2_3 = 9;

    private BackupLocationHelper() {
    }


    public interface BackupLocationChangeListener {
        public void onChange(Integer newValue);
    }

    public static boolean isSdcardExternal(String location) {
        String standPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (Build.VERSION.SDK_INT >= SDK_9_VERSION_2_3) {
            try {
                // The primary storage path reports its own removability. Another path is not
                // external when the primary is removable, for example primary removable and
                // location /mnt/other gives false, and is external otherwise.
                Method method = Environment.class.getMethod("isExternalStorageRemovable");
                if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
                    boolean isRemovable =(Boolean) method.invoke(null);
                    if (standPath.equals(location)) {
                        return isRemovable;
                    } else {
                        if (isRemovable) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is logged and the method falls through to true, just as
                // on API levels below 9.
                LogUtil.w(TAG, e);
            }
        }
        return true;
    }

}
