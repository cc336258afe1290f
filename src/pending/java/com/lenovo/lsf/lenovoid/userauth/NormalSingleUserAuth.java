/*
 * Looks up the cached local account and obtains service tickets (stData) for it, either
 * synchronously or on a worker thread that reports through an OnAuthenListener. Most paths start
 * from getUserName, which treats the first cached account as the active one. When the asynchronous
 * path finds no account, showLoginRegisterDialog either starts a one-key login through Onekey and
 * MyHandler, hands over to SSOSingleUserAuth, or launches PsLoginActivity. Result strings starting
 * with "USS" are treated as error codes: the text after the fifth character is recorded in
 * ErrorManager, while a successful ticket records an empty code. The static flags
 * isHandleErrorBySelf and isNoUi are set from the login options by showLoginRegisterDialog and
 * read later, so they carry state from that call into MyHandler's error handling.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.analytics.AnalyticsDataHelper;
import com.lenovo.lsf.lenovoid.data.DataCache;
import com.lenovo.lsf.lenovoid.net.LenovoIdServerApi;
import com.lenovo.lsf.lenovoid.net.UserInfo;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.method.Onekey;
import com.lenovo.lsf.lenovoid.utility.ConfigManager;
import com.lenovo.lsf.lenovoid.utility.DeviceInfoUtil;
import com.lenovo.lsf.lenovoid.utility.ErrorManager;
import com.lenovo.lsf.lenovoid.utility.LogUtil;
import com.lenovo.lsf.lenovoid.utility.MD5PasswordEncoder;
import com.lenovo.lsf.lenovoid.utility.ResourceProxy;
import com.lenovo.lsf.lenovoid.utility.SMSUtility;
import com.lenovo.lsf.lenovoid.utility.Utility;

/**
 * 
 * NormalSingleUserAuth is used for single account
 * authentication, like login and getting the stData.<br>
 * 
 * @see OnAuthenListener
 * 
 */

public class NormalSingleUserAuth {

    private final static String TAG = "NormalSingleUserAuth";
    /**
     * Set from the "auto_onekey_login_handle_by_self" option in showLoginRegisterDialog and read
     * by MyHandler.handleError. When true, one-key failures go straight to the callback instead of
     * falling back to SSO or the login screen. Being static, the value from the most recent call
     * applies to every pending one-key run.
     */
    private static boolean isHandleErrorBySelf = false;     //是否自己处理错误提示

    /**
     * get the accounts list and judge its length>0.
     * 
     * @param context Activity Context
     * @return if accounts exsit,return 2
     * if not exsit,return 1;
     */
    public static int getStatus(Context context) {
        // The result depends only on getUserName's null check, so an empty-string name still
        // counts as an existing account and yields 2.
        String userName = getUserName(context);
        if (userName == null) {
            return 1;
        }
        return 2;
    }

    /**
     * Get the username of which is actived
     * @param context Activity Context
     * @return userName;
     */

    public static String getUserName(Context context) {
        // Only the first element of the cached array is treated as the active user; a null or
        // empty array gives null.
        String[] accounts = DataCache.getInstance().getAccounts(context);
        if (accounts != null && accounts.length > 0)
            return accounts[0];
        return null;
    }

    /**
     * Get the userId of which is actived
     * @param context Activity Context
     * @return userId;
     */
    public static String getUserId(Context context) {
        String userName = getUserName(context);
        if (userName == null)
            return null;
        // Reads the "Userid" column stored for the active name, so a missing account
        // short-circuits to null before the cache is touched.
        return DataCache.getInstance().getUserData(context, "Userid",
                userName);
    }

    /**
     * Get the user registLocation which is registered.
     * @param context Activity Context
     * @param authToken the auth token
     * @param uniqueid the auth token type
     * @return user registLocation, or null if it can't be found;
     */
    public static String getRegistLogcation(Context context, String authToken,
            String uniqueid) {
        // The location cached under the token is preferred, and only on a miss is the server
        // queried. A null UserInfo leaves the result null, and the server value is not stored
        // here, so each miss repeats the request.
        String registLocation = DataCache.getInstance().getLocation(context, authToken);
        if (registLocation == null) {
            UserInfo userInfo = LenovoIdServerApi
                    .getUserInfoByToken(context, authToken, uniqueid);
            registLocation = (userInfo != null ? userInfo.getLocation() : null);
        }
        return registLocation;
    }

    /**
     * Get the MD5-AuthToken from the user name, the stored password and the given value.
     * @param context Activity Context
     * @param uniqueid value appended before encoding.
     * @return AuthToken;
     */
    public static String getMD5AuthToken(Context context, String uniqueid) {
        String authToken = null;
        // authToken stays null when there is no name, when the name is empty, or when any
        // exception is thrown. The encoder input is plain concatenation: name "a", password "p"
        // and uniqueid "r" are encoded as "apr".
        try {
            String userName = NormalSingleUserAuth.getUserName(context);
            if (userName == null || userName.equalsIgnoreCase(""))
                return authToken;
            String password = DataCache.getInstance().getUserData(context,
                    "Password", userName);
            authToken = MD5PasswordEncoder.instance().encode(
                    userName + password + uniqueid);
        } catch (Exception e) {
        }
        return authToken;
    }

    /**
     * Get the stData of the current account.
     * @param context Activity Context
     * @param uniqueid  realm id.
     * @param goService request a new stData instead of the cached one.
     * @return AuthToken;
     */
    public static String getStData(Context context, String uniqueid,
            boolean goService) {
        String userName = getUserName(context);
        // Delegates with null clientSource, packagename and devicedetail. The user id is then
        // pushed to AnalyticsTracker whether or not a ticket came back.
        String ret = getStData(context, uniqueid, userName,
                null, goService, null, null);
        String userID = getUserId(context);
        if (userID != null) {
            AnalyticsTracker.getInstance().setUserId(userID);
        }

        return ret;
    }

    /**
     * Get the stData of the given account.
     * @param context Activity Context
     * @param uniqueid realm id.
     * @param username  username of which is logined before.
     * @param clientSource client source, can be null.
     * @param goService request a new stData instead of the cached one.
     * @param packagename can be null.
     * @param devicedetail can be null.
     * @return AuthToken;
     */
    public static String getStData(Context context, String uniqueid,
            String username, String clientSource, boolean goService, String packagename, String devicedetail) {
        if (username == null)
            return null;
        String ret = null;
        // goService picks newStData, which requests a fresh ticket, over the helper's getStData
        // path.
        if (goService) {
            ret = NormalSingleUserAuthHelper.newStData(context, uniqueid, username, clientSource, packagename, devicedetail);
        } else {
            ret = NormalSingleUserAuthHelper.getStData(context, uniqueid,
                    username, clientSource, packagename, devicedetail);
        }

        if (ret == null)
            return null;

        // Results beginning with "USS" are errors. "USS-0195" and anything starting with
        // "USS-0701" are returned unchanged and not recorded, so callers still have to check the
        // prefix. Other codes have their tail recorded (for example "USS-0120" records "120") and
        // null is returned. A non-USS result counts as success and records an empty code.
        if (ret.substring(0, 3).equalsIgnoreCase("USS")) {
            if (!ret.equalsIgnoreCase("USS-0195") && !ret.startsWith("USS-0701")) {
                String ussCode = ret.substring(5);
                ErrorManager.getInstance().addError(ussCode, context);
                return null;
            }
        } else {
            ErrorManager.getInstance().addError("", context);
        }

        return ret;
    }

    /**
     * Get the stData asynchronously, the result is passed to the callback
     * @param context
     * @param uniqueid
     * @param callback
     */
    public static void getStData(Context context, final String uniqueid, OnAuthenListener callback) {
        getStData(context, uniqueid, callback, false);
    }

    /**
     * An empty Bundle carries no "auto_onekey_login" option, so a missing account goes straight to
     * SSO or the login screen.
     */
    public static void getStData(Context context, final String uniqueid, OnAuthenListener callback, boolean goService) {
        Bundle loginOption = new Bundle();
        getStData(context, uniqueid, callback, goService, loginOption);
    }

    public static void getStData(final Context context, final String uniqueid, final OnAuthenListener callback,
                                 final boolean goService, final Bundle loginOption) {
        // The name is read on the calling thread. With no account, showLoginRegisterDialog runs
        // synchronously on that thread and no worker thread is started.
        final String username = getUserName(context);
        if (username == null) {
            showLoginRegisterDialog(context, uniqueid, callback, loginOption);
            return;
        }

        new Thread() {
            public void run() {
                String ret;
                String stData;
                // When SSO is allowed, the SSO path is used and the cached username is not passed
                // to it.
                if (ConfigManager.isCanSSO(context)) {
                    ret = SSOSingleUserAuth.getStData(context, uniqueid, goService, null, null);
                } else {
                    if (goService) {
                        ret = NormalSingleUserAuthHelper.newStData(context, uniqueid, username, null, null, null);
                    } else {
                        ret = NormalSingleUserAuthHelper.getStData(context, uniqueid, username, null, null, null);
                    }
                }

                final boolean isOk;
                if (ret == null) {
                    // A null result is mapped to "USS-0x0000" so that it takes the error branch.
                    // Its recorded code becomes "x0000" and isOk is false.
                    ret = "USS-0x0000";
                }

                // Unlike the synchronous overload, "USS-0701" codes are recorded here. Every USS
                // string, "USS-0195" included, reaches the callback as stData with isOk false.
                if (ret.substring(0, 3).equalsIgnoreCase("USS")) {
                    isOk = false;
                    if (!ret.equalsIgnoreCase("USS-0195")) {
                        String ussCode = ret.substring(5);
                        ErrorManager.getInstance().addError(ussCode, context);
                    }
                    stData = ret;
                } else {
                    isOk = true;
                    ErrorManager.getInstance().addError("", context);
                    String userID = getUserId(context);
                    if (userID != null) {
                        AnalyticsTracker.getInstance().setUserId(userID);
                    }
                    stData = ret;
                }

                // Activity contexts get the callback on the UI thread; otherwise it runs on this
                // worker thread. "USS-0120" is turned into the login dialog only in the Activity
                // case, so other callers receive it as a plain failure. An exception from
                // runOnUiThread is only logged, and the callback is not invoked.
                if (context instanceof Activity) {
                    try {
                        Activity activity = (Activity)context;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if ("USS-0120".equalsIgnoreCase(stData)) {
                                    showLoginRegisterDialog(context, uniqueid, callback, loginOption);
                                } else {
                                    callback.onFinished(isOk, stData);
                                }
                            }
                        });
                    } catch (Exception e) {
                        LogUtil.d(TAG, e.toString());
                    }
                } else {
                    callback.onFinished(isOk, stData);
                }
            }
        }.start();
    }

    /**
     *add an account
     * @param authTokenType
     * @param oauthToken
     * @param listener
     */
    public static void addAccountByToken(final Context context,
            final String authTokenType, final String oauthToken, final OnAuthenListener listener) {
        // The helper call runs in doInBackground off the main thread, and onPostExecute then runs
        // on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String serviceToken = null;
                serviceToken = NormalSingleUserAuthHelper.addAccountByToken(context, authTokenType, oauthToken);
                return serviceToken;
            }

            @Override
            protected void onPostExecute(final String serviceToken) {
                String userName;
                // A "USS" prefix means failure, and the code itself goes to the listener.
                // Otherwise the returned string is the account name, used to look up the
                // "authtoken" column stored for authTokenType, which is then reported as the
                // success value.
                if (serviceToken.substring(0, 3).equalsIgnoreCase("USS")) {
                    listener.onFinished(false, serviceToken);
                } else {
                    Bundle result = new Bundle();
                    userName = serviceToken;
                    result.putString("authAccount", userName);
                    String authToken = DataCache.getInstance()
                            .getAuthTokenByColumName(context, userName, authTokenType, "authtoken");
                    listener.onFinished(true, authToken);
                }
            }
        }.execute();
    }

    /**
     * Receives Onekey messages on the main looper. 2000 delivers the result's st as success, 2001
     * and 2006 carry an error string, 2003 reports a timeout, and 2005 and 2007 only send
     * analytics events.
     */
    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        private Context context = null;
        private OnAuthenListener callback;
        private String realmID;

        public MyHandler(Context context, OnAuthenListener callback, String realmID) {
            // Binding to the main looper means the callback and startActivity calls in
            // handleMessage run on the main thread, whatever thread Onekey posts from.
            super(context.getMainLooper());// 在主线程处理消息
            this.context = context;
            this.callback = callback;
            this.realmID = realmID;
        }

        /**
         * The callback gets the error directly only when self-handling is on or the error equals
         * "USS-0195". Otherwise SSO is tried, with its result forwarded through onCallBack, or
         * PsLoginActivity is opened with "autonLoginTimeout" true and the callback registered with
         * it. In the fallback cases the original error is not passed to the callback.
         */
        private void handleError(String error) {
            if (isHandleErrorBySelf || "USS-0195".equals(error)) {
                finishLogin(callback, false, error);
                return;
            }

            // single sign
            boolean sso = ConfigManager.isCanSSO(context);
            if (sso) {
                OnAuthenListener listener = new OnAuthenListener() {
                    public void onFinished(boolean success, String errorMsg) {
                        onCallBack(context, callback, success, errorMsg);
                    }
                };
                SSOSingleUserAuth.getStData(context, realmID, false, listener, null);
            } else {
                PsLoginActivity.setCallback(callback);
                Intent intent = new Intent(context, PsLoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putBoolean("autonLoginTimeout", true);
                b.putString("source", DeviceInfoUtil.getSource(context));
                intent.putExtras(b);
                context.startActivity(intent);
            }

        }

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2000:
                    // msg.obj is expected to be an Onekey.Result for this code.
                    Onekey.Result rt = (Onekey.Result) msg.obj;
                    String st = rt.st;
                    finishLogin(callback, true, st);
                    break;

                case 2003: {
                    AnalyticsDataHelper.trackEvent("lenovoid_login",
                            "clk_login_auto_onekey_query_sms_timeout_native");
                    // The "register_time_out" string is resolved by name through ResourceProxy.
                    // This text, not a USS code, goes to handleError, so nothing is recorded in
                    // ErrorManager.
                    String errorMsg = context.getResources().getString(
                            ResourceProxy.getIdentifier(context, "string", "register_time_out"));
                    handleError(errorMsg);
                }
                break;

                case 2005: {
                    AnalyticsDataHelper.trackEvent("lenovoid_login",
                            "clk_login_auto_onekey_native_r_s");
                }
                break;

                case 2007: {
                    AnalyticsDataHelper.trackEvent("lenovoid_signup",
                            "clk_signup_onkey_native_r_s");
                    break;
                }

                case 2001: {
                    String errorMsg = (String) msg.obj;
                    // Only USS-prefixed strings have their code recorded, using the same
                    // fifth-character split as elsewhere; any string, null included, then goes to
                    // handleError.
                    if (errorMsg != null
                            && errorMsg.substring(0, 3).equalsIgnoreCase("USS")) {
                        String ussCode = errorMsg.substring(5);
                        ErrorManager.getInstance().addError(ussCode, context);
                    }
                    handleError(errorMsg);
                    break;
                }

                case 2006: {
                    String errorMsg = (String) msg.obj;
                    // Same handling as 2001, and the failure is also reported to analytics
                    // together with the error string.
                    AnalyticsDataHelper.trackEventFail("lenovoid_login", "clk_login_auto_onekey_native_r_f", errorMsg);
                    if (errorMsg != null && errorMsg.substring(0, 3).equalsIgnoreCase("USS")) {
                        String ussCode = errorMsg.substring(5);
                        ErrorManager.getInstance().addError(ussCode, context);
                    }
                    handleError(errorMsg);
                    break;

                }

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //一键登录是否不显示界面
    static boolean isNoUi = false;

    /**
     * Decides between one-key login, an immediate failure callback, SSO and the login activity, in
     * that order, based on the options bundle.
     */
    private static void showLoginRegisterDialog(final Context context, final String uniqueid,
            final OnAuthenListener callback, Bundle loginOption) {
        // Without "auto_onekey_login", control skips straight to the SSO or login-screen choice
        // below.
        boolean isAutoLogin = loginOption.getBoolean("auto_onekey_login", false);
        if (isAutoLogin) {
            isNoUi = loginOption.getBoolean("auto_onekey_login_no_ui_sso", false);

            //检查次数是否超过最大
            int times = Utility.getOnkeyLoginTimes(context);
            // One-key login runs only when the stored attempt count is under 40, the SIM is ready
            // and airplane mode is off.
            if (times < 40) {//40为最大次数
                LogUtil.d(TAG, "showLoginRegisterDialog onekey");

                //是否自己处理错误提示
                isHandleErrorBySelf = loginOption.getBoolean("auto_onekey_login_handle_by_self", false);

                //判断是否能进行自动登录
                if (SMSUtility.isSimReady(context) && !SMSUtility.isAirplaneModeOn(context)) {
                    //开启自动登录
                    long timeOut = loginOption.getLong("auto_onekey_login_time_out");
                    // getLong returns 0 when the key is absent, so a missing option becomes 40.
                    // Likewise 3 becomes 40, 20 is kept, and 41 becomes 40.
                    if (timeOut < 5 || timeOut > 40) {
                        timeOut = 40;
                    }
                    doOnekeyLogin(context, uniqueid, timeOut, callback);
                    return;
                }

                // Reached when the SIM or airplane-mode check failed; with self-handling on, the
                // failure is reported with the "sim_error" text.
                if (isHandleErrorBySelf) {
                    //自己处理提示
                    onCallBack(context, callback, false,
                            context.getResources().getString(ResourceProxy.getIdentifier(context, "string", "sim_error")));
                    return;
                }
            }
            // With no-UI mode there is no fallback screen. At 40 or more attempts the limit
            // message is reported. Otherwise the one-key preconditions failed without
            // self-handling, and the permissions message is reported.
            if (isNoUi) { //限制最大的尝试次数
                if (times >= 40) {
                    onCallBack(context, callback, false,
                            context.getResources().getString(
                                    ResourceProxy.getIdentifier(context, "string",
                                            "auto_oneKeyLogin_times_more_than_limit")));
                    return;
                } else {
                    onCallBack(context, callback, false,
                            context.getResources().getString(
                                    ResourceProxy.getIdentifier(context, "string",
                                            "auto_oneKeyLogin_application_no_permissions")));
                    return;
                }
            }
        }

        //进入登录注册界面
        if (ConfigManager.isCanSSO(context)) {
            // Clearing the flag stops the SSO path from starting one-key login again with the same
            // bundle. Its result is routed through onCallBack.
            loginOption.putBoolean("auto_onekey_login", false); //不需要再进行一键登录
            OnAuthenListener listener = new OnAuthenListener() {
                public void onFinished(boolean success, String errorMsg) {
                    onCallBack(context, callback, success, errorMsg);
                }
            };
            SSOSingleUserAuth.getStData(context, uniqueid, false, listener, loginOption);
        } else {
            PsLoginActivity.setCallback(callback);
            Intent intent = new Intent(context, PsLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The realm id goes in as "rid" together with the source, and the whole options bundle
            // becomes the intent extras.
            loginOption.putString("rid", uniqueid);
            loginOption.putString("source", DeviceInfoUtil.getSource(context));
            intent.putExtras(loginOption);
            context.startActivity(intent);
        }
    }

    private static void doOnekeyLogin(Context context, String uniqueid, long timelimit, OnAuthenListener callback) {
        final String Source = "native";
        // UserAuthManager is asked to stop any earlier one-key run before this one is registered
        // at the end.
        UserAuthManager.getInstance().stopOnekey();
        AnalyticsDataHelper.trackEvent("lenovoid_login", "clk_login_auto_onekey_native");

        MyHandler myHandler = new MyHandler(context, callback, uniqueid);

        // The same 5 to 40 clamp is repeated here, so the value passed to Onekey stays in range
        // whatever the caller sends.
        if (timelimit < 5
                || timelimit > 40) {
            timelimit = 40;
        }

        // The key comes from the app's signing certificate and is null if that lookup fails.
        String key = getPublickey(context);
        String packagename = context.getPackageName();
        // Onekey reports through myHandler, which delivers the outcome to the callback on the main
        // thread.
        Onekey onekey = new Onekey(context, myHandler, null, null, timelimit, uniqueid, Source, packagename, key);
        onekey.start(true);
        UserAuthManager.getInstance().addOnekey(onekey);
    }

    private static void finishLogin(OnAuthenListener callback, boolean success, String data) {
        // A null callback is ignored, and exceptions thrown by the callback are swallowed so
        // handleMessage completes.
        if (callback != null) {
            try {
                callback.onFinished(success, data);
            } catch (Exception e) {
            }
        }
    }

    private static String getPublickey(Context context) {
        String CLIENT_KEY = null;
        try {
            // Only the first signature is used. Any exception, such as an empty signatures array,
            // leaves the key null.
            PackageInfo oPackInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sign = oPackInfo.signatures;
            CLIENT_KEY = Utility.getPublicKey(sign[0].toByteArray());
        } catch (Exception e) {
        }

        return CLIENT_KEY;
    }

    private static void onCallBack(final Context context, final OnAuthenListener callback, final boolean success, final String data) {
        // With an Activity, the callback is posted to its UI thread; otherwise it runs
        // synchronously on the current thread. Unlike finishLogin, a null callback is not checked.
        if (context instanceof Activity) {
            Activity act = (Activity)context;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onFinished(success, data);
                }
            });
        } else {
            callback.onFinished(success, data);
        }
    }

    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private NormalSingleUserAuth() {
    }
}
