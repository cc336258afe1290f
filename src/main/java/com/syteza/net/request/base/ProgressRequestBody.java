/*
 * Wraps another RequestBody and reports upload progress by counting the bytes that pass through a
 * forwarding sink. Progress goes to the UploadInterceptor when one is set, and otherwise to the
 * Callback's onProgress. A null wrapped body writes nothing, reports length 0 and falls back to
 * the multipart media type.
 */
package com.syteza.net.request.base;

import com.syteza.net.model.HttpParams;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.callback.Callback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 进度代理类
 */
public class ProgressRequestBody<T> extends RequestBody{

    public interface UploadInterceptor {
        void uploadProgress(HttpProgress progress);
    }

    private UploadInterceptor interceptor;
    private RequestBody requestBody;
    private Callback<T> callback;

    ProgressRequestBody(RequestBody requestBody, Callback<T> callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return null != requestBody? requestBody.contentType(): HttpParams.Companion.getMEDIA_TYPE_MULTIPART();
    }

    @Override
    public long contentLength() {
        try {
            return null != requestBody ? requestBody.contentLength() : 0;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed length lookup is reported as -1, which OkHttp treats as an unknown length.
            return -1;
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink, and with it a new progress record, is made on each writeTo, so a
        // retried write starts counting from zero.
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        if(null != requestBody){
            requestBody.writeTo(bufferedSink);
        }
        // Flushing pushes bytes still held in the buffered wrapper through the counting sink, so
        // the last progress update fires before writeTo returns.
        bufferedSink.flush();
    }

    private final class CountingSink extends ForwardingSink {

        private HttpProgress progress;

        CountingSink(Sink delegate) {
            super(delegate);
            progress = new HttpProgress();
            // The total is read once, when the sink is created, and may be 0 or -1 as
            // contentLength allows.
            progress.totalSize = contentLength();
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Bytes are forwarded before progress is updated, so reported progress counts only
            // bytes already passed downstream.
            super.write(source, byteCount);
            HttpProgress.changeProgress(progress, byteCount, progressNew -> {
                // A set interceptor replaces the callback; only one of the two is notified per
                // chunk.
                if(null != interceptor){
                    interceptor.uploadProgress(progressNew);
                }else{
                    onProgress(progressNew);
                }
            });
        }
    }

    private void onProgress(HttpProgress httpProgress){
        if(null != callback){
            callback.onProgress(httpProgress);
        }
    }

    public void setInterceptor(UploadInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
