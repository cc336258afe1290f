/* Stand-in for the account SDK's user service (USS) client (not served by any registry): the old
 * client's calls, plus binding a third-party account (QQ, Weibo) to an account of the sign-in
 * stand-in. A binding is kept as "<third party>|<its user id>" -> account name. Strings starting
 * with "USS-" are errors: USS-0100 no such account, USS-0101 wrong password, USS-0194 the account
 * is bound to another account of that third party, USS-0195 the third-party account is bound to
 * another account. */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.lsf.lenovoid.data.DataStorage;

public class PsUserServerToolkitL extends com.lenovo.leos.uss.push.PsUserServerToolkitL {
    private static final String BINDINGS = "Binding";

    /** Signs username in and binds the third-party account tid of thirdName to it; the ticket-granting ticket, or the error. */
    public static String bindingThirdPartyAccount(Context context, String rid, String username, String password,
            String appkey, String accesstoken, String refreshtoken, String oauthversion, String screenname,
            String tid, String thirdName, String thirdDes, boolean onekey) {
        DataStorage storage = DataStorage.getInstance();
        String third = thirdName + "|" + tid;
        String boundTo = storage.get(context, BINDINGS, third);
        if (boundTo != null && !boundTo.equals(username)) {
            return "USS-0195";
        }
        String mine = storage.get(context, BINDINGS, thirdName + "@" + username);
        if (mine != null && !mine.equals(tid)) {
            return "USS-0194";
        }
        String tgt = loginUser(context, username, password);
        if (tgt.startsWith("USS-")) {
            return tgt;
        }
        storage.store(context, BINDINGS, third, username, null);
        storage.store(context, BINDINGS, thirdName + "@" + username, tid, null);
        return tgt;
    }
}
