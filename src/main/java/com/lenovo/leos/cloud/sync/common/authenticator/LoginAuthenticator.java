/*
 * Gets a sign-in ticket for a realm from the account service and reports it through a Callback on
 * the activity's UI thread. hasLogin and validateLogin reset the cancel flag, put a default realm
 * in place of an empty one and do their work on a new thread. validateOrLogin returns a cached or
 * server ticket for a signed-in user. Otherwise it moves to the UI thread to open the sign-in
 * flow, and onLsfLoginFinish sorts that flow's result into success, cancel, server error or
 * unreachable server. validate only checks the sign-in state, and each result passes through a
 * proxy that drops it when the activity is null or finishing.
 */
package com.lenovo.leos.cloud.sync.common.authenticator;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginAuthenticator {

    private static final String TAG = "LoginAuthenticator";

    /**
     * Codes passed to onFail. CODE_ERROR_NONE covers both "not signed in" in validate and "signed
     * in but no usable ticket" in validateOrLogin.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_CONNECT = 1;
    public static final int CODE_ERROR_CANCEL = 2;
    public static final int CODE_ERROR_SERVER = 3;
    public static final int CODE_ERROR_NONE = 4;
    public static final int CODE_THIRD_LOGIN = 5;

    /**
     * A ticket shorter than this is treated as missing. For example, a 9-character cached ticket
     * makes validateOrLogin ask the server.
     */
    public static final int VALID_LPSUST_LENGTH = 10;

    /**
     * The proxies call these on the activity's UI thread, and only while the activity is not
     * finishing.
     */
    public interface Callback {
        public void onSuccess(String stData, String realmId);
        public void onFail(int code, String msg);
        /**
         * Callbacks of older screens know only onSuccess and onFail: an unreachable server reaches
         * them as a connection failure.
         */
        public default void onServerUnReachable() {
            onFail(CODE_ERROR_CONNECT, "");
        }
    }

    private Activity activity;
    /**
     * Set by cancel() and cleared at the start of hasLogin and validateLogin. It is checked before
     * work starts, again after the cached ticket is read, and when the sign-in flow finishes.
     */
    private boolean cancel = false;

    public LoginAuthenticator(Activity activity) {
        this.activity = activity;
    }
    /**
     * Handed to the sign-in flow; maps the platform name it reports to a third-party login, and
     * any other name does nothing. The WeChat case creates and registers an API object before
     * starting the login.
     */
    private LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener = new LenovoPsService.LsfOnThirdLoginListener() {
        @Override
        public void chooseThridPlatform(String s) {
            switch (s) {
                case "qq":
                    LogHelper.d("thirdlogindebug", "qq login");
                    ThirdLoginHelper.startThirdLogin("qqsns", activity);
                    break;
                case "weibo":
                    LogHelper.d("thirdlogindebug", "weibo login");
                    ThirdLoginHelper.startThirdLogin("sina", activity);
                    break;
                case "wechat":
                    LogHelper.d("thirdlogindebug", "wechat login");
                    IWXAPI api =  WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    ThirdLoginHelper.startWeChatLogin(activity, api);
                    break;
            }
        }
    };
    private void loginRequired(final String realmId, final Callback callback,
                               final LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener) {
        LogUtil.d(TAG, "loginRequired");
        LsfWrapper.asyncGetST(activity, realmId, new LenovoPsService.LsfOnAuthenListener() {
            @Override
            public void onFinished(boolean success, String lpsust) {
                LogUtil.d(TAG, "getStData onFinished, getStData ok = " + success);
                onLsfLoginFinish(realmId, callback, success, lpsust);
            }
        }, false, onThirdLoginListener);
    }

    private void onLsfLoginFinish(String realmId, Callback callback, boolean success, String lpsust) {
        // Cancellation wins over success: the flag, or either of the two marker values the flow
        // can return as the ticket, gives CODE_ERROR_CANCEL.
        if (cancel || "cancel".equals(lpsust) || "USS-0x0001".equals(lpsust)) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
        } else if (success) {
            onSuccessProxy(lpsust, realmId, callback);
        } else {
            // On failure, reachability decides: a reachable server gives CODE_ERROR_SERVER with
            // the service's last error text, with null turned into an empty string. An unreachable
            // one goes to onServerUnReachable.
            if (NetWorkUtil.isServerReachable()) {
                String error = LenovoIDApi.getLastErrorString(activity);
                if (error == null) {
                    error = "";
                }
                onFailProxy(CODE_ERROR_SERVER, error, callback);
            } else {
                onNetworkFailProxy(callback);
            }
        }
    }

    public void hasLogin(final String realmId, final Callback callback) {
        cancel = false;
        // A null or empty realm falls back to the default contact realm.
        final String rid = TextUtils.isEmpty(realmId) ? "contact.cloud.lps.lenovo.com" : realmId;
        // A signed-in user, or any device below Android O, goes straight to validateOrLogin on a
        // new thread. On O and later with no user signed in at this check, the else branch repeats
        // the same query. If a user signed in between the two checks, onSuccess gets an empty
        // ticket at once on the calling thread, without the proxy.
        if (LsfWrapper.isUserLogin(TheApp.getApp()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    validateOrLogin(callback, rid, onThirdLoginListener);
                }
            });
        } else {
            if (LsfWrapper.isUserLogin(TheApp.getApp())) {
                // A null callback is skipped on this path only.
                if(callback != null) {
                    callback.onSuccess("", rid);
                }
            } else {
                ThreadUtil.runOnNewThread(new Runnable() {
                    @Override
                    public void run() {
                        validateOrLogin(callback, rid, onThirdLoginListener);
                    }
                });
            }
        }
    }

    private void validateOrLogin(final Callback callback, final String rid,
                                 final LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener) {
        if (cancel) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
            return;
        }
        // With no signed-in user, the sign-in flow is started from the UI thread through
        // onLoginProxy.
        if (!LsfWrapper.isUserLogin(activity)) {
            onLoginProxy(callback, rid, onThirdLoginListener);
        } else {
            String pst = LsfWrapper.getCachedST(activity, rid);
            // Checked again because cancel() may have been called while the cached ticket was
            // read.
            if (cancel) {
                onFailProxy(CODE_ERROR_CANCEL, "", callback);
            } else if (pst == null || pst.length() < VALID_LPSUST_LENGTH) {
                // Example: a cached ticket of 5 characters leads to a server fetch. If that is
                // also null or shorter than 10, the callback gets CODE_ERROR_NONE and a warning is
                // logged.
                pst = LsfWrapper.getServerST(activity, rid);
                if (pst == null || pst.length() < VALID_LPSUST_LENGTH) {
                    onFailProxy(CODE_ERROR_NONE, "", callback);
                    LogUtil.w("The lenovo ID is online but can't get st. Try " +
                            "later or sign out login again.");
                } else {
                    onSuccessProxy(pst, rid, callback);
                }
            } else {
                onSuccessProxy(pst, rid, callback);
            }
        }
    }

    public void validateLogin(final String realmId, final Callback callback) {
        cancel = false;
        final String rid = TextUtils.isEmpty(realmId) ? "contact.cloud.lps.lenovo.com"
                : realmId;
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                validate(callback, rid);
            }
        });
    }

    /**
     * Fetches no ticket; success is reported with a null ticket and only confirms that a user is
     * signed in.
     */
    protected void validate(Callback callback, String realmId) {
        if (cancel) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
        } else {
            if (!LsfWrapper.isUserLogin(activity)) {
                onFailProxy(CODE_ERROR_NONE, "", callback);
            } else {
                onSuccessProxy(null, realmId, callback);
            }
        }
    }

    private void onSuccessProxy(final String lpsust, final String realmId,
                                final Callback callback) {
        // If the activity is null or finishing, the result is dropped and the callback is never
        // called. The same holds for the other proxies.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(lpsust, realmId);
                }
            });
        }
    }

    private void onFailProxy(final int error, final String errorMsg, final Callback callback) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(error, errorMsg);
                }
            });
        }
    }

    /**
     * Routes to onServerUnReachable, whose default turns it into onFail with CODE_ERROR_CONNECT.
     */
    private void onNetworkFailProxy(final Callback callback) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onServerUnReachable();
                }
            });
        }
    }

    /**
     * loginRequired is posted to the UI thread because the sign-in flow is started from there.
     */
    protected void onLoginProxy(final Callback callback, final String realmId,
                                final LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginRequired(realmId, callback, onThirdLoginListener);
                }
            });
        }
    }

    /** Whether a user is signed in on this phone. */
    public boolean isAccountReady() {
        return LsfWrapper.isUserLogin(activity);
    }

    /** The older quick sign-in of the main screen: a signed-in user's ticket, else the sign-in page. */
    public void autoRegisterAndLogin(String realmId, Callback callback) {
        hasLogin(realmId, callback);
    }

    /**
     * Only sets the flag; a sign-in flow already running is not stopped, and its result is
     * reported as CODE_ERROR_CANCEL when it finishes.
     */
    public void cancel() {
        cancel = true;
    }
}
