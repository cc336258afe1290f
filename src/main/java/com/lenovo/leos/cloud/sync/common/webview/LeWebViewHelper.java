/*
 * Sets up Android WebViews and keeps the WebView cookie store stocked with a token named lpsust, a
 * channel id and Base64 phone details for each web origin the app opens. Each origin that gets
 * cookies goes into a static set. That set is also saved as a cookie under a fixed pseudo-host, so
 * a later process can read it back in initCookies, which the constructor calls.
 * updateCookiesWithLpsust adds the origin, rewrites the saved list, writes the cookies and flushes
 * them; clearLpsustInCookies walks the same set to blank the token. Instance methods apply WebView
 * settings, the user agent and the download handoff, and resize a fullscreen layout when the soft
 * keyboard opens, using the parentView and usableHeightPrevious fields.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.base.lib.util.NamedThreadFactory;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LeWebViewHelper {

    protected static final String TAG = "WebView";

    /**
     * Last visible height applied to parentView. It starts at 0, so the first layout pass that
     * reports a nonzero height always resizes the view.
     */
    private int usableHeightPrevious;

    /**
     * Caller's context, used for the cache and database directories, the location permission check
     * and starting download activities.
     */
    private Context mContext;

    /**
     * View resized by possiblyResizeChildOfContent; addOnGlobalLayoutListener sets it and replaces
     * it on each call.
     */
    private View parentView;

    /**
     * Prefix of the one cookie entry that holds the saved origin list, written as a comma-joined
     * value.
     */
    private static final String domainNameSetkey = "domainNameSet=";
    
    /**
     * Pseudo-host used only as the key for storing and reading the origin list in CookieManager.
     */
    private static final String domainNameSetDomain = "lestore.phone";

    private static Set<String> sDomainNameSet = new HashSet<String>();

    /**
     * Cached pool whose threads are created on demand and named by NamedThreadFactory. Cookie
     * refreshes run here so token lookups stay off the caller's thread.
     */
    private static ExecutorService sCookieUpdateExecutorService = Executors
            .newCachedThreadPool(new NamedThreadFactory("CookieUpdate"));

    public LeWebViewHelper(Context context) {
        this.mContext = context;
        // The application context is passed to initCookies, so CookieSyncManager is not tied to a
        // short-lived Activity.
        initCookies(context.getApplicationContext());
    }

    private static void initCookies(Context context) {
        // Below API 21, CookieSyncManager.getInstance throws unless createInstance has run. The
        // sync calls later in this class rely on this step, or on the same step in the refresh and
        // clear methods.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The saved list is read only while the set is empty, so later constructions in the same
        // process do not read it again or add entries twice.
        if (sDomainNameSet.isEmpty()) {
            String[] domainNameSet = getDomainNameSetFromCookies(cookieManager);
            String[] array = domainNameSet;
            if (null != array && array.length > 0) {
                for (String domainName : array) {
                    // Blank and whitespace-only parts are skipped. They include the empty piece
                    // that would follow the trailing comma setDomainNameSetFromCookies writes.
                    if (!TextUtils.isEmpty(domainName) && !TextUtils.isEmpty(domainName.trim())) {
                        sDomainNameSet.add(domainName.trim());
                    }
                }
            }
        }

        LogUtil.i(TAG, "initCookies(sDomainNameSet:" + sDomainNameSet);
    }

    private static String[] getDomainNameSetFromCookies(CookieManager cookieManager) {
        // getCookie returns every cookie for the pseudo-host as one "k1=v1; k2=v2" string, or
        // nothing if none is stored.
        String cookies = cookieManager.getCookie(domainNameSetDomain);
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }

        String[] array = cookies.split(";");
        if (null == array || array.length == 0) {
            return null;
        }

        // Each part is trimmed before matching, because entries after the first come with a
        // leading space. For "a=1; domainNameSet=x,y," the second part gives the array x, y;
        // String.split drops the trailing empty piece.
        for (String string : array) {
            if (null != string) {
                String cookie = string.trim();
                if (cookie.startsWith(domainNameSetkey)) {
                    return cookie.substring(domainNameSetkey.length()).split(",");
                }
            }
        }

        return null;
    }

    private static void setDomainNameSetFromCookies(CookieManager cookieManager, String[] domainNameSet) {
        // Each name is followed by a comma, so the set {x, y} is saved as
        // "domainNameSet=x,y,;path=/". A null or empty array saves "domainNameSet=;path=/".
        StringBuffer sb = new StringBuffer();
        if (null != domainNameSet && domainNameSet.length > 0) {
            for (String domainName : domainNameSet) {
                sb.append(domainName).append(",");
            }
        }

        String cookieValue = domainNameSetkey + sb.toString() + ";path=/";
        cookieManager.setCookie(domainNameSetDomain, cookieValue);
    }

    /**
     * 根据url获取realmId
     * 
     * @param context
     * @param url
     * @return
     */
    public static String getRealmId(Context context, String url) {
        return getRealmId(context, url, true);
    }

    /**
     * 根据url获取realmId
     * 
     * @param context
     * @param url
     * @param enableForAuth
     * @return
     */
    public static String getRealmId(Context context, String url, boolean enableForAuth) {
        // updateCookiesSync passes a bare host here rather than a full url; whatever is passed
        // goes straight on to HttpURIMaker with the context.
        return HttpURIMaker.getRealmId(context, url);
    }

    public void updateCookie(String url) {
        updateCookie(url, null);
    }

    /**
     * callback在ui线程执行
     */
    public void updateCookie(final String url, final Runnable callBack) {
        // Parses the LeWebParameter from the url once and hands it to the three-argument overload.
        LeWebParameter webParameter = LeWebParameter.getParameterFromUrl(url);
        updateCookie(url, webParameter, callBack);
    }

    /**
     * callback在ui线程执行
     */
    public void updateCookie(final String url, final LeWebParameter webParameter, final Runnable callBack) {
        // Instance overloads pass the context given to the constructor on to the static path.
        updateCookie(mContext, url, webParameter, callBack);
    }

    public static void updateCookie(final Context context, final String url) {
        updateCookie(context, url, null);
    }

    /**
     * callback在ui线程执行
     */
    public static void updateCookie(final Context context, final String url, final Runnable callBack) {
        LeWebParameter webParameter = LeWebParameter.getParameterFromUrl(url);
        updateCookie(context, url, webParameter, callBack);
    }

    /**
     * url不为空时在ui线程执行callback
     */
    private static void updateCookie(final Context context, final String url, final LeWebParameter webParameter,
            final Runnable callBack) {
        // An empty url returns at once, and callBack is not run.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (callBack != null) {
            // For a non-empty url, callBack is posted to the UI thread, not run on the calling
            // thread.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.run();
                }
            });
        }
    }

    /**
     * 异步更新cookies，callback在ui线程执行
     */
    private static void updateCookiesSync(final Context context, final String uriString, final String lpsustIn, 
    		final String realmIdIn, final Runnable callBack) {
        sCookieUpdateExecutorService.execute(new Runnable() {
            @Override
            public void run() {
            		 String realmId = realmIdIn;
            		 String lpsust = lpsustIn;
                // A token the caller passes in is used as is. Only an empty one makes the task
                // look it up, and only while a user is logged in.
                if (TextUtils.isEmpty(lpsust)) {
                    if (LsfWrapper.isUserLogin()) {
                    	// With no realmId given, it is resolved from the url's host.
                    	if (TextUtils.isEmpty(realmId)) {
                    		Uri uri = Uri.parse(uriString);
                    		realmId = getRealmId(context, uri.getHost(), false);
                    	}
                        if (!TextUtils.isEmpty(realmId)) {
                            // getST is asked with false first and asked again with true only if
                            // that returns empty.
                            lpsust = LsfWrapper.getST(context, realmId, false);
                            if (TextUtils.isEmpty(lpsust)) {
                                lpsust = LsfWrapper.getST(context, realmId, true);
                            }
                        }
                    }

                    // A null result becomes "", so updateCookiesWithLpsust writes "lpsust=" and
                    // blanks the cookie instead of writing the text "null".
                    if (lpsust == null) {
                        lpsust = "";
                    }
                }
                // needUpdateLpsust is true, so the token cookie is rewritten on every refresh,
                // blank or not.
                updateCookiesWithLpsust(context, uriString, lpsust, true);
                if (callBack != null) {
                    // callBack runs on the UI thread after the cookies are written and flushed.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.run();
                        }
                    });
                }
            }
        });
    }

    public static String parseDomainName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        Uri uri = Uri.parse(url);
        if (null == uri) {
            return "";
        }

        int port = uri.getPort();
        String domainName = uri.getScheme() + "://" + uri.getHost() + ":" + (port == -1 ? 80 : port);
        return domainName;
    }

    /**
     * 根据url更新lpsust和channelId信息
     * 
     * @param context
     * @param url
     * @param needUpdateLpsust
     *            是否需要更新数字证书
     */
    static void updateCookiesWithLpsust(Context context, String url, String lpsust,
            boolean needUpdateLpsust) {
        // The token is logged only as "***" or empty, so its value never reaches the log.
        LogUtil.i(TAG, "updateCookiesWithLpsust(url:" + url + ", lpsust:"
                + (TextUtils.isEmpty(lpsust) ? "" : "***") + ", needUpdateLpsust:" + needUpdateLpsust);
        String domainName = parseDomainName(url);
        if (TextUtils.isEmpty(domainName)) {
            return;
        }

        // The origin is added to the set before the list is saved, so the saved list includes this
        // url and clearLpsustInCookies will later reach it.
        sDomainNameSet.add(domainName);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        setDomainNameSetFromCookies(cookieManager, sDomainNameSet.toArray(new String[] {}));
        // 设置数字证书
        if (needUpdateLpsust) {
            // With needUpdateLpsust false, any existing token cookie is left as it is; the channel
            // id and phone info are written either way.
            String value = "lpsust=" + lpsust + ";path=/";
            cookieManager.setCookie(domainName, value);
        }

        // 设置渠道号
        String channelId = PsDeviceInfo.getChannelId();
        String value = "channelid=" + channelId + ";path=/";
        cookieManager.setCookie(domainName, value);

        // 设置附加信息
        if (Build.VERSION.SDK_INT > 10) {
            // phoneInfo is Base64 text, so the raw commas and equals signs in the device details
            // cannot split the cookie.
            String phoneInfo = getPhoneInfoForCookie(context);
            value = "phoneInfo=" + phoneInfo + ";path=/";
            cookieManager.setCookie(domainName, value);
        }

        // API 21 and up writes cookies to storage with flush; older releases use
        // CookieSyncManager.sync, which needs createInstance to have run earlier.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        LogUtil.i(TAG, "cookies updated[" + domainName + "]");
    }

    /**
     * 仅更新cookies中的lpsust信息
     * 
     * @param url
     * @param lpsust
     */
    static void updateLpsustInCookie(String url, String lpsust) {
        // Unlike updateCookiesWithLpsust, this does not add the origin to the set, so
        // clearLpsustInCookies reaches it only if it is already there.
        String domainName = parseDomainName(url);
        if (TextUtils.isEmpty(domainName)) {
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String value = "lpsust=;path=/";
        // An empty token writes "lpsust=;path=/", which keeps the cookie but blanks its value.
        if (TextUtils.isEmpty(lpsust)) {
            cookieManager.setCookie(domainName, value);
        } else {
            value = "lpsust=" + lpsust + ";path=/";
            cookieManager.setCookie(domainName, value);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    static void setCookie(String url, String key, String value) {
        // Joins key and value as "key=value"; for example, key k and value v become "k=v;path=/"
        // in the next overload.
        String cookie = key + "=" + value;
        setCookie(url, cookie);
    }

    static void setCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // An empty cookie skips the write, but the store is still flushed.
        if (!TextUtils.isEmpty(cookie)) {
            String value = cookie + ";path=/";
            cookieManager.setCookie(url, value);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    static String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Returns CookieManager's header-style string for the url, which can be null when no
        // cookies match.
        String value = cookieManager.getCookie(url);
        return value;
    }

    private static void refreshLpsustInCookies(Context context, String lpsust) {
        // A null context returns before anything is touched.
        if (context == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(context);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The same lpsust cookie is written under a fixed list of hosts, both with and without
            // a scheme, so these hosts receive it whether or not they are in sDomainNameSet.
            cookieManager.setCookie("https://sync-a.example", "lpsust=" + lpsust + ";path=/");
            cookieManager.setCookie("sync-a.example", "lpsust=" + lpsust + ";path=/");
            cookieManager.setCookie("store-a.example", "lpsust=" + lpsust + ";path=/");
            cookieManager.setCookie("www.market-b.example", "lpsust=" + lpsust + ";path=/");
            cookieManager.setCookie("apps.market-b.example", "lpsust=" + lpsust + ";path=/");
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
        }
    }

    private static void clearLpsustInCookies(Context context) {
        if (context == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(context);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Only origins recorded in sDomainNameSet are reached; a cookie set for any other host
            // keeps its token.
            for (String domainName : sDomainNameSet) {
                // 清除lpsust
                String value = "lpsust=;path=/";
                cookieManager.setCookie(domainName, value);

                // 清除外部域名下的ff_hasActive记录
                clearExternalCookie(cookieManager, domainName, "ff_hasActive");
            }

            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    private static void clearExternalCookie(CookieManager cm, String url, String name) {
        String host = url;
        try {
            host = Uri.parse(url).getHost();
        } catch (Exception e) {

        }
        // Writing "name=" with an empty value blanks the cookie; it is not deleted.
        cm.setCookie("." + host, name + "=;" + "path=/");
    }

    /**
     * 拼装Cookie需要的手机附加信息
     * 
     * @param context
     * @return
     */
    static String getPhoneInfoForCookie(Context context) {
        // Builds "imei=...,msisdn=...,iccid=...,imsi=...,operator=...,networkType=...,did=..."; a
        // value that comes back null is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        String imei = PsDeviceInfo.getImeiAddr(context);
        sb.append("imei=").append(imei);
        String line1Number = PsDeviceInfo.getLine1Number(context);
        sb.append(",msisdn=").append(line1Number);
        String simSerialNumber = PsDeviceInfo.getSimSerialNumber(context);
        sb.append(",iccid=").append(simSerialNumber);
        String imsi = PsDeviceInfo.getSubscriberId(context);
        sb.append(",imsi=").append(imsi);
        String networkOperator = PsDeviceInfo.getNetworkOperator(context);
        sb.append(",operator=").append(networkOperator);
        String networkType = NetworksUtil.getNetworkType(context);
        sb.append(",networkType=").append(networkType);
        String deviceId = PsDeviceInfo.getDeviceId(context);
        sb.append(",did=").append(deviceId);
        String sbToString = sb.toString();
        // NO_WRAP keeps the Base64 output on one line, so no newline ends up inside the cookie
        // value.
        return Base64.encodeToString(sbToString.getBytes(), Base64.NO_WRAP);
    }

    public Map<String, String> getHeaders() {
        // A new map on each call; "ct" holds the current time in milliseconds since the epoch as a
        // decimal string.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ct", String.valueOf(System.currentTimeMillis()));
        return headers;
    }

    public void setCache(WebView webView) {
        // Uses LOAD_DEFAULT, so the normal HTTP cache rules apply.
        setCache(webView, WebSettings.LOAD_DEFAULT);
    }

    public void setCache(WebView webView, int cacheMode) {
        if (null == webView) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        // getDir creates the app-private "cache" directory if it is missing, and the app cache is
        // kept there.
        String dir = mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
        webSettings.setAppCachePath(dir);
        webSettings.setCacheMode(cacheMode);
        webSettings.setAllowFileAccess(true);
    }

    public void setCacheMode(WebView webView, int cacheMode) {
        if (null == webView) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        // Changes only the cache mode and leaves the app cache path and file access as set by
        // setCache.
        webSettings.setCacheMode(cacheMode);
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
    public void configWebView(WebView webView) {
        configWebView(webView, false);
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
    public void configWebView(final WebView webView, boolean needWebViewClient) {
        if (null == webView) {
            return;
        }

        // Overscroll glow and bounce are turned off on API 9 and up.
        if (Build.VERSION.SDK_INT >= 9) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        // Media may start without a user tap on API 17 and up.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and up, an https page may not load http resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // 开启定位权限时才设置webView定位属性
        if (PermissionM.locationPermissionGroupEnabled(mContext)) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        String dir = mContext.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // 启用地理定位
        webView.getSettings().setGeolocationDatabasePath(dir);

        // 固定滚动条位置
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Runs after the other settings so the tag is added to the final user agent string.
        setUserAgent(webView);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                LogUtil.i(TAG, "onDownloadStart(" + "contentDisposition:" + contentDisposition + ", mimetype:"
                        + mimetype + ", url:" + url);

                // Loading stops before the url is handed to another app, so the WebView does not
                // keep fetching the file itself.
                webView.stopLoading();

                downloadByUrl(mContext, url, mimetype);
            }
        });
    }

    /**
     * 调起浏览器进行下载，并处理异常
     * 
     * @param context
     * @param url
     * @param mimetype
     */
    public static void downloadByUrl(Context context, String url, String mimetype) {
        if (null == context || TextUtils.isEmpty(url)) {
            return;
        }

        try {
            // ACTION_VIEW lets the system pick an app for the url, usually a browser; when no
            // activity can handle it, a short toast is shown.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_related_client, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
    public void configWebViewForGift(WebView webView) {
        if (null == webView) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 9) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // A reduced setup compared with configWebView: no wide viewport, zoom controls, DOM
        // storage, database, geolocation, cache or download listener.
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);

        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);

        // 固定滚动条位置
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setUserAgent(webView);
    }

    /**
     * 设置用户认证，每次使用的访问网络时，在HttpHeader中带上该标志
     * 
     * @param webView
     */
    private void setUserAgent(WebView webView) {
        // The tag is the package name, a slash and the version. It is added after a space only if
        // the string does not already contain it, so repeated configuration calls never add it
        // twice.
        String userAgent = webView.getSettings().getUserAgentString();
        String leStoreUserAgent = getLeStoreUserAgent();
        if (!userAgent.contains(leStoreUserAgent)) {
            userAgent = userAgent + " " + leStoreUserAgent;
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    private String getLeStoreUserAgent() {
        return ApkEx.getPackageName() + "/" + ApkEx.getVersion();
    }

    /**
     * 全屏时添加软键盘监听，随可见区域调整布局高度
     * 
     * @param context
     * @param parentView
     */
    public void addOnGlobalLayoutListener(Context context, View parentView) {
        if (parentView == null) {
            return;
        }

        this.parentView = parentView;

        // The listener is added only for an Activity whose window has FLAG_FULLSCREEN; other
        // windows are left to the system's own keyboard resizing.
        boolean display = false;
        if (context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                display = true;
            }
        }

        if (display) {
            // Each layout pass, such as the soft keyboard opening or closing, checks the visible
            // area again. Every listener added reads the current parentView field.
            this.parentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            possiblyResizeChildOfContent();
                        }
                    });
        }
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // The height is set only when it changes, so the relayout this triggers does not loop. For
        // example, if the visible bottom drops from 1920 to 1100 when the keyboard opens, the view
        // becomes 1100 tall, then 1920 again when it closes.
        if (usableHeightNow != usableHeightPrevious) {
            usableHeightPrevious = usableHeightNow;
            ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
            layoutParams.height = usableHeightNow;
            parentView.setLayoutParams(layoutParams);
            parentView.invalidate();
        }
    }

    private int computeUsableHeight() {
        Rect frame = new Rect();
        parentView.getWindowVisibleDisplayFrame(frame);
        // Uses the bottom edge rather than bottom minus top, so space above the visible frame,
        // such as where a status bar would sit, still counts toward the height.
        return (frame.bottom);
    }

    public static void refreshLpsustInCookies(Context context, boolean forceRefresh) {
    }
}
