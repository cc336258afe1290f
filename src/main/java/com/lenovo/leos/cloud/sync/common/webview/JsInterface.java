/*
 * Bridges a WebView page to native app features. Page script calls the public methods marked
 * @JavascriptInterface. Most of them return device, account or display values directly. Others
 * take a callback name and answer later through doCallback, which posts a javascript: URL onto the
 * main thread. Cookie methods work on the domain parsed from mUriString, which setUrl keeps
 * current. Back handling is a two-step exchange: the page registers a function name,
 * processBackEvent runs it, and the page reports its result through processResultOfBackPress to
 * the listener stored by the latest processBackEvent call. Subclasses supply the current page name
 * and referer.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.activity.V5TransCoverActivity;
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.sdcard.activity.SDCardMainActivity;
import com.lenovo.leos.cloud.sync.wxapi.WeiXinUser;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.DeviceInfo;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one context, WebView and chrome client for its whole life. Bridge calls arrive on a non-UI
 * thread, so most methods that touch the WebView or show UI post their work to a main-thread
 * handler.
 */
public abstract class JsInterface implements IJsInterface {

    private static final String TAG = "AppStoreJsInterface";
    /**
     * Cached screen density for getDpi. A value of 0 means it has not been read yet, so a failed
     * read is retried on the next call.
     */
    private int mDpi = 0;
    private static final int API_LEVEL = 1;
    private Context mContext;
    private WebView mWebView;
    private WebChromeClient mWebChromeClient;

    /**
     * use for cookie operations
     */
    private String mUriString;

    /**
     * Name of the page-side function that processBackEvent runs. While it is null, every back
     * press resolves to 0 without involving the page.
     */
    private String mBackEventJsCallBack = null;

    /**
     * Replaced by each processBackEvent call and read when the page answers through
     * processResultOfBackPress, so only the most recent listener receives a result.
     */
    private OnBackEventProcessListener mBackEventProcessListener = null;

    /**
     * Name of the page-side function that onEvent calls. While it is null, events are dropped.
     */
    private String mOnEventJsCallBack = null;

    /**
     * uri is the starting page address. The cookie methods parse their domain from it until setUrl
     * replaces it.
     */
    public JsInterface(Context context, WebView webView, WebChromeClient webChromeClient, String uri) {
        mContext = context;
        mWebView = webView;
        mWebChromeClient = webChromeClient;
        mUriString = uri;
    }

    /**
     * 更新当前Url，供cookie操作使用
     */
    public void setUrl(String url) {
        mUriString = url;
    }

    /**
     * 执行一段JavaScript代码
     */
    protected void execJavaScript(final String javaScriptPiece) {
        // WebView.loadUrl has to run on the main thread, and bridge calls do not, so the script is
        // posted there. A trailing semicolon is appended and failures are only logged.
        TheApp.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    mWebView.loadUrl("javascript:" + javaScriptPiece + ";");
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }
        });
    }

    /**
     * 执行回调函数
     */
    protected void doCallback(final String callbackName, final String param) {
        // An empty or null callback name means the page wants no answer, so nothing is posted.
        if(!TextUtils.isEmpty(callbackName)){
            TheApp.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The single argument is quoted by toJsString; e.g. callback cb with param
                        // abc loads javascript:cb("abc");
                        mWebView.loadUrl("javascript:" + callbackName + "(" + toJsString(param) + ");");
                        LogUtil.d(TAG, " spaceBuy doCallback----------->callback : " + callbackName);
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            });
        }
    }
    /**
     * Two-argument form, used to hand back user-info JSON together with an avatar string, each
     * quoted the same way as in the single-argument form.
     */
    protected void doCallback(final String callbackName, final String param,final String userIcon) {
        if(!TextUtils.isEmpty(callbackName)){
            TheApp.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        mWebView.loadUrl("javascript:" + callbackName + "(" + toJsString(param) + "," + toJsString(userIcon) + ");");
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            });
        }
    }

    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Only logs the package name it is given.
     */
    @JavascriptInterface
    public void run(final String packageName) {
        LogUtil.i(TAG, "run() packageName=" + packageName);

    }

    @JavascriptInterface
    @Override
    public void showLogin() {


        // Uses the hosting activity when the context is one, otherwise the app's current
        // foreground activity, since the permission request and toasts need an Activity.
        final Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        HandlerHelper.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                // GET_ACCOUNTS is requested first. The login check runs only after it is granted,
                // and a denial ends the flow with no feedback.
                PermissionM.checkGranted_OrRequest(activity, new PermissionM.PermissionCallBack() {

                    @Override
                    public void onGranted() {
                        // Both outcomes end in a toast, and an unreachable server is reported the
                        // same way as a failed login.
                        new LoginAuthenticator(activity).hasLogin("sync.service.example", new LoginAuthenticator.Callback() {

                            @Override
                            public void onSuccess(String userEmail, String userToken) {
                                ToastUtil.showMessage(activity, R.string.login_success);
                            }

                            @Override
                            public void onFail(int errorCode, String errorMessage) {
                                ToastUtil.showMessage(activity, R.string.login_fail);
                            }

                            @Override
                            public void onServerUnReachable() {
                                ToastUtil.showMessage(activity, R.string.login_fail);
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                    }
                }, new String[]{Manifest.permission.GET_ACCOUNTS});
            }
        });
    }

    @JavascriptInterface
    @Override
    public boolean isUserLogin() {
        return LsfWrapper.isUserLogin();
    }

    /**
     * 获取当前网络类型
     */
    @JavascriptInterface
    public String getNetworkType() {
        return NetworksUtil.getNetworkType(mContext);
    }

    /**
     * 渠道号
     */
    @JavascriptInterface
    @Override
    public String getChannelId() {
        return PsDeviceInfo.getChannelId();
    }

    @JavascriptInterface
    @Override
    public void traceResume(String pageName, String referer){
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("referer", referer);//获取referer
        LcpConfigHub.init().getTrackService().trackPageResume(pageName);//appStoreTrack
    }

    @JavascriptInterface
    @Override
    public void tracePause(String pageName){
        LcpConfigHub.init().getTrackService().trackPagePause(pageName);//appStoreTrack
    }

    @JavascriptInterface
    @Override
    public void traceUserAction(String pageName, String action, String data){
        LcpConfigHub.init().getTrackService().trackUserAction(pageName, action);//appStoreTrack
    }

    @JavascriptInterface
    @Override
    public void traceEvent(String category, String event, String extendStr) {
        // An extend string that is not valid JSON is logged and replaced by an empty object, so
        // the event is still tracked.
        JSONObject extend;
        try {
            extend = new JSONObject(extendStr);
        } catch (JSONException e) {
            extend = new JSONObject();
            LogUtil.w(e);
        }
        V5TraceEx.INSTANCE.trackEvent(category, event, extend);
    }

    @JavascriptInterface
    @Override
    public int getDpi() {
        try {
            // Reads the density from the WindowManager once and caches it; later calls return the
            // cached value without touching the display.
            if (this.mDpi != 0) {
                return this.mDpi;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                this.mDpi = dm.densityDpi;
            }
            return this.mDpi;
        } catch (Exception e) {
            LogUtil.w(e);
            return this.mDpi;
        }
    }

    /**
     * 获取当前屏幕方向
     * @return {@link Configuration#ORIENTATION_LANDSCAPE} OR
     *         {@link Configuration#ORIENTATION_PORTRAIT}
     */
    @JavascriptInterface
    @Override
    public int getOrientation() {

        int ori = mContext.getResources().getConfiguration().orientation; // 获取屏幕方向

        // Any orientation other than landscape, including undefined, is reported as portrait.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * 获取系统默认字体参数
     * 
     * @return [ size,style,scale ]
     */
    @JavascriptInterface
    @Override
    public String getDefaultFont() {
        // The TextView is never shown; it is created only to read the default text size, in
        // pixels, for this context.
        TextView textView = new TextView(mContext); // 实例化一个TextView以获取默认字号
        Typeface tf = Typeface.DEFAULT;
        JSONObject jsobj = new JSONObject();
        // Key names are picked by position. The result carries size, style and scale, and a
        // JSONException keeps whatever keys were already put.
        String[] fontObject = new String[] { "size", "style", "familyName", "scale" };
        try {
            jsobj.put(fontObject[0], textView.getTextSize());
            jsobj.put(fontObject[1], tf.getStyle());
            jsobj.put(fontObject[3], mContext.getResources().getConfiguration().fontScale);
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return jsobj.toString();
    }

    /**
     * 获sim卡的IMSI号
     * 
     * @return sim卡的IMSI号
     */
    @JavascriptInterface
    @Override
    public String getIMSI() {
        return PsDeviceInfo.getSubscriberId(mContext);
    }

    /**
     * 根据类名启动Activity
     * 
     * @param activityName
     *            Activity对应的类名
     * @param extraDataPacket
     *            Activity额外携带的数据，JSON格式
     * @return 成功返回1，启动失败返回0
     */
    @JavascriptInterface
    @Override
    public int startActivity(String activityName, String extraDataPacket) {

        // Stays 0 unless an intent was built and startActivity returned without throwing. Lookup
        // and launch errors are logged, not rethrown.
        int result = 0;
        try {
            Intent intent = IntentUtil.getIntentByName(activityName, extraDataPacket);

            if (null != intent) {
                mContext.startActivity(intent);
                result = 1;
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return result;
    }

    /**
     * 通过传入数据 启动Activity
     */
    @JavascriptInterface
    @Override
    public int startActivityByUri(String activityName, String extraDataPacket) {

        int result = 0;

        try {
            // Same result contract as startActivity, but the intent is built by
            // IntentUtil.getIntent from the same two arguments.
            Intent intent = IntentUtil.getIntent(activityName, extraDataPacket);
            if (null != intent) {
                mContext.startActivity(intent);
                result = 1;
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return result;

    }
    @JavascriptInterface
    public int startActivityByUri(String intentUri) {

        int result = 0;

        try {
            Intent intent;
            // URI_INTENT_SCHEME parses strings of the intent: form, including any component,
            // selector and flags written into them. An unparsable string throws and yields 0.
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            if (null != intent) {
                // Adding BROWSABLE limits matches to activities that declare that category.
                // Clearing component and selector makes resolution go by action, data and
                // categories instead of a named target.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Masks off the four URI-permission grant flags, so the launched activity receives
                // no read, write, persistable or prefix grant from this app.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                mContext.startActivity(intent);
                result = 1;
            }else {
                result = 0;
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return result;
    }

    /**
     * 调用的包名称
     */
    @JavascriptInterface
    @Override
    public String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * 调用包的版本号
     */
    @JavascriptInterface
    @Override
    public int getVersionCode() {
        return ApkEx.getVersionCode();
    }

    /**
     * 调用包的版本
     */
    @JavascriptInterface
    @Override
    public String getVersion() {
        return ApkEx.getVersion();
    }

    /**
     * 手机型号
     */
    @JavascriptInterface
    @Override
    public String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    @JavascriptInterface
    @Override
    public String getApp5IMEI() {
        // Returns the same value as getDeviceId.
        return PsDeviceInfo.getDeviceId(mContext);
    }

    /**
     * Screen Width
     */
    @JavascriptInterface
    @Override
    public int getScreenWidth() {
        // Reads the default display's current metrics on each call, so the pixel width follows
        // rotation.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.widthPixels;

    }

    /**
     * Screen Height
     */
    @JavascriptInterface
    @Override
    public int getScreenHeight() {
        // Pixel height of the default display, read the same way as getScreenWidth.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    @JavascriptInterface
    @Override
    public void showToast(final String toast) {
        // Toasts must be created on a looper thread, so the call is posted to the main handler
        // instead of running on the bridge thread.
        TheApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    @Override
    public String getUserName() {
        return LsfWrapper.getUserName(mContext);
    }

    @JavascriptInterface
    @Override
    public void getUserId(final String mCallback) {
        // The id is read on a new thread and delivered through doCallback, so the page receives it
        // asynchronously through the named function.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = LsfWrapper.getUserId();
                doCallback(mCallback, userId);
            }
        }).start();
    }

    @JavascriptInterface
    @Override
    //获取用户信息和头像图片
    public void getUserInfo(final String mCallback){

        // When the stored weixin-authentication flag is set, the info comes from ThirdLoginHelper
        // and the second argument is the head image URL. Otherwise account info is fetched
        // asynchronously and the avatar is sent as a data URI.
        if(SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)){
            WeiXinUser userInfo = ThirdLoginHelper.getWeiXinUserInfo();
            doCallback(mCallback,buildWeiXinUserInfo(userInfo),userInfo.getHeadimgurl());
        }else {
        LenovoIDApi.getUkiInfo(mContext, new OnUkiInfoListener() {
            @Override
            public void onResult(UkiInfo ukiInfo) {
                String ukiImage = "";
                // A missing avatar leaves the second argument empty. A present one is
                // PNG-compressed, where the quality value has no effect, then Base64-encoded with
                // DEFAULT flags into a data:image/png;base64, URI.
                if(ukiInfo != null && ukiInfo.getAvatar() !=null){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ukiInfo.getAvatar().compress(Bitmap.CompressFormat.PNG, 100, baos);
                    String type = "png";
                    ukiImage = "data:image/" + type + ";base64," + Base64.encodeToString(baos.toByteArray(),0);
                }else {
                    ukiImage = "";
                }

                String ukiName ;
                // A null info or an empty alias falls back to a localized placeholder nickname.
                if(ukiInfo != null&&ukiInfo.getAlias()!=null&&!TextUtils.isEmpty(ukiInfo.getAlias())){
                    LogHelper.e(TAG,"ukiInfo.getAlias(): "+ukiInfo.getAlias());
                    ukiName = ukiInfo.getAlias();
                }else{
                    LogHelper.e(TAG,"ukiInfo is null");
                    ukiName = mContext.getResources().getString(R.string.v54_no_user_nick_name);
                }
                doCallback(mCallback,buildUserInfo(ukiName),ukiImage);
            }
        },"sync.service.example");
        }
    }
    /**
     * Builds a JSON object with userName, userId and userNickName; on a JSONException the empty
     * string is returned.
     */
    private String buildUserInfo(String nickName){
        String userInfo = "";
        try{
            JSONObject json= new JSONObject();
            json.put("userName",getUserName());
            json.put("userId", LsfWrapper.getUserId());
            json.put("userNickName", nickName);
            userInfo = json.toString();
        }catch (JSONException e){
            LogUtil.w(e);
        }
        LogUtil.d(TAG,"buildUserInfo:"+userInfo);
        return userInfo;
    }

    /**
     * Same shape as buildUserInfo plus a source of weixin. userName here comes from a string
     * resource rather than from the account.
     */
    private String buildWeiXinUserInfo(WeiXinUser user){
        String userInfo = "";
        try{
            JSONObject json= new JSONObject();
            json.put("userName",mContext.getResources().getString(R.string.v54_weixin_user_account_name));
            json.put("userId", LsfWrapper.getUserId());
            json.put("source","weixin");
            json.put("userNickName", user.getNickname());
            userInfo = json.toString();
        }catch (JSONException e){
            LogUtil.w(e);
        }
        LogUtil.d(TAG,"buildWeiXinUserInfo:"+userInfo);
        return userInfo;
    }

    @JavascriptInterface
    @Override
    public void getLpsust(final String serviceLpsust, final boolean isServerSt, final String mCallback) {
        // Answers at once with an empty string when no user is logged in or no service id was
        // given, so the page callback runs in every case.
        if (!isUserLogin() || TextUtils.isEmpty(serviceLpsust)) {
            doCallback(mCallback, "");
            return;
        }
        // The token fetch runs on the business handler, off the bridge thread, and the result goes
        // back through doCallback on the main thread.
        HandlerHelper.getBusinessHandler().post(new Runnable() {
            @Override
            public void run() {
                doCallback(mCallback, LsfWrapper.getST(mContext, serviceLpsust, isServerSt));
            }
        });
    }

    /**
     * 获取手机mac地址
     */
    @JavascriptInterface
    @Override
    public String getMac() {
        return PsDeviceInfo.getMacAddr(mContext);
    }

    @JavascriptInterface
    @Override
    public String getNetworkOperator() {
        return PsDeviceInfo.getNetworkOperator(mContext);
    }

    @JavascriptInterface
    @Override
    public String getSimOperator() {
        return PsDeviceInfo.getSimOperator(mContext);
    }

    @JavascriptInterface
    @Override
    public String getLine1Number() {
        return PsDeviceInfo.getLine1Number(mContext);
    }

    @JavascriptInterface
    @Override
    public String getDeviceId() {
        return PsDeviceInfo.getDeviceId(mContext);
    }

    @JavascriptInterface
    @Override
    public void updateCookie() {
        // The cookie update is skipped when no domain can be parsed from the current URL.
        String domainString = LeWebViewHelper.parseDomainName(mUriString);
        if (TextUtils.isEmpty(domainString))
            return;
        LeWebViewHelper.updateCookie(mContext, mUriString);
    }

    @JavascriptInterface
    @Override
    public String getDeviceInfo() {
        String deviceInfo = "";
        // Returns an empty string when the analytics tracker has no device info.
        DeviceInfo info = AnalyticsTracker.getInstance().getDeviceInfo(mContext);
        if (null != info) {
            try {
                // Starts from the tracker's JSON and adds this app's fields. If that JSON cannot
                // be parsed, a fresh object with only the app's fields is used, and a second
                // failure yields an empty string.
                JSONObject mInfo = new JSONObject(info.toJsonString());
                buildDeviceInfo(mInfo);
                deviceInfo = mInfo.toString();
            } catch (JSONException e) {
                try {
                    JSONObject mInfo = new JSONObject();
                    buildDeviceInfo(mInfo);
                    deviceInfo = mInfo.toString();
                } catch (JSONException e1) {
                    deviceInfo = "";
                }
            }
        }
        LogUtil.d(TAG, "getDeviceInfo:" + deviceInfo);
        return deviceInfo;
    }

    /**
     * Adds package name, version code and name, channel id, the dual-SIM flag and the active
     * network type. Put errors propagate to getDeviceInfo, which chooses the fallback.
     */
    private void buildDeviceInfo(JSONObject mInfo) throws JSONException {
        mInfo.put("packageName", getPackageName());
        mInfo.put("versionCode", getVersionCode());
        mInfo.put("versionName", getVersion());
        mInfo.put("channelId", getChannelId());
        boolean isDualSimCard = PsDeviceInfo.checkDualSimCard(mContext);
        mInfo.put("isDualSimCard", isDualSimCard);
        String activeNetType = PsDeviceInfo.getActiveNetType(mContext);
        mInfo.put("activeNetType", activeNetType);
    }


    @JavascriptInterface
    @Override
    public int getSimStatus() {
        // Maps the SIM-ready check to 1 or 0 for page script.
        return PsDeviceInfo.getSimStateReady(mContext) ? 1 : 0;
    }

    @JavascriptInterface
    @Override
    public void registerBackEventCallBack(String jsCallBack) {
        // Stores the function name later evaluated by processBackEvent; passing null restores the
        // default back result of 0.
        mBackEventJsCallBack = jsCallBack;
    }

    /**
     * Receives the value the page's back function returned. It arrives on the bridge thread and is
     * dropped when no listener was set by processBackEvent.
     */
    @JavascriptInterface
    public void processResultOfBackPress(int processResult) {
        if (mBackEventProcessListener != null) {
            mBackEventProcessListener.onBackEventProcessed(processResult);
        }
    }

    /**
     * Supplied by subclasses for the page that hosts this bridge.
     */
    @JavascriptInterface
    @Override
    public abstract String getCurPageName();

    @JavascriptInterface
    @Override
    public abstract String getCurReferer();

    /**
     * 取当前域名的cookie值
     */
    @JavascriptInterface
    @Override
    public String getCookie(String key) {
        String cookie = null;
        try {
            // The domain comes from the URL held in mUriString; no domain or any exception gives
            // null.
            String domain = LeWebViewHelper.parseDomainName(mUriString);
            if (TextUtils.isEmpty(domain)) {
                return null;
            }
            cookie = LeWebViewHelper.getCookie(domain);
        } catch (Exception e) {
        }
        return cookie;
    }

    /**
     * 设置当前域名的cookie值
     */
    @JavascriptInterface
    @Override
    public void setCookie(String key, String value) {
        try {
            // Does nothing when no domain can be parsed from the current URL, and exceptions are
            // swallowed.
            String domain = LeWebViewHelper.parseDomainName(mUriString);
            if (TextUtils.isEmpty(domain)) {
                return;
            }
            LeWebViewHelper.setCookie(domain, value);
        } catch (Exception e) {
        }
    }

    /**
     * 根据当前域名和key值设置cookie的值
     */
    @JavascriptInterface
    @Override
    public void setCookie(String domain, String key, String value) {
        try {
            // Same rule as the two-argument setCookie: the domain is parsed from mUriString and a
            // failure returns silently.
            String domainAddress = LeWebViewHelper.parseDomainName(mUriString);
            if (TextUtils.isEmpty(domainAddress)) {
                return;
            }
            LeWebViewHelper.setCookie(domainAddress, key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Implemented by the host to learn how the page handled a back press; 0 is reported when the
     * page has no handler or its handler throws.
     */
    public interface OnBackEventProcessListener {
        public void onBackEventProcessed(int processResult);
    }

    /**
     * javaScriptPiece must be the name under which this object is exposed to page script, since
     * the generated script calls processResultOfBackPress on it. E.g. callback onBack and name
     * bridge run ret=onBack() only if onBack evaluates to a function, then
     * bridge.processResultOfBackPress(ret). Any error leaves ret at 0.
     */
    public void processBackEvent(String javaScriptPiece, OnBackEventProcessListener listener) {
        mBackEventProcessListener = listener;
        if (null != mBackEventJsCallBack) {
            String callback = "javascript:".concat("var ret = 0; try{if(typeof(eval(%s))==\"function\"){ret=%s();}}catch(e){}; %s.processResultOfBackPress(ret)");
            callback = String.format(callback, mBackEventJsCallBack, mBackEventJsCallBack, javaScriptPiece);
            mWebView.loadUrl(callback);
        } else {
            // Without a registered page function the listener still gets an answer of 0, posted to
            // the main thread rather than delivered inline.
            if (mBackEventProcessListener != null) {
                TheApp.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mBackEventProcessListener.onBackEventProcessed(0);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    @Override
    public String getIpAddress(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return "";
        }
        
        // The do-while(false) block is a breakable scope: parsing stops at the first missing part
        // and keeps the original string.
        String realUrlStr = urlStr;
        do {
            try {
                Uri uri = Uri.parse(realUrlStr);
                String scheme = uri.getScheme();
                if (TextUtils.isEmpty(scheme) || "null".equals(scheme)) {
                    break;
                }
                String host = uri.getHost();
                if(TextUtils.isEmpty(host) || "null".equals(host)){
                    break;
                }
                realUrlStr = host;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);
        
        String result = "";
        try {
            // InetAddress.getByName may do a blocking DNS lookup on the calling bridge thread. An
            // unknown host or any other failure returns an empty string.
            InetAddress inetAddress = InetAddress.getByName(realUrlStr);
            result = inetAddress.getHostAddress();
        } catch (Exception e) {}
        return result;
    }

    @JavascriptInterface
    @Override
    public void registerOnEventCallBack(String jsCallBack) {
        mOnEventJsCallBack = jsCallBack;
    }

    public void onEvent(String eventData) {
        if (mOnEventJsCallBack != null) {
            // E.g. callback onNative with data x builds onNative('x'); and execJavaScript posts it
            // to the main thread with the javascript: prefix.
            String script = mOnEventJsCallBack + "('" + eventData + "');";
            execJavaScript(script);
        }
    }

    @JavascriptInterface
    @Override
    public int getApiLevel() {
        return API_LEVEL;
    }

    /**
     * 发送反馈信息
     * 
     * @param content
     *            用户输入的反馈内容
     * @param contact
     *            用户留下的反馈联系方式
     */
    @JavascriptInterface
    @Override
    public void sendFeedBack(String content, String contact) {
        // Passes the user's text and contact to the tracking service as given.
        LcpConfigHub.init().getTrackService().trackUserAdvice(content, contact);
    }
    
    /**
     * 关闭当前Activity
     */
    @JavascriptInterface
    @Override
    public void finish() {
        // Only an Activity context can be finished; other contexts make this a no-op.
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }
    
    @JavascriptInterface
    public void traceLog(String log){
        LogUtil.i(TAG, log);
    }
    
    /**
     * 设置当前Activtiy的屏幕方向
     * @param requestedOrientation 取ActivityInfo里的值
     */
    @JavascriptInterface
    public void setScreenOrientation(int requestedOrientation) {
        // Ignored when the context is not an Activity. The value is handed to
        // setRequestedOrientation as given.
        if (mContext instanceof Activity) {
            LogUtil.i(TAG, "setScreenOrientation(fullScreen:" + requestedOrientation);
            ((Activity) mContext).setRequestedOrientation(requestedOrientation);
        }
    }
    
    /**
     * 回退到WebView的上一页
     */
    @JavascriptInterface
    public void goBack() {
        TheApp.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Stops the current load first; when there is no history to return to, nothing
                    // else happens.
                    mWebView.stopLoading();
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        // After stepping back, the chrome client is told of a null title so its
                        // title handling runs for the page now shown.
                        mWebChromeClient.onReceivedTitle(mWebView, null);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }
    
    @JavascriptInterface
    @Override
    public void startPay(String serialNumber, String payName, String description, String price,
            String currencyCode, int payType, String userTag) {
        realStartPay(serialNumber, payName, description, price, currencyCode, payType, null,
                null, null, userTag, false);
    }

    @JavascriptInterface
    @Override
    public void startPay(String serialNumber, String payName, String description, String price,
            String currencyCode, int payType, String payNotifyUrl, String extAStr, String extBStr,
            String userTag) {
        realStartPay(serialNumber, payName, description, price, currencyCode, payType,
                payNotifyUrl, extAStr, extBStr, userTag, true);
    }

    private void realStartPay(String serialNumber, String payName, String description, String price,
            String currencyCode, int payType, String payNotifyUrl, String extAStr, String extBStr,
            String userTag, boolean isLenovoUserPayOpen) {
        LogUtil.e(TAG, "realStartPay do not support");
    }


    @JavascriptInterface
    @Override
    public void showActivity(String sectionName){
        // Picks an activity by case-insensitive section name: sdcard, transfer or login. Any other
        // name is only logged.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        if(sectionName.equalsIgnoreCase("sdcard")){
            Intent intent = new Intent(activity, SDCardMainActivity.class);
            activity.startActivity(intent);
        }else if(sectionName.equalsIgnoreCase("transfer")){
            Intent intent = new Intent().setClass(activity, V5TransCoverActivity.class);
            activity.startActivity(intent);
        }else if(sectionName.equalsIgnoreCase("login")){
            Intent intent = new Intent(activity, LoginPopWindow.class);
            // The login window is opened with type 1 and the Weixin extra set to true.
            intent.putExtra("type",1);
            intent.putExtra("Weixin",true);
            activity.startActivity(intent);
        }else {
            LogHelper.e(TAG,"unKnown action："+sectionName);

        }
    }


    @JavascriptInterface
    @Override
    public void showLoginDialog(int type) {
        // Opens the login window with the type supplied by the page.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        Intent intent = new Intent(activity, LoginPopWindow.class);
        LogHelper.d("debugtag","type: "+ type);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    @Override
    public void getBanner(final String callBack ) {
       // The banner request is network I/O, so it runs on a new thread and the answer reaches the
       // page through the named callback.
       new Thread(new Runnable() {
           @Override
           public void run() {
               String bannerInfo = getBannerInfo();
               doCallback(callBack,bannerInfo);
           }
       }).start();
   }

    private String getBannerInfo(){
        String jsonString = "";
        HttpRequestMachine mRequestMachine = new HttpRequestMachine();
        try {

            // Synchronous GET on the caller's thread, which is the thread started by getBanner.
            String json = mRequestMachine.getForText(new BizURIRoller(new String[]{"https://api.example"},
                    "/omsapi/v1/uniconfig/client-h5?path=card", LcpConfigHub.init().getLenovoId(), "sync.service.example"));


            JSONObject result = new JSONObject(json);
            // Only a true result flag with a data array produces output, the array serialized as
            // text. Every other case, including network or parse errors, gives an empty string.
            boolean isSuccess = result.optBoolean("result");

            if(isSuccess){
                if(result.has("data")){
                   JSONArray  jsonArray = result.getJSONArray("data");
                    jsonString = jsonArray.toString();
                }
            }else {
                jsonString = "";
            }
        } catch (Exception e) {
            LogHelper.w("can't get app:channel", e);
            jsonString = "";
        }
        return jsonString;
    }

    @JavascriptInterface
    @Override
    public void hideHeader(boolean isShowHeader,String title){
        // The host activity must be a WebViewActivity, since it is cast directly.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        ((WebViewActivity) activity).hideHeader(isShowHeader,title);
    }

    @JavascriptInterface
    @Override
    public void startPhotosDownLoad(String photos){
        final List<ImageInfo> infoList = new ArrayList<ImageInfo>();

        try {
            // Expects an object with a photos array. A parse error stops the loop but keeps
            // entries already added, so a partial list may still be restored.
            JSONObject jsonObject = new JSONObject(photos);
            JSONArray photoArry = jsonObject.getJSONArray("photos");
            for (int index=0;index < photoArry.length();index ++){
                JSONObject oneImage = photoArry.getJSONObject(index);
                parseImageInfo(infoList,oneImage);
            }
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
            e.printStackTrace();
        }
        // On Wi-Fi the restore starts at once with network environment 1; otherwise the user must
        // first confirm a data-usage dialog.
        if(Networks.isWIFI(mContext)){
            doRestorePhotos(1, infoList);
        }else {

            DialogUtil.showTipDialog(mContext,
                    mContext.getString(R.string.v6_data_flow_consumption_tips_title),
                    mContext.getString(R.string.v6_data_flow_consumption_tips_content),
                    mContext.getString(R.string.exit_dialog_continue),
                    mContext.getString(R.string.exit_dialog_cancel),
                    true, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing turns off the Wi-Fi-only rule for photos and restores
                            // with environment 0. Cancelling only records a click event.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                DialogUtil.dismissDialog();
                                UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
                                doRestorePhotos(0,infoList);
                            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                DialogUtil.dismissDialog();
                                LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_RESTORE_MAINPAGE_CLICK", 1);
                            }
                        }
                    }, true, false);
        }
    }

    private void doRestorePhotos(int netWorkEnv,List<ImageInfo> photos) {
        // An empty or null list does nothing, so no toast or task appears when nothing was parsed.
        if (photos != null && photos.size() > 0) {
            ToastUtil.showMessage(mContext, mContext.getString(R.string.v61_has_add_task));
            TrackEvent trackEvent = new TrackEvent()
                    .setParamSourcePN("TimeAlbum");
            TaskParams params = new TaskParams.Default(ContextUtil.getContext(), trackEvent);
            params.setNetworkEnv(netWorkEnv);
            params.setTaskType(TaskHolder.TaskType.RESTORE);
            // Each restore call gets a fresh random batch id, so two calls with the same photos
            // form separate batches.
            String restoreBatchId = UUID.randomUUID().toString();
            // All photos go into one pre-task in single-restore mode, which the task center starts
            // with the given parameters.
            PhotoRestorePreTask task=new PhotoRestorePreTask(ContextUtil.getContext(),"","",null,null,photos,restoreBatchId,PhotoRestorePreTask.RESTORE_SINGLE);
            TaskCenterManagerDecorator.INSTANCE.startSync(params,task );
        }
    }

    /**
     * Missing keys take the opt defaults: 0 for id and size, an empty string for names and URL,
     * and false for supportRange. A null object is skipped.
     */
    private void parseImageInfo(List<ImageInfo> infoList, JSONObject oneImage) throws JSONException {
        if(oneImage != null){
            ImageInfo photoInfo = new ImageInfo();

            long photoId = oneImage.optLong("photoId");
            String photoName = oneImage.optString("photoName");
            String albumName = oneImage.optString("albumName");
            String downLoadUrl = oneImage.optString("downloadUrl");
            int size = oneImage.optInt("size");
            boolean supportRange = oneImage.optBoolean("supportRange");

            photoInfo._id =photoId;
            photoInfo.title = photoName;
            photoInfo.bucketDisplayName =albumName;
            photoInfo.downUrl =downLoadUrl;
            photoInfo.size = size;
            photoInfo.supportRange = supportRange;
            infoList.add(photoInfo);
        }
    }


    @JavascriptInterface
    @Override
    public void hideHeader(boolean isShowHeader){
        // Same WebViewActivity requirement as the two-argument hideHeader.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        ((WebViewActivity) activity).hideHeader(isShowHeader);
    }

    @JavascriptInterface
    @Override
    public void onBackPress(){
        // Delegates to the host WebViewActivity's backPress, with the same cast requirement as
        // hideHeader.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : TheApp.getCurActivity();
        ((WebViewActivity) activity).backPress();
    }



}
