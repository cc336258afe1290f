/*
 * Locates storage volumes on Android devices and picks paths for the primary storage, a removable
 * SD card and app files, along with their free space. FstabReader builds its StorageInfo list when
 * it is constructed. The list comes from StorageManager's getVolumePaths found by reflection or,
 * failing that, from dev_mount lines in .fstab files under /system/etc or from the default
 * external directory. Each getStorages call refills the shared sStorageRemovabe map from
 * StorageManager volume objects and sets each entry's disk type from it; several selection methods
 * then filter entries by a write probe and a free-space threshold. Reflection lookups are cached
 * in static fields, and getVolumePathsByInvoke depends on checkGetVolumePathsMethod having
 * returned true first.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the private constructor prevents instances.
 */
public final class ExternalStorage {
    private static final String TAG = "ExternalStorage";
    /**
     * Fixed mount-point strings compared against system properties and volume paths.
     * STORAGE_SDCARD has no trailing digit, so a startsWith test against it matches both
     * /storage/sdcard0 and /storage/sdcard1.
     */
    private static final String STORAGE_EMULATED = "/storage/emulated/";
    private static final String STORAGE_SDCARD = "/storage/sdcard";
    private static final String MNT_SDCARD = "/mnt/sdcard";
    private static final String STORAGE_SDCARD0 = "/storage/sdcard0";
    private static final String MNT_SDCARD0 = "/mnt/sdcard0";
    private static final String STORAGE_SDCARD1 = "/storage/sdcard1";
    private static final String MNT_SDCARD1 = "/mnt/sdcard1";
    private static final String MNT_SDCARD2 = "/mnt/sdcard2";

    public static final byte YES = 1;
    public static final byte NO = 0;
    /**
     * Tri-state cache for checkGetVolumePathsMethod: -1 means not yet checked, then YES or NO for
     * the rest of the process. GETVOLUMEPATHS_METHOD is set only together with YES.
     */
    private static byte HAS_GETVOLUMEPATHS_METHOD = -1;
    private static Method GETVOLUMEPATHS_METHOD;


    public static final String ROOT_NAME = "LeCloudDownload";
    /**
     * Maps each volume path reported by StorageManager to its removable flag.
     * loadStorageVolumneList clears and refills it on every FstabReader.getStorages call, so it
     * stays empty until the first such call, and readers see whatever the last refill left.
     */
    private static final Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
    /**
     * Reflection cache used in getExternalSDCard. The flag is set after the first lookup attempt
     * whether or not it succeeded, so a missing method is not looked up again.
     */
    private static Method isExternalStorageRemovable;
    private static boolean initIsExternalStorageRemovable;

    private ExternalStorage() {
    }

    /**
     * Returns the removable flag of the first cached volume path that prefixes the given path. Map
     * iteration order is not defined, so with nested volume paths either one may be matched. When
     * nothing matches, including when the map has never been filled, it falls back to a prefix
     * test against the default external directory.
     */
    public static boolean isExternalStorageDirectory(Context ctx, String path) {
        if (path == null) {
            return false;
        }
        try {
            Iterator<String> iterator = sStorageRemovabe.keySet().iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (path.startsWith(next)) {
                    return sStorageRemovabe.get(next);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fallbackExternalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.startsWith(fallbackExternalStorageDir);
    }


    /**
     * Resolves the primary storage path. The default external directory is returned whenever its
     * absolute path is non-empty; the StorageManager, fstab and emulated-disk lookups below run
     * only otherwise.
     */
    public static String getInnerSDCard() {
        String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(!TextUtils.isEmpty(storageDirectory)){
            return storageDirectory;
        }

        Context ctx = ContextUtil.getContext();
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);

        // getVolumePaths is consulted only when StorageManager exposes it publicly, and its result
        // is classified by getOTGType.
        if (checkGetVolumePathsMethod(sm)) {
            LogUtil.d(TAG, "GetVolumePaths");
            String[] volumePaths = getVolumePathsByInvoke(sm);
            // For OTG type 1 the persist.sys.fuse property decides: "false" means no storage
            // (null) and "true" means the first volume path. Any other value falls through to the
            // fstab lookup after the switch.
            switch (getOTGType(volumePaths)) {
                case 1:
                    LogUtil.d(TAG, "OTGType: 1");
                    String fuseGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.fuse");
                    LogUtil.d(TAG, "fuse: " + fuseGlobal);
                    if ("false".equals(fuseGlobal))
                        return null; // no storage
                    if ("true".equals(fuseGlobal))
                        return volumePaths[0];
                    break;
                case 2:
                    LogUtil.d(TAG, "OTGType: 2");
                    String emmcGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.emmc");
                    LogUtil.d(TAG, "EMMC: " + emmcGlobal);
                    // In type 2, a persist.sys.emmc value under /storage/sdcard or /mnt/sdcard is
                    // returned as is; "/storage/sdcard1" passes because the prefix has no digit.
                    // Other values get the same fuse check as type 1.
                    if (emmcGlobal != null
                            && (emmcGlobal.startsWith(STORAGE_SDCARD) || emmcGlobal.startsWith(MNT_SDCARD)))
                        return emmcGlobal;
                    LogUtil.d(TAG, "OTGType: 1");
                    fuseGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.fuse");
                    LogUtil.d(TAG, "fuse: " + fuseGlobal);
                    if ("false".equals(fuseGlobal))
                        return null; // no storage
                    if ("true".equals(fuseGlobal))
                        return volumePaths[0];
                    break;
                default:
                    break;
            }
        }

        // ODM
        FstabReader fstabReader = new FstabReader();
        // Only the two paths nested under /mnt/sdcard count here, and only when they exist as
        // directories; the matched path itself is returned.
        for (StorageInfo storageInfo : fstabReader.getStorages()) {
            String fsName = storageInfo.rootPath;
            File extra_sd = new File(fsName);
            if (extra_sd != null && extra_sd.exists() && extra_sd.isDirectory()) {
                if ("/mnt/sdcard/sdcard2".equals(fsName) || "/mnt/sdcard/extra_sd".equals(fsName)) {
                    LogUtil.d(TAG, "ODM");
                    return fsName;
                }
            }
        }

        LogUtil.d(TAG, "getInternalSDDirectory");

        return getInternalSDDirectory();
    }

    private static String getInternalSDDirectory() {
        // Takes the first storage classified as emulated and rewrites a /storage/emulated/N path
        // to /storage/sdcardN.
        return checkAndReplaceEmulatedPath(findSDDirectory(StorageInfo.DISK_TYPE_EMULATED));
    }

    /**
     * getStorages refreshes each entry's diskType first. The first entry with the requested type
     * is returned even if it does not exist on disk; otherwise the first existing directory is
     * returned, and with neither, the default external directory. For example, entries
     * [/storage/sdcard1 removable, /storage/sdcard0 emulated] asked for emulated give
     * /storage/sdcard0.
     */
    private static String findSDDirectory(int disk_type_emulated) {
        String defaultPath = null;
        FstabReader fstabReader = new FstabReader();
        for (StorageInfo storageInfo : fstabReader.getStorages()) {
            final String rootPath = storageInfo.rootPath;
            File storage = new File(rootPath);
            // defaultPath keeps the first existing directory in list order. It is checked before
            // the type test, so an earlier non-matching entry can still serve as the fallback.
            if (defaultPath == null && storage != null && storage.exists() && storage.isDirectory()) {
                defaultPath = rootPath;
            }
            if (storageInfo.diskType == disk_type_emulated) {
                return rootPath;
            }
        }
        return defaultPath == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : defaultPath;
    }

    @Deprecated
    public static String getExternalSDDirectory() {
        // Same search for the first removable entry, with the same fallbacks as findSDDirectory.
        return checkAndReplaceEmulatedPath(findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE));
    }

    /**
     * Uses find, so the pattern may sit anywhere in the string, and it needs one or two digits
     * after emulated/. For "/storage/emulated/0/Download" the replace gives
     * "/storage/sdcard0/Download". A path such as "/storage/emulated/legacy" has no digits and is
     * returned unchanged.
     */
    private static String checkAndReplaceEmulatedPath(String sd) {
        if (TextUtils.isEmpty(sd)) {
            return sd;
        }
        // match /storage/emulated/{0,1}
        Pattern p = Pattern.compile("/?storage/emulated/\\d{1,2}");
        Matcher m = p.matcher(sd);
        if (m.find()) {
            return sd.replace(STORAGE_EMULATED, STORAGE_SDCARD);
        }
        return sd;
    }


    public static boolean isStorageExist(Context context) {
        // A mounted default external storage is enough. Otherwise, constructing FstabReader scans
        // volume paths or fstab files, and any entry found counts.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        FstabReader fstabReader = new FstabReader();
        return fstabReader.size() > 0;
    }


    /**
     * Appends File.separator and ROOT_NAME to the first qualifying storage root, for example
     * /storage/sdcard0/LeCloudDownload.
     */
    @Deprecated
    public static String getStorageRootPath() {
        String rootPath = getFirstAvailableStorage();
        return rootPath + File.separator + ROOT_NAME;
    }

    /**
     * Same suffix as getStorageRootPath, but applied to the storage with the most free space.
     */
    public static String getBiggestStorageRootPath() {
        String rootPath = getBiggestAvailableStorage();
        return rootPath + File.separator + ROOT_NAME;
    }

    /**
     * Among storages that pass the write probe and hold more than 10 whole MB, picks the one with
     * the most space. availableSpace is in KB, so 11264 KB counts and 11263 KB does not. The first
     * listed entry is returned only when no entry qualifies. With no storages at all, the default
     * external directory is returned.
     */
    public static String getBiggestAvailableStorage() {
        FstabReader fstabReader = new FstabReader();
        List<StorageInfo> storages = fstabReader.getStorages();
        if (storages != null && storages.size() != 0) {
            StorageInfo tmp = null;

            for (StorageInfo storageInfo : storages) {
                if (!isValidStorage(storageInfo)) {
                    continue;
                }

                if (storageInfo.availableSpace / 1024 > 10) { // available space > 10M
                    // The test is a strict less-than, so on equal free space the entry listed
                    // earlier is kept.
                    if (tmp == null || tmp.availableSpace < storageInfo.availableSpace) { // tmp available < this available
                        tmp = storageInfo; // just keep the biggest available storage.
                    }
                }
            }
            // The fallback entry is neither re-probed nor size-checked.
            return tmp == null ? storages.get(0).rootPath : tmp.rootPath;
        }
        return Environment.getExternalStorageDirectory() == null ? null :
                Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取最大的可用空间返回单位:字节
     */
    public static long getBiggestStorageAvailableSpace() {
        // Measures free bytes of the biggest storage. A null or empty choice falls back to the
        // default external directory, and any StatFs failure yields 0.
        String rootPath = ExternalStorage.getBiggestAvailableStorage();
        if (rootPath == null || "".equals(rootPath)) {
            rootPath = (Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        long availableSpace = 0;
        try {
            StatFs stat = new StatFs(rootPath);
            long availableBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();

            // availableBlocks is a long, so the product with the int block size is computed in
            // long and does not wrap.
            availableSpace = availableBlocks * blockSize;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return availableSpace;
    }

    /**
     * Walks the storages in list order and returns the first that passes the write probe and has
     * more than 10 whole MB free (availableSpace is in KB). If none qualifies, the first entry is
     * returned untested. With no entries, the default external directory is used, or null if that
     * is null.
     */
    public static String getFirstAvailableStorage() {
        FstabReader fstabReader = new FstabReader();
        List<StorageInfo> storages = fstabReader.getStorages();

        if (storages != null && storages.size() != 0) {
            for (StorageInfo storageInfo : storages) {
                if (!isValidStorage(storageInfo)) {
                    continue;
                }

                if (storageInfo.availableSpace / 1024 > 10) {
                    return storageInfo.rootPath;
                }
            }
            return storages.get(0).rootPath;
        }
        return Environment.getExternalStorageDirectory() == null ? null :
                Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Unlike getFirstAvailableStorage there is no fallback: null is returned when no entry
     * qualifies. The result is a new StorageInfo whose rootPath already ends in ROOT_NAME and
     * whose availableSpace (KB) is copied; totalSpace, availableBlocks and diskType keep their
     * defaults.
     */
    public static StorageInfo getFirstAvailableStorageInfo() {
        FstabReader fstabReader = new FstabReader();
        List<StorageInfo> storages = fstabReader.getStorages();
        // getStorages returns the list built in the FstabReader constructor, which
        // getStorageInfoList always creates, so it is not null here.
        if (storages.size() > 0) {
            for (StorageInfo storageInfo : storages) {
                if (!isValidStorage(storageInfo)) {
                    continue;
                }

                if (storageInfo.availableSpace / 1024 > 10) {
                    StorageInfo result = new StorageInfo();
                    result.rootPath = storageInfo.rootPath + File.separator + ExternalStorage.ROOT_NAME;
                    result.availableSpace = storageInfo.availableSpace;
                    return result;
                }
            }
        }
        return null;
    }

    private static boolean isValidStorage(StorageInfo storageInfo) {
        return isValidPath(storageInfo.rootPath);
    }

    /**
     * Write probe: on API 14 and later a file named touch.txt.tmp is created and deleted in the
     * directory, and true means both steps worked. A file already present under that name is
     * deleted, and the probe reports the result of that delete. Any exception, such as an
     * IOException for a missing directory, gives false. Below API 14 every path counts as valid.
     */
    public static boolean isValidPath(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                File file = new File(path + "/touch.txt.tmp");
                if (file.exists()) {
                    return file.delete();
                } else {
                    return file.createNewFile() && file.delete();
                }
            } catch (Exception e) {
                LogUtil.d(e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Return the system file system's available size.
     *
     * @return available size(Kb)
     */
    public static long getSystemAvailableSize(File path) {
        // The result is in KB: 5000 free blocks of 4096 bytes give 5000*4096/1024 = 20000. A null
        // path or a StatFs failure gives 0.
        if (path != null) {
            try {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize / 1024;
            } catch (Exception e) {
                LogUtil.w(e);
            }
        }
        return 0L;
    }

    // If has space of at least 10M.
    public static boolean hasAvailableSize() {
        // 10 * 1024 KB is 10 MB. It is measured on the path chosen by getFirstAvailableStorage,
        // which may be an untested fallback entry.
        String firstAvailable = getFirstAvailableStorage();
        File file = new File(firstAvailable);
        return getSystemAvailableSize(file) >= 10 * 1024;
    }

    /**
     * getMethod finds the public method on the context's runtime class or any superclass; any
     * failure yields user id 0.
     */
    private static int getUserId(Context ctx) {
        try {
            Method getUserIdMethod = ctx.getClass().getMethod("getUserId");
            getUserIdMethod.setAccessible(true);
            return (Integer) getUserIdMethod.invoke(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    @SuppressWarnings("unchecked")
    private static void loadStorageVolumneList(Map<String, Boolean> map) {
        // The map is cleared first so that volumes gone since the last call are dropped.
        map.clear();
        // When persist.sys.switch_storage selects "sdcard" (case ignored), only the default
        // external directory is recorded, as removable, and StorageManager is not consulted.
        if ("sdcard".equalsIgnoreCase(getSwitchStorage())) {
            map.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
            return;
        }

        // Only methods declared on the runtime class are searched. A two-parameter getVolumeList
        // stops the search at once, so it wins over a no-argument one; a no-argument match keeps
        // the search going in case a two-parameter form follows.
        Object sm = getStorageManager();
        Method getVolumeList = null;
        if (sm != null)
            for (Method m : sm.getClass().getDeclaredMethods()) {
                int paramCount = m.getParameterTypes().length;
                if ("getVolumeList".equals(m.getName()) && (paramCount == 0 || paramCount == 2)) {
                    getVolumeList = m;
                    if (paramCount == 2) {
                        break;
                    }
                }
            }

        if (getVolumeList != null) {
            try {
                getVolumeList.setAccessible(true);
                // The two-argument form is invoked with a user id and a flags value of 0; the
                // no-argument form, found only where it is the sole one, without arguments.
                Object[] volumes = getVolumeList.getParameterTypes().length == 0
                        ? (Object[]) getVolumeList.invoke(sm)
                        : (Object[]) getVolumeList.invoke(sm, getUserId(TheApp.getApp()), 0);
                for (Object volume : volumes) {
                    // Each volume's path and removable flag are read from the mPath and mRemovable
                    // fields when present. mPath may hold a String or a File.
                    Field[] fields = volume.getClass().getDeclaredFields();
                    String path = null;
                    Boolean isRemovable = null;
                    for (Field field : fields) {
                        String name = field.getName();
                        if ("mPath".equals(name)) {
                            field.setAccessible(true);
                            Object value = field.get(volume);
                            if (value != null) {
                                if (value instanceof String) {
                                    path = (String) value;
                                } else if (value instanceof File) {
                                    path = ((File) value).getAbsolutePath();
                                } else {
                                    LogUtil.d("DEBUG",
                                            "Unsupport this type: " + value.getClass());
                                }
                            }
                        }

                        if ("mRemovable".equals(name)) {
                            field.setAccessible(true);
                            isRemovable = (Boolean) field.get(volume);
                        }
                    }

                    // When those fields are missing, the public getPath and isRemovable methods
                    // are tried instead; any failure there leaves the value null.
                    if (path == null) {
                        try {
                            Method getPathMethod = null;
                            getPathMethod = volume.getClass().getMethod("getPath");
                            LogUtil.i("butnet", "getPath: " + getPathMethod);
                            if (getPathMethod != null) {
                                getPathMethod.setAccessible(true);
                                Object value = getPathMethod.invoke(volume);
                                if (value != null && value instanceof String) {
                                    path = (String) value;
                                } else if (value != null && value instanceof File) {
                                    path = ((File) value).getAbsolutePath();
                                } else {
                                    LogUtil.i("DEBUG",
                                            "Unsupport this type: "
                                                    + (value == null ? "Object is null" : value
                                                    .getClass()));
                                }

                                LogUtil.i("butnet", "path: " + path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (isRemovable == null) {
                        try {
                            Method isRemovableMethod = null;
                            isRemovableMethod = volume.getClass().getMethod("isRemovable");
                            LogUtil.i("butnet", "isRemovable: " + isRemovableMethod);
                            if (isRemovableMethod != null) {
                                isRemovableMethod.setAccessible(true);
                                isRemovable = (Boolean) isRemovableMethod.invoke(volume);
                            }
                            LogUtil.i("butnet", "mRemovable: " + isRemovable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Volumes without both values are skipped, as are paths containing "usb", so
                    // USB drives never enter the map.
                    if (path == null || isRemovable == null)
                        continue;

                    if (path.contains("usb"))
                        continue;

                    map.put(path, isRemovable);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Looks up a public no-argument getVolumePaths once and caches it. getVolumePathsByInvoke
     * relies on GETVOLUMEPATHS_METHOD being set here, so callers must get true from this method
     * before invoking it.
     */
    private static boolean checkGetVolumePathsMethod(
            StorageManager sm) {
        if (HAS_GETVOLUMEPATHS_METHOD == YES)
            return true;

        if (HAS_GETVOLUMEPATHS_METHOD == NO)
            return false;

        try {
            Method m = sm.getClass().getMethod("getVolumePaths");
            if (Modifier.isPublic(m.getModifiers())) {
                GETVOLUMEPATHS_METHOD = m;
                m.setAccessible(true);
                HAS_GETVOLUMEPATHS_METHOD = YES;
                return true;
            }
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "checkGetVolumePathsMethod exception:", e);
        }
        HAS_GETVOLUMEPATHS_METHOD = NO;
        return false;
    }

    /**
     * Returns null when the call fails, which getOTGType then maps to type 0.
     */
    private static String[] getVolumePathsByInvoke(
            StorageManager sm) {
        String[] volumePaths = null;
        try {
            volumePaths = (String[]) GETVOLUMEPATHS_METHOD.invoke(sm);
        } catch (Exception e) {
            LogUtil.d(TAG, "getVolumePathsByInvoke exception:", e);
        }
        return volumePaths;
    }

    /**
     * Classifies the getVolumePaths result by where "usbotg" appears. At index 1 it gives 1,
     * whether or not index 2 also has it; only at index 2 it gives 2, with index 1 being the SD
     * card. For example, [/storage/sdcard0, /storage/sdcard1, /storage/usbotg] gives 2,
     * [/storage/sdcard0, /storage/usbotg] gives 1, and null or no match gives 0.
     */
    private static int getOTGType(String[] volumePaths) {
        if (volumePaths == null) {
            return 0;
        }
        if (volumePaths.length > 2 && volumePaths[2].contains("usbotg")) {
            if (volumePaths[1].contains("usbotg")) {
                return 1;
            }
            // [1]: sdcard path,[2] otg path
            return 2;
        }
        if (volumePaths.length > 1 && volumePaths[1].contains("usbotg")) {
            return 1;
        }
        return 0;
    }

    /************************************* External SD card begin ************************************************/
    private static Method getRealSDCardState = null;
    private static Method getRealSDCardDirectory = null;
    private static Boolean isCanGetRealSDCardState = null;

    /**
     * Both methods are looked up in one try block, so a failure on the second sets the flag false
     * even though the first was stored; true therefore means both were found. The result is
     * computed once per process.
     */
    private static boolean initGetExternalStorageStateExtraSd() {
        if (isCanGetRealSDCardState == null) {
            try {
                Method method = Environment.class.getDeclaredMethod("getRealSDCardState");
                if (method != null) {
                    method.setAccessible(true);
                    getRealSDCardState = method;
                    isCanGetRealSDCardState = true;
                    LogUtil.d(TAG, "init getRealSDCardState yes");
                } else {
                    LogUtil.d(TAG, "init getRealSDCardState no");
                }
                method = Environment.class.getDeclaredMethod("getRealSDCardDirectory");
                if (method != null) {
                    method.setAccessible(true);
                    getRealSDCardDirectory = method;
                    LogUtil.d(TAG, "init getRealSDCardDirectory yes");
                } else {
                    LogUtil.d(TAG, "init getRealSDCardDirectory no");
                }
            } catch (Exception e) {
                isCanGetRealSDCardState = false;
                LogUtil.d(TAG, "init getRealSDCardState|getRealSDCardDirectory exception", e);
            }
        }

        return isCanGetRealSDCardState;
    }

    /**
     * The method is invoked statically, and any failure counts as not mounted.
     */
    private static boolean isMountedByGetRealSDCardState() {
        try {
            String state = (String) getRealSDCardState.invoke(null);
            return Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
        } catch (Exception e) {
            LogUtil.d(TAG, "isMountedByGetExternalStorageStateExtraSd", e);
        }
        return false;
    }

    /**
     * Returns null when the call fails or the returned directory does not exist.
     */
    private static String getExternalSDCardByGetRealSDCardDirectory() {
        try {
            File file = (File) getRealSDCardDirectory.invoke(null);
            if (file != null && file.exists())
                return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.d(TAG, "getExternalSDCardByGetRealSDCardDirectory", e);
        }
        return null;
    }

    /**
     * Tries three sources in order: the hidden Environment SD card methods, then the
     * getVolumePaths layout with system properties, then the fstab lookup. When the hidden methods
     * are available, an unmounted card gives null at once.
     */
    public static String getExternalSDCard() {
        Context ctx = ContextUtil.getContext();

        if (initGetExternalStorageStateExtraSd()) {
            if (!isMountedByGetRealSDCardState())
                return null;

            if (getRealSDCardDirectory != null)
                return getExternalSDCardByGetRealSDCardDirectory();
        }

        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        String targetPath = null;
        boolean needFurtherConfirmation = false;
        if (checkGetVolumePathsMethod(sm)) {
            LogUtil.d(TAG, "GetVolumePaths");
            String[] volumePaths = getVolumePathsByInvoke(sm);
            switch (getOTGType(volumePaths)) {
                // With a USB OTG volume at index 1, persist.sys.fuse "false" picks the first
                // volume path and "true" means no card. Other values leave no target, which then
                // fails the mount-point check below.
                case 1:
                    targetPath = null;
                    LogUtil.d(TAG, "OTGType: 1");
                    String fuseGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.fuse");
                    LogUtil.d(TAG, "fuse: " + fuseGlobal);
                    if ("false".equals(fuseGlobal)) {
                        targetPath = volumePaths[0];
                    } else if ("true".equals(fuseGlobal)) {
                        return null; // no storage
                    }
                    break;
                case 2:
                    // Type 2 picks the card other than the one named by persist.sys.emmc. emmc
                    // /storage/sdcard1 keeps /storage/sdcard0, and emmc /mnt/sdcard2 moves to
                    // /mnt/sdcard0 when it exists. emmc /storage/sdcard0 gives /storage/sdcard1,
                    // and emmc /mnt/sdcard gives /mnt/sdcard1, or /storage/sdcard1 when that is
                    // missing. Any other value leaves no target.
                    targetPath = STORAGE_SDCARD0;
                    LogUtil.d(TAG, "OTGType: 2");
                    String emmcGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.emmc");
                    LogUtil.d(TAG, "EMMC: " + emmcGlobal);
                    if (STORAGE_SDCARD1.equals(emmcGlobal)
                            || MNT_SDCARD2.equals(emmcGlobal)) {
                        if (emmcGlobal.startsWith("/mnt/") && new File(MNT_SDCARD0).exists()) {
                            targetPath = MNT_SDCARD0;
                        }
                    } else if (STORAGE_SDCARD0.equals(emmcGlobal)
                            || MNT_SDCARD.equals(emmcGlobal)) {
                        if (emmcGlobal.startsWith("/mnt/")) {
                            targetPath = MNT_SDCARD1;
                            if (!new File(MNT_SDCARD1).exists()) {
                                targetPath = STORAGE_SDCARD1;
                            }
                        } else {
                            targetPath = STORAGE_SDCARD1;
                        }
                    } else {
                        targetPath = null;
                    }

                    LogUtil.d(TAG, "OTGType: 1");
                    fuseGlobal = SystemPropertiesProxy.get(ctx, "persist.sys.fuse");
                    LogUtil.d(TAG, "fuse: " + fuseGlobal);
                    // The fuse property then overrides the emmc choice: "false" switches to the
                    // first volume path and "true" returns null.
                    if ("false".equals(fuseGlobal)) {
                        targetPath = volumePaths[0];
                    } else if ("true".equals(fuseGlobal)) {
                        return null; // no storage
                    }
                    break;
                default: {
                    targetPath = null;
                    // Without OTG, the default external directory is returned directly when the
                    // platform reports it removable and it appears among the volume paths.
                    // Otherwise no target is set, and the fstab lookup below decides.
                    if (volumePaths != null && volumePaths.length > 0) {
                        String sdPath = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                        if (Build.VERSION.SDK_INT >= 9) {
                            // The lookup happens once: the finally block marks it done even when
                            // getMethod throws, and the cached Method stays null unless it is
                            // public and static.
                            if (!initIsExternalStorageRemovable) {
                                try {
                                    Method isExternalStorageRemovableMethod = Environment.class.getMethod(
                                            "isExternalStorageRemovable");
                                    if (Modifier.isPublic(isExternalStorageRemovableMethod.getModifiers())
                                            && Modifier.isStatic(isExternalStorageRemovableMethod.getModifiers())) {
                                        isExternalStorageRemovable = isExternalStorageRemovableMethod;
                                    }
                                } catch (Exception e) {
                                } finally {
                                    initIsExternalStorageRemovable = true;
                                }
                            }

                            if (isExternalStorageRemovable != null) {
                                try {
                                    if ((Boolean) isExternalStorageRemovable.invoke(
                                            null)) {
                                        for (String path : volumePaths) {
                                            if (sdPath.equals(path)) {
                                                return path;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                }
            }

            // A target counts only if it is an existing readable and writable directory with a
            // nonzero size. Anything else is cleared so that the fstab lookup runs.
            boolean isVilidMountPoint = isValidMountPoint(targetPath);
            if (!isVilidMountPoint) {
                targetPath = null;
                needFurtherConfirmation = false;
            } else {
                needFurtherConfirmation = true;
            }
        }

        // Also reached when getVolumePaths is not available. Here a match on either nested path
        // returns /mnt/sdcard itself rather than the matched path, unlike getInnerSDCard.
        if (!needFurtherConfirmation) {
            // ODM
            FstabReader fstabReader = new FstabReader();
            for (StorageInfo storageInfo : fstabReader.getStorages()) {
                String fsName = storageInfo.rootPath;
                File extra_sd = new File(fsName);
                if (extra_sd != null && extra_sd.exists() && extra_sd.isDirectory()) {
                    if ("/mnt/sdcard/sdcard2".equals(fsName) || "/mnt/sdcard/extra_sd".equals(fsName)) {
                        LogUtil.d(TAG, "ODM");
                        return MNT_SDCARD;
                    }
                }
            }

            LogUtil.d(TAG, "getExternalSDNullDirectory");
            return getExternalSDNullDirectory(ctx);
        } else if (targetPath != null && !new File(targetPath).exists()) {
            return null;
        }

        return targetPath;
    }

    /**
     * Returns the first existing directory with the requested disk type, or null. Unlike
     * findSDDirectory, there is no fallback to another path.
     */
    private static String findSDNullDirectory(int disk_type_emulated) {
        FstabReader fstabReader = new FstabReader();
        for (StorageInfo storageInfo : fstabReader.getStorages()) {
            final String rootPath = storageInfo.rootPath;
            if (rootPath == null) {
                continue;
            }
            File storage = new File(rootPath);
            if (storage != null && storage.exists() && storage.isDirectory()) {
                if (storageInfo.diskType == disk_type_emulated) {
                    return rootPath;
                }
            }
        }
        return null;
    }

    private static String getExternalSDNullDirectory(Context ctx) {
        return findSDNullDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
    }

    /**
     * Total size is computed in long through the 1L factor, then converted to KB, so a volume
     * smaller than 1024 bytes counts as empty. Any exception gives false.
     */
    private static boolean isValidMountPoint(String mountPoint) {
        boolean isValid = false;
        if (TextUtils.isEmpty(mountPoint)) {
            return false;
        }
        try {
            File file = new File(mountPoint);
            if (file.exists() && file.isDirectory()) {
                if (file.canRead() && file.canWrite()) {
                    StatFs statFs = new StatFs(mountPoint);
                    long size = statFs.getBlockCount() * 1L * statFs.getBlockSize();
                    size /= 1024;
                    if (size > 0) {
                        isValid = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /************************************* External SD card end ************************************************/


    private static Object getStorageManager() {
        try {
            Class<?> classType = Class.forName("android.os.storage.StorageManager");
            Object instance = null;

            if (Build.VERSION.SDK_INT >= 19){
                Class<?>[] signatureProvider = {
                        ContentResolver.class,
                        Looper.class
                };
                Object argsProvider[] = {
                        ContextUtil.getContext().getContentResolver(),
                        Looper.getMainLooper()
                };

                Constructor cst = classType.getConstructor(signatureProvider);
                instance = cst.newInstance(argsProvider);
            } else {
                Constructor constructor = classType.getConstructor(Looper.class);
                instance = constructor.newInstance(Looper.getMainLooper());
            }
            return instance;

        } catch (Exception e) {
            LogUtil.w(TAG, "getStorageManager reflection issue:" + e.getClass().getName());
        }
        return ContextUtil.getContext().getSystemService(Context.STORAGE_SERVICE);
    }



    /**
     * Reads persist.sys.switch_storage through Build's private getString and expects "name,flag".
     * "sdcard,1" gives "sdcard", while "sdcard,0", "sdcard" or a value with more commas give null,
     * as does any reflection failure.
     */
    private static String getSwitchStorage() {
        try {
            Method getStringMethod = Build.class.getDeclaredMethod("getString", new Class[]{
                    String.class
            });
            if (getStringMethod != null) {

                getStringMethod.setAccessible(true);
                String property = (String) getStringMethod.invoke(null, new Object[]{"persist.sys.switch_storage"});
                if (property != null) {
                    String[] elements = property.split(",");
                    if (elements.length == 2) {
                        if (!"0".equals(elements[1])) {
                            return elements[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return null;
    }
    /**
     * 返回在字节为单位
     */
    public static long getFirstAvailableSize() {
        // Returns free bytes on the first available storage. Unlike
        // getBiggestStorageAvailableSpace, StatFs errors are not caught here and reach the caller.
        String rootPath = ExternalStorage.getFirstAvailableStorage();
        if (rootPath == null || "".equals(rootPath)) {
            rootPath = (Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        StatFs stat = new StatFs(rootPath);
        long availableBlocks = stat.getAvailableBlocks();
        int blockSize = stat.getBlockSize();

        return availableBlocks * blockSize;
    }

    /**
     * Returns null unless the default external storage is mounted and its directory exists.
     */
    public static String getSystemDefaultStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File storageDirectory = Environment.getExternalStorageDirectory();
            if (storageDirectory.exists()) {
                return storageDirectory.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Returns free bytes, not total capacity, for the given path, and 0 on any failure.
     */
    public static long getStorageSize(String rootPath) {
        long availableSpace = 0;
        try {
            StatFs stat = new StatFs(rootPath);
            long availableBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();
            availableSpace = availableBlocks * blockSize;
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(e);
        }
        return availableSpace;
    }

    /**
     * These helpers use the long-returning StatFs getters from API 18 and the int ones before
     * that, widening the results to long.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getBlockCountLong(StatFs stat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockCount();
        }
        return stat.getBlockCountLong();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getAvailableBlocksLong(StatFs stat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBlocks();
        }
        return stat.getAvailableBlocksLong();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getBlockSizeLong(StatFs stat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSize();
        }
        return stat.getBlockSizeLong();
    }

    /**
     * Prefers the app's external files directory when external storage is mounted and it has at
     * least neededSpace bytes free; otherwise it uses the internal files directory. If internal
     * also falls short and an external directory exists, external is returned anyway. For example,
     * needing 100 MB with 50 MB external and 20 MB internal yields the external directory.
     */
    public static File getFilesDir(Context context, long neededSpace) {
        File filesDir = null;
        File externalFilesDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null && getStorageAvailableSpace(externalFilesDir) >= neededSpace) {
                filesDir = externalFilesDir;
            }
        }
        if (filesDir == null) {
            filesDir = context.getFilesDir();
            if (getStorageAvailableSpace(filesDir) < neededSpace) {
                if (externalFilesDir != null) {
                    filesDir = externalFilesDir;
                }
            }
        }
        return filesDir;
    }

    private static long getStorageAvailableSpace(File file) {
        // A null file maps to -1, the same value used for a failed measurement.
        return file != null ? getStorageAvailableSpace(file.getAbsolutePath()) : -1;
    }

    /**
     * Returns free bytes, or -1 for an empty path or an IllegalArgumentException from StatFs. -1
     * is below any neededSpace of zero or more, so such a directory never counts as large enough.
     * Before API 18 the int getters are widened to long before multiplying.
     */
    private static long getStorageAvailableSpace(String rootPath) {
        if (!TextUtils.isEmpty(rootPath)) {
            try {
                StatFs stat = new StatFs(rootPath);
                long blockSize;
                long availableSpace;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSize();
                    availableSpace = stat.getAvailableBlocks();
                } else {
                    blockSize = stat.getBlockSizeLong();
                    availableSpace = stat.getAvailableBlocksLong();
                }
                return blockSize * availableSpace;
            } catch (IllegalArgumentException ex) {
                LogUtil.e(ex);
            }

        }
        return -1;
    }

    /**
     * A plain string prefix test against the internal files directory. An empty path is false, and
     * a sibling such as .../files2 also starts with the prefix .../files.
     */
    public static boolean isInternalFilesDirPath(Context context, String path) {
        boolean ret = false;
        if (!TextUtils.isEmpty(path)) {
            File internalFielsDir = getInternalFielsDir(context);
            if (internalFielsDir != null) {
                ret = path.startsWith(internalFielsDir.getAbsolutePath());
            }
        }
        return ret;
    }

    private static File getInternalFielsDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * StorageInfo
     */
    public static class StorageInfo {
        /**
         * diskType is set by FstabReader.getStorages and stays UNKNOWN while no volume data is
         * known.
         */
        public static final int DISK_TYPE_UNKNOWN = 0;
        public static final int DISK_TYPE_EMULATED = 1;
        public static final int DISK_TYPE_REMOVABLE = 2;
        public String rootPath;
        /**
         * totalSpace and availableSpace are in KB as filled by the readers, while availableBlocks
         * is the raw free block count.
         */
        public long totalSpace;
        public long availableSpace;
        public int availableBlocks;
        public int diskType = DISK_TYPE_UNKNOWN;


        /**
         * Matches another entry with the same free blocks, free KB and total KB;
         * getStorageInfoList uses this to drop one filesystem listed under two mount points. An
         * entry with zero free blocks never matches.
         */
        public boolean likes(Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof StorageInfo)) {
                return false;
            }

            StorageInfo other = (StorageInfo) o;
            return availableBlocks != 0 && availableSpace == other.availableSpace
                    && availableBlocks == other.availableBlocks && totalSpace == other.totalSpace;
        }

        /**
         * Identity rests on rootPath alone, and two null paths are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof StorageInfo)) {
                return false;
            }

            StorageInfo other = (StorageInfo) o;
            return rootPath == other.rootPath
                    || (rootPath == null ? false : rootPath.equals(other.rootPath));
        }

        @Override
        public int hashCode() {
            // Prefixing "" turns a null rootPath into "null", so hashCode does not throw and stays
            // consistent with equals.
            return ("" + rootPath).hashCode();
        }
    }

    /**
     * Scans once in the constructor; getStorages then reclassifies the same StorageInfo objects on
     * each call and returns the internal list itself.
     */
    public final static class FstabReader {
        private String etcDirectoryPath = "/system/etc/";
        private String fstabFileSubfix = ".fstab";

        List<StorageInfo> storages;

        public FstabReader() {
            init();
        }

        public int size() {
            return storages == null ? 0 : storages.size();
        }

        /**
         * Reloads sStorageRemovabe through reflection on every call. An entry the map flags as
         * removable becomes REMOVABLE, and one flagged as not removable becomes EMULATED. An entry
         * missing from a non-empty map also becomes EMULATED, and all entries are UNKNOWN while
         * the map is empty; for example, with {/storage/sdcard1=true}, /storage/sdcard0 becomes
         * EMULATED.
         */
        public List<StorageInfo> getStorages() {
            loadStorageVolumneList(sStorageRemovabe);
            for (StorageInfo storageInfo : storages) {
                Boolean removable = sStorageRemovabe.get(storageInfo.rootPath);
                if (removable == null) {
                    storageInfo.diskType = (sStorageRemovabe.containsKey(storageInfo.rootPath)
                            || sStorageRemovabe.isEmpty()) ? StorageInfo.DISK_TYPE_UNKNOWN : StorageInfo.DISK_TYPE_EMULATED;
                } else {
                    if (removable) {
                        storageInfo.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
                    } else {
                        storageInfo.diskType = StorageInfo.DISK_TYPE_EMULATED;
                    }
                }
            }
            return storages;
        }

        private void init() {
            storages = getStorageInfoList();
        }

        /**
         * Builds entries from getVolumePaths, skipping empty paths, paths containing "usb", and
         * mount points that are missing, not both readable and writable, or report no blocks.
         * Space is stored in KB, and duplicates by path are dropped. Returns true only when at
         * least one entry was found, which lets getStorageInfoList skip the fstab scan.
         */
        protected boolean findStorageInfoListByVolumePaths(List<StorageInfo> storagesTmp) {
            Context ctx = ContextUtil.getContext();
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (!checkGetVolumePathsMethod(sm)) {
                return false;
            }
            String[] volumePaths = getVolumePathsByInvoke(sm);
            if (volumePaths != null) {
                for (String mountPoint : volumePaths) {
                    if (TextUtils.isEmpty(mountPoint)) {
                        continue;
                    }
                    if (mountPoint.contains("usb")) {
                        continue;
                    }
                    try {
                        File file = new File(mountPoint);
                        if (file != null && file.exists()) {
                            StatFs statFs = new StatFs(mountPoint);
                            if (file.canRead() && file.canWrite()
                                    && statFs.getBlockCount() > 0 && statFs.getBlockSize() > 0) {
                                StorageInfo storageInfo = new StorageInfo();
                                storageInfo.availableBlocks = statFs.getAvailableBlocks();
                                // The 1L factor widens the int block count before multiplying, so
                                // large volumes do not overflow: 2,000,000 blocks of 4096 bytes
                                // make 8,192,000,000 bytes, stored as 8,000,000 KB.
                                storageInfo.availableSpace =
                                        (statFs.getAvailableBlocks() * 1L * statFs.getBlockSize())
                                                / 1024;
                                storageInfo.totalSpace =
                                        (statFs.getBlockCount() * 1L * statFs.getBlockSize())
                                                / 1024;
                                storageInfo.rootPath = mountPoint;
                                if (!storagesTmp.contains(storageInfo)) {
                                    storagesTmp.add(storageInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                return storagesTmp.size() > 0;
            }
            return false;
        }


        /**
         * Volume paths take priority, and the fstab scan runs only when they yield nothing. Scan
         * results are added unless an entry with the same path, or one that likes() matches, is
         * already listed.
         */
        private List<StorageInfo> getStorageInfoList() {
            final List<StorageInfo> storagesTmp = new ArrayList<ExternalStorage.StorageInfo>();
            if (findStorageInfoListByVolumePaths(storagesTmp)) {
                return storagesTmp;
            }

            iterateFileSystem(new OnFsFoundListener() {
                @Override
                public void onFsFound(StorageInfo storageInfo) {
                    boolean existsLikeStorage = isExistsLikeStorage(storagesTmp, storageInfo);
                    if (!storagesTmp.contains(storageInfo) && !existsLikeStorage) {
                        storagesTmp.add(storageInfo);
                    }

                }

                private boolean isExistsLikeStorage(List<StorageInfo> storagesTmp, StorageInfo storageInfo) {
                    boolean ret = false;
                    for (StorageInfo _storageInfo : storagesTmp) {
                        if (_storageInfo.likes(storageInfo)) {
                            ret = true;
                            break;
                        }
                    }
                    return ret;
                }
            });
            return storagesTmp;
        }

        /**
         * Returns the .fstab files directly under /system/etc, or null when that path is missing
         * or is a file.
         */
        private File[] findFstabFiles() {
            File fstabs = new File(etcDirectoryPath);
            if (fstabs != null && fstabs.exists() && !fstabs.isFile()) {
                return fstabs.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename != null && filename.endsWith(fstabFileSubfix);
                    }
                });
            }
            return null;
        }

        /**
         * With no fstab files, the default external directory is the only candidate.
         */
        protected void iterateFileSystem(OnFsFoundListener listener) {
            File[] fstabFiles = findFstabFiles();
            if (fstabFiles == null || fstabFiles.length == 0) {
                browseDefaultStorage(listener);
            } else {
                for (File file : fstabFiles) {
                    browseFstabFile(listener, file);
                }
            }
        }

        /**
         * Unlike the other sources, this adds the default directory without read, write or size
         * checks.
         */
        public void browseDefaultStorage(OnFsFoundListener listener) {
            File file = (Environment.getExternalStorageDirectory());
            if (file != null && file.exists()) {
                String mountPoint = file.getAbsolutePath();
                StatFs statFs = new StatFs(mountPoint);
                StorageInfo storageInfo = new StorageInfo();
                storageInfo.availableBlocks = statFs.getAvailableBlocks();
                storageInfo.availableSpace =
                        (statFs.getAvailableBlocks() * 1L * statFs.getBlockSize()) / 1024;
                storageInfo.totalSpace =
                        (statFs.getBlockCount() * 1L * statFs.getBlockSize()) / 1024;
                storageInfo.rootPath = mountPoint;
                listener.onFsFound(storageInfo);
            }
        }

        /**
         * Only lines beginning with "dev_mount" at the first column are used. Their mount points
         * must be readable and writable and report more than 0 KB in total. An exception stops
         * reading the rest of this file, and both readers are closed in the finally block.
         */
        private void browseFstabFile(OnFsFoundListener listener, File file) {
            if (file.exists()) {
                InputStreamReader isr = null;
                BufferedReader bufr = null;
                try {
                    isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    bufr = new BufferedReader(isr);
                    String line = bufr.readLine();
                    while (line != null) {
                        if (line.startsWith("dev_mount")) {
                            // Fields are separated by runs of whitespace. For "dev_mount sdcard
                            // /mnt/sdcard auto", elements[2] is "/mnt/sdcard".
                            String[] elements = line.split("\\s+");
                            if (elements == null || elements.length < 3) {
                                line = bufr.readLine();
                                continue;
                            }

                            String mountPoint = elements[2];
                            File mountFile = new File(mountPoint);
                            if (mountFile.canRead() && mountFile.canWrite()) {

                                StatFs statFs = new StatFs(mountPoint);
                                StorageInfo storageInfo = new StorageInfo();
                                storageInfo.availableBlocks = statFs.getAvailableBlocks();
                                storageInfo.availableSpace =
                                        (statFs.getAvailableBlocks() * 1L * statFs.getBlockSize())
                                                / 1024;
                                storageInfo.totalSpace =
                                        (statFs.getBlockCount() * 1L * statFs.getBlockSize())
                                                / 1024;
                                storageInfo.rootPath = mountPoint;
                                if (storageInfo.totalSpace > 0) { // total space is greater than zero
                                    listener.onFsFound(storageInfo);
                                }
                            }
                        }
                        line = bufr.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtil.close(isr);
                    IOUtil.close(bufr);
                }
            }
        }

        /**
         * Receives each storage found by the fstab or default-directory scan, in the order found.
         */
        public static interface OnFsFoundListener {
            void onFsFound(StorageInfo storageInfo);
        }
    }
}
