/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the app's tracker settings. */
package com.lenovo.lps.reaper.sdk.setting;

import android.content.Context;
import android.os.Build;

import com.lenovo.lps.reaper.sdk.api.DeviceInfo;
import com.lenovo.lps.reaper.sdk.core.ManualConfig;

public class TrackerSettings {
    private static final TrackerSettings INSTANCE = new TrackerSettings();

    private volatile String appToken;
    private volatile String channel;
    private volatile int appVersionCode;
    private volatile String appVersionName;
    private volatile String localServerUrl;
    private volatile String userId;
    private volatile String userIdClass;

    public static TrackerSettings getInstance() {
        return INSTANCE;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getChannel() {
        return channel;
    }

    public void setAppChannel(String channel) {
        this.channel = channel;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setLocalServerUrl(String localServerUrl) {
        this.localServerUrl = localServerUrl;
    }

    public void setUserId(String userId, String userIdClass) {
        this.userId = userId;
        this.userIdClass = userIdClass;
    }

    public DeviceInfo getDeviceInfo(Context context) {
        ManualConfig manual = ManualConfig.getInstance(context);
        DeviceInfo info = new DeviceInfo(manual.getDeviceId(), manual.getDeviceIdType());
        info.put("deviceModel", Build.MODEL);
        info.put("deviceVendor", Build.MANUFACTURER);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("appToken", appToken);
        info.put("channel", channel);
        info.put("appVersionName", appVersionName);
        info.put("appVersionCode", String.valueOf(appVersionCode));
        return info;
    }
}
