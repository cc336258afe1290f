/* Stand-in for the account SDK's sign-in service (not served by any registry): one-key sign-in: the account is the given name, else the phone's own number; the
 * password is the given one, else a new random one. The stand-in signs it in on the sign-in
 * service (creating it when new) and hands the ticket for rid to the listener. */
package com.lenovo.lsf.lenovoid.login.onekey;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.ui.LoginListener;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.lenovo.lsf.lenovoid.util.LoginRecordUtil;

import java.security.SecureRandom;

public class OnekeyLoginTask {
    private final Context context;
    private final LoginListener listener;
    private final String username;
    private final String password;
    private final String rid;
    private volatile boolean cancelled;

    public OnekeyLoginTask(Context context, LoginListener listener, String username, String password,
                           long timeoutSeconds, String rid, String mode, String appPackageName, String appSign) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.rid = rid;
    }

    public void start(boolean automatic) {
        LoginRecordUtil.addOnekeyLoginTime(context);
        new Thread(() -> {
            String name = username;
            if (TextUtils.isEmpty(name)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    name = tm == null ? null : tm.getLine1Number();
                } catch (SecurityException e) {
                    name = null;
                }
            }
            String pwd = TextUtils.isEmpty(password) ? String.valueOf(100000 + new SecureRandom().nextInt(900000)) : password;
            if (cancelled) {
                return;
            }
            String error = TextUtils.isEmpty(name) ? "USS-0x0303" : NormalUserAuth.signIn(context, name, pwd);
            if (error != null) {
                listener.onLoginFailed(error);
            } else {
                listener.onLoginSuccess(name, NormalUserAuth.getSt(context, name, rid == null ? "" : rid));
            }
        }, "onekey-login").start();
    }

    public void cancel() {
        cancelled = true;
    }
}
