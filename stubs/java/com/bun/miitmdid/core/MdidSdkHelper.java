// Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves: called members only.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Asks the phone's identifier service for the anonymous ids. No such service runs on this
 * machine's phone, so the listener hears at once that ids are not supported, and the code says so.
 */
public final class MdidSdkHelper {
    public static final int INIT_OK = 0;
    public static final int INIT_ERROR_NO_SERVICE = -1;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener != null) {
            listener.OnSupport(false, null);
        }
        return INIT_ERROR_NO_SERVICE;
    }
}
