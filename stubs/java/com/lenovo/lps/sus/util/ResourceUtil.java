/* Stand-in for the self-update SDK (SUS; not served by any registry): finds a resource of the app by type and name. */
package com.lenovo.lps.sus.util;

import android.content.Context;

public class ResourceUtil {
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
