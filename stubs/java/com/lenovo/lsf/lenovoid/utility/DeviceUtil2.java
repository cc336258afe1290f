/* Stand-in for the account SDK's sign-in service (not served by any registry): device id and request source, from PsDeviceInfo. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

import com.lenovo.leos.uss.push.PsDeviceInfo;

public class DeviceUtil2 {
    public static String getDeviceId(Context context) {
        return PsDeviceInfo.getDeviceId(context);
    }

    public static String getSource(Context context) {
        return PsDeviceInfo.getSource(context);
    }
}
