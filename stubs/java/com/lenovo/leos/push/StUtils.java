/* Stand-in for the push SDK's system-framework (ICS, package "com.lenovo.lsf") path, not served by any registry: binds the caller to the framework account by fetching its ticket. Returns "" when the
 * ticket was handed out, else the error code. */
package com.lenovo.leos.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class StUtils {
    public static String bindUser(Context context, String caller, String sign) {
        return bindUser(context, caller, sign, false);
    }

    public static String bindUser(Context context, String caller, String sign, boolean refresh) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.lenovo.lsf.account");
        if (accounts.length == 0) {
            return "USS-0202";
        }
        try {
            AccountManager am = AccountManager.get(context);
            String token = am.blockingGetAuthToken(accounts[0], caller, false);
            if (refresh && token != null) {
                am.invalidateAuthToken("com.lenovo.lsf.account", token);
                token = am.blockingGetAuthToken(accounts[0], caller, false);
            }
            return token == null ? "USS-0202" : "";
        } catch (Exception e) {
            return "USS-1000";
        }
    }
}
