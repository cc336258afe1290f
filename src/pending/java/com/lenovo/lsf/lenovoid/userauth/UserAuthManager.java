/*
 * Serves as the SDK's public entry point. A lazily created singleton holds the logout-listening
 * state, while static methods send each request to RomAuthHelper or to LocalAuthHelper according
 * to LsfEnvironment.isInRom. init registers a global receiver for three status actions, and
 * release unregisters it and clears the singleton, so listening lasts from init until release. The
 * screen-opening methods build explicit intents and choose the target package by whether the user
 * APK is installed. They report failure as a returned error-code string, with null meaning the
 * activity was started. Token, user-id and account queries return real results and error codes
 * through the same String value.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.OnInitFinishListener;
import com.lenovo.lsf.lenovoid.OnLogoutFinishListener;
import com.lenovo.lsf.lenovoid.OnPhotoCallBackListener;
import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.OnThirdLoginListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.OnVerifyListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.net.AccountApi;
import com.lenovo.lsf.lenovoid.net.AlternateAccount;
import com.lenovo.lsf.lenovoid.net.UserInfo;
import com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity;
import com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity;
import com.lenovo.lsf.lenovoid.ui.RealnameAuthActivity;
import com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity;
import com.lenovo.lsf.lenovoid.utility.LenovoSetBean;
import com.lenovo.lsf.lenovoid.utility.ApkUtil;
import com.lenovo.lsf.lenovoid.utility.SetBeanUtil;
import com.lenovo.lsf.lenovoid.utility.LogUtil;

/**
 * 用户认证管理类，该类对外提供套件的所有接口 使用的时候注意将返回的错误码通过内部提供的错误码说明转换成实际的错误说明
 */
public class UserAuthManager {

    /**
     * Shared instance. release sets it to null, so the next getInstance builds a fresh manager
     * with no listener and no receivers.
     */
    private static UserAuthManager instance = null;
    /**
     * True from init until release; lets repeated init calls skip registering the global receiver
     * a second time.
     */
    private volatile boolean initialized = false;
    /**
     * Registered on the application context by init and unregistered there by release.
     */
    private UserAuthManager$LogoutReceiver logoutReceiver = null;
    /**
     * Registered with LocalBroadcastManager by registerLocalStatusReceiver; each such call
     * replaces it.
     */
    private UserAuthManager$LogoutReceiver localLogoutReceiver = null;
    /**
     * Invoked by notifyLogoutFinish when a receiver sees status 1; while null, logout
     * notifications are dropped.
     */
    private OnLogoutFinishListener logoutListener;

    /**
     * Private, so instances come only from getInstance.
     */
    private UserAuthManager() {
    }

    /**
     * Get instance of UserAuthManager.
     *
     * @return instance of UserAuthManager
     */
    public synchronized static UserAuthManager getInstance() {
        // The class-level lock makes creation happen once even when first calls run concurrently;
        // release clears the field under the same lock.
        if (instance == null) {
            instance = new UserAuthManager();
        }
        return instance;
    }

    /**
     * Releases the resources allocated by init.
     *
     * @param lsfContext
     */
    public final void release(Context lsfContext) {

        // The static reference is cleared first, so any receiver firing afterwards reaches a new
        // instance through getInstance, and that instance's listener is unset.
        synchronized (UserAuthManager.class) {
            instance = null;
        }
        synchronized (this) {
            this.initialized = false;
            // Each field is nulled after unregistering, so a second release skips both unregister
            // calls.
            if (this.logoutReceiver != null) {
                // Unregisters through the application context because init registered there.
                lsfContext.getApplicationContext().unregisterReceiver(
                        this.logoutReceiver);
                this.logoutReceiver = null;
            }
            if (this.localLogoutReceiver != null) {
                LocalBroadcastManager.getInstance(lsfContext).unregisterReceiver(
                        this.localLogoutReceiver);
                this.localLogoutReceiver = null;
            }
        }

        // The environment is cleared last, after both receivers have stopped, undoing the
        // LsfEnvironment init done by init or registerLocalStatusReceiver.
        com.lenovo.lsf.lenovoid.utility.LsfEnvironment.getInstance();
        com.lenovo.lsf.lenovoid.utility.LsfEnvironment.clear();
    }

    /**
     * Allocate resource for using,initialize the status of object.
     *
     * @param lsfContext
     */
    public final synchronized void init(Context lsfContext,
                                        OnInitFinishListener listener) {

        // Repeated calls still invoke the listener synchronously, so callers get onInitFinish
        // whether or not any work was done.
        if (this.initialized) {
            if (listener != null) {
                listener.onInitFinish();
            }
            return;
        }

        // The flag is set under the method lock, so a concurrent second init waits and then
        // returns early.
        this.initialized = true;
        com.lenovo.lsf.lenovoid.utility.LsfEnvironment.getInstance().init(lsfContext);

        this.logoutReceiver = new UserAuthManager$LogoutReceiver();
        // The filter covers all three status actions because the receiver decides at delivery time
        // which single action it accepts.
        IntentFilter filter = new IntentFilter(
                "com.lenovo.lsf.sdk.LENOVOUSER_STATUS");
        filter.addAction("android.intent.action.LENOVOUSER_STATUS");
        filter.addAction("com.lenovo.lsf.user.LENOVOUSER_STATUS");
        lsfContext.getApplicationContext().registerReceiver(
                this.logoutReceiver, filter);
        if (listener != null) {
            listener.onInitFinish();
        }

    }

    /**
     * Get the current login user status in the lsf.
     *
     * @param lsfContext lsf context
     * @return {@link LOGIN_STATUS#ONLINE} or {@link LOGIN_STATUS#OFFLINE}
     */
    public static LOGIN_STATUS getLoginStatus(Context lsfContext) {
        LOGIN_STATUS login_status = null;
        // Status 2 from either helper maps to ONLINE and every other value maps to OFFLINE, so the
        // result is never null.
        if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            int loginStatus = RomAuthHelper.getLoginStatus(lsfContext);
            if (loginStatus == 2) {
                login_status = LOGIN_STATUS.ONLINE;
            } else {
                login_status = LOGIN_STATUS.OFFLINE;
            }
        } else {
            int loginStatus = LocalAuthHelper.getLoginStatus(lsfContext);
            if (loginStatus == 2) {
                login_status = LOGIN_STATUS.ONLINE;
            } else {
                login_status = LOGIN_STATUS.OFFLINE;
            }
        }
        return login_status;
    }

    /**
     * Get the current login user status in the lsf.
     *
     * @param lsfContext lsf context
     * @return {@link LOGIN_STATUS#ONLINE} or {@link LOGIN_STATUS#OFFLINE}
     */
    public static LOGIN_STATUS getOnlineLoginStatus(Context lsfContext) {
        LOGIN_STATUS login_status = null;
        // Unlike getLoginStatus, this always asks RomAuthHelper, with no isInRom check.
        int loginStatus = RomAuthHelper.getLoginStatus(lsfContext);
        if (loginStatus == 2) {
            login_status = LOGIN_STATUS.ONLINE;
        } else {
            login_status = LOGIN_STATUS.OFFLINE;
        }

        return login_status;
    }

    /**
     * Gets the account name of the logged-in user.
     *
     * @param lsfContext lsf context
     * @return user account
     */
    public static String getAccount(Context lsfContext) {
        // Routed by isInRom. The screen-opening methods below call this to fill the
        // current_account extra.
        if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            return RomAuthHelper.getAccount(lsfContext);
        } else {
            return LocalAuthHelper.getAccount(lsfContext);
        }
    }

    /**
     * Gets the user id; on failure an error code is returned.
     *
     * @param lsfContext     The Context of the activity calling this method.
     * @param lsfAppKey      lsf app key
     * @param lsfAppPassword lsf app password
     * @return user ID
     */
    public static String getUserId(Context lsfContext, String lsfAppKey,
                                   String lsfAppPassword) {
        // In ROM mode RomAuthHelper handles the whole lookup. Otherwise a locally stored id is
        // returned before any network request.
        if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            return RomAuthHelper.getUserId(lsfContext, lsfAppKey, lsfAppPassword);
        } else {
            String easyUserId = LocalAuthHelper.getLocalUserId(lsfContext);
            if (!TextUtils.isEmpty(easyUserId)) {
                return easyUserId;
            } else {
                LogUtil.debug("UserAuthManager", "getUserId  case 3");
                // The network fallback runs only when getLocalUserId returned null or an empty
                // string.
                UserInfo info = UserIdRequester.requestUserInfo(
                        lsfContext, lsfAppKey, lsfAppPassword);
                LogUtil.debug("UserAuthManager", "info == " + info);
                if (info != null) {
                    String userId = info.getUserId();

                    if (!TextUtils.isEmpty(userId)) {
                        LogUtil.debug("UserAuthManager", "getUserId  case 4");
                        // On success the id is saved to DataCache under the Userid key together
                        // with the current account name from getAccount.
                        String account = getAccount(lsfContext);
                        com.lenovo.lsf.lenovoid.data.DataCache.getInstance();
                        com.lenovo.lsf.lenovoid.data.DataCache.saveValue(lsfContext,
                                "Userid", account, userId, null);
                    } else {
                        // When no id came back, the response's error code is returned in its
                        // place, so callers receive either an id or an error-code string.
                        userId = info.getErrorCode();
                    }

                    return userId;
                } else {
                    // A null response yields a fixed error code instead.
                    return "USS-C0206";
                }
            }
        }

    }

    /**
     * Get user ID in app.
     *
     * @param lsfContext     The Context of the activity calling this method.
     * @param lsfAppKey      lsf app key
     * @param lsfAppPassword lsf app password
     * @return user ID
     */
    public static String getCachedUserId(Context lsfContext, String lsfAppKey,
                                         String lsfAppPassword) {
        // Always uses LocalAuthHelper, whatever isInRom reports.
        return LocalAuthHelper.getCachedUserId(lsfContext, lsfAppKey,
                lsfAppPassword);
    }

    /**
     * Gets the SDK app key.
     *
     * @return sdk app key
     */
    public static String getSdkKey() {
        // The key and the secret both come from the SdkConfig singleton.
        return com.lenovo.lsf.lenovoid.utility.SdkConfig.getInstance().getSdkKey();
    }

    /**
     * @return sdk app password
     */
    public static String getSdkSecret() {
        return com.lenovo.lsf.lenovoid.utility.SdkConfig.getInstance().getSdkSecret();
    }

    /**
     * Modify/bind the safe mail.
     *
     * @param context
     */
    public static String openSetSafemailActivity(Context context) {
        // Returns null when the activity was started and an error-code string otherwise. Any
        // exception, including one from startActivity, becomes the generic code in the catch.
        try {
            Intent intent = new Intent();
            String account = null;
            if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(context)) {
                // In ROM mode the screen lives in an external package: the user APK's package when
                // it is installed, otherwise the fallback package. This is used only after the
                // feature check passes.
                if (!ApkUtil.supportsSafemail(context)) {
                    return "USS-C0306";
                }
                if (ApkUtil.isUserApkInstalled(context)) {
                    intent.setClassName("com.lenovo.lsf.user",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                } else {
                    intent.setClassName("com.lenovo.lsf",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                }
                account = getAccount(context);
            } else {
                // Outside ROM the SDK's own activity is launched, and the account comes straight
                // from LocalAuthHelper.
                intent.setClass(context, SetSafemailOrBindPhoneNumActivity.class);
                account = LocalAuthHelper.getAccount(context);
            }
            // An empty or null account means nothing is launched, and the intent built above is
            // discarded.
            if (TextUtils.isEmpty(account)) {
                return "USS-C0202";
            } else {
                intent.putExtra("current_account", account);
                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an
                // activity, such as the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            LogUtil.debug("UserAuthManager", e.toString());
            return "USS-C1000";
        }

        return null;
    }

    /**
     * Opens the activation page for the current account.
     *
     * @param context
     */
    public static String openActivationActivity(Context context) {
        try {
            Intent intent = new Intent();
            String accountName = null;
            if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(context)) {
                if (!ApkUtil.supportsActivation(context)) {
                    return "USS-C0306";
                }
                // The account is checked before any target is chosen, so an empty account returns
                // early whether or not the user APK is installed.
                accountName = getAccount(context);
                if (TextUtils.isEmpty(accountName)) {
                    return "USS-C0202";
                }

                intent.putExtra("current_account", accountName);
                if (accountName.contains("@")) {
                    if (ApkUtil.isUserApkInstalled(context)) {
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                    } else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                    }
                } else {
                    if (ApkUtil.isUserApkInstalled(context)) {
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    } else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    }
                }
            } else {
                // Outside ROM the same @ rule picks between the SDK's own activity classes.
                accountName = LocalAuthHelper.getAccount(context);

                if (TextUtils.isEmpty(accountName)) {
                    return "USS-C0202";
                }

                intent.putExtra("current_account", accountName);
                if (accountName.contains("@")) {
                    intent.setClass(context, ActivationbyMailActivity.class);
                } else {
                    intent.setClass(context, ActivationbyPhoneActivity.class);
                }
            }
            // One flag and launch serve both branches, so an exception in either path reaches the
            // same catch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "USS-C1000";
        }

        return null;
    }

    /**
     * Same as openActivationActivity, and also registers the verify listener.
     */
    public static String startActivation(Context context,
                                         OnVerifyListener listener) {
        try {
            Intent intent = new Intent();
            String accountName = null;
            // The listener goes into the shared ListenerHolder before any check. It therefore
            // stays set even when an error code is returned, and it replaces any verify listener
            // stored earlier. The rest follows openActivationActivity step for step.
            com.lenovo.lsf.lenovoid.ListenerHolder.getInstance().verifyListener = listener;
            if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(context)) {
                if (!ApkUtil.supportsActivation(context)) {
                    return "USS-C0306";
                }
                accountName = getAccount(context);
                if (TextUtils.isEmpty(accountName)) {
                    return "USS-C0202";
                }

                intent.putExtra("current_account", accountName);
                if (accountName.contains("@")) {
                    if (ApkUtil.isUserApkInstalled(context)) {
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                    } else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                    }
                } else {
                    if (ApkUtil.isUserApkInstalled(context)) {
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    } else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    }
                }
            } else {
                accountName = LocalAuthHelper.getAccount(context);

                if (TextUtils.isEmpty(accountName)) {
                    return "USS-C0202";
                }

                intent.putExtra("current_account", accountName);
                if (accountName.contains("@")) {
                    intent.setClass(context, ActivationbyMailActivity.class);
                } else {
                    intent.setClass(context, ActivationbyPhoneActivity.class);
                }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "USS-C1000";
        }

        return null;
    }

    /**
     * 账户信息界面
     *
     * @param context
     */
    public static String openMyselfInformation(Context context) {
        try {
            // Only ROM mode is supported here. Outside it a distinct code is returned and nothing
            // is launched.
            if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(context)) {
                if (!ApkUtil.supportsMyselfInformation(context)) {
                    return "USS-C0306";
                } else {
                    // Here the account is read only after the feature check, so an unsupported
                    // feature is reported even when no one is logged in.
                    String account = getAccount(context);
                    if (!TextUtils.isEmpty(account)) {
                        Intent intent = new Intent();
                        intent.putExtra("current_account", account);
                        if (ApkUtil.isUserApkInstalled(context)) {
                            intent.setClassName("com.lenovo.lsf.user",
                                    "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
                        } else {
                            intent.setClassName("com.lenovo.lsf",
                                    "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        return "USS-C0202";
                    }
                }
            } else {
                return "USS-C0305";
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "USS-C1000";
        }

        return null;
    }

    /**
     * The client will get the user account info from network.
     *
     * @param lsfContext     The Context of the activity calling this method.
     * @param lsfAppKey      lsf app key
     * @param lsfAppPassword lsf app password
     * @param userNameValue  user name value
     * @param keyType        key type
     * @return
     */
    public static String getUserInfoString(Context lsfContext,
                                           String lsfAppKey, String lsfAppPassword, String userNameValue,
                                           String keyType) {

        // The argument order changes here: keyType is passed before userNameValue.
        return AccountApi.getUserInfoString(lsfContext, lsfAppKey, lsfAppPassword, keyType,
                userNameValue);
    }

    /**
     * 获取账户信息
     *
     * @param lsfContext
     * @param lsfAppKey
     * @param lsfAppPassword
     * @return
     */
    public static AccountInfo getAccountInfo(Context lsfContext,
                                             String lsfAppKey, String lsfAppPassword) {

        AccountInfo accountInfo = new AccountInfo();

        // 请求服务器获取用户信息
        UserInfo info = AccountApi.getUserInfo(
                lsfContext, lsfAppKey, lsfAppPassword);

        // A non-empty error code ends the method early, and the returned AccountInfo carries only
        // that code.
        String errorCode = info.getErrorCode();
        if (!TextUtils.isEmpty(errorCode)) {
            accountInfo.setErrorMessage(errorCode);
            return accountInfo;
        }

        // 是否验证了safe mail
        accountInfo.setVerified(info.isVerified());

        // Binding is decided from the main account name first and from the alternate account
        // second.
        String bindPhone = info.getAccountName();

        // A null name returns a fixed error code. A name containing @ skips ahead to the alternate
        // account. A verified name without @ is itself the bound phone number. An unverified name
        // without @ also falls through to the alternate account.
        if (bindPhone == null) {
            // 未绑定
            accountInfo.setErrorMessage("USS-C0203");
            return accountInfo;
        } else if (bindPhone.contains("@")) {
            // 未绑定
            // 默认是false
        } else if (info.isVerified()) {
            // 已绑定
            accountInfo.setBinded(true);
            accountInfo.setPhoneNumber(bindPhone);
            return accountInfo;
        }

        // 备用账户
        AlternateAccount extras = info.getAlternateAccount();
        // A missing alternate account or a missing alternate name returns with only the verified
        // flag set, and binded stays false.
        if (extras == null)
            return accountInfo;

        String altErrorCode = extras.getName();
        if (altErrorCode == null)
            return accountInfo;

        // 是否绑定手机
        if (!altErrorCode.contains("@") && "1".equals(extras.getState())) {
            // 已绑定
            accountInfo.setBinded(true);
            accountInfo.setPhoneNumber(altErrorCode);
            return accountInfo;
        }

        return accountInfo;
    }

    /**
     * @param logoutListener
     */
    public final void setLogoutListener(OnLogoutFinishListener logoutListener) {
        // Only one listener is kept. A later call replaces the earlier one, and null turns
        // notifications off.
        this.logoutListener = logoutListener;
    }

    /**
     * Gets the device info string.
     *
     * @param lsfContext lsf context
     * @return DeviceInfo
     */
    public static String getDeviceInfo(Context lsfContext) {
        // Delegates fully to DeviceInfoUtil; the string format is decided there.
        return com.lenovo.lsf.lenovoid.utility.DeviceInfoUtil.getDeviceInfo(lsfContext);
    }

    /**
     * 通知sdk注销成功
     */
    public final void notifyLogoutFinish() {
        // Runs on the thread that delivers the receiver's broadcast, which for both registrations
        // here is the main thread.
        if (this.logoutListener != null) {
            this.logoutListener.onLogoutFinish();
        }
    }

    /**
     * Starts the given activity with the given context.
     *
     * @param context
     * @param intent
     */
    static void startActivitySafely(Context context, Intent intent) {
        // Calls startActivity directly, so any exception it throws reaches the caller.
        context.startActivity(intent);
    }

    /**
     * @param context
     */
    public final synchronized void registerLocalStatusReceiver(Context context) {
        // Initializes the environment itself, so this method can run without init.
        com.lenovo.lsf.lenovoid.utility.LsfEnvironment.getInstance().init(context);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Any earlier local receiver is unregistered first, so repeated calls never leave two
        // receivers handling the same broadcast.
        if (this.localLogoutReceiver != null) {
            lbm.unregisterReceiver(this.localLogoutReceiver);
        }
        this.localLogoutReceiver = new UserAuthManager$LogoutReceiver();
        // Only the sdk action is registered locally. The receiver accepts that action only when
        // the set bean turns platform communication off; otherwise these local broadcasts are
        // ignored.
        IntentFilter filter = new IntentFilter(
                "com.lenovo.lsf.sdk.LENOVOUSER_STATUS");
        lbm.registerReceiver(this.localLogoutReceiver, filter);
    }


    /**
     * @param lsfContext
     * @param requestId
     * @param isOpenFacebook
     * @param iListener      when it is null, the st is fetched synchronously and returned
     */

    public final String getSt(final Context lsfContext, final String requestId,
                              boolean isOpenFacebook, final OnAuthenListener iListener, Bundle params) {
        String st = null;
        // params is used only on the asynchronous path; the synchronous call never reads it.
        if (params == null) {
            params = new Bundle();
        }
        // The wrapper around this manager and iListener is built on both paths but passed on only
        // in the asynchronous one.
        OnAuthenListenerWrapper wrapper = new OnAuthenListenerWrapper(this, iListener);
        if (iListener != null) {
            LocalAuthHelper.requestStInfo(lsfContext, requestId,
                    wrapper, isOpenFacebook, params);
        } else {
            // 同步获取st数据
            STInfo _st_info = LocalAuthHelper.getStInfo(
                    lsfContext, requestId, isOpenFacebook);
            // The synchronous result is the token when one is present, otherwise the error code,
            // both as plain strings.
            if (_st_info.isStinfo()) {
                st = _st_info.getSt();
            } else {
                st = _st_info.getErrorCode();
            }
            return st;
        }

        // Asynchronous calls return null; the result reaches iListener through the wrapper.
        return null;
    }

    /**
     * 打开安全邮箱设置或绑定手机页面
     *
     * @param context
     * @return
     */

    public static String openSafemailSettings(Context context) {
        try {
            Intent intent = new Intent();

            // Follows the ROM branch of openSetSafemailActivity without checking isInRom, so the
            // target is always an external package.
            if (!ApkUtil.supportsSafemail(context)) {
                return "USS-C0306";
            } else {

                if (ApkUtil.isUserApkInstalled(context)) {
                    intent.setClassName("com.lenovo.lsf.user",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                } else {
                    intent.setClassName("com.lenovo.lsf",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                }
                // getAccount still routes by isInRom, so outside ROM the local account fills the
                // extra even though the activity is external.
                String account = getAccount(context);

                if (TextUtils.isEmpty(account)) {
                    return "USS-C0202";
                } else {
                    intent.putExtra("current_account", account);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("UserAuthManager", e.toString());
            return "USS-C1000";
        }

        return null;
    }

    /**
     * 跳转到激活页面，注意不检验是否在ROM中
     *
     * @param context
     * @return
     */
    public static String openActivationNoCheck(Context context) {

        try {
            Intent intent = new Intent();
            String accountName = null;

            // Like the ROM branch of openActivationActivity but without the isInRom check. The @
            // rule still chooses mail or phone activation.
            if (!ApkUtil.supportsActivation(context)) {
                return "USS-C0306";
            } else {
                accountName = getAccount(context);
                if (TextUtils.isEmpty(accountName)) {
                    return "USS-C0202";
                } else {
                    intent.putExtra("current_account", accountName);
                    if (accountName.contains("@")) {
                        if (ApkUtil.isUserApkInstalled(context)) {
                            intent.setClassName("com.lenovo.lsf.user",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        } else {
                            intent.setClassName("com.lenovo.lsf",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        }
                    } else {
                        if (ApkUtil.isUserApkInstalled(context)) {
                            intent.setClassName("com.lenovo.lsf.user",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                        } else {
                            intent.setClassName("com.lenovo.lsf",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                        }
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "USS-C1000";
        }

        return null;
    }

    /**
     * 账户信息跳转页面，注意不检验是否在ROM中
     *
     * @param context
     */
    public static String openMyselfInformationNoCheck(Context context) {
        try {
            // Behaves like the ROM branch of openMyselfInformation without requiring ROM mode.
            if (!ApkUtil.supportsMyselfInformation(context)) {
                return "USS-C0306";
            } else {
                String account = getAccount(context);
                if (!TextUtils.isEmpty(account)) {
                    Intent intent = new Intent();
                    intent.putExtra("current_account", account);
                    if (ApkUtil.isUserApkInstalled(context)) {
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
                    } else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    return "USS-C0202";
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "USS-C1000";
        }

        return null;
    }

    /**
     * 获取st
     *
     * @param lsfContext       Context
     * @param requestId        request id string
     * @param isOpenFacebook
     * @param onSTInfoListener when it is null, it is sync,otherwise async.
     * @return st info
     */
    public static STInfo getStInfo(Context lsfContext,
                                   String requestId, boolean isOpenFacebook,
                                   OnSTInfoListener onSTInfoListener) {
        Bundle bundle = new Bundle();
        // In ROM mode the listener is handed to RomAuthHelper, and its return value passes
        // straight back whether or not a listener was given.
        if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            return RomAuthHelper.getStInfo(lsfContext, requestId,
                    isOpenFacebook, onSTInfoListener, bundle);

        } else {
            // Outside ROM a null listener means a blocking call that returns STInfo. With a
            // listener the request is started and this method returns null.
            if (onSTInfoListener == null) {
                //同步
                return LocalAuthHelper.getStInfo(lsfContext,
                        requestId, isOpenFacebook);
            } else {
                LocalAuthHelper.requestStInfo(lsfContext, requestId,
                        onSTInfoListener, isOpenFacebook, bundle);
                LogUtil.debug("UserAuthManager", "getStData == null");
            }
        }

        return null;
    }

    /**
     * @param lsfContext
     * @param requestId
     * @param isOpenFacebook
     * @param onSTInfoListener
     * @param bundle
     */
    public static void requestStDataQuickLogin(Context lsfContext,
                                               String requestId, boolean isOpenFacebook,
                                               OnSTInfoListener onSTInfoListener, Bundle bundle) {
        LogUtil.info("UserAuthManager", "getStDataByQuickLogin");
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Always handled by LocalAuthHelper. In ROM mode auto_onekey_login is first put into the
        // bundle as false; that is the caller's own bundle when one was passed.
        if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            bundle.putBoolean("auto_onekey_login", false);
        }
        LocalAuthHelper.requestStInfo(lsfContext, requestId,
                onSTInfoListener, isOpenFacebook, bundle);

    }

    /**
     * Logs out the SDK account; not done when running in ROM.
     */
    public static boolean setSdkLogout(Context lsfContext, String appKey) {

        LogUtil.warn("UserAuthManager", "setSDKLogout");
        // Returns true only when an app key is given and ROM mode is off, which is exactly when
        // LogoutHelper.logout runs. Otherwise nothing happens and the result is false.
        if (appKey != null
                && !com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
            LogoutHelper.logout(
                    lsfContext, appKey, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取用户实名状态信息
     *
     * @param context 上下文
     * @return String[] 实名状态信息
     */
    public static String[] getRealNameStatus(Context context, String appKey,
                                             String appPassword) {

        LogUtil.warn("UserAuthManager", "getifRealNameStat");
        // The returned string is split on underscores. For example, x_y gives the array [x, y],
        // and a string without any underscore gives a one-element array holding the whole string.
        return AccountApi.getRealNameStatus(context, appKey,
                appPassword).split("_");

    }

    /**
     * 请求实名信息
     *
     */
    public static String getUserAccountInfo(Context context, String appKey,
                                            String appPassword) {

        com.lenovo.lsf.lenovoid.UserStatus us = AccountApi.getUserStatus(context, appKey, appPassword);
        // Either the info or the error code is returned, so callers must tell the two apart by
        // content.
        if (us.getErrorCode() == null) {
            return us.getInfo();
        } else {
            return us.getErrorCode();

        }
    }

    /**
     * 打开填写实名信息（或认证信息）的登录页面<br>
     *
     * @param lsfContext Context
     * @param ridKey     rid key
     */
    public static void openRealNameAuth(Context lsfContext, String ridKey) {
        Intent intent;
        String appName = null;

        try {
            // The app label is looked up for the realname screen. If the package is not found,
            // appName stays null and the launch still goes ahead.
            appName = lsfContext
                    .getPackageManager()
                    .getPackageInfo(lsfContext.getPackageName(),
                            PackageManager.GET_SIGNATURES).applicationInfo
                    .loadLabel(lsfContext.getPackageManager()).toString();

        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {
            // In ROM mode a fixed external activity is started with no extras. Otherwise the SDK's
            // own activity receives appName and the rid key. Launch failures are only logged, and
            // the caller gets no result either way.
            if (com.lenovo.lsf.lenovoid.utility.LsfEnvironment.isInRom(lsfContext)) {
                intent = new Intent();
                intent.setClassName(
                        "com.lenovo.lsf",
                        "com.lenovo.lsf.lenovoid.ui.RealNameActivity");
                lsfContext.startActivity(intent);
            } else {
                intent = new Intent(lsfContext,
                        RealnameAuthActivity.class);
                intent.putExtra("appName", appName);
                intent.putExtra("rid", ridKey);
                lsfContext.startActivity(intent);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 设置DEBUG模式，便于查看log
     *
     * @param state true is for enabling debug mode.
     *              <p/>
     */
    public static void setDebugMode(boolean state) {
        // Sets LogUtil's debug flag for the whole process, affecting every log call in this class.
        LogUtil.setDebug(state);
    }

    /**
     * 设置第三方登录的监听，平台没有提供的登录方式需要交给第三方APP进行处理,当用户选择第三方登录时，会回调listener的该方法
     *
     * @param listener
     */
    public static void setThirdLoginListener(OnThirdLoginListener listener) {
        // Stored in the shared ListenerHolder, which has one slot per listener type, so a later
        // call replaces the earlier listener.
        com.lenovo.lsf.lenovoid.ListenerHolder.getInstance().thirdLoginListener = listener;
    }

    /**
     * 为SDK提供调用相机、相册的接口
     *
     * @param listener 回调，用于传入用户选取或拍摄的图片本地路径
     */
    public static void setPhotoCallBackListener(
            OnPhotoCallBackListener listener) {
        // Same single-slot rule: the newest photo listener replaces any earlier one.
        com.lenovo.lsf.lenovoid.ListenerHolder.getInstance().photoCallBackListener = listener;
    }

    /**
     * 获取需要差异化适配的参数集合
     *
     * @param context
     * @return LenovoSetBean
     */
    public static LenovoSetBean getSetBean(Context context) {
        // The same lookup the receiver uses to choose which status action it accepts.
        return SetBeanUtil.getSetBean(context);
    }

    /**
     * 更新用户身份信息
     *
     * @param lsfContext
     * @param onUserInfoListener
     * @param at
     */
    public final void requestUkiInfo(Context lsfContext,
                                     OnUkiInfoListener onUserInfoListener, String at) {
        // Each call starts a new thread, and the result arrives through onUserInfoListener rather
        // than as a return value.
        new GetUkiInfoThread(this, lsfContext, at, onUserInfoListener).start();
    }

    /**
     * 更新用户身份信息
     *
     * @param lsfContext
     * @param onUserInfoListener
     * @param nkey
     */
    public final void requestUkiInfoAlt(Context lsfContext,
                                        OnUkiInfoListener onUserInfoListener, String nkey) {
        // Same as requestUkiInfo, but passes nkey to GetUkiInfoThreadAlt in place of at.
        new GetUkiInfoThreadAlt(this, lsfContext, nkey,
                onUserInfoListener).start();
    }

}
