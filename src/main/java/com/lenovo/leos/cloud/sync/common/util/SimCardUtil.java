/*
 * Detects whether a SIM is present and reads subscriber IDs, including per-slot IDs on dual-SIM
 * phones through TelephonyManager methods found by reflection. isSimReady checks the standard SIM
 * state first, then falls back to IMSI lookups for slots 0 and 1. getIMSI picks the Gemini method
 * or the plain getSubscriberId(int) depending on PlatformUtil. It then falls back to the
 * no-argument getSubscriberId. Every reflection or telephony failure is logged at debug level and
 * treated as no ID.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Method;

public final class SimCardUtil {
    private static final int GEMINI_SIM_1 = 0;
    private static final int GEMINI_SIM_2 = 1;

    private SimCardUtil() {
    }

    /**
     * 检测SIM卡状态
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When the main state is not READY, the IMSI checks run. Because getIMSI falls back to the
        // default subscriber ID, both slot lookups can return the same value.
        if (tManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            String imsi1 = getIMSI(context, GEMINI_SIM_1);
            String imsi2 = getIMSI(context, GEMINI_SIM_2);
            if (imsi1 != null && !imsi1.equals(""))
                return true;
            if (imsi2 != null && !imsi2.equals(""))
                return true;
        }
        return false;
    }

    /**
     * sim is the slot index passed to the reflected method: 0 or 1, as in GEMINI_SIM_1 and
     * GEMINI_SIM_2. Returns null or an empty string when no ID is found.
     */
    public static String getIMSI(Context context, int sim) {
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String subscribeId = null;
        if (PlatformUtil.getMTKGeminiSupport()) {
            subscribeId = getIMSIbyMTKGemini(sim, tManager, null);
        } else {
            subscribeId = getIMSIbyNormal(sim, tManager, null);
        }
        // An empty or missing per-slot result falls back to the default subscriber ID, so the slot
        // number is ignored on this path.
        if (subscribeId == null || subscribeId.length() == 0) {
            try {
                subscribeId = tManager.getSubscriberId();
            } catch (Exception e) {
                LogUtil.d(e.getMessage());
            }
        }
        return subscribeId;
    }

    private static String getIMSIbyNormal(int sim, TelephonyManager tManager,
            String subscriberID) {
        try {
            subscriberID = (String) getTelephonyManagerInvoke(tManager,
                    "getSubscriberId", sim);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
        return subscriberID;
    }

    private static String getIMSIbyMTKGemini(int sim, TelephonyManager tManager,
            String subscriberID) {
        // Both callers pass null, so this check always passes and the reflected call is always
        // made.
        if (subscriberID == null || subscriberID.length() == 0) {
            try {
                subscriberID = (String) getTelephonyManagerInvoke(tManager,
                        "getSubscriberIdGemini", sim);
            } catch (Exception e) {
                LogUtil.d(e.getMessage());
            }
        }
        return subscriberID;
    }

    private static Object getTelephonyManagerInvoke(TelephonyManager tm,
            String methodString, int sim) {
        try {
            // The presence check looks at methods declared on TelephonyManager itself and matches
            // by name only. getMethod then requires an int parameter on the runtime class; a
            // missing overload throws and ends as null.
            if (SimCardUtil.getMethodDeclaration(TelephonyManager.class,
                    methodString)) {
                Class<?> c = tm.getClass();
                Method m = c.getMethod(methodString, int.class);
                return m.invoke(tm, sim);
            }
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
        return null;
    }

    /**
     * Returns true on the first name match, regardless of parameter types.
     */
    private static boolean getMethodDeclaration(Class<?> c,
            String methodString) {
        try {
            Method[] getMethods = c.getDeclaredMethods();
            for (Method tmp : getMethods) {
                if (methodString.equals(tmp.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
        return false;
    }

}
