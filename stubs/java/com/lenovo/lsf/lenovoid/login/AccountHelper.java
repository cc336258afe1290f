/* Stand-in for the account SDK's sign-in service (not served by any registry): finds a device account of the account app by name. */
package com.lenovo.lsf.lenovoid.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountHelper {
    public static Account findAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.lenovo.lsf.account")) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }
}
