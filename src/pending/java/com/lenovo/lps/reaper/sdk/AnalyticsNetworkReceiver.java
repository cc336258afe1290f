/*
 * Reacts to network broadcasts by refreshing NetworkStatus. Once connected, it schedules
 * registration through the owning builder and dispatches pending events through the
 * AnalyticsTracker facade.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.config.ServerConfig;
import com.lenovo.lps.reaper.sdk.setting.TrackerSettings;
import com.lenovo.lps.reaper.sdk.status.NetworkStatus;
import com.lenovo.lps.reaper.sdk.task.TaskScheduler;
import com.lenovo.lps.reaper.sdk.util.Logger;

class AnalyticsNetworkReceiver extends BroadcastReceiver {
    /**
     * Owning builder; its registrationHelper supplies the registration task.
     */
    final AnalyticsTrackerBuilder builder;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("AnalyticsTrackerBuilder", "network listener onReceive.");

        try {
            NetworkStatus.refresh(context);
            TrackerSettings settings = TrackerSettings.getInstance();
            if(NetworkStatus.isConnected()) {
                // Registration is scheduled only when it is enabled, no registration ID is stored
                // yet, and the settings allow another attempt.
                if(settings.isRegistrationEnabled() && settings.getRegistrationId() == null && settings.canRegister()) {
                    TaskScheduler.getInstance().schedule(2, this.builder.registrationHelper.createTask());
                }

                // once connected, send the pending events if the send settings allow it
                int currSendType = TrackerSettings.getInstance().getSendType();
                int cacheSize = ServerConfig.getInstance().getCacheSize();
                // Dispatch runs when auto dispatch is on and either the cache size is 0, or it is
                // -1 while the send type is 0. A cache size of 5, for example, never dispatches
                // here.
                if(settings.isAutoDispatchEnabled() && (cacheSize == 0 || cacheSize == -1 && currSendType == 0)) {
                    AnalyticsTracker.getInstance().dispatch();
                }
            }
        } catch (Exception e) {
            Log.e("AnalyticsTrackerBuilder", String.valueOf(e.getMessage()), e);
        }

    }

    AnalyticsNetworkReceiver(AnalyticsTrackerBuilder builder) {
        super();
        this.builder = builder;
    }
}
