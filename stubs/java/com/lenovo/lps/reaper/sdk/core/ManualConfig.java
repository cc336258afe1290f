/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): device id and type given by the app at start. */
package com.lenovo.lps.reaper.sdk.core;

import android.content.Context;

public class ManualConfig {
    private static ManualConfig instance;
    private volatile String deviceId;
    private volatile String deviceIdType;

    public static synchronized ManualConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ManualConfig();
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void apply(String deviceId, String deviceIdType) {
        this.deviceId = deviceId;
        this.deviceIdType = deviceIdType;
    }
}
