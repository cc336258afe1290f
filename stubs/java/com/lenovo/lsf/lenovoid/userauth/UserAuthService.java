/* Stand-in for the account SDK's sign-in service (not served by any registry): signs a user in (through the sign-in page) and hands out service tickets (ST). */
package com.lenovo.lsf.lenovoid.userauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.CallbackRegistry;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.OnInitFinishListener;
import com.lenovo.lsf.lenovoid.OnLogoutFinishListener;
import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.utility.AccountUtils;
import com.lenovo.lsf.lenovoid.utility.ErrorRecorder;

public class UserAuthService {
    public static final String ERROR_NO_USER = "USS-C0202";
    public static final String ERROR_CANCELED = "USS-C0100";
    private static final UserAuthService INSTANCE = new UserAuthService();

    private boolean initialized;
    private OnLogoutFinishListener logoutFinishListener;

    public static UserAuthService getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, OnInitFinishListener listener) {
        initialized = true;
        if (listener != null) {
            listener.onInitFinish();
        }
    }

    public synchronized void unInit(Context context) {
        initialized = false;
    }

    public String getUserName(Context context) {
        if (AccountUtils.hasAccountOnDevice(context)) {
            return SsoAuthHelper.getUserName(context);
        }
        return NormalUserAuth.getAccountName(context);
    }

    /**
     * Signed in: the ticket of the user for appid, also handed to the listener. Not signed in:
     * without a listener the error; with one, the sign-in page opens and the listener gets the
     * ticket (or the error) when it closes, and null is returned.
     */
    public STInfo getStInfo(Context context, String appid, boolean showqrlogin,
                            OnSTInfoListener listener, Bundle option) {
        String name = getUserName(context);
        STInfo info;
        if (name != null) {
            info = STInfo.ticket(NormalUserAuth.getSt(context, name, appid));
        } else if (listener == null) {
            info = STInfo.error(ERROR_NO_USER);
            ErrorRecorder.getInstance().record(ERROR_NO_USER, "No account is signed in");
        } else {
            CallbackRegistry registry = CallbackRegistry.getInstance();
            registry.pendingAppid = appid;
            registry.pendingStListener = listener;
            Intent intent = new Intent(context, PsLoginActivity.class);
            intent.putExtra("rid", appid);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return null;
        }
        if (listener != null) {
            listener.onResult(info);
        }
        return info;
    }

    /** Called by the sign-in page when it closes: error is null after a sign-in. */
    public void finishSignIn(Context context, String error) {
        CallbackRegistry registry = CallbackRegistry.getInstance();
        OnSTInfoListener listener = registry.pendingStListener;
        String appid = registry.pendingAppid;
        registry.pendingStListener = null;
        registry.pendingAppid = null;
        String name = getUserName(context);
        if (error == null && name != null) {
            sendStatus(context, true);
        } else {
            ErrorRecorder.getInstance().record(error, "Sign-in did not finish");
        }
        if (listener != null) {
            listener.onResult(error == null && name != null
                    ? STInfo.ticket(NormalUserAuth.getSt(context, name, appid)) : STInfo.error(error));
        }
    }

    /** The signed-in user's profile: the account name as nickname, the saved avatar if any. */
    public void fetchUkiInfo(Context context, OnUkiInfoListener listener, String accessToken) {
        String name = getUserName(context);
        UkiInfo info = name == null ? null : new UkiInfo(name, AccountUtils.loadCachedBitmap(context, name));
        if (listener != null) {
            listener.onResult(info);
        }
    }

    public void fetchUkiFullname(Context context, OnUkiInfoListener listener, String accessToken) {
        fetchUkiInfo(context, listener, accessToken);
    }

    public synchronized void setLogoutFinishListener(OnLogoutFinishListener listener) {
        logoutFinishListener = listener;
    }

    void notifyLogoutFinish() {
        OnLogoutFinishListener listener;
        synchronized (this) {
            listener = logoutFinishListener;
        }
        if (listener != null) {
            listener.onLogoutFinish();
        }
    }

    /**
     * Confirms a sign-in on another device by its scanned code: the signed-in user's ticket for
     * appid, else the no-user error.
     */
    public static void loginWithActivity(Activity activity, String appid, OnAuthenListener listener) {
        String name = INSTANCE.getUserName(activity);
        if (name == null) {
            ErrorRecorder.getInstance().record(ERROR_NO_USER, "No account is signed in");
            listener.onFinished(false, ERROR_NO_USER);
        } else {
            listener.onFinished(true, NormalUserAuth.getSt(activity, name, appid));
        }
    }

    /**
     * The account status broadcast: "status" is "2" online, "1" offline. A sign-in is also told to
     * the app under its own action "<package>.android.intent.action.LENOVOUSER_STATUS" (after a
     * sign-out the app's logout listener sends that one itself).
     */
    static void sendStatus(Context context, boolean online) {
        Intent intent = new Intent("com.lenovo.lsf.sdk.LENOVOUSER_STATUS");
        intent.putExtra("status", online ? "2" : "1");
        context.sendBroadcast(intent);
        if (online) {
            Intent own = new Intent(context.getPackageName() + ".android.intent.action.LENOVOUSER_STATUS");
            own.putExtra("status", "2");
            context.sendBroadcast(own);
        }
    }
}
