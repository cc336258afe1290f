package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

/**
 * The signed-in account and the device as the sign-in service knows them.
 */
public final class LSFUtil {
    private LSFUtil() {
    }

    public static String getUserName() {
        return LsfWrapper.getUserName();
    }

    public static String getUserName(Context context) {
        return LsfWrapper.getUserName(context);
    }

    public static String getDeviceId() {
        return LsfWrapper.getDeviceId();
    }

    public static String getDeviceId(Context context) {
        return LsfWrapper.getDeviceId(context);
    }

    /** The cached service ticket of the contact realm (null when signed out). */
    public static String getServiceTicket() {
        return LsfWrapper.getST_Contact();
    }

    public static String getServiceTicket(Context context, String realm) {
        return LsfWrapper.getST(context, realm, false);
    }

    /** The phone's IMEI, or the sign-in service's device id where there is none. */
    public static String getXimei() {
        Context context = ContextUtil.getContext();
        String imei = context == null ? null : PsDeviceInfo.getImeiAddr(context);
        if (TextUtils.isEmpty(imei)) {
            imei = getDeviceId();
        }
        return imei;
    }
}
