/* Stand-in for the push SDK's system-framework (ICS, package "com.lenovo.lsf") path, not served by any registry: the push id: the name of the framework account. */
package com.lenovo.leos.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class PsAuthenService {
    public static String getPid(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.lenovo.lsf.account");
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
