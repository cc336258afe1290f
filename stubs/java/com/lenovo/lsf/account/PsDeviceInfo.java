/* Stand-in for the account SDK's sign-in service (not served by any registry): the device id, the app's own (com.lenovo.base.lib.uss.PsDeviceInfo). */
package com.lenovo.lsf.account;

import android.content.Context;

public class PsDeviceInfo {
    public static String getDeviceId(Context context) {
        return com.lenovo.base.lib.uss.PsDeviceInfo.getDeviceId(context);
    }
}
