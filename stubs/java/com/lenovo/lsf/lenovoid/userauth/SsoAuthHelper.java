/* Stand-in for the account SDK's sign-in service (not served by any registry): the device account (AccountManager) path. */
package com.lenovo.lsf.lenovoid.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lenovo.lsf.lenovoid.query.AccountQuery;
import com.lenovo.lsf.lenovoid.query.AccountQueryResult;
import com.lenovo.lsf.lenovoid.utility.AccountUtils;

public class SsoAuthHelper {
    /** 2 when a device account of the account app's type exists, else 1. */
    public static int getLoginStatus(Context context) {
        return getAccount(context, AccountUtils.getAccountPackage(context)) != null ? 2 : 1;
    }

    public static Account getAccount(Context context, String accountType) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static String getUserName(Context context) {
        Account account = getAccount(context, AccountUtils.getAccountPackage(context));
        return account == null ? null : account.name;
    }

    public static AccountQueryResult queryAccountInfo(Context context, String appid, String userName) {
        return AccountQuery.getAccountInfo(context, appid, userName);
    }
}
