/*
 * Posts and cancels the app's system notifications through static entry points. Each entry point
 * builds an Intent to an activity, wraps it in a PendingIntent and posts it to the
 * NotificationManager under a fixed integer id. Plain notices go through showNotification, which
 * posts on a separate thread. The custom-layout and two-button variants go through
 * showNotificationV5 and showNotificationV52, which first call createManager to fill the shared
 * static manager field; V52 also picks a builder by SDK level. The guide, backup and big-picture
 * entry points cancel their id before reposting. Posts from the V52 path are reported as a trace
 * event when the report setting is on.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivityV56;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v6.ExBackAllActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.leos.compat.CompatNoti;

import java.util.HashMap;
import java.util.Map;

public final class NotificationUtil {

    /**
     * Boolean extra key, set to true on every intent built by showNotification, so the target
     * activity can tell that a notification opened it.
     */
    public static final String START_BY_NOTIFICATION = "startByNotification";

    public static final int APP_ID = 100; //App元数据

    public static final int APP_DATA_ID = 101; //App数据

    public static final int TASK_LIST_ID = 102; //任务列表

    private static final int CONTACT_ID = 103; //本地通讯录刪除通知

    public static final int ZUIGUIDE_OPENSYNC_ID = 110; //自动开启同步功能

    public static final int ZUIGUIDE_RESTORE_NEWUSER_ID = 3001; //新机用户初始化

    public static final int ZUIGUIDE_RESTORE_WORKING_ID = 3002; //恢复中通知

    public static final int ZUIGUIDE_RESTORE_SUCCESS_ID = 3003; //恢复成功

    public static final int ZUIGUIDE_RESTORE_FAIL_CONTACT_ID = 3004; //恢复失败-通讯录

    public static final int ZUIGUIDE_RESTORE_FAIL_CALLLOG_ID = 3005; //恢复失败-通话记录

    public static final int ZUIGUIDE_RESTORE_FAIL_DESKLAYOUT_ID = 3006; //恢复失败-桌面布局

    public static final int ZUIGUIDE_RESTORE_FAIL_SETTING_ID = 3007; //恢复失败-闹钟设置

    public static final int ID_AUTO_INSTALL_SUCCESS = 2001; //安装成功

    public static final int ID_AUTO_INSTALL_FAILED = 2002; //安装失败

    public static final int ID_SPACE_PHOTO = 301; // 相册空间通知

    public static final int ZUI_FACTORE_RESET_BACKUP_NOTIFY_ID = 302 ; //GODZUI恢复出厂设置通知

    /**
     * Compared, in milliseconds, against the time since the last contact deletion notice.
     */
    private static final long NOTIFICATE_INTERVAL = 86400000; //一天的时间

    private static final int ZUIGUIDE_ID = 109;

    private static final int ID_UPGRADE_DOWNLOAD = 201; // 升级下载

    /**
     * Channel registered by createManager and used by the compat builder in showNotificationV5;
     * showNotify26 posts to a separate channel id instead.
     */
    private static final String CHANNEL_ID = "lesync_notification";

    /**
     * Filled lazily by createManager. showNotificationV5 and the showNotify helpers read it
     * without a null check, so createManager must run before any of them. showNotification and the
     * cancel methods fetch their own manager instead.
     */
    private static NotificationManager manager;

    /**
     * Serves both as the extra key carrying the id in showNotification and as the prefix of the
     * SettingTools key that throttles the contact deletion notice.
     */
    private static final String NOTIFICATION_ID = "notificationId";

    private NotificationUtil() {
    }

    /**
     * 取消指定类型的通知栏
     */
    public static void cancelNotification(Context context, int id) {
        // Any exception from the service lookup or the cancel call is caught and printed, so
        // cancelling is best effort; a null manager is skipped.
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消全部通知栏
     */
    public static void cancelAllNotification(Context context) {
        // Same best-effort handling as cancelNotification, but removes every notification this app
        // has posted.
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload that passes no extra bundle.
     */
    public static void showNotification(Context context, Class<?> activity, int id,
                                        String ticker, String title, String content) {
        showNotification(context, activity, id, ticker, title, content, null);
    }

    /**
     * Builds a plain notification whose tap starts the given activity.
     */
    public static void showNotification(Context context, Class<?> activity,
                                        final int id, String ticker, String title, String content,
                                        Bundle values) {
        // 获取系统服务Service Name
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // ACTION_MAIN with an explicit component targets exactly the given activity class.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setComponent(new ComponentName(context, activity));
        // The caller's bundle goes in first, so the two fixed extras written next override any
        // same-named keys in it.
        if (values != null) {
            notificationIntent.putExtras(values);
        }
        notificationIntent.putExtra(START_BY_NOTIFICATION, true);
        notificationIntent.putExtra(NOTIFICATION_ID, id);
        // 设置Flag标识符
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using id as the request code keeps PendingIntents for different ids apart.
        // FLAG_UPDATE_CURRENT makes a repost under the same id replace the old extras instead of
        // keeping them.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // CompatNoti.genNotification builds the base notification; the lines below then set its
        // icon, ticker, defaults and flags.
        Notification notification = CompatNoti.genNotification(context, title, content, contentIntent);
        notification.icon = R.drawable.notification_logo;
        notification.tickerText = ticker;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // OR-ing keeps any flags already on the base notification and adds auto cancel, so a tap
        // dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        final Notification n = notification;
        // The notify call is handed to ThreadUtil.runOnNewThread. This method can therefore return
        // before the notification is posted, and a failure there is only printed, not thrown to
        // the caller.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.notify(id, n);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The channel is created only on the call that finds manager still null, with low importance
     * on Android 8.0 and later; every later call does nothing.
     */
    private static void createManager(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = context.getResources().getString(R.string.notification_channel_name);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Removes the notification posted by showUpgradeNotification.
     */
    public static void cancelUpgradeNotification(Context context) {
        cancelNotification(context, ID_UPGRADE_DOWNLOAD);
    }

    /**
     * Posts under the upgrade id with auto cancel; the icon argument of 0 makes showNotificationV5
     * fall back to noti_logo.
     */
    public static void showUpgradeNotification(Context context, Class<?> activity, String ticker,
                                               String title, String content, Bundle values) {
        showNotificationV5(context, activity, ID_UPGRADE_DOWNLOAD, Notification.FLAG_AUTO_CANCEL, ticker, title
                , content, 0, ticker, values);
    }

    /**
     * Same path as showUpgradeNotification but under ID_SPACE_PHOTO, so the two notices do not
     * replace each other.
     */
    public static void showPhotoSpaceNotification(Context context, Class<?> activity, String ticker,
                                                  String title, String content, Bundle values) {
        showNotificationV5(context, activity, ID_SPACE_PHOTO, Notification.FLAG_AUTO_CANCEL, ticker, title,
                 content, 0, ticker, values);
    }

    /**
     * Builds a notification with a custom RemoteViews layout holding a title, a description and
     * one optional button. It posts synchronously through the shared manager and logs any failure.
     */
    private static void showNotificationV5(Context context, Class<?> activity,
                                           final int id, int flag,
                                           String title, String content,
                                           String btnDes, int icon,
                                           String ticker,
                                           Bundle values) {
        // Must run before the builder, so that manager exists and, on Android 8.0 and later,
        // CHANNEL_ID is registered before anything is posted to it.
        createManager(context);

        // With no activity, the notification has no tap action, and the button, if shown, has no
        // click target.
        PendingIntent contentIntent = null;
        if (activity != null) {
            Intent notificationIntent = new Intent(ApplicationUtil.getAppContext(),
                    activity);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (values != null) {
                notificationIntent.putExtras(values);
            }

            // Request code 0 on every call means that intents to the same activity share one
            // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the latest bundle,
            // because extras are not compared when PendingIntents are matched.
            contentIntent = PendingIntent.getActivity(ApplicationUtil.getAppContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setTicker(ticker);
        // Any non-positive icon falls back to the default logo; every shown caller passes 0.
        if (icon <= 0) {
            icon = R.drawable.noti_logo;
        }
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notify_btn);
        remoteViews.setTextViewText(R.id.noti_title, title);
        remoteViews.setTextViewText(R.id.noti_desc, content);
        // INVISIBLE, unlike GONE, hides an unlabelled button but keeps its space in the layout.
        if (TextUtils.isEmpty(btnDes)) {
            remoteViews.setViewVisibility(R.id.noti_btn, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.noti_btn, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_btn, btnDes);
            if (contentIntent != null) {
                // The button reuses the tap PendingIntent, so pressing it and tapping the body
                // open the same screen.
                remoteViews.setOnClickPendingIntent(R.id.noti_btn, contentIntent);
            }
        }
        builder.setContent(remoteViews);
        // Only two bits of flag are read. FLAG_AUTO_CANCEL turns on auto cancel and
        // FLAG_ONGOING_EVENT makes the notification ongoing. For example, the public guide path
        // passes only FLAG_ONGOING_EVENT, giving an ongoing notification that a tap does not
        // remove.
        builder.setAutoCancel((flag & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setOngoing((flag & Notification.FLAG_ONGOING_EVENT) != 0);
        Notification notification = builder.build();
        try {
            manager.notify(id, notification);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Builds intents for up to two buttons, then picks one of four builders by SDK level: below
     * 16, 16 to 22, 23 to 25, and 26 or higher. A null action class leaves that PendingIntent
     * null.
     */
    private static void showNotificationV52(Context context,
                                            int id,
                                            int flag,
                                            String title,
                                            String content,
                                            Class<?> oneAction,
                                            Bundle oneValues,
                                            String oneActionDes,
                                            String twoActionDes,
                                            Class<?> twoAction,
                                            Bundle twoValues) {
        // Fills manager before any showNotify helper reads it.
        createManager(context);

        PendingIntent oneActionPI = null;
        if (oneAction != null) {
            Intent oneActionIntent = new Intent(ApplicationUtil.getAppContext(),
                    oneAction);
            // The id and content are written before oneValues is merged, so same-named keys in
            // oneValues replace them.
            oneActionIntent.putExtra("notifyID", id);
            oneActionIntent.putExtra("content", content);
            oneActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (oneValues != null) {
                oneActionIntent.putExtras(oneValues);
            }
            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. Any earlier
            // PendingIntent to the same activity class therefore has its extras replaced by the
            // ones built here.
            oneActionPI = PendingIntent.getActivity(ApplicationUtil.getAppContext(),
                    0, oneActionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        }

        PendingIntent twoActionPI = null;
        if (twoAction != null) {
            Intent twoActionIntent = new Intent(ApplicationUtil.getAppContext(),
                    twoAction);
            twoActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (twoValues != null) {
                twoActionIntent.putExtras(twoValues);
            }
            twoActionPI = PendingIntent.getActivity(ApplicationUtil.getAppContext(),
                    0, twoActionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        }

        // Every branch gets the same arguments. The two older builders draw a custom layout, while
        // API 23 and later use the standard template with action buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showNotifyLess16(context, id, flag, title, content
                , oneActionPI, oneActionDes, twoActionPI, twoActionDes);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showNotifyLess23(context, id, flag, title, content
                    , oneActionPI, oneActionDes, twoActionPI, twoActionDes);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showNotifyLess26(context, id, flag, title, content
                    , oneActionPI, oneActionDes, twoActionPI, twoActionDes);
        } else {
            showNotify26(context, id, flag, title, content,
                    oneActionPI, oneActionDes, twoActionPI, twoActionDes);
        }
    }

    /**
     * Ticker and title come from the same string resource; tapping opens Config.sTaskList_ACTIVITY
     * under TASK_LIST_ID.
     */
    public static void showTaskListNotification(Context context) {
        String ticker = context.getString(R.string.task_back_running_ticker);
        String title = context.getString(R.string.task_back_running_ticker);
        String des = context.getString(R.string.task_back_running_description);
        showNotification(context, Config.sTaskList_ACTIVITY, TASK_LIST_ID, ticker, title, des);
    }

    public static void showAppNotification(Context context, boolean isAppData, int id, int countSuccess, int countTotal) {
        // Equal counts mean every item succeeded, so nothing is shown. For example, 5 of 5 returns
        // here, while 3 of 5 goes on and formats the content string with 3 and 5.
        if (countSuccess == countTotal) {
            return;
        }
        String title;
        int content;
        // isAppData picks either the app data or the app pair of title and content resources; the
        // content stays a resource id until it is formatted.
        if (isAppData) {
            title = context.getString(R.string.regain_app_data_finish_notify_title);
            content = R.string.regain_app_data_finish_notify_content;
        } else {
            title = context.getString(R.string.regain_app_finish_notify_title);
            content = R.string.regain_app_finish_notify_content;
        }
        showNotification(context, AppInstallActivityV56.class,
                id, title, title,
                context.getString(content, countSuccess, countTotal));
    }

    /**
     * 通讯里刪除提醒,24小时时间间隔
     */
    public static void showLocalContactDelNotification(Context context) {
        // The key is NOTIFICATION_ID followed by the contact id, which keeps this timestamp apart
        // from other stored settings.
        String keyLastTime = NOTIFICATION_ID + String.valueOf(CONTACT_ID);
        //默认为0，表示没有过记录
        long lastTime = SettingTools.readLong(keyLastTime, 0);
        //两次通知间隔时间大于设定时间
        if ((System.currentTimeMillis() - lastTime) >= NOTIFICATE_INTERVAL) {
            // With the default last time of 0, the difference is the whole current time, so the
            // first call shows the notice. A call 23 hours after the last shown one is below the
            // one-day interval and only logs.
            String title = context.getString(R.string.local_contact_change);
            String des = context.getString(R.string.local_contact_del_change);
            // The time is saved before posting, so the interval restarts even if posting fails.
            SettingTools.saveLong(keyLastTime, System.currentTimeMillis());
            showNotification(context, ContactMainActivityV2.class,
                    CONTACT_ID, title, title, des);
        } else {
            LogUtil.devDebug("showLocalContactDelNotification", "There is no notification now, last time at " + lastTime);
        }
    }

    /**
     * Removes the guide notification posted by the public showZuiGuideNotification.
     */
    public static void cancelZuiGuideNotification(Context context) {
        cancelNotification(context, ZUIGUIDE_ID);
    }

    /**
     * Posts under ZUIGUIDE_ID with FLAG_ONGOING_EVENT, so the notice stays until cancelled;
     * showForType becomes the button label.
     */
    public static void showZuiGuideNotification(Context context,
                                                Class<?> activity,
                                                String ticker,
                                                String title,
                                                String content,
                                                String showForType,
                                                Bundle values) {
        showZuiGuideNotification(
                context, ZUIGUIDE_ID, Notification.FLAG_ONGOING_EVENT,
                activity, ticker, title, content, showForType, values);
    }

    /**
     * Cancels the id first, so the new notification is posted fresh under that id rather than
     * updating the old one.
     */
    private static void showZuiGuideNotification(Context context,
                                                 int id,
                                                 int flag,
                                                 Class<?> activity,
                                                 String ticker,
                                                 String title,
                                                 String content,
                                                 String showForType,
                                                 Bundle values) {
        cancelNotification(context, id);
        showNotificationV5(context, activity,
                id, flag, title, content, showForType, 0,
                ticker, values);
    }

    /**
     * One-button form: the second label, class and extras are passed as null, so only the first
     * button can appear.
     */
    public static void showZuiGuideNotificationV52(Context context,
                                                   int id,
                                                   int flag,
                                                   String title,
                                                   String content,
                                                   Class<?> oneAction,
                                                   Bundle oneValues,
                                                   String oneDes) {
        cancelNotification(context, id);

        showNotificationV52(context, id, flag, title, content, oneAction,
                oneValues, oneDes, null, null, null);
    }

    /**
     * Two-button form; cancelling first makes the repost appear as a new notification under the
     * same id.
     */
    public static void showZuiGuideNotificationV52(Context context,
                                                   int id,
                                                   int flag,
                                                   String title,
                                                   String content,
                                                   Class<?> oneAction,
                                                   Bundle oneValues,
                                                   String oneDes,
                                                   String twoDes,
                                                   Class<?> twoAction,
                                                   Bundle twoValues) {
        cancelNotification(context, id);

        showNotificationV52(context, id, flag, title, content, oneAction,
                oneValues, oneDes, twoDes, twoAction, twoValues);
    }

    /**
     * Posts under the factory reset backup id with auto cancel, no title and no button labels; a
     * tap opens ExBackAllActivity with the given bundle. With the null title, the API 23 and later
     * builders skip setContentTitle.
     */
    public static void showBackupNotificationV61(Context context, String content, Bundle bundle) {
        cancelNotification(context, ZUI_FACTORE_RESET_BACKUP_NOTIFY_ID);
        showNotificationV52(context, ZUI_FACTORE_RESET_BACKUP_NOTIFY_ID, Notification.FLAG_AUTO_CANCEL, null, content,
                ExBackAllActivity.class, bundle, null, null, null, null);
    }

    /**
     * Takes the same cancel-then-post path as the two-button showZuiGuideNotificationV52; no
     * picture is set anywhere along that path.
     */
    public static void showNotificationWithBigPicture(Context context,
                                                      int id,
                                                      int flag,
                                                      String title,
                                                      String content,
                                                      Class<?> oneAction,
                                                      Bundle oneValues,
                                                      String oneActionDes,
                                                      String twoActionDes,
                                                      Class<?> twoAction,
                                                      Bundle twoValues){
        cancelNotification(context, id);

        showNotificationV52(context, id, flag, title, content, oneAction,
                oneValues, oneActionDes, twoActionDes, twoAction, twoValues);
    }


    /**
     * Submits a trace event for a posted notification. It does so only when
     * BackgroundDataTools.isNeedConfirm() is false and the "system_paramter_get" setting, which
     * defaults to false, is true.
     */
    private static void notificationReport(Context context, String id, String tag, String des){
        boolean parameterReportEnable = SettingTools.readBoolean("system_paramter_get", false);
        String tagForReport = "__NOTI__";
        if(!BackgroundDataTools.isNeedConfirm() && parameterReportEnable){
            Map<String, String> param = new HashMap<>();
            param.put("id", id);
            // The flag field records, as "T" or "F", whether the user has notifications enabled
            // for the app at report time.
            boolean bNoti = NotificationManagerCompat.from(context).areNotificationsEnabled();
            param.put("flag", bNoti ? "T" : "F");
            param.put("info", tag);
            param.put("text", des);
            V5TraceEx.INSTANCE.submit("P", tagForReport, param);
        }
    }

    /**
     * Below API 16; draws the custom two-button layout.
     */
    private static void showNotifyLess16(Context context,
                                         int id,
                                         int flag,
                                         String title,
                                         String content,
                                         PendingIntent oneActionPI,
                                         String oneActionDes,
                                         PendingIntent twoActionPI,
                                         String twoDes){
        //此处API为16以下只能使用兼容包NotificationCompat.Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.noti_logo);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notify_btn_v52);
        remoteViews.setTextViewText(R.id.noti_title, title);
        // Each text part and each button is shown only when its text is non-empty. GONE is used,
        // so empty parts take no space.
        if(TextUtils.isEmpty(content)) {
            remoteViews.setViewVisibility(R.id.noti_content, View.GONE);
        }else{
            remoteViews.setViewVisibility(R.id.noti_content, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_content, content);
        }
        if(TextUtils.isEmpty(oneActionDes)){
            remoteViews.setViewVisibility(R.id.noti_btn, View.GONE);
        }else{
            remoteViews.setViewVisibility(R.id.noti_btn, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_btn, oneActionDes);
            // A labelled button with no PendingIntent is visible but has no click target.
            if(oneActionPI != null) {
                remoteViews.setOnClickPendingIntent(R.id.noti_btn, oneActionPI);
            }
        }
        if(TextUtils.isEmpty(twoDes)) {
            remoteViews.setViewVisibility(R.id.wait_btn, View.GONE);
        }else {
            remoteViews.setViewVisibility(R.id.wait_btn, View.VISIBLE);
            remoteViews.setTextViewText(R.id.wait_btn, twoDes);
            if(twoActionPI != null) {
                remoteViews.setOnClickPendingIntent(R.id.wait_btn, twoActionPI);
            }
        }
        // With neither label, the whole button row is removed.
        if(TextUtils.isEmpty(oneActionDes) && TextUtils.isEmpty(twoDes)){
            remoteViews.setViewVisibility(R.id.btn_layout, View.GONE);
        }
        builder.setContent(remoteViews);
        // The same RemoteViews serves as the normal, big and custom content view.
        builder.setCustomBigContentView(remoteViews);
        builder.setCustomContentView(remoteViews);
        builder.setAutoCancel((flag & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setOngoing((flag & Notification.FLAG_ONGOING_EVENT) != 0);
        try {
            // The report follows notify inside the try, so a failed notify skips the report and is
            // only logged.
            manager.notify(id, builder.build());
            notificationReport(context, String.valueOf(id), String.valueOf(id), content);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * API 16 to 22; uses the same layout and visibility rules as showNotifyLess16.
     */
    private static void showNotifyLess23(Context context,
                                         int id,
                                         int flag,
                                         String title,
                                         String content,
                                         PendingIntent oneActionPI,
                                         String oneActionDes,
                                         PendingIntent twoActionPI,
                                         String twoDes){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.noti_logo);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notify_btn_v52);
        remoteViews.setTextViewText(R.id.noti_title, title);
        if(TextUtils.isEmpty(content)) {
            remoteViews.setViewVisibility(R.id.noti_content, View.GONE);
        }else{
            remoteViews.setViewVisibility(R.id.noti_content, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_content, content);
        }
        if(TextUtils.isEmpty(oneActionDes)){
            remoteViews.setViewVisibility(R.id.noti_btn, View.GONE);
        }else{
            remoteViews.setViewVisibility(R.id.noti_btn, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_btn, oneActionDes);
            if(oneActionPI != null) {
                remoteViews.setOnClickPendingIntent(R.id.noti_btn, oneActionPI);
            }
        }
        if(TextUtils.isEmpty(twoDes)) {
            remoteViews.setViewVisibility(R.id.wait_btn, View.GONE);
        }else {
            remoteViews.setViewVisibility(R.id.wait_btn, View.VISIBLE);
            remoteViews.setTextViewText(R.id.wait_btn, twoDes);
            if(twoActionPI != null) {
                remoteViews.setOnClickPendingIntent(R.id.wait_btn, twoActionPI);
            }
        }
        if(TextUtils.isEmpty(oneActionDes) && TextUtils.isEmpty(twoDes)){
            remoteViews.setViewVisibility(R.id.btn_layout, View.GONE);
        }
        builder.setContent(remoteViews);
        builder.setAutoCancel((flag & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setOngoing((flag & Notification.FLAG_ONGOING_EVENT) != 0);
        // The layout is written into both contentView and bigContentView of the built
        // Notification, so the collapsed and expanded forms match.
        Notification nb = builder.build();
        nb.bigContentView = remoteViews;
        nb.contentView = remoteViews;
        try {
            manager.notify(id, nb);
            notificationReport(context, String.valueOf(id), String.valueOf(id), content);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * API 23 to 25; uses the platform builder's standard template and shows buttons as actions
     * instead of a custom layout.
     */
    private static void showNotifyLess26(Context context,
                                         int id,
                                         int flag,
                                         String title,
                                         String content,
                                         PendingIntent oneActionPI,
                                         String oneActionDes,
                                         PendingIntent twoActionPI,
                                         String twoDes){
        //可以使用Notification.Builder
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.noti_logo);
        builder.setWhen(System.currentTimeMillis());
        // The title is skipped when it is empty or equal to content. For example, title "Backup"
        // with content "Backup" shows the text once.
        if (!TextUtils.isEmpty(title) && !title.equals(content)) {
            builder.setContentTitle(title);
        }
        // context.getColor needs API 23, which this branch and showNotify26 both guarantee.
        builder.setColor(context.getColor(R.color.notification_button_bg));
        if (content != null && !TextUtils.isEmpty(content)) {
            builder.setContentText(content);
        }
        if(oneActionPI != null){
            builder.setContentIntent(oneActionPI);
        }
        // An action is added only when it has both a label and a PendingIntent. oneActionPI is
        // still the tap target even when it has no label.
        if (oneActionDes != null && !TextUtils.isEmpty(oneActionDes) && oneActionPI != null) {
            Notification.Action confirmAction = new Notification.Action.Builder(null, oneActionDes, oneActionPI).build();
            builder.addAction(confirmAction);
        }
        if (twoDes != null && !TextUtils.isEmpty(twoDes) && twoActionPI != null) {
            Notification.Action cancelAction = new Notification.Action.Builder(null, twoDes, twoActionPI).build();
            builder.addAction(cancelAction);
        }
        builder.setAutoCancel((flag & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setOngoing((flag & Notification.FLAG_ONGOING_EVENT) != 0);
        try {
            manager.notify(id, builder.build());
            notificationReport(context, String.valueOf(id), String.valueOf(id), content);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * API 26 and later; uses the same template as showNotifyLess26, posted to a high-importance
     * channel.
     */
    private static void showNotify26(Context context,
                                     int id,
                                     int flag,
                                     String title,
                                     String content,
                                     PendingIntent oneActionPI,
                                     String oneActionDes,
                                     PendingIntent twoActionPI,
                                     String twoDes){
        // The channel id is the string form of ID_UPGRADE_DOWNLOAD, separate from CHANNEL_ID, and
        // it is registered again on every call. The system keeps an existing channel's importance
        // when a channel with the same id is created again.
        String name = context.getResources().getString(R.string.notification_channel_name);
        NotificationChannel channel = new NotificationChannel(String.valueOf(ID_UPGRADE_DOWNLOAD),
                name, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(context, String.valueOf(ID_UPGRADE_DOWNLOAD));
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.noti_logo);
        builder.setWhen(System.currentTimeMillis());
        if (!TextUtils.isEmpty(title) && !title.equals(content)) {
            builder.setContentTitle(title);
        }
        builder.setColor(context.getColor(R.color.notification_button_bg));
        if (content != null && !TextUtils.isEmpty(content)) {
            builder.setContentText(content);
        }
        if(oneActionPI != null){
            builder.setContentIntent(oneActionPI);
        }
        if (oneActionDes != null && !TextUtils.isEmpty(oneActionDes) && oneActionPI != null) {
            Notification.Action confirmAction = new Notification.Action.Builder(null, oneActionDes, oneActionPI).build();
            builder.addAction(confirmAction);
        }
        if (twoDes != null && !TextUtils.isEmpty(twoDes) && twoActionPI != null) {
            Notification.Action cancelAction = new Notification.Action.Builder(null, twoDes, twoActionPI).build();
            builder.addAction(cancelAction);
        }
        builder.setAutoCancel((flag & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setOngoing((flag & Notification.FLAG_ONGOING_EVENT) != 0);
        try {
            manager.notify(id, builder.build());
            notificationReport(context, String.valueOf(id), String.valueOf(id), content);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
