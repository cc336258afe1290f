/* Stand-in for the account SDK's sign-in service (not served by any registry): one-key sign-in needs a ready SIM and no airplane mode. */
package com.lenovo.lsf.lenovoid.util;

import android.content.Context;

public class OnekeyLoginUtil {
    public static boolean isAvailable(Context context) {
        return PhoneStateUtil.hasSimCard(context) && !PhoneStateUtil.isAirplaneModeOn(context);
    }
}
