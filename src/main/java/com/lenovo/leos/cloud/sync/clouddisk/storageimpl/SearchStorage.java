/*
 * Searches the external MediaStore files table for a keyword, presents the results as a storage
 * category, and deletes and renames files with media-scanner updates. Both searches query for
 * paths containing the keyword, newest first. Each row is then checked against the file system,
 * and an entry is kept only if its file name, not just a parent folder, contains the keyword. The
 * callback form of getItemList runs on an AsyncTask, reporting a running count and then the full
 * list. The one-argument form runs on the calling thread and also skips files under 30 KB.
 */
package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SqlUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;
import com.syteza.net.exception.StorageException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchStorage implements IStorage {
    private static final String TAG = "SearchStorage";

    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully constructed object to other threads.
     */
    private static volatile SearchStorage mInstance;
    private Context mContext;

    private SearchStorage(Context paramContext) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's component.
        mContext = paramContext.getApplicationContext();
    }

    /**
     * Only the first call's context is used; contexts passed after the instance exists are
     * ignored.
     */
    public static SearchStorage getInstance(Context pContext) {
        if (mInstance == null) {
            synchronized (SearchStorage.class) {
                if (mInstance == null) {
                    mInstance = new SearchStorage(pContext);
                }
            }
        }
        return mInstance;
    }

    @Override
    public Name getStorageName() {
        return Name.SEARCH;
    }

    @Override
    public Type getStorageType() {
        return Type.CATEGORY;
    }

    @Override
    public String getRootPath() {
        return null;
    }

    /**
     * The search started most recently; starting a new one cancels it, so only the latest
     * keyword's results reach a callback, because a cancelled AsyncTask runs onCancelled instead
     * of onPostExecute.
     */
    private KeywordTask mCurrentDataTask;

    /**
     * Must be called on the main thread, as AsyncTask execution requires. A blank keyword cancels
     * the previous search and reports null at once without starting a task; otherwise the trimmed
     * keyword is searched on the shared thread pool rather than the default serial executor.
     */
    @Override
    public void getItemList(String pKeyword, GetItemListCallback pCallback, GetProgressCallback pProCallback) {
        if (mCurrentDataTask != null) {
            mCurrentDataTask.cancel(true);
        }
        if (pKeyword == null || pKeyword.trim().length() == 0) {
            pCallback.onItemListGot(null);
            return;
        }
        pKeyword = pKeyword.trim();
        mCurrentDataTask = new KeywordTask(pCallback, pProCallback);
        mCurrentDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pKeyword);
    }

    /**
     * Holds one search's state; fileList is filled on the worker thread and handed whole to the
     * callback only when the task finishes without being cancelled.
     */
    class KeywordTask extends AsyncTask<String, String, Integer> {
        private ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        private boolean showHidden;
        private GetItemListCallback mCallback;
        private GetProgressCallback mProCallback;

        public KeywordTask(GetItemListCallback pCallback, GetProgressCallback pProCallback) {
            this.mCallback = pCallback;
            this.mProCallback = pProCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before the background work starts, so the hidden-file choice
            // stays fixed for the whole run.
            SharedPreferences pref = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
            this.showHidden = pref.getBoolean("Perference.Setting.ShowHidden", false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Lower-cased with a fixed locale so the later contains() check on the lower-cased
            // file name is case-insensitive regardless of the device language.
            String keyword = params[0].toLowerCase(Locale.ENGLISH);
            LogUtil.d(TAG, "KeywordTask :: doInBackground :: search " + keyword + " begin");

            int count = 0;
            Cursor cursor = null;
            Uri contentUri = Files.getContentUri("external");
            String[] columns = new String[]{FileColumns._ID, FileColumns.DATA, FileColumns.DATE_MODIFIED, FileColumns.SIZE};
            // LIKE on the full path also matches the keyword in any directory segment, so file
            // names are checked again below. When hidden files are not shown, '%/.%' drops any
            // path with a segment starting with a dot, e.g. /sdcard/.thumbs/a.jpg.
            String selection = "(" + MediaColumns.DATA + " like ?";
            if (!showHidden) { // 不显示隐藏文件时排除隐藏路径
                selection += " and (" + MediaColumns.DATA + " not like '%/.%')";
            }
            selection += ")";

            try {
                cursor = mContext.getContentResolver().query(contentUri, columns, selection, new String[]{"%" + keyword + "%"}, MediaColumns.DATE_MODIFIED + " desc");
                // moveToFirst is false for an empty result, so nothing is added and the callback
                // later receives an empty list.
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex(MediaColumns._ID);
                    int pathIndex = cursor.getColumnIndex(MediaColumns.DATA);
                    do {
                        // 判断线程是否被取消
                        if (this.isCancelled()) {
                            LogUtil.d(TAG, "KeywordTask :: doInBackground :: search [" + keyword + "] had canceled");
                            // Stops reading rows; the entries gathered so far are not delivered,
                            // since a cancelled task never reaches onPostExecute.
                            break;
                        }

                        String path = cursor.getString(pathIndex);
                        File file = new File(path);

                        // Index rows can outlive their files; continue inside the do-while still
                        // runs moveToNext, so the next row is read.
                        if (!file.exists()) {
                            LogUtil.d(TAG, "doInBackground :: file not exists: " + path);
                            continue;
                        }

                        long id = cursor.getLong(idIndex);
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.id = id;
                        if (file.isDirectory()) {
                            // 统计文件夹内的文件个数
                            fileInfo.isDir = true;
                            // fileCount counts direct children only, skipping dot-names unless
                            // hidden files are shown; it keeps its default value when listFiles
                            // returns null.
                            File[] files = file.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String n) {
                                    return showHidden || (!n.startsWith("."));
                                }
                            });
                            if (files != null) {
                                fileInfo.fileCount = files.length;
                            }
                        } else {
                            fileInfo.isDir = false;
                        }
                        // Takes the text after the last slash, e.g. /sdcard/Docs/a.txt gives
                        // a.txt.
                        fileInfo.fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        // Example: keyword "docs" matches /sdcard/Docs/a.txt in the query, but
                        // a.txt does not contain it, so the row is dropped here.
                        if (fileInfo.fileName.toLowerCase(Locale.ENGLISH).contains(keyword)) {
                            fileInfo.modifiedTimeMillis = file.lastModified();
                            fileInfo.fileSize = file.length();
                            if (file.isDirectory()) {
                                fileInfo.hasThumb = false;
                            } else {
                                fileInfo.hasThumb = ThumbUtils.getThumbnailType(file) != null;
                            }
                            fileInfo.filePath = path;
                            this.fileList.add(fileInfo);
                            // The count rises only for kept entries. It is sent as text and parsed
                            // back in onProgressUpdate on the main thread.
                            this.publishProgress(Integer.toString(++count));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any query or file error ends the loop; the entries gathered before it are still
                // delivered by onPostExecute.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The return value is not used; onPostExecute delivers fileList instead.
            return 0;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProCallback.onProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            LogUtil.d(TAG, "KeywordTask :: onCancelled ::");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mCallback.onItemListGot(fileList);
        }
    }

    @Override
    public void getItemListInThread(String pDirPath, Boolean pIsRefresh, GetItemListCallback pCallback, GetProgressCallback pProCallback) {

    }

    @Override
    public void getLastGroup(GetLastGroupCallBack callBack) {

    }

    @Override
    public void cancelMovingOption() {

    }

    @Override
    public long getItemCount() {
        return 0;
    }

    @Override
    public long getNewItemCount(long pLastTime) {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        // Reports this storage as not available to callers.
        return false;
    }

    @Override
    public boolean deleteItem(String pItemPath, boolean doScan) throws StorageException {
        // The media scanner runs only when deletion succeeded and the caller asked for a scan.
        boolean ret = FileUtil.deleteFiles(pItemPath);
        if (ret && doScan) {
            MediaScannerHelper.scanFile(this.mContext, pItemPath);
        }
        return ret;
    }

    @Override
    public boolean deleteItems(ArrayList<String> files) throws StorageException {
        // Here the scan covers every given path whatever deleteFiles returned.
        boolean ret = FileUtil.deleteFiles(files);
        MediaScannerHelper.scanFile(this.mContext, files);
        return ret;
    }

    @Override
    public boolean renameItem(String pSrcItemPath, String pDestItemPath) throws StorageException {
        boolean ret = false;
        Uri external = MediaStore.Files.getContentUri("external");

        // Null paths or a missing source give false without touching the file system or the index.
        if (pSrcItemPath == null || pDestItemPath == null) {
            return ret;
        }

        File srcFile = new File(pSrcItemPath);
        if (!srcFile.exists()) {
            return ret;
        }

        // Captured before renaming, because afterwards the old path no longer exists and
        // isDirectory would return false.
        boolean flag = (srcFile.isDirectory() ? true : false);

        File newFile = new File(pDestItemPath);
        ret = srcFile.renameTo(newFile);

        //redraw media scanner
        this.mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(pSrcItemPath))));
        this.mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(pDestItemPath))));

        // For a renamed folder, index rows under the old path are deleted, using the path passed
        // through SqlUtils.sqlEscapeLikeString with "/%" appended. That pattern matches
        // descendants such as /sdcard/A/x.jpg but not /sdcard/AB. syncAll then rescans everything
        // under the new path.
        if (ret && flag) {
            String wherePath = SqlUtils.sqlEscapeLikeString(pSrcItemPath);

            try {
                this.mContext.getContentResolver().delete(external, "_data like '" + wherePath + "/%'", null);
            } catch (Throwable e) {
                throw e;
            }

            syncAll(newFile);
        }
        return ret;
    }

    /**
     * Broadcasts a scan for the given path, then walks its tree depth first, broadcasting each
     * file and recursing into subfolders; a folder whose listFiles returns null ends that branch.
     */
    private void syncAll(File paramFile) {
        this.mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(paramFile)));
        if (paramFile.isDirectory()) {
            File[] files = paramFile.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    syncAll(file);
                } else {
                    this.mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                }
            }
        }
    }

    @Override
    public boolean addItem(FileInfo pItem) throws StorageException {
        return false;
    }

    @Override
    public Drawable getItemThumb(String pItemPath) {
        // Delegates to ThumbUtils using the application context held by the singleton.
        Drawable thumb = ThumbUtils.getDrawableForFile(this.mContext, pItemPath);
        return thumb;
    }

    @Override
    public boolean moveItem(String pSrcItemPath, String pDestItemPath, boolean pDeleteSrc, ProgressCallback pCallback) throws StorageException {
        return false;
    }

    @Override
    public boolean moveItems(List<String> pSrcPaths, String pDestPath, boolean pDeleteSrc, ProgressCallback pCallback) throws StorageException {
        return false;
    }

    @Override
    public long getTotalCapacityByByte() {
        return 0;
    }

    @Override
    public long getFreeCapacityByByte() {
        return 0;
    }

    /**
     * Synchronous search on the caller's thread. Unlike the callback form, the keyword is not
     * trimmed, an empty one yields an empty list rather than null, and the hidden-file setting is
     * read on each call.
     */
    @Override
    public List<FileInfo> getItemList(String pInputKeyword) {
        List<FileInfo> result = new ArrayList<FileInfo>();
        if (pInputKeyword == null || pInputKeyword.length() == 0) {
            return result;
        }
        SharedPreferences pref = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        boolean showHidden = pref.getBoolean("Perference.Setting.ShowHidden", false);
        String keyword = pInputKeyword.toLowerCase(Locale.ENGLISH);
        LogUtil.d(TAG, "getItemList KeywordTask :: doInBackground :: search " + keyword + " begin");

        Cursor cursor = null;
        Uri contentUri = Files.getContentUri("external");
        String[] columns = new String[]{FileColumns._ID, FileColumns.DATA, FileColumns.DATE_MODIFIED, FileColumns.SIZE};
        String selection = "(" + MediaColumns.DATA + " like ?";
        if (!showHidden) { // 不显示隐藏文件时排除隐藏路径
            selection += " and (" + MediaColumns.DATA + " not like '%/.%')";
        }
        selection += ")";

        try {
            cursor = mContext.getContentResolver().query(contentUri, columns, selection, new String[]{"%" + keyword + "%"}, MediaColumns.DATE_MODIFIED + " desc");
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(MediaColumns._ID);
                int pathIndex = cursor.getColumnIndex(MediaColumns.DATA);
                do {
                    String path = cursor.getString(pathIndex);
                    File file = new File(path);

                    if (!file.exists()) {
                        LogUtil.d(TAG, "doInBackground :: file not exists: " + path);
                        continue;
                    } else if (file.isFile() && file.length() < 30 * 1024) {
                        LogUtil.d(TAG, "doInBackground :: file less than 30K" + path);
                        continue;
                    }


                    long id = cursor.getLong(idIndex);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.id = id;
                    if (file.isDirectory()) {
                        // 统计文件夹内的文件个数
                        fileInfo.isDir = true;
                        File[] files = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String n) {
                                return showHidden || (!n.startsWith("."));
                            }
                        });
                        if (files != null) {
                            fileInfo.fileCount = files.length;
                        }
                    } else {
                        fileInfo.isDir = false;
                    }
                    fileInfo.fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                    if (fileInfo.fileName.toLowerCase(Locale.ENGLISH).contains(keyword)) {
                        fileInfo.modifiedTimeMillis = file.lastModified();
                        fileInfo.fileSize = file.length();
                        if (file.isDirectory()) {
                            fileInfo.hasThumb = false;
                        } else {
                            fileInfo.hasThumb = ThumbUtils.getThumbnailType(file) != null;
                        }
                        fileInfo.filePath = path;
                        result.add(fileInfo);
                    }
                } while (cursor.moveToNext() && !Thread.currentThread().isInterrupted());
            }
        } catch (Exception e) {
            // On error the partial result gathered so far is still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void getQuickEntry(Context mContext, GetQuickEntryCallBack callBack, int mMaxNumber) {

    }

    @Override
    public void getCommomApplication(GetCommomAppFileInfoCallBack callBack) {

    }

    @Override
    public List<FileInfo> getCommonAppFile() {
        return null;
    }
}
