/* Stand-in for the account SDK's sign-in service (not served by any registry): the old API's sign-in page (the same page), its resource lookup and the phone-state and input checks its screens share. */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.lenovo.lsf.lenovoid.util.PhoneStateUtil;

public class PsLoginActivity extends com.lenovo.lsf.lenovoid.ui.PsLoginActivity {
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean isSimReady(Context context) {
        return PhoneStateUtil.hasSimCard(context);
    }

    public static boolean isAirplaneModeOn(Context context) {
        return PhoneStateUtil.isAirplaneModeOn(context);
    }

    /** An account name is an e-mail address when it has an '@'; otherwise a phone number. */
    public static boolean isEmaiName(String name) {
        return name != null && name.contains("@");
    }

    /** Shows dialog with message, unless the screen is closing. */
    public static void showDialog(Activity activity, ProgressDialog dialog, String message) {
        dialog.setMessage(message);
        dialog.setCancelable(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
