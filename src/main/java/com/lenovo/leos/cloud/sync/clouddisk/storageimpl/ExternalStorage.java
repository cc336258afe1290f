/*
 * Presents one physical storage area (internal EMMC, TF card or USB OTG) as an IStorage backed by
 * java.io.File. The constructor fixes the root path once, through buildRootPath, which for
 * removable storage inspects StorageManager volumes by reflection on API 23+ and by hidden-API
 * volume paths on older releases. Listing runs either inline or on the shared GetFilesThreadPool,
 * and both paths build entries with createInfo and only list paths under the root. Capacity comes
 * from StorageStatsManager for EMMC on Android O+ and from StatFs otherwise. moveItem,
 * cancelMovingOption and copyToFile share the mCancelMovingOption flag, and operations that change
 * files ask MediaScannerHelper to rescan the affected paths.
 */
package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.EnvironmentUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.GetFilesThreadPool;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;
import com.syteza.net.exception.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ExternalStorage implements IStorage {
    private static final String TAG = "ExternalStorage";
    private Context mContext;
    private Name mStorageName;
    private String mRootPathString;
    /**
     * Holds the latest asynchronous listing job, so the next getItemList call can cancel it before
     * queuing a replacement.
     */
    private GetFilesThreadPool.GetFileRunnable mGetFileRunnable = null;
    /**
     * Set only in the constructor: EMMC is always true, TFCARD and OTG only when a root path was
     * found, and any other Name stays false with a null root.
     */
    private boolean mIsAvailable = false;
    /**
     * Shared by moveItem, cancelMovingOption and copyToFile, which all read or write it inside
     * synchronized blocks; each moveItem call resets it to false.
     */
    private Boolean mCancelMovingOption = false;
     /**
      * Receives the end time of each listing, from both the synchronous call and the worker
      * thread.
      */
     double mTotalStartTime;

    public ExternalStorage(Context context, Name name) {
        this(context, name, null);
    }

    /**
     * A caller-supplied path is honoured only for EMMC. Example: an existing
     * "/storage/emulated/9/Download" becomes the root, while null or "/storage/emulated/0/Music"
     * falls through to buildRootPath.
     */
    public ExternalStorage(Context context, Name name, String path) {
        mContext = context.getApplicationContext();
        mStorageName = name;
        switch (mStorageName) {
            case EMMC:
                LogUtil.d(TAG,"ExternalStorage :: path = "+path);
                if (!TextUtils.isEmpty(path) && path.startsWith("/storage/emulated/9") && new File(path).exists()) {
                    mRootPathString = path;
                } else {
                    // mRootPathString is still null here, so buildRootPath's EMMC branch returns
                    // the primary path.
                    mRootPathString = buildRootPath();
                }
                // EMMC is marked available even when buildRootPath found no primary path and
                // returned null.
                mIsAvailable = true;
                break;
            case TFCARD:
            case OTG:
                mRootPathString = buildRootPath();
                if (mRootPathString != null) {
                    mIsAvailable = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        return mIsAvailable;
    }

    @Override
    public String getRootPath() {
        return mRootPathString;
    }

    @Override
    public Name getStorageName() {
        return mStorageName;
    }

    @Override
    public Type getStorageType() {
        return Type.ENTITY;
    }

    /**
     * StatFs on the root; yields 0 when there is no root or StatFs throws, for example on an
     * unmounted path. getBytesByType uses it as the fallback.
     */
    private long getTotalCapacityBytes() {
        StatFs stat;
        if (mRootPathString == null) return 0;
        try {
            stat = new StatFs(mRootPathString);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return stat.getTotalBytes();
    }

    /**
     * Same lookup as the total, but getAvailableBytes counts only blocks available to
     * applications.
     */
    private long getFreeCapacityBytes() {
        StatFs stat;
        if (mRootPathString == null) return 0;
        try {
            stat = new StatFs(mRootPathString);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return stat.getAvailableBytes();
    }

    @Override
    public long getTotalCapacityByByte() {
        return getBytesByType(true);
    }

    @Override
    public long getFreeCapacityByByte() {
        return getBytesByType(false);
    }

    @Override
    public  List<FileInfo> getItemList(String path) throws StorageException {
        // Without a root this throws instead of returning an empty list.
        if (mRootPathString == null) throw new StorageException();

        ArrayList<FileInfo> infolist = null;
        // The show-hidden preference is read on every call and defaults to false.
        boolean showHidden = mContext.getSharedPreferences("Perference.Setting", mContext.MODE_PRIVATE).
                getBoolean("Perference.Setting.ShowHidden", false);

        // A missing or deleted folder falls back to listing the root.
        if (path == null || !new File(path).exists()) path = mRootPathString;

        double startTime = System.currentTimeMillis();

        infolist = new ArrayList<FileInfo>();
        // An existing path outside the root yields an empty list, not an error.
        if (path != null && isPathLegal(path)) {
            File currentFile = new File(path);
            String[] fileListString = currentFile.list();
            if (fileListString != null) {
                int i = 0,
                        len = fileListString.length;
                for (; i < len; i++) {
                    String filename = fileListString[i];
                    File tmpFile = new File(currentFile, filename);
                    // Interruption returns null rather than a partial list, so callers must handle
                    // null.
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    // Dot-prefixed names are skipped unless hidden files are shown; createInfo
                    // gets the same flag so its child counts match.
                    if (!showHidden && tmpFile.getName().startsWith(".")) continue;
                    infolist.add(createInfo(tmpFile, showHidden));
                }
            }
        }

        double endTime = System.currentTimeMillis();
        mTotalStartTime = endTime;
        LogUtil.d(TAG, "getItemList  :: doInBackground :: takes time = " + (endTime - startTime) / 1000 + "s");
        return infolist;
    }

    /**
     * Only one asynchronous listing per instance delivers results. The previous runnable is
     * cancelled, a new one is bound to the path and callback, and it is queued on the process-wide
     * pool.
     */
    @Override
    public void getItemList(String path, GetItemListCallback callback, GetProgressCallback progressCallback) {
        if (mRootPathString == null) {
            // The error goes to the callback and nothing is queued.
            callback.onError(new StorageException());
            return;
        }
        double totalStartTime = System.currentTimeMillis();
        final boolean showHidden = mContext.getSharedPreferences("Perference.Setting", mContext.MODE_PRIVATE).
                getBoolean("Perference.Setting.ShowHidden", false);
        if (path == null || !new File(path).exists()) path = mRootPathString;

        final GetFilesThreadPool fileThreadPool = GetFilesThreadPool.getInstance();
        // The old job checks isCancelled between entries, so cancelling it here stops its scan
        // early and keeps its stale result from reaching a callback.
        if (mGetFileRunnable != null) mGetFileRunnable.cancel();
        double cancelEndTime = System.currentTimeMillis();
        LogUtil.d(TAG, "getItemList :: cancelTask takes time = " + (cancelEndTime - totalStartTime) / 1000 + "s");
        (mGetFileRunnable = new GetFilesThreadPool.GetFileRunnable(TAG) {
            @Override
            public  Object doInBackground() {
                if (isCancelled()) return null;
                double startTime = System.currentTimeMillis();
                LogUtil.d(TAG, "getItemList  :: doInBackground :: startTask takes total time = " + (startTime - cancelEndTime) / 1000 + "s");
                ArrayList<FileInfo> infolist = new ArrayList<>();
                // The checks run on the worker. An illegal path still produces an empty list, and
                // that list is delivered.
                if (mPath != null && mCallback != null && isPathLegal(mPath)) {
                    File currentFile = new File(mPath);
                    // Hidden names are filtered during listing, so they never become File objects.
                    File[] files = currentFile.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return showHidden || !s.startsWith(".");
                        }
                    });
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            // Returning null when cancelled makes onPostExecute skip the callback.
                            if (isCancelled()) return null;
                            infolist.add(createInfo(files[i], showHidden));
                        }
                    }
                }
                double endTime = System.currentTimeMillis();
                mTotalStartTime = endTime;
                LogUtil.d(TAG, "getItemList  :: doInBackground :: takes time = " + (endTime - startTime) / 1000 + "s");
                return infolist;
            }

            @Override
            public void onPostExecute(Object obj) {
                // The instanceof test also rejects the null that a cancelled run returns.
                if (mCallback != null && obj instanceof ArrayList) {
                    LogUtil.e(TAG, "getItemList  :: onPostExecute ::  takes total time2 = " + (System.currentTimeMillis() - totalStartTime) / 1000 + "s");
                    mCallback.onItemListGot((ArrayList<FileInfo>) obj);
                }
            }
        }).setPath(path).setCallback(callback);
        fileThreadPool.addRunnable(mGetFileRunnable);
    }

    /**
     * Setters return this so they can be chained; doInBackground returns null.
     */
    private  class GetFileListTask extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
        protected String mPath;
        protected GetItemListCallback mCallback;

        public  GetFileListTask setPath(String pathString) {
            mPath = pathString;
            return  this;
        }

        public  GetFileListTask setCallback(GetItemListCallback callback) {
            mCallback = callback;
            return  this;
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... voids) {
            return null;
        }
    }

    /**
     * Builds one entry. The path is canonical when it can be resolved, otherwise absolute.
     * Directories get a count of their direct children that respects showHidden, and other files
     * get hasThumb when ThumbUtils reports a thumbnail type.
     */
    private FileInfo createInfo(File file, boolean showHidden) {
        FileInfo info = new FileInfo();
        // A null file yields an empty FileInfo instead of throwing.
        if (file == null) return info;

        try {
            info.filePath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            info.filePath = file.getAbsolutePath();
        }
        // File.hashCode is derived from the path, so the same path always gives the same id.
        info.id = file.hashCode();
        info.fileName = file.getName();
        info.fileSize = file.length();
        info.modifiedTimeMillis = file.lastModified();
        info.isDir = file.isDirectory();
        info.isHidden = file.isHidden();
        // Stays 0 for plain files and for directories whose list() returns null, for example when
        // they are unreadable.
        info.fileCount = 0;
        if (info.isDir) {
            String[] subFiles = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return showHidden || !s.startsWith(".");
                }
            });
            if (subFiles != null) {
                info.fileCount = subFiles.length;
            }
        } else {
            info.hasThumb = ThumbUtils.getThumbnailType(file) == null ? false : true;
        }
        return info;
    }

    @Override
    public boolean deleteItem(String path, boolean updateMediaDB) throws StorageException {
        // The media database is rescanned only when deletion succeeded and the caller asked for
        // it.
        boolean success = FileUtil.deleteFiles(path);

        if (success && updateMediaDB) {
            MediaScannerHelper.scanFile(mContext, path);
        }
        return success;
    }

    @Override
    public boolean deleteItems(ArrayList<String> fileListString) throws StorageException {
        boolean result = FileUtil.deleteFiles(fileListString);
        // Unlike deleteItem, this rescans every path whatever the result, so a partial failure
        // still refreshes the entries that were removed.
        MediaScannerHelper.scanFile(mContext, fileListString);
        return result;
    }

    @Override
    public boolean renameItem(String oldPath, String newPath) throws StorageException {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) return false;

        File oldFile = new File(oldPath);
        if (!oldFile.exists()) return false;

        File newFile = new File(newPath);
        // Paths are gathered from the old tree before the rename and from the new tree after it,
        // so one scan covers both removed and added entries; the set keeps insertion order and
        // drops duplicates.
        LinkedHashSet<String> mediaPaths = new LinkedHashSet<String>();
        mediaPaths = MediaScannerHelper.fetchAllPath(mediaPaths, oldFile);
        boolean status = oldFile.renameTo(newFile);
        // Collected even when the rename failed, but scanned only on success.
        mediaPaths = MediaScannerHelper.fetchAllPath(mediaPaths, newFile);
        if (status) {
            MediaScannerHelper.scanFile(mContext, mediaPaths);
        }
        return status;
    }

    @Override
    public boolean addItem(FileInfo info) throws StorageException {
        LogUtil.i("ExternalStorage","addItem :: ");
        // Only directory entries are created; file entries return false.
        if (info == null || !info.isDir) return false;
        boolean status = false;
        String filePathString = info.filePath;
        File folder = new File(filePathString);
        // mkdir creates only the last path segment, and it fails if the parent is missing or the
        // folder already exists.
        status = folder.mkdir();
        if (status) {
            Uri uri = MediaScannerHelper.scanFolder(mContext, folder);
            LogUtil.d("ExternalStorage","addItem :: uri = "+ uri);
            // status is already true here, so a null uri from the scan does not turn success into
            // failure.
            if (uri != null) {
                status = true;
            }
        }
        return status;
    }

    @Override
    public Drawable getItemThumb(String path) {
        Drawable drawable = ThumbUtils.getDrawableForFile(mContext, path);
        return drawable;
    }

    /**
     * Finds the root path. The primary path from EnvironmentUtils is replaced by
     * /storage/emulated/0 when that exists. TFCARD and OTG search the mounted volumes and return
     * null when nothing matches or reflection fails.
     */
    private String buildRootPath() {
        String primaryPath = null;

        final File primaryFile = EnvironmentUtils.getExternalStorageDirectory();
        if (primaryFile != null) {
            primaryPath = primaryFile.getPath();
        }
        File file = new File("/storage/emulated/0");
        if (file.exists()) {
            primaryPath = file.getPath();
        }
        if (mStorageName == Name.EMMC) {
            // During construction the root is still null, so this branch returns the primary path.
            if (mRootPathString != null && mRootPathString.startsWith("/storage/emulated/9")) {
                return getRootPath();
            } else {
                return primaryPath;
            }
        }

        // Only the pre-API-23 branch uses this. TFCARD searches for "sdcard1"; OTG, or any other
        // non-TFCARD name, searches for "usbotg".
        String contain = mStorageName != Name.TFCARD ? "usbotg" : "sdcard1";
        StorageManager sm = (StorageManager) mContext.
                getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class volumeClass = Class.forName("android.os.storage.VolumeInfo");
                Class diskClass = Class.forName("android.os.storage.DiskInfo");
                Method getVolumes = sm.getClass().getMethod("getVolumes");
                Method getPath = volumeClass.getMethod("getPath");
                Method getType = volumeClass.getMethod("getType");
                Method getDiskMethod = volumeClass.getMethod("getDisk");
                Method isUsbMethod = diskClass.getMethod("isUsb");
                Method isSdMethod = diskClass.getMethod("isSd");
                List<Object> volumeList = (List) getVolumes.invoke(sm);
                for (int i = 0; i < volumeList.size(); i++) {
                    Object volumeInfoReal = volumeList.get(i);
                    File file2 = (File) getPath.invoke(volumeInfoReal);
                    if (file2 != null) {
                        String volumePath = file2.getPath();
                        int type = (int) getType.invoke(volumeInfoReal);
                        LogUtil.d(TAG, "buildRootPath :: VolumeInfo = " + volumeInfoReal + " , type = ");
                        // Skips the primary volume and keeps only volumes whose reflected type is
                        // 0.
                        if (!volumePath.equals(primaryPath) && (type == 0)) {
                            Object disk = getDiskMethod.invoke(volumeInfoReal);
                            if (disk == null) continue;
                            boolean isSdCard = (boolean) isSdMethod.invoke(disk);
                            boolean isUsbOtg = (boolean) isUsbMethod.invoke(disk);
                            LogUtil.d(TAG, "buildRootPath :: path = " + volumePath + " , isSd = " + isSdCard + " , isUsb = " + isUsbOtg);
                            if (mStorageName == Name.TFCARD) {
                                // The first SD volume decides the result: if mountPath reports it
                                // unmounted, null is returned without trying later volumes.
                                if (disk != null && isSdCard) {
                                    return mountPath(sm, volumePath);
                                }
                            } else if (mStorageName == Name.OTG) {
                                if (disk != null && isUsbOtg) {
                                    // OTG volumes are returned without a mount-state check.
                                    return volumePath;
                                }
                            }
                        }
                    }

                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // The first non-primary path that contains the search string is passed to mountPath,
            // whose answer, possibly null, is returned.
            for (String path : HideApiUtils.getVolumePaths(sm)) {
                if (primaryFile != null && path.equals(primaryFile.getPath())) {
                    continue;
                }
                if (path.contains(contain)) {
                    return mountPath(sm, path);
                }
            }
        }
        return null;
    }

    /**
     * For EMMC on O+, sums StorageStatsManager totals or free bytes over every type-1 volume that
     * is mounted readable. Example: readable volumes of 128 GB and 32 GB give 160 GB. Any
     * exception falls back to StatFs on the root.
     */
    private long getBytesByType(boolean isTotal) {
        try {
            if (mStorageName == Name.EMMC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long totalBytes = 0;
                StorageManager sm = (StorageManager) mContext.
                        getSystemService(Context.STORAGE_SERVICE);
                StorageStatsManager storageStatsManager = mContext.getSystemService(StorageStatsManager.class);

                Class volumeClass = Class.forName("android.os.storage.VolumeInfo");
                Method getVolumes = sm.getClass().getMethod("getVolumes");
                Method getFsUuid = volumeClass.getMethod("getFsUuid");
                Method isMountedReadable = volumeClass.getMethod("isMountedReadable");
                Method getType = volumeClass.getMethod("getType");

                List<Object> volumeList = (List) getVolumes.invoke(sm);
                // A null volume list returns 0 rather than using the StatFs fallback.
                for (int i = 0; volumeList != null && i < volumeList.size(); i++) {
                    Object volumeInfoReal = volumeList.get(i);
                    int type = (int) getType.invoke(volumeInfoReal);
                    String fsUuid = (String) getFsUuid.invoke(volumeInfoReal);

                    if (type == 1 && (boolean) isMountedReadable.invoke(volumeInfoReal)) {
                        UUID uuid = convert(fsUuid);
                        totalBytes += isTotal ? storageStatsManager.getTotalBytes(uuid) : storageStatsManager.getFreeBytes(uuid);
                    }
                }

                return totalBytes;
            }
            return isTotal ? getTotalCapacityBytes() : getFreeCapacityBytes();
        } catch (Exception e) {
            return isTotal ? getTotalCapacityBytes() : getFreeCapacityBytes();
        }
    }

    /**
     * Maps a volume fsUuid to the UUID that StorageStatsManager expects. Null maps to UUID_DEFAULT
     * and the two named ids map to fixed UUIDs. Any other string is parsed, and UUID.fromString
     * throws IllegalArgumentException when it is not in UUID form, which getBytesByType catches.
     */
    public static  UUID convert(String s) {
        if (Objects.equals(s, null)) {
            return StorageManager.UUID_DEFAULT;
        } else if (Objects.equals(s, "primary_physical")) {
            return UUID.fromString("0f95a519-dae7-5abf-9519-fbd6209e05fd");
        } else if (Objects.equals(s, "system")) {
            return UUID.fromString("5d258386-e60d-59e3-826d-0089cdd42cc0");
        } else {
            return UUID.fromString(s);
        }
    }

    /**
     * Returns the path only when its hidden-API state is mounted or mounted read-only. Any
     * exception, including a null state, gives null.
     */
    private String mountPath(StorageManager sm, String path) {
        String mountPath = null;
        try {
            String state = HideApiUtils.getVolumeState(sm, path);
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                mountPath = path;
            }
        } catch (Exception e) {
            mountPath = null;
            LogUtil.e(TAG, "mountPath :: buildRootPath fail");
        }
        return mountPath;
    }

    /**
     * A plain text prefix test on the unnormalized path: with root "/a", both "/a" and "/a/b"
     * pass. Callers check the root for null first, because indexOf(null) would throw.
     */
    private boolean isPathLegal(String path) {
        return path.indexOf(mRootPathString) == 0;
    }

    /**
     * Moves or copies one item into this storage. A directory source only creates the target
     * folder, without its contents. A file is renamed within the root, or otherwise copied and
     * then, unless keep is set, deleted.
     */
    @Override
    public boolean moveItem(String sourcePath, String targetPath, boolean keep, ProgressCallback progressCallback) throws StorageException {
        LogUtil.d(TAG, "moveItem :: sourcePath = " + sourcePath);
        LogUtil.d(TAG, "moveItem :: targetPath = " + targetPath);
        LogUtil.d(TAG, "moveItem :: getRootPath = " + getRootPath());
        // The target must lie under this root or under /storage/emulated/9; otherwise
        // StorageException is thrown.
        if (!targetPath.startsWith(getRootPath()) && !targetPath.startsWith("/storage/emulated/9")) {
            throw new StorageException();
        }
        synchronized (mCancelMovingOption) {
            mCancelMovingOption = false;
        }

        File sourFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        // A name collision gets a new target path from FileUtil.makeNewPath instead of
        // overwriting.
        if (targetFile.exists()) {
            targetPath = FileUtil.makeNewPath(sourFile, targetPath);
            targetFile = new File(targetPath);
        }
        if (sourFile.isDirectory()) {
            boolean result = targetFile.mkdir();
             // The new folder is scanned only when the source directory is empty.
             if (sourFile.list() != null && sourFile.list().length == 0) {
                MediaScannerHelper.scanFile(mContext, targetFile);
            }
            return result;
        }
        boolean result = false;
        // Renaming is used only when the source is also under this root; File.renameTo can fail
        // across filesystems, so other sources are copied byte by byte.
        if (keep || !sourcePath.startsWith(getRootPath())) {
            result = copyFile(sourFile, targetFile, progressCallback);
            synchronized (mCancelMovingOption) {
                // The source is removed only after a successful copy, when keep is false and no
                // cancel arrived; the flag is read under the lock.
                if (result && !keep) {
                    if (!mCancelMovingOption) {
                        result = sourFile.delete();
                    }
                }
            }
        } else {
            result = sourFile.renameTo(targetFile);
            // A rename reports the whole file size in a single progress call.
            if (result && progressCallback != null) {
                progressCallback.onBytesWrote(targetFile.length());
            }
        }
        // Both paths are rescanned whether or not the move succeeded.
        MediaScannerHelper.scanFile(mContext, sourcePath);
        MediaScannerHelper.scanFile(mContext, targetPath);
        return result;
    }

    @Override
    public boolean moveItems(List<String> sourcePaths, String targetPath, boolean keep, ProgressCallback progressCallback) throws StorageException {
        // Returns false for any input without touching files.
        return false;
    }

    @Override
    public void cancelMovingOption() {
        // The flag is checked by copyToFile after each buffer and by moveItem before deleting a
        // source; the next moveItem resets it.
        synchronized (mCancelMovingOption) {
            mCancelMovingOption = true;
        }
    }

   /**
    * Opens the source, delegates the copy and closes the stream; an IOException on open or close
    * gives false.
    */
   public boolean copyFile(File sourFile, File targetFile, ProgressCallback progressCallback) {
        try {
            FileInputStream inputStream = new FileInputStream(sourFile);
            try {
                return copyToFile(inputStream, targetFile, progressCallback);
            } finally {
                inputStream.close();
            }
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Replaces the target, copies in 64 KiB reads and reports progress in batches of at least 4
     * MiB, plus the remainder at the end. Example: a 10 MiB file read in full buffers reports 4
     * MiB, 4 MiB, then 2 MiB.
     */
    public boolean copyToFile(FileInputStream inputStream, File targetFile, ProgressCallback progressCallback) {
        try {
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileOutputStream outputStream = new FileOutputStream(targetFile);
        try {
            byte[] buffer = new byte[65536];
            int bytesRead;
            long writtenThreshhold = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, bytesRead);
                writtenThreshhold += bytesRead;
                if ((progressCallback != null) && (writtenThreshhold >= 4 * 1024 * 1024)) {
                    progressCallback.onBytesWrote(writtenThreshhold);
                    writtenThreshhold = 0;
                }
                // Cancellation is checked once per buffer, so up to 64 KiB more can be written
                // after a cancel. The method then returns false, and the finally block removes the
                // target.
                synchronized (mCancelMovingOption) {
                    if (mCancelMovingOption) return false;
                }
            }
            // Reports the bytes left after the last full batch.
            if (progressCallback != null && writtenThreshhold > 0) {
                progressCallback.onBytesWrote(writtenThreshhold);
            }
            return true;
        } finally {
            // flush and fsync push the data to storage before close; a sync failure is only
            // logged, so the copy can still return true.
            outputStream.flush();
            try {
                outputStream.getFD().sync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream.close();
            synchronized (mCancelMovingOption) {
                // a cancelled copy leaves no partial target behind
                if (mCancelMovingOption) {
                    targetFile.delete();
                }
            }
        }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public List<FileInfo> getCommonAppFile() {
        // Returns null for this storage.
        return null;
    }

    @Override
    public void getCommomApplication(GetCommomAppFileInfoCallBack callBack) {

    }

    @Override
    public long getNewItemCount(long newerThan) {
        // Always reports 0, like getItemCount below.
        return 0;
    }

    @Override
    public long getItemCount() {
        return 0;
    }

    /**
     * Does nothing and never invokes the callback.
     */
    @Override
    public void getItemListInThread(String path, Boolean listdir, GetItemListCallback callback, GetProgressCallback progressCallback) {
    }

    @Override
    public void getLastGroup(GetLastGroupCallBack callBack) {

    }

    @Override
    public void getQuickEntry(Context context,GetQuickEntryCallBack callBack,int flag) {

    }

}
