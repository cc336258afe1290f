/* Stand-in for the account SDK's sign-in service (not served by any registry): finds a resource of the app by type and name. */
package com.lenovo.lsf.lenovoid.util;

import android.content.Context;

public class ResourceUtil {
    public static int findIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdentifier(Context context, String type, String name) {
        return findIdentifier(context, type, name);
    }
}
