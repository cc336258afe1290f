/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay;

/** The pay manager as seen by WeChat entry activities: e() is the instance, b() its WeChat app id. */
public abstract class a_2 {

    public static a_2 e() {
        return PayManager.getInstance();
    }

    public String b() {
        return ((PayManager) this).getWxAppId();
    }
}
