/*
 * Runs HTTP GET, POST and PUT calls through Apache HttpClient with retries, and turns the
 * responses into text, bytes or typed status exceptions. Every public call builds a request with
 * no URI and passes it to doRetryRequest. Before each attempt, doRetryRequest hands the request to
 * a URIRoller, adds the device header and runs beforeRequest. It then executes the request,
 * applies the X-LeSync-Options header to the ban list, runs afterRequest and maps the status code.
 * Static maps keyed by thread ID hold a per-thread lock, the request in flight and an on/off flag,
 * so another thread can block or abort a given thread's requests through turnOffRequest. An
 * optional RequestIntercepter can veto an attempt or observe each response.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus404Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus405Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * http请求机器
 */
public class HttpRequestMachine {
    private static final String TAG = "HttpRequestMachine";
    /**
     * Inclusive range of status codes that checkAndReturnResponse accepts as success; the trace
     * event in doRetryRequest checks only the upper bound.
     */
    private static final int HTTP_STATUS_OK_START = 200;
    private static final int HTTP_STATUS_OK_END = 299;
    // 默认重试次数
    private static final int DFT_RETRY_TIMES = 2;

    /**
     * Response header whose ';'-separated values add paths to the ban list or remove paths from
     * it; see checkHttpOptions.
     */
    private static final String LESYNC_OPTIONS_HEADER = "X-LeSync-Options";

    /**
     * One lock per thread ID, created lazily by getOnOffLock and removed by afterRequest after
     * each executed request. Both the put and the remove run while holding the class monitor, so a
     * lock is never created and dropped at the same time.
     */
    private static final Map<Long, Lock> LOCK = Collections.synchronizedMap(new HashMap<Long, Lock>());
    /**
     * Request currently running on each thread. beforeRequest records it so that turnOffRequest
     * can abort it, and afterRequest removes the entry.
     */
    private static final Map<Long, HttpRequestBase> REQUEST = Collections.synchronizedMap(new HashMap<Long, HttpRequestBase>());
    /**
     * Per-thread switch holding "on" or "off"; a missing entry counts as on. Nothing in this class
     * removes entries, so a thread set to "off" stays blocked until turnOnRequest.
     */
    private static final Map<Long, String> REQUEST_ON_OFF = Collections.synchronizedMap(new HashMap<Long, String>());

    // 重试次数
    private int retryTimes = DFT_RETRY_TIMES;
    /**
     * Charset for string and form bodies when none is given, and for reading responses whose
     * Content-Type has no "; charset=" part.
     */
    private String defaultCharset = "UTF-8";
    private RequestIntercepter requestIntercepter;
    /**
     * Passed to HttpClientFactory on every attempt to obtain the client; it is null with the
     * no-argument constructor.
     */
    private String agent = null;

    public HttpRequestMachine() {
    }

    public HttpRequestMachine(String agent) {
        this.agent = agent;
    }

    /**
     * 关闭指定线程的Http请求
     *
     * @param threadId
     */
    public static void turnOffRequest(long threadId) {
        // Holding the thread's current lock keeps the flag write and the abort from interleaving
        // with the check-and-record step in beforeRequest. Either the target thread sees "off"
        // before it starts, or its request is already in REQUEST and is aborted here.
        Lock lock = lockOnOffLock(threadId);
        try {
            REQUEST_ON_OFF.put(threadId, "off");
            // REQUEST.get returns null when the thread has nothing in flight, and abortRequest
            // skips null entries.
            abortRequest(REQUEST.get(threadId));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 开启指定线程的Http请求
     *
     * @param threadId
     */
    public static void turnOnRequest(long threadId) {
        // Only the flag changes; a request that was refused while the thread was "off" is not
        // restarted, so the caller must issue a new one.
        Lock lock = getOnOffLock(threadId);
        try {
            lock.lock();
            REQUEST_ON_OFF.put(threadId, "on");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Locks the thread's current lock, then loops until the lock held is still the one stored in
     * LOCK. afterRequest may remove the entry between getOnOffLock and lock(), after which
     * getOnOffLock hands out a new lock, and holding the stale one would not exclude a caller that
     * uses the new one.
     */
    private static Lock lockOnOffLock(long threadId) {
        Lock lock = getOnOffLock(threadId);
        lock.lock();
        while (lock != getOnOffLock(threadId)) {
            lock.unlock();
            lock = getOnOffLock(threadId);
            lock.lock();
        }
        return lock;
    }

    /**
     * Static synchronized, so it shares the class monitor with the removal in afterRequest. It
     * returns the existing lock, or creates and stores a new ReentrantLock.
     */
    private static synchronized Lock getOnOffLock(long threadId) {
        Lock lock = LOCK.get(threadId);
        if (lock == null) {
            lock = new ReentrantLock();
            LOCK.put(threadId, lock);
        }
        return lock;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * This counts total attempts, not extra ones: the default of 2 means one retry. A value of 0
     * or less makes doRetryRequest throw HttpAbortException without sending anything.
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * 停止http请求
     *
     * @param requests
     */
    public static void abortRequest(final HttpRequestBase... requests) {
        // The abort runs on a separate LeRunnable named abortRequest, so this method returns
        // before the requests are actually aborted. A null or empty array and null elements are
        // ignored.
        if (requests != null && requests.length > 0) {
            new LeRunnable(new Runnable() {
                @Override
                public void run() {
                    for (HttpRequestBase request : requests) {
                        if (request != null) {
                            request.abort();
                        }
                    }
                }
            }, "abortRequest").start(2);
        }
    }

    /**
     * The string body is sent with no content type and is encoded with defaultCharset, because
     * findCharset(null) falls back to it.
     */
    public String postForText(URIRoller uriRoller, String content) throws IOException {
        return readTextFromResponse(post(uriRoller, content, null));
    }

    /**
     * 返回的是json
     */
    public String postJsonForJson(URIRoller uriRoller, String content) throws IOException {
        // findCharset finds no "; charset=" in "application/json" and returns defaultCharset for
        // the body; defaultCharset is also set as the entity's content encoding.
        return readTextFromResponse(doRetryRequest(buildHttpPost(null, content, defaultCharset, "application/json"), uriRoller));
    }

    /**
     * 返回的是json
     */
    public String postJsonForJsonWithCharset(URIRoller uriRoller, String content) throws IOException {
        // There is no space after ';' in this content type, so findCharset does not match it and
        // the body is still encoded with defaultCharset.
        return readTextFromResponse(doRetryRequest(buildHttpPost(null, content, defaultCharset,
                "application/json;charset=UTF-8"), uriRoller));
    }

    public String postForText(URIRoller uriRoller, byte[] content) throws IOException {
        return readTextFromResponse(post(uriRoller, content, null));
    }

    /**
     * The pairs are URL-encoded with defaultCharset, and the content type becomes
     * "application/x-www-form-urlencoded; charset=" followed by that charset.
     */
    public String postForText(URIRoller uriRoller, List<BasicNameValuePair> parames) throws IOException {
        return readTextFromResponse(post(uriRoller, parames, defaultCharset));
    }

    /**
     * The entity is sent as given; no content type or encoding is added to it.
     */
    public String postForText(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        return readTextFromResponse(post(uriRoller, httpEntity));
    }

    public String putForText(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        return readTextFromResponse(put(uriRoller, httpEntity));
    }

    public byte[] postForBytes(URIRoller uriRoller, String content) throws IOException {
        return readBytesFromResponse(post(uriRoller, content, null));
    }

    public byte[] postForBytes(URIRoller uriRoller, byte[] content) throws IOException {
        return readBytesFromResponse(post(uriRoller, content, null));
    }

    public byte[] postForBytes(URIRoller uriRoller, List<BasicNameValuePair> content) throws IOException {
        return readBytesFromResponse(post(uriRoller, content, defaultCharset));
    }

    public byte[] postForBytes(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        return readBytesFromResponse(post(uriRoller, httpEntity));
    }

    public byte[] putForBytes(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        return readBytesFromResponse(put(uriRoller, httpEntity));
    }

    public HttpResponse post(URIRoller uriRoller, byte[] content, String contentType) throws IOException {
        HttpPost request = buildHttpPost(null, content, null, contentType);
        return doRetryRequest(request, uriRoller);
    }

    /**
     * When contentType contains "; charset=X", the string is encoded with X, so "text/plain;
     * charset=GBK" encodes with GBK; otherwise defaultCharset is used.
     */
    public HttpResponse post(URIRoller uriRoller, String content, String contentType) throws IOException {
        HttpPost request = buildHttpPost(null, content, null, contentType);
        return doRetryRequest(request, uriRoller);
    }

    public HttpResponse put(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        HttpPut request = new HttpPut();
        request.setEntity(httpEntity);
        return doRetryRequest(request, uriRoller);
    }

    public HttpResponse post(URIRoller uriRoller, HttpEntity httpEntity) throws IOException {
        HttpPost request = new HttpPost();
        request.setEntity(httpEntity);
        return doRetryRequest(request, uriRoller);
    }

    /**
     * A null charset falls back to defaultCharset inside buildHttpPost.
     */
    public HttpResponse post(URIRoller uriRoller, List<BasicNameValuePair> content, String charset) throws IOException {
        return doRetryRequest(buildHttpPost(null, content, null, charset), uriRoller);
    }

    /**
     * Callers pass a null URI here; doRetryRequest gives the request to the URIRoller before each
     * attempt.
     */
    private HttpPost buildHttpPost(URI uri, String content, String encoding, String contentType) throws IOException {
        String charset = findCharset(contentType);
        StringEntity entity = content != null ? new StringEntity(content, charset) : null;
        return buildHttpPost(uri, entity, encoding, contentType);
    }

    private HttpPost buildHttpPost(URI uri, byte[] content, String encoding, String contentType) throws IOException {
        ByteArrayEntity entity = content != null ? new ByteArrayEntity(content) : null;
        return buildHttpPost(uri, entity, encoding, contentType);
    }

    /**
     * Here the fourth argument is a charset, not a content type. It is used both to encode the
     * pairs and inside the generated form content type.
     */
    private HttpPost buildHttpPost(URI uri, List<BasicNameValuePair> content, String encoding, String charset) throws IOException {
        if (charset == null) {
            charset = defaultCharset;
        }
        String contentType = "application/x-www-form-urlencoded; charset=" + charset;
        UrlEncodedFormEntity entity = content != null ? new UrlEncodedFormEntity(content, charset) : null;
        return buildHttpPost(uri, entity, encoding, contentType);
    }

    /**
     * Encoding and content type are set only when they are non-empty, and a null entity leaves the
     * POST without a body.
     */
    private HttpPost buildHttpPost(URI uri, AbstractHttpEntity entity, String encoding, String contentType) {
        HttpPost post = new HttpPost(uri);
        if (entity != null && !TextUtils.isEmpty(encoding)) {
            entity.setContentEncoding(encoding);
        }
        if (entity != null && !TextUtils.isEmpty(contentType)) {
            entity.setContentType(contentType);
        }
        if (entity != null) {
            post.setEntity(entity);
        }
        return post;
    }

    public byte[] getForBytes(URIRoller uriRoller) throws IOException {
        return readBytesFromResponse(get(uriRoller));
    }

    public String getForText(URIRoller uriRoller) throws IOException {
        return readTextFromResponse(get(uriRoller));
    }

    public String getForText(URIRoller uriRoller, int connectTimeout) throws IOException {
        return readTextFromResponse(get(uriRoller, connectTimeout));
    }

    public HttpResponse get(URIRoller uriRoller) throws IOException {
        HttpRequestBase request = buildHttpGet(null);
        return doRetryRequest(request, uriRoller);
    }

    /**
     * Each pair is added as a request header before the retry loop, so it is kept on every
     * attempt. The headers list must not be null.
     */
    public HttpResponse get(URIRoller uriRoller, List<BasicNameValuePair> headers) throws IOException {
        HttpGet get = buildHttpGet(null);
        for (BasicNameValuePair pair : headers) {
            get.addHeader(pair.getName(), pair.getValue());
        }
        return doRetryRequest(get, uriRoller);
    }

    /**
     * The same value, in milliseconds, is set on this request's own params as both the connect
     * timeout and the socket read timeout.
     */
    public HttpResponse get(URIRoller uriRoller, int connectTimeout) throws IOException {
        HttpGet request = buildHttpGet(null);
        HttpParams params = request.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, connectTimeout);
        return doRetryRequest(request, uriRoller);
    }

    private HttpGet buildHttpGet(URI uri) {
        return new HttpGet(uri);
    }

    private byte[] readBytesFromResponse(HttpResponse response) throws IOException {
        return IOUtil.readBytes(getUnzipedContent(response));
    }

    /**
     * The charset comes from the first Content-Type header of the response and defaults to
     * defaultCharset.
     */
    private String readTextFromResponse(HttpResponse response) throws IOException {
        return IOUtil.readText(getUnzipedContent(response), findCharset(response));
    }

    /**
     * Makes up to retryTimes attempts on the same request object, and each attempt gives the
     * roller the previous attempt's exception (null on the first). Status failures from
     * checkAndReturnResponse are IOExceptions, so they are retried like network errors unless the
     * request was aborted. An abort, a veto by beforeRequest or any RuntimeException ends the loop
     * at once.
     */
    private HttpResponse doRetryRequest(HttpRequestBase request, URIRoller uriRoller) throws IOException {
        int requestTimes = 0;
        long start_time = 0;
        IOException exception = null;
        while (requestTimes < this.retryTimes) {
            start_time = System.currentTimeMillis();
            try {
                uriRoller.rollHttpRequest(request, exception);
                setCommonHeader(request);
                HttpClient client = HttpClientFactory.getHttpClient(this.agent);

                // 准备开始请求
                if (!beforeRequest(request, exception)) {// 执行在请求前拦截
                    // Reached only when beforeRequest returned false: the thread is on, the path
                    // is not banned and the interceptor did not veto the attempt.
                    LogUtil.d(TAG, "doRequest times: " + requestTimes + " uri:" + request.getURI());

                    String st = start_time + "";
                    String url = request.getURI().toString();
                    int urlIndex = url.indexOf("?");
                    if(urlIndex > 0) {
                        url = url.substring(0, urlIndex);
                    }
                    V5TraceEx.INSTANCE.apiEvent(url, "Start_api", null, null, null, st, null);
                    HttpResponse response = new LCPHttpResponse(client.execute(request), request);

                    // Ban-list options are applied before the status check, so they take effect
                    // even when the response is an error.
                    checkHttpOptions(response);// 尝试解析报文options

                    // This runs before checkAndReturnResponse, so the interceptor also sees error
                    // responses.
                    afterRequest(request, response);// 执行在请求后拦截
                    String responseCodeStatus = String.valueOf(response.getStatusLine().getStatusCode());
                    // The success flag is 1 for any status up to 299, including 1xx, and 0
                    // otherwise; the duration is measured from this attempt's start.
                    V5TraceEx.INSTANCE.apiEvent(url, "End_api", null, String.valueOf(System.currentTimeMillis() - start_time),
                            (response.getStatusLine().getStatusCode() <= HTTP_STATUS_OK_END ? 1 : 0) + "", st, responseCodeStatus );
                    return checkAndReturnResponse(request, response);
                }
                // 请求被拦截，不再重试
                break;
            } catch (HttpAbortException e) {
                exception = e;
                break;
            } catch (IOException e) {
                // An aborted request is not retried, and its error is replaced by
                // HttpAbortException.
                if (request.isAborted()) {
                    exception = new HttpAbortException("请求被取消");
                    break;
                } else {
                    exception = e;
                    writeExceptionLog(e, request, requestTimes);
                }
            } catch (RuntimeException e){
                // A runtime error keeps only its message, is wrapped as an IOException and ends
                // the loop without a retry.
                exception = new IOException(e.getMessage());
                break;
            }
            requestTimes++;
        }
        // exception stays null only when no attempt ran or the first attempt was vetoed, and then
        // nothing is recorded on the roller. Otherwise the last exception is recorded and thrown,
        // so a veto on the second attempt rethrows the first attempt's error.
        if (exception == null) {
            exception = new HttpAbortException("请求被中止");
        } else {
            uriRoller.recordException(exception);
        }
        throw exception;
    }

    private static String getXimei() {
        String ximei = PsDeviceInfo.getImeiAddr(ContextUtil.getContext());
        if (TextUtils.isEmpty(ximei)) {
            ximei = LSFUtil.getDeviceId();
        }
        return ximei;
    }

    /**
     * setHeader replaces the value, so repeated attempts on the same request do not add copies of
     * X-imei. Subclasses can override this method to add more headers.
     */
    protected void setCommonHeader(HttpRequestBase request) {
        //设备标识
        request.setHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()));
    }

    /**
     * The 401 details have their own try block, so a failure while gathering account state only
     * logs a warning, and the original exception is still logged afterwards.
     */
    private void writeExceptionLog(IOException e, HttpRequestBase request, int i) {
        long currThreadId = Thread.currentThread().getId();
        LogUtil.i(TAG, "ThreadId:" + currThreadId + ", IOException:" + i + ", uri:" + request.getURI());
        try {
            if (e instanceof HttpStatus401Exception) {
                // 凭据只记录是否存在，不记录内容
                LogUtil.i("ThreadId:" + currThreadId + "; LenovoId apk version:" + AuthorizationUtil.getLenovoIdApkVersion() +
                        "; Lesync apk version:" + LogUtil.ApkEnviroment.getAppVersionName() +
                        "; LenovoId TGT:" + (AuthorizationUtil.getLenovoIdTgt() != null ? "***" : "null") +
                        "; LenovoId status:" + LsfWrapper.getUserStatus() +
                        "; LenovoId username:" + LsfWrapper.getUserName() +
                        "; LenovoId lpsust:" + (LsfWrapper.getST_Contact() != null ? "***" : "null") +
                        "; Http Auth Header:" + (AuthorizationUtil.getAuthHeaderValue(request) != null ? "***" : "null"));
            }
        } catch (Exception ex) {
            LogUtil.w(ex);
        }
        LogUtil.w(e);
    }

    /**
     * A thread with no entry, or with "on", passes.
     */
    private void checkRequestOnOff() throws HttpAbortException {
        long threadId = Thread.currentThread().getId();
        String onOff = REQUEST_ON_OFF.get(threadId);
        if (onOff != null && onOff.equals("off")) {
            throw new HttpAbortException("CurrentThead has been avoid to do httpRequest!");
        }
    }

    /**
     * The interceptor runs under the thread's lock. The finally blocks drop this thread's REQUEST
     * and LOCK entries and unlock even if the interceptor throws. LOCK removal uses the class
     * monitor shared with getOnOffLock, and afterwards the next caller gets a fresh lock, which is
     * why lockOnOffLock rechecks.
     */
    private void afterRequest(HttpRequestBase request, HttpResponse response) {
        long threadId = Thread.currentThread().getId();
        Lock lock = getOnOffLock(threadId);
        try {
            lock.lock();
            if (requestIntercepter != null) {
                requestIntercepter.afterRequest(request, response);
            }
        } finally {
            try {
                REQUEST.remove(threadId);
                synchronized (HttpRequestMachine.class) {
                    LOCK.remove(threadId);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * For the header "ban /a/b; approve /c", splitting on ';' and trimming gives "ban /a/b" and
     * "approve /c". The keyword plus one separator is cut off (4 and 8 characters), which adds
     * "/a/b" to the ban list and removes "/c" from it. A bare "ban" leaves an empty string and is
     * ignored, and Math.min keeps substring in range.
     */
    private void checkHttpOptions(HttpResponse response) {
        Header[] headers = response.getHeaders(LESYNC_OPTIONS_HEADER);
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                String optKey = header.getValue();
                // 多个option，以‘;’分割
                String tmp[] = optKey.split(";");
                for (int h_i = 0; h_i < tmp.length; h_i++) {
                    String option_act = tmp[h_i].trim();
                    if (option_act.startsWith("ban")) {
                        // 将该地址加入黑名单中
                        String uri = option_act.substring(Math.min(4, option_act.length()));
                        if (!TextUtils.isEmpty(uri)) {
                            LcpHttpOptions.addBanUri(uri);
                        }
                    } else if (option_act.startsWith("approve")) {
                        // 将该地址从黑名单中移除
                        String uri = option_act.substring(Math.min(8, option_act.length()));
                        if (!TextUtils.isEmpty(uri)) {
                            LcpHttpOptions.removeBanUri(uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true to veto the attempt. Under the thread's lock it first throws HttpAbortException
     * if the thread is off, then records the request in REQUEST so turnOffRequest can abort it. A
     * path in the ban list (only the URI path is compared) or a true from the interceptor vetoes
     * the attempt.
     */
    private boolean beforeRequest(HttpRequestBase request, Exception lastException)
            throws HttpAbortException {
        long threadId = Thread.currentThread().getId();
        URI uri = request.getURI();
        Lock lock = getOnOffLock(threadId);
        try {
            lock.lock();

            checkRequestOnOff();
            REQUEST.put(threadId, request);

            // 检查该请求地址是否被黑名单，即已被屏蔽
            if (LcpHttpOptions.getBanList().contains(uri.getPath())) {
                return true;
            }

            if (requestIntercepter != null && requestIntercepter.beforeRequest(request, lastException)) {
                return true;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Only the first Content-Type header is examined.
     */
    private String findCharset(HttpResponse response) {
        Header[] headers = response.getHeaders("Content-Type");
        if (headers != null && headers.length > 0) {
            return findCharset(headers[0].getValue());
        }
        return defaultCharset;
    }

    /**
     * Matches the exact text "; charset=" after position 0 and returns everything after it.
     * "text/html; charset=GBK" gives "GBK"; "text/html;charset=GBK" or a blank remainder gives
     * defaultCharset.
     */
    private String findCharset(String headerValue) {
        if (headerValue != null) {
            int index = headerValue.indexOf("; charset=");
            if (index > 0) {
                index += "; charset=".length();
                String charset = headerValue.substring(index);
                if (StringUtil.isNotBlank(charset)) {
                    return charset;
                }
            }
        }
        return defaultCharset;
    }

    /**
     * Reads the rest of the body as text and closes the stream. It returns "" for a null response
     * or a null stream, and checkAndReturnResponse uses it to put the error body into status
     * exceptions.
     */
    public static String recycleHttpResponse(HttpResponse response) throws IOException {
        String ret_value = "";
        if (response != null) {
            InputStream inputStream = null;
            try {
                inputStream = getUnzipedContent(response);
                if (inputStream != null) {
                    ret_value = IOUtil.readText(inputStream);
                    LogUtil.d(TAG, ret_value);
                }
            } finally {
                IOUtil.close(inputStream);
            }
        }
        return ret_value;
    }

    /**
     * AndroidHttpClient wraps the entity's stream in a gzip decoder when the entity's content
     * encoding says gzip, and otherwise returns the stream as it is.
     */
    private static InputStream getUnzipedContent(HttpResponse response) throws IOException {
        return AndroidHttpClient.getUngzippedContent(response.getEntity());
    }

    /**
     * A non-2xx response becomes an exception whose message holds the request headers, the
     * response headers and the body, and reading the body consumes the response. 401, 403, 404 and
     * 405 get their own types, other 4xx and 5xx codes are carried in the exception, and anything
     * else, such as 302 or a 1xx, ends as HttpStatusXXXException.
     */
    private HttpResponse checkAndReturnResponse(HttpRequestBase request, final HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= HTTP_STATUS_OK_START && statusCode <= HTTP_STATUS_OK_END) {
            return response;

        }
        StringBuilder builder = new StringBuilder();
        builder.append(parseHttpHeaders(request, response));
        builder.append(recycleHttpResponse(response));
        String errmsg = builder.toString();
        LogUtil.e("Http failed, server error code:" + statusCode);

        switch (statusCode) {
            case 401:
                throw new HttpStatus401Exception(errmsg);
            case 403:
                throw new HttpStatus403Exception(errmsg);
            case 404:
                throw new HttpStatus404Exception(errmsg);
            case 405:
                throw new HttpStatus405Exception(errmsg);
            default:
                if (statusCode >= 400 && statusCode < 500) {
                    throw new HttpStatus40XException(errmsg, statusCode);
                } else if (statusCode >= 500 && statusCode < 600) {
                    throw new HttpStatus50XException(errmsg, statusCode);
                }
        }
        throw new HttpStatusXXXException(errmsg, statusCode);
    }

    private String parseHttpHeaders(HttpRequestBase request, HttpResponse response) {
        StringBuilder builder = new StringBuilder();
        builder.append("request headers++++++").append(headersToString(request.getAllHeaders()));
        builder.append("======response headers++++++").append(headersToString(response.getAllHeaders()));
        return builder.toString();
    }

    /**
     * Formats headers as "Name:Value;" pairs joined with no separator; null gives "".
     */
    private String headersToString(Header[] headers) {
        StringBuilder builder = new StringBuilder();
        if (headers != null) {
            for (Header h : headers) {
                builder.append(h.getName()).append(":").append(h.getValue()).append(";");
            }
        }
        return builder.toString();
    }

    public RequestIntercepter getRequestIntercepter() {
        return requestIntercepter;
    }

    public void setRequestIntercepter(RequestIntercepter requestIntercepter) {
        this.requestIntercepter = requestIntercepter;
    }


    /**
     * doRetryRequest calls both methods while the calling thread's lock is held. beforeRequest
     * gets the previous attempt's exception (null on the first), and a true return stops the whole
     * retry loop. afterRequest sees every executed response, error statuses included, before the
     * status is checked.
     */
    public static interface RequestIntercepter {
        /**
         * 在请求前实时拦截
         *
         * @param request
         * @param lastException
         * @return 返回true则终止这次请求
         */
        boolean beforeRequest(HttpRequestBase request, Exception lastException);

        /**
         * 在请求后拦截
         *
         * @param request
         * @param response
         */
        void afterRequest(HttpRequestBase request, HttpResponse response);

    }

}
