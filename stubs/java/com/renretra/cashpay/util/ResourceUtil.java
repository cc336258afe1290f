/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.util;

import android.content.Context;

/** Resource ids looked up by name in the host app's package. */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, "layout", name);
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, "id", name);
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, "string", name);
    }
}
