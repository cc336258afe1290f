/*
 * Posts, replaces and cancels the app's status-bar notifications and drives a service's foreground
 * notification. One NotificationManager is looked up lazily into a static field by createManager,
 * which on API 26 and later also registers one low-importance channel. showNotification and
 * startForeground call createManager first, so the channel exists before any notification names
 * it. showAppNotification formats an install-progress message and hands it to showNotification,
 * which builds a launch intent, wraps it in a PendingIntent keyed by the notification id and posts
 * it on a background thread. startForeground and stopForeground pair up around the fixed TASK_ID
 * notification.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.lenovo.leos.cloud.lcp.R;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.compat.CompatNoti;

public class NotificationUtil {

    public static final int APP_ID = 100;
    public static final int APP_DATA_ID = 101;
    /**
     * TASK_ID (110) is both the notification id and the PendingIntent request code of the ongoing
     * task notification, so stopForeground can cancel what startForeground posted below API 26.
     */
    public static final int TASK_ID = 110;
    /**
     * Boolean extra set to true on every intent built by showNotification, so the launched
     * activity can tell it was opened from a notification.
     */
    public static final String START_BY_NOTIFICATION = "startByNotification";
    private static final String CHANNEL_ID = "lesync_notification";
    /**
     * Intent extra key under which showNotification stores the id of the notification that
     * launched the activity.
     */
    private static final String NOTIFICATION_ID = "notificationId";

    /**
     * Filled by createManager and shared by later calls; once set it stays set, so the channel
     * setup runs only on the first call that finds it null.
     */
    private static NotificationManager manager = null;

    /** 通知栏 */
    public static void cancelNotification(Context context, int notificationId) {
        try {
            // Looks up its own manager instead of the cached field, so cancelling works even
            // before createManager has run; a failing lookup or cancel is only printed.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null){
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createManager(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26, and a notification built against CHANNEL_ID there
            // needs this channel already registered.
            if (Build.VERSION.SDK_INT >= 26) {
                String channelName = context.getResources().getString(R.string.notification_channel_name);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 应用安装状态的通知。
     */
    public static void showAppNotification(Context context, boolean isPkg, int notificationId, int currentCount, int totalCount){
        // Nothing is shown once the count is complete, e.g. 5 of 5; for 3 of 5 a notification is
        // shown.
        if (currentCount == totalCount) {
            return ;
        }
        int titleResId;
        int contentResId;
        Class<?> cls = null;
        // Both branches look up the same activity class by name and differ only in the title and
        // content strings.
        if (isPkg) {
            titleResId = R.string.regain_app_data_finish_notify_title;
            contentResId = R.string.regain_app_data_finish_notify_content;
            try {
                cls = Class.forName("com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivityV56");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            titleResId = R.string.regain_app_finish_notify_title;
            contentResId = R.string.regain_app_finish_notify_content;
            try {
                cls = Class.forName("com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivityV56");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // If the class cannot be loaded there is no activity to launch, so no notification is
        // posted.
        if (cls == null) {
            LogUtil.e("NotificationUtilTask", "cls not find");
            return ;
        }
        String title = context.getString(titleResId);
        // The content string is formatted with the two counts as arguments, current first and
        // total second.
        String content = context.getString(contentResId, currentCount, totalCount);
        // Cancelling first drops the older notification with this id before the new one is posted
        // under it.
        cancelNotification(context, notificationId);
        showNotification(context, cls, notificationId, title, title, content);
    }

    public static void showNotification(Context context, Class<?> cls, int notificationId, String tickerText, String contentTitle, String contentText) {
        showNotification(context, cls, notificationId, tickerText, contentTitle, contentText, null);
    }

    public static void showNotification(Context context, Class<?> cls, int notificationId, String tickerText, String contentTitle, String contentText, Bundle data) {
        createManager(context);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        final ComponentName cn = new ComponentName(context, cls);
        intent.setComponent(cn);
        // Caller extras go in first, so the two notification extras written next override any keys
        // of the same name in data.
        if(data!=null){
            intent.putExtras(data);
        }
        intent.putExtra(START_BY_NOTIFICATION, true);
        intent.putExtra(NOTIFICATION_ID,notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code and FLAG_UPDATE_CURRENT is set, so a later call
        // with the same id and target reuses the pending intent and replaces its extras, while ids
        // 100 and 101 keep separate ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // Below API 26 the notification comes from a compatibility helper; on newer versions it is
        // bound to the channel registered in createManager.
        if (Build.VERSION.SDK_INT < 26) {
            notification = CompatNoti.genNotification(context, contentTitle, contentText, contentIntent);
        } else {
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentIntent(contentIntent)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .build();
        }
        // Set after either build path, so both versions share the icon, ticker, lights default and
        // removal on tap.
        notification.icon = R.drawable.noti_logo;
        notification.tickerText = tickerText;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        final Notification notification1 = notification;
        // Posting runs on a new thread and a failure is only printed, so the method returns before
        // the notification appears and callers get no error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.notify(notificationId,notification1);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns TASK_ID when the notification was started or posted, or -1 when posting fails below
     * API 26.
     */
    static int startForeground(Service service, String where) {
        createManager(service);
        String text = service.getString(R.string.task_center_ongoing_notification_title);
        // The where argument is formatted into the string used as the content title; the body text
        // uses the ongoing-title string.
        String title = service.getString(R.string.task_center_ongoing_notification_content, where);
        Intent intent = new Intent();
        // Tapping opens the task center activity named by the string, clearing activities above it
        // if it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName(service.getApplicationContext(), "com.lenovo.leos.cloud.sync.common.activity.v6.TaskCenterActivity");
        PendingIntent pendingMainIntent = PendingIntent.getActivity(service.getApplicationContext(), TASK_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingMainIntent)
                .setTicker(title)
                .setSmallIcon(R.drawable.noti_logo)
                .setOngoing(true)
                .build();
        // From API 26 the service is promoted to the foreground with this notification; below that
        // the ongoing notification is only posted.
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(TASK_ID, notification);
        } else {
            try {
                manager.notify(TASK_ID, notification);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return TASK_ID;
    }

    /**
     * Mirrors startForeground: from API 26 the framework drops foreground state, and below that
     * only the TASK_ID notification is cancelled, and only when removeNotification is true.
     */
    static void stopForeground(Service service, boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= 26) {
            service.stopForeground(removeNotification);
        } else {
            createManager(service);
            if (manager != null && removeNotification) {
                manager.cancel(TASK_ID);
            }
        }
    }

}
