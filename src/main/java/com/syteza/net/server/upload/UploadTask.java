package com.syteza.net.server.upload;

import com.syteza.net.db.UploadDaoImpl;
import com.syteza.net.exception.HttpException;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.base.ProgressRequestBody;
import com.syteza.net.request.base.Request;
import com.syteza.net.request.callback.convert.Converter;
import com.syteza.net.server.OkHttpUpload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.Response;

/**
 * One upload request run on the upload pool. Its record (by tag) is kept up to date in the
 * database: status 2 while sending, 5 with fraction 1 when the server accepted it, 4 on error.
 */
public class UploadTask<T> {
    public final HttpProgress progress;
    private final Map<Object, UploadListener<T>> listeners = new LinkedHashMap<Object, UploadListener<T>>();

    public UploadTask(String tag, Request<T, ? extends Request> request) {
        progress = new HttpProgress();
        progress.tag = tag;
        progress.url = request.getBaseUrl();
        progress.status = 0;
        progress.request = request;
    }

    public UploadTask<T> save() {
        UploadDaoImpl.getInstance().replace(progress);
        return this;
    }

    public UploadTask<T> priority(int priority) {
        progress.priority = priority;
        return this;
    }

    public UploadTask<T> register(UploadListener<T> listener) {
        if (listener != null) {
            listeners.put(listener.tag, listener);
        }
        return this;
    }

    /** Sends the request on the pool; the future gives the converted answer, or null on error. */
    public Future<T> start() {
        return OkHttpUpload.getInstance().getThreadPool().submit(new Callable<T>() {
            @Override
            public T call() {
                return run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private T run() {
        Request<T, ? extends Request> request = (Request<T, ? extends Request>) progress.request;
        progress.status = 2;
        progress.exception = null;
        for (UploadListener<T> l : listeners.values()) {
            l.onStart(progress);
        }
        save();
        request.uploadInterceptor(new ProgressRequestBody.UploadInterceptor() {
            @Override
            public void uploadProgress(HttpProgress p) {
                progress.currentSize = p.currentSize;
                progress.totalSize = p.totalSize;
                progress.fraction = p.fraction;
                progress.speed = p.speed;
                UploadDaoImpl.getInstance().update(HttpProgress.buildUpdateContentValues(progress), progress.tag);
                for (UploadListener<T> l : listeners.values()) {
                    l.onProgress(progress);
                }
            }
        });
        Response response = null;
        try {
            response = request.execute();
            if (!response.isSuccessful()) {
                throw new HttpException("upload failed, code " + response.code());
            }
            Converter<T> converter = request.getConverter();
            T data = converter == null ? null : converter.convertResponse(response);
            progress.status = 5;
            progress.fraction = 1;
            if (progress.totalSize > 0) {
                progress.currentSize = progress.totalSize;
            }
            UploadDaoImpl.getInstance().update(HttpProgress.buildUpdateContentValues(progress), progress.tag);
            for (UploadListener<T> l : listeners.values()) {
                l.onProgress(progress);
                l.onFinish(data, progress);
            }
            return data;
        } catch (Throwable t) {
            progress.status = 4;
            progress.exception = t;
            UploadDaoImpl.getInstance().update(HttpProgress.buildUpdateContentValues(progress), progress.tag);
            for (UploadListener<T> l : listeners.values()) {
                l.onError(progress);
            }
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
