package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.safecenter.LesafeState;
import com.lenovo.leos.cloud.sync.clouddisk.safecenter.SafeCenterUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.GetFilesThreadPool;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SqlUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;
import com.syteza.filemanager.sync.utils.FileUtils;
import com.syteza.net.exception.StorageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances differ only in their table URI and their pending asynchronous requests. The bucket map
 * is static, so picture, audio and video instances all read the same folder mappings.
 */
public class MVPStorage implements IStorage {
    private static final String TAG = "MVPStorage";
    /**
     * Captures the first path segment after /storage/, ignoring case:
     * "/storage/emulated/0/Music/a.mp3" yields "emulated", and "/storage/Card/x" yields "Card".
     */
    private static Pattern PATTERN_VOLUME_NAME = Pattern.compile("(?i)^/storage/([^/]+)");
    /**
     * Media store table for this storage, chosen in the constructor; every count, listing, delete
     * and update in this class goes to it.
     */
    private Uri mUri;
    private Context mContext;
    private Name mStorageName;

    /**
     * Maps a picture folder path, without a trailing slash, to its media store bucket id as text.
     * The folder listings in getItemList, DataTask and MVPGetFileRunnable fill it on background
     * threads, and later calls read it on other threads, which is why the map is synchronized. No
     * method here removes entries, so a mapping stays until the same path is listed again.
     */
    private static final Map<String, String> mBucketIdMap = Collections.synchronizedMap(new HashMap<String, String>());
    public static Map<String, ArrayList<FileInfo>> mAllFilesMap = Collections.synchronizedMap(new HashMap<String, ArrayList<FileInfo>>());

    /**
     * Leading condition of every selection built here. Each extra filter is appended as " and
     * ...", which only works if a condition is already in place.
     */
    private final String mBaseWhere;

    private static final String sAudioBaseWhere = " ((lower(substr(_data, -4)) in " + "('.3gp','.aac', '.amr', '.mp3', '.ogg', '.wav', '.m4a', " +
            "'.mid') and substr(_data, -5, 1) != '/')  or (lower(substr(_data, -5)) in ('.flac') and substr(_data, -6, 1) != '/')) ";
    private static final String sPicBaseWhere = " ((lower(substr(_data, -4)) in " + "('.bmp', '.gif', '.jpg', '.png', '.dng') and substr(_data, -5, 1) != '/')  " +
            "or (lower(substr(_data, -5)) in ('.webp', '.jpeg', '.wbmp') and substr(_data, -6, 1) != '/')) ";
    private static final String sVideoBaseWhere = " ((lower(substr(_data, -4)) in " + "('.3g2','.3gp', '.avi', '.f4v', '.mkv', '.mov', '.mp4', " +
            "'.mpg') and substr(_data, -5, 1) != '/')  or (lower(substr(_data, -5)) in ('.rmvb', '.webm', '.3gpp') and substr(_data, -6, 1) != '/') " +
            "or (lower(substr(_data, -3)) = '.ts' and substr(_data, -4, 1) != '/') ) ";

    /**
     * The last asynchronous request of each kind is kept so the next call of that kind can cancel
     * it; the pool itself is fetched on first use.
     */
    private GetFilesThreadPool mGetFilesThreadPool = null;
    private MVPGetFileRunnable mMVPGetFileRunnable = null;
    private DataTask mDataTask = null;

    /**
     * Keeps the application context rather than the one passed in, so a long-lived storage object
     * does not hold on to a shorter-lived context.
     */
    public MVPStorage(Context context, Name name) {
        LogUtil.i(TAG, "MVPStorage :: context = " + context + ", name = " + name);
        mContext = context.getApplicationContext();
        mStorageName = name;
        mUri = MediaStore.Files.getContentUri("external");
        if (mStorageName.ordinal() == Name.PIC.ordinal()) {
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mStorageName.ordinal() == Name.AUDIO.ordinal()) {
            mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (mStorageName.ordinal() == Name.VIDEO.ordinal()) {
            mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            // Any name other than PIC, AUDIO or VIDEO falls back to the audio table.
            mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        mBaseWhere = MediaStore.MediaColumns.DATA + " not null";
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getStorageName()
     */
    @Override
    public Name getStorageName() {
        return mStorageName;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getItemCount()
     */
    @Override
    public long getItemCount() {
        // Counts matching rows with a single count(*) projection, which returns one row holding
        // one integer. The selection starts from mBaseWhere and adds the small-picture and
        // hidden-path filters.
        int count = 0;
        Cursor cursor = null;
        String[] columns = new String[]{" count(*) "};
        StringBuilder where = new StringBuilder();
        where.append(mBaseWhere);

        // For pictures, files of 30*1024 = 30720 bytes or less are left out unless showSmallPics
        // is on: a 20 KB image is not counted, but a 40 KB one is.
        if (mStorageName.ordinal() == Name.PIC.ordinal()) {
            SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
            boolean showSmallPics = sp.getBoolean("showSmallPics", false);
            if (!showSmallPics) {//小图
                where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
            }
        }

        // The pattern '%/.%' matches any path that contains a segment starting with a dot, so both
        // /sdcard/.cache/a.jpg and /sdcard/Music/.b.mp3 are excluded.
        if (!isHiddenItemShown()) {//不显示隐藏文件
            where.append(" and (_data not like '%/.%') ");
        }

        LogUtil.d(TAG, "getItemCount :: " + mStorageName + " where = " + where.toString());

        // Any query error is logged and leaves count at 0, as does a null or empty cursor; finally
        // closes the cursor whether or not the query succeeded.
        try {
            cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.d(TAG, "getItemCount ::  " + mStorageName + " count = " + count);
        return count;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getNewItemCount(long)
     */
    @Override
    public long getNewItemCount(long lastCheckTime) {
        // Counts rows added or modified after lastCheckTime, with the same picture-size and
        // hidden-path filters as getItemCount.
        int newCount = 0;
        String[] columns = new String[]{" count(*) "};
        // lastCheckTime is in milliseconds while DATE_MODIFIED and DATE_ADDED hold seconds, so it
        // is divided by 1000 with truncation. For example, 7999 ms becomes 7; because the test is
        // strictly greater, a row stamped 7 is not counted while one stamped 8 is.
        StringBuilder where = new StringBuilder();
        where.append(mBaseWhere);
        where.append(" and ((");
        where.append(MediaStore.MediaColumns.DATE_MODIFIED);
        where.append(" > ");
        where.append(lastCheckTime / 1000L);
        where.append(")");
        where.append(" or (");
        where.append(MediaStore.MediaColumns.DATE_ADDED);
        where.append(" > ");
        where.append(lastCheckTime / 1000L);
        where.append("))");

        if (mStorageName.ordinal() == Name.PIC.ordinal()) {
            SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
            boolean showSmallPics = sp.getBoolean("showSmallPics", false);
            if (!showSmallPics) {//小图
                where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
            }
        }

        if (!isHiddenItemShown()) {//不显示隐藏文件
            where.append(" and (_data not like '%/.%') ");
        }

        LogUtil.d(TAG, "getNewItemCount :: " + mStorageName + " where = " + where.toString());

        Cursor c = null;
        try {
            // Errors and empty results leave newCount at 0, as in getItemCount.
            c = mContext.getContentResolver().query(mUri, columns, where.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                newCount = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LogUtil.d(TAG, "getNewItemCount ::  " + mStorageName + " newCount = " + newCount);
        return newCount;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getStorageType()
     */
    @Override
    public Type getStorageType() {
        return Type.CATEGORY;
    }

    /**
     * Starts an asynchronous listing on GetFilesThreadPool; the result reaches listCallback from
     * MVPGetFileRunnable.onPostExecute.
     */
    @Override
    public void getItemList(final String path, final GetItemListCallback listCallback, GetProgressCallback progressCallback) {
        LogUtil.i("logtrace", "getItemList :: path = " + path + ", callback = " + listCallback + "mCurrentDataTask" + mMVPGetFileRunnable);

        // cancel the query still running for the previous request
        if (mMVPGetFileRunnable != null) {
            // The runnable from the previous call is cancelled before a new one replaces it, so an
            // older listing is not left running alongside the new one.
            mMVPGetFileRunnable.cancel();
        }
        mMVPGetFileRunnable = new MVPGetFileRunnable(path, listCallback);
        // The pool comes from GetFilesThreadPool.getInstance on the first call and is reused
        // afterwards.
        if (mGetFilesThreadPool == null) {
            mGetFilesThreadPool = GetFilesThreadPool.getInstance();
        }
        mGetFilesThreadPool.addRunnable(mMVPGetFileRunnable);
    }

    /**
     * Same listing as getItemList, but on an AsyncTask. isAllPic asks DataTask to list every
     * picture instead of one folder or the folder overview.
     */
    @Override
    public void getItemListInThread(final String path, final Boolean isAllPic, final GetItemListCallback listCallback, GetProgressCallback progressCallback) {
        if (mDataTask != null) {
            // cancel(true) interrupts the running background thread. A cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the replaced request never calls its
            // callback.
            mDataTask.cancel(true);
        }
        mDataTask = new DataTask(path, isAllPic, listCallback);
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor. The null parameter array is fine because
        // doInBackground ignores its arguments.
        mDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[]) null);
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getItemThumb(java.lang.String)
     */
    @Override
    public Drawable getItemThumb(String itemPath) {
        LogUtil.i(TAG, "getItemThumb :: itemPath = " + itemPath);
        Drawable thumb = null;
        // In the picture storage an item can be a folder entry from the overview or a single
        // image, so the path is checked on disk to choose between a folder cover and an image
        // thumbnail.
        if (mStorageName.ordinal() == Name.PIC.ordinal()) {
            if (new File(itemPath).isDirectory()) {
                // The folder cover is the newest image in the folder's bucket, found through
                // mBucketIdMap.
                thumb = getDrawableForDir(itemPath);
            } else {
                thumb = ThumbUtils.getDrawableForImage(mContext, itemPath);
            }
        } else if (mStorageName.ordinal() == Name.AUDIO.ordinal()) {
            thumb = ThumbUtils.getDrawableForAudio(mContext, itemPath);
        } else if (mStorageName.ordinal() == Name.VIDEO.ordinal()) {
            // Video thumbnails are requested at 160 by 160; for any other storage name thumb stays
            // null.
            thumb = ThumbUtils.getDrawableForVideo(mContext, itemPath, 160, 160);
        }
        return thumb;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#deleteItem(java.lang.String, boolean)
     */
    @Override
    public boolean deleteItem(String itemPath, boolean permanently)
            throws StorageException {
        // Deletes a file, or a whole picture folder, from disk and from the media store, and
        // reports success only when both steps did something.
        File file = new File(itemPath);
        // A path that no longer exists returns false before the media store is touched.
        if (!file.exists()) {
            return false;
        }
        boolean success = false;
        int delCount = 0;
        if (file.isDirectory()) {
            success = true;

            // The trailing slash is removed so the path matches the keys of mBucketIdMap:
            // "/sdcard/DCIM/Camera/" becomes "/sdcard/DCIM/Camera".
            if (itemPath.endsWith("/")) {
                itemPath = itemPath.substring(0, itemPath.length() - 1);
            }
            // The bucket id comes from an earlier folder listing. For a path that was never listed
            // it is null, and the selection then compares against the text null.
            String bucketId = mBucketIdMap.get(itemPath);
            String condition = "(" + MediaStore.Images.Media.BUCKET_ID + ") "
                    + "= '" + bucketId + "' ";
            // The media store rows of the whole bucket are removed first, then the folder and its
            // contents on disk; res is the number of rows removed.
            int res = mContext.getContentResolver().delete(mUri, condition, null);
            boolean deleteSuccess = FileUtil.deleteFiles(file);

            if (!deleteSuccess) {
                success = false;
            }
            delCount += res;
        } else {
            // A single file is deleted from disk, and its row is removed by an exact path match.
            success = file.delete();
            int res = mContext.getContentResolver().delete(mUri, MediaStore.MediaColumns.DATA + "=?", new String[]{itemPath});
            delCount += res;
        }
        LogUtil.d(TAG, "deleteItem :: delete result " + delCount);
        // Both conditions must hold. A file deleted from disk that has no media store row gives
        // delCount 0 and reports false; a bucket delete that removed 5 rows still reports false if
        // FileUtil.deleteFiles failed.
        success = delCount > 0 && success;
        LogUtil.d(TAG, "deleteItem :: delete result2 " + success);
        // For audio, a scan request is broadcast for the path, asking the media scanner to refresh
        // its entry now that the file is gone.
        if (getStorageName() == Name.AUDIO) {
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(itemPath))));
        }
        return success;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#deleteItems(java.util.ArrayList)
     */
    @Override
    public boolean deleteItems(ArrayList<String> itemPathList)
            throws StorageException {
        // Starts at true, so an empty list returns true.
        boolean result = true;
        for (String path : itemPathList) {
            // Once result is false, the || short-circuits and deleteItem is no longer called. For
            // [a, b, c] where b fails, c is left untouched and false is returned.
            if (!result || !deleteItem(path, true)) {
                result = false;
            }
        }
        LogUtil.d(TAG, "deleteItems :: result " + result);
        return result;
    }


    /**
     * Maps a path to a MediaStore volume name from its first segment under /storage.
     * "/storage/emulated/0/DCIM" gives VOLUME_EXTERNAL_PRIMARY, "/storage/Card/DCIM" gives "card",
     * and a path outside /storage such as "/data/x" gives VOLUME_INTERNAL. A null path returns
     * null.
     */
    public static String extractVolumeName(String path) {
        if (path == null) return null;
        String volumeName = null;
        Matcher matcher = PATTERN_VOLUME_NAME.matcher(path);
        if (matcher.find()) {
            final String firstPath = matcher.group(1);
            if (firstPath.equals("emulated")) {
                volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
            } else {
                volumeName = normalizeUuid(firstPath);
            }
        } else {
            volumeName = MediaStore.VOLUME_INTERNAL;
        }
        return volumeName;
    }

    private static String normalizeUuid(String uuid) {
        return uuid != null ? uuid.toLowerCase(Locale.ROOT) : null;
    }


    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#addItem(com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo)
     */
    @Override
    public boolean addItem(FileInfo fileInfo) throws StorageException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#renameItem(java.lang.String, java.lang.String)
     */
    @Override
    public boolean renameItem(String srcOldPath, String desNewPath)
            throws StorageException {
        // Renames a file on disk, then points its media store row at the new path. A null
        // argument, a missing source or a failed renameTo returns false before the store is
        // touched.
        if (srcOldPath == null || desNewPath == null) {
            return false;
        }
        boolean result = false;
        File src = new File(srcOldPath);
        if (!src.exists()) {
            return result;
        }
        File des = new File(desNewPath);
        // renameTo reports failure by returning false rather than throwing, and in that case the
        // media store is left as it was.
        result = src.renameTo(des);
        if (!result) {
            return result;
        }
        Cursor cursor = null;
        try {
            // The row is found by the old path. Query errors are not caught here and reach the
            // caller, while finally still closes the cursor.
            cursor = mContext.getContentResolver().query(mUri, new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{srcOldPath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // MediaColumns._ID and FileColumns._ID both name the _id column, so this index
                // points at the projected column.
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, desNewPath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, des.getName());
                values.put(MediaStore.MediaColumns.TITLE, FileUtils.getFileNameWithoutExtension(des.getPath()));
                mContext.getContentResolver().update(mUri, values, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});

                // A scan request for the new file is broadcast so the media scanner refreshes the
                // renamed entry.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(des));
                mContext.sendBroadcast(intent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The rename on disk has already succeeded, so true is returned even when no media store
        // row matched the old path.
        return true;
    }

    @Override
    public boolean moveItem(String srcPath, String desPath,
                            boolean onlyCutterFile, ProgressCallback callback)
            throws StorageException {
        return false;
    }

    @Override
    public boolean moveItems(List<String> srcPathList, String desPath,
                             boolean onlyCutterFile, ProgressCallback callback)
            throws StorageException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#getItemList(java.lang.String)
     */
    @Override
    public List<FileInfo> getItemList(String path) {
        // Lists items synchronously on the calling thread. In the picture storage a null path
        // returns one entry per folder; otherwise it returns the files of the given picture
        // folder, or all audio or video files, newest first. Preferences are read once at the
        // start of each call.
        LogUtil.i(TAG, "getItemList :: onPreExecute");
        ArrayList<FileInfo> fileList = new ArrayList<>();
        SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        boolean showHidden = sp.getBoolean("Perference.Setting.ShowHidden", false);
        boolean showCached = sp.getBoolean("Perference.Setting.ShowCached", false);
        boolean showSmallPics = sp.getBoolean("showSmallPics", false);
        LogUtil.i(TAG, "getItemList :: doInBackground ::");
        double start = System.currentTimeMillis();
        Cursor cursor = null;
        StringBuilder where = new StringBuilder();
        // Default projection for audio and video. Pictures add bucket id, width and height so that
        // dispatchAllQuery can fill in the image size.
        String[] columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,};
        where.append(mBaseWhere);
        boolean showThumb = false;

        if (mStorageName.ordinal() == Name.PIC.ordinal()) {
            LogUtil.i(TAG, "getItemList :: doInBackground :: PIC");

            columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
            // In the picture storage a null path means the folder overview; this branch returns
            // and never reaches the file query below.
            if (path == null) {
                LogUtil.d(TAG, "getItemList :: doInBackground :: PIC => mPath is null");
                StringBuilder groupWhere = new StringBuilder();
                groupWhere.append(mBaseWhere);
                if (!showSmallPics) {//小图
                    groupWhere.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
                }
                // The hidden and cached preferences combine into three filters. With both off,
                // rows without a display name and rows under dot paths are dropped. With only
                // hidden on, a row is kept if it is under a dot path or has a display name. With
                // only cached on, a row is kept if it is outside dot paths or has a display name.
                // With both on, no filter is added.
                if (!showHidden && !showCached) {//全部不显示
                    groupWhere.append(" and " + MediaStore.MediaColumns.DISPLAY_NAME + " not null ");
                    groupWhere.append(" and _data not like " + "'%" + "/." + "%'");
                } else if (showHidden && !showCached) {//不显示缓存
                    groupWhere.append(" and (_data like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                } else if (showCached && !showHidden) {//不显示隐藏文件
                    groupWhere.append(" and (_data not like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                }
                // Below Q the resolver wraps the selection in parentheses, so the leading ")"
                // closes the WHERE clause and "(bucket_id" is closed by the resolver's own ")".
                // The statement becomes "WHERE (...) group by (bucket_id)". Each row is then one
                // folder: column 0 holds a file path in it, column 1 its count, and column 2 the
                // bucket id, which is the order dispatchPicQueryCursor reads. From Q on grouping
                // in the selection is rejected, so, as in DataTask, one row per image comes back
                // (column 1 its id) and the rows are merged into folders by GetNewList.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    groupWhere.append(") group by (bucket_id");
                }
                LogUtil.d(TAG, "getItemList :: doInBackground :: PIC condition = " + groupWhere);

                try {
                    String secondColumn = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "count()" : MediaStore.MediaColumns._ID;
                    cursor = mContext.getContentResolver().query(mUri, new String[]{MediaStore.Images.Media.DATA, secondColumn, MediaStore.Images.Media.BUCKET_ID}, groupWhere.toString(), null, null);
                    LogUtil.d(TAG, "getItemList ::: " + mStorageName + " Cursor time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                    dispatchPicQueryCursor(fileList, cursor);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // GetNewList returns a new list object, so the variable has to be
                        // reassigned for the merged entries to be what this method returns.
                        fileList = GetNewList(fileList);
                    }
                    LogUtil.d(TAG, "getItemList :: dispatchPicQueryCursor ::111");
                } catch (Exception e) {
                    // An exception ends the overview early, and the folders added before it are
                    // still returned.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                LogUtil.d(TAG, "getItemList ::: " + mStorageName + " takes total time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                return fileList;
            }
            LogUtil.d(TAG, "getItemList :: doInBackground :: PIC => mPath is not null");
            // Normalised to the form of the map keys, which never end in a slash.
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            // Null when no overview has recorded this folder; the selection then carries the text
            // null.
            String bucketId = mBucketIdMap.get(path);
            LogUtil.d(TAG, "getItemList :: doInBackground :: PIC => bucketId = " + bucketId);
            where.append(" and (" + MediaStore.Images.Media.BUCKET_ID + " = '");
            where.append(bucketId);
            where.append("') ");
            if (!showSmallPics) {//小图
                where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
            }
            // Picture files and videos get hasThumb set; audio files do not.
            showThumb = true;
        } else if (mStorageName.ordinal() == Name.VIDEO.ordinal()) {
            LogUtil.i(TAG, "getItemList :: doInBackground :: VIDEO");
            showThumb = true;
        }

        // Hidden-path filtering for file lists depends only on showHidden; showCached plays no
        // part here.
        if (!showHidden) {//不显示隐藏文件
            where.append(" and (_data not like " + "'%" + "/." + "%')");
        }

        LogUtil.d(TAG, "getItemList :: doInBackground :: where = " + where);
        LogUtil.e(TAG, "getItemList :: doInBackground :: where = " + where);
        // Sorted newest first by the media store's modification time, although each FileInfo later
        // reads its own modification time from the file on disk.
        String order = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
        try {
            cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, order);
            dispatchAllQuery(fileList, showThumb, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.e(TAG, "getItemList ::: " + mStorageName + " takes time = " + (System.currentTimeMillis() - start) / 1000 + "s");
        return fileList;
    }

    /**
     * Turns each row of a file query into a FileInfo and appends it to fileList. Rows whose file
     * is gone from disk are skipped, so the list can be shorter than the cursor.
     */
    private void dispatchAllQuery(ArrayList<FileInfo> fileList, boolean showThumb, Cursor cursor) {
        LogUtil.i(TAG, "getItemList :: dispatchAllQuery ::");
        String filePath;
        String fileName;
        long id;
        int wid, hei;
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a column that is not in the projection. Audio and
            // video queries have no width or height, so those indices are -1 and the size steps
            // below are skipped.
            int idColIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int pathColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int nameColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int widthindex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightindex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            LogUtil.d(TAG, "[------------------------------start--------------------------------------]");
            LogUtil.d(TAG, "getItemList ::mUri" + mUri);
            // The loop also stops when the thread is interrupted, which lets a cancelled request
            // end early with a partial list.
            do {
                filePath = cursor.getString(pathColIndex);
                File file = new File(filePath);
                // In a do-while, continue jumps to the loop condition, so the cursor still moves
                // past the missing file.
                if (!file.exists()) {
                    continue;
                }

                id = cursor.getLong(idColIndex);
                fileName = cursor.getString(nameColIndex);
                // Without a display name, the part after the last slash is used:
                // "/sdcard/Music/a.mp3" gives "a.mp3".
                if (TextUtils.isEmpty(fileName)) {
                    int beginIndex = filePath.lastIndexOf("/");
                    fileName = filePath.substring(beginIndex + 1, filePath.length());
                }
                FileInfo fileInfo = new FileInfo();
                fileInfo.id = id;
                fileInfo.fileName = fileName;
                // Time and size come from the file on disk, not from the media store row;
                // lastModified is in milliseconds.
                fileInfo.modifiedTimeMillis = file.lastModified();
                fileInfo.fileSize = file.length();
                fileInfo.hasThumb = showThumb;
                fileInfo.filePath = filePath;
                fileInfo.isDir = false;
                if (widthindex != -1) {
                    wid = cursor.getInt(widthindex);
                    fileInfo.width = wid;
                }
                if (heightindex != -1) {
                    hei = cursor.getInt(heightindex);
                    fileInfo.height = hei;
                }
                if (widthindex != -1 && heightindex != -1) {
                    // A width or height of 0 in the store is replaced by decoding only the image
                    // header. inJustDecodeBounds returns no pixels, and if the file cannot be
                    // decoded, outWidth and outHeight are -1.
                    if (fileInfo.width == 0 || fileInfo.height == 0) {
                        // size missing in the media store: read it from the file header
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        op.inJustDecodeBounds = true;
                        if (filePath != null && !filePath.equals("")) {
                            BitmapFactory.decodeFile(filePath, op);
                            fileInfo.width = op.outWidth;
                            fileInfo.height = op.outHeight;
                        }
                    }
                }

                fileList.add(fileInfo);
            } while (cursor.moveToNext() && !Thread.currentThread().isInterrupted());
            LogUtil.d(TAG, "[------------------------------done--------------------------------------]");
        }
    }

    /**
     * Builds folder entries from the grouped cursor: column 0 is a file path, 1 the count, 2 the
     * bucket id. From Q on each row is one image (column 1 its id) and counts as one file.
     */
    private void dispatchPicQueryCursor(ArrayList<FileInfo> fileList, Cursor cursor) {
        // Each kept row becomes a directory FileInfo for the folder that holds the row's file, and
        // that folder path is mapped to its bucket id in mBucketIdMap.
        LogUtil.d(TAG, "getItemList :: dispatchPicQueryCursor :: ");
        String path;
        String dirName;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                double s = System.currentTimeMillis();
                path = cursor.getString(0);
                // The file name is cut off to get the folder: "/sdcard/DCIM/Camera/a.jpg" gives
                // "/sdcard/DCIM/Camera". For a path with no slash, lastIndexOf returns -1 and
                // substring throws, which ends the loop in the caller's catch.
                path = path.substring(0, path.lastIndexOf("/"));

                try {
                    // Folders that SafeCenterUtils reports as BLACK are skipped and get no bucket
                    // mapping. If the check throws, the error is logged and the folder is kept.
                    LesafeState state = SafeCenterUtils.getPathState(mContext, path);
                    LogUtil.d(TAG, "getItemList :: dispatchPicQueryCursor :: " + path + " => " + state);
                    if (state == LesafeState.BLACK) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The mapping is stored before the folder is checked on disk, so even a folder
                // that no longer exists gets an entry.
                mBucketIdMap.put(path, cursor.getString(2));

                FileInfo fileInfo = new FileInfo();
                fileInfo.filePath = path;
                File dir = new File(path);

                // A folder that is missing on disk is logged and not added to the list.
                if (!dir.exists()) {
                    LogUtil.d(TAG, "getItemList :: dispatchPicQueryCursor :: dir not exists: " + path);
                } else {
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    // The last path segment becomes the entry name: "/sdcard/DCIM/Camera" gives
                    // "Camera".
                    dirName = path.substring(path.lastIndexOf("/") + 1, path.length());
                    fileInfo.fileName = dirName;
                    fileInfo.modifiedTimeMillis = dir.lastModified();
                    fileInfo.fileSize = dir.length();
                    fileInfo.hasThumb = false;
                    fileInfo.isDir = true;
                    // Below Q this is the group's count, so a bucket of 12 images gives 12. From Q
                    // each row stands for one image, and GetNewList adds them up later.
                    fileInfo.fileCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? cursor.getInt(1) : 1;
                    LogUtil.i(TAG, "getItemList dispatchPicQueryCursor fileInfo.fileCount : " + fileInfo.fileCount);
                    LogUtil.i(TAG, "getItemList dispatchPicQueryCursor dirName : " + dirName);
                    LogUtil.i(TAG, "getItemList dispatchPicQueryCursor dirPath : " + path);
                    // Folders with a count of 0 or less are left out.
                    if (fileInfo.fileCount > 0) {
                        fileList.add(fileInfo);
                    }
                    LogUtil.i(TAG, "getItemList dispatchPicQueryCursor fileList.size : " + fileList.size());
                    LogUtil.e(TAG, "getItemList ::: " + mStorageName + " analyze time = " + (System.currentTimeMillis() - s) / 1000 + "s");
                }
            } while (cursor.moveToNext() && !Thread.currentThread().isInterrupted());
        }
    }

    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage#cancelMovingOption()
     */
    @Override
    public void cancelMovingOption() {

    }


    @Override
    public long getTotalCapacityByByte() {
        return 0;
    }

    @Override
    public long getFreeCapacityByByte() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getRootPath() {
        return null;
    }

    @Override
    public void getCommomApplication(GetCommomAppFileInfoCallBack callBack) {

    }

    @Override
    public void getQuickEntry(Context context, GetQuickEntryCallBack callBack, int flag_type) {

    }

    @Override
    public List<FileInfo> getCommonAppFile() {

        return null;
    }

    @Override
    public void getLastGroup(GetLastGroupCallBack callBack) {

    }


    /**
     * AsyncTask version of the listing, used by getItemListInThread. Preferences are read in
     * onPreExecute, the queries run in doInBackground, and the collected fileList goes to the
     * callback in onPostExecute. Each step writes only this task's own fields, apart from the
     * shared mBucketIdMap.
     */
    class DataTask extends AsyncTask<Integer, String, Integer> {
        private String mPath;
        private boolean mIsReturn;
        private boolean showHidden;
        private boolean showCached;
        private boolean showSmallPics;
        private GetItemListCallback mCallback;
        /**
         * Filled during doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned, so the two steps never touch the list at the same time.
         */
        private ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        /**
         * When true, a picture listing returns every picture, newest first, instead of the folder
         * overview or a single folder, and the path is ignored.
         */
        private boolean mallpic;

        public DataTask(String path, Boolean isAllPic, GetItemListCallback listCallback) {
            mPath = path;
            mCallback = listCallback;
            mallpic = isAllPic;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.i(TAG, "DataTask :: onPreExecute");
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground starts, so each task works
            // with the preference values in effect when it was executed.
            SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
            showHidden = sp.getBoolean("Perference.Setting.ShowHidden", false);
            showCached = sp.getBoolean("Perference.Setting.ShowCached", false);
            showSmallPics = sp.getBoolean("showSmallPics", false);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int picCount = 0;
            LogUtil.i(TAG, "DataTask :: doInBackground ::");
            double start = System.currentTimeMillis();
            Cursor cursor = null;
            StringBuilder where = new StringBuilder();
            String[] columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,};
            where.append(mBaseWhere);
            boolean showThumb = false;

            if (mStorageName.ordinal() == Name.PIC.ordinal()) {
                LogUtil.i(TAG, "DataTask :: doInBackground :: PIC");
                showThumb = true;

                columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                // The overview is built only for a null path when not listing all pictures, and
                // its selection is rebuilt from mBaseWhere.
                if (mPath == null && !mallpic) {
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => mPath is null");
                    where = new StringBuilder();
                    where.append(mBaseWhere);
                    if (!showSmallPics) {//小图
                        where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
                    }
                    if (!showHidden && !showCached) {//全部不显示
                        where.append(" and " + MediaStore.MediaColumns.DISPLAY_NAME + " not null ");
                        where.append(" and _data not like " + "'%" + "/." + "%'");
                    } else if (showHidden && !showCached) {//不显示缓存
                        where.append(" and (_data like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                    } else if (showCached && !showHidden) {//不显示隐藏文件
                        where.append(" and (_data not like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                    }
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC condition = " + where);


                    try {
                        // Below Q the selection is closed early and grouped by bucket, which gives
                        // the columns file path, count, bucket id. From Q the full picture
                        // projection returns one row per image, with the bucket id in column 1 and
                        // the file path in column 2.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            where.append(") group by (bucket_id");
                            cursor = mContext.getContentResolver().query(mUri, new String[]{MediaStore.Images.Media.DATA, "count()", MediaStore.Images.Media.BUCKET_ID}, where.toString(), null, null);
                        } else {
                            cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, null);
                        }
                        LogUtil.d(TAG, "DataTask ::: " + mStorageName + " Cursor time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                        dispatchPicQueryCursor(cursor);
                        LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor ::111");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    LogUtil.e(TAG, "DataTask ::: " + mStorageName + " takes total time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                    return picCount;
                }

                // Only a folder listing filters by bucket id; with mallpic the query spans every
                // bucket.
                if (!mallpic) {
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => mPath is not null");
                    if (mPath.endsWith("/")) {
                        mPath = mPath.substring(0, mPath.length() - 1);
                    }
                    String bucketId = mBucketIdMap.get(mPath);
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => bucketId = " + bucketId);
                    where.append(" and (" + MediaStore.Images.Media.BUCKET_ID + " = '");
                    where.append(bucketId);
                    where.append("') ");
                }
                // The small-picture filter applies to both the single-folder listing and the
                // all-pictures listing.
                if (!showSmallPics) {//小图
                    where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
                }
            } else if (mStorageName.ordinal() == Name.VIDEO.ordinal()) {
                LogUtil.i(TAG, "DataTask :: doInBackground :: VIDEO");
                showThumb = true;
            }

            // File lists filter hidden paths by showHidden alone.
            if (!showHidden) {//不显示隐藏文件
                where.append(" and (_data not like " + "'%" + "/." + "%')");
            }

            LogUtil.d(TAG, "DataTask :: doInBackground :: where = " + where);
            String order = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
            try {
                cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, order);
                dispatchAllQuery(showThumb, cursor);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            LogUtil.e(TAG, "DataTask ::: " + mStorageName + " takes time = " + (System.currentTimeMillis() - start) / 1000 + "s");
            return picCount;
        }

        /**
         * Same conversion as MVPStorage.dispatchAllQuery, but it writes into this task's fileList
         * and runs through every row without checking for interruption.
         */
        private void dispatchAllQuery(boolean showThumb, Cursor cursor) {
            LogUtil.i(TAG, "DataTask :: dispatchAllQuery ::");
            String filePath;
            String fileName;
            long id;
            int wid, hei;
            if (cursor != null && cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int pathColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int nameColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int widthindex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                int heightindex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                LogUtil.d(TAG, "[------------------------------start--------------------------------------]");
                LogUtil.d(TAG, "DataTask ::mUri" + mUri);
                do {
                    filePath = cursor.getString(pathColIndex);
                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }

                    id = cursor.getLong(idColIndex);
                    fileName = cursor.getString(nameColIndex);
                    if (TextUtils.isEmpty(fileName)) {
                        int beginIndex = filePath.lastIndexOf("/");
                        fileName = filePath.substring(beginIndex + 1, filePath.length());
                    }
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.id = id;
                    fileInfo.fileName = fileName;
                    fileInfo.modifiedTimeMillis = file.lastModified();
                    fileInfo.fileSize = file.length();
                    fileInfo.hasThumb = showThumb;
                    fileInfo.filePath = filePath;
                    fileInfo.isDir = false;
                    if (widthindex != -1) {
                        wid = cursor.getInt(widthindex);
                        fileInfo.width = wid;
                    }
                    if (heightindex != -1) {
                        hei = cursor.getInt(heightindex);
                        fileInfo.height = hei;
                    }
                    if (widthindex != -1 && heightindex != -1) {
                        if (fileInfo.width == 0 || fileInfo.height == 0) {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = true;
                            if (filePath != null && !filePath.equals("")) {
                                BitmapFactory.decodeFile(filePath, op);
                                fileInfo.width = op.outWidth;
                                fileInfo.height = op.outHeight;
                            }
                        }
                    }

                    fileList.add(fileInfo);
                } while (cursor.moveToNext());
                LogUtil.d(TAG, "[------------------------------done--------------------------------------]");
            }
        }

        /**
         * Lets only the first folder row that reaches the end of the loop body log its processing
         * time; rows skipped by continue do not clear it.
         */
        boolean logAnalyzeTime = true;

        /**
         * Builds the folder entries for DataTask. The column positions depend on the query chosen
         * in doInBackground: the grouped query below Q puts the path at 0, the count at 1 and the
         * bucket id at 2, while the full projection from Q puts the bucket id at 1 and the path at
         * 2.
         */
        private void dispatchPicQueryCursor(Cursor cursor) {
            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: ");
            String path;
            String dirName;
            int count;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    double s = System.currentTimeMillis();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        path = cursor.getString(0);
                    } else {
                        path = cursor.getString(2);
                    }

                    path = path.substring(0, path.lastIndexOf("/"));

                    if (path != null) {
                        try {
                            LesafeState state = SafeCenterUtils.getPathState(mContext, path);
                            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: " + path + " => " + state);
                            // Skipping with continue also skips the timing block at the end of the
                            // loop for this row.
                            if (state == LesafeState.BLACK) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            mBucketIdMap.put(path, cursor.getString(2));
                        } else {
                            mBucketIdMap.put(path, cursor.getString(1));
                        }


                        FileInfo fileInfo = new FileInfo();
                        fileInfo.filePath = path;
                        File dir = new File(path);

                        // Unlike the synchronous version, a missing folder is skipped with
                        // continue, after its bucket mapping has already been recorded.
                        if (!dir.exists()) {
                            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: dir not exists: " + path);
                            continue;
                        }
                        if (path.endsWith("/")) {
                            path = path.substring(0, path.length() - 1);
                        }
                        dirName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        fileInfo.fileName = dirName;
                        fileInfo.modifiedTimeMillis = dir.lastModified();
                        fileInfo.fileSize = dir.length();
                        fileInfo.hasThumb = false;
                        fileInfo.isDir = true;
                        // From Q, fileCount is left at its default here, and GetNewList sets it to
                        // the number of images per folder.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            count = cursor.getInt(1);
                            fileInfo.fileCount = count;
                        }
                        LogUtil.i(TAG, "dispatchPicQueryCursor fileInfo.fileCount : " + fileInfo.fileCount);
                        LogUtil.i(TAG, "dispatchPicQueryCursor dirName : " + dirName);
                        LogUtil.i(TAG, "dispatchPicQueryCursor dirPath : " + path);
                        fileList.add(fileInfo);
                        LogUtil.i(TAG, "dispatchPicQueryCursor fileList.size : " + fileList.size());
                    }

                    if (logAnalyzeTime) {
                        logAnalyzeTime = false;
                        double e = System.currentTimeMillis();
                        LogUtil.e(TAG, "DataTask ::: " + mStorageName + " analyze time = " + (e - s) / 1000 + "s");
                    }
                } while (cursor.moveToNext());
            }
            //查询全部图片路径，并分组
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on each image adds its own entry for its folder. Merging them collapses the
                // duplicates and sets fileCount to the number of images per folder. Q and every
                // later version take this path.
                fileList = GetNewList(fileList);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            LogUtil.d(TAG, "onPostExecute :: ");
            super.onPostExecute(result);
            // AsyncTask runs this on the UI thread. From Q the field holds the merged list,
            // because dispatchPicQueryCursor reassigned it.
            mCallback.onItemListGot(fileList);
        }
    }

    /**
     * Removes duplicate entries and sets each remaining entry's fileCount
     * to the number of times it occurs in the given list.
     */
    protected ArrayList<FileInfo> GetNewList(List<FileInfo> fileList) {
        // Works in two passes that both compare through FileInfo.equals. The first keeps the first
        // occurrence of each distinct entry; the second counts how often each kept entry appears
        // in the input. For example, entries A, A, B, A give [A with fileCount 3, B with fileCount
        // 1], in order of first appearance.
        List<FileInfo> fileList1 = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            if (!fileList1.contains(fileList.get(i))) {
                fileList1.add(fileList.get(i));
            }
        }

        for (int i = 0; i < fileList1.size(); i++) {
            FileInfo fileInfo = fileList1.get(i);
            int num = 0;
            for (int j = 0; j < fileList.size(); j++) {
                if (fileInfo.equals(fileList.get(j))) {
                    num++;
                }
            }
            // The count is written onto the first-occurrence object itself, which is also still in
            // the input list, so that object now carries the total.
            fileList1.get(i).fileCount = num;
        }

        // The cast holds because fileList1 was created as an ArrayList.
        return (ArrayList<FileInfo>) fileList1;
    }

    /**
     * Returns the path of the image at index postion, counted from 0 in newest-first order, in the
     * picture folder dirPath. It returns null when this is not the picture storage, when dirPath
     * is null or not a directory, when no row exists at that index, or when the query fails. Index
     * 0 is the newest image, the same one getDrawableForDir uses as the cover.
     */
    public String getPicPathForDir(String dirPath, int postion) {
        Cursor mCursor = null;
        String picPath = null;
        if (getStorageName().equals(Name.PIC)) {
            if (dirPath == null || (dirPath != null && !new File(dirPath).isDirectory())) {
                return null;
            }
            if (dirPath.endsWith("/")) {
                dirPath = dirPath.substring(0, dirPath.length() - 1);
            }
            StringBuilder where = new StringBuilder();
            where.append(mBaseWhere);
            where.append(" and (" + MediaStore.Images.Media.BUCKET_ID + " = '");
            // The map is the only source of the bucket id here, so the folder must have appeared
            // in a folder overview first.
            String bucketId = mBucketIdMap.get(dirPath);
            where.append(bucketId);
            where.append("') ");

            try {
                mCursor = mContext.getContentResolver().query(mUri, new String[]{MediaStore.Images.Media.DATA}, where.toString(), null,
                        MediaStore.MediaColumns.DATE_MODIFIED + " desc");
                // moveToPosition returns false for an index outside 0 to count-1, which leaves
                // picPath null.
                if (mCursor != null && mCursor.moveToPosition(postion)) {
                    picPath = mCursor.getString(0);
                    LogUtil.d(TAG, "getPicPathForDir :: --dirPath is " + dirPath);
                    LogUtil.d(TAG, "getPicPathForDir :: --picPath is " + picPath);
                }
            } catch(Exception e){
                e.printStackTrace();
            } finally{
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return picPath;
    }

    /**
     * Looks up the folder's bucket id in mBucketIdMap, queries its images newest first and turns
     * the first one into a drawable. An unmapped folder, an empty result or a query error gives
     * null.
     */
    private Drawable getDrawableForDir(String dirPath) {
        Cursor mCursor = null;
        Drawable currentIcon = null;
        if (dirPath.endsWith("/")) {
            dirPath = dirPath.substring(0, dirPath.length() - 1);
        }
        StringBuilder where = new StringBuilder();
        where.append(mBaseWhere);
        where.append(" and ("+MediaStore.Images.Media.BUCKET_ID+" = '");
        String bucketId = mBucketIdMap.get(dirPath);
        where.append(bucketId);
        where.append("') ");

        try {
            mCursor = mContext.getContentResolver().query(mUri,
                    new String[]{MediaStore.Images.Media.DATA},
                    where.toString(), null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " desc");
            // The cursor is ordered by DATE_MODIFIED descending, so the first row is the most
            // recently modified image.
            if (mCursor != null && mCursor.moveToFirst()) {
                String path = mCursor.getString(0);
                LogUtil.d(TAG, "getDrawableForDir :: --dirPath is " + dirPath);
                LogUtil.d(TAG, "getDrawableForDir :: --path is " + path);
                currentIcon = ThumbUtils.getDrawableForImage(mContext, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        LogUtil.d(TAG, "getDrawableForDir :: --currentIcon is " + currentIcon);

        return currentIcon;
    }

    private Drawable getDrawableForVideo(String srcFilePath) {
        Bitmap mBitmap = null;
        Drawable mDrawable = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcFilePath);
            mBitmap = retriever.getFrameAtTime(-1);
            if (mBitmap != null) {
                OutputStream fout = new FileOutputStream(srcFilePath + ".jpg");
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fout);
                fout.close();
                mDrawable = new BitmapDrawable(mContext.getResources(), mBitmap);
            }
            retriever.release();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDrawable;
    }

    /**
     * Reads the same ShowHidden preference the listings use, without caching it, so each count
     * picks up the current setting.
     */
    private boolean isHiddenItemShown() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("Perference.Setting.ShowHidden", false);
    }


    /**
     * Runnable version of the listing for GetFilesThreadPool, used by getItemList with a callback.
     * It repeats DataTask's queries without the all-pictures mode; mPath and mCallback are fields
     * inherited from GetFileRunnable.
     */
    class MVPGetFileRunnable extends GetFilesThreadPool.GetFileRunnable {
        private boolean mIsReturn;
        private boolean showHidden;
        private boolean showCached;
        private boolean showSmallPics;
        private ArrayList<FileInfo> fileList = new ArrayList<>();

        public MVPGetFileRunnable(String path, GetItemListCallback listCallback) {
            super(TAG);
            mPath = path;
            mCallback = listCallback;
            // Preferences are read in the constructor, on the caller's thread, so the runnable
            // uses the settings in effect when it was created.
            onPreExecute();
        }

        protected void onPreExecute() {
            LogUtil.i(TAG, "DataTask :: onPreExecute");
            SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
            showHidden = sp.getBoolean("Perference.Setting.ShowHidden", false);
            showCached = sp.getBoolean("Perference.Setting.ShowCached", false);
            showSmallPics = sp.getBoolean("showSmallPics", false);
        }

        @Override
        public Object doInBackground() {
            int picCount = 0;
            LogUtil.i(TAG, "DataTask :: doInBackground ::");
            double start = System.currentTimeMillis();
            Cursor cursor = null;
            StringBuilder where = new StringBuilder();
            String[] columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,};
            where.append(MVPStorage.this.mBaseWhere);
            boolean showThumb = false;

            if (MVPStorage.this.mStorageName.ordinal() == Name.PIC.ordinal()) {
                LogUtil.i(TAG, "DataTask :: doInBackground :: PIC");
                showThumb = true;

                columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                // A null path always gives the folder overview here, because this runnable has no
                // all-pictures mode.
                if (mPath == null) {
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => mPath is null");
                    where = new StringBuilder();
                    where.append(mBaseWhere);
                    if (!showSmallPics) {//小图
                        where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
                    }
                    if (!showHidden && !showCached) {//全部不显示
                        where.append(" and " + MediaStore.MediaColumns.DISPLAY_NAME + " not null ");
                        where.append(" and _data not like " + "'%" + "/." + "%'");
                    } else if (showHidden && !showCached) {//不显示缓存
                        where.append(" and (_data like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                    } else if (showCached && !showHidden) {//不显示隐藏文件
                        where.append(" and (_data not like " + "'%/.%' or " + MediaStore.MediaColumns.DISPLAY_NAME + " not null) ");
                    }
                    LogUtil.d(TAG, "DataTask :: doInBackground :: PIC condition = " + where);


                    try {
                        // Same version split as in DataTask: grouped columns below Q, and one row
                        // per image with the full projection from Q.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            where.append(") group by (bucket_id");
                            cursor = mContext.getContentResolver().query(mUri, new String[]{MediaStore.Images.Media.DATA, "count()", MediaStore.Images.Media.BUCKET_ID}, where.toString(), null, null);
                        } else {
                            cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, null);
                        }
                        LogUtil.d(TAG, "DataTask ::: " + MVPStorage.this.mStorageName + " Cursor time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                        dispatchPicQueryCursor(cursor);
                        LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor ::111");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    LogUtil.d(TAG, "DataTask ::: " + MVPStorage.this.mStorageName + " takes total time = " + (System.currentTimeMillis() - start) / 1000 + "s");
                    return picCount;
                }
                LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => mPath is not null");
                if (mPath.endsWith("/")) {
                    mPath = mPath.substring(0, mPath.length() - 1);
                }
                // Reads the mapping written by an earlier overview; an unmapped folder puts the
                // text null into the selection.
                String bucketId = MVPStorage.mBucketIdMap.get(mPath);
                LogUtil.d(TAG, "DataTask :: doInBackground :: PIC => bucketId = " + bucketId);
                where.append(" and (" + MediaStore.Images.Media.BUCKET_ID + " = '");
                where.append(bucketId);
                where.append("') ");
                if (!showSmallPics) {//小图
                    where.append(" and (" + MediaStore.Files.FileColumns.SIZE + " > 30*1024) ");
                }
            } else if (MVPStorage.this.mStorageName.ordinal() == Name.VIDEO.ordinal()) {
                LogUtil.i(TAG, "DataTask :: doInBackground :: VIDEO");
                showThumb = true;
            }

            if (!showHidden) {//不显示隐藏文件
                where.append(" and (_data not like " + "'%" + "/." + "%')");
            }

            LogUtil.d(TAG, "DataTask :: doInBackground :: where = " + where);
            LogUtil.e(TAG, "DataTask :: doInBackground :: where = " + where);
            String order = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
            try {
                // dispatchAllQuery declares Exception, and this try block catches it, keeping the
                // rows added before the failure.
                cursor = mContext.getContentResolver().query(mUri, columns, where.toString(), null, order);
                dispatchAllQuery(showThumb, cursor);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            LogUtil.e(TAG, "DataTask ::: " + MVPStorage.this.mStorageName + " takes time = " + (System.currentTimeMillis() - start) / 1000 + "s");
            return picCount;
        }

        /**
         * Same row-to-FileInfo conversion as in DataTask, writing into this runnable's fileList.
         */
        private void dispatchAllQuery(boolean showThumb, Cursor cursor) throws Exception{
            LogUtil.i(TAG, "DataTask :: dispatchAllQuery ::");
            String filePath;
            String fileName;
            long id;
            int wid, hei;
            if (cursor != null && cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int pathColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int nameColIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int widthindex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                int heightindex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                LogUtil.d(TAG, "[------------------------------start--------------------------------------]");
                LogUtil.d(TAG, "DataTask ::mUri" + MVPStorage.this.mUri);
                do {
                    filePath = cursor.getString(pathColIndex);
                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }

                    id = cursor.getLong(idColIndex);
                    fileName = cursor.getString(nameColIndex);
                    if (TextUtils.isEmpty(fileName)) {
                        int beginIndex = filePath.lastIndexOf("/");
                        fileName = filePath.substring(beginIndex + 1, filePath.length());
                    }
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.id = id;
                    fileInfo.fileName = fileName;
                    fileInfo.modifiedTimeMillis = file.lastModified();
                    fileInfo.fileSize = file.length();
                    fileInfo.hasThumb = showThumb;
                    fileInfo.filePath = filePath;
                    fileInfo.isDir = false;
                    if (widthindex != -1) {
                        wid = cursor.getInt(widthindex);
                        fileInfo.width = wid;
                    }
                    if (heightindex != -1) {
                        hei = cursor.getInt(heightindex);
                        fileInfo.height = hei;
                    }
                    if (widthindex != -1 && heightindex != -1) {
                        if (fileInfo.width == 0 || fileInfo.height == 0) {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = true;
                            if (filePath != null && !filePath.equals("")) {
                                BitmapFactory.decodeFile(filePath, op);
                                fileInfo.width = op.outWidth;
                                fileInfo.height = op.outHeight;
                            }
                        }
                    }

                    fileList.add(fileInfo);
                } while (cursor.moveToNext());
                LogUtil.d(TAG, "[------------------------------done--------------------------------------]");
            }
        }

        /**
         * Kept per runnable, so each new request logs the time of its first folder row again.
         */
        private boolean logAnalyzeTime = true;

        /**
         * Same folder building as DataTask.dispatchPicQueryCursor, with the same column positions
         * per version and the same shared bucket map.
         */
        private void dispatchPicQueryCursor(Cursor cursor) {
            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: ");
            String path;
            String dirName;
            int count;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    double s = System.currentTimeMillis();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        path = cursor.getString(0);
                    } else {
                        path = cursor.getString(2);
                    }

                    path = path.substring(0, path.lastIndexOf("/"));

                    if (path != null) {
                        try {
                            LesafeState state = SafeCenterUtils.getPathState(mContext, path);
                            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: " + path + " => " + state);
                            if (state == LesafeState.BLACK) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            MVPStorage.mBucketIdMap.put(path, cursor.getString(2));
                        } else {
                            MVPStorage.mBucketIdMap.put(path, cursor.getString(1));
                        }


                        FileInfo fileInfo = new FileInfo();
                        fileInfo.filePath = path;
                        File dir = new File(path);

                        if (!dir.exists()) {
                            LogUtil.d(TAG, "DataTask :: dispatchPicQueryCursor :: dir not exists: " + path);
                            continue;
                        }
                        if (path.endsWith("/")) {
                            path = path.substring(0, path.length() - 1);
                        }
                        dirName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        fileInfo.fileName = dirName;
                        fileInfo.modifiedTimeMillis = dir.lastModified();
                        fileInfo.fileSize = dir.length();
                        fileInfo.hasThumb = false;
                        fileInfo.isDir = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            count = cursor.getInt(1);
                            fileInfo.fileCount = count;
                        }
                        LogUtil.i(TAG, "dispatchPicQueryCursor fileInfo.fileCount : " + fileInfo.fileCount);
                        LogUtil.i(TAG, "dispatchPicQueryCursor dirName : " + dirName);
                        LogUtil.i(TAG, "dispatchPicQueryCursor dirPath : " + path);
                        fileList.add(fileInfo);
                        LogUtil.i(TAG, "dispatchPicQueryCursor fileList.size : " + fileList.size());
                    }

                    if (logAnalyzeTime) {
                        logAnalyzeTime = false;
                        double e = System.currentTimeMillis();
                        LogUtil.e(TAG, "DataTask ::: " + MVPStorage.this.mStorageName + " analyze time = " + (e - s) / 1000 + "s");
                    }
                } while (cursor.moveToNext());
            }
            //查询全部图片路径，并分组
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Same merge as in DataTask: from Q on the per-image entries are collapsed into one per
                // folder with its count.
                fileList = GetNewList(fileList);
            }
        }


        /**
         * Hands fileList to the callback; from Q this is the merged list assigned in
         * dispatchPicQueryCursor.
         */
        @Override
        public void onPostExecute(Object result) {
            LogUtil.d(TAG, "onPostExecute+fileList ::");
            mCallback.onItemListGot(fileList);
        }
    }

}
