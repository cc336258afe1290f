/* Stand-in for the account SDK's sign-in service (not served by any registry): account queries, answered from the local account store. */
package com.lenovo.lsf.lenovoid.query;

import android.content.Context;

import com.lenovo.lsf.lenovoid.QueryResult;
import com.lenovo.lsf.lenovoid.data.DataStorage;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.lenovo.lsf.lenovoid.utility.AccountUtils;

import java.util.Locale;

public class AccountQuery {
    /**
     * Finds the account: appid may be a ticket the account holds, else userQuery names it.
     * Falls back to the signed-in account.
     */
    private static String resolve(Context context, String appid, String userQuery) {
        String name = NormalUserAuth.getNameBySt(context, appid);
        if (name == null && userQuery != null
                && DataStorage.getInstance().get(context, "Userid", userQuery) != null) {
            name = userQuery;
        }
        return name != null ? name : NormalUserAuth.getAccountName(context);
    }

    public static AccountQueryResult getAccountInfo(Context context, String appid, String userQuery) {
        String name = resolve(context, appid, userQuery);
        if (name == null) {
            return AccountQueryResult.error("USS-C0202");
        }
        return AccountQueryResult.of(name, DataStorage.getInstance().get(context, "Userid", name),
                Locale.getDefault().getCountry());
    }

    /** "1" when userName is a known account, "0" when not. */
    public static String checkAccount(Context context, String appid, String userName, String language, String checkCode) {
        return DataStorage.getInstance().get(context, "Userid", userName) != null ? "1" : "0";
    }

    /** "<status>_<name>": accounts here are never real-name verified (status 0). */
    public static String getRealNameState(Context context, String appid, String userName) {
        String name = resolve(context, appid, userName);
        return name == null ? "USS-C0202" : "0_" + name;
    }

    public static QueryResult queryUserInfo(Context context, String appid, String userQuery) {
        String name = resolve(context, appid, userQuery);
        String code = AccountUtils.getCallingCode().replace("+", "");
        if (name == null) {
            return new QueryResult(null, null, code);
        }
        return name.contains("@") ? new QueryResult(null, name, code) : new QueryResult(name, null, code);
    }
}
