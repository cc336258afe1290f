/*
 * Runs one HTTP GET or POST whose address and extra headers come from an HttpURIMaker, retrying
 * failed attempts and reporting a numeric result. start() drives tryTwoTimes() and
 * reTryTwoTimes(), and each attempt goes through sendRequest(), which builds the connection in
 * makeConnection() and closes it on failure. The fields result, cancelled and httpConnection are
 * shared with cancel(), which may be called from another thread while start() blocks. On success
 * the connection is left open so the caller can read the response through getHttpConnection().
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.LCPSSLSocketFactory;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Http请求任务类
 */
public final class HttpRequestTask {

    private final static String TAG = "HttpConnection";
    
    private static final String SURPPORT_HTTPS_TRANSFER = "SURPPORT_HTTPS_TRANSFER";

    /**
     * Http请求超时时间
     */
    private int timeOut = 30000;

    /**
     * Connection of the latest attempt. Each sendRequest() replaces it, closeConnection()
     * disconnects it on failure, and cancel() may disconnect it.
     */
    HttpURLConnection httpConnection = null;
    Context context = null;
    DataOutputStream outStream = null;
    /**
     * Rebuilt from uriMaker at the start of every attempt and read by makeConnection(), which
     * picks HTTPS handling from its scheme.
     */
    String url = null;
    String method = "GET"; //GET POST

    byte[] requestBody = null;

    String errorMsg = null;

    HttpURIMaker uriMaker;

    /**
     * Written by cancel() and read by the request loop, which may run on different threads;
     * volatile makes the write visible to the loop.
     */
    volatile boolean cancelled = false;

    volatile int result = -1; // -1 进行中; 0 成功响应; 1 已取消; 5 请求失败

    Map<String, String> headers;

    static {
        //隐式调用，在启动时设置好
        try {
            // Installed once, when the class loads, for every HttpsURLConnection in the process,
            // using the trust manager from LCPSSLSocketFactory. If any step throws, the trace is
            // printed and the previous default factory stays in use.
            X509TrustManager[] tm = { LCPSSLSocketFactory.platformTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so callers go through newPostInstance or newGetInstance, which fix the method
     * string to POST or GET.
     */
    private HttpRequestTask(Context context, String method,
                            HttpURIMaker uriMaker, byte[] requestBody,
                            Map<String, String> headers) {

        this.context = context;
        this.method = method;
        this.uriMaker = uriMaker;
        this.requestBody = requestBody;
        this.headers = headers;

    }

    /**
     * Returns the connection of the last attempt; after a 0 result its response has not been read
     * yet. In debug builds the status line is logged first, and a failure to read it is ignored.
     */
    public HttpURLConnection getHttpConnection() {
        if (Devices.debug) {
            try {
                LogUtil.v(
                        TAG,
                        String.format("HTTP/1.1 %d %s",
                                httpConnection.getResponseCode(),
                                httpConnection.getResponseMessage()));

            } catch (IOException e) {
            }
        }
        return httpConnection;
    }

    public int getResult() {
        return this.result;
    }

    public static HttpRequestTask newPostInstance(Context context,
                                                  HttpURIMaker uriMaker, Map<String, String> headers, byte[] requestBody) {

        return new HttpRequestTask(context, "POST", uriMaker, requestBody,
                headers);
    }

    public static HttpRequestTask newGetInstance(Context context,
                                                 HttpURIMaker uriMaker, Map<String, String> headers) {

        return new HttpRequestTask(context, "GET", uriMaker, null, headers);
    }

    /**
     * Makes at most six attempts. It tries twice, then, if the result is neither 0 nor 1, pauses
     * one second and tries twice more, then, if the result is still 5, does the same again. Only
     * 0, 1 or 5 can reach these checks. A success that finished after cancel() is still reported
     * as 1.
     */
    public int start() {

        tryTwoTimes();

        if (result != 1 && result != 0) {
            reTryTwoTimes();
        }

        if (result == 5) {
            reTryTwoTimes();
        }

        if (cancelled == true) {
            result = 1;
        }

        return result;

    }

    /**
     * An interrupt only cuts the one-second pause short.
     */
    private void reTryTwoTimes() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        tryTwoTimes();
    }

    private void tryTwoTimes() {

        for (int i = 0; i < 2; i++) {
            // A cancel seen before an attempt sets 1 without sending anything, and the loop stops
            // on 0 or 1.
            result = cancelled == true ? 1 : sendRequest();

            if (result == 0 || result == 1) {
                break;
            }
        }

    }

    /**
     * 发送Http请求
     */
    private int sendRequest() {

        int responseCode;

        try {

            // Recomputed each attempt, so any change the uriMaker made after a 401 or an unknown
            // host shows up here.
            url = uriMaker.make().toString();

            httpConnection = makeConnection(uriMaker);

            if ("POST".equalsIgnoreCase(method)) {

                outStream = new DataOutputStream(httpConnection.getOutputStream());

                if (Devices.debug) {
                    traceRequest();
                }

                // A null body throws NullPointerException here, which the catch below turns into a
                // failed attempt.
                outStream.write(requestBody);

                outStream.flush();

                outStream.close();

            }

            // For POST the body is fully written and closed before the response code is requested.
            responseCode = httpConnection.getResponseCode();

            // Only 200 counts as success. Any other code, 204 included, falls through to the error
            // path and returns 5.
            if (responseCode == 200) {
                return 0;
            }
            //未授权
            if (responseCode == 401) {
                try {
                    // The attempt still returns 5 after asking the uriMaker for make(false, true).
                    url = uriMaker.make(false, true).toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (UnknownHostException e) {
            try {
                // When the host cannot be resolved, make(true, false) is called before the attempt
                // fails.
                url = uriMaker.make(true, false).toString();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        // 连接可能尚未建立
        if (httpConnection != null) {
            // Keeps the server's error body in errorMsg before the connection is drained and
            // closed.
            readErrorStream(httpConnection.getErrorStream());
        }
        closeConnection();

        return 5; // 一般性错误,暂不处理
    }

    private void traceRequest() throws URISyntaxException, IOException {

        String query = httpConnection.getURL().getQuery();

        int connectTimeout = httpConnection.getConnectTimeout();

        int readTimeout = httpConnection.getReadTimeout();
        // Timeouts are printed in seconds, so 30000 ms appears as 30,30.
        LogUtil.v(
                TAG,
                String.format("%s %s => %d,%d",
                        httpConnection.getRequestMethod(),
                        Devices.replaceUST(query),
                        connectTimeout / 1000, readTimeout / 1000));

        byte[] gzippedData = this.requestBody;
        byte[] decompressedData = null;
        // A body whose query has ys=true is treated as gzip and decompressed only for the log. A
        // null query logs the bytes as they are.
        if (query != null && query.contains("ys=true")) {
            decompressedData = GzipUtil.ungzip(gzippedData);
        } else {
            decompressedData = gzippedData;
        }

        try {
            LogUtil.v(TAG,
                    "BODY: " + new String(decompressedData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }

    }

    /**
     * 读取Error Stream
     */
    private String readErrorStream(InputStream is) {

        // A missing stream returns an empty string without touching errorMsg, so text from an
        // earlier attempt stays.
        if (is == null) {
            return "";
        }

        try {
            errorMsg = new String(IOUtil.readFully(is, 0, true));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return errorMsg;
    }

    /**
     * Reads a stream to its end and discards it, ignoring read errors.
     */
    private void clearInputStream(InputStream is) {

        if (is == null) {
            return;
        }

        try {
            IOUtil.readFully(is, 0, true);
        } catch (IOException e) {

        }
    }

    /**
     * 关闭连接
     */
    private void closeConnection() {

        try {

            if (httpConnection != null) {
                // 读空剩余数据后再断开连接
                clearInputStream(httpConnection.getErrorStream());
                // For error responses getInputStream() throws; the catch below absorbs that and
                // disconnect still runs in finally.
                clearInputStream(httpConnection.getInputStream());
            }

        } catch (Exception e) {

        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * 创建Http连接
     */
    private HttpURLConnection makeConnection(HttpURIMaker uriMaker)
            throws MalformedURLException, IOException {

        HttpURLConnection conn;

        // The scheme test ignores case. Only HTTPS connections get the strict hostname verifier,
        // and they use the default socket factory set in the static block.
        if (url.toLowerCase().startsWith("https:")) { // https verify
            conn = (HttpsURLConnection) new URL(url).openConnection();
            ((HttpsURLConnection) conn)
                    .setHostnameVerifier(LCPSSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }

        // The connect and read timeouts both use timeOut.
        conn.setConnectTimeout(this.timeOut);
        conn.setReadTimeout(this.timeOut);

        if ("POST".equalsIgnoreCase(method) == true) {
            conn.setDoOutput(true);
        }
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        // Caller headers are set first, so uriMaker.addRequestHeaders() and the Content-Length and
        // User-Agent lines after it can replace a caller value with the same name.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        uriMaker.addRequestHeaders(conn);

        // GET tasks have no body and send no Content-Length, while a 120-byte POST body gives
        // Content-Length: 120.
        if (requestBody != null) {
            conn.setRequestProperty("Content-Length",
                    String.valueOf(requestBody.length));
        }

        conn.setRequestProperty("User-Agent", Utility.getUserAgent(context));

        return conn;
    }

    /**
     * While no attempt has finished (result still -1), disconnects the current connection up to
     * twice, 200 ms apart, so the wait is about 400 ms at most. The blocked attempt then fails
     * with 5, and the loops in tryTwoTimes and start() turn that into 1. Once any attempt has
     * finished, the connection is left alone and the flag only stops later attempts.
     */
    public void cancel() {

        cancelled = true;

        for (int i = 2; i > 0; i--) {

            if (result != -1) {
                break;
            }

            if (httpConnection != null) httpConnection.disconnect();

            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getErrorMsg() {
        return null;
    }

}
