/*
 * Builds request URIs for a sync service and adds auth and extra headers to outgoing HTTP
 * requests. A caller constructs it with a service id (sid), a relative business path and a realm
 * id, then calls make() or wrapHttpRequest(). make settles a base address, obtains an auth token,
 * and joins them into a URI. The base address, token, rotation index and pending header map are
 * instance state reused across calls, so one instance keeps its chosen server and token from
 * request to request, while headers queued with addHeader are applied once and then dropped.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.lsf.lds.ServerAddressManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpURIMaker {

    private Context mContext;
    private String lpsust;//鉴权码
    private String bizUrl;
    private String sid;
    private String rid;
    /**
     * Address list from ServerAddressManager; it is fetched only for sids absent from the static
     * map, and kept once non-null.
     */
    private String[] serverAddress;
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Base address the URI is built on; it stays null, and make fails, when neither the list nor
     * the map yields one.
     */
    private String curAddress;
    /**
     * Rotation counter into serverAddress, advanced each time a new address is picked from the
     * list.
     */
    private int addressIndex = 0;
    private boolean ssl = false;

    /**
     * When true the token goes into the query string; wrapRequestUriAndAuthorization clears it so
     * the token travels in headers instead.
     */
    private boolean addLpsust = true;

    private static final String TAG = "HttpURIMaker";
    /**
     * Maps a sid to a fixed base address; it is also the fallback when no address list is
     * available.
     */
    private static final Map<String, String> MODULE_SERVER_URL_MAP = new HashMap<String, String>();

    /**
     * Both timeouts default to 30000; this class only stores them for callers to read.
     */
    private int connectionTimeout = 30000;
    private int soTimeout = 30000;

    static {
        MODULE_SERVER_URL_MAP.put("rpim001", "https://api.sync.example/pimapi/");      // 通讯录
        MODULE_SERVER_URL_MAP.put("rpms001", "https://api.sync.example/smsapi/");      // 短信
        MODULE_SERVER_URL_MAP.put("rmms001", "https://api.sync.example/mmsapi/");      // 彩信
        MODULE_SERVER_URL_MAP.put("rpms001", "https://api.sync.example/smsapi/");

        MODULE_SERVER_URL_MAP.put("rpca001", "https://api.sync.example/appapi/");      // 应用
        MODULE_SERVER_URL_MAP.put("rpcp001", "https://api.sync.example/photoapi/");    // 照片
        MODULE_SERVER_URL_MAP.put("rpdo001", "https://api.sync.example/docapi/");      // 文档类目
        MODULE_SERVER_URL_MAP.put("rpat001", "https://api.sync.example/active/");    // active
        MODULE_SERVER_URL_MAP.put("rpcx001", "https://api.sync.example/shareapi/");    // 共享
        MODULE_SERVER_URL_MAP.put("rpng001", "https://api.sync.example/userspaceapi/");       // VIP
        MODULE_SERVER_URL_MAP.put("rpnd001", "https://storage.example");       // object storage
        MODULE_SERVER_URL_MAP.put("rpnd002", "https://auth.example");          // its sign-in
    }

    /**
     * Finds the first map value contained in serverAddress and maps that key to a realm. Keys
     * without a case break out and, like a null or unmatched address, fall through to the default
     * realm. For example, an address containing the photo base address yields the photo realm. The
     * context argument is not read.
     */
    public static String getRealmId(final Context context, final String serverAddress) {
        for(final Map.Entry<String, String> entry : MODULE_SERVER_URL_MAP.entrySet()) {
            if(serverAddress != null && serverAddress.contains(entry.getValue())) {
                switch (entry.getKey()) {
                    case "rpim001":
                        break;
                    case "rpms001":
                        return "sms.realm.sync.example";
                    case "rmms001":
                        break;
                    case "rpca001":
                        break;
                    case "rpcp001":
                        return "photo.realm.sync.example";
                    case "rpdo001":
                        break;
                    case "rpat001":
                        break;
                    case "rpcx001":
                        return "share.realm.sync.example";
                    case "rpng001":
                        break;
                }
                break;
            }
        }
        return "contact.realm.sync.example";
    }

    public HttpURIMaker(final Context context, final String bizUrl, final String sid, final String rid) {
        this(context, bizUrl,sid,rid,true);
    }

    public int getConnectionTimeout() {
        return  connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public HttpURIMaker(final Context context, final String bizUrl, final String sid, final String rid,
                        final boolean addLpsust) {
        // rid is not checked and may be null; a null bizUrl fails on startsWith with a
        // NullPointerException.
        if (context == null || sid == null) {
            throw new IllegalArgumentException("HttpUrIMaker params is null");
        }

        // bizUrl is appended directly to the base address, so it must be a relative path.
        if (bizUrl.startsWith("http://") || bizUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        } else {
            this.mContext = context;
            this.bizUrl = bizUrl;
            this.sid = sid;
            this.rid = rid;
            this.addLpsust = addLpsust;
        }
    }

    /**
     * Applies the same relative-path rule as the constructor and returns this for chaining.
     */
    public HttpURIMaker resetBizUrl(final String bizUrl) {
        if (bizUrl.startsWith("http://") || bizUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        } else {
            this.bizUrl = bizUrl;

            return this;
        }
    }

    /**
     * Forces the next address in the rotation, or re-reads the map address when there is no list;
     * the token is left untouched.
     */
    public HttpURIMaker resetAddress() {
        makeServerAddress(true);

        return this;
    }

    /**
     * Sends a ticket the caller already holds; a 401 still fetches a new one (resetLpsust).
     */
    public HttpURIMaker setLpsust(final String lpsust) {
        this.lpsust = lpsust;
        return this;
    }

    public HttpURIMaker resetLpsust() {
        makeLpsust(true);
        return this;
    }

    /**
     * Order matters: the address must be settled before makeURI, and the token is fetched first so
     * it can be appended. forceMake picks a new address and resetLpsust asks for a fresh token.
     */
    public URI make(final boolean forceMake, final boolean resetLpsust) throws IOException {
        makeServerAddress(forceMake);
        makeLpsust(resetLpsust);
        final URI uri = makeURI();
        if (uri == null) {
            throw new IOException("Url is null");
        }
        return uri;
    }

    public URI make() throws IOException {
        return make(false, false);
    }

    private URI makeURI() throws IOException {
        if (curAddress == null) {
            return null;
        } else {
            final URI uri = URI
                    .create(addLpsust ? (curAddress + appendBizUrlAndLpsust()) : (curAddress + appendBizUrl()));
            //仅在debug时输出日志，并屏蔽url中的Lpsust
            if(Devices.debug) {
                LogUtil.i(TAG, "maked URI is " + Devices.replaceUST(uri.toString()));
            }
            return uri;
        }
    }

    private String appendBizUrlAndLpsust() {
        if (lpsust == null) {
            return bizUrl;
        } else {
            // For example, 'list?page=1' gets '&lpsust=' appended while 'list' gets '?lpsust='; a
            // '?' at index 0 is not matched, so that path gets a second '?'.
            if (bizUrl.indexOf('?') > 0) {
                return (bizUrl + "&lpsust=" + lpsust);
            } else {
                return (bizUrl + "?lpsust=" + lpsust);
            }
        }
    }

    private String appendBizUrl() {
        return bizUrl;
    }

    private void makeLpsust(final boolean resetLpsust) {
        // A token set by setLpsust or by an earlier call is reused until a reset is requested, and
        // the reset flag is passed through to getST.
        if ((lpsust == null) || resetLpsust) {
            lpsust = LsfWrapper.getST(mContext, rid, resetLpsust);
        }
    }

    private void makeServerAddress(final boolean forceMake) {
        // A sid the map lacks takes its LDS address list. With no address list, the address comes
        // from the sid map. The SSL rewrite is not applied on this branch.
        if (serverAddress == null && !MODULE_SERVER_URL_MAP.containsKey(sid)) {
            serverAddress = ServerAddressManager.getServerAddresses(mContext, sid);
        }
        if (serverAddress == null || serverAddress.length == 0) {
            String serverAddr = MODULE_SERVER_URL_MAP.get(sid);
            if(!TextUtils.isEmpty(serverAddr)) {
                curAddress = serverAddr;
            }
        } else {
            if ((curAddress == null) || forceMake) {
                // Walks the list from the last entry backward: with three addresses, picks go to
                // index 2, 1, 0, then 2 again.
                curAddress = serverAddress[serverAddress.length - 1 - (addressIndex++ % serverAddress.length)];
            }

            if (ssl) {
                // The scheme is rewritten on each call; an address already on https has no 'http:'
                // and is left as is.
                curAddress = curAddress.replace("http:", "https:");
            }
        }
    }

    /**
     * Takes effect on the next address resolution, and only for addresses taken from the list.
     */
    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void wrapHttpRequest(final HttpRequestBase method) throws IOException {
        // Queued headers are applied first, then the URI and the auth headers are set on the
        // request.
        wrapRequestHeaderParams(method);
        wrapRequestUriAndAuthorization(method);
    }
    /*
     * 在请求对象生成时将参数增加进去
     */

    private void wrapRequestHeaderParams(final HttpRequestBase method) {
        if (!isHeaderEmpty()) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                method.addHeader(entry.getKey(), entry.getValue());
            }
            headers.clear(); // 头只使用一次
        }
    }

    /*
     * 设置请求的地址，如果需要，则设置Authorization
     */

    private void wrapRequestUriAndAuthorization(final HttpRequestBase method) throws IOException {
        // This is switched off for good on this instance, so this and any later make() omit the
        // token from the query; the token is sent in headers below instead.
        addLpsust = false;
        method.setURI(make());

        // No auth header is added when the token is blank, for example when getST returned
        // nothing.
        if (StringUtil.isNotBlank(lpsust)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("LenovoAuth LPSUST=\"");
            sb.append(lpsust);
            sb.append("\"");
            method.setHeader("Authorization", sb.toString());
            method.setHeader("X-Lenovows-Authorization", sb.toString());
        }
    }

    /**
     * Applies the same one-shot header behavior to a plain connection; no auth header or URI is
     * set here.
     */
    public void addRequestHeaders(final HttpURLConnection connection) {
        if (!isHeaderEmpty()) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            headers.clear(); // 头只使用一次
        }
    }

    public void addHeader(final String key, final String value) {
        // Putting a key again replaces its earlier value before the next request uses it.
        headers.put(key, value);
    }

    public void clearHeader() {
        headers.clear();
    }

    public boolean isHeaderEmpty() {
        return headers.isEmpty();
    }
}
