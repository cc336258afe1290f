package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.uss.PsAuthenServiceL;

/** Sign-in state of the account the app backup works for. */
public final class ST {
    private ST() {
    }

    /**
     * True when an account is signed in; with a user name given, only when it is that account.
     */
    public static boolean isLogin(Context context, String userName) {
        if (!PsAuthenServiceL.isOnline(context)) {
            return false;
        }
        return userName == null || userName.equals(PsAuthenServiceL.getUserName(context));
    }
}
