package com.syteza.net;

import android.content.Context;

import com.syteza.net.cache.CacheMode;
import com.syteza.net.model.HttpHeaders;
import com.syteza.net.model.HttpParams;
import com.syteza.net.request.GetRequest;
import com.syteza.net.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Entry point of the network library: holds the HTTP client, the headers and parameters every
 * request carries, and the retry count, and starts GET and POST requests.
 */
public final class OkHttpFacade {
    public static final String TAG = "OkHttpFacade";
    private static final long DEFAULT_TIMEOUT_MS = 60000;

    private static final OkHttpFacade INSTANCE = new OkHttpFacade();

    private Context context;
    private OkHttpClient okHttpClient;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime = -1;
    private int retryCount = 3;
    private final HttpParams commonParams = new HttpParams();
    private final HttpHeaders commonHeaders = new HttpHeaders();

    private OkHttpFacade() {
    }

    public static OkHttpFacade getInstance() {
        return INSTANCE;
    }

    /**
     * A GET request. The result type is left open (raw), so Kotlin callers need not name it and
     * Java callers may (their type argument is ignored).
     */
    @SuppressWarnings("rawtypes")
    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    /** A POST request; the result type is left open as for get. */
    @SuppressWarnings("rawtypes")
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public OkHttpFacade init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return this;
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("call OkHttpFacade.getInstance().init(context) first");
        }
        return context;
    }

    public OkHttpFacade setOkHttpClient(OkHttpClient client) {
        this.okHttpClient = client;
        return this;
    }

    /** The client set at start, or a plain one with 60 s timeouts. */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /** Only NO_CACHE exists: answers are never cached. */
    public OkHttpFacade setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    /** How long cached answers would stay valid; -1 (never) goes with NO_CACHE. */
    public OkHttpFacade setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime < -1 ? -1 : cacheTime;
        return this;
    }

    /** How often a request whose connection fails is tried again. */
    public OkHttpFacade setRetryCount(int retryCount) {
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount must be >= 0");
        }
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Parameters added to every later request; a name given again replaces its value. */
    public OkHttpFacade addCommonParams(HttpParams params) {
        commonParams.put(params);
        return this;
    }

    public HttpParams getCommonParams() {
        return commonParams;
    }

    /** Headers added to every later request; a name given again replaces its value. */
    public OkHttpFacade addCommonHeaders(HttpHeaders headers) {
        commonHeaders.put(headers);
        return this;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }
}
