/*
 * Hosts one web page in a WebView and bridges its script to the activity. onCreate registers a
 * finish receiver, then iniUriString picks the target URL from the launching Intent and checks it;
 * only when that passes does initWebView wire the helper, the view and chrome clients and the
 * script bridge. The page itself loads only inside the cookie update's callback. The back key
 * first asks the page's script, through the bridge, whether it handled the event and acts on the
 * returned flag. The page can also hide the header, go back, or end a purchase flow through
 * quitBackup, which sets the activity result and finishes. onDestroy tears the WebView down and
 * destroys it after a delay.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, LeWebChromeClient.TitleChangeListener {
    public static final int BUY_VIP_REQUEST_CODE = 613;
    /**
     * Boolean Intent extra read by quitBackup; when true, a success or failure toast is shown
     * before the activity finishes.
     */
    public static final String KEY_NOTIFY = "SHOW_TOAST";
    protected WebView webView;
    protected WebChromeClient mWebChromeClient;
    protected WebViewClient mWebViewClient;
    protected WebJsInterface mWebInterface;

    protected LeWebViewHelper mLeWebViewHelper;

    protected String mJSInterfaceName;
    /**
     * Stays null unless a subclass sets it before initWebView, which passes it to the view client
     * and to loadUrl.
     */
    protected Map<String,String> mHeaders = null;
    /**
     * Replaced by the target URL in iniUriString through setRefer, and handed to the page script
     * through the bridge's getCurReferer.
     */
    private String referer = "lesync://ptn/other.do?param=activity";
    protected View mHeaderView;
    protected View mHeaderBack;
    /**
     * Copied from the web parameter; the value "0" hides the action bar in iniUriString.
     */
    protected String showHeader;
    protected boolean showDownLoad=true;
    protected boolean showSearch = true;
    protected boolean isInterceptWebDownload = false;
    private final static String TAG = "WebViewActivity";

    protected FrameLayout webParent;
    protected ViewGroup parentView;
    protected View mErrorRefresh;
    protected View mRefreshButton;
    protected View mPageLoading;

    /**
     * Set in the cookie callback when the target is the tryout login address; it makes the back
     * key finish the activity rather than call super.onBackPressed.
     */
    private boolean tryout = false;
    /**
     * Counts the warning toasts still owed at the root of history in tryout mode; it is set to 1
     * on load and on each history step back.
     */
    private int quit = 0;

    protected String uriString;
    protected LeWebParameter leWebParameter;

    /**
     * The answer from the page script to a back press. With 0 the activity steps back in history
     * or leaves, with 2 it leaves, and any other value (such as 1) means the page handled the key.
     */
    private int mBackEventFlag = 0;
    /**
     * Set while the script's answer is awaited on the asynchronous path, so that repeated back
     * presses are swallowed instead of queueing more requests; cleared on the main thread after
     * the answer is handled.
     */
    private boolean isBackProcessing = false;

    private FinishBroadCast finishBroadCast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishBroadCast = new FinishBroadCast();
        IntentFilter intentFilter = new IntentFilter("V54_FINISH_ACTIVITY");
        // Registered here and unregistered first thing in onDestroy, so the two calls must stay
        // paired.
        registerReceiver(finishBroadCast, intentFilter);


        setWhiteHeader();
        // When the target URL is refused, the activity is already finishing and initWebView is
        // skipped, so mWebInterface and mWebChromeClient stay null.
        if(iniUriString()){
            initWebView("lesync");
        }
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.web_content_layout);
        // initView looks views up in this layout, so it must run after setContentView.
        initView();
    }

    @Override
    protected void onResume() {
        if(webView != null){
            // Turned back on at each resume because onDestroy disables JavaScript before the blank
            // page is loaded.
            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                webView.invalidate();
            }
            // resumeTimers acts on every WebView in the process, not only this one.
            webView.resumeTimers();
        }
        CookieSyncManager.getInstance().startSync();
        // Lets the page's script react to the activity becoming visible; the matching
        // "event_pause" is sent in onPause.
        if(mWebInterface != null){mWebInterface.onEvent("event_resume");}
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(mWebInterface != null){mWebInterface.onEvent("event_pause");}
        CookieSyncManager.getInstance().stopSync();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishBroadCast);

        if(webParent != null){
            webParent.clearAnimation();
            webParent.removeAllViews();
        }
        if(webView != null){
            webView.clearAnimation();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.getSettings().setJavaScriptEnabled(false);
            // Loads an empty page so the old content and its scripts stop before the view is
            // destroyed.
            webView.loadDataWithBaseURL("about:blank", "<html></html>", "text/html", "UTF-8", null);
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            // 延迟销毁 WebView
            final long duration = ViewConfiguration.getZoomControlsTimeout();
            // The destroy is deferred by the zoom controls timeout and runs on the main handler;
            // the null check makes a second run harmless once the field has been cleared.
            TheApp.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(webView == null){return;}
                    webView.destroy();
                    webView = null;
                }
            },duration);
        }
        if(mWebChromeClient !=null){
            // Closes any full-screen custom view the chrome client may still be showing.
            mWebChromeClient.onHideCustomView();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops any page load in progress, then resets the flag so an unanswered request
            // counts as 0.
            webView.stopLoading();
            mBackEventFlag = 0;
            // On KitKat and later the script is asked asynchronously: the key is consumed at once
            // and the real action happens later on the main handler when the callback answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isBackProcessing) {
                    isBackProcessing = true;
                    mWebInterface.processBackEvent(mJSInterfaceName, new JsInterface.OnBackEventProcessListener() {
                        @Override
                        public void onBackEventProcessed(int backEventFlag) {
                            mBackEventFlag = backEventFlag;
                            LogUtil.d(TAG, "onBackEventProcessed mBackEventFlag:" + mBackEventFlag);
                            TheApp.getMainHandler().post(new Runnable() {
                                public void run() {
                                    LogUtil.d(TAG, "mBackEventFlag:" + mBackEventFlag);
                                    // Worked case in tryout mode with quit at 1: while history
                                    // exists, each press goes back and sets quit to 1; at the
                                    // history root the first press shows the quit toast and drops
                                    // quit to 0, and the next press finishes the activity through
                                    // onSuperKeyDowload.
                                    if (mBackEventFlag == 0) {
                                        if (webView != null && webView.canGoBack()) {
                                            if (tryout) {
                                                quit = 1;
                                            }
                                            webView.goBack();
                                            // Passing a null title makes the chrome client refresh
                                            // the title for the page reached by going back.
                                            mWebChromeClient.onReceivedTitle(webView, null);
                                        } else if (tryout && quit > 0) {
                                            ToastUtil.showMessage(WebViewActivity.this, R.string.v54_tryout_pager_quit_notify);
                                            quit--;
                                        } else {
                                            onSuperKeyDowload(KeyEvent.KEYCODE_BACK, event);
                                        }
                                    } else if (mBackEventFlag == 2) {
                                        onSuperKeyDowload(KeyEvent.KEYCODE_BACK, event);
                                    }
                                    isBackProcessing = false;
                                }
                            });
                        }
                    });
                }
                return true;
            } else {
                // On older releases the main thread waits up to 500 ms on mWebInterface for the
                // callback's notifyAll. If the wait times out, the flag is still 0 from the reset
                // above.
                mWebInterface.processBackEvent(mJSInterfaceName, new JsInterface.OnBackEventProcessListener() {
                    @Override
                    public void onBackEventProcessed(int backEventFlag) {
                        mBackEventFlag = backEventFlag;
                        try {
                            synchronized (mWebInterface) {
                                mWebInterface.notifyAll();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                try {
                    synchronized (mWebInterface) {
                        mWebInterface.wait(500);
                    }
                } catch (InterruptedException e) {
                }
                // Flag 1 consumes the key, and flag 0 consumes it only when history can go back;
                // flag 2, or 0 at the root of history, falls through to the base class.
                if (mBackEventFlag == 1) {
                    return true;
                } else if (mBackEventFlag == 0) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Plain history navigation without asking the page script; used by backPress from the
        // bridge.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            mWebChromeClient.onReceivedTitle(webView, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For the back key this returns true and either finishes (tryout) or calls the base
     * onBackPressed, skipping this class's history check; the event argument is only used for
     * other key codes.
     */
    private boolean onSuperKeyDowload(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onSuperKeyDowload(keyCode:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tryout) {
                goBackToDesktop();
                return true;
            } else {
                super.onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
    }

    private void goBackToDesktop() {
        finish();
    }

    private void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            finish();
        } catch (Error e) {
            finish();
        }finally{
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 goes to the chrome client's upload handling, which is reset right
        // after; other codes are left to the base class.
        if (requestCode == 1) {
            ((LeWebChromeClient)mWebChromeClient).receiveUploadMessage(requestCode,
                    resultCode, intent);
            ((LeWebChromeClient)mWebChromeClient).resetUploadMessage();
        }
    }

    protected String getReferer(){
        return referer;
    }

    protected void setRefer(String refer){
    	referer = refer;
    }

    private void initView() {
        webParent = (FrameLayout) findViewById(R.id.web_parent);
        // The WebView is looked up inside web_parent, which onDestroy later empties.
        webView = (WebView) webParent.findViewById(R.id.webView_content);
        webView.setVisibility(View.VISIBLE);

        // error-tab
        findViewById(R.id.network_set).setOnClickListener(this);
        mErrorRefresh = findViewById(R.id.network_group_error_tab);
        mRefreshButton = mErrorRefresh.findViewById(R.id.network_refresh);
        mRefreshButton.setOnClickListener(this);

        // loading-tab
        mPageLoading = findViewById(R.id.app_loading_tab);
    }

    private boolean isFromGuideView() {
        return getIntent().getBooleanExtra("guide", false);
    }

    /** An http(s) page of the app's own servers (*.example), or a page bundled in its assets. */
    private static boolean isAppPage(String url) {
        if (url.startsWith("file:///android_asset/")) {
            return !url.contains("..");
        }
        String host = Uri.parse(url).getHost();
        return IntentUtil.isHttpUri(url) && host != null && host.matches("(?i)([a-z0-9-]+\\.)+example");
    }

    // 获取目标web页面的链接
    protected boolean iniUriString() {
        final Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        // The Intent's data string takes precedence; the "web.uri.key" extra is read only when it
        // is empty.
        String uri_string = intent.getDataString();
        String mimeType = intent.getType();
        // A non-HTML mime type is not shown here: when a URI exists it is handed on to
        // IntentUtil.getIntent, and this activity finishes either way.
        if (!TextUtils.isEmpty(mimeType) && !mimeType.equalsIgnoreCase("text/html")) {
            if (!TextUtils.isEmpty(uri_string)) {
                LogUtil.d(TAG, "invalid intent(mineType:" + mimeType + ", uriString:" + uri_string);
                Intent nextIntent = IntentUtil.getIntent(uri_string);
                startActivity(nextIntent);
            }
            finish();
            return false;
        }
        if (TextUtils.isEmpty(uri_string)) {
            uri_string = intent.getStringExtra("web.uri.key");
            if (TextUtils.isEmpty(uri_string)) {
                LogUtil.d(TAG, "empty targetUrl");
                finish();
                return false;
            }
        }
        LogUtil.i(TAG, "origin uriString:" + uri_string);
        // Parameters are parsed from the URL first and taken from the extras only when that gives
        // null; with neither, the activity finishes.
        leWebParameter = LeWebParameter.getParameterFromUrl(uri_string);
        if (leWebParameter == null) {
            leWebParameter = LeWebParameter.getParameterFromExtra(intent.getExtras());
            if (leWebParameter == null) {
                LogUtil.d(TAG, "invalid targetUrl:" + uri_string + " and invalid extra.");
                finish();
                return false;
            }
        }

        showHeader = leWebParameter.showHeader;
        showDownLoad = leWebParameter.showDownLoad;
        showSearch = leWebParameter.showSearch;

        Bundle bundle = intent.getExtras();
        String realType = "";
        if(bundle != null ) {
            realType = bundle.getString("realType");
        }
        // The "photo" realType makes the cookie update request the extra token with a fixed realm.
        if(!StringUtils.isEmptyOrNull(realType) && realType.equalsIgnoreCase("photo")){
            leWebParameter.isGetLpsust = true;
            leWebParameter.realmId = "photo.cloud.lps.lenovo.com";
        }

        if("0".equals(showHeader)){
        	hideAction();
        }

        LogUtil.i(TAG,"leWebParameter:"+leWebParameter.toString());

        // 网页内部跳转或外部跳入
        if (IntentUtil.isInternalUri(uri_string)) {
            uriString = leWebParameter.targetUrl;
        } else {
            // 外部跳入打开指定页面的链接
            uriString = uri_string;
            leWebParameter.targetUrl = uri_string;
        }

        LogUtil.i(TAG, "target url:" + uriString);

        // Only the app's own servers and bundled pages are opened here, as they get the script
        // bridge and the cookies.
        if (TextUtils.isEmpty(uriString) || IntentUtil.isInternalUri(uriString) || !isAppPage(uriString)) {
            LogUtil.d(TAG, "invalid targetUrl:" + uriString);
            finish();
            return false;
        }

        isInterceptWebDownload = intent.getBooleanExtra(
                "isInterceptWebDownload",
                false);
        // Any parse error is swallowed so that a bad title parameter never stops the page from
        // loading; the title comes from the target URL's "title" query value.
        try {
            boolean updateTitle = !TextUtils.isEmpty(intent.getStringExtra("updateTitle"));
            if(updateTitle){
                Uri uri = Uri.parse(uriString);
                String title = uri.getQueryParameter("title");
                if(!TextUtils.isEmpty(title)){setTitle(title);}
            }
        }catch (Exception e){

        }

        // From here on the bridge reports the target URL as the referer.
        setRefer(uriString);

        return true;
    }

    /**
     * May be called from a non-UI thread, so the title is set on the UI thread; a title equal to
     * "home.html", the bundled tryout page, is ignored.
     */
    @Override
    public void onTitleChanged(CharSequence title) {
        final CharSequence c = title;
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!String.valueOf(c).equalsIgnoreCase("home.html")){
                    setTitle(c);
                }
            }
        });
    }

    // 构造webView
    protected void initWebView(String jsInterfaceName) {
        // Order matters: the WebView is configured before the clients are set, the bridge is added
        // before any load, and loading starts only from the cookie callback at the end.
        mLeWebViewHelper = new LeWebViewHelper(this);
        mLeWebViewHelper.configWebView(webView, isInterceptWebDownload);
        mLeWebViewHelper.setCache(webView);

        mWebViewClient = new LeWebViewClient(this, mHeaders, mPageLoading, mErrorRefresh, uriString);

        ((LeWebViewClient) mWebViewClient).setOnPageStarted(new ICallback() {

            @Override
            public void run(Object... args) {
                String url = (String) args[0];
                // The loading overlay is shown for every page except the bundled www pages.
                if (!url.startsWith("file:///android_asset/www/") && mPageLoading != null) {
                    mPageLoading.post(new Runnable() {

                        @Override
                        public void run() {
                            mPageLoading.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Navigating away from the target clears the realm for good and recomputes cookies
                // for the new URL with no follow-up action; a later refresh of the target uses the
                // cleared realm as well.
                if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, uriString)) {
                	// 跳转到新链接时清空RealmID
                	leWebParameter.realmId = "";
                	mLeWebViewHelper.updateCookie(url, leWebParameter, null);
                }
            }
        });
        webView.setWebViewClient(mWebViewClient);

        mWebChromeClient = new LeWebChromeClient(ContextUtil.getContext(),webView, this, mPageLoading);
        webView.setWebChromeClient(mWebChromeClient);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Repaints the WebView after each layout pass, with a null check because onDestroy clears
        // the field after its delay.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(webView!=null){
                    webView.postInvalidate();
                }
            }
        });

        mLeWebViewHelper.addOnGlobalLayoutListener(this,parentView);

        // js端互调
        mWebInterface = new WebJsInterface(this, webView, mWebChromeClient, uriString);
        // The page script reaches the bridge under this name, "lesync" when called from onCreate.
        webView.addJavascriptInterface(mWebInterface, jsInterfaceName);
        mJSInterfaceName = jsInterfaceName;

        ((LeWebViewClient) mWebViewClient).setOnPageFinished(new ICallback() {
            @Override
            public void run(Object... args) {
                String url = (String) args[0];
                // Keeps the bridge's notion of the current URL in step with navigation away from
                // the target.
                if(!TextUtils.isEmpty(url) && !TextUtils.equals(url, uriString)){
                    mWebInterface.setUrl(url);

                }
            }
        });

        // 设置COOKIE
        mLeWebViewHelper.updateCookie(uriString, leWebParameter, new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) {
                        if(uriString.equalsIgnoreCase(Config.getTryoutLoginAddr())){
                            tryout = true;
                            quit = 1;
                            webView.loadUrl("file:///android_asset/www/home.html");
                        }else if(uriString.equalsIgnoreCase(Config.unLoginContactAddr())){
                            webView.loadUrl("file:///android_asset/www/contact.html");
                        }else if(uriString.equalsIgnoreCase(Config.unLoginPhotoAddr())){
                            webView.loadUrl("file:///android_asset/www/photo.html");
                        }else{
                            webView.loadUrl(uriString, mHeaders);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        // When opened from the guide, both system bars are painted white; dark icons are used in
        // day mode and light icons in night mode, so they stay readable.
        if (isFromGuideView()) {// 系统栏设置为白色，夜间模式下使用浅色图标
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                setSystemUIColor(getWindow(), getResources().getColor(R.color.white), false);
            } else {
                setSystemUIColor(getWindow(), getResources().getColor(R.color.white), true);
            }
        }
    }

    /**
     * Clears the translucent flags and lets the window draw the bar backgrounds, so the colors set
     * below actually show.
     */
    private static void setSystemUIColor(Window window, int color,boolean darkIcon) {
        //取消透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //取消透明导航栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // 由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android6.0后，需执行另外的方法
            setDarkStatusIcon3_0(window,darkIcon);
        }
    }


    /**
     * Dark status bar icon
     *
     * @param window
     * @param dark
     */
    private static void setDarkStatusIcon3_0(Window window, boolean dark) {
        // Changes only the light-status-bar bit and keeps the other visibility bits: with that bit
        // set and dark false, newVis is vis with just that bit removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if (null != decorView) {
                int vis = decorView.getSystemUiVisibility();
                int newVis = vis;
                if (dark)
                    newVis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                else
                    newVis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(newVis);
            }
        }
    }

    public String getUriString() {
        return uriString;
    }

    public boolean isInterceptWebDownload() {
        return isInterceptWebDownload;
    }

    public FrameLayout getWebParent() {
        return webParent;
    }

    public View getPageLoading() {
        return mPageLoading;
    }

    public WebView getWebView() {
        return webView;
    }

    public JsInterface getWebInterface() {
        return mWebInterface;
    }

    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public WebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

    // error-tab click callback
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.network_set) {
            NetworksUtil.opentNetworkSettingActivity(this);
        } else if (id == R.id.network_refresh) {
            onClickRefresh();
        }
    }

    private void onClickRefresh() {
        // The button is disabled and the error panel hidden before the cookie update, and the page
        // reloads only in its callback.
        mRefreshButton.setEnabled(false);
        mErrorRefresh.setVisibility(View.GONE);
        mLeWebViewHelper.updateCookie(uriString, leWebParameter, new Runnable() {

            @Override
            public void run() {
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    protected void onClickBack() {
        // Goes through the same script-driven back handling as the hardware key; the null event is
        // passed on unused for the back key.
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    private void refreshVipStatus() {
        // Queries the membership level off the main thread and stores it under
        // "preference_name_vip_level" for other screens to read.
        new LeRunnable(() -> {
            int detail = UserSpaceUtil.queryUserVipLevel();
            SettingTools.saveInt("preference_name_vip_level", detail);
        }).start(2);
    }

    /**
     * Success means a JSON body whose "resultCode" is 0. Since optInt gives 0 for a missing key,
     * "{}" also counts as success, while "{\"resultCode\":5}", an empty string or malformed JSON
     * all end as failure.
     */
    public void quitBackup(String resultInfo) {
        boolean success = false;
        try {
            if (!TextUtils.isEmpty(resultInfo)) {
                JSONObject jsonObject = new JSONObject(resultInfo);
                int resultCode = jsonObject.optInt("resultCode");
                String errorInfo = jsonObject.optString("resultInfo");
                LogUtil.d(TAG, "code " + resultCode + "  info " + errorInfo);
                if (resultCode == 0) {
                    success = true;
                    refreshVipStatus();
                }
            } else {
                LogUtil.e(TAG, "quitBackup null");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "quitBackup " + e);
        }

        if (getIntent() != null && getIntent().getBooleanExtra(KEY_NOTIFY, false)) {
            int messageId = success ? R.string.tips_buy_vip_success : R.string.tips_buy_vip_failed;
            // Posted to the UI thread because this method is reached from the script bridge, whose
            // calls run on a background thread.
            runOnUiThread(() -> Toast.makeText(WebViewActivity.this, messageId, Toast.LENGTH_SHORT).show()
            );
        }
        // The caller gets RESULT_OK or RESULT_CANCELED, and the activity finishes in both cases.
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    protected String getCurPageName() {
        return TAG;
    }

    /**
     * Hiding goes through hideAction, while showing only makes titleView visible again.
     */
    public void hideHeader(final boolean hide) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LogUtil.e("hideHeader", "hide" + hide);
                if (hide) {
                    hideAction();
                } else {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hiding also recolors the status bar with the page's color, except when opened from the
     * guide, where the bars stay white. Showing restores a white status bar without the title
     * line.
     */
    public void hideHeader(final boolean hide,final String color) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (hide) {
                    titleView.setVisibility(View.GONE);
                    if(!isFromGuideView()){
                        setSatusBarColor(color);
                    }
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    setStatusBarWhite();
                    titleView.showTitleLine(false);
                }
            }
        });
    }

    /**
     * Posted to the UI thread for bridge callers; it is skipped once the activity is finishing,
     * and it uses plain history back rather than asking the script.
     */
    public void backPress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onBackPressed();
                }
            }
        });

    }

	/**
	 * An inner class, so bridge calls from the page reach this activity's state and methods.
	 */
	public class WebJsInterface extends JsInterface{

        public WebJsInterface(Context context, WebView webView,
                              WebChromeClient webChromeClient, String uriString) {
			super(context, webView, webChromeClient, uriString);
		}

	    @JavascriptInterface
	    public void quitBackup() {
	        // The no-argument form passes an empty string, which quitBackup treats as a failure.
	        quitBackup("");
	    }

	    @JavascriptInterface
	    public void quitBackup(String resultInfo) {
	        LogUtil.d(TAG, " spaceBuy quitBackup----------->" + resultInfo);
	        WebViewActivity.this.quitBackup(resultInfo);
	    }
	    
	    @Override
	    public String getCurReferer() {
	    	// Gives the page whatever referer the activity currently holds, the target URL once
	    	// iniUriString has passed.
	    	return WebViewActivity.this.getReferer();
	    }

	    @Override
	    public String getCurPageName() {
	    	return WebViewActivity.this.getCurPageName();
	    }

    }

    @Override
    protected void showTitleLine() {

    }

    /**
     * Lets other parts of the app close this screen with the "V54_FINISH_ACTIVITY" broadcast.
     */
    class FinishBroadCast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("V54_FINISH_ACTIVITY")){
                LogHelper.d(TAG,"V54_FINISH_ACTIVITY onreciver");
                // The activity finishes one second after the broadcast, not at once.
                TheApp.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebViewActivity.this.finish();
                    }
                }, 1000);
            }
        }
    }
}
