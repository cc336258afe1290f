/*
 * Sends GET and POST requests with Apache HttpClient and turns each outcome into an HttpResult
 * holding a status code, body bytes, an error message and, for POSTs, server times. Every call
 * builds a new client whose timeout depends on NetworkEx.is2G(), runs one request and closes the
 * client in a finally block. GET, POST and POSTFile run against one static HttpContext whose
 * cookie store lives for the whole process, so cookies carry over between calls. Gzip bodies are
 * inflated through getUngzippedContent and unzipData, and each declared response length is added
 * to a shared traffic counter. Failures never throw to the caller: a bad URL gives 400 and
 * exceptions map to the ResponseCode values.
 */
package com.lenovo.base.lib.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ReflectEx;
import com.lenovo.base.lib.ex.StringEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Http请求
 *
 */
public final class HTTPRequest {
    private static final String TAG = "NetworkHttpRequest";

    /**
     * 默认超时
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * Used by every POST variant and by both image GETs; getPostTimeout still swaps in the 2G
     * value.
     */
    private static final int DEFAULT_POST_TIMEOUT = 30000;
    /**
     * Replaces both defaults when NetworkEx.is2G() is true, for example 60000 ms instead of 20000
     * ms for GET.
     */
    private static final int DEFAULT_2G_TIMEOUT = 60000;

    /**
     * 返回码
     */
    public static final class ResponseCode {
        /**
         * Set for any IOException other than UnknownHostException, so it also covers failures that
         * are not timeouts.
         */
        public static final int TIMEOUT = -1;
        public static final int UNKONWN_ERROR = -2;
        /**
         * Lies outside the range of HTTP status codes, so it cannot be mistaken for a status sent
         * by a server.
         */
        public static final int UNKNOW_HOST = 803;
    }

    /**
     * 总流量，Byte
     */
    private static volatile Long totalBytes = 0L;

    /**
     * Reads the running total of declared response lengths; responses without a known length add
     * nothing.
     */
    public static long getTotalBytes() {
        return totalBytes;
    }

    public static void resetTotalBytes() {
        totalBytes = 0L;
    }

    /**
     * Synchronized because += on the boxed Long is a read, an add and a write, and volatile alone
     * would let two concurrent adds lose one of them.
     */
    public static synchronized void addTotalBytes(long value) {
        totalBytes += value;
    }


    /**
     * Supplies extra request headers; appendHeaders asks for the map once per request and skips a
     * null map.
     */
    public static interface IHttpArguments {
        public Map<String, String> headers();

    }

    public static interface UserAgentListener {

        /**
         * Called once for each client that createHttpClient builds, so the returned value can
         * differ from one request to the next.
         */
        public String onGetUserAgent();

    }

    private static UserAgentListener userAgentListener;

    public static void setUserAgentListener(UserAgentListener listener) {
        userAgentListener = listener;
    }

    /**
     * The timeout is picked once per request, before the client is built, and is used for both the
     * connect timeout and the socket timeout.
     */
    private static int getTimeout() {
        if (NetworkEx.is2G()) {
            return DEFAULT_2G_TIMEOUT;
        } else {
            return DEFAULT_TIMEOUT;
        }
    }

    private static int getPostTimeout() {
        if (NetworkEx.is2G()) {
            return DEFAULT_2G_TIMEOUT;
        } else {
            return DEFAULT_POST_TIMEOUT;
        }
    }

    /**
     * Calls android.net.http.HttpResponseCache.install(File, long) by reflection with a 10 * 1024
     * * 1024 = 10485760 byte cache in an "http" folder under the app cache directory.
     */
    static void enableHttpResponseCache() {
        long httpCacheSize = 10 * 1024 * 1024;
        File httpCacheDir = new File(TheApp.getApp().getCacheDir(), "http");
        ReflectEx.invokeStaticMethod("android.net.http.HttpResponseCache", "install", new Class[]{File.class, long.class}, httpCacheDir, httpCacheSize);
    }


    /**
     * 解压缩数据
     */
    private static byte[] unzipData(InputStream inputStream) {
        // Never returns null: a read error is thrown as an unchecked exception, so an empty body
        // and a failed read can be told apart by callers.
        byte[] returnValue = null;
        // Reads in 4096-byte chunks until read returns -1, so an empty stream gives a zero-length
        // array.
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int read;
            byte[] buffer = new byte[4096];
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            inputStream.close();
            returnValue = out.toByteArray();
            return returnValue;

        } catch (IOException e) {
            LogHelper.e(TAG, "gzip error:", e);
            throw new RuntimeException(e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                LogHelper.e(TAG, "gzip close stream error:", e);
            }
        }
    }

    /**
     * Any encoding value containing "gzip" gets wrapped, so "x-gzip" matches too; a null content
     * stream is returned as null.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null)
            return responseStream;
        Header header = entity.getContentEncoding();
        if (header == null)
            return responseStream;
        String contentEncoding = header.getValue();
        if (contentEncoding == null)
            return responseStream;
        if (contentEncoding.contains("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }

    /**
     * A null content stream becomes an empty array; IOException from opening the stream is
     * wrapped, and the request methods record it as UNKONWN_ERROR rather than TIMEOUT.
     */
    private static byte[] unzipData(HttpEntity entity) {
        try {
            InputStream inputStream = getUngzippedContent(entity);

            if (inputStream != null) {
                return unzipData(inputStream);

            } else {
                return new byte[0];
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Same decision as the entity version, but taken from the connection's Content-Encoding
     * header; with HttpURLConnection, getInputStream throws for error statuses instead of
     * returning a stream.
     */
    public static InputStream getUngzippedContent(HttpURLConnection urlConnection) throws IOException {
        InputStream responseStream = urlConnection.getInputStream();
        String contentEncoding = urlConnection.getContentEncoding();
        if (contentEncoding == null)
            return responseStream;
        if (contentEncoding.contains("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }

    /**
     * If the JVM does not know the charset name, the text is encoded as UTF-8 instead of failing
     * the request.
     */
    private static AbstractHttpEntity getGZipEntity(String source, String charsetName) throws IOException {
        byte[] bytes;
        try {
            bytes = source.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            bytes = source.getBytes(Charset.forName("UTF-8"));
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final OutputStream zipStream = new GZIPOutputStream(stream);
        zipStream.write(bytes);
        // close must come before toByteArray, because closing finishes the gzip stream and writes
        // its trailer.
        zipStream.close();
        AbstractHttpEntity entity = new ByteArrayEntity(stream.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }

    private static AbstractHttpClient createHttpClient(int timeout) {
        // The listener is read into a local once, so a concurrent setUserAgentListener call cannot
        // change it between the null check and the call.
        UserAgentListener listener = userAgentListener;
        String userAgent = listener != null ? listener.onGetUserAgent() : null;
        AbstractHttpClient client = new DefaultHttpClientEx(userAgent);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        client.getConnectionManager().closeExpiredConnections();
        client.getConnectionManager().closeIdleConnections(20L, TimeUnit.SECONDS);
        /* 设置请求重试次数 */
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
        // The retry handler allows up to five retries but does not resend a request whose body was
        // already fully sent.
        return client;
    }

    /**
     * Accepts null because the request methods call it from finally, even when createHttpClient
     * never ran.
     */
    private static void closeHttpClient(AbstractHttpClient client) {
        if (client != null) {
            if (client instanceof DefaultHttpClientEx) {
                ((DefaultHttpClientEx) client).close();
            } else {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 共享的请求上下文，保存 Cookie
     */
    private static volatile HttpContext httpContext;

    static {
        // Cookies set by any response are kept here and sent with later requests that pass
        // httpContext, even though each request uses a new client.
        CookieStore cookieStore = new BasicCookieStore() {
            @Override
            public synchronized void addCookie(Cookie cookie) {
                super.addCookie(cookie);
                LogHelper.d("Cookie", "addCookie:" + (cookie != null ? cookie.getName() + "@" + cookie.getDomain() : null));
            }
        };
        // Built in the static initializer, so the context exists before the first request method
        // can run.
        httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * http get 请求
     */
    public static HttpResult GET(String strURL, IHttpArguments headers) {
        // Code and bytes stay unset when the status is not 200, so callers must check code before
        // using bytes.
        HttpResult res = new HttpResult();
        int timeout = getTimeout();
        AbstractHttpClient httpClient = null;
        URI uri;
        try {
            // A string that java.net.URI rejects returns code 400 at once, without creating a
            // client.
            uri = new URI(strURL);
        } catch (Exception e) {
            res.code = 400;
            res.err = e.getMessage();
            return res;
        }
        try {
            httpClient = createHttpClient(timeout);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("Accept-Encoding", "gzip");
            appendHeaders(httpGet, headers);
            SNISocketFactory.enableSNIifRequestHttps(httpClient,strURL);
            // The shared httpContext is passed here, so the cookie store takes part in this
            // request.
            HttpResponse response = httpClient.execute(httpGet,httpContext);
            StatusLine statusLine = response.getStatusLine();
            res.code = statusLine.getStatusCode();
            if (res.code == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                // The declared Content-Length is counted, which is the size before decompression;
                // -1 (unknown) is skipped.
                long lenght = entity.getContentLength();
                if (lenght > 0) {
                    HTTPRequest.addTotalBytes(lenght);
                }
                res.bytes = unzipData(entity);
            }
            LogHelper.i(TAG, "HTTP GET code:" + res.code + ", bytes:" + (res.bytes != null ? res.bytes.length : 0));
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so its catch clause must stay before the
            // IOException one or this code would never be set.
            LogHelper.e(TAG, "HTTP GET  1 UnknownHostException :" + strURL, e);
            res.code = ResponseCode.UNKNOW_HOST;
            res.err = e.getMessage();
        } catch (IOException e) {
            LogHelper.e(TAG, "HTTP GET  1 IOException urlString :" + strURL, e);
            res.code = ResponseCode.TIMEOUT;
            res.err = e.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "HTTP GET  1 error urlString :" + strURL, e);
            res.code = ResponseCode.UNKONWN_ERROR;
            res.err = e.getMessage();
        } finally {
            closeHttpClient(httpClient);
        }
        return res;
    }

    /**
     * setHeader replaces any header with the same name, so caller headers added after the defaults
     * can override Accept-Encoding and Content-Type.
     */
    private static void appendHeaders(HttpRequestBase httpRequest, IHttpArguments headers_) {
        if (headers_ != null) {
            Map<String, String> headers = headers_.headers();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Entries with a null or empty key or value are skipped silently.
                    if (entry != null && !StringEx.isEmptyOrNull(entry.getKey()) && !StringEx.isEmptyOrNull(entry.getValue())) {
                        httpRequest.setHeader(entry.getKey(), entry.getValue());
                    }

                }
            }
        }
    }

    /**
     * HTTP Post 请求
     */
    public static HttpResult POST(String strURL, String content, IHttpArguments headers_) {
        // Sends the body uncompressed.
        return POST(strURL, content, false, headers_);
    }

    /**
     * HTTP Post 请求
     */
    public static HttpResult POST(String strURL, String content, boolean contaentIsGZIP, IHttpArguments headers_) {
        // The request body is always labelled form-urlencoded, whatever the content is.
        HttpResult res = new HttpResult();
        int timeout = getPostTimeout();
        AbstractHttpClient httpClient = null;
        URI uri;
        try {
            uri = new URI(strURL);
        } catch (Exception e) {
            res.code = 400;
            res.err = e.getMessage();
            return res;
        }

        try {
            httpClient = createHttpClient(timeout);
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader("Accept-Encoding", "gzip");
            if (contaentIsGZIP == true) {
                httpPost.setHeader("Content-Encoding", "gzip");
            }
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            AbstractHttpEntity entity;
            // Only the body is compressed; for example, "a=1" is encoded as UTF-8 and gzipped, and
            // the header above announces it.
            if (contaentIsGZIP == true) {
                entity = getGZipEntity(content, HTTP.UTF_8);
            } else {
                entity = new StringEntity(content, HTTP.UTF_8);
            }
            httpPost.setEntity(entity);
            // Headers are appended after the entity is set, so a caller value replaces the fixed
            // Content-Type or Content-Encoding.
            appendHeaders(httpPost, headers_);
            SNISocketFactory.enableSNIifRequestHttps(httpClient,strURL);
            HttpResponse response = httpClient.execute(httpPost,httpContext);
            StatusLine statusLine = response.getStatusLine();
            res.code = statusLine.getStatusCode();
            if (res.code == HttpStatus.SC_OK) {
                // Only a 200 response reaches parsePOSTRespose; any other status leaves time, date
                // and bytes unset.
                parsePOSTRespose(strURL, res, response);
            }
            LogHelper.i(TAG, "HTTP POST code:" + res.code + ", bytes:" + (res.bytes != null ? res.bytes.length : 0));
        } catch (UnknownHostException e) {
            LogHelper.e(TAG, "HTTP POST 1 UnknownHostException :" + strURL, e);
            res.code = ResponseCode.UNKNOW_HOST;
            res.err = e.getMessage();
        } catch (IOException e) {
            LogHelper.e(TAG, "HTTP POST 1 IOException urlString :" + strURL, e);
            res.code = ResponseCode.TIMEOUT;
            res.err = e.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "HTTP POST 1 error urlString :" + strURL, e);
            res.code = ResponseCode.UNKONWN_ERROR;
            res.err = e.getMessage();
        } finally {
            closeHttpClient(httpClient);
        }
        return res;
    }

    /**
     * Called only for 200 responses; a body read failure is thrown as an unchecked exception,
     * which the caller records as UNKONWN_ERROR.
     */
    private static void parsePOSTRespose(String strURL, HttpResult res, HttpResponse response) {
        // read server time from the Expires and Date headers
        try {
            Header expireHeader = response.getLastHeader("Expires");
            if (expireHeader != null) {
                String date = expireHeader.getValue();
                if (!TextUtils.isEmpty(date)) {
                    // Parses with the lenient Date(String) constructor; if the header is missing
                    // or empty, res.time is not set at all.
                    Date dt = new Date(date);
                    res.time = dt.getTime();
                }
            }
        } catch (Exception e) {
            // An Expires value that cannot be parsed falls back to the device clock, not to zero.
            res.time = (new Date()).getTime();
        }
        try {
            Header dateHeader = response.getLastHeader("Date");
            if (dateHeader != null) {
                String date = dateHeader.getValue();
                if (!TextUtils.isEmpty(date)) {
                    Date dt = new Date(date);
                    res.date = dt.getTime();
                    LogHelper.i("Header_Date", "Date:" + date + "|url:" + strURL);
                }
            }
        } catch (Exception e) {
            // A Date value that cannot be parsed leaves 0, unlike Expires, which falls back to the
            // current time.
            res.date = 0;
        }
        // The body is read last, so the time fields are already set if reading it throws.
        HttpEntity entity = response.getEntity();
        long length = entity.getContentLength();
        if (length > 0) {
            HTTPRequest.addTotalBytes(length);
        }
        res.bytes = unzipData(entity);
    }

    /**
     * HTTP Post 请求发送文件
     */
    public static HttpResult POSTFile(String strURL, String filePath, IHttpArguments headers_, boolean contaentIsGZIP) {
        // Sends the file's bytes as they are; the gzip flag only adds the Content-Encoding header.
        HttpResult res = new HttpResult();
        // The elapsed-realtime start is used as an id in the send logs and to work out the cost
        // logged at the end.
        long start = SystemClock.elapsedRealtime();
        int timeout = getPostTimeout();
        AbstractHttpClient httpClient = null;
        URI uri;
        try {
            uri = new URI(strURL);
        } catch (Exception e) {
            res.code = 400;
            res.err = e.getMessage();
            return res;
        }

        try {
            httpClient = createHttpClient(timeout);
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader("Accept-Encoding", "gzip");
            if (contaentIsGZIP == true) {
                httpPost.setHeader("Content-Encoding", "gzip");
            }
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            LogHelper.i(TAG, "HttpSend[" + start + "] url:" + uri);
            LogHelper.d(TAG, "HttpSend[" + start + "] file:" + filePath);
            File targetFile = new File(filePath);
            // A missing or unreadable file shows up when execute writes the body, and is reported
            // as an IOException with code TIMEOUT.
            FileEntity entity = new FileEntity(targetFile, "binary/octet-stream");
            httpPost.setEntity(entity);
            entity.setContentType("binary/octet-stream");

            appendHeaders(httpPost, headers_);
            SNISocketFactory.enableSNIifRequestHttps(httpClient,strURL);
            HttpResponse response = httpClient.execute(httpPost,httpContext);
            StatusLine statusLine = response.getStatusLine();
            res.code = statusLine.getStatusCode();
            // The reason phrase is stored even on success, so err is not null for a 200 response
            // here.
            res.err = statusLine.getReasonPhrase();
            if (res.code == HttpStatus.SC_OK) {
                parsePOSTRespose(strURL, res, response);
            } else {
                LogHelper.e(TAG, "HTTP SEND fail, code:" + res.code);
                logHeaders(response);
            }
        } catch (UnknownHostException e) {
            LogHelper.e(TAG, "HTTP SEND UnknownHostException urlString :" + strURL, e);
            res.code = ResponseCode.UNKNOW_HOST;
            res.err = e.getMessage();
        } catch (IOException e) {
            LogHelper.e(TAG, "HTTP SEND IOException urlString :" + strURL, e);
            res.code = ResponseCode.TIMEOUT;
            res.err = e.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "HTTP SEND error urlString :" + strURL, e);
            res.code = ResponseCode.UNKONWN_ERROR;
            res.err = e.getMessage();
        } finally {
            closeHttpClient(httpClient);
        }

        long end = SystemClock.elapsedRealtime();
        LogHelper.i(TAG, "HttpSend URL:" + uri + ", bytes:" + (res.bytes != null ? res.bytes.length : 0) + ", cost:" + (end - start));
        return res;

    }

    /**
     * Logs every response header at error level so that a failed upload can be diagnosed.
     */
    private static void logHeaders(HttpResponse response) {
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            LogHelper.e(TAG, header.getName() + " = " + header.getValue());
        }
    }

    /**
     * http get 请求，返回类型为图片
     */
    public static HttpResult GETImage(String strURL, IHttpArguments headers) {
        // Unlike GET, the timeout is fixed at 30000 ms and does not change on 2G.
        HttpResult res = new HttpResult();
        int timeout = DEFAULT_POST_TIMEOUT;
        AbstractHttpClient httpClient = null;
        URI uri;
        try {
            uri = new URI(strURL);
        } catch (Exception e) {
            res.code = 400;
            res.err = e.getMessage();
            return res;
        }

        try {
            httpClient = createHttpClient(timeout);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("Accept-Encoding", "gzip");
            appendHeaders(httpGet, headers);
            LogHelper.d(TAG, "HttpImg url:" + uri);
            SNISocketFactory.enableSNIifRequestHttps(httpClient,strURL);
            // Runs without the shared httpContext, so cookies from the shared store are not sent
            // with image requests.
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            res.code = statusLine.getStatusCode();
            if (res.code == HttpStatus.SC_OK) {
                res.bytes = unzipData(response.getEntity());
            }
            LogHelper.d(TAG, "HttpGetImage code:" + res.code + ", bytes:" + (res.bytes != null ? res.bytes.length : 0));
        } catch (IOException e) {
            // There is no separate UnknownHostException clause here, so an unknown host returns
            // TIMEOUT (-1), not 803.
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGetImage 1 IOException urlString :" + strURL, e);
            res.code = ResponseCode.TIMEOUT;
            res.err = e.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGetImage 1 error urlString :" + strURL, e);
            res.code = ResponseCode.UNKONWN_ERROR;
            res.err = e.getMessage();
        } finally {
            closeHttpClient(httpClient);
        }

        return res;
    }


    /**
     * 构造图片的 http get 请求，可交给 cancelableGETImage 执行，执行中可通过 abort 取消
     */
    public static HttpGet prepareCancelableGETImage(String strURL, IHttpArguments headers) {
        HttpResult res = new HttpResult();
        URI uri;
        try {
            uri = new URI(strURL);
        } catch (Exception e) {
            LogHelper.d(TAG ,"prepareCancelableGETImage:"+ e.getMessage()) ;
            // Returns null for a bad URL instead of an HttpResult; cancelableGETImage turns that
            // null into code 400.
            return  null ;
        }

        HttpGet httpGet = new HttpGet(uri);
        httpGet.setHeader("Accept-Encoding", "gzip");
        appendHeaders(httpGet, headers);
        LogHelper.d(TAG, "HttpImg url:" + uri);

        return httpGet;
    }

    /**
     * Takes a request from prepareCancelableGETImage; the same HttpGet can be aborted from another
     * thread while execute is blocking here.
     */
    public static HttpResult cancelableGETImage(HttpGet httpGet){
        HttpResult res = new HttpResult();
        if (null == httpGet) {
            res.code = 400 ;
            res.err = "http get is null" ;
            return res ;
        }
        int timeout = DEFAULT_POST_TIMEOUT;
        AbstractHttpClient httpClient = null;
        try {
            httpClient = createHttpClient(timeout);
            // toURL throws MalformedURLException (an IOException, giving TIMEOUT) for an unknown
            // scheme and IllegalArgumentException (giving UNKONWN_ERROR) for a relative URI.
            SNISocketFactory.enableSNIifRequestHttps(httpClient,httpGet.getURI().toURL().toString());
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            res.code = statusLine.getStatusCode();
            if (res.code == HttpStatus.SC_OK) {
                res.bytes = unzipData(response.getEntity());
            }
            LogHelper.d(TAG, "HttpGetImage code:" + res.code + ", bytes:" + (res.bytes != null ? res.bytes.length : 0));
        } catch (IOException e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGetImage 1 IOException urlString :" + httpGet.getURI(), e);
            res.code = ResponseCode.TIMEOUT;
            res.err = e.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGetImage 1 error urlString :" + httpGet.getURI(), e);
            res.code = ResponseCode.UNKONWN_ERROR;
            res.err = e.getMessage();
        } finally {
            closeHttpClient(httpClient);
        }

        return res;

    }

}
