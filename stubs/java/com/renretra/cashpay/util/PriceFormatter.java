/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.util;

import java.util.Locale;

/** Prices are counted in cents; shown as units with two decimals. */
public final class PriceFormatter {
    private PriceFormatter() {
    }

    public static String format(int priceInCents) {
        return String.format(Locale.US, "%d.%02d", priceInCents / 100, Math.abs(priceInCents % 100));
    }
}
