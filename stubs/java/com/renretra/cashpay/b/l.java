/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.b;

import android.content.Context;

import com.renretra.cashpay.util.ResourceUtil;

/** Layout id by name. */
public final class l {
    private l() {
    }

    public static int a(Context context, String layoutName) {
        return ResourceUtil.getLayoutId(context, layoutName);
    }
}
