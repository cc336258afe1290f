/* Stand-in for the account SDK's sign-in service (not served by any registry): sign-in through the system account app; here the same service answers. */
package com.lenovo.lsf.account;

import android.content.Context;
import android.os.Bundle;

public class UserAuthen {
    public interface OnAuthenListener extends OldPsAuthenServiceL.OnAuthenListener {
    }

    public static int getStatus(Context context) {
        return OldPsAuthenServiceL.getStatus(context);
    }

    public static String getUserName(Context context) {
        return OldPsAuthenServiceL.getUserName(context);
    }

    public static String getUserId(Context context) {
        return OldPsAuthenServiceL.getUserId(context);
    }

    public static String getMD5AuthToken(Context context, String pwd) {
        return OldPsAuthenServiceL.getMD5AuthToken(context, pwd);
    }

    public static String getStData(Context context, String rid, boolean bRefresh) {
        return OldPsAuthenServiceL.getStData(context, rid, bRefresh);
    }

    public static void getStData(Context context, String rid, OnAuthenListener callback) {
        OldPsAuthenServiceL.getStData(context, rid, callback);
    }

    public static void getStData(Context context, String rid, OnAuthenListener callback, boolean bRefresh) {
        OldPsAuthenServiceL.getStData(context, rid, callback, bRefresh);
    }

    public static void getStData(Context context, String rid, OnAuthenListener callback, boolean bRefresh, Bundle option) {
        OldPsAuthenServiceL.getStData(context, rid, callback, bRefresh, option);
    }

    public static String getLastError() {
        return OldPsAuthenServiceL.getLastError();
    }

    public static String getLastErrorString() {
        return OldPsAuthenServiceL.getLastErrorString();
    }
}
