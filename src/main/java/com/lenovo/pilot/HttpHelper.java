/*
 * Sends one HTTP request per call through Apache HttpClient and returns the request and response
 * together. Every public perform method funnels into performRequest. It builds a fresh client on
 * each call (TLS on port 443, plain sockets on port 80, 30-second socket timeout), adds the
 * caller's headers through an interceptor, and attaches an optional body to POST and PUT. The
 * static flag, shared by every instance, decides whether a body stream is first read fully into
 * memory or streamed. The caller gets an open response; the connection manager is shut down here
 * only when no response arrived.
 */
package com.lenovo.pilot;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

class HttpHelper {
    static final int BUFFER_SIZE = 4096;
    public static final int DELETE_METHOD = 4;
    public static final int GET_METHOD = 2;
    private static final String TAG = "HTTPHELPER";
    private static final int TIME_OUT = 30000;
    private static final String USER_AGENT = "lenovo.com.pilot";
    public static final int POST_METHOD = 1;
    public static final int PUT_METHOD = 3;
    /**
     * Process-wide switch set through setDeviceS760: when true, upload bodies are buffered into a
     * byte array instead of being streamed.
     */
    public static boolean flag = false;

    public HttpHelper() {
    }

    public static void setDeviceS760(boolean isS760) {
        flag = isS760;
    }

    public RequestAndResponse performGet(String url, String user, String pass, Map<String, String> headers) {
        return performRequest(GET_METHOD, url, user, pass, headers, null, null, 0, null, null);
    }

    public RequestAndResponse performPost(String url, String user, String pass, Map<String, String> headers, Map<String, String> params, InputStream inputStream, long inputStreamLenght, OssManagerListener listener) {
        return performRequest(POST_METHOD, url, user, pass, headers, params, inputStream, inputStreamLenght, listener, null);
    }

    public RequestAndResponse performPut(String url, String user, String pass, Map<String, String> headers, Map<String, String> params, InputStream inputStream, long inputStreamLenght, OssManagerListener listener, Object tag) {
        return performRequest(PUT_METHOD, url, user, pass, headers, params, inputStream, inputStreamLenght, listener, tag);
    }

    public RequestAndResponse performDelete(String url, String user, String pass, Map<String, String> headers, Map<String, String> params) {
        return performRequest(DELETE_METHOD, url, user, pass, headers, params, null, 0, null, null);
    }

    /**
     * No exception leaves this method. On failure the response is null, and if the progress entity
     * reports a user abort, the result's cancel is true.
     */
    private RequestAndResponse performRequest(int method, String url, String user, String pass, Map<String, String> headers, Map<String, String> params, InputStream inputStream, long inputStreamLenght, OssManagerListener listener, Object tag) {
        DefaultHttpClient httpClient = createHttpClient();
        // The caller's entries are copied, so changing the caller's map later does not change what
        // the interceptor adds.
        Map<String, String> sendHeaders = new HashMap();
        if (headers != null && !headers.isEmpty()) {
            sendHeaders.putAll(headers);
        }
        HttpUriRequest interfaceTestLatencyNetRequest = null;
        HttpResponse interfaceTestLatencyResponse = null;
        boolean usersetCancel = false;
        ProgressHttpEntity re = null;
        Log.d(TAG, "performRequest url: " + url + " method: " + method);
        if (!sendHeaders.isEmpty()) {
            // Runs for each request this client sends and adds only headers the request lacks.
            // Where the request already carries a header, that value wins and the caller's value
            // is only logged.
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                    for (String headerName : sendHeaders.keySet()) {
                        if (!request.containsHeader(headerName)) {
                            String headerVal = sendHeaders.get(headerName);
                            request.addHeader(headerName, headerVal);
                            Log.d(HttpHelper.TAG, "Header " + headerName + ": " + headerVal);
                        } else {
                            Header[] headers = request.getHeaders(headerName);
                            if (headers != null) {
                                int count = headers.length;
                                for (int i = 0; i < count; i++) {
                                    Header header = headers[i];
                                    Log.d(HttpHelper.TAG, "Header has " + headerName + " old: " + header.getValue() + " new: " + sendHeaders.get(headerName) + " use old");
                                }
                            } else {
                                Log.d(HttpHelper.TAG, "Header has " + headerName + " is null");
                            }
                        }
                    }
                }
            });
        } else {
            Log.d(TAG, "No Header");
        }
        try {
            HttpEntity httpEntity = null;
            if (inputStream != null) {
                // A ByteArrayEntity built from at most inputStreamLenght bytes can be resent, and
                // the source stream is closed by then. An InputStreamEntity reads the stream as it
                // sends and can be consumed only once.
                if (flag) {
                    Log.d(TAG, "s760 device ");
                    byte[] b = InputStreamTOByte(inputStream, inputStreamLenght);
                    httpEntity = new ByteArrayEntity(b);
                } else {
                    Log.d(TAG, "normal device ");
                    httpEntity = new InputStreamEntity(inputStream, inputStreamLenght);
                }
                // The progress wrapper goes around whichever entity was chosen. re keeps a
                // reference so the catch block can ask it whether the user aborted.
                if (listener != null) {
                    re = new ProgressHttpEntity(httpEntity, inputStreamLenght, listener, tag);
                    httpEntity = re;
                }
            }
            interfaceTestLatencyResponse = null;
            // The outer switch lets only POST and PUT reach the branch that attaches the entity.
            // GET and DELETE are handled by the checks below, which never attach a body.
            switch (method) {
                case POST_METHOD:
                case PUT_METHOD:
                    switch (method) {
                        case POST_METHOD:
                            HttpPost httpPost = new HttpPost(url);
                            interfaceTestLatencyNetRequest = httpPost;
                            if (httpEntity != null) {
                                httpPost.setEntity(httpEntity);
                            }
                            interfaceTestLatencyResponse = httpClient.execute(httpPost);
                            break;
                        case PUT_METHOD:
                            HttpPut httpPut = new HttpPut(url);
                            interfaceTestLatencyNetRequest = httpPut;
                            if (httpEntity != null) {
                                httpPut.setEntity(httpEntity);
                            }
                            interfaceTestLatencyResponse = httpClient.execute(httpPut);
                            break;
                        default:
                            Log.e(TAG, "insert entity methos error");
                            break;
                    }
            }
            if (GET_METHOD == method) {
                interfaceTestLatencyNetRequest = new HttpGet(url);
                interfaceTestLatencyResponse = httpClient.execute(interfaceTestLatencyNetRequest);
            }
            if (DELETE_METHOD == method) {
                interfaceTestLatencyNetRequest = new HttpDelete(url);
                interfaceTestLatencyResponse = httpClient.execute(interfaceTestLatencyNetRequest);
            }
        } catch (Exception e) {
            Log.d(TAG, "performRequest " + url + " exception", e);
            e.printStackTrace();
            // The abort flag is reset after use, and the request is aborted so HttpClient releases
            // its connection. cancel lets the caller tell a user cancel apart from a plain
            // failure.
            if (re != null) {
                if (re.isAbort()) {
                    Log.e(TAG, "user abort ");
                    interfaceTestLatencyNetRequest.abort();
                    re.setAbort(false);
                    usersetCancel = true;
                }
            }
        }
        // With no response, nothing will read or release the connection, so the per-call manager
        // is shut down. When a response exists it stays open for the caller to consume.
        if (interfaceTestLatencyResponse == null) {
            Log.d(TAG, "performRequest " + url + " response==null");
            httpClient.getConnectionManager().shutdown();
        }
        return new RequestAndResponse(interfaceTestLatencyNetRequest, interfaceTestLatencyResponse, usersetCancel);
    }

    /**
     * Returns null if the TLS context cannot be created or initialised; otherwise the factory
     * wraps the context's socket factory with the strict hostname verifier set.
     */
    private static MySSLSocketFactory newSslSocketFactory() {
        MySSLSocketFactory factory = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Use the platform's default trust managers
            ctx.init(null, null, new SecureRandom());
            factory = new MySSLSocketFactory(ctx.getSocketFactory());
            factory.setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            return factory;
        }
    }

    private static DefaultHttpClient createHttpClient() {
        // The params come from a throwaway default client, and the same object is passed to both
        // the connection manager and the new client. That is why the charset, user agent,
        // expect-continue and timeout set afterwards still apply.
        HttpParams params = new DefaultHttpClient().getParams();
        MySSLSocketFactory sf = newSslSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", sf, 443));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(mgr, params);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        // With expect-continue on, a request with a body waits for the server's 100 Continue
        // before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        Log.d(TAG, new StringBuilder("[HttpUtils] createHttpClient, UA=").append(USER_AGENT).toString());
        // Sets the socket read timeout to 30000 ms on the shared params object.
        HttpConnectionParams.setSoTimeout(params, 30000);
        return client;
    }

    /**
     * Reads at most inSize bytes, stops early at end of stream, and always closes the input
     * stream, even when a read throws. For inSize 5000 with full 2048-byte reads, the third read
     * is cut from 2048 to 904 bytes, so exactly 5000 come back. An inSize of 0 returns an empty
     * array without reading.
     */
    public static byte[] InputStreamTOByte(InputStream in, long inSize) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[2048];
            long count = 0;
            while (inSize > count) {
                int n = in.read(data);
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    if (((long) n) + count > inSize) {
                        n = (int) (inSize - count);
                    }
                    outStream.write(data, 0, n);
                }
                // A zero-length read adds nothing to count, and the loop reads again.
                count += (long) n;
            }
            return outStream.toByteArray();
        } finally {
            in.close();
            outStream.close();
        }
    }

    /**
     * Holds the result of one request. request is null if the request was never built, response is
     * null on failure, and cancel is true only after a user abort reported by the progress entity.
     */
    public static final class RequestAndResponse {
        public boolean cancel;
        public final HttpUriRequest request;
        public final HttpResponse response;

        /**
         * Leaves cancel false; callers that need to report a user cancel use the three-argument
         * constructor.
         */
        protected RequestAndResponse(HttpUriRequest request, HttpResponse response) {
            this.cancel = false;
            this.request = request;
            this.response = response;
        }

        protected RequestAndResponse(HttpUriRequest request, HttpResponse response, boolean Cancel) {
            this.cancel = false;
            this.request = request;
            this.response = response;
            this.cancel = Cancel;
        }
    }
}
