/* Stand-in for the user service (USS) client of the old push sign-in SDK (not served by any
 * registry): it signs in on the same sign-in stand-in as LenovoIDApi and keeps the push user data
 * ("LenovoUser": UserName, IsLogon, AccountType, TgtData) the old API reads. Strings starting with
 * "USS-" are errors: USS-0100 no such account, USS-0101 wrong password, USS-0202 not signed in. */
package com.lenovo.leos.uss.push;

import android.content.Context;

import com.lenovo.lsf.lenovoid.userauth.LogoutHelper;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.UUID;

public class PsUserServerToolkitL {

    /** Signs in; the ticket-granting ticket, or the error. */
    public static String loginUser(Context context, String userName, String passwd) {
        if (!NormalUserAuth.exists(context, userName)) {
            return "USS-0100";
        }
        String error = NormalUserAuth.signIn(context, userName, passwd);
        if (error != null) {
            return "USS-0101";
        }
        String tgt = "TGT-" + UUID.randomUUID().toString().replace("-", "");
        PsPushUserData.setValue(context, "LenovoUser", "UserName", userName);
        PsPushUserData.setValue(context, "LenovoUser", "AccountType", userName.contains("@") ? "email" : "msisdn");
        PsPushUserData.setValue(context, "LenovoUser", "TgtData", tgt);
        PsPushUserData.setValue(context, "LenovoUser", "IsLogon", "1");
        return tgt;
    }

    /** The signed-in user's ticket for rid, or the error. */
    public static String getStData(Context context, String rid) {
        String name = NormalUserAuth.getAccountName(context);
        return name == null ? "USS-0202" : NormalUserAuth.getSt(context, name, rid);
    }

    /** A newly issued ticket for rid, or the error. */
    public static String newStData(Context context, String rid) {
        String name = NormalUserAuth.getAccountName(context);
        if (name == null) {
            return "USS-0202";
        }
        NormalUserAuth.dropSt(context, name, rid);
        return NormalUserAuth.getSt(context, name, rid);
    }

    /** 0 when the account was created, 1 when the name is taken or a field is empty. */
    public static int registerAccount(Context context, String userName, String userPwd, String t, String c) {
        return NormalUserAuth.register(context, userName, userPwd) ? 0 : 1;
    }

    /** Re-sends the verification of a known account: 0, or 100 for an unknown name. */
    public static int getVerifyInfo(Context context, String userName, String userPwd) {
        return NormalUserAuth.exists(context, userName) ? 0 : 100;
    }

    /** 0, or 101 when the old password is wrong. */
    public static int setPasswdInfo(Context context, String oldPwd, String newPwd) {
        String name = NormalUserAuth.getAccountName(context);
        return NormalUserAuth.changePassword(context, name, oldPwd, newPwd) ? 0 : 101;
    }

    /** Starts a password reset for a known account: 0, or 100 for an unknown name. */
    public static int forgetPassword(Context context, String userName, String t, String c) {
        return NormalUserAuth.exists(context, userName) ? 0 : 100;
    }

    /** Signs out: 0. */
    public static int logout(Context context) {
        String name = NormalUserAuth.getAccountName(context);
        if (name != null) {
            LogoutHelper.logout(context, name, true);
        }
        PsPushUserData.setValue(context, "LenovoUser", "IsLogon", "0");
        PsPushUserData.delValue(context, "LenovoUser", "TgtData");
        return 0;
    }
}
