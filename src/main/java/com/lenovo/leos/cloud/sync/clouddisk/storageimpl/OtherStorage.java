/*
 * Presents one category of files (APK packages, archives or documents) from the device's
 * MediaStore as an IStorage with no directory tree of its own. The constructor picks an
 * extension-based SQL selection for the category and fixes it in mBaseWhere, and every count and
 * list query adds to that string, optionally with a date filter and a hidden-path filter read from
 * shared preferences at call time. Lists come from walking the cursor, skipping rows whose file is
 * no longer on disk, and filling FileInfo from the file itself. The same loop runs on the caller's
 * thread, in an AsyncTask or in a GetFilesThreadPool runnable, and each newer asynchronous request
 * first cancels the one held in a field. deleteItem and renameItem touch both disk and MediaStore,
 * deleteItems only issues the MediaStore delete, and moving, adding and capacity queries return
 * false, zero or null.
 */
package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.EnvironmentUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.GetFilesThreadPool;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SqlUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;
import com.syteza.net.exception.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OtherStorage implements IStorage {

    private static final String TAG = "OtherStorage";
    /**
     * Category fixed at construction; its ordinal selects the SQL filter, and APK alone turns on
     * hasThumb and getItemThumb.
     */
    private IStorage.Name mStorageName;
    private Context mContext;
    /**
     * Written by each isAvailable call with the current mount state and returned from there.
     */
    private boolean mIsAvailable = false;
    private ContentResolver mcontentResolver;
    /**
     * Holds the most recent AsyncTask started by getItemListInThread so a later call can cancel
     * it.
     */
    private DataTask mDataTask = null;

    /**
     * Category selection plus the format filter, built once in the constructor; every query method
     * copies it into a new StringBuilder before appending, so it is never changed.
     */
    private final String mBaseWhere;

    /**
     * Holds the most recent runnable submitted by getItemList(String, ...) so the next request can
     * cancel it first.
     */
    private OtherGetFileThread mOtherGetFileThread = null;

    /**
     * Matches paths whose last four characters, lowercased, are ".apk" and whose fifth-from-last
     * character is not '/': "/sdcard/a.APK" gives ".apk" and 'a', so it matches, while
     * "/sdcard/.apk" gives '/' there and is excluded as a bare extension.
     */
    private static final String sAppBaseWhere
            = " (lower(substr(_data, -4)) = '.apk' and substr(_data, -5, 1) != '/') ";

    /**
     * Same rule as the APK filter, applied to four-character ".zip" and ".rar" and three-character
     * ".7z"; for ".7z" the character checked for '/' is fourth from last, just before the dot.
     */
    private static final String sArchiveBaseWhere
            = " ((lower(substr(_data, -4)) in ('.zip', '.rar') and substr(_data, -5, 1) != '/') "
            + " or (lower(substr(_data, -3)) = '.7z' and substr(_data, -4, 1) != '/') ) ";

    /**
     * Four-character and five-character extensions are grouped separately because the substr
     * offsets differ; e.g. "/docs/r.docx" is matched by the second group through ".docx" and 'r'
     * at position -6.
     */
    private static final String sDocBaseWhere
            = " ((lower(substr(_data, -4)) in ('.htm', '.pdf', '.txt', '.doc', '.ppt', '.xls') "
            + "and substr(_data, -5, 1) != '/') "
            + " or (lower(substr(_data, -5)) in ('.epub', '.mobi', '.html', '.docx', '.pptx', '.xlsx') "
            + "and substr(_data, -6, 1) != '/')) ";

    public OtherStorage(Context context, IStorage.Name name) {

        LogUtil.i(TAG, "OtherStorage :: context = " + context + ", name = " + name);

        // The application context is kept instead of the passed-in one; the content resolver here
        // and the shared preferences read in isHiddenItemShown both come from it.
        mContext = context.getApplicationContext();
        mStorageName = name;
        mcontentResolver = mContext.getContentResolver();

        // 根据不同的分类设置不同的查询条件
        String where = sAppBaseWhere;
        // Categories are compared by ordinal; any name other than APK, DOC or ZIP falls through
        // with the APK selection already assigned above.
        if (mStorageName.ordinal() == IStorage.Name.APK.ordinal()) {
            // an APK file
            where = sAppBaseWhere;
        } else if (mStorageName.ordinal() == IStorage.Name.DOC.ordinal()) {
            // a document file
            where = sDocBaseWhere;
        } else if (mStorageName.ordinal() == IStorage.Name.ZIP.ordinal()) {
            // a zip file
            where = sArchiveBaseWhere;
        }

        // format 12289 为文件夹, 将其过滤
        mBaseWhere = where + " and (format != 12289) ";

    }

    @Override
    public Name getStorageName() {
        return mStorageName;
    }

    @Override
    public Type getStorageType() {
        return Type.CATEGORY;
    }

    @Override
    public boolean isAvailable() {
        // Re-reads the mount state on every call rather than trusting the cached field.
        mIsAvailable = EnvironmentUtils.isExternalStorageMounted();
        return mIsAvailable;
    }

    @Override
    public String getRootPath() {
        return null;
    }

    @Override
    public long getFreeCapacityByByte() {
        return 0;
    }

    @Override
    public long getTotalCapacityByByte() {
        return 0;
    }

    /**
     * 获取文件总数
     */
    @Override
    public long getItemCount() {

        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        // COUNT(*) makes the query return a single aggregate row; TITLE and DATA in the same row
        // come from one matched file under SQLite's bare-column rule and are only logged.
        String[] projection = new String[]{" COUNT(*) ", MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA};

        int count = 0;

        where.append(mBaseWhere);
        // The hidden-item setting is read at call time; when off, "%/.%" drops any path with a
        // component starting with a dot, such as "/sdcard/.cache/a.zip" or "/sdcard/.a.pdf".
        if(!isHiddenItemShown()){
            where.append(" and (_data not like '%/.%') ");
        }
        Cursor cursor = null;
        try {
            cursor = mcontentResolver.query(uri, projection, where.toString(), null, null);
            // A null cursor, an empty result or any exception leaves count at 0, so callers cannot
            // tell a failed query from an empty category.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                LogUtil.i(TAG, "getItemCount title : " + title);
                LogUtil.i(TAG, "getItemCount path : " + path);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "getItemCount ::  " + mStorageName + " count = " + count);

        return (long) count;
    }

    /**
     * 获取指定时间之后新增或修改的文件数
     */
    @Override
    public long getNewItemCount(long dateTimeStamp) {

        List<FileInfo> apkList = new ArrayList<>();

        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        String[] projection = new String[]{"count(*)", MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA};

        // The added clause keeps rows modified or added after dateTimeStamp; MediaStore stores
        // these times in seconds, so the millisecond argument is divided by 1000 with truncation,
        // e.g. 12999 becomes 12 and a file stamped at second 12 fails the strict ">" test.
        int newCount = 0;

        where.append(mBaseWhere);

        where.append(" and ((");
        where.append(MediaStore.Files.FileColumns.DATE_MODIFIED);
        where.append(" > ");
        where.append(dateTimeStamp / 1000);
        where.append(")");
        where.append(" or (");
        where.append(MediaStore.Files.FileColumns.DATE_ADDED);
        where.append(" > ");
        where.append(dateTimeStamp / 1000);
        where.append("))");

        if(!isHiddenItemShown()){
            where.append(" and (_data not like '%/.%') ");
        }

        LogUtil.d(TAG, "getNewItemCount :: " + mStorageName + " where = " + where.toString());

        Cursor cursor = null;
        try {
            cursor = mcontentResolver.query(uri, projection, where.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                newCount = cursor.getInt(0);
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                LogUtil.i(TAG, "getNewItemCount title : " + title);
                LogUtil.i(TAG, "getNewItemCount path : " + path);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "getNewItemCount ::  " + mStorageName + " newCount = " + newCount);

        return (long) newCount;
    }

    /**
     * 获取文件列表
     */
    @Override
    public void getItemList(String event, GetItemListCallback callback, GetProgressCallback progress) {

        LogUtil.d(TAG, "getItemList");

        // Only the latest request is meant to deliver results, so the runnable from the previous
        // call is cancelled before a new one replaces it in the field.
        if (mOtherGetFileThread != null) {
            mOtherGetFileThread.cancel();
        }

        mOtherGetFileThread = new OtherGetFileThread(event, callback);
        // The request is queued on the shared pool and this method returns at once; the list
        // reaches callback.onItemListGot when the runnable's onPostExecute is called.
        GetFilesThreadPool.getInstance().addRunnable(mOtherGetFileThread);
    }

    @Override
    public void getItemListInThread(String path, Boolean needSync, GetItemListCallback callback, GetProgressCallback progress) {

        // cancel(true) may interrupt the old task's thread, and a cancelled AsyncTask skips
        // onPostExecute, so a superseded task does not call its callback.
        if (mDataTask != null) {
            mDataTask.cancel(true);
        }

        mDataTask = new DataTask(path, callback);
        // THREAD_POOL_EXECUTOR lets this task run in parallel rather than queueing behind other
        // AsyncTasks on the default serial executor.
        mDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[]) null);
    }

    @Override
    public List<FileInfo> getItemList(String path){

        // Runs the listing query on the caller's thread and returns the list directly; the
        // asynchronous variants repeat the same loop.
        ArrayList<FileInfo> fileList = new ArrayList<>();
        LogUtil.d(TAG, "getItemList DataTask");
        LogUtil.e("time3", "getItemList :: " + "doInBackground ::");

        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,             // 0
                MediaStore.Files.FileColumns.TITLE,           // 1
                MediaStore.Files.FileColumns.DATA,            // 2
                MediaStore.Files.FileColumns.DATE_MODIFIED,   // 3
                MediaStore.Files.FileColumns.SIZE,            // 4
        };

        StringBuilder where = new StringBuilder();
        Uri uri = MediaStore.Files.getContentUri("external");
        where.append(mBaseWhere);
        // Thumbnails are only offered for APK entries, matching getItemThumb, which returns a
        // drawable only for that category.
        boolean hasThumb = mStorageName.ordinal() == Name.APK.ordinal();
        if(!isHiddenItemShown()){
            where.append(" and (_data not like '%/.%') ");
        }
        LogUtil.d(TAG, "getItemList :: " + mStorageName + " where = " + where.toString());
        LogUtil.e("time3", "getItemList :: " + mStorageName + " where = " + where.toString());
        Cursor cursor = null;
        try {
            cursor = mcontentResolver.query(uri, projection, where.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index_id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int index_data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                LogUtil.e("time3", "DataTask :: " + "===");
                do {
                    String filePath = cursor.getString(index_data);
                    File file = new File(filePath);
                    // MediaStore can still hold rows for files removed from disk, so each row is
                    // checked against the file system and stale ones are skipped.
                    if (file != null && file.exists()) {
                        int id = cursor.getInt(index_id);
                        // The name is the text after the last '/'; a name whose only dot is at
                        // index 0, such as ".pdf", is skipped, while "a.b.pdf" and ".x.pdf" have
                        // their last dot further in and are kept.
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // if FileName is empty(".jpg"), exclude it
                        if (fileName.lastIndexOf(".") != 0) {
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.id = id;
                            fileInfo.isDir = false;
                            fileInfo.isHidden = false;
                            fileInfo.fileName = fileName;
                            fileInfo.filePath = filePath;
                            // Size and modification time come from the file itself, in bytes and
                            // milliseconds, not from the cursor's SIZE and DATE_MODIFIED columns.
                            fileInfo.fileSize = file.length();
                            fileInfo.modifiedTimeMillis = file.lastModified();
                            // 设置是否支持展示缩略图
                            fileInfo.hasThumb = hasThumb;

                            LogUtil.d(TAG, "getItemList ::  " + mStorageName + " fileName = " + fileName);
                            fileList.add(fileInfo);
                        }
                    }
                    // Checking the interrupt flag after each row lets an interrupted caller stop
                    // early and return the partial list gathered so far.
                    if (!cursor.moveToNext() || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                } while(true);
                LogUtil.e("time3", "getItemList :: " + "===1111");
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return fileList;
    }

    @Override
    public boolean deleteItem(String itemPath, boolean needSync) throws StorageException {
        //判断是否删除成功
        boolean deleted = true;

        // The path is escaped and wrapped in quotes by hand, so the whole selection depends on
        // SqlUtils.sqlEscapeString handling any single quote in the path.
        String where = MediaStore.Files.FileColumns.DATA + " = '"
                + SqlUtils.sqlEscapeString(itemPath) + "'";

        Uri uri = MediaStore.Files.getContentUri("external");

        int countdel = -1;
        try {
            countdel = mcontentResolver.delete(uri, where, null);
        } catch (Exception e) {
            //如果删除失败,  可能是文件名中包含单引号
            if(itemPath != null && itemPath.contains("'")) {
                // A path containing a single quote gets one more delete attempt; other failures
                // are only logged and countdel stays -1, which makes the result false.
                LogUtil.e(TAG, "itemPath = " + itemPath);
                where = MediaStore.Files.FileColumns.DATA + " = '"
                        + SqlUtils.sqlEscapeString(itemPath) + "'";

                try {
                    countdel = mcontentResolver.delete(uri, where, null);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "delete item error");
                }
            } else {
                LogUtil.e(TAG, "delete Item error");
            }
        }

        // Only a positive number of removed rows counts as success; zero rows, e.g. for a path
        // MediaStore does not know, also gives false.
        if (countdel > 0) {
            deleted = true;
        } else {
            deleted = false;
        }

        File delfile = new File(itemPath);
        // Because of short-circuit evaluation the file is deleted from disk only when the
        // MediaStore row was removed; otherwise it stays and false is returned.
        deleted = deleted && delfile.delete();

        return deleted;
    }

    @Override
    public boolean addItem(FileInfo item) throws StorageException {
        return false;
    }

    @Override
    public boolean deleteItems(ArrayList<String> items) throws StorageException {

        boolean deleted = false;
        // Builds "_data in ( 'a', 'b' )" with each escaped path quoted and comma-separated after
        // the first, so all paths go out in one delete.
        StringBuffer sb = new StringBuffer();
        sb.append(MediaStore.Files.FileColumns.DATA + " in ( ");
        for (int i = 0; i < items.size(); i++) {
            if (i == 0) {
                sb.append("'" + SqlUtils.sqlEscapeString(items.get(i)) + "'");
            } else {
                sb.append(", '" + SqlUtils.sqlEscapeString(items.get(i)) + "'");
            }
        }
        sb.append(" )");

        Uri uri = MediaStore.Files.getContentUri("external");
        // Returns true when at least one row was removed, even if fewer rows than paths were
        // matched; unlike deleteItem, exceptions from the resolver propagate to the caller.
        int countdel = mcontentResolver.delete(uri, sb.toString(), null);
        if (countdel > 0) {
            deleted = true;
        }

        return deleted;
    }

    @Override
    public boolean moveItems(List<String> selItem, String desDir, boolean cut, ProgressCallback callback) throws StorageException {
        return false;
    }

    @Override
    public boolean moveItem(String itemPath, String newdir, boolean needSync, ProgressCallback callback) throws StorageException {
        return false;
    }

    @Override
    public boolean renameItem(String oldPath, String newPath) throws StorageException {

        Uri uri = MediaStore.Files.getContentUri("external");
        boolean bRename = false;
        // Null paths or a missing source file return false before anything on disk or in
        // MediaStore is touched.
        if (oldPath == null || newPath == null)
            return bRename;

        File fold = new File(oldPath);
        if (!fold.exists()) {
            return bRename;
        }
        File fnew = new File(newPath);
        boolean ret = false;
        try {
            // If renameTo fails or throws, ret stays false and MediaStore is left unchanged.
            ret = fold.renameTo(fnew);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret) {
            // The old path is passed as a bound argument, so unlike the delete methods no manual
            // escaping is needed.
            String where = MediaStore.Files.FileColumns.DATA + "=?";
            mcontentResolver.delete(uri, where, new String[]{oldPath});

            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, newPath);
            // The new row holds only the path; the scan broadcast below asks the media scanner to
            // fill in the remaining columns for the new file.
            mcontentResolver.insert(uri, values);

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(newPath)));
            mContext.sendBroadcast(intent);

            bRename = true;
        }

        return bRename;

    }

    @Override
    public void cancelMovingOption() {

    }

    @Override
    public void getCommomApplication(GetCommomAppFileInfoCallBack callback) {

    }

    @Override
    public void getQuickEntry(Context context, GetQuickEntryCallBack callback, int number) {

    }

    private boolean isHiddenItemShown() {
        // Read on every query so a change to the show-hidden setting applies to the next count or
        // list; an absent key reads as false, which filters hidden paths.
        SharedPreferences sp
                = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        boolean isShowHiddenFiles
                = sp.getBoolean("Perference.Setting.ShowHidden", false);

        return isShowHiddenFiles;
    }

    @Override
    public void getLastGroup(GetLastGroupCallBack callback) {

    }

    @Override
    public Drawable getItemThumb(String itemPath) {

        // Only the APK category produces a drawable, read from the package file; other categories
        // return null.
        if (getStorageName() == Name.APK) {
            return ThumbUtils.getDrawableForApk(mContext, itemPath);
        } else {
            return null;
        }
    }

    @Override
    public List<FileInfo> getCommonAppFile() {
        return null;
    }

    /**
     * Background variant used by getItemListInThread: doInBackground fills fileList off the main
     * thread and onPostExecute hands it to the callback on the main thread.
     */
    class DataTask extends AsyncTask<Integer, String, Integer> {

        /**
         * Each task owns its own list, so a cancelled task and its replacement never share
         * results.
         */
        private ArrayList<FileInfo> fileList = new ArrayList<>();
        private GetItemListCallback mCallback;

        public DataTask(String opt, GetItemListCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            LogUtil.d(TAG, "DataTask");
            LogUtil.e("time3", "DataTask :: " + "doInBackground ::");

            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,             // 0
                    MediaStore.Files.FileColumns.TITLE,           // 1
                    MediaStore.Files.FileColumns.DATA,            // 2
                    MediaStore.Files.FileColumns.DATE_MODIFIED,   // 3
                    MediaStore.Files.FileColumns.SIZE,            // 4
            };

            StringBuilder where = new StringBuilder();
            Uri uri = MediaStore.Files.getContentUri("external");
            where.append(mBaseWhere);
            boolean hasThumb = mStorageName.ordinal() == Name.APK.ordinal();
            if(!isHiddenItemShown()){
                where.append(" and (_data not like '%/.%') ");
            }
            LogUtil.d(TAG, "DataTask :: " + mStorageName + " where = " + where.toString());
            LogUtil.e("time3", "DataTask :: " + mStorageName + " where = " + where.toString());
            Cursor cursor = null;
            try {
                cursor = mcontentResolver.query(uri, projection, where.toString(), null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index_id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int index_data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    LogUtil.e("time3", "DataTask :: " + "===");
                    // Unlike the synchronous getItemList, this loop does not check for
                    // cancellation or interruption, so a cancelled task still walks the whole
                    // cursor before stopping.
                    do {
                        String filePath = cursor.getString(index_data);
                        File file = new File(filePath);
                        if (file != null && file.exists()) {
                            int id = cursor.getInt(index_id);
                            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            // if FileName is empty(".jpg"), exclude it
                            if (fileName.lastIndexOf(".") != 0) {
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.id = id;
                                fileInfo.isDir = false;
                                fileInfo.isHidden = false;
                                fileInfo.fileName = fileName;
                                fileInfo.filePath = filePath;
                                fileInfo.fileSize = file.length();
                                fileInfo.modifiedTimeMillis = file.lastModified();
                                // 设置是否支持展示缩略图
                                fileInfo.hasThumb = hasThumb;

                                LogUtil.d(TAG, "DataTask ::  " + mStorageName + " fileName = " + fileName);
                                fileList.add(fileInfo);
                            }
                        }
                    } while(cursor.moveToNext());
                    LogUtil.e("time3", "DataTask :: " + "===1111");
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
            // The return value is ignored; the result travels through fileList.
            return 0;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground; an empty list is delivered when the
            // query failed or matched nothing.
            mCallback.onItemListGot(fileList);
        }
    }

    /**
     * Runnable used by getItemList(String, ...): it runs the same listing loop as DataTask inside
     * GetFilesThreadPool and reports through the same callback type.
     */
    class OtherGetFileThread extends GetFilesThreadPool.GetFileRunnable {

        /**
         * Filled by doInBackground and read by onPostExecute, so the pool must call them in that
         * order for the callback to receive the rows.
         */
        private ArrayList<FileInfo> fileList = new ArrayList<>();
        private GetItemListCallback mCallback;

        public OtherGetFileThread(String opt, GetItemListCallback callback) {
            super(TAG);
            mCallback = callback;
        }

        @Override
        public Object doInBackground() {

            LogUtil.d(TAG, "DataTask");
            LogUtil.e("time3", "DataTask :: " + "doInBackground ::");

            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,             // 0
                    MediaStore.Files.FileColumns.TITLE,           // 1
                    MediaStore.Files.FileColumns.DATA,            // 2
                    MediaStore.Files.FileColumns.DATE_MODIFIED,   // 3
                    MediaStore.Files.FileColumns.SIZE,            // 4
            };

            StringBuilder where = new StringBuilder();
            Uri uri = MediaStore.Files.getContentUri("external");
            where.append(mBaseWhere);
            boolean hasThumb = mStorageName.ordinal() == Name.APK.ordinal();
            if(!isHiddenItemShown()){
                where.append(" and (_data not like '%/.%') ");
            }
            LogUtil.d(TAG, "DataTask :: " + mStorageName + " where = " + where.toString());
            LogUtil.e("time3", "DataTask :: " + mStorageName + " where = " + where.toString());
            Cursor cursor = null;
            try {
                cursor = mcontentResolver.query(uri, projection, where.toString(), null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index_id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int index_data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    LogUtil.e("time3", "DataTask :: " + "===");
                    do {
                        String filePath = cursor.getString(index_data);
                        File file = new File(filePath);
                        if (file != null && file.exists()) {
                            int id = cursor.getInt(index_id);
                            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            // if FileName is empty(".jpg"), exclude it
                            if (fileName.lastIndexOf(".") != 0) {
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.id = id;
                                fileInfo.isDir = false;
                                fileInfo.isHidden = false;
                                fileInfo.fileName = fileName;
                                fileInfo.filePath = filePath;
                                fileInfo.fileSize = file.length();
                                fileInfo.modifiedTimeMillis = file.lastModified();
                                // 设置是否支持展示缩略图
                                fileInfo.hasThumb = hasThumb;

                                LogUtil.d(TAG, "DataTask ::  " + mStorageName + " fileName = " + fileName);
                                fileList.add(fileInfo);
                            }
                        }
                    } while(cursor.moveToNext());
                    LogUtil.e("time3", "DataTask :: " + "===1111");
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }

        @Override
        public void onPostExecute(Object mResult) {
            // Delivers the collected list; which thread this runs on is decided by
            // GetFilesThreadPool.
            mCallback.onItemListGot(fileList);
        }


    }


}
