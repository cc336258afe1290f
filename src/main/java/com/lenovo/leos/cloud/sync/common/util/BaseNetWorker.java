/*
 * Sends HTTP GET and POST requests through one lazily created, shared static AndroidHttpClient and
 * turns the replies into strings or checked exceptions. Each public entry point builds a request
 * from a string, a gzip-compressed string, form pairs or a multipart body. It hands the request to
 * a retry loop that makes up to RETRY_TIMES attempts on IOException, sleeping briefly between
 * them. Requests built from an HttpURIMaker go through executeRequest, which lets the maker wrap
 * the request and set timeouts, and re-sends after a 401 or an unknown host.
 * checkAndReturnResponse then maps every status other than 200 to an exception. The client field
 * is shared state guarded by the class monitor, and releaseHttpResource drops it so the next
 * request creates a new one.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class BaseNetWorker {

    //sleep 100 ms before retrying a failed http request.
    private static final int HTTP_REQUEST_INTERVAL_SLEEP_TIME = 100;

    /**
     * Bounds both kinds of retry. The outer loops run attempts 0 to 3, so four sends, and rethrow
     * on the fourth failure. The recursive re-sends in executeRequest run while executeTimes is 0
     * to 3, and the call with executeTimes 4 gives up.
     */
    private static final int RETRY_TIMES = 4;
    public interface OnCancelListenner{

        /**
         * Polled before each send and again when a 401 arrives; a true result aborts the request
         * with UserCancelException.
         */
        boolean isCanceled();

        void cancel();

        /**
         * Receives the request before it is sent, so the listener holds the one in flight. The
         * POST loop passes the same HttpPost object on every attempt, while the GET loops pass a
         * new HttpGet each time.
         */
        void setHttpRequest(HttpRequestBase request);
    }

	/**
	 * Read through getClient and assigned only inside blocks synchronized on BaseNetWorker.class,
	 * the same monitor that the static synchronized getClient takes.
	 */
	private static AndroidHttpClient client;

	public static final String TAG = "HttpUtil";

    private BaseNetWorker(){}

    /**
     * Every request path calls this first, so the client is created on first use and again after
     * releaseHttpResource has cleared it.
     */
    private static void checkInitHttpClient(Context context){
        synchronized (BaseNetWorker.class) {
            if(getClient() == null) {
                client = AndroidHttpClientFactory.getAndroidHttpClient(context);
            }
        }
    }
    
    public static void releaseHttpResource() {
        synchronized (BaseNetWorker.class) {
			// The factory's client is destroyed and the field cleared under the same lock, so the
			// next request builds a fresh one through checkInitHttpClient.
			AndroidHttpClientFactory.destroyAndroidHttpClient();
			client = null;
        }
	}

    public static String doPost(Context context, HttpURIMaker httpURIMaker, String bodyStr)
            throws IOException, STAuthorizationException,ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return doPost(context, httpURIMaker, bodyStr, false);
    }

    public static String doPost(Context context, HttpURIMaker httpURIMaker, String bodyStr,boolean useGzip)
            throws IOException, STAuthorizationException,ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        // One useGzip flag both compresses the request body and makes readResponse decompress the
        // raw response bytes itself.
        return readResponse(doPostResponse(context, httpURIMaker, bodyStr,useGzip),useGzip);
    }

    public static String doPost(Context context, HttpURIMaker httpURIMaker, List<BasicNameValuePair> params)
            throws IOException, STAuthorizationException,ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return readResponse(doPostResponse(context, httpURIMaker, params));
    }

    public static String doPost(Context context, HttpURIMaker httpURIMaker, MultipartEntity multipartEntity)
            throws IOException, STAuthorizationException,ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        // Multipart posts go straight to the private retry loop with no cancel listener.
        return readResponse(doPostResponse(context, buildHttpPost(httpURIMaker,multipartEntity), httpURIMaker, null));
    }

    public static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, String bodyStr, OnCancelListenner onCancelListenner)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return doPostResponse(context, buildHttpPost(httpURIMaker, bodyStr), httpURIMaker, onCancelListenner);
    }

    public static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, String bodyStr)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return doPostResponse(context, buildHttpPost(httpURIMaker, bodyStr), httpURIMaker, null);
    }

    public static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, String bodyStr, boolean useGzip)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        if (useGzip) {
            // Gzip changes only how the body is encoded; retries and status handling match the
            // plain path.
            return doPostResponse(context, buildGzipHttpPost(httpURIMaker, bodyStr), httpURIMaker, null);
        } else {
            return doPostResponse(context, buildHttpPost(httpURIMaker, bodyStr), httpURIMaker, null);
        }
    }

    private static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, List<BasicNameValuePair> params)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        // Reached only through the public doPost overload for form pairs, which reads the reply as
        // text.
        return doPostResponse(context, buildHttpPost(httpURIMaker, params), httpURIMaker, null);
    }

    public static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, MultipartEntity multipartEntity, OnCancelListenner onCancelListenner)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return doPostResponse(context, buildHttpPost(httpURIMaker,multipartEntity), httpURIMaker, onCancelListenner);
    }

    public static HttpResponse doPostResponse(Context context, HttpURIMaker httpURIMaker, MultipartEntity multipartEntity)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        return doPostResponse(context,buildHttpPost(httpURIMaker,multipartEntity),httpURIMaker,null);
    }

    private static HttpPost buildHttpPost(HttpURIMaker httpURIMaker, MultipartEntity multipartEntity) throws IOException {
        // The URI is taken from the maker once, here; executeRequest still passes the request to
        // httpURIMaker.wrapHttpRequest before each send.
        HttpPost httpPost = new HttpPost(httpURIMaker.make());
        httpPost.setEntity(multipartEntity);
        return httpPost;
    }

    private static HttpPost buildHttpPost(HttpURIMaker httpURIMaker,String bodyStr) throws IOException {
        HttpPost httpPost = new HttpPost(httpURIMaker.make());
        // bodyStr is sent as-is in UTF-8 under a form-urlencoded content type; StringEntity does
        // not encode it further.
        StringEntity reqEntity = new StringEntity(bodyStr, "UTF-8");
        reqEntity.setContentEncoding("UTF-8");
        reqEntity.setContentType("application/x-www-form-urlencoded;" + " charset=" + "UTF-8");
        httpPost.setEntity(reqEntity);
        return httpPost;
    }

    private static HttpPost buildGzipHttpPost(HttpURIMaker httpURIMaker, String bodyStr) throws IOException {
        URI uri = httpURIMaker.make();
        HttpPost httpPost = new HttpPost(uri);
        // A URI containing "ys=true" gets no Accept-Encoding: gzip header, so the server is not
        // asked to compress its reply, and a null URI also skips the header. The request body
        // below is gzipped either way.
        if(uri!=null  && uri.toString().indexOf("ys=true") == -1){
        	httpPost.setHeader("Accept-Encoding", "gzip");
        }
        // The whole body is compressed in memory: the UTF-8 bytes of bodyStr go through
        // GzipUtil.gzip and become a ByteArrayEntity.
        byte[] gzipByteData = GzipUtil.gzip(bodyStr.getBytes("UTF-8"));
        ByteArrayEntity byteAray = new ByteArrayEntity(gzipByteData);
        byteAray.setContentEncoding("UTF-8");
        byteAray.setContentType("application/x-www-form-urlencoded;" + " charset=" + "UTF-8");
        httpPost.setEntity(byteAray);
        return httpPost;
    }

    private static HttpPost buildHttpPost(HttpURIMaker httpURIMaker, List<BasicNameValuePair> params) throws IOException {
        HttpPost httpPost = new HttpPost(httpURIMaker.make());
        // UrlEncodedFormEntity percent-encodes each pair in UTF-8 and joins them, so the pairs a=1
        // and b="x y" become a=1&b=x+y.
        UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, "UTF-8");
        reqEntity.setContentEncoding("UTF-8");
        reqEntity.setContentType("application/x-www-form-urlencoded;" + " charset=" + "UTF-8");
        httpPost.setEntity(reqEntity);
        return httpPost;
    }

    private static HttpResponse doPostResponse(Context context, HttpPost httpPost,
                                                HttpURIMaker httpURIMaker,
                                                OnCancelListenner onCancelListenner)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, UserCancelException {
        checkInitHttpClient(context);
        int tryTimes = 0;
        while (tryTimes<RETRY_TIMES) {
            try {
                // The same HttpPost, entity included, is registered and sent again on every
                // attempt.
                if(onCancelListenner != null){
                    onCancelListenner.setHttpRequest(httpPost);
                }
                if(onCancelListenner != null && onCancelListenner.isCanceled()){
                    throw new UserCancelException();
                }
                // executeRequest starts its own counter at 0. Within one attempt it may re-send
                // several times after a 401 or an unknown host before this loop sees a result.
                return checkAndReturnResponse(executeRequest(httpPost, httpURIMaker, 0, onCancelListenner));
            } catch (IOException e) {
                LogUtil.w(e);
                // With RETRY_TIMES 4, attempts run with tryTimes 0, 1, 2 and 3. Failures at 0 to 2
                // sleep 100 ms and loop, and the failure at 3 rethrows the original exception, so
                // at most 300 ms is spent sleeping.
                if(tryTimes==RETRY_TIMES-1){
                    throw e;
                }
                Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                tryTimes++;
            }
        }

        // The loop returns or throws on its last attempt, so control reaches this line only when
        // RETRY_TIMES is zero or less.
        throw new IOException("Http post failed after retry.");
    }

    public static String doGet(Context context, HttpURIMaker httpURIMaker)
            throws UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, IOException{
        // Asks the server for gzip through Accept-Encoding but reads with useGzip false, so the
        // body comes through AndroidHttpClient.getUngzippedContent rather than readFromGzipStream.
        return readResponse(doGetResponse(context, httpURIMaker, true, null), false);
    }

    public static String doGet(Context context, HttpURIMaker httpURIMaker, boolean useGzip)
            throws UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, IOException{
        // Here one flag drives both the Accept-Encoding header and, in readResponse, the
        // decompression of the raw entity bytes with GzipUtil.
        return readResponse(doGetResponse(context, httpURIMaker, useGzip, null),useGzip);
    }


    public static HttpResponse doGetResponse(Context context, String url)
            throws IOException, UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(context, url, null);
    }

    public static HttpResponse doGetResponse(Context context, String url,OnCancelListenner onCancelListenner)
            throws IOException, UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(context,url,true,onCancelListenner);
    }

    public static HttpResponse doGetResponse(Context context, HttpURIMaker httpURIMaker)
            throws UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, IOException {
        return doGetResponse(context, httpURIMaker, true,null);
    }

    public static HttpResponse doGetResponse(Context context, HttpURIMaker httpURIMaker,OnCancelListenner onCancelListenner)
            throws UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException, IOException {
        return doGetResponse(context,httpURIMaker,true,onCancelListenner);
    }

    public static HttpResponse doGetResponse(Context context, String url, boolean useGzip)
            throws IOException, UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(context,url,useGzip,null);
    }

    public static HttpResponse doGetResponse(Context context, String url, boolean useGzip,OnCancelListenner onCancelListenner)
            throws IOException, UserCancelException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException {
        // A plain URL has no HttpURIMaker, so there is no wrapping, no timeout setup, no 401
        // re-send and no address reset; the reply goes straight to checkAndReturnResponse.
        checkInitHttpClient(context);
        int tryTimes = 0;
        while (tryTimes<RETRY_TIMES) {
            try {
                // Unlike the POST loop, cancel is checked before the request exists, and a new
                // HttpGet is built and registered on each attempt.
                if(onCancelListenner != null && onCancelListenner.isCanceled()){
                    throw new UserCancelException();
                }
                HttpGet httpGet = createHttpGet(url, useGzip);
                if(onCancelListenner != null){
                    onCancelListenner.setHttpRequest(httpGet);
                }
                LogUtil.d(TAG, System.currentTimeMillis()+":execute get request, retry times:"+tryTimes+",url:"+httpGet.getURI());
                return checkAndReturnResponse(getClient().execute(httpGet));
            } catch (IOException e) {
                LogUtil.w(e);
                LogUtil.d(TAG,"doGetResponse,"+tryTimes+",exception");
                if(tryTimes==RETRY_TIMES-1){
                    throw e;
                }
                Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                tryTimes++;
            }
        }

        throw new IOException("Http get failed after retry.");
    }

    /**
     * The nested call inside checkInitHttpClient re-enters the class monitor it already holds,
     * which Java allows.
     */
    private static synchronized AndroidHttpClient getClient() {
        return client;
    }

    public static HttpResponse doGetResponse(Context context, HttpURIMaker httpURIMaker,boolean useGzip,
                                             OnCancelListenner onCancelListenner)
            throws UserCancelException, STAuthorizationException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
        checkInitHttpClient(context);
        int tryTimes = 0;
        while (tryTimes<RETRY_TIMES) {
            try {
                if(onCancelListenner != null && onCancelListenner.isCanceled()){
                    throw new UserCancelException();
                }
                // The request starts with an empty URL and executeRequest passes it to
                // httpURIMaker.wrapHttpRequest before sending. An empty URL never contains
                // "ys=true", so useGzip alone decides the Accept-Encoding header.
                HttpGet httpGet = createHttpGet("", useGzip);
                if(onCancelListenner != null){
                    onCancelListenner.setHttpRequest(httpGet);
                }
                return checkAndReturnResponse(executeRequest(httpGet, httpURIMaker, 0, onCancelListenner));
            } catch (IOException e) {
                LogUtil.w(e);
                LogUtil.d(TAG,"doGetResponse,"+tryTimes+",exception");
                if(tryTimes==RETRY_TIMES-1){
                    throw e;
                }
                Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                tryTimes++;
            }
        }

        throw new IOException("Http get failed after retry.");
    }

    /**
     * Sends one request for an HttpURIMaker and re-sends it recursively, with executeTimes
     * counting the re-sends. A 401 is drained, resetLpsust is called and the request goes again;
     * an UnknownHostException calls resetAddress and goes again. Both cases share the counter, so
     * one call chain sends at most five times, for executeTimes 0 to 4.
     */
    private static HttpResponse executeRequest(HttpRequestBase httpRequestBase, HttpURIMaker httpURIMaker
            , int executeTimes, OnCancelListenner onCancelListenner) throws IOException, UserCancelException {
		try {
            // Wrapping and timeout setup run on every recursive call, so the maker applies them
            // again on each re-send, after any reset call.
            httpURIMaker.wrapHttpRequest(httpRequestBase);
            HttpParams httpParams = httpRequestBase.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, httpURIMaker.getConnectionTimeout());
            HttpConnectionParams.setSoTimeout(httpParams, httpURIMaker.getSoTimeout());
            LogUtil.d(TAG, System.currentTimeMillis() + ":execute request, url:" + httpRequestBase.getURI());
            HttpResponse httpResponse = getClient().execute(httpRequestBase);
            // Only 401 is re-sent here; 403 and all other codes are returned for
            // checkAndReturnResponse to map.
            if (httpResponse.getStatusLine().getStatusCode() == 401) {
                Header wwwAuthenticateHeader = httpResponse.getFirstHeader("WWW-Authenticate");
                LogUtil.e("HttpStatusCode.401, auth:"
                        + wwwAuthenticateHeader
                        + ", uri:"
                        + httpRequestBase.getURI()
                        + ",auth present:"
                        + (getAuthValue(httpRequestBase) != null));
                // A cancel seen during 401 handling stops the re-sends before the next one.
                if (onCancelListenner != null
                        && onCancelListenner.isCanceled()) {
                    throw new UserCancelException();
                }
                if (executeTimes < RETRY_TIMES) {
                    // The body is read fully, logged and closed before the same request object is
                    // sent again.
                    readAndPrintResponse(httpResponse);
                    // consume the response stream before retrying.
                    httpURIMaker.resetLpsust();
                    return executeRequest(httpRequestBase, httpURIMaker,
                            executeTimes + 1, onCancelListenner);
                } else {
                    // After five 401 replies in a row the last one is returned, and both callers
                    // pass it to checkAndReturnResponse, which throws STAuthorizationException.
                    return httpResponse;
                }
            }
            return httpResponse;
		} catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so when this rethrows, the caller's loop
            // counts it as a failed attempt and may start a fresh chain at executeTimes 0.
            if(executeTimes<RETRY_TIMES){
                httpURIMaker.resetAddress();
                return executeRequest(httpRequestBase,httpURIMaker,executeTimes+1,onCancelListenner);
            }else{
                throw e;
            }
		}
	}

    protected static String getAuthValue(HttpRequestBase httpRequestBase) {
        // Takes the first Authorization header, or null when the request has none; here it only
        // feeds the 401 log line.
        Header authz = httpRequestBase.getFirstHeader("Authorization");
        if (authz != null) {
            return authz.getValue();
        }
        return null;
    }

    private static HttpGet createHttpGet(String url, boolean useGzip) {
        HttpGet httpGet = new HttpGet(url);
        // The header is added only when useGzip is true, the URL is non-null and it does not
        // contain "ys=true".
        if(useGzip && url != null && url.indexOf("ys=true") == -1){
        	httpGet.setHeader("Accept-Encoding", "gzip");
        }
        return httpGet;
    }

    private static HttpResponse checkAndReturnResponse(HttpResponse httpResponse)
            throws IOException, STAuthorizationException,ServiceException,ResourceNotFoundException, BadHttpCodeException {

        // Only status 200 passes. Every other code has its body read and logged, then throws.
        // Checks run in order: 401 or 403 gives STAuthorizationException, 500 and above gives
        // ServiceException carrying the body, 404 gives ResourceNotFoundException, and anything
        // else, for example 204 or 302, gives BadHttpCodeException naming the code.
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            return httpResponse;
        }
        if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED || statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN ) {
            LogUtil.e(TAG, "Http failed, unauthorized:401");
            readAndPrintResponse(httpResponse);
            throw new STAuthorizationException();
        } else if (statusLine.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            LogUtil.e(TAG, "Http failed, server error code:" + statusLine.getStatusCode());
            String responseBody = readAndPrintResponse(httpResponse);
            throw new ServiceException(responseBody);
        } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            LogUtil.e(TAG, "Http failed, server error code:404");
            readAndPrintResponse(httpResponse);
            throw new ResourceNotFoundException();
        } else {
            readAndPrintResponse(httpResponse);
            throw new BadHttpCodeException("Http failed, unknown error code:"+statusLine.getStatusCode());
        }
    }

    private static String readAndPrintResponse(HttpResponse response) throws IOException {
        InputStream inputStream = null;
        try{
            // The whole body is read as text, logged at debug level, and the stream is closed even
            // if reading fails. When there is no content stream the method returns an empty
            // string.
            inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            if (inputStream != null) {
                String result = IOUtil.read(inputStream);
                LogUtil.d(TAG, result);
                return result;
            }
        }finally{
            IOUtil.close(inputStream);
        }
        return "";
    }

    private static String readResponse(HttpResponse response) throws IOException, BadHttpCodeException {
        return readResponse(response, false);
    }

    private static String readResponse(HttpResponse response, boolean useGzip) throws IOException, BadHttpCodeException {
        // Every caller passes a response already checked by checkAndReturnResponse, so this
        // non-200 branch is a second guard.
        StatusLine statusLine = response.getStatusLine();
        InputStream inputStream = null;
        try {
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                readAndPrintResponse(response);
                throw new BadHttpCodeException("service errror, response code:" + statusLine.getStatusCode());
            } else {
                // Pull content stream from response
                if(useGzip) {
                    // With useGzip, the raw entity bytes are decompressed by readFromGzipStream
                    // whatever Content-Encoding the reply declares. Otherwise the stream comes
                    // from AndroidHttpClient.getUngzippedContent.
                    inputStream = response.getEntity().getContent();
                    return readFromGzipStream(inputStream);
                }else{
                    inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    return IOUtil.read(inputStream);
                }
            }
        }finally{
            IOUtil.close(inputStream);
        }
    }

    private static String readFromGzipStream(InputStream inputStream) throws IOException {
        BufferedInputStream bis = null;
        try {
            // The whole stream is loaded into memory, gunzipped with GzipUtil and decoded as
            // UTF-8; the finally block closes it either way.
            byte[] bfContent = GzipUtil.ungzip(IOUtil.readBytes(inputStream));
            return new String(bfContent, "UTF-8");
        } finally {
            IOUtil.close(bis);
            IOUtil.close(inputStream);
        }
    }

}
