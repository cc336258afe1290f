/*
 * Adapts the LenovoIDApi and ServerAddressManager library calls to the LenovoPsService contract.
 * The constructor binds the instance to the application context from ContextUtil, initialises
 * LenovoIDApi and registers a logout listener, so an instance must exist before any other method
 * is used. Most methods then forward to the library, and the overloads without a Context use the
 * stored one. Callback interfaces are bridged through small proxy classes, and the library's login
 * status is mapped onto the two integer constants. When the library reports a logout, a broadcast
 * whose action is prefixed with the app's package name announces the status change.
 */
package com.lenovo.leos.cloud.lcp.common.util.lsf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.lsf.lds.ServerAddressManager;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.OnLogoutFinishListener;
import com.lenovo.lsf.lenovoid.OnThirdLoginListener;

import java.util.Locale;

/**
 * lsf 4.2.1-->LenovoIDApi-->调用lsf接口
 * 
 */
public class LsfService4_2_1 implements LenovoPsService {
    /**
     * Application context captured in the constructor; the overloads without a Context argument,
     * and getDeviceId(Context), use this rather than a caller's context.
     */
    private Context context;
    /**
     * Registered with LenovoIDApi in the constructor; each logout the library reports is turned
     * into the user-status broadcast.
     */
    private OnLogoutFinishListener logoutFinishListener = new OnLogoutFinishListener() {
        @Override
        public void onLogoutFinish() {
            broadcastLoginAction();
        }
    };

    /**
     * Bridges the interface's third-login callback to the library's OnThirdLoginListener so
     * callers never depend on library types; a null target makes the callback do nothing.
     */
    static class OnThirdLoginListenerProxy implements OnThirdLoginListener {
        LenovoPsService.LsfOnThirdLoginListener target = null;

        OnThirdLoginListenerProxy(LenovoPsService.LsfOnThirdLoginListener target) {
            this.target = target;
        }

        @Override
        public void chooseThridPlatform(String account) {
            if (target != null)
                target.chooseThridPlatform(account);
        }

        /**
         * Returns null rather than a proxy for a null target, so the library receives null exactly
         * when the caller gave none.
         */
        public static OnThirdLoginListener wrap(LenovoPsService.LsfOnThirdLoginListener target) {
            if (target == null)
                return null;
            else
                return new OnThirdLoginListenerProxy(target);
        }
    }

    /**
     * Same bridge for authentication results: resultOK and errorMsg are passed through unchanged.
     */
    static class OnAuthenListenerProxy implements OnAuthenListener {
        LenovoPsService.LsfOnAuthenListener target = null;

        OnAuthenListenerProxy(LenovoPsService.LsfOnAuthenListener target) {
            this.target = target;
        }

        @Override
        public void onFinished(boolean resultOK, String errorMsg) {
            if (target != null)
                this.target.onFinished(resultOK, errorMsg);
        }

        public static OnAuthenListener wrap(LenovoPsService.LsfOnAuthenListener target) {
            // 目标不为空，才创建代理，否则返回空值可以避免调用出问题。
            if (target == null)
                return null;
            else
                return new OnAuthenListenerProxy(target);
        }
    }

    /**
     * Order matters: the context is set before init uses it, and init runs before the logout
     * listener is registered; the two null arguments are passed to init as they stand.
     */
    public LsfService4_2_1() {
        context = ContextUtil.getContext();
        LenovoIDApi.init(context, null, null);
        LenovoIDApi.setLogoutFinishListener(logoutFinishListener);
    }

    @Override
    public String getUserId(Context context) {
        // Result contract: a missing id becomes the empty string, but if the lookup throws, the
        // exception is logged and null is returned, so callers must handle both.
        String userId = null;
        try {
            userId = getUserIDByToken(context);
            if (userId == null) {
                userId = "";
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return userId;
    }

    @Override
    public String getDeviceId() {
        return LenovoIDApi.getDeviceId(context);
    }

    @Override
    public String getDeviceId(Context context) {
        return LenovoIDApi.getDeviceId(this.context);
    }

    @Override
    public String[] getServerAddresses(String serviceName, Locale locale) {
        return ServerAddressManager.getServerAddresses(context, serviceName, locale);
    }

    @Override
    public String[] getServerAddresses(String serviceName) {
        return ServerAddressManager.getServerAddresses(context, serviceName);
    }

    @Override
    public String getRegistLogcation(String appId, String signKey) {
        return LenovoIDApi.getRegistLogcation(context, appId, signKey);
    }

    @Override
    public String getUserName() {
        return LenovoIDApi.getUserName(context);
    }

    @Override
    public String getUserName(Context context) {
        return LenovoIDApi.getUserName(context);
    }

    @Override
    public String getStData(String miliTime, boolean needEncrpyt) {
        return LenovoIDApi.getStData(context, miliTime, needEncrpyt);
    }

    @Override
    public void getStData(Context context, String aCacheTerminal,
            final LsfOnAuthenListener listener, final boolean signInWithUI,
            final LsfOnThirdLoginListener thirdPlateformListener) {
        LenovoIDApi.getStData(context, aCacheTerminal,
                OnAuthenListenerProxy.wrap(listener), signInWithUI,
                OnThirdLoginListenerProxy.wrap(thirdPlateformListener));
    }

    @Override
    public void getStData(Context context, String aCacheTerminal,
            final LsfOnAuthenListener listener,
            final LsfOnThirdLoginListener thirdPlateformListener) {
        LenovoIDApi.getStData(context, aCacheTerminal,
                OnAuthenListenerProxy.wrap(listener),
                OnThirdLoginListenerProxy.wrap(thirdPlateformListener));
    }

    @Override
    public String showIsHalfAccount(Context context, String mLenovoID,
            String hasPwInvalid) {
        return LenovoIDApi.showIsHalfAccount(context, mLenovoID, hasPwInvalid);
    }

    @Override
    public int getStatus(Context context) {
        // Maps the library status: only LOGIN_STATUS.ONLINE gives LENOVOUSER_ONLINE (2); every
        // other value, including null, gives LENOVOUSER_OFFLINE (1).
        return LOGIN_STATUS.ONLINE == LenovoIDApi.getStatus(context) ? LenovoPsService.LENOVOUSER_ONLINE
                : LenovoPsService.LENOVOUSER_OFFLINE;
    }

    @Override
    public int getStatus() {
        return getStatus(context);
    }

    @Override
    public void showAccountPage(final Activity activity, final String thirdPlateform,
            final LsfOnThirdLoginListener listener) {
        LenovoIDApi.showAccountPage(activity, thirdPlateform,
                OnThirdLoginListenerProxy.wrap(listener));
    }

    @Override
    public String showBindPage(Context context) {
        return LenovoIDApi.showBindPage(context);
    }

    @Override
    public String getLastErrorString() {
        return LenovoIDApi.getLastErrorString(context);
    }

    @Override
    public boolean isOnline() {
        // Reads the status through the service held by LcpConfigHub rather than calling this
        // instance directly, then treats only LENOVOUSER_ONLINE as online.
        int login = LcpConfigHub.init().getLenovoPsService().getStatus();
        if (login == LenovoPsService.LENOVOUSER_ONLINE) {
            return true;
        }
        return false;
    }

    @Override
    public String getST(Context context, String targetID, boolean off) {
        // Synchronous token lookup: targetID and off are handed to LenovoIDApi.getStData as its
        // second and third arguments.
        return LenovoIDApi.getStData(context, targetID, off);
    }

    private static String getUserIDByToken(Context context) {
        // Looks the user id up with the contact service token from LsfWrapper and a fixed host
        // name; if the library returned null here, the chained getUserId call would throw, which
        // getUserId(Context) catches and logs.
        return LenovoIDApi.getUserId(context, LsfWrapper.getST_Contact(), "contact.cloud.lps.lenovo.com").getUserId();
    }

    private void broadcastLoginAction() {
        try {
            String pName = ContextUtil.getContext().getPackageName();
            // The action is the package name plus a fixed suffix, e.g. package pkg gives
            // pkg.android.intent.action.LENOVOUSER_STATUS, so receivers must register for that
            // exact string.
            Intent intent = new Intent(pName
                    + ".android.intent.action.LENOVOUSER_STATUS");
            ContextUtil.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            // Failures while sending are only printed, so the logout callback never throws back
            // into the library.
            e.printStackTrace();
        }
    }
}
