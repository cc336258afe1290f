package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The engine's HTTP clients: one pooled client per user agent, shared by all requests.
 */
public final class HttpClientFactory {
    private static final String TAG = "HttpClientFactory";
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final int SO_TIMEOUT = 60 * 1000;
    private static final int MAX_CONNECTIONS = 20;

    private static DefaultHttpClient defaultClient;
    private static final java.util.Map<String, DefaultHttpClient> AGENT_CLIENTS =
            new java.util.HashMap<String, DefaultHttpClient>();

    private HttpClientFactory() {
    }

    /**
     * The app's user agent: "package/version (Android release; model)".
     */
    public static String getUserAgent() {
        Context context = ContextUtil.getContext();
        String pkg = "lcp";
        String version = "0";
        if (context != null) {
            pkg = context.getPackageName();
            String name = LogUtil.ApkEnviroment.getAppVersionName();
            if (name != null) {
                version = name;
            }
        }
        return pkg + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The shared client for the agent given; null or empty means the app's own user agent.
     */
    public static synchronized HttpClient getHttpClient(String agent) {
        if (TextUtils.isEmpty(agent)) {
            if (defaultClient == null) {
                defaultClient = createClient(getUserAgent());
            }
            return defaultClient;
        }
        DefaultHttpClient client = AGENT_CLIENTS.get(agent);
        if (client == null) {
            client = createClient(agent);
            AGENT_CLIENTS.put(agent, client);
        }
        return client;
    }

    private static DefaultHttpClient createClient(String userAgent) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        try {
            registry.register(new Scheme("https", 443, new LCPSSLSocketFactory()));
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "no TLS support, https is off", e);
        }
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        return new DefaultHttpClient(manager, params);
    }
}
