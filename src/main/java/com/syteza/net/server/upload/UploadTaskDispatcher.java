/*
 * Uploads one file as numbered pieces of at most 10 MiB, sends each piece as its own POST through
 * the piece-level upload queue, and merges their progress into one HttpProgress that is stored and
 * passed on to registered listeners. Callers must call save() before start(), because start()
 * looks the stored record up by tag. dispatch() splits the file and uploads piece 1 alone, then
 * checks its stored record. It then runs the middle pieces at the same time and polls their
 * futures, and sends the last piece, which carries the commit flag, only after every earlier
 * piece's stored fraction has reached 1. Each piece's listener writes its byte count into
 * mProgress, and the sum becomes the overall currentSize.
 */
package com.syteza.net.server.upload;

import android.content.ContentValues;
import android.util.SparseArray;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.db.UploadDaoImpl;
import com.syteza.net.model.HttpHeaders;
import com.syteza.net.model.HttpParams;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.PostRequest;
import com.syteza.net.request.base.MultipartRequestBody;
import com.syteza.net.request.callback.convert.StringConvert;
import com.syteza.net.server.OkHttpUpload;
import com.syteza.net.server.upload.block.FilePiece;
import com.syteza.net.server.upload.block.PiecemealToUploadFactory;
import com.syteza.net.utils.HttpUtils;
import com.syteza.net.utils.IOUtils;
import com.syteza.net.utils.NetLogger;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 上传任务的封装
 */
@SuppressWarnings("unchecked")
public class UploadTaskDispatcher<T> {

    /**
     * Overall record for the whole file; its tag keys both the database row and the checks in
     * start().
     */
    public HttpProgress          progress;    //上传的进度信息
    private File                  file;        //要上传的文件
    private HttpParams            params;      //上传的参数
    /**
     * Keyed by listener.tag, so registering a second listener with the same tag replaces the
     * first.
     */
    private Map<Object, UploadListener<T>> listeners; //所有的监听

    // 分片信息
    private SparseArray<FilePiece> filePieces;
    // 已完成上传的分片数
    private int chunk;
    private long                   currentSize;
    /**
     * Slot threadId-1 holds the byte count last reported by that piece's upload; the overall
     * currentSize is always recomputed as the sum of all slots.
     */
    private volatile long[]         mProgress; // 用于支持分片的进度

    /**
     * When false, a piece's stored partial progress is ignored and the piece restarts from the
     * start offset set by the split.
     */
    private boolean isUrlEffective;


    /**
     * 每个分片的大小
     */
    private static final long    MAX_SLICE_SIZE = 10 * 1024 * 1024;

    /**
     * Builds a fresh record: uploadId goes into extra2, status starts at 0 and totalSize is read
     * from the file length at construction time.
     */
    public UploadTaskDispatcher(String tag, String url, long uploadId, File file) {
        HttpUtils.checkNotNull(tag, "tag == null");
        HttpUtils.checkNotNull(file, "file == null");
        this.file = file;

        progress = new HttpProgress();
        progress.tag = tag;
        progress.url = url;
        progress.extra2 = uploadId;
        progress.status = 0;
        progress.totalSize = file.length();
        progress.request = null;

        listeners = new HashMap<>();
    }

    /**
     * Reuses an existing record, for example one read back from the database; currentSize and
     * fraction are kept, while status and totalSize are reset.
     */
    public UploadTaskDispatcher(HttpProgress progress, File file) {
        HttpUtils.checkNotNull(progress, "progress == null");
        HttpUtils.checkNotNull(file, "file == null");
        this.file = file;
        this.progress = progress;
        this.progress.status = 0;
        this.progress.totalSize = file.length();
        this.progress.request = null;

        listeners = new HashMap<>();
    }

    /** 设置上传的请求的参数 */
    public UploadTaskDispatcher<T> setParams(HttpParams params) {
        this.params = params;
        return this;
    }

    /** 以tag为key的回调接口 */
    public UploadTaskDispatcher<T> register(UploadListener<T> listener) {
        // A null listener is ignored silently.
        if (listener != null) listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(UploadListener<T> listener) {
        HttpUtils.checkNotNull(listener, "listener == null");
        listeners.remove(listener.tag);
    }

    public void unRegister(String tag) {
        HttpUtils.checkNotNull(tag, "tag == null");
        listeners.remove(tag);
    }


    public UploadTaskDispatcher<T> isUrlEffective(boolean isUrlEffective) {
        this.isUrlEffective = isUrlEffective;
        return this;
    }

    /**
     * Writes the whole record with replace, so start() can later find it under progress.tag.
     */
    public UploadTaskDispatcher<T> save() {
        UploadDaoImpl.getInstance().replace(progress);
        return this;
    }

    /**
     * Runs the whole upload on the calling thread and blocks until dispatch() returns or throws.
     */
    public HttpProgress start() throws Throwable {
        HttpProgress p = UploadDaoImpl.getInstance().get(progress.tag);
        if (p == null) {
            throw new IllegalStateException("you must call UploadTask#save() before UploadTask#start()！");
        }
        // 1: 等待中, 2: 上传中
        if (progress.status == 1 || progress.status == 2) {
            // Status 1 or 2 means another call is already handling this task, so it returns
            // without dispatching again.
            NetLogger.w("the task with tag " + progress.tag + " is already in the upload queue, current task status is " + progress.status);
            return progress;
        }
        // postOnStart clears any old exception and sets status 0; postWaiting then sets status 1
        // before dispatch() moves it to 2.
        postOnStart(progress, true);
        postWaiting(progress, true);
        return dispatch();
    }

    /** Restart task */
    public synchronized void restart() throws Throwable {
        // Waits for a running dispatch to end, then resets counters and rewrites the record,
        // since start() refuses to run without one.
        pause();
        // Clears counters so the aggregate restarts from zero bytes.
        progress.status = 0;
        progress.currentSize = 0;
        progress.fraction = 0;
        progress.speed = 0;
        UploadDaoImpl.getInstance().replace(progress);
        // 重新启动
        start();
    }

    /**
     * Status 1 goes through postPause, which stores the change and notifies listeners. Status 2
     * only changes the in-memory fields, without a database write, a listener call or any action
     * on piece tasks.
     */
    public void pause() {
        if (progress.status == 1) {
            postPause(progress, true);
        }
        else if (progress.status == 2) {
            progress.speed = 0;
            progress.status = 3;
        }
        else {
            NetLogger.w("only the task with status WAITING(1) or RUNNING(2) can pause, current status is " + progress.status);
        }
    }

    /**
     * Deletes the overall record after pausing, then removes each piece task by the same request
     * tag that execute() gave it.
     */
    public void remove() {
        pause();
        UploadDaoImpl.getInstance().delete(progress.tag);
        // 取消每个分片的上传任务
        if (filePieces != null) {
            // Pieces are looked up by keys 1..size, so get(i) uses the piece index as a key rather
            // than as a position.
            for (int i = 1; i <= filePieces.size(); i++) {
                FilePiece piece = filePieces.get(i);
                if (piece == null) {
                    continue;
                }
                String requestTag = generateRequestTag(piece.getFile().getPath(), piece.getIndex());
                OkHttpUpload.getInstance().removeTask(requestTag);
            }
        }
        // Listeners are cleared after onRemove, so later events from this dispatcher reach no one.
        postOnRemove(progress);
    }

    /**
     * 分片上传的方法调用
     *
     * @return 返回上传的结果
     */
    private synchronized HttpProgress dispatch() throws Throwable {
        // Synchronized, so a second dispatch on the same object waits for the first to finish.
        progress.status = 2;

        // 分成number个进行并发上传
        Future<T>[] futures = null;
        try {
            try {
                // A break from this labeled block skips the remaining steps and goes straight to
                // the exception check after the try blocks.
                dispatching: {
                    postLoading(progress, true);
                    filePieces = PiecemealToUploadFactory.INSTANCE.splitFile(file, MAX_SLICE_SIZE);
                    // With no pieces nothing is uploaded, and the method returns progress still at
                    // status 2 without a finish event.
                    if (filePieces.size() < 1) {
                        NetLogger.d(" filePieces is empty!");
                        break dispatching;
                    }
                    mProgress = new long[filePieces.size()];

                    // Future slot i-1 belongs to piece i; a slot set to null means that piece's
                    // wait is over.
                    futures = new Future[filePieces.size()];

                    // 默认按文件大小为10M来分片
                    int size = filePieces.size();
                    // A single piece is both first and last, so its request already carries the
                    // commit and whole-file checksum headers.
                    if (filePieces.size() == 1) {
                        NetLogger.d(" upload-execute-start, threadId : " + 1 + " piece.size : " + filePieces.size() + ", range : ["
                                + filePieces.get(1).getStart() + ", " + filePieces.get(1).getEnd() + "]");
                        futures[0] = execute(1, filePieces.get(1), null);
                        T data;
                        do {
                            try {
                                // Each 100 ms timeout stores the overall progress and broadcasts
                                // it; a failed task throws ExecutionException, which the catch
                                // below handles as an error.
                                data = futures[0].get(100, TimeUnit.MILLISECONDS);
                                futures[0] = null;
                                break;
                            } catch (TimeoutException e) {
                                NetLogger.d("upload-execute-progress " + e);
                                postLoading(progress, true);
                            }
                        } while (true);
                        postOnFinish(progress, data, true);
                        break dispatching;
                    }
                    // Start first piece firstly;
                    FilePiece filePiece = filePieces.get(1);
                    if (filePiece == null) {
                        throw new Exception("First piece is null");
                    }
                    futures[0] = execute(1, filePiece, null);
                    NetLogger.d("first piece");
                    do {
                        try {
                            NetLogger.d("upload-execute-progress first piece " + futures[0].get(100, TimeUnit.MILLISECONDS));
                            break;
                        } catch (TimeoutException e) {
                            NetLogger.d("upload-execute-progress first " + e);
                            postLoading(progress, true);
                        }
                    } while (true);
                    futures[0] = null;
                    // 获取数据库里面当前的Progress
                    String firstRequestTag = generateRequestTag(filePieces.get(1).getFile().getPath(), filePieces.get(1).getIndex());
                    // Piece success is read back from the database record under the piece's
                    // request tag, not from the future's result. Fraction below 1 counts as
                    // failure, and the piece's own exception is rethrown when one is present.
                    HttpProgress firstP = UploadDaoImpl.getInstance().get(firstRequestTag);
                    if (firstP == null || firstP.fraction < 1) {
                        NetLogger.w("First is failed " + firstP);
                        if (firstP != null && firstP.exception != null) {
                            throw firstP.exception;
                        }
                        else
                            throw new Exception("can not find firstProgress");
                    }
                    // Start other pieces;
                    for (int i = 2; i <= filePieces.size() - 1; i++) {
                        FilePiece piece = filePieces.get(i);
                        if (piece == null) {
                            continue;
                        }
                        NetLogger.d(" upload-execute-start, threadId : " + i + " piece.size : " + filePieces.size() + ", range : ["
                                + piece.getStart() + ", " + piece.getEnd() + "]");
                        futures[i-1] = execute(i, piece, null);
                    }
                    // Each pass waits up to 100 ms on every unfinished future, then leaves once
                    // all slots are null. Slots 0 and size-1 are already null here; for example,
                    // with 4 pieces only slots 1 and 2 are polled.
                    do {
                        for (int i = 0; i < size; i++) {
                            if (futures[i] != null) {
                                try {
                                    NetLogger.d( "upload-execute-progress current piece : " + i+ "--"
                                            + futures[i].get(100, TimeUnit.MILLISECONDS) );
                                    futures[i] = null;
                                } catch (TimeoutException e) {
                                    NetLogger.d("upload-execute-progress current piece  : " + i + ", e : " + e);
                                }
                                postLoading(progress, true);
                            }
                        }
                        int i = 0;
                        for (; i < size; i++) {
                            if (futures[i] != null) {
                                break;
                            }
                        }
                        if (i >= size) {
                            break;
                        }
                    } while (true);
                    postLoading(progress, true);
                    // Checks the stored records of pieces 1..size-1. If any is below fraction 1,
                    // the last piece is not sent, and a piece error stored by onError is thrown at
                    // the end.
                    for (int i = 0; i < mProgress.length - 1; i++) {
                        String requestTag = generateRequestTag(filePieces.get(i+1).getFile().getPath(), filePieces.get(i+1).getIndex());
                        HttpProgress beforeP = UploadDaoImpl.getInstance().get(requestTag);
                        if (beforeP.fraction < 1) {
                            NetLogger.d(" upload-execute, requestTag : " + requestTag + " p : " + beforeP.toString());
                            // 有未完成的分片时不提交最后一个分片
                            break dispatching;
                        }
                    }
                    // Finally start last piece;
                    NetLogger.d(" upload-execute, last one start---------> progress : " + progress.toString());
                    // The last piece is sent with X-Lenovows-Commit true, plus the whole-file CRC
                    // and MD5 headers.
                    futures[size - 1] = execute(filePieces.size(), filePieces.get(filePieces.size()), null);
                    T data;
                    do {
                        try {
                            data = futures[size - 1].get(100, TimeUnit.MILLISECONDS);
                            futures[size - 1] = null;
                            NetLogger.d("upload-execute-progress last piece " + data);
                            break;
                        } catch (TimeoutException e) {
                            NetLogger.d("upload-execute-progress last " + e);
                            postLoading(progress, true);
                        }
                    } while (true);
                    postOnFinish(progress, data, true);
                    NetLogger.d(" upload-execute, last one over---------> progress : " + progress.toString());
                }
            } catch (Exception e) {
                if (futures != null) {
                    for (Future<T> future : futures) {
                        if (future != null) {
                            future.cancel(false);
                        }
                    }
                }
                OkHttpUpload.getInstance().getThreadPool().getExecutor().purge();
                NetLogger.w("upload-execute Exception " + e);
                postOnError(progress, e, true);
                progress.extra1 = null;
            }
        } catch (Throwable e) {
            if (progress.exception != null) {
                throw progress.exception;
            }
            throw e;
        }
        // The exception may come from the catch above or from a piece's onError, which sets it on
        // the overall record without notifying listeners.
        if (progress.exception != null) {
            throw progress.exception;
        }
        return progress;
    }

    /**
     * For example, path "/sdcard/a.bin" and piece 3 give "/sdcard/a.bin@3"; the same tag names the
     * piece task, its request and its database record.
     */
    private static String generateRequestTag(String filePath, int pieceIndex) {
        return String.format("%s@%s", filePath, pieceIndex);
    }

    /**
     * dispatch() always passes null for latch; when one is given, it is counted down on error,
     * finish or remove.
     */
    private Future<T> execute(final int threadId, FilePiece piece, final CountDownLatch latch) {
        String requestTag = generateRequestTag(piece.getFile().getPath(), piece.getIndex());
        HttpProgress p = UploadDaoImpl.getInstance().get(requestTag);
        NetLogger.d(" upload-execute-threadId : " + threadId + ", requestTag = " + requestTag + ", p = " + (p == null ? null :p.toString()));
        if (p != null) {
            if (p.fraction > 0 && p.fraction < 1) {
                NetLogger.d(" upload-execute-need-resume-task, threadId : " + threadId + ", p = " + (p.toString()));
            }
            // On resume, the piece start moves to the stored currentSize, so the Range header, CRC
            // and request body all cover only the rest of the piece.
            if (isNeedResumeFromBreakpoint(p)) {
                piece.setStart(p.currentSize);
            }
        }

        HttpHeaders headers;
        // Range uses the piece's inclusive start and end. The CRC covers the same range of the
        // file, and commit is "true" only for the piece whose index equals the piece count.
        headers = (new HttpHeaders())
                .put("Connection", "close")
                .put("Range", String.format("bytes=%s-%s", piece.getStart(), piece.getEnd()))
                .put("X-Lenovows-Part-Count", String.valueOf(filePieces.size()))
                .put("X-Lenovows-Part-Number", String.valueOf(piece.getIndex()))
                .put("X-Lenovows-Range-CRC", String.valueOf(IOUtils.calcCrc(file, piece.getStart(), piece.getEnd())))
                .put("X-Lenovows-Commit", piece.getIndex() == filePieces.size() ? "true" : "false");
            // Only the final piece computes the whole-file CRC and the MD5 over bytes 0..length-1,
            // which reads the entire file on this thread.
            if (piece.getIndex() == filePieces.size()) {
                headers.put("X-Lenovows-File-CRC", String.valueOf(IOUtils.calcCrc(file)));
                headers.put("X-Lenovows-File-Checksum", IOUtils.calcFileMD5(file, 0, file.length() - 1));
            }

        PostRequest request;
        // The request body covers only this piece's start..end range, and the extra params carry
        // the FilePiece object itself.
        request = OkHttpFacade.post(progress.url).tag(requestTag) // 设置请求的 Tag
                .headers(headers)
                .params(params)
                .params("piece", piece)
                .upRequestBody( new MultipartRequestBody(piece.getFile(), piece.getStart(), piece.getEnd()));

        request.converter(new StringConvert());
        NetLogger.d(" upload-execute-threadId : " + threadId + ", headers = " + headers.toString());
        UploadTask<T> task = OkHttpUpload.request(requestTag, request);
        // A fresh upload saves a new piece record over any stale one; a resumed upload keeps the
        // stored record so its progress carries on.
        boolean needResume = p != null && isNeedResumeFromBreakpoint(p);
        if (!needResume) {
            task.save();
        }
        // Priority equals the piece index passed in as threadId.
        task.priority(threadId);
        task.register(new UploadListener<T>(requestTag) {
            @Override
            public void onStart(HttpProgress progress) {
            }

            @Override
            public void onProgress(HttpProgress p) {
                // The slot is overwritten, not incremented, because each report is that piece's
                // running total. For example, reports of 10485760, 10485760 and 2048 give an
                // overall currentSize of 20973568.
                mProgress[threadId-1] = p.currentSize;
                long currentSize = 0L;
                for ( long i : mProgress) {
                    currentSize += i;
                }
                progress.currentSize = currentSize;
                NetLogger.d(" upload-execute-onProgress, threadId : " + threadId + ", mProgress : " + Arrays.toString(mProgress) + "\n innerProgress.currentSize : "
                        + p.currentSize + " progress : " + progress.toString());
                // false means a database write only; listeners get progress from dispatch()'s
                // polling loop instead.
                postLoading(progress, false);
            }

            @Override
            public void onError(HttpProgress p) {
                // Sets the overall status to 4 and stores the exception without broadcasting;
                // dispatch() throws it later.
                postOnError(progress, p.exception, false);
                NetLogger.d(" upload-execute-onError" + ", threadId : " + threadId + ", chunk : " + chunk + ", progress : " + progress.toString());
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void onFinish(T t, HttpProgress p) {
                // chunk counts finished pieces and is only logged; extra1 keeps the result of the
                // latest piece to finish.
                chunk++;
                progress.extra1 = (Serializable) t;
                NetLogger.d(" upload-execute-onFinish" + ", threadId : " + threadId + ", chunk : " + chunk + ", progress : " + progress.toString());
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void onRemove(HttpProgress p) {
                if (latch != null) {
                    latch.countDown();
                }
                NetLogger.d(" upload-execute-onRemove" + ", threadId : " + threadId + ", chunk : " + chunk + ", progress : " + p.toString());

            }
        });
        // The returned future is what dispatch() polls with 100 ms timeouts.
        return task.start();
    }

    private boolean isNeedResumeFromBreakpoint(HttpProgress p) {
        // Resuming needs a partly done piece (fraction strictly between 0 and 1) and the URL
        // flagged effective; fraction 0 or 1 keeps the original start.
        return p != null && (p.fraction > 0 && p.fraction < 1) && isUrlEffective;
    }

    /**
     * Clears exception so an earlier failure is not rethrown by the next dispatch().
     */
    private void postOnStart(final HttpProgress progress, boolean dispatchListener) {
        progress.speed = 0;
        progress.status = 0;
        progress.exception = null;
        updateDatabase(progress);
        if (dispatchListener)
            for (UploadListener<T> listener : listeners.values()) {
                listener.onStart(progress);
            }
    }

    /**
     * Status 1 (waiting) is stored, and listeners are told through onProgress rather than a
     * separate callback.
     */
    private void postWaiting(final HttpProgress progress, boolean dispatchListener) {
        progress.speed = 0;
        progress.status = 1;
        updateDatabase(progress);
        if (dispatchListener)
            for (UploadListener<T> listener : listeners.values()) {
                listener.onProgress(progress);
            }
    }

    /**
     * Status 3 (paused) is stored, and listeners are told through onProgress.
     */
    private void postPause(final HttpProgress progress, boolean dispatchListener) {
        progress.speed = 0;
        progress.status = 3;
        updateDatabase(progress);
        if (dispatchListener)
            for (UploadListener<T> listener : listeners.values()) {
                listener.onProgress(progress);
            }
    }

    /**
     * Always stores the record; when dispatchListener is true, the progress is passed through
     * HttpProgress.changeProgress, whose action calls onProgress on each listener.
     */
    private void postLoading(HttpProgress prog, boolean dispatchListener) {
        updateDatabase(prog);
        if (dispatchListener)
            HttpProgress.changeProgress(prog, new HttpProgress.Action() {
                @Override
                public void call(HttpProgress progress) {
                    for (UploadListener listener : listeners.values()) {
                        NetLogger.d(" upload-execute, postLoading---------> progress : " + progress.toString());
                        listener.onProgress(progress);
                    }
                }
            });
    }

    /**
     * Status 4 is stored with the throwable; listeners receive onProgress first and then onError.
     */
    private void postOnError(final HttpProgress progress, final Throwable throwable, boolean dispatchListener) {
        progress.speed = 0;
        progress.status = 4;
        progress.exception = throwable;
        updateDatabase(progress);
        if (dispatchListener)
            for (UploadListener<T> listener : listeners.values()) {
                listener.onProgress(progress);
                listener.onError(progress);
            }
    }

    /**
     * Marks the task complete with fraction 1 and status 5. The result must be Serializable,
     * because it is cast for storage in extra1.
     */
    private void postOnFinish(final HttpProgress progress, final T t, boolean dispatchListener) {
        progress.speed = 0;
        progress.fraction = 1.0f;
        progress.status = 5;
        progress.extra1 = (Serializable) t;
        updateDatabase(progress);
        if (dispatchListener)
            for (UploadListener<T> listener : listeners.values()) {
                listener.onProgress(progress);
                listener.onFinish(t, progress);
            }
    }

    /**
     * Stores the record's current fields before notifying, even though remove() has already
     * deleted the row.
     */
    private void postOnRemove(final HttpProgress progress) {
        updateDatabase(progress);
        for (UploadListener<T> listener : listeners.values()) {
            listener.onRemove(progress);
        }
        listeners.clear();
    }

    /**
     * Updates only the row keyed by progress.tag, using values built from the record's current
     * fields.
     */
    private void updateDatabase(final HttpProgress progress) {
        ContentValues contentValues = HttpProgress.buildUpdateContentValues(progress);
        UploadDaoImpl.getInstance().update(contentValues, progress.tag);
    }
}
