/* Stand-in for the account SDK's sign-in service (not served by any registry): one option bean for the process, so the app's changes to it hold. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

public class ConfigUtils {
    private static final LenovoSetBean SET_BEAN = new LenovoSetBean();

    public static LenovoSetBean getSetBean(Context context) {
        return SET_BEAN;
    }

    public static LenovoSetBean getLenovoSetBean(Context context) {
        return SET_BEAN;
    }
}
