/* Stand-in for the account SDK's sign-in service (not served by any registry): its resource lookup under a short name; the same as ResourceUtil.findIdentifier. */
package com.lenovo.lsf.lenovoid.data;

import android.content.Context;

import com.lenovo.lsf.lenovoid.util.ResourceUtil;

public class c {
    public static int b(Context context, String type, String name) {
        return ResourceUtil.findIdentifier(context, type, name);
    }
}
