package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SystemPropertiesProxy;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExternalStorage {

    private static final String TAG = "ExternalStorage";

    /**
     * Fixed mount-point candidates that getExternalSDCard compares against the persist.sys.emmc
     * property to choose the card that is not the emmc one.
     */
    private static final String MNT_SDCARD0 = "/mnt/sdcard0";
    private static final String MNT_SDCARD1 = "/mnt/sdcard1";
    private static final String MNT_SDCARD2 = "/mnt/sdcard2";
    private static final String MNT_SDCARD = "/mnt/sdcard";
    private static final String STORAGE_SDCARD0 = "/storage/sdcard0";
    private static final String STORAGE_SDCARD1 = "/storage/sdcard1";
    private static final String STORAGE_SDCARD = "/storage/sdcard";
    /**
     * The trailing slash matters: checkAndReplaceEmulatedPath swaps this prefix for
     * STORAGE_SDCARD, so "/storage/emulated/0" becomes "/storage/sdcard0".
     */
    private static final String STORAGE_EMULATED = "/storage/emulated/";

    /**
     * Folder name appended to a chosen storage root by getStorageRootPath,
     * getBiggestStorageRootPath and getFirstAvailableStorageInfo.
     */
    public static final String ROOT_NAME = "LeCloudDownload";

    /**
     * Set only by checkGetVolumePathsMethod at the moment it records YES; getVolumePathsByInvoke
     * depends on that probe having run first.
     */
    private static Method GETVOLUMEPATHS_METHOD;
    /**
     * Three-state probe result: -1 means not probed yet, otherwise YES or NO, so the reflective
     * lookup runs once and later calls answer from this byte.
     */
    private static byte HAS_GETVOLUMEPATHS_METHOD = -1;

    public static final byte YES = 1;
    public static final byte NO = 0;

    /**
     * Cached Environment.isExternalStorageRemovable, looked up by getExternalSDCard; it stays null
     * when the lookup fails.
     */
    private static Method isExternalStorageRemovable = null;
    /**
     * Set to true in a finally block, so the lookup above is tried once whether or not it
     * succeeds.
     */
    private static boolean initIsExternalStorageRemovable;

    /**
     * Volume path to removable flag, cleared and refilled by loadStorageVolumneList on every
     * getStorages call. A ConcurrentHashMap never throws ConcurrentModificationException, so
     * isExternalStorageDirectory can iterate it while another thread refills it.
     */
    private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<>();

    private ExternalStorage() {
    }
    
    
    /**
     * Returns the removable flag of a cached volume whose path is a prefix of the given path.
     * ConcurrentHashMap iteration order is not defined, so when nested volume paths both match,
     * either flag may win. The map is empty until some FstabReader.getStorages call has filled it,
     * and then only the primary-directory prefix test below decides.
     */
    public static boolean isExternalStorageDirectory(Context context, String path) {
        if(path == null) {
            return false;
        }
        
        try {
            Set<String> storages = sStorageRemovabe.keySet();
            Iterator<String> it = storages.iterator();
            while(it.hasNext()) {
                String s = it.next();
                if(path.startsWith(s)) {
                    // Values are never null because loadStorageVolumneList stores only non-null
                    // flags, and ConcurrentHashMap rejects null values anyway, so unboxing here
                    // cannot fail.
                    return sStorageRemovabe.get(s);
                }
            }
        } catch (Exception e) {
            // Any error while reading the map falls through to the primary-directory prefix test
            // below.
            e.printStackTrace();
        }
        // Prefix test on the primary external path: with primary "/storage/emulated/0", the path
        // "/storage/emulated/0/LeCloudDownload/a" gives true.
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()); 
    }

    /**
     * 获得机内SD的路径 <br>
     * 有的机型没有SD卡甚至是mounted_ro,只读,这个时候记得判断是否可写
     *
     * @return the path of sdcard; null if sdcard is not exist.
     */
    public static String getInnerSDCard() {
        // Whenever the primary external directory path is non-empty it is returned at once; the
        // volume, property and fstab steps that follow run only when that path is empty.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        Context context = ContextUtil.getContext();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        boolean found = false;
        // getOTGType reports where a "usbotg" volume sits in the getVolumePaths array; 0 means
        // none, and this method then skips straight to the fstab scan.
        if (checkGetVolumePathsMethod(storageManager)) {
            LogUtil.d(TAG, "GetVolumePaths");
            String[] volumePaths = getVolumePathsByInvoke(storageManager);
            int otgType = getOTGType(volumePaths);
            switch (otgType) {
                case 1:
                    found = true;
                    break;

                // When the OTG volume is third in the array, the persist.sys.emmc property is
                // returned as the internal card if it is under /storage/sdcard or /mnt/sdcard;
                // otherwise the fuse check below decides.
                case 2:
                    found = true;
                    LogUtil.d(TAG, "OTGType: 2");
                    String emmc = SystemPropertiesProxy.get(context, "persist.sys.emmc");
                    LogUtil.d(TAG, "EMMC: " + emmc);
                    if (emmc != null && (emmc.startsWith(STORAGE_SDCARD) || emmc.startsWith(MNT_SDCARD))) {
                        return emmc;
                    }
                    break;

                default:
                    break;
            }
            // For both OTG layouts, persist.sys.fuse "false" yields null and "true" yields the
            // first volume path. Any other value, including a missing property, continues to the
            // fstab scan.
            if (found) {
                LogUtil.d(TAG, "OTGType: 1");
                String fuse = SystemPropertiesProxy.get(context, "persist.sys.fuse");
                LogUtil.d(TAG, "fuse: " + fuse);
                if ("false".equals(fuse)) {
                    return null;
                }
                if ("true".equals(fuse)) {
                    // volumePaths cannot be null here, because getOTGType returns 0 for a null
                    // array and found would then be false.
                    return volumePaths[0];
                }
            }
        }
        // 如果系统没有提供标准接口来获取usb路径, 需要在这里添加厂商内置usb, ODM等方式提供的usb路径.
        //       * usb路径示例如下:
        //       * <item>/mnt/sdcard/sdcard2/</item>
        //       * <item>/mnt/sdcard/extra_sd</item>
        //       *
        FstabReader reader = new FstabReader();
        // Returns the first fstab storage whose root is exactly one of the two listed paths and
        // exists as a directory. A trailing slash, as in the sample item above, would not match.
        List<StorageInfo> storageInfos = reader.getStorages();
        for (StorageInfo storageInfo : storageInfos) {
            String sdcardPath = storageInfo.rootPath;
            File sdcard = new File(sdcardPath);
            if (sdcard.exists() && sdcard.isDirectory()) {
                if (("/mnt/sdcard/sdcard2".equals(sdcardPath) || "/mnt/sdcard/extra_sd".equals(sdcardPath))) {
                    LogUtil.d(TAG, "ODM");
                    return sdcardPath;
                }
            }
        }

        LogUtil.d(TAG, "getInternalSDDirectory");
        // Last resort: the emulated-type storage from fstab, with an emulated path rewritten to
        // the sdcard form.
        return getInternalSDDirectory();
    }

    /**
     * @return the path of the internal sdcard mount-point
     */
    private static String getInternalSDDirectory() {
        // Rewrites the result, so "/storage/emulated/0" comes back as "/storage/sdcard0".
        return checkAndReplaceEmulatedPath(findSDDirectory(StorageInfo.DISK_TYPE_EMULATED));
    }

    /**
     * @return the first storage of the given disk type, otherwise the first existing storage directory
     */
    @SuppressWarnings("deprecation")
    private static String findSDDirectory(int diskType) {
        // Remembers the first entry that exists as a directory, but returns the first entry whose
        // diskType matches even when that path does not exist on disk.
        String bestStorage = null;
        FstabReader reader = new FstabReader();
        // getStorages refreshes each entry's diskType from the shared removable map before the
        // loop reads it.
        List<StorageInfo> storageInfos = reader.getStorages();
        String rootPath;
        for (StorageInfo storageInfo : storageInfos) {
            rootPath = storageInfo.rootPath;
            File sdcard = new File(rootPath);
            if (bestStorage == null && sdcard.exists() && sdcard.isDirectory()) {
                bestStorage = rootPath;
            }
            if (storageInfo.diskType == diskType) {
                return rootPath;
            }
        }

        if (bestStorage == null) {
            // No entry matched the type and none existed on disk, so the primary external
            // directory is used.
            bestStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return bestStorage;
    }

    /**
     * @return the path of the removable sdcard, otherwise the first existing storage directory
     */
    @Deprecated()
    public static String getExternalSDDirectory() {
        // Same search as the internal variant, with removable disk type; with no removable entry
        // it returns the first existing storage, which may well be the internal one.
        return checkAndReplaceEmulatedPath(findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE));
    }

    private static String checkAndReplaceEmulatedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        String tmpPath = path;
        // find() matches anywhere in the path but needs one or two digits after "emulated/".
        // "/storage/emulated/0" becomes "/storage/sdcard0", while "/storage/emulated/legacy" has
        // no digit and is returned unchanged.
        Pattern p = Pattern.compile("/?storage/emulated/\\d{1,2}");
        Matcher m = p.matcher(path);
        if (m.find()) {
            tmpPath = path.replace(STORAGE_EMULATED, STORAGE_SDCARD);
        }
        return tmpPath;
    }

    /**
     * True when the primary storage is mounted or when FstabReader finds at least one volume;
     * building the reader runs the whole volume scan.
     */
    public static boolean isStorageExist(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        if (new FstabReader().size() > 0) {
            return true;
        }
        return false;
    }

    @Deprecated
    public static String getStorageRootPath() {
        // Example: a first available storage of "/storage/emulated/0" gives
        // "/storage/emulated/0/LeCloudDownload".
        return getFirstAvailableStorage() + File.separator + ROOT_NAME;
    }

    public static String getBiggestStorageRootPath() {
        return getBiggestAvailableStorage() + File.separator + ROOT_NAME;
    }

    /**
     * Picks, among writable entries with more than 10 MB free, the one with the most free KB. The
     * primary external directory is used when the reader finds no volumes, and the first listed
     * entry when none qualifies.
     */
    public static String getBiggestAvailableStorage() {
        String storage;
        List<StorageInfo> sis = new FstabReader().getStorages();
        if (sis == null || sis.size() == 0) {
            if (Environment.getExternalStorageDirectory() == null) {
                storage = null;
            } else {
                storage = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

        } else {
            // isValidStorage creates and deletes a temp file in each candidate root, so this loop
            // writes to every volume it checks. The strict less-than keeps the earlier entry on a
            // tie.
            StorageInfo tmp = null;
            for (StorageInfo si : sis) {
                // availableSpace is in KB, so dividing by 1024 gives MB, and the test needs at
                // least 11 MB. 11264 KB passes and 11263 KB does not. The first entry sis.get(0)
                // is used only when no entry passes these checks.
                if (isValidStorage(si) && ((si.availableSpace / 1024) > 10) && (tmp == null || tmp.availableSpace < si.availableSpace)) {
                    tmp = si;
                }
            }
            // The fallback entry is returned without the write or size checks, so it may be
            // read-only or nearly full.
            storage = tmp == null ? sis.get(0).rootPath : tmp.rootPath;
        }
        return storage;
    }

    /**
     * Returns bytes, not KB: for example 1000 available blocks of 4096 bytes give 4096000. A
     * StatFs failure returns 0.
     */
    public static long getBiggestStorageAvailableSpace() {
        String storage = getBiggestAvailableStorage();
        if (storage == null || "".equals(storage)) {
            storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        long retSpace;
        long blockCount;
        int blockSize;
        try {
            StatFs statFs = new StatFs(storage);
            blockCount = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
            // blockCount is a long, so the int block size is widened and the product cannot
            // overflow int.
            retSpace = blockCount * blockSize;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return retSpace;
    }

    /**
     * Same rules as the biggest-storage choice, but the first qualifying entry in reader order
     * wins instead of the largest one.
     */
    public static String getFirstAvailableStorage() {
        String storage;
        List<StorageInfo> sis = new FstabReader().getStorages();
        if (sis == null || sis.size() == 0) {
            if (Environment.getExternalStorageDirectory() == null) {
                storage = null;
            } else {
                storage = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

        } else {
            for (StorageInfo si : sis) {
                if (isValidStorage(si) && ((si.availableSpace / 1024) > 10)) {
                    storage = si.rootPath;
                    return storage;
                }
            }
            storage = sis.get(0).rootPath;
        }
        return storage;
    }

    /**
     * Returns a new StorageInfo whose rootPath already has ROOT_NAME appended and whose
     * availableSpace is in KB; totalSpace, availableBlocks and diskType keep default zeros. Unlike
     * getFirstAvailableStorage there is no fallback: null when no entry qualifies.
     */
    public static StorageInfo getFirstAvailableStorageInfo() {
        StorageInfo returnInfo = null;
        List<StorageInfo> sis = new FstabReader().getStorages();
        if (sis.size() > 0) {
            for (StorageInfo si : sis) {
                if (isValidStorage(si) && ((si.availableSpace / 1024) > 10)) {
                    returnInfo = new StorageInfo();
                    returnInfo.rootPath = si.rootPath + File.separator + ROOT_NAME;
                    returnInfo.availableSpace = si.availableSpace;
                    break;
                }
            }

        }
        return returnInfo;
    }

    private static boolean isValidStorage(StorageInfo si) {
        return isValidPath(si.rootPath);
    }

    /**
     * On API 14 and above, writability is proved by creating and deleting "touch.txt.tmp" in the
     * directory. A leftover file counts only if it can be deleted. Any exception, such as
     * createNewFile failing on a missing directory, gives false. Below API 14 the path is accepted
     * unchecked.
     */
    public static boolean isValidPath(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                File testFile = new File(path + "/touch.txt.tmp");
                if (testFile.exists()) {
                    return testFile.delete();
                }
                if (testFile.createNewFile()) {
                    return testFile.delete();
                }
                return false;
            } catch (Exception e) {
                LogUtil.d(TAG, " isValidPath e ： " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns available space in KB, or 0 for a null file or a StatFs failure; for example 2560
     * blocks of 4096 bytes give 10240.
     */
    public static long getSystemAvailableSize(File file) {
        long result = 0;
        if (null != file) {
            try {
                StatFs stat = new StatFs(file.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                result = availableBlocks * blockSize / 1024;
            } catch (Exception e) {
                LogUtil.w(TAG, " getSystemAvailableSize e : " + e);
            }
        }
        return result;
    }

    public static boolean hasAvailableSize() {
        String sdcard = ExternalStorage.getFirstAvailableStorage();
        File sdcardPath = new File(sdcard);

        long availableStorage = ExternalStorage.getSystemAvailableSize(sdcardPath);

        // Threshold in KB to match getSystemAvailableSize: 10240 KB passes and 10239 KB fails.
        long minAvailableStorage = 10 * 1024; // 10M
        if (availableStorage < minAvailableStorage) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Calls getUserId on the context's runtime class by reflection; getMethod sees only public
     * methods, and any failure yields user 0.
     */
    private static int getUserId(Context ctx) {
        try {
            Method getUserId = ctx.getClass().getMethod("getUserId");
            getUserId.setAccessible(true);
            return (int) getUserId.invoke(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }


    }

    /**
     * Rebuilds the path-to-removable map from StorageManager volume objects. It clears the map
     * first, so a reflection failure partway leaves it partial or empty. When the switch-storage
     * property names "sdcard", the map holds only the primary directory, marked removable.
     */
    private static void loadStorageVolumneList(Map<String, Boolean> storages) {
        storages.clear();

        String switchedSdcard = getSwitchStorage();
        if("sdcard".equalsIgnoreCase(switchedSdcard)) {
            storages.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
            return;
        }
        Object storageManager = getStorageManager();

        Method getVolumeList = null;
        if(storageManager != null) {
            // getDeclaredMethods lists the runtime class's own methods including non-public ones,
            // which is why setAccessible is called before invoking.
            Method[] methods = storageManager.getClass().getDeclaredMethods();
            int size = methods.length;
            for(int i = 0; i < size ; i++) {
                Method tmpMethod = methods[i];
                String name = tmpMethod.getName();
                int paramCount = tmpMethod.getParameterTypes().length;
                // A two-argument getVolumeList stops the search at once; a no-argument one is kept
                // only until a two-argument one turns up later in the array.
                if("getVolumeList".equals(name) && (paramCount == 0 || paramCount == 2)) {
                    getVolumeList = tmpMethod;
                    if (paramCount == 2) {
                        break;
                    }
                }
            }
        }
        
        // With no getVolumeList the map stays empty, and getStorages then marks every entry
        // DISK_TYPE_UNKNOWN.
        if (getVolumeList == null) {
            return;
        }

        try {
            getVolumeList.setAccessible(true);


            // Hidden getVolumeList(userId, flags) is preferred and called with the app's user id
            // and 0. Otherwise the no-argument form is called.
            Object[] storageVolumneList = getVolumeList.getParameterTypes().length == 0
                    ? (Object[]) getVolumeList.invoke(storageManager)
                    : (Object[]) getVolumeList.invoke(storageManager, getUserId(TheApp.getApp()), 0);

            for (Object sv : storageVolumneList) {
                String path = null;
                Boolean removable = null;

                // Path and removable flag are read from the mPath and mRemovable fields first; the
                // getPath and isRemovable methods are tried only for whichever value is still
                // missing.
                Field[] fields = sv.getClass().getDeclaredFields();

                for (Field f : fields) {
                    String name = f.getName();
                    if ("mPath".equals(name)) {
                        f.setAccessible(true);
                        Object obj = f.get(sv);
                        // A null mPath leaves path unset, so the getPath method below gets a
                        // chance to supply it.
                        if (obj == null) {
                            continue;
                        }
                        if (obj instanceof String) {
                            path = (String) obj;
                        } else if (obj instanceof File) {
                            File p = (File) obj;
                            path = p.getAbsolutePath();
                        } else {
                            LogUtil.d("DEBUG", "Unsupport this type: " + obj.getClass());
                        }

                    }

                    if ("mRemovable".equals(name)) {
                        f.setAccessible(true);
                        removable = (Boolean) f.get(sv);
                    }
                }

                // mPath was absent, null or of an unsupported type; getPath may return a String or
                // a File, and both are reduced to a path string.
                if (path == null) {
                    try {
                        Method getPath = sv.getClass().getMethod("getPath");
                        LogUtil.i("butnet", "getPath: " + getPath);
                        if (getPath != null) {
                            getPath.setAccessible(true);
                            Object obj = getPath.invoke(sv);
                            if (obj != null && obj instanceof String) {
                                path = (String) obj;
                            } else if (obj != null && obj instanceof File) {
                                File p = (File) obj;
                                path = p.getAbsolutePath();
                            } else {
                                String Sobj = obj == null ? "Object is null" : String.valueOf(obj.getClass());

                                LogUtil.i("DEBUG", "Unsupport this type: " + Sobj);
                            }
                            LogUtil.i("butnet", "path: " + path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A volume without an mRemovable field relies on isRemovable; a lookup or invoke
                // failure leaves the flag null and the volume is dropped below.
                if (removable == null) {
                    try {
                        Method isRemovable = sv.getClass().getMethod("isRemovable");
                        LogUtil.i("butnet", "isRemovable: " + isRemovable);
                        if (isRemovable != null) {
                            isRemovable.setAccessible(true);
                            removable = (Boolean) isRemovable.invoke(sv);
                        }
                        LogUtil.i("butnet", "mRemovable: " + removable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A volume is stored only with both a path and a flag, and any path containing
                // "usb" is left out, so "/storage/usbotg" never enters the map.
                if (path != null) {
                    if(removable != null && !path.contains("usb")) {
                        storages.put(path, removable);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up a public getVolumePaths on the manager's runtime class once; the YES/NO result and
     * the method are cached in static fields for later calls.
     */
    private static boolean checkGetVolumePathsMethod(StorageManager sm) {
        if (HAS_GETVOLUMEPATHS_METHOD == YES) {
            return true;
        } else if (HAS_GETVOLUMEPATHS_METHOD == NO) {
            return false;
        }
        try {
            Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
            if (Modifier.isPublic(getVolumePaths.getModifiers())) {
                GETVOLUMEPATHS_METHOD = getVolumePaths;
                getVolumePaths.setAccessible(true);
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
     * Must run after checkGetVolumePathsMethod has returned true, since it invokes the cached
     * method; any invocation failure returns null.
     */
    private static String[] getVolumePathsByInvoke(StorageManager sm) {
        try {
            String[] volumePaths = (String[]) GETVOLUMEPATHS_METHOD.invoke(sm);
            return volumePaths;
        } catch (Exception e) {
            LogUtil.d(TAG, "getVolumePathsByInvoke exception:", e);
        }
        return null;
    }

    /**
     * @return 0 if no usbotg volume is found; 1 if the second volume is usbotg;
     * 2 if the third volume is usbotg but the second is not
     */
    private static int getOTGType(String[] volumePaths) {
        if (volumePaths != null) {
            // Examples: ["/storage/sdcard0", "/storage/usbotg"] gives 1, ["/storage/sdcard0",
            // "/storage/sdcard1", "/storage/usbotg"] gives 2, and a "usbotg" at both the second
            // and third index gives 1.
            if (volumePaths.length > 2 && volumePaths[2].contains("usbotg")) {
                if (volumePaths[1].contains("usbotg")) {
                    return 1;
                }
                return 2;
            } else if (volumePaths.length > 1 && volumePaths[1].contains("usbotg")) {
                return 1;
            }
        }
        return 0;
    }


    /**
     * Hidden Environment methods cached by initGetExternalStorageStateExtraSd; a null flag means
     * the probe has not run yet.
     */
    private static Method getRealSDCardState = null;
    private static Method getRealSDCardDirectory = null;
    private static Boolean isCanGetRealSDCardState = null;

    /**
     * Probes once and caches the result. Finding getRealSDCardState sets the flag true, but a
     * later failure to find getRealSDCardDirectory is caught and turns it false, though the state
     * method stays cached.
     */
    private static boolean initGetExternalStorageStateExtraSd() {
        if (isCanGetRealSDCardState == null) {
            try {
                Method getRealSDCardStateMethod = Environment.class.getDeclaredMethod("getRealSDCardState");
                if (getRealSDCardStateMethod != null) {
                    getRealSDCardStateMethod.setAccessible(true);
                    getRealSDCardState = getRealSDCardStateMethod;
                    isCanGetRealSDCardState = true;
                    LogUtil.d(TAG, "init getRealSDCardState yes");
                } else {
                    LogUtil.d(TAG, "init getRealSDCardState no");
                }
                Method getRealSDCardDirectoryMethod = Environment.class.getDeclaredMethod("getRealSDCardDirectory");
                if (getRealSDCardDirectoryMethod != null) {
                    getRealSDCardDirectoryMethod.setAccessible(true);
                    getRealSDCardDirectory = getRealSDCardDirectoryMethod;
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

    private static boolean isMountedByGetRealSDCardState() {
        try {
            // Invoked with a null receiver as a static method; the state is compared with
            // MEDIA_MOUNTED ignoring case, and any failure counts as not mounted.
            String state = (String) getRealSDCardState.invoke(null);
            return Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
        } catch (Exception e) {
            LogUtil.d(TAG, "isMountedByGetExternalStorageStateExtraSd", e);
            return false;
        }
    }

    private static String getExternalSDCardByGetRealSDCardDirectory() {
        try {
            // Returns the directory's absolute path only when the returned File exists; otherwise
            // null.
            File file = (File) getRealSDCardDirectory.invoke(null);
            if (null != file && file.exists()) {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getExternalSDCardByGetRealSDCardDirectory", e);
        }

        return null;
    }

    /**
     * 仅针对外置SD卡, 获取内置OTG SD卡请使用getInnerSDCard()<br>
     */
    public static String getExternalSDCard() {
        // Tries sources in order: the hidden real-sdcard API, getVolumePaths with the OTG layout,
        // emmc and fuse properties, the removable primary storage, a mount-point check, the ODM
        // fstab paths, and finally the first existing removable fstab entry.
        Context context = ContextUtil.getContext();
        Boolean bIsGetExternalStorageStateExtraSd = initGetExternalStorageStateExtraSd();
        // When the hidden API is available, an unmounted card returns null. A mounted card returns
        // the directory method's result, which may itself be null; without that method the search
        // goes on.
        if (bIsGetExternalStorageStateExtraSd) {
            boolean isMounted = isMountedByGetRealSDCardState();
            if (!isMounted) {
                return null;
            }
            if (null != getRealSDCardDirectory) {
                return getExternalSDCardByGetRealSDCardDirectory();
            }
        }
        String sdcard = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        boolean found = false;
        if (checkGetVolumePathsMethod(storageManager)) {
            LogUtil.d(TAG, "GetVolumePaths");
            String[] volumePaths = getVolumePathsByInvoke(storageManager);
            int otgType = getOTGType(volumePaths);
            switch (otgType) {
                case 1:
                    found = true;
                    break;

                // The emmc property names the internal card, so the other one is picked.
                // "/storage/sdcard1" or "/mnt/sdcard2" gives sdcard0, using "/mnt/sdcard0" for a
                // /mnt emmc when it exists. "/mnt/sdcard" gives "/mnt/sdcard1" when it exists,
                // else "/storage/sdcard1".
                case 2:
                    found = true;
                    LogUtil.d(TAG, "OTGType: 2");
                    String emmc = SystemPropertiesProxy.get(context, "persist.sys.emmc");
                    LogUtil.d(TAG, "EMMC: " + emmc);
                    if ((STORAGE_SDCARD1.equals(emmc) || MNT_SDCARD2.equals(emmc))) {
                        sdcard = STORAGE_SDCARD0;
                        // emmc is non-null here because it just equalled one of the constants.
                        if (emmc.startsWith("/mnt/")) {
                            File file = new File(MNT_SDCARD0);
                            if (file.exists()) {
                                sdcard = MNT_SDCARD0;
                            }
                        }
                    } else if ((STORAGE_SDCARD0.equals(emmc) || MNT_SDCARD.equals(emmc))) {
                        if (emmc.startsWith("/mnt/")) {
                            sdcard = MNT_SDCARD1;
                            File file = new File(sdcard);
                            if (!file.exists()) {
                                sdcard = STORAGE_SDCARD1;
                            }
                        } else {
                            sdcard = STORAGE_SDCARD1;
                        }
                    }
                    break;

                default:
                    break;
            }
            // The fuse rule is the reverse of getInnerSDCard: "false" replaces any choice with the
            // first volume path and "true" returns null. Other values keep the emmc-based choice,
            // which is null for OTG type 1.
            if (found) {
                LogUtil.d(TAG, "OTGType: 1");
                String fuse = SystemPropertiesProxy.get(context, "persist.sys.fuse");
                LogUtil.d(TAG, "fuse: " + fuse);
                if ("false".equals(fuse)) {
                    sdcard = volumePaths[0];
                } else if ("true".equals(fuse)) {
                    return null;
                }
            }
            // With no OTG volume, the primary external directory is returned only when Environment
            // reports it removable and it appears exactly in the volume path list.
            if (!found && null != volumePaths && volumePaths.length > 0) {
                String primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (Build.VERSION.SDK_INT >= 9) {
                    if (!initIsExternalStorageRemovable) {
                        try {
                            Method m = Environment.class.getMethod("isExternalStorageRemovable");
                            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
                                isExternalStorageRemovable = m;
                            }
                        } catch (Exception e) {
                            // not available on this platform
                        } finally {
                            // The finally block marks the lookup done even on failure, so it is
                            // never retried.
                            initIsExternalStorageRemovable = true;
                        }
                    }

                    if (isExternalStorageRemovable != null) {
                        try {
                            boolean isRemovable = (Boolean) isExternalStorageRemovable.invoke(null);
                            if (isRemovable) {
                                int count = volumePaths.length;
                                for (int i = 0; i < count; i++) {
                                    String path = volumePaths[i];

                                    if (primaryStorage.equals(path)) {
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
        }
        // Any candidate so far must pass the mount-point check; a null or failing candidate is
        // cleared and the search moves on to the fstab sources.
        boolean isPath = isValidMountPoint(sdcard);
        if (isPath) {
            found = true;
        } else {
            sdcard = null;
            found = false;
        }
        if (found) { // already got
            // found is true only after isValidMountPoint accepted a non-empty existing directory,
            // so this returns the candidate itself.
            return sdcard == null || new File(sdcard).exists() ? sdcard : null;
        }
        // 如果系统没有提供标准接口来获取usb路径, 需要在这里添加厂商内置usb, ODM等方式提供的usb路径.
        //       * usb路径示例如下:
        //       * <item>/mnt/sdcard/sdcard2/</item>
        //       * <item>/mnt/sdcard/extra_sd</item>
        //       *
        FstabReader reader = new FstabReader();
        List<StorageInfo> storageInfos = reader.getStorages();
        for (StorageInfo storageInfo : storageInfos) {
            String sdcardPath = storageInfo.rootPath;
            File sdcardFile = new File(sdcardPath);
            if (sdcardFile.exists() && sdcardFile.isDirectory()) {
                if (("/mnt/sdcard/sdcard2".equals(sdcardPath) || "/mnt/sdcard/extra_sd".equals(sdcardPath))) {
                    LogUtil.d(TAG, "ODM");
                    // Unlike getInnerSDCard, which returns the matched subpath, this returns the
                    // parent "/mnt/sdcard" when either ODM subfolder exists.
                    return "/mnt/sdcard";
                }
            }
        }

        // 最后才使用的路径
        LogUtil.d(TAG, "getExternalSDNullDirectory");
        // Returns the first existing removable fstab entry, or null when there is none.
        sdcard = getExternalSDNullDirectory(context);
        return sdcard;
    }

    /**
     * Unlike findSDDirectory, the matching entry must exist as a directory, and no other storage
     * is used as a fallback, so the result may be null.
     */
    private static String findSDNullDirectory(int diskType) {
        FstabReader reader = new FstabReader();
        List<StorageInfo> storageInfos = reader.getStorages();
        String rootPath;
        for (StorageInfo storageInfo : storageInfos) {
            rootPath = storageInfo.rootPath;
            if (rootPath == null) {
                continue;
            }
            File sdcard = new File(rootPath);
            if (sdcard.exists() && sdcard.isDirectory() && storageInfo.diskType == diskType) {
                return rootPath;
            }
        }
        return null;
    }

    private static String getExternalSDNullDirectory(Context context) {
        String volume = findSDNullDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
        return volume;
    }

    @SuppressWarnings("deprecation")
    private static boolean isValidMountPoint(String mountPoint) {
        if (TextUtils.isEmpty(mountPoint)) {
            return false;
        }
        try {
            File mountPointFile = new File(mountPoint);
            String rootPath = mountPoint;
            if (mountPointFile.exists() && mountPointFile.isDirectory() && mountPointFile.canRead()
                    && mountPointFile.canWrite()) {
                StatFs statFs = new StatFs(rootPath);
                long blockCount = statFs.getBlockCount();
                long blockSize = statFs.getBlockSize();
                long availableSpace = blockCount * blockSize / 1024;
                if (availableSpace > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a fresh StorageManager through reflection, with a ContentResolver and the main looper
     * on KitKat and above or with the main looper alone before that. Any failure, such as a
     * missing or inaccessible constructor, falls back to the system service.
     */
    private static Object getStorageManager() {
        Class<?> smClazz;
        try {
            smClazz = Class.forName("android.os.storage.StorageManager");
            Constructor<?> smConstructor = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                smConstructor = smClazz.getConstructor(ContentResolver.class, Looper.class);
                return smConstructor.newInstance(ContextUtil.getContext().getContentResolver(), Looper.getMainLooper());
            } else {
                smConstructor = smClazz.getConstructor(Looper.class);
                return smConstructor.newInstance(Looper.getMainLooper());
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getStorageManager reflection issue:" + e.getClass().getName());
            return ContextUtil.getContext().getSystemService(Context.STORAGE_SERVICE);
        }
    }

    /**
     * Reads the build property persist.sys.switch_storage ("name,flag") and returns the
     * storage name when the flag is not "0"; otherwise null.
     */
    private static String getSwitchStorage() {
        String output = null;
        try {
            String key = "persist.sys.switch_storage";
            String tmpBuildProperty = null;
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            if (getString != null) {
                getString.setAccessible(true);
                tmpBuildProperty = (String) getString.invoke(null, key);
                if (tmpBuildProperty != null) {
                    // Examples: "sdcard,1" gives "sdcard", "sdcard,0" gives null, and "sdcard"
                    // with no comma splits into one element and gives null.
                    String[] strings = tmpBuildProperty.split(",");
                    if (strings.length == 2) {
                        if (!"0".equals(strings[1])) {
                            output = strings[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, " getSwitchStorage e : " + e);
            output = null;
        }
        return output;
    }

    /**
     * Returns bytes for the first available storage. Unlike getBiggestStorageAvailableSpace, a
     * StatFs exception is not caught here and reaches the caller.
     */
    public static long getFirstAvailableSize() {
        String storage = getFirstAvailableStorage();
        if (storage == null || "".equals(storage)) {
            storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        long retSpace;
        long blockCount;
        int blockSize;

        StatFs statFs = new StatFs(storage);
        blockCount = statFs.getAvailableBlocks();
        blockSize = statFs.getBlockSize();
        retSpace = blockCount * blockSize;
        return retSpace;
    }

    /**
     * Returns the primary external path only when it is mounted and exists; otherwise null.
     */
    public static String getSystemDefaultStorage() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = Environment.getExternalStorageDirectory();
            if (external.exists()) {
                return external.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Returns available bytes, not total size, or 0 when StatFs fails; for example 500 free blocks
     * of 4096 bytes give 2048000.
     */
    @SuppressWarnings("deprecation")
    public static long getStorageSize(String path) {
        long blockCount;
        int blockSize;
        try {
            StatFs statFs = new StatFs(path);
            blockCount = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, " getStorageSize e : " + e);
            return 0;
        }
        return blockCount * blockSize;
    }

    @SuppressWarnings("deprecation")
    private static long getBlockCountLong(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockCountLong();
        }
        return statFs.getBlockCount();
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableBlocksLong(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBlocksLong();
        }
        return statFs.getAvailableBlocks();
    }

    @SuppressWarnings("deprecation")
    private static long getBlockSizeLong(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockSizeLong();
        }
        return statFs.getBlockSize();
    }

    /**
     * Prefers the external files dir, then the internal files dir, when it has at least
     * {@code minSpace} bytes available; otherwise falls back to whichever exists.
     */
    public static File getFilesDir(Context context, long minSpace) {
        File externalDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            externalDir = context.getExternalFilesDir(null);
            // getStorageAvailableSpace returns -1 on failure, which fails any non-negative
            // minSpace.
            if (externalDir != null && getStorageAvailableSpace(externalDir) >= minSpace) {
                return externalDir;
            }
        }
        File filesDir = context.getFilesDir();
        if (getStorageAvailableSpace(filesDir) >= minSpace) {
            return filesDir;
        }
        // When neither directory has minSpace, the external one is preferred if it was obtained.
        // For example, with minSpace 100 MB, an external dir with 50 MB and an internal dir with
        // 20 MB, the external dir is returned.
        return externalDir == null ? filesDir : externalDir;
    }

    /**
     * -1 marks a null file so callers can tell it apart from a real free-space value.
     */
    private static long getStorageAvailableSpace(File file) {
        if (file != null) {
            return getStorageAvailableSpace(file.getAbsolutePath());
        }
        return -1;
    }

    @SuppressWarnings("deprecation")
    private static long getStorageAvailableSpace(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                StatFs statFs = new StatFs(path);
                long blockSize;
                long availableBlocks;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = statFs.getBlockSize();
                    availableBlocks = statFs.getAvailableBlocks();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    availableBlocks = statFs.getAvailableBlocksLong();
                }
                return blockSize * availableBlocks;
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, " getStorageAvailableSpace e : " + e);
            }
        }
        return -1;
    }

    /**
     * Plain prefix test against the app's internal files directory; for example
     * "/data/data/app/files/a.txt" matches a files dir of "/data/data/app/files".
     */
    public static boolean isInternalFilesDirPath(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            File internalFielsDir = getInternalFielsDir(context);
            if (internalFielsDir != null) {
                return path.startsWith(internalFielsDir.getAbsolutePath());
            }
        }
        return false;
    }

    private static File getInternalFielsDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * availableSpace and totalSpace are in KB and availableBlocks is the raw StatFs count;
     * diskType is reassigned by FstabReader.getStorages on every call.
     */
    public static class StorageInfo {
        public static final int DISK_TYPE_UNKNOWN = 0;
        public static final int DISK_TYPE_EMULATED = 1;
        public static final int DISK_TYPE_REMOVABLE = 2;
        public String rootPath;
        public long availableSpace;

        public long totalSpace;

        /**
         * @see StatFs#getAvailableBlocks()
         * @see StatFs#getAvailableBlocksLong()
         */
        public int availableBlocks;

        /**
         * @see #DISK_TYPE_EMULATED
         * @see #DISK_TYPE_REMOVABLE
         */
        public int diskType;


        /**
         * check whether the StorageInfo is similar
         */
        public boolean likes(Object o) {
            // Compares space figures and ignores rootPath; the fstab scan uses it to drop one
            // filesystem listed under several mount paths. A zero availableBlocks on this object
            // always gives false, so the test is not symmetric.
            if (o == null)
                return false;

            if (!(o instanceof StorageInfo))
                return false;

            StorageInfo comparedInfo = (StorageInfo) o;
            if (availableBlocks == 0) {// maybe failed to get information from this fs. skipped it.
                return false;
            }

            if (availableSpace == comparedInfo.availableSpace
                    && availableBlocks == comparedInfo.availableBlocks
                    && totalSpace == comparedInfo.totalSpace) {
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;

            if (!(o instanceof StorageInfo))
                return false;

            StorageInfo comparedInfo = (StorageInfo) o;
            // Identity by rootPath alone, with two null paths counting as equal; the storage lists
            // rely on this in their contains checks to drop duplicates.
            if (rootPath == comparedInfo.rootPath
                    || (rootPath != null && rootPath
                    .equals(comparedInfo.rootPath))) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Concatenating with "" turns a null path into "null", keeping hashCode consistent
            // with equals for null paths.
            String hashStr = "" + rootPath;
            return hashStr.hashCode();
        }
    }

    /**
     * Reader for <b>fstab.</b> files.
     */
    public static final class FstabReader {
        List<StorageInfo> storages;
        /**
         * Fstab files are looked up as direct children of this directory whose names end with the
         * suffix.
         */
        private String etcDirectoryPath = "/system/etc/";
        private String fstabFileSubfix = ".fstab";

        public FstabReader() {
            init();
        }

        public int size() {
            return storages == null ? 0 : storages.size();
        }

        public List<StorageInfo> getStorages() {
            // Refills the shared class-level map, so every reader and isExternalStorageDirectory
            // see the latest volume flags.
            loadStorageVolumneList(sStorageRemovabe);
            for(StorageInfo si : storages) {
                Boolean isRemovable = sStorageRemovabe.get(si.rootPath);
                if(isRemovable == null){
                    // A null lookup means the path is not a key, since the map holds no null
                    // values. An empty map gives DISK_TYPE_UNKNOWN; otherwise an unlisted path
                    // counts as emulated, so with {"/storage/sdcard1": true} the entry
                    // "/storage/emulated/0" becomes emulated. Paths are compared exactly.
                    si.diskType = (sStorageRemovabe.containsKey(si.rootPath) || sStorageRemovabe.isEmpty()) ? StorageInfo.DISK_TYPE_UNKNOWN: StorageInfo.DISK_TYPE_EMULATED;
                } else if(isRemovable) {
                    si.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
                } else {
                    si.diskType = StorageInfo.DISK_TYPE_EMULATED;
                }
            }
            return storages;
        }

        public interface OnFsFoundListener {
            void onFsFound(StorageInfo fs);
        }

        private void init() {
            storages = getStorageInfoList();
        }

        /**
         * Keeps getVolumePaths entries without "usb" that exist, are readable and writable, and
         * report positive block count and size. Returns true only when the list ends up non-empty,
         * which also decides whether the fstab scan is skipped.
         */
        protected boolean findStorageInfoListByVolumePaths(final List<StorageInfo> storageList) {
            StorageManager storageManager = (StorageManager) ContextUtil.getContext().getSystemService(Context.STORAGE_SERVICE);
            boolean checkVolummePaths = checkGetVolumePathsMethod(storageManager);
            if (!checkVolummePaths) {
                return false;
            }
            String[] volumePaths = getVolumePathsByInvoke(storageManager);
            if(volumePaths != null) {
                int size = volumePaths.length;
                for(int i = 0; i < size; i++) {
                    String path = volumePaths[i];
                    if (!TextUtils.isEmpty(path) && !path.contains("usb")) {
                        try {
                            File file = new File(path);
                            boolean exists = file.exists();
                            if (exists) {
                                StatFs statFs = new StatFs(path);
                                boolean canRead = file.canRead();
                                boolean canWrite = file.canWrite();
                                //To filter useless entry.
                                if (canRead && canWrite && statFs.getBlockCount() > 0) {
                                    if (statFs.getBlockSize() > 0) {
                                        StorageInfo newFS = new StorageInfo();
                                        newFS.availableBlocks = statFs.getAvailableBlocks();
                                        // The 1l factor makes the multiplication long before it
                                        // can overflow: 1000000 blocks of 4096 bytes is
                                        // 4096000000, above the int maximum, and yields 4000000
                                        // KB.
                                        newFS.availableSpace = statFs.getAvailableBlocks() * 1l * statFs.getBlockSize() / 1024;
                                        newFS.totalSpace = statFs.getBlockCount() * 1l * statFs.getBlockSize() / 1024;
                                        newFS.rootPath = path;
                                        // contains relies on StorageInfo.equals, so a second entry
                                        // with the same rootPath is dropped.
                                        if (!storageList.contains(newFS)) {
                                            storageList.add(newFS);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, " findStorageInfoListByVolumePaths e : " + e);
                        }
                    }
                }
                return storageList.size() > 0 ? true : false;
            }
            return false;
        }
        
        private List<StorageInfo> getStorageInfoList() {
            final List<StorageInfo> storageList = new ArrayList<ExternalStorage.StorageInfo>();
            // Fstab parsing runs only when the volume-path query produced no entries.
            boolean result = findStorageInfoListByVolumePaths(storageList);
            if(result) {
                return storageList;
            }

            //get storage info from fstab files
            iterateFileSystem(new OnFsFoundListener() {
                @Override
                public void onFsFound(StorageInfo fs) {
                    // An entry is skipped when its path is already listed or when another entry
                    // has the same space figures.
                    boolean isExists = isExistsLikeStorage(storageList, fs);
                    if (!storageList.contains(fs) && !isExists) {
                        storageList.add(fs);
                    }
                }

                private boolean isExistsLikeStorage(List<StorageInfo> storageList, StorageInfo fs) {
                    for (StorageInfo info : storageList) {
                        if(info.likes(fs)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            return storageList;
        }
        
        private File[] findFstabFiles() {
            File etcDirectoty = new File(this.etcDirectoryPath);
            // Null when the directory is missing or is a plain file; listFiles itself may also
            // return null on an I/O error.
            if (!etcDirectoty.exists() || etcDirectoty.isFile()) {
                return null;
            }

            File[] files = etcDirectoty.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return (name != null && name.endsWith(fstabFileSubfix));
                }
            });

            return files;
        }
        
        protected void iterateFileSystem(final OnFsFoundListener onFsFoundListener) {
            final File[] fstabFiles = findFstabFiles();
            // With no fstab files, the primary external directory is reported as the only storage.
            if(fstabFiles == null || fstabFiles.length == 0) {
                browseDefaultStorage(onFsFoundListener);
                return;
            }
            for(File   fstabFile  :  fstabFiles) {
                browseFstabFile(onFsFoundListener, fstabFile);
            }
        }

        @SuppressWarnings("deprecation")
        public void browseDefaultStorage(final OnFsFoundListener onFsFoundListener) {
            File external  = Environment.getExternalStorageDirectory();
            if (external != null && external.exists()) {
                String path = external.getAbsolutePath();
                StatFs statFs = new StatFs(path);
                StorageInfo newFS = new StorageInfo();
                newFS.availableBlocks = statFs.getAvailableBlocks();
                newFS.availableSpace = statFs.getAvailableBlocks() * 1l * statFs.getBlockSize() / 1024;
                newFS.totalSpace = statFs.getBlockCount() * 1l * statFs.getBlockSize() / 1024;
                newFS.rootPath = path;
                onFsFoundListener.onFsFound(newFS);;
            }
        }

        @SuppressWarnings({"resource", "deprecation"})
        private void browseFstabFile(final OnFsFoundListener onFsFoundListener, final File fstabFile) {
            if (fstabFile.exists()) {
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    isr = new InputStreamReader(new FileInputStream(fstabFile), "UTF-8");
                    br = new BufferedReader(isr);
                    String line = br.readLine();
                    while (line != null) {
                        if (line.startsWith("dev_mount")) {
                            // Expected form is "dev_mount <label> <mount_point> ...", and the
                            // third field is the path. For example, "dev_mount sdcard /mnt/sdcard
                            // auto" gives /mnt/sdcard. Splitting on runs of whitespace keeps
                            // the field index stable.
                            String[] elements = line.split("\\s+");
                            if (elements == null || elements.length < 3) {
                                line = br.readLine();
                                continue;
                            }
                            String path = elements[2];
                            File file = new File(path);
                            boolean canRead = file.canRead();
                            boolean canWrite = file.canWrite();
                            if (canRead && canWrite) {
                                StatFs statFs = new StatFs(path);
                                StorageInfo newFS = new StorageInfo();
                                newFS.availableBlocks = statFs.getAvailableBlocks();
                                newFS.availableSpace = statFs.getAvailableBlocks() * 1l * statFs.getBlockSize() / 1024;
                                newFS.totalSpace = statFs.getBlockCount() * 1l * statFs.getBlockSize() / 1024;
                                newFS.rootPath = path;
                                // totalSpace is in KB, so a volume smaller than 1 KB rounds to 0
                                // and is skipped.
                                if(newFS.totalSpace > 0) {
                                    onFsFoundListener.onFsFound(newFS);
                                }
                            }
                        }
                        line = br.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both readers are closed in the finally block, so the file is released
                    // whether parsing finishes or fails.
                    IOUtil.close(isr);
                    IOUtil.close(br);
                }
            }
        }
    }

}
