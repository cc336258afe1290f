/*
 * Static entry point for account status, user details, tokens and service tickets that picks one
 * of two backends on each call. UserAuthen is used when PsCheckEnvUtil reports the ICS apk
 * installed, otherwise OldPsAuthenServiceL. Most methods simply forward; the asynchronous
 * getStData forms wrap the caller's OnAuthenListener in the backend's own listener type. The
 * Bundle form adds one-key-login routing, with a static flag that refuses overlapping requests,
 * and clears cached login data after an automatic one-key login. showAccountPage opens the
 * settings activity, either in the installed apk or in this package.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PsAuthenServiceL {

	/**
	 * Logged at the start of showAccountPage and of each asynchronous getStData form.
	 */
	private static final String SDK_VERSION = "V4.1.0.1";
	
	public static final int LENOVOUSER_OFFLINE = 1;
	public static final int LENOVOUSER_ONLINE = 2;
	public static final String PRE_USERNAME = "username";
        /**
         * Bundle option keys. This class reads only PRE_AUTO_ONEKEY_LOGIN and the no-UI key; the
         * whole Bundle is passed on to the backend.
         */
        public static final String PRE_AUTO_ONEKEY_LOGIN = "auto_onekey_login";
        public static final String PRE_AUTO_ONEKEY_LOGIN_HANDLE_BY_SELF = "auto_onekey_login_handle_by_self";
        static final String PRE_AUTO_ONEKEY_LOGIN_NO_UI_AND__SSO = "auto_onekey_login_no_ui_sso";
        
        public static final String PRE_AUTO_ONEKEY_LOGIN_TIME_OUT = "auto_onekey_login_time_out";
	public static final String GET_ST_NO_FROM_CATCHE = "get_st_no_from_catche";
	
	/**
	 * Set while the Bundle form has a request out to OldPsAuthenServiceL, and cleared in that
	 * request's callback.
	 */
	private static boolean flag_onekey_login = false;
	
	public static interface OnAuthenListener {
		public void onFinished(boolean isNotify, String data);
	}

	public static int getStatus(final Context context) {
		// The apk check runs on every call, so consecutive calls can reach different backends if
		// the apk is installed or removed in between.
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getStatus(context);
		} else {
			return UserAuthen.getStatus(context);
		}
	}

	public static String getUserName(Context context) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getUserName(context);
		} else {
			return UserAuthen.getUserName(context);
		}
	}

	public static String getUserId(Context context) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getUserId(context);
		} else {
			return UserAuthen.getUserId(context);
		}
	}

	public static String getMD5AuthToken(final Context context, final String pwd) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getMD5AuthToken(context, pwd);
		} else {
			return UserAuthen.getMD5AuthToken(context, pwd);
		}
	}

	public static String getStData(Context context, String rid) {
		// The two-argument form passes bRefresh as false.
		return getStData(context, rid, false);
	}
	
	public static String getStData(Context context, String rid, boolean bRefresh) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getStData(context, rid, bRefresh);
		} else {
			return UserAuthen.getStData(context, rid, bRefresh);
		}
	}

	/**
	 * The caller's listener receives the backend's isNotify and data values unchanged.
	 */
	public static void getStData(final Context context, final String rid, final OnAuthenListener callback) {
		Log.d("LenovoID", "Lsf sdk version is  " + SDK_VERSION);
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean isNotify, String data) {
					callback.onFinished(isNotify, data);
				}
			});
		} else {
			UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
				@Override
				public void onFinished(boolean isNotify, String data) {
					callback.onFinished(isNotify, data);
				}
			});
		}
	}

	public static void getStData(final Context context, final String rid,
			final OnAuthenListener callback, final boolean bRefresh) {
		Log.d("LenovoID", "Lsf sdk version is  " + SDK_VERSION);
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean isNotify, String data) {
					callback.onFinished(isNotify, data);
				}
			}, bRefresh);
		} else {
			UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
				@Override
				public void onFinished(boolean isNotify, String data) {
					callback.onFinished(isNotify, data);
				}
			}, bRefresh);
		}
	}

	/**
	 * Routing works as follows. With the ICS apk present, UserAuthen handles the call unless it is
	 * a one-key login that can use SSO or asks for no UI. Every other case, including any call
	 * without the apk, goes to OldPsAuthenServiceL.
	 */
	public static void getStData(final Context context, final String rid,final OnAuthenListener callback,
			final boolean bRefresh, final Bundle option) {
		Log.d("LenovoID", "Lsf sdk version is  " + SDK_VERSION);
		    boolean onekeyLogin = false;
		    boolean isNoUi = false;
		    boolean isICSInstalled = false;
		    boolean isCanSso = false;
		    
		    final Bundle loginOption;
		    // A null option becomes an empty Bundle, so both flag reads default to false and the
		    // backend always receives a Bundle.
		    if(option ==null){
		        loginOption = new Bundle();
		    }else{
		        loginOption = option;
                    }
		    
		    onekeyLogin = loginOption.getBoolean(PRE_AUTO_ONEKEY_LOGIN,false);
		    isNoUi = loginOption.getBoolean(PRE_AUTO_ONEKEY_LOGIN_NO_UI_AND__SSO,false);
		    isICSInstalled = PsCheckEnvUtil.isICSApkInstalled(context);
		    isCanSso = PsCheckEnvUtil.canSsoLogin(context);
		    
		    Log.d("test", "Lsf sdk  : onekeyLogin = " + onekeyLogin );
		    Log.d("test", "Lsf sdk  : isNoUi = " + isNoUi);
		    Log.d("test", "Lsf sdk  : isICSInstalled = " + isICSInstalled);
		    Log.d("test", "Lsf sdk  : isCanSso = " + isCanSso);
                    
		    // Example: apk installed, one-key true, SSO false, no-UI false goes to UserAuthen; the
		    // same with SSO true goes to the old backend.
		    if (isICSInstalled && (!onekeyLogin || (onekeyLogin && !isCanSso && !isNoUi))) {
		        Log.d("LenovoID", "Lsf sdk version is case 1 " + (onekeyLogin && !PsCheckEnvUtil.canSsoLogin(context) && !isNoUi));
		        UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
		            @Override
                        public void onFinished(boolean isNotify, String data) {
                            callback.onFinished(isNotify, data);
		            }
		        }, bRefresh, loginOption);
		    }else{
                        // A request that arrives before the previous callback has fired gets false
                        // plus the localized auto_oneKeyLogin_goinig string, and never reaches the
                        // backend.
                        if(flag_onekey_login){
                             callback.onFinished(false, context.getResources().getString(
                                     PsLoginActivity.getIdentifier(context, "string", "auto_oneKeyLogin_goinig")));
                             return;
                         }
                         // Set before dispatch, so a request made while the old backend is still
                         // working is refused by the check above.
                         flag_onekey_login = true;
		        OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
					@Override
					public void onFinished(boolean isNotify, String data) {
							
							/******************************************************
							 *  将上一轮自动一键登陆后SSO成功产生的缓存消除
							 * 
							 ****************************************************/
							if(PsCheckEnvUtil.canSsoLogin(context)){
							    // When SSO is possible and DataCache marks a prior automatic
							    // one-key login with "1", the LenovoUser values and all stored
							    // tickets are deleted before the caller sees the result.
							    String hasAutoOneKeyLogin = PsPushUserData.getValue(context, "DataCache", "autoOnekeyLogin");
							    if(hasAutoOneKeyLogin !=null
							       && hasAutoOneKeyLogin.equals("1")){
							        PsPushUserData.delAllValue(context, "LenovoUser");
							        PsPushUserData.delAllStValue(context);
							    }
								
							}
							
						    callback.onFinished(isNotify, data);
						// Cleared only after the caller's listener returns, so a new request
						// started from inside that listener is still refused.
						flag_onekey_login = false;
					}
				}, bRefresh, loginOption);
		    }
	}
	/**
	 * Reports the last error of the backend chosen at this moment by the same apk check.
	 */
	public static String getLastError(final Context context) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getLastError();
		} else {
			return UserAuthen.getLastError();
		}
	}

	public static String getLastErrorString(final Context context) {
		if (!PsCheckEnvUtil.isICSApkInstalled(context)) {
			return OldPsAuthenServiceL.getLastErrorString();
		} else {
			return UserAuthen.getLastErrorString();
		}
	}


	/**
	 * A null context is only logged. With the apk present, the activity is addressed by explicit
	 * package and class name; otherwise PsUserSettingActivity in this package is started. Both
	 * receive rid and source extras.
	 */
	public static void showAccountPage(final Context context, final String rid) {
		Log.d("LenovoID", "Lsf sdk version is  " + SDK_VERSION);
		if (context == null) {
			Log.e("lsf","showAccountPage : context is null");
		} else {
			try {
					Intent intent;
					if (PsCheckEnvUtil.isICSApkInstalled(context)) {
						intent = new Intent();
						intent.setClassName("com.lenovo.lsf",
								"com.lenovo.lsf.account.PsUserSettingActivity");
					} else {
						intent = new Intent(context,
								PsUserSettingActivity.class);
					}
					intent.putExtra("rid", rid);
					intent.putExtra("source", com.lenovo.lsf.util.PsDeviceInfo.getSource(context));
					context.startActivity(intent);
				
			} catch (Exception e) {
				// Any launch exception, such as no matching activity, sets
				// PsCheckEnvUtil.bInstallICS to 0 and prints the trace; the caller is not told.
				PsCheckEnvUtil.bInstallICS = 0;
				e.printStackTrace();
			}
		}
	}
}
