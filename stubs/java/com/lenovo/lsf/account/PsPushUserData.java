/* Stand-in for the account SDK's sign-in service (not served by any registry): its user data store (the push user data), plus dropping the issued tickets. */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.lsf.lenovoid.data.DataStorage;

public class PsPushUserData extends com.lenovo.leos.uss.push.PsPushUserData {
    public static void delAllStValue(Context context) {
        DataStorage.getInstance().removeAll(context, "St", "");
    }
}
