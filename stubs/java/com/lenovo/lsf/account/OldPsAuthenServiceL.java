/* Stand-in for the account SDK's sign-in service (not served by any registry): the in-app sign-in of the old API, on the same service as LenovoIDApi. */
package com.lenovo.lsf.account;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.lenovo.lsf.lenovoid.userauth.UserAuthService;
import com.lenovo.lsf.lenovoid.utility.ErrorRecorder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OldPsAuthenServiceL {
    public interface OnAuthenListener {
        void onFinished(boolean isNotify, String data);
    }

    public static int getStatus(Context context) {
        return getUserName(context) != null ? PsAuthenServiceL.LENOVOUSER_ONLINE : PsAuthenServiceL.LENOVOUSER_OFFLINE;
    }

    public static String getUserName(Context context) {
        return UserAuthService.getInstance().getUserName(context);
    }

    public static String getUserId(Context context) {
        return NormalUserAuth.getUserId(context);
    }

    /** Hex MD5 of the signed-in name and the given password; null when no one is signed in. */
    public static String getMD5AuthToken(Context context, String pwd) {
        String name = getUserName(context);
        if (name == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((name + pwd).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The ticket, or null (the error is kept for getLastError) when no one is signed in. */
    public static String getStData(Context context, String rid, boolean bRefresh) {
        STInfo info = UserAuthService.getInstance().getStInfo(context, rid, false, null, null);
        return info.isStinfo() ? info.getSt() : null;
    }

    public static void getStData(Context context, String rid, OnAuthenListener callback) {
        getStData(context, rid, callback, false, null);
    }

    public static void getStData(Context context, String rid, OnAuthenListener callback, boolean bRefresh) {
        getStData(context, rid, callback, bRefresh, null);
    }

    /** Opens the sign-in page when no one is signed in; the callback gets the ticket or the error. */
    public static void getStData(Context context, String rid, final OnAuthenListener callback,
                                 boolean bRefresh, Bundle option) {
        UserAuthService.getInstance().getStInfo(context, rid, false, info -> {
            if (callback != null) {
                callback.onFinished(info.isStinfo(), info.isStinfo() ? info.getSt() : info.getErrorCode());
            }
        }, option);
    }

    public static String getLastError() {
        return ErrorRecorder.getInstance().getLastErrorCode();
    }

    public static String getLastErrorString() {
        return ErrorRecorder.getInstance().getLastErrorMessage();
    }
}
