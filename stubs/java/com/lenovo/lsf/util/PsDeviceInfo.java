/* Stand-in for the account SDK's sign-in service (not served by any registry): the device id, the app's own (com.lenovo.base.lib.uss.PsDeviceInfo), and the request source. */
package com.lenovo.lsf.util;

import android.content.Context;

public class PsDeviceInfo {
    public static String getDeviceId(Context context) {
        return com.lenovo.base.lib.uss.PsDeviceInfo.getDeviceId(context);
    }

    public static String getSource(Context context) {
        return com.lenovo.leos.uss.push.PsDeviceInfo.getSource(context);
    }
}
