package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.os.ResultReceiver;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls hidden framework methods by reflection, falling back on public API where the hidden one
 * is absent.
 */
public class HideApiUtils {

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    public static boolean isResumed(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            Method m = Activity.class.getDeclaredMethod("isResumed");
            m.setAccessible(true);
            return (Boolean) m.invoke(activity);
        } catch (Exception e) {
            return !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus();
        }
    }

    public static String[] getVolumePaths(StorageManager sm) {
        try {
            String[] paths = (String[]) invoke(sm, "getVolumePaths", new Class<?>[0]);
            if (paths != null) {
                return paths;
            }
        } catch (Exception e) {
            // hidden method absent: use the public volume list
        }
        List<String> paths = new ArrayList<>();
        for (StorageVolume v : sm.getStorageVolumes()) {
            File dir = v.getDirectory();
            if (dir != null) {
                paths.add(dir.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }

    public static String getVolumeState(StorageManager sm, String path) {
        try {
            return (String) invoke(sm, "getVolumeState", new Class<?>[]{String.class}, path);
        } catch (Exception e) {
            StorageVolume v = sm.getStorageVolume(new File(path));
            return v == null ? null : v.getState();
        }
    }

    public static void showSoftInputUnchecked(InputMethodManager imm, int flags, ResultReceiver receiver) {
        try {
            invoke(imm, "showSoftInputUnchecked", new Class<?>[]{int.class, ResultReceiver.class}, flags, receiver);
        } catch (Exception e) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
