/*
 * Downloads one HTTP file as up to ten byte ranges that run in parallel, then joins them into a
 * single file. A task is built from a tag and request, or from an existing HttpProgress, and
 * configured with chained setters. Call save() and then start(). start() checks the registry and
 * calls dispatchDownload, which probes the size with a Range request and splits the length into
 * ranges. It hands each range to OkHttpDownload with its own cache file, then polls the futures
 * until all have ended. Every range writes into one shared .tmp file, and each range's listener
 * adds its byte count into mBlockProgress and mProgress. The status stored in mProgress decides
 * what start() and pause() do: postPause sets 3, postOnError sets 4 and postOnFinish sets 5.
 */
package com.syteza.net.server.download;

import android.content.ContentValues;
import android.text.TextUtils;

import com.syteza.net.db.DownloadDaoImpl;
import com.syteza.net.exception.HttpException;
import com.syteza.net.exception.StorageException;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.base.Request;
import com.syteza.net.server.OkHttpBlockDownload;
import com.syteza.net.server.OkHttpDownload;
import com.syteza.net.utils.HttpUtils;
import com.syteza.net.utils.IOUtils;
import com.syteza.net.utils.NetLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 分块多线程下载任务
 */
public class DownloadBlockTask<T> {

    private static final int BUFFER_SIZE = 8192;
    /**
     * Upper bound on ranges per download, however large the file.
     */
    private final int MAX_THREAD_COUNT = 10;
    /**
     * Target bytes per range. It is a float so the thread-count division stays fractional and ceil
     * can round it up.
     */
    private final float SINGLE_THREAD_DOWNLOAD_SIZE = 5 * 1024 * 1024;

    private HttpProgress mProgress;
    /**
     * Latest byte count of each range, indexed by threadId and written from range listener
     * callbacks. A new array is made on each dispatch, and volatile covers only the reference, not
     * the elements.
     */
    private volatile long[] mBlockProgress;
    /**
     * Shared file that all ranges write into at their own offsets. It is renamed to the final name
     * only after its length equals totalSize.
     */
    private File mTmpFile;
    /**
     * Listeners keyed by their tag. Registering a second listener with the same tag replaces the
     * first.
     */
    private Map<Object, DownloadListener> listeners;
    private ThreadPoolExecutor executor;

    /**
     * Keeps the given record's status as it is, so start() acts on whatever state that record
     * already holds.
     */
    public DownloadBlockTask(HttpProgress progress) {
        HttpUtils.checkNotNull(progress, "progress == null");
        mProgress = progress;
        this.executor = OkHttpBlockDownload.getInstance().getThreadPool().getExecutor();
        listeners = new HashMap<>();
    }

    /**
     * totalSize starts at -1 so that requestContentLength fills it from the response body.
     */
    public DownloadBlockTask(String tag, Request<File, ? extends Request> request) {
        HttpUtils.checkNotNull(tag, "tag == null");
        mProgress = new HttpProgress();
        mProgress.tag = tag;
        mProgress.folder = OkHttpBlockDownload.getInstance().getFolder();
        mProgress.url = request.getBaseUrl();
        mProgress.status = 0;
        mProgress.totalSize = -1;
        mProgress.request = request;
        this.executor = OkHttpBlockDownload.getInstance().getThreadPool().getExecutor();
        listeners = new HashMap<>();
    }

    /**
     * 下载文件夹
     */
    public DownloadBlockTask folder(String folder) {
        // A blank or whitespace-only folder is ignored and the previous folder stays.
        if (folder != null && !TextUtils.isEmpty(folder.trim())) mProgress.folder = folder;
        else NetLogger.w("folder is null, ignored!");
        return this;
    }

    /**
     * 文件名
     */
    public DownloadBlockTask fileName(String fileName) {
        // A blank name is ignored. The name can then come from the server during dispatchDownload.
        if (fileName != null && !TextUtils.isEmpty(fileName.trim())) mProgress.fileName = fileName;
        else NetLogger.w("fileName is null, ignored!");
        return this;
    }

    /**
     * 优先级
     */
    public DownloadBlockTask priority(int priority) {
        mProgress.priority = (priority);
        return this;
    }

    /**
     * 设置任意参数1
     */
    public DownloadBlockTask extra1(Serializable extra1) {
        mProgress.extra1 = (extra1);
        return this;
    }

    /**
     * 设置任意参数2
     */
    public DownloadBlockTask extra2(Serializable extra2) {
        mProgress.extra2 = (extra2);
        return this;
    }

    /**
     * 设置任意参数3
     */
    public DownloadBlockTask extra3(Serializable extra3) {
        mProgress.extra3 = (extra3);
        return this;
    }

    public HttpProgress getProgress() {
        return mProgress;
    }

    /**
     * filePath is set here only when both folder and fileName are known. Otherwise
     * dispatchDownload derives it later. replace writes the whole record.
     */
    public DownloadBlockTask save() {
        if (!TextUtils.isEmpty(mProgress.folder) && !TextUtils.isEmpty(mProgress.fileName))
            mProgress.filePath = (new File(mProgress.folder, mProgress.fileName).getAbsolutePath());
        DownloadDaoImpl.getInstance().replace(mProgress);
        return this;
    }

    public DownloadBlockTask register(DownloadListener listener) {
        // A null listener is ignored.
        if (listener != null) listeners.put(listener.tag, listener);
        return this;
    }

    /**
     * 移除某一个观察者
     */
    public void unRegister(DownloadListener listener) {
        HttpUtils.checkNotNull(listener, "listener == null");
        listeners.remove(listener.tag);
    }

    /**
     * 移除某一个观察者
     */
    public void unRegister(String tag) {
        HttpUtils.checkNotNull(tag, "tag == null");
        listeners.remove(tag);
    }

    /*开始下载*/
    public HttpProgress start() throws Throwable {
        // The tag must already resolve to a task in OkHttpBlockDownload's registry. The check runs
        // before any status change or database write.
        if (OkHttpBlockDownload.getInstance().getTask(mProgress.tag) == null) {
            throw new IllegalStateException("you must call DownloadBlockTask#save() before DownloadBlockTask#start()！");
        }
        // Statuses 0, 3 and 4 start a fresh dispatch. Status 5 only re-checks the finished file.
        // Status 1 or 2 is just logged and left unchanged.
        if (mProgress.status == 0
                || mProgress.status == 3
                || mProgress.status == 4) {
            postOnStart(mProgress);
            postWaiting(mProgress);
            // Runs on the calling thread and returns only after every range has ended or the probe
            // has failed.
            return dispatchDownload();
        } else if (mProgress.status == 5) {
            if (mProgress.filePath == null) {
                postOnError(mProgress, new StorageException("the file of the task with tag:" + mProgress.tag
                        + " may be invalid or damaged, please call the method restart() to download again！"));
            } else {
                File file = new File(mProgress.filePath);
                // A finished file is accepted only if its length matches exactly. For example, a
                // 900-byte file with totalSize 1000 posts an error instead of finish.
                if (file.exists() && file.length() == mProgress.totalSize) {
                    postOnFinish(mProgress, new File(mProgress.filePath));
                } else {
                    postOnError(mProgress, new StorageException("the file " + mProgress.filePath
                            + " may be invalid or damaged, please call the method restart() to download again！"));
                }
            }
        } else {
            NetLogger.w("the task with tag " + mProgress.tag + " is already in the download queue, current task status is " + mProgress.status);
        }
        NetLogger.d(" download-latch response------------>" + mProgress.toString());
        return mProgress;
    }

    /*重新开始下载任务*/
    public synchronized void restart() throws Throwable {
        // Waits for a running download to end first. Only the file at filePath is deleted; the
        // .tmp file and block caches stay on disk.
        pause();
        IOUtils.delFileOrFolder(mProgress.filePath);
        mProgress.status = 0;
        mProgress.currentSize = 0;
        mProgress.fraction = 0;
        mProgress.speed = 0;
        DownloadDaoImpl.getInstance().replace(mProgress);
        start();
    }

    /*暂停下载*/
    public void pause(){
        // A waiting task goes through postPause, which writes the database and notifies listeners.
        // A running task only gets status 3 and zero speed in memory.
        if (mProgress.status == 1) {
            postPause(mProgress);
        } else if (mProgress.status == 2) {
            mProgress.speed = 0;
            mProgress.status = 3;
        } else {
            NetLogger.w("only the task with status WAITING(1) or RUNNING(2) can pause, current status is " + mProgress.status);
        }
    }

    /**
     * 删除下载任务，会删除数据库记录，保留本地文件
     */
    public void remove(){
        remove(false);
    }

    /**
     * 删除下载任务，会删除数据库记录，按参数决定是否删除本地文件
     */
    public  DownloadBlockTask remove(boolean isDeleteFile){
        // Pausing first puts a running task in status 3 before its record and files are removed.
        pause(); //暂停
        if (isDeleteFile) IOUtils.delFileOrFolder(mProgress.filePath);
        DownloadDaoImpl.getInstance().delete(mProgress.tag);

        // Returns whatever the registry removal returns for this tag.
        DownloadBlockTask task = OkHttpBlockDownload.getInstance().removeTask(mProgress.tag);
        // postOnRemove clears the listeners after notifying them, so this task reports nothing to
        // them afterwards.
        postOnRemove(mProgress);
        return task;
    }

    // 删除缓存
    private void deleteAllCache(final String fileName) {
        File file = new File(mProgress.folder);
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.getName().startsWith("." + fileName) && pathname.getName().endsWith(".cache"));
            }
        });
        // listFiles returns null if the folder is missing or cannot be read, and then there is
        // nothing to delete.
        if (files == null) return;
        for (File delFile : files) delFile.delete();
    }

    private synchronized HttpProgress dispatchDownload() throws Throwable {
        // The probe asks from byte 0. Its response is used only to find the file name and fill
        // totalSize, and it is closed right after.
        Response response = requestContentLength(0);
        // A null response means requestContentLength has already posted the error.
        if (response == null) return mProgress;
        String fileName = mProgress.fileName;
        if (TextUtils.isEmpty(fileName)) {
            String netFileName = HttpUtils.getNetFileName(response, mProgress.url);
            // getName keeps only the last path segment of the server-supplied name.
            fileName = netFileName == null ? null : new File(netFileName).getName();
            mProgress.fileName = (fileName);
        }
        response.close();

        if (!IOUtils.createFolder(mProgress.folder)) {
            postOnError(mProgress, StorageException.NOT_AVAILABLE());
            return mProgress;
        }
        // Rejects names that resolve outside the folder after canonicalization, such as "../x".
        if (!isInsideFolder(mProgress.folder, fileName)) {
            postOnError(mProgress, StorageException.PATH_UNAVAILABLE());
            return mProgress;
        }
        // Derived only when filePath is still empty, so a path set by save() is kept.
        if (TextUtils.isEmpty(mProgress.filePath) && !TextUtils.isEmpty(fileName))
            mProgress.filePath = new File(mProgress.folder, fileName).getAbsolutePath();
        if (TextUtils.isEmpty(mProgress.filePath)) {
            postOnError(mProgress, StorageException.PATH_UNAVAILABLE());
            return mProgress;
        }
        mTmpFile = new File(mProgress.folder, fileName + ".tmp");
        // With no .tmp file there is no partial data, so old range caches are deleted and every
        // range starts over. When .tmp exists the caches are kept.
        if (!mTmpFile.exists()) deleteAllCache(fileName);

        // 每个分块对应一个下载任务
        Future<T>[] futures = null;
        try {
            try {
                // 保存下载中的状态
                mProgress.status = 2;
                // Status 2 is stored before any range starts.
                DownloadDaoImpl.getInstance().replace(mProgress);

                // 按单线程下载大小计算线程数，最多 MAX_THREAD_COUNT 个
                int threadCount = (int) Math.ceil(mProgress.totalSize / SINGLE_THREAD_DOWNLOAD_SIZE);
                // An unknown or zero size (-1 or 0) gives a ceil of zero or less, so the download
                // falls back to one range.
                if (threadCount < 1) threadCount = 1;
                // For example, 12 MiB / 5 MiB = 2.4, which rounds up to 3 ranges, while 80 MiB
                // gives 16, capped to 10.
                threadCount = Math.min(MAX_THREAD_COUNT, threadCount);

                futures = new Future[threadCount];
                mBlockProgress = new long[threadCount];
                // Integer division. The leftover bytes go to the last range.
                long block = mProgress.totalSize / threadCount;

                for (int threadId = 0; threadId < threadCount; threadId++) {
                    // Ranges are inclusive byte indexes, as used in the Range header.
                    long startIndex = threadId * block;
                    long endIndex = (threadId + 1) * block - 1;
                    // For example, totalSize 1000 with 3 ranges gives block 333 and ranges
                    // [0,332], [333,665] and [666,999]; the last range takes the extra byte.
                    if (threadId == threadCount - 1) endIndex = mProgress.totalSize - 1;
                    File cacheFile = new File(mProgress.folder, "." + fileName + "@" + threadId + ".cache");
                    // Each range gets its own RandomAccessFile on the same tmp file, so each has
                    // its own file pointer.
                    Future<T> future = download(startIndex, endIndex, threadId, mProgress, new RandomAccessFile(mTmpFile, "rw"), cacheFile);
                    futures[threadId] = future;
                }

                // Leaves only through a break in the all-finished branch or through an exception.
                while (true) {
                    // 循环判断所有线程是否完成下载
                    for (int threadId = 0; threadId < threadCount; threadId++) {
                        Future future = futures[threadId];
                        if (future == null) continue;
                        // A 100 ms timeout keeps the loop cycling. A timeout from get leaves
                        // the slot non-null, so that block is polled again on the next pass.
                        try {
                            // A slot set to null counts as finished.
                            NetLogger.d("download-execute-progress current piece : " + threadId + "--" + futures[threadId].get(100, TimeUnit.MILLISECONDS));
                            futures[threadId] = null; //线程完成就设置为null
                        } catch (Exception e) {
                            // Failures other than a timeout, such as a cancellation or an error,
                            // also retire the slot. The range's cause reaches mProgress.exception
                            // through its onError.
                            if (!(e instanceof TimeoutException)) futures[threadId] = null;
                            NetLogger.d("download-execute-progress " + fileName + " current piece  : " + threadId + ", e : " + e);
                        }
                        // Listeners are notified once per pending slot on each pass, so about
                        // every 100 ms while ranges are still running.
                        postLoading(mProgress, true);
                    }

                    // 根据标志判断是否全部完成
                    boolean allFinish = true;
                    // Every slot being null means every range has ended, whether it succeeded or
                    // failed.
                    for (Future future : futures) {
                        if (future != null) {
                            allFinish = false;
                            break;
                        }
                    }

                    // 全部完成后校验文件长度并重命名临时文件
                    if (allFinish) {
                        // A failed or cut-short range leaves the file shorter than expected. A
                        // range's recorded exception is reported in preference to the generic one.
                        if (mTmpFile.length() != mProgress.totalSize) { //脏数据
                            NetLogger.d("download-execute-mTmpFile length " + mTmpFile.length());
                            postOnError(mProgress, mProgress.exception != null ? mProgress.exception : StorageException.DIRTY_DATA());
                            break;
                        }
                        // The caches are deleted only after a successful rename, so a failed
                        // rename keeps them for a later attempt.
                        if (!mTmpFile.renameTo(new File(mProgress.folder, fileName))) {
                            NetLogger.d("download-execute-rename-error------------>");
                            postOnError(mProgress, mProgress.exception != null ? mProgress.exception : StorageException.DIRTY_DATA());
                            break;
                        } else {
                            deleteAllCache(fileName);
                            postOnFinish(mProgress, new File(mProgress.folder, fileName));
                            NetLogger.d(" download-execute-task-finish------------>");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // 取消未完成的分块任务
                if (futures != null) {
                    // cancel(false) does not interrupt ranges that are already running.
                    for (Future future : futures) {
                        if (future != null)
                            future.cancel(false);
                    }
                }
                // purge drops cancelled tasks from that executor's work queue.
                OkHttpDownload.getInstance().getThreadPool().getExecutor().purge();

                NetLogger.w("upload-execute Exception " + e);
                postOnError(mProgress, e);
            }
        } catch (Throwable throwable) {
            // Any throwable is rethrown, but an exception recorded in mProgress takes precedence.
            if (mProgress.exception != null) throw mProgress.exception;
            throw throwable;
        }
        // An error posted while joining, such as a length mismatch, is thrown here. The early
        // returns above only return mProgress.
        if (mProgress.exception != null) throw mProgress.exception;
        return mProgress;
    }

    /**
     * Walks up the parents of the canonical target and returns true only if the canonical base is
     * among them. A null name becomes the literal "null".
     */
    private static boolean isInsideFolder(String folder, String fileName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, String.valueOf(fileName)).getCanonicalFile();
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) return true;
        }
        return false;
    }

    private Response requestContentLength(long offset) {
        Response response = null;
        try {
            Request request = mProgress.request;
            // A Range from offset to the end of the file, sent on the task's shared request
            // object.
            request.headers("Range", "bytes=" + offset + "-");//从offset开始请求数据
            response = request.execute();
        } catch (IOException e) {
            postOnError(mProgress, e);
            return null;
        }
        // 检测
        if (response == null) {
            postOnError(mProgress, new HttpException(" requestContentLength, response is null"));
            return null;
        }
        int code = response.code();
        // Only 4xx other than 416, and 5xx, count as failure; other codes, such as 206 or 416, pass through.
        if (code >= 400 && code != 416) {
            if (response.body() != null) response.close();
            postOnError(mProgress, HttpException.NET_ERROR());
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            postOnError(mProgress, new HttpException(" requestContentLength, response body is null"));
            return null;
        }
        // Filled only while totalSize is still unknown. If the server gives no length,
        // contentLength may be -1, and the download then uses a single range.
        if (mProgress.totalSize <= 0) mProgress.totalSize = body.contentLength();
        return response;
    }

    /**
     * Starts one range download and returns its future. Its listener folds progress and errors
     * back into this task's mProgress.
     */
    private Future<T> download(long startIndex, long endIndex, final int threadId,
                               HttpProgress progress, RandomAccessFile target, File cacheFile) throws IOException {
        // The key is fileName@threadId, for example "a.zip@2". It is the request tag and also the
        // listener tag.
        String taskKey = String.format("%s@%s", progress.fileName, threadId);
        NetLogger.d(String.format(" download-threadId : %s, range-->[%s, %s], requestTag : %s", threadId, startIndex, endIndex, taskKey));

        @SuppressWarnings("unchecked")
        Future<T> future = (Future<T>) OkHttpDownload.request(taskKey, (Request) progress.request)
                .startIndex(startIndex)       //设置开始进度
                .endIndex(endIndex)       //设置结束进度
                .fileName(progress.fileName) //设置保存的文件名称
                .target(target)           //设置写入的目标文件
                .cacheFile(cacheFile)  //设置缓存文件
                .register(new DownloadListener(taskKey) {         //当前下载添加一个监听

                    @Override
                    public void onStart(HttpProgress progress) {
                        super.onStart(progress);
                    }

                    @Override
                    public void onProgress(HttpProgress progress) {
                        // Overwrites this range's slot and re-adds every slot, so the total is the
                        // sum of the latest counts. For example, [100, 250, 0] gives 350.
                        mBlockProgress[threadId] = progress.currentSize;
                        long currentSize = 0;
                        for (long value : mBlockProgress) currentSize += value;
                        mProgress.currentSize = currentSize;

                        NetLogger.d(" download-mProgress == " + Arrays.toString(mBlockProgress) + ", threadId = " + threadId
                                + ", mProgress.currentSize : " + mProgress.currentSize + " progress.currentSize : " + progress.currentSize
                                + ", currentThread : " + Thread.currentThread());
                        // false means only the database is updated here. Listeners are notified
                        // from the polling loop in dispatchDownload.
                        postLoading(mProgress, false); //暂时还在不需要通知外部，内部进度整合
                    }

                    @Override
                    public void onError(HttpProgress progress) {
                        NetLogger.printStackTrace(progress.exception);
                        NetLogger.d(" download-onError ==  threadId == " + threadId + " progress : " + progress.toString());
                        // A failing range sets the whole task to status 4 and keeps its exception,
                        // which the join reports and dispatchDownload throws.
                        if (progress.exception != null) {
                            mProgress.status = 4;
                            mProgress.exception = progress.exception;
                        }
                    }

                    @Override
                    public void onFinish(File file, HttpProgress progress) {
                        //单个任务完成，统计全部的进度
                        NetLogger.d(" download-onFinish threadId : " + threadId + " progress : " + progress.toString());
                        mBlockProgress[threadId] = progress.currentSize;
                        long currentSize = 0;
                        for (long value : mBlockProgress) currentSize += value;
                        mProgress.currentSize = (currentSize);
                        // postLoading runs here only when the summed count reaches totalSize
                        // exactly.
                        if (mProgress.currentSize == mProgress.totalSize)
                            postLoading(mProgress, false);   //全部分块下载完成
                    }

                })                        //当前下载添加一个监听
                .start();                 //启动下载
        return future;
    }


    private void postOnStart(HttpProgress progress) {
        progress.speed = 0;
        progress.status = 0;
        // Clearing the old exception stops an earlier failure from being rethrown at the end of
        // dispatchDownload.
        progress.exception = null;
        updateDatabase(progress);
        NetLogger.d(" download-postOnStart == " + progress.toString());
        for (DownloadListener listener : listeners.values()) listener.onStart(progress);
    }

    private void postWaiting(HttpProgress progress) {
        progress.speed = 0;
        progress.status = (1);
        updateDatabase(progress);
        NetLogger.d(" download-postWaiting == " + progress.toString());
        // Waiting is reported through onProgress, since the listener has no callback of its own
        // for it.
        for (DownloadListener listener : listeners.values()) listener.onProgress(progress);
    }

    private void postPause(HttpProgress progress) {
        progress.speed = 0;
        progress.status = (3);
        updateDatabase(progress);
        NetLogger.d(" download-postPause == " + progress.toString());
        for (DownloadListener listener : listeners.values()) listener.onProgress(progress);
    }

    private void postLoading(HttpProgress progress, boolean isNotify) {
        NetLogger.d(" download-postLoading-postOut = " + isNotify + ", progress = " + progress.toString());
        // Clamps before the database write, so stored values never show more than totalSize or a
        // fraction above 1.
        if (progress.currentSize > progress.totalSize)
            progress.currentSize = (progress.totalSize); //防止下载长度超过总长度
        if (progress.fraction > 1) progress.fraction = (1); //防止下载比例超过1
        updateDatabase(progress);
        if (isNotify) {
            // Listeners receive the progress passed to the action by changeProgress, not
            // necessarily mProgress itself.
            HttpProgress.changeProgress(mProgress, new HttpProgress.Action() {
                @Override
                public void call(HttpProgress progress) {
                    for (DownloadListener listener : listeners.values()) {
                        NetLogger.d(" download-execute, postLoading---------> progress : " + progress.toString());
                        listener.onProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Each listener gets onProgress with status 4 first, then onError.
     */
    private void postOnError(HttpProgress progress, Throwable throwable) {
        progress.speed = 0;
        progress.status = (4);
        progress.exception = (throwable);
        updateDatabase(progress);
        NetLogger.d(" download-postOnError == " + progress.toString());
        for (DownloadListener listener : listeners.values()) {
            listener.onProgress(progress);
            listener.onError(progress);
        }
    }

    private void postOnFinish(HttpProgress progress, File file) {
        progress.speed = 0;
        // fraction is forced to 1 whatever the counted bytes were.
        progress.fraction = (1);
        progress.status = (5);
        NetLogger.d(" download-postOnFinish == " + progress.toString());
        updateDatabase(progress);
        for (DownloadListener listener : listeners.values()) {
            listener.onProgress(progress);
            listener.onFinish(file, progress);
        }
    }

    private void postOnRemove(HttpProgress progress) {
        updateDatabase(progress);
        for (DownloadListener listener : listeners.values()) listener.onRemove(progress);
        // After removal no listener remains, so later posts reach no one.
        listeners.clear();
    }

    /**
     * Updates the existing row found by tag, using the fields from buildUpdateContentValues.
     * save() instead writes the whole record with replace.
     */
    private void updateDatabase(HttpProgress progress) {
        ContentValues contentValues = HttpProgress.buildUpdateContentValues(progress);
        DownloadDaoImpl.getInstance().update(contentValues, progress.tag);
    }
}
