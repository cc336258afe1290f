/* Stand-in for the account SDK's sign-in service (not served by any registry): the app's device id (com.lenovo.base.lib.uss.PsDeviceInfo) and the request source. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

import com.lenovo.leos.uss.push.PsDeviceInfo;

public class DeviceUtil2 {
    public static String getDeviceId(Context context) {
        return com.lenovo.base.lib.uss.PsDeviceInfo.getDeviceId(context);
    }

    public static String getSource(Context context) {
        return PsDeviceInfo.getSource(context);
    }
}
