/*
 * Reports free and total byte counts for the app's private files directory, the primary external
 * storage and any extra mounted volumes, all by StatFs block arithmetic. Internal queries read a
 * cached directory path that init or setInternalStorageDirectory must fill first; until then they
 * report -1 free and 0 total. Extra volumes are found once, from FstabReader entries and from
 * sdcard-named folders under /mnt. The resulting list and a three-valued detection state are kept
 * in static fields that later calls reuse. A negative free value usually means the size could not
 * be read, and the space checks treat that as enough room.
 */
package com.lenovo.base.lib.device.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ShellEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class StorageEx {
    private static final String TAG = "StorageUtil";
    /**
     * 5 MiB is 5 × 1024 × 1024 = 5,242,880 bytes; _10M doubles it to 10,485,760 and is the default
     * threshold of checkSpace.
     */
    static final long _5M = 5 * 1024 * 1024;
    static final long _10M = _5M * 2;

    /**
     * Plain holder of two byte counts; the two-argument constructor takes free space first, then
     * total.
     */
    public static class SpaceResult {
        public long freeSpace = 0;
        public long totalSpace = 0;

        public SpaceResult() {
        }

        public SpaceResult(long mFreeSpace, long mTotalSpace) {
            this.freeSpace = mFreeSpace;
            this.totalSpace = mTotalSpace;
        }
    }

    /**
     * Null until setInternalStorageDirectory runs; every internal-space query reads it and falls
     * back to -1 free or 0 total while it is null.
     */
    private static String internalStorageDirectory;
    private static String internalStorageOldDownloadDirectory;

    private static List<String> otherExternalStorageList;
    /**
     * Detection state starts at -1 (unknown). It becomes 1 when detection found at least one
     * volume and 0 when it found none, and only the unknown state lets
     * fetchOtherExternalStorageList scan.
     */
    private static int otherExternalStorageState = -1;

    private static int kOtherExternalStorageStateUnknow = -1;
    private static int kOtherExternalStorageStateIdle = 1;
    private static int kOtherExternalStorageStateUnable = 0;

    /**
     * Directory scanned for sdcard-named mount folders; it must end with a slash because child
     * names are appended to it directly.
     */
    private static String mnt_path = "/mnt/";

    public static void init() {
        StorageEx.setInternalStorageDirectory();
    }

    /**
     * 获得SD卡2剩余容量，即MobileDisk剩余容量 默认不存在会返回-1
     */
    public static long getSdcard2StorageAvailableSpace() {
        // Requires the primary external storage to be mounted, even though the path measured
        // afterwards comes from SECONDARY_STORAGE or a fixed fallback.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }
        String sdcard2StorageDirectory = getSdcard2StorageDirectory();
        // The fallback path may not exist, so existence is checked before StatFs is asked about
        // it.
        if (!checkStorageValid(sdcard2StorageDirectory)) {
            return -1L;
        }
        return getStorageAvailableSpace(sdcard2StorageDirectory);
    }

    /**
     * Returns available free storage space in bytes 返回本地存储空间
     * 
     * @return available bytes
     */
    public static long getInternalStorageAvailableSpace() {
        String storageDirectory = getInternalStorageDirectory();
        if (!checkStorageValid(storageDirectory)) {
            return -1L;
        }
        return getStorageAvailableSpace(storageDirectory);
    }

    public static long getInternalStorageTotalSpace() {
        String storageDirectory = getInternalStorageDirectory();
        if (!checkStorageValid(storageDirectory)) {
            return 0;
        }
        // getStorageTotalSpace lets StatFs errors through, so they are caught here and turned into
        // 0.
        try {
            return getStorageTotalSpace(storageDirectory);
        } catch (Exception e) {
            // Do nothing
        }
        return 0;
    }

    /**
     * False for a null or empty path or one that does not exist on disk.
     */
    private static boolean checkStorageValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * A secondary volume must report 50 MiB (52,428,800 bytes) of free space to be chosen.
     */
    private static final long MIN_SDCARD2_SIZE = 50L * 1024 * 1024;

    /**
     * @return SDCard2路径
     */
    public static String getSdcard2StorageDirectory() {
        Map<String, String> env = System.getenv();
        if (env.containsKey("SECONDARY_STORAGE")) {
            // The variable is a colon-separated list; for "/storage/usbdrive:/storage/sdcard1" the
            // first entry is skipped by name and the second is returned if it has at least 50 MiB
            // free.
            String[] sdcards = env.get("SECONDARY_STORAGE").split(":");
            for (String sdcard : sdcards) {
                if (TextUtils.isEmpty(sdcard)) {
                    continue;
                }
                if (sdcard.toLowerCase().contains("usbdrive")) {
                    continue;
                }
                // A failed StatFs yields -1, so an unreadable entry is skipped here as well.
                if (getStorageAvailableSpace(sdcard) < MIN_SDCARD2_SIZE) {
                    continue;
                }
                return sdcard;
            }
        }
        // Returned when the variable is absent or no entry qualifies, without checking that this
        // path exists.
        return "/mnt/sdcard2";
    }

    /**
     * Multiplies block size by block count in longs, e.g. 4096 × 262,144 = 1,073,741,824 bytes;
     * StatFs errors on a bad path reach the caller uncaught.
     */
    public static long getStorageTotalSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long blocks = stat.getBlockCount();
        return blockSize * blocks;
    }

    /**
     * A null path gives 0 but a StatFs failure gives -1, so callers that only test for negative
     * values catch just the second case.
     */
    public static long getStorageAvailableSpace(String path) {
        if (path == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return blockSize * availableBlocks;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * @return available free space of external storage device in bytes, or -1
     * if the device is unavailable
     */
    public static long getExtStorageAvailableSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }

        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage == null || !externalStorage.exists()) {
            return -1L;
        }

        try {
            String path = externalStorage.getCanonicalPath();
            // A canonical path under /data means external storage sits on the internal data
            // partition, and that case is reported as unavailable (-1).
            if (path.toLowerCase().startsWith("/data")) {
                return -1L;
            }
            return getStorageAvailableSpace(path);

        } catch (Exception e) {
            return -1L;
        }

    }

    public static boolean isExternalStorageAvailable() {
        // Zero free bytes counts as unavailable, and so does any -1 result.
        return getExtStorageAvailableSpace() > 0;
    }

    /**
     * nth is a zero-based index into the detected volume list; an out-of-range index, or a
     * finished detection that found nothing, gives -1.
     */
    public static long getOtherExternalStorageAvailableSpace(int nth) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }
        if (otherExternalStorageState == kOtherExternalStorageStateUnable) {
            return -1L;
        }
        if (otherExternalStorageList == null) {
            otherExternalStorageList = fetchOtherExternalStorageList();
        }
        if (otherExternalStorageList == null) {
            return -1L;
        }
        if (nth >= otherExternalStorageList.size() || nth < 0) {
            return -1L;
        }
        final String path = otherExternalStorageList.get(nth);
        if (TextUtils.isEmpty(path)) {
            return -1L;
        }
        return getStorageAvailableSpace(path);
    }

    /**
     * Returns the first listed volume, in detection order, whose free space is at least bytes; the
     * loop stops on that entry, so path still names it. With bytes of zero or less the loop never
     * runs and null is returned.
     */
    public static String getOtherExternaltStorageAvailableSpaceDirectory(long bytes) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        if (otherExternalStorageList == null) {
            otherExternalStorageList = fetchOtherExternalStorageList();
        }
        if (otherExternalStorageList == null) {
            return null;
        }
        long availableSpace = 0;
        int i = 0;
        String path = null;
        while (i < otherExternalStorageList.size() && availableSpace < bytes) {
            path = otherExternalStorageList.get(i);
            availableSpace = getStorageAvailableSpace(path);
            i++;
        }

        if (availableSpace < bytes) {
            return null;
        }

        return path;
    }

    public static long getOtherExternaltStorageAvailableSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }
        if (otherExternalStorageList == null) {
            otherExternalStorageList = fetchOtherExternalStorageList();
        }
        if (otherExternalStorageList == null) {
            return -1L;
        }

        long availableSpace = 0;
        long temp = 0;

        for (int i = 0; i < otherExternalStorageList.size(); i++) {
            temp = getStorageAvailableSpace(otherExternalStorageList.get(i));
            // Entries whose StatFs fails (-1) are left out, so the sum covers only readable
            // volumes.
            if (temp < 0) {
                continue;
            }
            availableSpace += temp;
        }
        return availableSpace;
    }

    /**
     * Returns the cached static list itself, which is null before any detection has run.
     */
    public static List<String> getOtherExternalStorageList() {
        return otherExternalStorageList;
    }

    public static int getOtherExternalStorageState() {
        return otherExternalStorageState;
    }

    /**
     * Runs or reuses detection; gives null when detection found nothing or index is at or past the
     * list size.
     */
    public static String getOtherExternalStorageList(int index) {
        List<String> otherExternal = fetchOtherExternalStorageList();
        if (otherExternal != null && index < otherExternal.size()) {
            return otherExternal.get(index);
        }

        return null;
    }

    /**
     * Detection runs only in the unknown state and then fixes the state, so later calls return the
     * cached list, or null after an empty result, without rescanning.
     */
    public static List<String> fetchOtherExternalStorageList() {
        if (otherExternalStorageState == kOtherExternalStorageStateUnable) {
            return null;
        }

        if (otherExternalStorageState == kOtherExternalStorageStateUnknow) {
            // The list is replaced before scanning because fetchStorageListOfDir appends to this
            // static field directly.
            otherExternalStorageList = new ArrayList<String>();
            HashSet<String> existedMntPoints = new HashSet<String>();

            FstabReader otherExternalStorage = new FstabReader();
            if (otherExternalStorage.size() > 0) {
                List<StorageInfo> listStorageInfo = otherExternalStorage
                        .getStorages();
                for (int i = 0; i < listStorageInfo.size(); i++) {
                    StorageInfo tempStorage = listStorageInfo.get(i);
                    // Only entries over 100 MiB (104,857,600 bytes) total are kept; the set
                    // records their paths so the /mnt scan does not add them again.
                    if (tempStorage.getTotalSpace() > 100 * 1024 * 1024) {
                        String mntPoint = tempStorage.getPath();
                        otherExternalStorageList.add(mntPoint);
                        existedMntPoints.add(mntPoint);
                    }
                }
            }

            fetchStorageListOfDir(mnt_path, existedMntPoints);

            if (otherExternalStorageList.size() > 0) {
                otherExternalStorageState = kOtherExternalStorageStateIdle;
            } else {
                otherExternalStorageState = kOtherExternalStorageStateUnable;
            }
        }

        return otherExternalStorageList;
    }

    /**
     * Adds each child of dirName whose full path contains "sdcard", is not a plain file, is not
     * already recorded and has at least 1 GiB (1,073,741,824 bytes) free. For example,
     * /mnt/sdcard2 qualifies when it reports 2 GiB free.
     */
    private static void fetchStorageListOfDir(String dirName, HashSet<String> existedMntPoints) {
        File fDir = new File(dirName);
        String tmpPath;
        File tmpFile;
        if (fDir.exists() && fDir.isDirectory()) {
            String[] listName = fDir.list();
            // list() returns null when the directory cannot be read.
            if (listName == null) {
                return;
            }

            for (int i = 0; i < listName.length; i++) {
                tmpPath = dirName + listName[i];

                if (!TextUtils.isEmpty(tmpPath) && tmpPath.contains("sdcard")) {

                    tmpFile = new File(tmpPath);
                    if (tmpFile.exists() && !tmpFile.isFile()) {
                        try {
                            if (!existedMntPoints.contains(tmpPath)
                                    && getStorageAvailableSpace(tmpPath) >= 1024 * 1024 * 1024) {
                                otherExternalStorageList.add(tmpPath);
                                existedMntPoints.add(tmpPath);
                            }
                        } catch (Exception e) {
                            LogHelper.e(TAG, "", e);
                        }
                    }
                }
            }
        }
    }

    public static String getInternalStorageDirectory() {
        return internalStorageDirectory;
    }

    /**
     * Prefers Context.getFilesDir and otherwise builds /data/data/<package>/files and creates it;
     * if creation fails, the path is still stored but the chmod step is skipped.
     */
    public static void setInternalStorageDirectory() {
        Context context = TheApp.getApp();

        File storage = context.getFilesDir();
        if (storage != null) {
            internalStorageDirectory = storage.getAbsolutePath();
        } else {
            String path = "/data/data/" + context.getPackageName() + "/files";
            internalStorageDirectory = path;
            File f = new File(path);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    return;
                }
            }
        }

        // Set permission of new directory
        String cmd = "chmod 705 " + internalStorageDirectory;
        // Mode 705 gives the owner full access, the group none, and others read plus traverse; the
        // command is handed to ShellEx.run.
        ShellEx.run(cmd);
    }

    public static SpaceResult getAllExternalStorageSpace() {
        long totalSpace = 0;
        long freeSpace = 0;

        // Both counts are zero when external storage is not mounted.
        if (!isExternalStorageMounted()) {
            return new SpaceResult(totalSpace, freeSpace);
        }

        FstabReader otherExternalStorage = new FstabReader();
        if (otherExternalStorage.size() > 0) {
            List<StorageInfo> listStorageInfo = otherExternalStorage.getStorages();
            for (int i = 0; i < listStorageInfo.size(); i++) {
                StorageInfo tempStorage = listStorageInfo.get(i);
                // Uses the same 100 MiB floor as detection, and paths under /data are left out of
                // the sums.
                if (tempStorage.getTotalSpace() <= 100 * 1024 * 1024) {
                    continue;
                }
                if (tempStorage.getPath().startsWith("/data")) {
                    continue;
                }
                // A StatFs failure in getStorageTotalSpace is not caught here, so it propagates
                // out of this method.
                totalSpace += getStorageTotalSpace(tempStorage.getPath());
                freeSpace += getStorageAvailableSpace(tempStorage.getPath());
            }
        }

        return new SpaceResult(freeSpace, totalSpace);
    }

    /**
     * Measures the volume holding path; a path that does not exist yet is measured through its
     * parent, e.g. /sdcard/Download/new.apk before it is written uses /sdcard/Download.
     */
    public static SpaceResult getExternalStorageSpace(String path) {
        if (!isExternalStorageMounted() || TextUtils.isEmpty(path)) {
            return new SpaceResult();
        }

        long totalSpace = 0;
        long freeSpace = 0;
        File pathfile = new File(path);
        if (!pathfile.exists()) {
            pathfile = pathfile.getParentFile();
        }

        if (pathfile == null || !pathfile.exists()) {
            return new SpaceResult();
        }

        // An existing file is replaced by its directory before StatFs is called.
        String rootPath = pathfile.isFile() ? pathfile.getParentFile().getPath() : pathfile.getPath();
        LogHelper.d("Leo", "Environment.getExternalStorageDirectory(path:" + path
                + ", rootPath:" + rootPath);

        try {
            totalSpace += getStorageTotalSpace(rootPath);
            freeSpace += getStorageAvailableSpace(rootPath);
        } catch (Exception e) {
            // Any StatFs failure gives an all-zero result rather than partial sums.
            return new SpaceResult();
        }
        return new SpaceResult(freeSpace, totalSpace);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getInternalStorageOldDownloadDirectory() {
        return internalStorageOldDownloadDirectory;
    }

    /**
     * Follows the same pattern as setInternalStorageDirectory for the download directory: the
     * getDir result or a /data/data/<package>/app_download fallback, created if missing, then
     * chmod 705 unless creation failed.
     */
    public static void setInternalStorageOldDownloadDirectory() {
        Context context = TheApp.getApp();

        File oldDownloadDirectory;
        oldDownloadDirectory = context.getDir("download",
                Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
        if (oldDownloadDirectory != null) {
            internalStorageOldDownloadDirectory = oldDownloadDirectory.getAbsolutePath();
        } else {
            String path = "/data/data/" + context.getPackageName() + "/app_download";
            oldDownloadDirectory = new File(path);
            internalStorageOldDownloadDirectory = path;
        }

        if (!oldDownloadDirectory.exists()) {
            if (!oldDownloadDirectory.mkdirs()) {
                return;
            }
        }

        // Set permission of new directory
        String cmd = "chmod 705 " + internalStorageOldDownloadDirectory;
        ShellEx.run(cmd);
    }

    /**
     * Measures the parent directory of filePath; a path with no parent passes null to
     * getStorageAvailableSpace and so gives 0.
     */
    public static long getAvailableSpace(String filePath) {
        File file = new File(filePath);
        return getStorageAvailableSpace(file.getParent());
    }

    /**
     * A plain prefix test against the cached internal directory, so it is false for every path
     * until setInternalStorageDirectory has run.
     */
    public static boolean isInternalStoragePath(String path) {
        String internalStorageDirectory = getInternalStorageDirectory();
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(internalStorageDirectory)
                && path.startsWith(internalStorageDirectory);
    }

    /**
     * @return true if at least 5 MB of internal space is free, or the free space is unknown
     */
    public static boolean moreThan_5M_InternalSpace() {
        // An unknown size (-1) counts as enough room; for example, -1 and 6 MiB both return true,
        // while 4 MiB returns false.
        long space = getInternalStorageAvailableSpace();
        if (0 > space || space >= _5M) {
            return true;
        }
        return false;
    }

    public static boolean checkSpace(String path) {
        return checkSpace(path, _10M);
    }

    /**
     * Paths under the internal directory are checked against internal free space, and all others
     * against primary external storage whatever volume they are on; a negative reading passes.
     */
    public static boolean checkSpace(String path, long min_count) {
        long space = 0;
        if (isInternalStoragePath(path)) {
            space = getInternalStorageAvailableSpace();
        } else {
            space = getExtStorageAvailableSpace();
        }
        if (0 > space || space >= min_count) {
            return true;
        }
        return false;
    }

    /**
     * True when either total is 0 or the two differ by under 50 MiB; for example, internal 8,000
     * MiB and external 8,030 MiB differ by 30 MiB and count as one device.
     */
    public static boolean hasOnlyOneStorageDevice() {
        long internal = getInternalStorageTotalSpace();
        long external = getAllExternalStorageSpace().totalSpace;
        return 0 == internal
                || 0 == external
                || Math.abs(internal - external) < 50 * 1024 * 1024;
    }

    /**
     * Refreshes the internal directory, including its chmod, before summing, so internal figures
     * are present even if init was never called; the internal free and total are then added to the
     * external sums.
     */
    public static SpaceResult getTotalSpaceInfo() {
        setInternalStorageDirectory();

        SpaceResult result = getAllExternalStorageSpace();
        result.freeSpace += getInternalStorageAvailableSpace();
        result.totalSpace += getInternalStorageTotalSpace();

        return result;
    }

}
