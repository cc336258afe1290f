/* Stand-in for the account SDK's sign-in service (not served by any registry): counts the one-key sign-in attempts. */
package com.lenovo.lsf.lenovoid.util;

import android.content.Context;

public class LoginRecordUtil {
    private static final String PREFS = "lenovoid_login_record";
    private static final String KEY = "onekey_login_times";

    public static int getOnekeyLoginTimes(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0);
    }

    public static void addOnekeyLoginTime(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY, getOnekeyLoginTimes(context) + 1).apply();
    }
}
