package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Rolls over a module's servers and points each request at one business path on them, signed
 * with the user's service ticket for the realm: the header
 * {@code Authorization: LenovoAuth LPSUST="<ticket>"} (also sent as X-Lenovows-Authorization).
 * After a 401 the next attempt asks the sign-in service for a fresh ticket.
 */
public class BizURIRoller extends URIRoller.DefaultURIRoller {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "BizURIRoller";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String LENOVOWS_AUTHORIZATION_HEADER = "X-Lenovows-Authorization";

    private final String bizUrl;
    private final LenovoId lenovoId;
    private final String realm;
    /** A ticket handed in directly, used as it is instead of asking the account. */
    private final String fixedSt;
    private boolean ssl;
    private transient Exception lastException;

    /** A path on the servers, sent without a ticket. */
    public BizURIRoller(String[] servers, String bizUrl) {
        this(servers, bizUrl, null, null);
    }

    public BizURIRoller(String server, String bizUrl, LenovoId lenovoId, String realm) {
        this(new String[]{server}, bizUrl, lenovoId, realm);
    }

    public BizURIRoller(String[] servers, String bizUrl, LenovoId lenovoId, String realm) {
        this(servers, bizUrl, lenovoId, realm, null);
    }

    /** A path on the servers, signed with the service ticket given. */
    public BizURIRoller(String[] servers, String bizUrl, String st) {
        this(servers, bizUrl, null, null, st);
    }

    private BizURIRoller(String[] servers, String bizUrl, LenovoId lenovoId, String realm, String st) {
        super(servers);
        this.bizUrl = bizUrl == null ? "" : bizUrl;
        this.lenovoId = lenovoId;
        this.realm = realm;
        this.fixedSt = st;
    }

    public synchronized void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getBizUrl() {
        return bizUrl;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * The current server joined with the business path by exactly one '/'; "http:" becomes
     * "https:" when ssl is set.
     */
    @Override
    public synchronized URI roll(Exception e) {
        URI server = super.roll(e);
        if (server == null) {
            return null;
        }
        String base = server.toString();
        if (ssl && base.startsWith("http:")) {
            base = "https:" + base.substring("http:".length());
        }
        return URI.create(join(base, bizUrl));
    }

    static String join(String base, String path) {
        if (TextUtils.isEmpty(path)) {
            return base;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        if (baseSlash && pathSlash) {
            return base + path.substring(1);
        }
        if (!baseSlash && !pathSlash) {
            return base + "/" + path;
        }
        return base + path;
    }

    @Override
    public synchronized void rollHttpRequest(HttpRequestBase request, Exception e) {
        if (request == null) {
            return;
        }
        lastException = e;
        super.rollHttpRequest(request, e);
        wrapReqAuthorization(request);
    }

    /**
     * Signs the request with the realm's service ticket. Without an account or realm the request
     * goes unsigned; the server then answers 401.
     */
    protected void wrapReqAuthorization(HttpRequestBase request) {
        if (request != null && !TextUtils.isEmpty(fixedSt)) {
            setAuthorization(request, fixedSt);
            return;
        }
        if (request == null || lenovoId == null || TextUtils.isEmpty(realm)) {
            return;
        }
        boolean refresh = lastException instanceof HttpStatus401Exception;
        String st = refresh ? lenovoId.getSt(realm, true) : lenovoId.getSt(realm);
        if (TextUtils.isEmpty(st) && !refresh) {
            st = lenovoId.getSt(realm, true);
        }
        if (TextUtils.isEmpty(st)) {
            LogUtil.w(TAG, "no service ticket for " + realm);
            request.removeHeaders(AUTHORIZATION_HEADER);
            request.removeHeaders(LENOVOWS_AUTHORIZATION_HEADER);
            return;
        }
        setAuthorization(request, st);
    }

    private static void setAuthorization(HttpRequestBase request, String st) {
        String value = authorizationValue(st);
        request.setHeader(AUTHORIZATION_HEADER, value);
        request.setHeader(LENOVOWS_AUTHORIZATION_HEADER, value);
    }

    public static String authorizationValue(String st) {
        return "LenovoAuth LPSUST=\"" + st + "\"";
    }

    @Override
    public String toString() {
        return "BizURIRoller{bizUrl=" + bizUrl + ", realm=" + realm + ", ssl=" + ssl + "}";
    }
}
