/*
 * Static front end for account sign-in: each method gets the UserAuthService singleton and then
 * either hands off to it, queries AccountQuery or SsoAuthHelper, reads the local "meta" table, or
 * opens a screen by Intent. Many methods branch on AccountUtils.hasAccountOnDevice. When it is
 * true, screens are named in an external account package and the user name comes from the service.
 * Otherwise in-app activities are used and NormalUserAuth supplies the name. Listeners are not
 * handed to screens; they are stored on the CallbackRegistry singleton, so they must be set before
 * the flow starts. Many failures come back as returned "USS-" code strings rather than exceptions.
 */
package com.lenovo.lsf.lenovoid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.account.PsUserSettingActivity;
import com.lenovo.lsf.account.qrcode.ui.CaptureActivity;
import com.lenovo.lsf.lenovoid.data.DBDataStorage;
import com.lenovo.lsf.lenovoid.data.DataStorage;
import com.lenovo.lsf.lenovoid.query.AccountQuery;
import com.lenovo.lsf.lenovoid.query.AccountQueryResult;
import com.lenovo.lsf.lenovoid.query.BindInfo;
import com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity;
import com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity;
import com.lenovo.lsf.lenovoid.ui.RealnameAuthActivity;
import com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity;
import com.lenovo.lsf.lenovoid.userauth.LogoutHelper;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.lenovo.lsf.lenovoid.userauth.SsoAuthHelper;
import com.lenovo.lsf.lenovoid.userauth.UserAuthService;
import com.lenovo.lsf.lenovoid.utility.AccountStringUtil;
import com.lenovo.lsf.lenovoid.utility.AccountUtils;
import com.lenovo.lsf.lenovoid.utility.ConfigUtils;
import com.lenovo.lsf.lenovoid.utility.DeviceUtil2;
import com.lenovo.lsf.lenovoid.utility.ErrorRecorder;
import com.lenovo.lsf.lenovoid.utility.LenovoSetBean;
import com.lenovo.lsf.lenovoid.utility.LogUtil2;
import com.lenovo.lsf.lenovoid.utility.PreferencesHelper;

public class LenovoIDApi {
    public static final String PRE_USERNAME = "username";
    public static final String PRE_AUTHTOKEN = "authToken";
    /**
     * Holds the string "2", which matches the status value that getAppStatus and getStatus treat
     * as online.
     */
    public static final String LENOVOUSER_ONLINE = String.valueOf(2);
    /**
     * Holds the string "1", the same value getStatus assigns to its local status when no account
     * name is found.
     */
    public static final String LENOVOUSER_OFFLINE = String.valueOf(1);
    public static final String PRE_AUTO_TRY_NORMAL_LOGIN = "auto_try_normal_login";
    public static final String PRE_AUTO_ONEKEY_LOGIN = "auto_onekey_login";
    public static final String PRE_AUTO_ONEKEY_LOGIN_NO_UI_AND_SSO = "auto_onekey_login_no_ui_sso";
    public static final String PRE_AUTO_ONEKEY_LOGIN_TIME_OUT = "auto_onekey_login_time_out";

    /**
     * The class holds no instance state; every member is static, so this constructor only blocks
     * instantiation.
     */
    private LenovoIDApi() {
    }

    /**
     * Asynchronous ST request with the QR-login flag false and no option bundle. The caller's
     * listener is wrapped in AuthenCallbackOne; the other listener overloads use different wrapper
     * types, so the same OnAuthenListener may be driven differently depending on which overload is
     * called.
     */
    public static void getStData(Context context, String appid,
                                 OnAuthenListener onAuthenListener,
                                 OnThirdLoginListener onThirdLoginListener) {
        AuthenCallbackOne listener = new AuthenCallbackOne(onAuthenListener);
        // The third-login callback is written to the registry before getStInfo starts, so it is
        // already in place when the request begins.
        setThirdLogin(context, onThirdLoginListener, appid);
        UserAuthService.getInstance().getStInfo(context, appid, false, listener, null);
    }

    /**
     * The only listener overload that forwards a caller option Bundle; the QR flag and bundle go
     * to getStInfo unchanged.
     */
    public static void getStData(Context context, String appid,
                                 OnAuthenListener onAuthenListener,
                                 boolean showqrlogin,
                                 OnThirdLoginListener onThirdLoginListener,
                                 Bundle option) {
        AuthenCallbackThree listener = new AuthenCallbackThree(onAuthenListener);
        setThirdLogin(context, onThirdLoginListener, appid);
        UserAuthService.getInstance().getStInfo(context,appid,showqrlogin,listener, option);
    }


    /**
     * Same as the bundle overload, but wraps the listener in AuthenCallbackTwo and passes null
     * options.
     */
    public static void getStData(Context context,
                                 String appid,
                                 OnAuthenListener onAuthenListener,
                                 boolean showqrlogin,
                                 OnThirdLoginListener onThirdLoginListener) {
        AuthenCallbackTwo listener = new AuthenCallbackTwo(onAuthenListener);
        setThirdLogin(context, onThirdLoginListener, appid);
        UserAuthService.getInstance().getStInfo(context, appid, showqrlogin, listener, null);
    }

    /**
     * Listener-less form: the STInfo returned by getStInfo goes straight back to the caller. The
     * QR-login flag is passed as true here, unlike the string-returning getStData(context, appid).
     */
    public static STInfo getStDataInfoEx(Context context, String appid) {
        return UserAuthService.getInstance().getStInfo(context, appid, true, null, null);
    }

    /**
     * Passes the OnSTInfoListener to getStInfo without a wrapper, with the QR flag true and no
     * options.
     */
    public static void getStDataInfoEx(Context context,
                                       String appid,
                                       OnSTInfoListener onSTInfoListener,
                                       OnThirdLoginListener onThirdLoginListener) {
        setThirdLogin(context, onThirdLoginListener, appid);
        UserAuthService.getInstance().getStInfo(context, appid, true, onSTInfoListener, null);
    }

    /**
     * Same as the previous overload, but forwards the caller's option bundle.
     */
    public static void getStDataInfoEx(Context context ,
                                       String appid,
                                       OnSTInfoListener onSTInfoListener,OnThirdLoginListener onThirdLoginListener,
                                       Bundle option) {
        setThirdLogin(context, onThirdLoginListener, appid);
        UserAuthService.getInstance().getStInfo(context, appid, true, onSTInfoListener, option);
    }

    /**
     * Success and failure share one return type: the token when isStinfo() is true, otherwise the
     * error code string. The caller has to tell them apart by content. The QR flag is false here.
     */
    public static String getStData(Context context, String appid) {
        STInfo info = UserAuthService.getInstance().getStInfo(context, appid, false, null, null);
        if (info.isStinfo()) {
            return info.getSt();
        }
        return info.getErrorCode();
    }

    /**
     * Like the previous method, but the caller picks the QR-login flag.
     */
    public static String getStData(Context context, String appid, boolean showqrlogin) {
        STInfo info = UserAuthService.getInstance().getStInfo(context, appid, showqrlogin, null, null);
        if (info.isStinfo()) {
            return info.getSt();
        }
        return info.getErrorCode();
    }

    /**
     * Only the listener is used: it replaces CallbackRegistry.thirdLoginCallback, so passing null
     * clears any earlier callback. The context and appid arguments are not read.
     */
    public static void setThirdLogin(Context context,
                                     OnThirdLoginListener onThirdLoginListener, String appid) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        CallbackRegistry registry = CallbackRegistry.getInstance();
        registry.thirdLoginCallback = onThirdLoginListener;
    }

    /**
     * Argument order changes on the hand-off: language is passed before checkCode to
     * AccountQuery.checkAccount, so keep that order if either signature changes.
     */
    public static String checkAccount(Context context,String appid, String userName, String checkCode, String language) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        return AccountQuery.checkAccount(context, appid, userName, language, checkCode);
    }

    /**
     * Builds an AccountInfo from one AccountQuery lookup. A non-empty error string short-circuits,
     * and verified is then left unset. A null user name gives "USS-C0203". A verified name without
     * "@" counts as a bound phone. Otherwise a bind record is checked. Example: the name
     * "13800000000" with verified true gives binded true and that number as the phone.
     */
    public static AccountInfo getAccountInfo(Context context, String appid, String userQuery) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        final AccountInfo accountInfo = new AccountInfo();
        final AccountQueryResult result = AccountQuery.getAccountInfo(context, appid, userQuery);
        final String errorString = result.getError();
        if (!TextUtils.isEmpty(errorString)) {
            accountInfo.setErrorMessage(errorString);
            return accountInfo;
        } else {
            accountInfo.setVerified(result.isVerified());
            final String userName = result.getUserName();
            if (userName == null) {
                accountInfo.setErrorMessage("USS-C0203");
            } else if (!userName.contains("@") && result.isVerified()) {
                accountInfo.setBinded(true);
                accountInfo.setPhoneNumber(userName);
            } else {
            	BindInfo bindInfo = result.getBindInfo();
            	if(bindInfo != null){
            		String referencedUserName = bindInfo.getName();
	            	// The bound name counts as a phone only if it has no "@" and the bind status
	            	// is exactly the string "1". Any other status leaves binded false and no phone
	            	// set.
	            	if(referencedUserName != null && !referencedUserName.contains("@") && "1".equals(bindInfo.getStatus())){
	            		accountInfo.setBinded(true);
	                    accountInfo.setPhoneNumber(referencedUserName);
	            	}
            	}
            }

            return accountInfo;
        }
    }

    /**
     * Tries the local "meta" table first, under the key "Location#" plus the record key built from
     * appid and context. Only when no row yields a non-null value does it fall back to a network
     * account query for userName. Unlike getUserId, the stored value is returned without decoding.
     */
    public static String getRegistLogcation(Context context, String appid, String userName) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        final DataStorage dataStorage = DataStorage.getInstance();
        if (dataStorage == null) {
            throw new NullPointerException();
        }

        String location = null;
        DBDataStorage.DatabaseHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            String recordKey = AccountStringUtil.toRecordKey(appid, context);
            helper = new DBDataStorage.DatabaseHelper(context);
            db = helper.getReadableDatabase();
            // The query selects the single "value" column by exact key match; the key string is
            // built here and bound as a selection argument.
            cursor = db.query("meta", new String[] { "value" }, "key = ?",
                    new String[] { new StringBuilder().append("Location#")
                            .append(recordKey).toString() }, null, null, null);

            // Only the first matching row is read; any further rows are ignored.
            if ((cursor != null) && (cursor.moveToNext()))
            location = cursor.getString(0);
        }
        catch (Exception e) {
            // Any failure while opening or reading is printed and treated as a cache miss, so
            // location stays null and the network fallback runs.
            e.printStackTrace();
        }
        finally {
            // Cursor, database and helper are closed in that order, each in its own try, so a
            // failure closing one does not skip the others.
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (Exception e) {
            }
            if (db != null) {
                try {
                    db.close();
                }
                catch (Exception e) {
                }
            }
            if (helper != null) {
                try {
                    helper.close();
                }
                catch (Exception e) {
                }
            }
        }
        // Only null triggers the fallback; an empty string stored in the table is returned as
        // found.
        if (location != null) {
            return location;
        }
        // The fallback uses userName, not the current signed-in name, and its result is not
        // written back to the table.
        return AccountQuery.getAccountInfo(context, appid, userName).getLocation();
    }

    /**
     * The appid argument is not forwarded; only the context and listener reach the service.
     */
    public static void init(Context context, String appid, OnInitFinishListener onInitFinishListener) {
        UserAuthService.getInstance().init(context, onInitFinishListener);
    }

    public static void unInit(Context context) {
        UserAuthService.getInstance().unInit(context);
    }

    /**
     * Returns the configuration bean from ConfigUtils; appid plays no part.
     */
    public static LenovoSetBean getCustomBean(Context ctx, String appid) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        return ConfigUtils.getSetBean(ctx);
    }

    /**
     * Picks the phone sign-up screen unless mail is enabled and phone is not. Example: phone=false
     * with mail=true opens the email screen; phone=false with mail=false still opens the phone
     * screen. Both activities are named inside the caller's own package and get the appid as
     * "rid".
     */
    public static void showRegisterPage(Context context,String appid) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        final LenovoSetBean setBean = ConfigUtils.getSetBean(context);
        if (setBean.login_coo_phone || !setBean.login_coo_mail) {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(),
                    "com.lenovo.lsf.lenovoid.ui.RegistByPhoneActivity");
            intent.putExtra("rid", appid);
            intent.putExtra("appPackageName", context.getPackageName());
            // No FLAG_ACTIVITY_NEW_TASK is set here, unlike the bind and activation pages, so the
            // context passed in should be an Activity.
            context.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(),
                    "com.lenovo.lsf.lenovoid.ui.RegistByEmailActivity");
            intent.putExtra("rid", appid);
            intent.putExtra("appPackageName", context.getPackageName());
            context.startActivity(intent);
        }
    }

    /**
     * Logs out only when a user name exists and no device account is present, returning true in
     * that case. With a device account, or with no user name, nothing is done and false is
     * returned.
     */
    public static boolean setLogout(Context context) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        // The user name is fetched before the null check on the service, so getUserName runs
        // first.
        String userName = getUserName(context);
        if (authInstane == null) {
            throw new NullPointerException();
        }
        LogUtil2.logDebug("UserAuthManager", "setSDKLogout");

        if ((userName != null)&&(!AccountUtils.hasAccountOnDevice(context))) {
            LogoutHelper.logout(context, userName, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides only from SsoAuthHelper's login status, whatever the device-account state; getStatus
     * below also consults NormalUserAuth when there is no device account.
     */
    public static LOGIN_STATUS getAppStatus(Context context) {
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        if (SsoAuthHelper.getLoginStatus(context) == 2) {
            return LOGIN_STATUS.ONLINE;
        }
        return LOGIN_STATUS.OFFLINE;
    }

    /**
     * Returns null when the scanner screen was started. It returns "USS-C0202" when no user name
     * is available and "USS-C0306" when anything in the try throws. The current account name is
     * passed as "current_account".
     */
    public static String loginByQrScan(Context context) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        String userName = null;
        String ret= null;
        try {
            Intent intent = new Intent();
            // A device account routes to the scanner in the external package with the service's
            // user name. Without one, the in-app CaptureActivity is used with NormalUserAuth's
            // name.
            if (AccountUtils.hasAccountOnDevice(context)) {
                intent.setClassName("com.lenovo.lsf", "com.lenovo.lsf.account.qrcode.ui.CaptureActivity");
                userName = authInstane.getUserName(context);
            } else {
                intent.setClass(context, CaptureActivity.class);
                userName = NormalUserAuth.getAccountName(context);
            }
            if (!TextUtils.isEmpty(userName)) {
                intent.putExtra("current_account", userName);
                context.startActivity(intent);
            }else{
				ret= "USS-C0202";
			}
        } catch (Exception e) {
			LogUtil2.log("UserAuthManager", e.toString());
			ret= "USS-C0306";
        }
        
       return ret;
    }

    /**
     * Delegates directly to the service; other methods here use this as the current-user check.
     */
    public static String getUserName(Context context) {
        return UserAuthService.getInstance().getUserName(context);
    }

    /**
     * Resolves the user id in stages and stops at the first non-empty result. Device-account path:
     * AccountManager user data (only in the account app's own package), then the local "meta"
     * table, then a server query that is cached. Other path: NormalUserAuth, then a server query
     * that is stored. The userName argument is used only for the server queries; the signed-in
     * check uses getUserName.
     */
    public static AccountInfo getUserId(Context context,String appid, String userName) {
        AccountInfo accountInfo = new AccountInfo();
        String username = getUserName(context);

        if (TextUtils.isEmpty(username)) {
            accountInfo.setErrorMessage("USS-C0202");
            return accountInfo;
        }
        final UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }

        // This default survives only when the package check below finds no account of the expected
        // type; every other path overwrites userId.
        String userId = "USS-C0202";
        if (AccountUtils.hasAccountOnDevice(context)) {
            boolean resolved = false;
            // AccountManager is read only when the host app's package name matches the account
            // package; other apps go straight to the storage lookup.
            if (("com.lenovo.lsf.user".equals(context.getPackageName()))) {
                LogUtil2.log("SSOSingleUserAuth", "getUserId  case 0");
                try {
                    Account account = SsoAuthHelper.getAccount(context, AccountUtils.getAccountPackage(context));
                    if (account == null) {
                        // no account of this type: reported as "USS-C0202"
                        resolved = true;
                    } else {
                        AccountManager accountManager = AccountManager.get(context);

                        userId = accountManager.getUserData(account, "LenovoUser#Userid");
                        // An empty value from AccountManager leaves resolved false, so the storage
                        // lookup still runs. Any exception in this block also leaves resolved
                        // false.
                        resolved = !TextUtils.isEmpty(userId);
                    }
                } catch (Exception e) {
                }
            }

            if (!resolved) {
	            //Trying to get userId from the storage;
                LogUtil2.log("SSOSingleUserAuth", "getUserId  case 1");
                // Only checks that the storage singleton exists; the table is read through a fresh
                // DatabaseHelper below.
                if (DataStorage.getInstance() == null) {
                    throw new NullPointerException();
                }
                String value = null;
                DBDataStorage.DatabaseHelper helper = null;
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    String key = AccountStringUtil.toRecordKey(appid, context);
                    helper = new DBDataStorage.DatabaseHelper(context);
                    db = helper.getReadableDatabase();
                    // The key is "Userid#" plus the record key from appid and context, the same
                    // scheme getRegistLogcation uses with "Location#".
                    cursor = db.query("meta", new String[] { "value" }, "key = ?",
                            new String[] { new StringBuilder().append("Userid#")
                                    .append(key).toString() }, null, null, null);

                    if ((cursor != null) && (cursor.moveToNext())) {
                        value = cursor.getString(0);
                        try {
                            // Stored ids are encoded with the context. A decode failure keeps the
                            // raw row value instead of discarding it.
                            value = AccountStringUtil.decodeValue(value, context);
                        } catch (Exception e) {
                            // keeps the stored value when it cannot be decoded
                        }
                    }
                }
                catch (Exception e) {
                }
                finally {
                    try {
                        if (cursor != null)
                            cursor.close();
                    }
                    catch (Exception e) {
                    }
                    if (db != null) {
                        try {
                            db.close();
                        }
                        catch (Exception e) {
                        }
                    }
                    if (helper != null) {
                        try {
                            helper.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
                // Overwrites userId with the table result, which is null when no row matched or
                // the read failed.
                userId = value;

	            if (TextUtils.isEmpty(userId)){
	                LogUtil2.log("SSOSingleUserAuth", "getUserId  case 2");
	                // The SSO user name is read here to serve as the cache key when the server
	                // result is saved.
	                String name = SsoAuthHelper.getUserName(context);
	                LogUtil2.log("SSOSingleUserAuth", "getUserId  case 3");
	                AccountQueryResult info = SsoAuthHelper.queryAccountInfo(context, appid, userName);
	                // A null result from the query maps to "USS-C0206".
	                if (info == null) {
		                userId = "USS-C0206";
				    } else {
	            	    LogUtil2.log("SSOSingleUserAuth", "info == " + info.getError());
	                    userId = info.getUserId();
	
	                    if (!TextUtils.isEmpty(userId)) {
	                	    LogUtil2.log("SSOSingleUserAuth", "getUserId  case 4");
	                        // A server-found id is cached under the SSO user name, so the next
	                        // call can be served from storage.
	                        DataStorage.getInstance().saveValue(context, name, userId);
	                    } else {
	                	    // When the server gives no id, its error string becomes userId; the
	                	    // final check turns it into an error message.
	                	    userId = info.getError();
	                    }
	                }
	            }
            }
        }else{
			// No device account: the id kept by NormalUserAuth is tried first.
			userId = NormalUserAuth.getUserId(context);

	        if (TextUtils.isEmpty(userId)) {
	            LogUtil2.log("UserAuthManager", "getUserId  case 3");
	            AccountQueryResult info = SsoAuthHelper.queryAccountInfo(context, appid, userName);
	            if (info == null) {
	            	userId = "USS-C0206";
	            } else {
	                LogUtil2.log("UserAuthManager", "info == " + info.getError());
	                userId = info.getUserId();
	
	                if (!TextUtils.isEmpty(userId)) {
	                    LogUtil2.log("UserAuthManager", "getUserId  case 4");
	                    String current = authInstane.getUserName(context);
	                    // This path saves through store with the "Userid" tag and the service's
	                    // current user name, rather than saveValue as in the device-account path.
	                    DataStorage.getInstance().store(context, "Userid", current, userId, null);
	                } else {
				        userId = info.getError();
	                }
	            }
	        }
        }
        // Final classification: an empty value gives "USS-C1000", and any value starting with
        // "USS-" is reported as an error. Anything else is the id. Example: "USS-C0206" becomes
        // the error message, while "12345" becomes the user id.
        if (TextUtils.isEmpty(userId)) {
        	accountInfo.setErrorMessage("USS-C1000");
        } else if (userId.startsWith("USS-")) {
        	accountInfo.setErrorMessage(userId);
        } else {
            accountInfo.setUserId(userId);
        }
        return accountInfo;
    }

    /**
     * With a device account, online means an SSO login status of 2. Without one, online means
     * NormalUserAuth reports a non-null account name, so an empty name still counts as online.
     */
    public static LOGIN_STATUS getStatus(Context context) {
        final UserAuthService authInstance = UserAuthService.getInstance();
        if (authInstance == null) {
            throw new NullPointerException();
        }

        if (AccountUtils.hasAccountOnDevice(context)) {
            if (SsoAuthHelper.getLoginStatus(context) == 2) {
                return LOGIN_STATUS.ONLINE;
            } else {
                return LOGIN_STATUS.OFFLINE;
            }
        }else {
            String userName = NormalUserAuth.getAccountName(context);
            int status;
            if (userName == null) {
                LogUtil2.log("NormalSingleUserAuth", "getStatus offline");
                status = 1;
            } else {
                status = 2;
            }

            if (status == 2) {
                return LOGIN_STATUS.ONLINE;
            } else {
                return LOGIN_STATUS.OFFLINE;
            }

        }
    }

    /**
     * Returns DeviceUtil2's device id; the service is only checked for presence.
     */
    public static String getDeviceId(Context context) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        return DeviceUtil2.getDeviceId(context);
    }

    /**
     * 获取最近一次出错后的错误编码
     */
    public static String getLastError(Context context) {
        // Reads the process-wide ErrorRecorder singleton; the context is not used.
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        return ErrorRecorder.getInstance().getLastErrorCode();
    }

    /**
     * 获取最近一次出错后的错误信息
     */
    public static String getLastErrorString(Context context) {
        // Same source as getLastError, but returns the message instead of the code.
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        return ErrorRecorder.getInstance().getLastErrorMessage();
    }

    /**
     * The flag is inverted: passing true sets the static LogUtil2.enabled to false, and this
     * affects logging for the whole process.
     */
    public static void removeLog(boolean removeLog) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        LogUtil2.enabled = !removeLog;
    }

    /**
     * Returns null once the bind screen is started. With a device account, it returns "USS-C0306"
     * early when the alternate account app support check fails. The screen is taken from the user
     * app package if that app is enabled, otherwise from the other package. Without a device
     * account the in-app activity is used.
     */
    public static String showBindPage(Context context) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }

        String ret = null;
        String current = null;
        try {
            Intent intent = new Intent();
            if (AccountUtils.hasAccountOnDevice(context)) {
                if (!AccountUtils.supportsAccountAppAlt(context))
                {
                    return "USS-C0306";
                }
                if (AccountUtils.isUserAppEnabled(context))
                    intent.setClassName("com.lenovo.lsf.user",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                else
                    intent.setClassName("com.lenovo.lsf",
                            "com.lenovo.lsf.lenovoid.ui.SetSafemailOrBindPhoneNumActivity");
                current = authInstane.getUserName(context);
            } else {
                intent.setClass(context, SetSafemailOrBindPhoneNumActivity.class);
                current = NormalUserAuth.getAccountName(context);
            }
            // The screen is started only with a non-empty current name; otherwise "USS-C0202" is
            // returned.
            if (!TextUtils.isEmpty(current)) {
                intent.putExtra("current_account", current);
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
				ret= "USS-C0202";
			}
        } catch (Exception e) {
			LogUtil2.log("UserAuthManager", e.toString());
			// An exception here maps to "USS-C1000", whereas loginByQrScan maps the same situation
			// to "USS-C0306".
			ret= "USS-C1000";
        }
        
        return ret;
    }

    /**
     * Returns true whenever a user name exists, even if the launch below throws, because those
     * exceptions are only printed. A device account opens the external real-name screen with no
     * extras. Otherwise the in-app screen receives the app label and appid.
     */
    public static boolean showRealNamePage(Context context, String appid){
        String userName = getUserName(context);
        if (userName != null) {
            UserAuthService authInstane = UserAuthService.getInstance();
            if (authInstane == null) {
                throw new NullPointerException();
            }

            String applicationName = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);
                // The app label is passed as "appName"; it stays null if the package lookup fails.
                applicationName = info.applicationInfo.loadLabel(packageManager)
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                Intent intent = null;
                if (AccountUtils.hasAccountOnDevice(context)) {
                    intent = new Intent();
                    intent.setClassName("com.lenovo.lsf",
                            "com.lenovo.lsf.lenovoid.ui.RealNameActivity");
                    context.startActivity(intent);
                } else {
                    intent = new Intent(context, RealnameAuthActivity.class);
                    intent.putExtra("appName", applicationName);
                    intent.putExtra("rid", appid);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The verify callback is stored before any checks, so it stays registered even when this
     * returns "USS-C0306" or "USS-C0202". A name containing "@" opens mail activation; any other
     * name opens phone activation.
     */
    public static String showActivePage(Context context, OnVerifyListener listener) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
          String ret= null;	
        try {
            Intent intent = new Intent();
            CallbackRegistry registEntry = CallbackRegistry.getInstance();
            registEntry.verifyCallback = listener;
            if (AccountUtils.hasAccountOnDevice(context)) {
                if(!AccountUtils.supportsAccountApp(context))
                {
                   return "USS-C0306";
                }
                String userName = authInstane.getUserName(context);
                if (!TextUtils.isEmpty(userName)) {
                    intent.putExtra("current_account", userName);
                    // These unbraced if/else chains pair up as follows: the first else belongs to
                    // the user-app check inside the "@" branch, and the second else belongs to the
                    // "@" check. The result is mail activation for "@" names and phone activation
                    // otherwise, each in the enabled package.
                    if (userName.contains("@"))
                        if (AccountUtils.isUserAppEnabled(context))
                            intent.setClassName("com.lenovo.lsf.user",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        else {
                            intent.setClassName("com.lenovo.lsf",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        }
                    else if (AccountUtils.isUserAppEnabled(context))
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else{
				ret= "USS-C0202";
			  }
            } else {
                String userName = NormalUserAuth.getAccountName(context);
                if (!TextUtils.isEmpty(userName)) {
                    intent.putExtra("current_account", userName);
                    if (userName.contains("@"))
                        intent.setClass(context, ActivationbyMailActivity.class);
                    else {
                        intent.setClass(context, ActivationbyPhoneActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else{
				ret= "USS-C0202";
			  }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret= "USS-C1000";
        }
		

        return ret;
    }

    /**
     * Same routing and return codes as the listener overload, but it leaves CallbackRegistry
     * untouched, so any earlier verify callback remains in place.
     */
    public static String showActivePage(Context context){

        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }

        String ret= null;
        try {
            Intent intent = new Intent();
            if (AccountUtils.hasAccountOnDevice(context)) {
                if(!AccountUtils.supportsAccountApp(context))
                {
                   return "USS-C0306";  
                }
                String userName = authInstane.getUserName(context);
                if (!TextUtils.isEmpty(userName)) {
                    intent.putExtra("current_account", userName);
                    if (userName.contains("@"))
                        if (AccountUtils.isUserAppEnabled(context))
                            intent.setClassName("com.lenovo.lsf.user",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        else {
                            intent.setClassName("com.lenovo.lsf",
                                    "com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity");
                        }
                    else if (AccountUtils.isUserAppEnabled(context))
                        intent.setClassName("com.lenovo.lsf.user",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    else {
                        intent.setClassName("com.lenovo.lsf",
                                "com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else{
                   ret= "USS-C0202";
                }
            } else {
                String userName = NormalUserAuth.getAccountName(context);
                if (!TextUtils.isEmpty(userName)) {
                    intent.putExtra("current_account", userName);
                    if (userName.contains("@"))
                        intent.setClass(context, ActivationbyMailActivity.class);
                    else {
                        intent.setClass(context, ActivationbyPhoneActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else{
                   ret= "USS-C0202";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
             ret= "USS-C1000";
        }

        return ret;
     
    }

    /**
     * Works only with a device account: it returns "USS-C0305" without one and "USS-C0306" when
     * the newer account app support check fails. It returns "USS-C0202" for an empty user name and
     * "USS-C1000" on an exception. Null means the profile screen was started.
     */
    public static String showUkiInfoPage(Context context) {

        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        String ret= null;
		      
        try {
            if (AccountUtils.hasAccountOnDevice(context)) {
                if(AccountUtils.supportsAccountAppNew(context))
                {
					
					String userName = authInstane.getUserName(context);
                	if (!TextUtils.isEmpty(userName)) {
	                    Intent intent = new Intent();
	                    intent.putExtra("current_account", userName);
	                    if (AccountUtils.isUserAppEnabled(context))
	                        intent.setClassName("com.lenovo.lsf.user", "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
	                    else {
	                        intent.setClassName("com.lenovo.lsf", "com.lenovo.lsf.lenovoid.ui.MyselfInformationActivity");
	                    }
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    context.startActivity(intent);
					
					 }else{
	                   ret= "USS-C0202"; 
					}
                }else{
                   ret="USS-C0306"; 
                }
            
            }else {
               ret= "USS-C0305";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret= "USS-C1000";
        }

        return ret;

    }

    /**
     * Only replaces the registry's nick-name callback; the context and appid are not read.
     */
    public static void setNiceNameCallBack(Context context, OnNickNameCallBackListener niceNameCallBack, String appid) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        CallbackRegistry registry = CallbackRegistry.getInstance();
        registry.nickNameCallback = niceNameCallBack;
    }

    /**
     * Only replaces the registry's photo callback; the context and appid are not read.
     */
    public static void setPhotoCallBack(Context context, OnPhotoCallBackListener photoCallBack, String appid) {
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        CallbackRegistry registry = CallbackRegistry.getInstance();
        registry.photoCallback = photoCallBack;
    }

    /**
     * Passes the access token straight to the service; the result arrives through the listener.
     */
    public static void getUkiFullname(Context context, OnUkiInfoListener listener, String accessToken) {
        UserAuthService.getInstance().fetchUkiFullname(context, listener, accessToken);
    }

    public static void getUkiInfo(Context context, OnUkiInfoListener listener, String accessToken) {
        UserAuthService.getInstance().fetchUkiInfo(context, listener, accessToken);
    }

    /**
     * The listener is held by the service, not by CallbackRegistry.
     */
    public static void setLogoutFinishListener(OnLogoutFinishListener listener) {
        UserAuthService.getInstance().setLogoutFinishListener(listener);
    }
    
    /**
     * Opens the account settings screen. The third-login callback is stored only after the app
     * label lookup succeeds, so a NameNotFoundException skips that registration. Launch failures
     * are printed and nothing is returned.
     */
    public static void showAccountPage(Context context, String rid, OnThirdLoginListener onThirdLoginListener){
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        String applicationName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            applicationName = info.applicationInfo.loadLabel(packageManager).toString();
            CallbackRegistry registry = CallbackRegistry.getInstance();
            registry.thirdLoginCallback = onThirdLoginListener;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent();
            if (AccountUtils.hasAccountOnDevice(context)) {
                if (AccountUtils.isUserAppEnabled(context)) {
                    intent.setClassName("com.lenovo.lsf.user", "com.lenovo.lsf.account.PsUserSettingActivity");
                } else {
                    intent.setClassName("com.lenovo.lsf", "com.lenovo.lsf.account.PsUserSettingActivity");
                }
                String userName = authInstane.getUserName(context);
                if(!TextUtils.isEmpty(userName)){
                    // On the device-account path "account" carries an android.accounts.Account
                    // built from the name and the account type. On the other path the same key
                    // carries a plain String, so the receiver must read the matching type. With an
                    // empty name the extra is left out.
                    Account account = new Account(userName, AccountUtils.getAccountPackage(context));
                    intent.putExtra("account", account);
                }
            }else{
                intent.setClass(context,PsUserSettingActivity.class);
                intent.putExtra("account", NormalUserAuth.getAccountName(context));
            }
            intent.putExtra("appName", applicationName);
            intent.putExtra("rid", rid);
            // The source value from DeviceUtil2 is sent along with the app label and rid.
            intent.putExtra("source", DeviceUtil2.getSource(context));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the service reply on "_". Example: a reply "1_0" gives ["1", "0"], and a reply
     * without "_" gives a one-element array.
     */
    public static String[] showRealNameState(Context context,String appid, String userName){
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        LogUtil2.logDebug("UserAuthManager", "getifRealNameStat");
        final String rtnString = AccountQuery.getRealNameState(context, appid, userName);
        final String[] arrRtn = rtnString.split("_");
        return arrRtn;
    }

    /**
     * Fetches the singleton first, then calls the static loginWithActivity; the instance it
     * returns is not kept.
     */
    public static void loginByQrScan(Activity activity, String appid, OnAuthenListener onAuthenListener) {
        UserAuthService.getInstance();
        UserAuthService.loginWithActivity(activity,appid,onAuthenListener);
    }
    
    /**
     * Returns the phone unless it is null, and the email otherwise. An empty phone string is still
     * returned as the phone, and the email can itself be null.
     */
    public static String showIsHalfAccount(Context context, String appid, String userQuery){
        UserAuthService authInstane = UserAuthService.getInstance();
        if (authInstane == null) {
            throw new NullPointerException();
        }
        QueryResult result = AccountQuery.queryUserInfo(context, appid, userQuery);
        if(result.getPhone() == null){
            return result.getEmail();
        }else
        return result.getPhone();
    }
    /**
     * Needs a current user name without "@": it returns "USS-C0202" for an empty name and
     * "USS-C0205" for an email name. With a device account, the code is cached in preferences as
     * "name#code" under "areacode2". Without one, the "areacode" preference is used, falling back
     * to AccountUtils.getCallingCode.
     */
    public static String getPhoneAreaCode(Context context, String appid, String userQuery){
        String current = getUserName(context);
        String ret = null;
        if (TextUtils.isEmpty(current))
        {
            return "USS-C0202";
        }
        if (current.contains("@"))
        {
            return "USS-C0205";
        }
        if (AccountUtils.hasAccountOnDevice(context)) {
            QueryResult result = null;
            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            String userName_accoundCode = preferencesHelper.getString(context,"areacode2","");
            String[] userInfo =userName_accoundCode.split("#");
            // The emptiness check comes first because splitting an empty string gives [""]. The
            // cache hit also needs the stored name to equal the current one. Example: a stored
            // "13800000000#44" with that current name returns "44".
            if (!TextUtils.isEmpty(userName_accoundCode) && (userInfo[0].equals(current))) {
                ret = userInfo[1];
            }else{
                result = AccountQuery.queryUserInfo(context, appid, userQuery);

                // The code is cached and returned only when the query reports a phone. When no
                // phone is present, the empty phone value is returned and nothing is cached.
                if (!TextUtils.isEmpty(result.getPhone())) {
                    preferencesHelper.putString(context,"areacode2",current + "#" + result.getAreaCode());
                    ret = result.getAreaCode();
                }else{
                    ret = result.getPhone();
                }
            }
        }else{
            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            // An empty or missing "areacode" preference falls through to the calling code.
            ret = preferencesHelper.getString(context,"areacode","");
            if(TextUtils.isEmpty(ret)){
                ret = AccountUtils.getCallingCode();
            }
        }
        return ret;
    }

    public static String getMD5AuthToken(Context context, String cskey){
        return null;
    }

}
