/*
 * Base class for automatic backup schedulers. Subclasses store timestamps and retry counts, run
 * the backup and build notification text, while this class decides when a backup may run and what
 * happens after it ends. checkIntervalRate limits attempts to one per hour and checkCycle applies
 * the backup cycle. onBackupFinished either posts a success notification and reloads statistics,
 * or retries by zeroing both timestamps so the next checks pass. Once RETRY_LIMIT is reached it
 * shows a failure notification instead.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

public abstract class AutoBackupManager {
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    protected static final int INTERVAL_RATE = 1000 * 60 * 60;
    protected Context context;

    protected static int RETRY_LIMIT = 5;

    protected AutoBackupManager(Context context) {
        this.context = context;
    }

    /**
     * 发起一次备份，默认一小时只允许调用一次
     * @return 支持备份返回true， 否则返回false
     */
    public boolean checkIntervalRate() {
        long curr = System.currentTimeMillis();
        boolean result;
        if((curr - getLastIntervalRate()) < INTERVAL_RATE) {
            result = false;
        } else {
            // Only an allowed call saves the time, so refused calls do not push the window back.
            // Example: with the last save at 10:00, a call at 10:30 returns false, and a call at
            // 11:00 returns true and saves 11:00.
            saveLastIntervalRate(curr);
            result = true;
        }
        return result;
    }

    /**
     * 检查周期是否允许本次同步
     * @return 如果可以返回true, 否则返回false
     */
    public boolean checkCycle() {
        boolean result = false;
        if(getBackupCycle() == -1) {
            // 不自动备份
        } else {
            long nowtime = System.currentTimeMillis();

            long interval = getInterval();
            long lasttime = getLastTime();
            // The time is saved only when the network and login check passes, and that check runs
            // only once the interval has elapsed. The result below ignores the check, so a caller
            // can get true without a connection, and later calls keep returning true until a save
            // happens.
            if((nowtime - lasttime) >= interval && checkNetworkAndLogin()) {
                saveLastTime(System.currentTimeMillis());
            }
            if((nowtime - lasttime) >= interval) {
                result = true;
            }
        }
        return result;
    }

    public boolean checkNetworkAndLogin() {
        boolean result = false;
        if(Utility.isNetworkConnected(context)) {
            String ticket = ContactUtil.getContactUserTicket(context);
            String currentUser = Utility.getUserName(context);
            // Either a contact ticket or a user name is enough to count as logged in.
            if(!TextUtils.isEmpty(ticket) || !TextUtils.isEmpty(currentUser)) {
                result = true;
            }
        }
        return result;
    }

    protected void onBackupFinished(Bundle result) {
        if(hasBackupSuccess(result)) {
            showSuccessNotification(result);
            ReaperUtil.setDailyReaper(context, 1);
            reloadStatisticsData();
        } else if(hasBackupFail(result)) {
            // failRetry returns true while retries remain, so the failure notification appears
            // only once the limit is hit.
            if(!failRetry()) {
                showFailNotification();
            }
        }
    }

    protected boolean failRetry() {
        boolean result = false;
        // Counts below 5 retry, and at 5 the count resets and false is returned. Starting from 0,
        // five failures retry and the sixth shows the failure notification.
        if(getRetryCount() < RETRY_LIMIT) {
            addRetryCount();
           
            // Zeroing both timestamps makes the elapsed time equal to the whole current clock
            // value. That lets the next checkIntervalRate and checkCycle allow an immediate new
            // attempt.
            saveLastIntervalRate(0);
            saveLastTime(0);
            result = true;
        } else {
            resetRetryCount();
        }
        return result;
    }

    protected abstract int getBackupCycle();

    protected abstract void backup();

    /** Contacts back up through a sync with the cloud, so a sync runs the same job as backup. */
    protected void sync() {
        backup();
    }

    protected abstract long getLastTime();

    protected abstract void resetRetryCount();

    protected abstract int getRetryCount();

    protected abstract void addRetryCount() ;

    protected abstract void reloadStatisticsData() ;

    protected abstract void saveLastTime(long time) ;

    protected abstract long getLastIntervalRate() ;

    protected abstract void saveLastIntervalRate(long time) ;

    protected abstract boolean hasBackupSuccess(Bundle result) ;

    protected abstract boolean hasBackupFail(Bundle result) ;

    protected abstract void showFailNotification();

    protected abstract long getInterval();

    protected abstract void showSuccessNotification(Bundle result);

    /**通知栏任务ID*/
    public static final int SMS_NOTIFICATION_ID = 1;
    /**通知栏任务ID*/
    public static final int CONTACT_NOTIFICATION_ID = 2;

    /**
     * @return 通知栏提示语
     */
    protected abstract String getTickerText();
    /**
     * 显示通知栏信息
     * @param title 标题文本
     * @param desc 文本内容
     */
    public void showNotification(String title, String desc) {
        Notification n = new Notification();
        n.icon = R.drawable.notification_logo;
        n.tickerText = getTickerText();
        n.defaults = Notification.DEFAULT_ALL;
        // DEFAULT_ALL uses the default sound, vibration and lights, and FLAG_AUTO_CANCEL removes
        // the notification when it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent i;
       
        i = new Intent(context,Config.sMAIN_ACTIVITY);
        
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
        n.setLatestEventInfo(context, title, desc, pi);
        // The custom layout replaces the standard content set by setLatestEventInfo, so title and
        // desc are written into it as well.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.auto_contact_backup_notification);
        contentView.setTextViewText(R.id.notification_title, title);
        contentView.setTextViewText(R.id.notification_text, desc);
        n.contentView = contentView;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the subclass's id replaces any earlier notification that has the same id.
        nm.notify(getNotificationId(), n);
    }

    protected abstract int getNotificationId();

    public void setContext(Context context) {
        this.context = context;
    }
}
