package com.syteza.net.server.download;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.exception.HttpException;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.base.Request;
import com.syteza.net.server.OkHttpDownload;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the bytes startIndex..endIndex (both included) of a url into target at the same
 * offsets. How many bytes are done is kept in cacheFile, so a later run goes on from there.
 */
public class DownloadTask {
    private static final int BUFFER_SIZE = 8192;

    private final HttpProgress progress = new HttpProgress();
    private final Request<?, ? extends Request> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<Object, DownloadListener>();
    private long startIndex;
    private long endIndex = -1;
    private RandomAccessFile target;
    private File cacheFile;

    public DownloadTask(String tag, Request<?, ? extends Request> request) {
        this.request = request;
        progress.tag = tag;
        progress.url = request.getBaseUrl();
    }

    public DownloadTask startIndex(long startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public DownloadTask endIndex(long endIndex) {
        this.endIndex = endIndex;
        return this;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask target(RandomAccessFile target) {
        this.target = target;
        return this;
    }

    public DownloadTask cacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        if (listener != null) {
            listeners.put(listener.tag, listener);
        }
        return this;
    }

    /** Runs on the download pool; the future gives the target's file, or null on error. */
    public Future<File> start() {
        return OkHttpDownload.getInstance().getThreadPool().submit(new Callable<File>() {
            @Override
            public File call() {
                return run();
            }
        });
    }

    private File run() {
        progress.totalSize = endIndex - startIndex + 1;
        progress.currentSize = readDone();
        progress.status = 2;
        File file = cacheFile == null || progress.fileName == null ? null
                : new File(cacheFile.getParentFile(), progress.fileName);
        for (DownloadListener l : listeners.values()) {
            l.onStart(progress);
        }
        Response response = null;
        try {
            long from = startIndex + progress.currentSize;
            if (from <= endIndex) {
                okhttp3.Request base;
                synchronized (request) {
                    base = request.generateRequest(request.generateRequestBody());
                }
                okhttp3.Request ranged = base.newBuilder().header("Range", "bytes=" + from + "-" + endIndex).build();
                response = OkHttpFacade.getInstance().getOkHttpClient().newCall(ranged).execute();
                if (response.code() != 206 && !(response.code() == 200 && from == 0)) {
                    throw new HttpException("range download failed, code " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new HttpException("range download, response body is null");
                }
                InputStream in = body.byteStream();
                byte[] buf = new byte[BUFFER_SIZE];
                long pos = from;
                int len;
                while (pos <= endIndex && (len = in.read(buf, 0, (int) Math.min(buf.length, endIndex - pos + 1))) != -1) {
                    target.seek(pos);
                    target.write(buf, 0, len);
                    pos += len;
                    writeDone(pos - startIndex);
                    HttpProgress.changeProgress(progress, len, new HttpProgress.Action() {
                        @Override
                        public void call(HttpProgress p) {
                            for (DownloadListener l : listeners.values()) {
                                l.onProgress(p);
                            }
                        }
                    });
                }
                if (pos <= endIndex) {
                    throw new IOException("connection closed at " + pos + " of " + endIndex);
                }
            }
            progress.status = 5;
            progress.fraction = 1;
            for (DownloadListener l : listeners.values()) {
                l.onProgress(progress);
                l.onFinish(file, progress);
            }
            return file;
        } catch (Throwable t) {
            progress.status = 4;
            progress.exception = t;
            for (DownloadListener l : listeners.values()) {
                l.onError(progress);
            }
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
            try {
                target.close();
            } catch (IOException e) {
                progress.exception = progress.exception == null ? e : progress.exception;
            }
        }
    }

    private long readDone() {
        if (cacheFile == null || !cacheFile.isFile()) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(cacheFile));
            try {
                long done = in.readLong();
                return done < 0 || done > endIndex - startIndex + 1 ? 0 : done;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private void writeDone(long done) throws IOException {
        if (cacheFile == null) {
            return;
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(cacheFile));
        try {
            out.writeLong(done);
        } finally {
            out.close();
        }
    }
}
