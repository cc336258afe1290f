/*
 * Helpers that move a service in or out of the foreground, and that start SectionService through
 * the application context.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.system.SectionService;
import com.lenovo.leos.compat.CompatNoti;

public class ServiceUtil {

    /**
     * Acts only when ApplicationUtil.getSDKVersion() is 5 or above. Entering the foreground uses
     * the fixed notification id Integer.MAX_VALUE and a notification whose tap target is an empty
     * intent. If CompatNoti returns no notification, the service stays in the background. Leaving
     * passes false, so the notification is not removed.
     */
    public static void setForcegroundIL(Service service, boolean foreground) {
        if (ApplicationUtil.getSDKVersion() >= 5) {
            if (foreground) {
                try {
                    Intent mIntent = new Intent();
                    PendingIntent mPendingIntent = PendingIntent
                            .getActivity(service, 0, mIntent, 0);
                    Notification noti = CompatNoti.genNotification(service,
                            null, null, mPendingIntent);
                    if (noti != null) {
                        service.startForeground(Integer.MAX_VALUE, noti);
                    }
                } catch (Exception e) {
                    // Failures while building the notification or starting the foreground are
                    // logged as warnings and not rethrown.
                    LogUtil.w("feier", e);
                }
            } else {
                service.stopForeground(false);
            }
        }

    }

    /**
     * Uses the application context, so it can be called without an activity or service at hand.
     */
    public static void startDeamonService() {
        Intent deamonIntent = new Intent(ApplicationUtil.getAppContext(),
                SectionService.class);
        ApplicationUtil.getAppContext().startService(deamonIntent);
    }

}
