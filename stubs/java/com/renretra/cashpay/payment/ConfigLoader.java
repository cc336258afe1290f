/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.payment;

import android.content.Context;

import com.renretra.cashpay.PayManager;
import com.renretra.cashpay.util.Logger;

/** Checks that the SDK was set up before a payment screen opens. */
public final class ConfigLoader {
    public static final ConfigLoader INSTANCE = new ConfigLoader();

    private boolean loaded;

    private ConfigLoader() {
    }

    public boolean load(Context context) {
        loaded = PayManager.getInstance().isInitialized();
        if (!loaded) {
            Logger.info("ConfigLoader", "pay sdk not initialised for " + context.getPackageName());
        }
        return loaded;
    }
}
