/*
 * Declares the account-service contract that callers use for user identity, login status, service
 * tokens, device ID and server addresses, along with two callback types for asynchronous results.
 * The getStData overloads either return token data directly or report through LsfOnAuthenListener.
 * They can also consult LsfOnThirdLoginListener when a third-party platform has to be chosen.
 */
package com.lenovo.leos.cloud.lcp.common.util.lsf;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

public interface LenovoPsService {
    /**
     * Callback through which the caller is asked to pick a third-party sign-in platform for the
     * given account.
     */
    public static interface LsfOnThirdLoginListener {
        public void chooseThridPlatform(String account);
    }
    
    public static interface LsfOnAuthenListener {
        public void onFinished(boolean resultOK, String errorMsg);
    }
    
    /**
     * Status values returned by both getStatus overloads.
     */
    int LENOVOUSER_OFFLINE = 1;
    int LENOVOUSER_ONLINE = 2;

    String[] getServerAddresses(String servicename);
    String[] getServerAddresses(String servicename, Locale local);
    String getRegistLogcation(String appID, String appSig);
    String getUserName();
    String getST(Context context, String targetID, boolean off);
    String getStData(String miliTime, boolean needEncrpyt);
    String getUserName(Context context);
    String getDeviceId(Context context);
    int getStatus(Context context);
    void showAccountPage(Activity activity, String thirdPlateform,
            LsfOnThirdLoginListener listener);
    String showIsHalfAccount(Context context, String mLenovoID,
            String hasPwInvalid);
    String showBindPage(Context context);
    String getLastErrorString();
    String getUserId(Context context);
    String getDeviceId();
    int getStatus();
    /**
     * Asynchronous form: the result arrives through listener rather than a return value, and
     * signInWithUI is passed on to the underlying call.
     */
    void getStData(Context context, String aCacheTerminal,
            final LsfOnAuthenListener listener, final boolean signInWithUI,
            final LsfOnThirdLoginListener thirdPlateformListener);
    void getStData(Context context, String aCacheTerminal,
            final LsfOnAuthenListener listener,
            final LsfOnThirdLoginListener thirdPlateformListener);
    boolean isOnline();
}
