/* Stand-in for the account SDK's sign-in service (not served by any registry): signs out and tells the app. */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.content.Intent;

public class LogoutHelper {
    public static void logout(Context context, String userName, boolean notify) {
        NormalUserAuth.signOut(context, userName);
        if (notify) {
            UserAuthService.sendStatus(context, false);
            UserAuthService.getInstance().notifyLogoutFinish();
        }
    }
}
