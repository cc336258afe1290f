package com.syteza.net.request.base;

import android.os.Handler;
import android.os.Looper;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.model.HttpHeaders;
import com.syteza.net.model.HttpParams;
import com.syteza.net.model.HttpResponse;
import com.syteza.net.request.callback.Callback;
import com.syteza.net.request.callback.convert.Converter;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A request being built: url, tag, headers and parameters (the facade's common ones first), how
 * often to retry, how to convert the answer. It runs synchronously with execute() or
 * executeWithStrResponse(), or asynchronously with execute(Callback).
 */
public abstract class Request<T, R extends Request> implements Serializable {
    private static final long serialVersionUID = -7174118653689916252L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected String url;
    protected String baseUrl;
    protected transient Object tag;
    protected int retryCount;
    protected HttpParams params = new HttpParams();
    protected HttpHeaders headers = new HttpHeaders();
    protected transient Converter<T> converter;
    protected transient Callback<T> callback;
    protected transient ProgressRequestBody.UploadInterceptor uploadInterceptor;

    public Request(String url) {
        this.url = url;
        this.baseUrl = url;
        OkHttpFacade facade = OkHttpFacade.getInstance();
        headers.put(facade.getCommonHeaders());
        params.put(facade.getCommonParams());
        retryCount = facade.getRetryCount();
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    /** An object that travels with the request (for the transfer code); it is not sent. */
    @SuppressWarnings("unchecked")
    public R params(String key, Serializable value) {
        params.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    /** Receives the upload progress of the body instead of a callback. */
    @SuppressWarnings("unchecked")
    public R uploadInterceptor(ProgressRequestBody.UploadInterceptor interceptor) {
        this.uploadInterceptor = interceptor;
        return (R) this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Converter<T> getConverter() {
        return converter;
    }

    /** The body to send; null for requests without one. */
    public abstract RequestBody generateRequestBody();

    /** A builder with the headers, after the final url is worked out. */
    protected abstract okhttp3.Request.Builder generateRequestBuilder(RequestBody requestBody);

    public abstract okhttp3.Request generateRequest(RequestBody requestBody);

    public Call getRawCall() {
        RequestBody body = generateRequestBody();
        if (body != null) {
            ProgressRequestBody<T> progressBody = new ProgressRequestBody<T>(body, callback);
            progressBody.setInterceptor(uploadInterceptor);
            body = progressBody;
        }
        OkHttpClient client = OkHttpFacade.getInstance().getOkHttpClient();
        return client.newCall(generateRequest(body));
    }

    /**
     * Runs the request on this thread and returns the raw response (the caller closes it). A
     * failed connection is tried again retryCount times, unless the body is a one-shot stream.
     */
    public Response execute() throws IOException {
        int attempts = 0;
        boolean oneShot = generateRequestBody() instanceof StreamRequestBody;
        while (true) {
            Call call = getRawCall();
            try {
                return call.execute();
            } catch (IOException e) {
                attempts++;
                if (attempts > retryCount || oneShot || call.isCanceled()) {
                    throw e;
                }
            }
        }
    }

    /** Runs the request and returns the response body as text, whatever the status code. */
    public String executeWithStrResponse() throws IOException {
        Response response = execute();
        try {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("no response body, code " + response.code());
            }
            return body.string();
        } finally {
            response.close();
        }
    }

    /**
     * Runs the request on a worker thread; the callback hears onStart now, then (on the main
     * thread) onSuccess or onError and onFinish. The answer is converted by the callback.
     */
    public void execute(final Callback<T> callback) {
        this.callback = callback;
        this.converter = callback;
        callback.onStart(this);
        final Call call = getRawCall();
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(HttpResponse.<T>error(e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    T body = callback.convertResponse(response);
                    deliver(HttpResponse.success(body));
                } catch (Throwable t) {
                    deliver(HttpResponse.<T>error(t));
                } finally {
                    response.close();
                }
            }

            private void deliver(final HttpResponse<T> result) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccessful()) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(result);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }
}
