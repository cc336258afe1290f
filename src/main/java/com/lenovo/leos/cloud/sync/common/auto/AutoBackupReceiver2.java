/*
 * Runs scheduled automatic backups of SMS and contacts when a broadcast arrives, and otherwise
 * reminds the user to back up contacts. onReceive passes an hourly, network-gated throttle, then
 * on a worker thread runs the SMS check, then the contact check, and the two-week reminder check
 * only when no contact backup was started. Each check compares the current time with a last-run
 * timestamp kept through SettingTools; failures reset that timestamp to -1 so a later broadcast
 * retries. Results surface as status-bar notifications built from result Bundle counts, or as an
 * activity started with a message text.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.remind.RemindCheck;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactManagerImpl;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AutoBackupReceiver2 extends BroadcastReceiver{
	/**
	 * Notification ids: reusing the same id replaces the earlier SMS or contact notification
	 * instead of adding another.
	 */
	public static final int SMS_NOTIFICATION_ID = 0;
	public static final int CONTACT_NOTIFICATION_ID = 1;
	/**
	 * Static so the throttle holds across receiver instances in one process; 0 lets the first
	 * broadcast through, and a failed SMS backup sets it back to 0.
	 */
	private static long lastReceiveTime = 0;
	/**
	 * Minimum gap between handled broadcasts: 3,600,000 ms, one hour.
	 */
	private static final int interval = 3600*1000;
	/**
	 * Set on each onReceive and read by the notification and callback helpers, so those helpers
	 * must only run after onReceive has stored it.
	 */
	private Context context;

	/**
	 * Returns true only while the network is connected and at least an hour has passed since the
	 * last true result, and records the current time when it does; e.g. a broadcast 1,800,000 ms
	 * after the last accepted one is dropped.
	 */
	private boolean checkCondition() {
        boolean isNetConnect = Networks.isConnected(context);
        boolean isOk = false;
        if (isNetConnect) {
            long curr = System.currentTimeMillis();
            if (curr - lastReceiveTime >= interval) {
                isOk = true;
                lastReceiveTime = curr;
            }
        }
        return isOk;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (checkCondition()) {
			Log.d("AutoBackupReceiver", "receive auto backup: " + new Date());
            // Backups and the blocking local-contact query run off the receiver thread; SMS first,
            // then contacts, and the reminder only when the contact check did not trigger.
            new Thread() {
                public void run() {
                    long nowtime = System.currentTimeMillis();
                	checkAndBackupSMS(AutoBackupReceiver2.this.context, nowtime);
                    boolean isBackuping = checkAndBackupContact(AutoBackupReceiver2.this.context, nowtime);
                    if (!isBackuping) {
                        checkAndShowContactBackupNotification(AutoBackupReceiver2.this.context, nowtime);
                    }
                }
            }.start();
		}
	}

    /**
     * A cycle of -1, the default when unset, means automatic SMS backup is off.
     */
    private void checkAndBackupSMS(Context context, long nowtime) {
        int backupCycle = SettingTools.readInt(context,
                "AUTO_MSG_BACKUP_PERIOD", -1);
        if (backupCycle == -1) {
            return;
        }
        // Hours to ms, e.g. a cycle of 24 gives 86,400,000; a stored last time of -1 makes the
        // difference nowtime + 1, so an unset or reset timer backs up on the first check.
        long interval = backupCycle * 3600 * 1000L;
        long lasttime = SettingTools.readLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", -1L);
        if (nowtime - lasttime >= interval) {
            // do backup sms
            Log.d("AutoBackupReceiver", " auto backup sms start...");
            // Stored before the backup starts so later checks within the cycle skip it while it
            // runs; onFinish puts -1 back on failure.
            SettingTools.saveLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", nowtime);
            SmsManager smsManager = NetSmsManagerImpl.getInstance();
            smsManager.startBackup(context, new ProgressListener() {
                public void onProgress(int status, int[] progressFactor, Bundle bundle) {}
				public void onTransferProgress(int status,int[] progressFactor,Bundle dataBundle){}
                public void onFinish(Bundle result) {
                    // Called for every finished backup, whatever the status.
                    ReaperUtil.setDailyReaper(context, 1);
                    int resultStatus = result.getInt("result");
                    int countOfAdd = result.getInt("countOfAdd");
                    int countOfUpdate = result.getInt("countOfUpdate");
                    // Status 0 and 100 both count as not failed, but only 0 with at least one
                    // added or updated message shows a notification.
                    if (resultStatus == 0 || 100 == resultStatus) {
                        if (resultStatus == 0) {
                            if (countOfAdd > 0 || countOfUpdate > 0) {
                                String msg = context.getString(R.string.sms_backup_title);
                                if (!TextUtils.isEmpty(msg)) {
                                    showAutoBackupNotification(true, msg, SMS_NOTIFICATION_ID);

                                    try {
                                        // Reloads the statistics only while the UI is running;
                                        // exceptions are printed so they do not escape the
                                        // callback.
                                        if (AppInitWork.getInstance(context).isUiRuning()) {
                                            StatisticsInfoDataSource.getInstance(context).reloadSmsData();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // failed, reset nextTimer
                        SettingTools.saveLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", -1L);
                        // Clearing the throttle as well lets the very next broadcast retry instead
                        // of waiting out the hour.
                        lastReceiveTime = 0;
                    }

                }
            });
        }
    }

    /**
     * Returns true whenever the cycle has elapsed and backupContact was called, even if that only
     * showed the local notification; onReceive then skips the reminder.
     */
    private boolean checkAndBackupContact(Context context, long nowtime) {
        int backupCycle = SettingTools.readInt(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
        if (backupCycle == -1) {
            return false;
        }
        // Same conversion as for SMS, e.g. a cycle of 168 gives 604,800,000 ms.
        long interval = backupCycle * 3600 * 1000L;
        long lasttime = SettingTools.readLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER",
                -1L);
        if (nowtime - lasttime >= interval) {
            // do backup contact
            Log.d("AutoBackupReceiver", " auto backup contact start...");
            SettingTools.saveLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", nowtime);
            backupContact(context);
            return true;
        }
        return false;
    }

    /**
     * Shows the reminder at most every two weeks (1,209,600,000 ms), and never while
     * show_firstNotify reads true, which is its default.
     */
    private void checkAndShowContactBackupNotification(Context context, long nowtime) {
        long enterAppTime = nowtime;
        final long interval =  2 * 7 * 24 * 3600 * 1000L;
        boolean needShowFirst = SettingTools.readBoolean(context, "show_firstNotify", true);

        // With no stored time the default equals nowtime, so the difference is 0 and nothing
        // shows; the check at the end then stores nowtime, starting the two-week count from this
        // first call.
        long lasttime = SettingTools.readLong(context, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", enterAppTime);

        if (!needShowFirst && (nowtime - lasttime >= interval)) {
            // do backup contact
            Log.d("AutoBackupReceiver", " backup notification start...");
            // The timer only advances when RemindCheck allows the reminder, so a refused reminder
            // is tried again on the next pass.
            if (RemindCheck.check(context)) {
                SettingTools.saveLong(context, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", nowtime);
                buildNotification(context);
                RemindCheck.saveRemindTime(context);
            }
        }
        if (lasttime == nowtime) {
            SettingTools.saveLong(context, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", nowtime);
        }
    }

    /**
     * Without network, or with neither a ticket nor a user name, no backup is attempted and the
     * local-change notification is offered instead.
     */
    private void backupContact(Context context) {
        String ticket = ContactUtil.getContactUserTicket(context);
        String currentUser = Utility.getUserName(context);
        Log.d("AutoBackupReceiver", "auto backup contact, username: " + currentUser + ",network :"
                + Utility.isNetworkConnected(context) + ",hasTicket:" + !TextUtils.isEmpty(ticket));
        if (!Utility.isNetworkConnected(context)
                || (TextUtils.isEmpty(ticket) && TextUtils.isEmpty(currentUser))) {
            buildLocalContactNotification();
            return;
        }
        ContactManager contactManager = ContactManagerImpl.getInstance();
        contactManager.startBackup(context, new ProgressListener() {
            public void onProgress(int status, int[] progressFactor, Bundle bundle) {}
			public void onTransferProgress(int status,int[] progressFactor,Bundle dataBundle){}

            public void onFinish(Bundle resultBundle) {
                int result = resultBundle.getInt(
                        "result");
                // 0, 100 and 110 count as not failed; only 0 with a non-null message notifies and
                // reloads, and any other status falls back to the local notification, which may
                // also reset the contact timer.
                if (result == 0 || 100 == result || 110 == result) {
                    if (result == 0) {
                        String msg = buildSuccessMessage(resultBundle);
                        if (!TextUtils.isEmpty(msg)) {
                            showAutoBackupNotification(true, msg, CONTACT_NOTIFICATION_ID);
                            
                            ReaperUtil.setDailyReaper(context, 1);

                            try {

                                // Uses the receiver's context field rather than the method
                                // parameter.
                                StatisticsInfoDataSource.getInstance(AutoBackupReceiver2.this.context).reloadContactData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    buildLocalContactNotification();
                }
            }
        });
    }


    /**
     * Builds an auto-cancelling notification that opens Config.sMAIN_ACTIVITY; an empty text is
     * replaced by a default chosen by iSuccess.
     */
    private void showAutoBackupNotification(boolean iSuccess, CharSequence notiText, int id) {
        Notification notification = new Notification();
        notification.icon = R.drawable.notification_logo;
        notification.tickerText = context.getText(R.string.contact_sys_title);
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(context, Config.sMAIN_ACTIVITY);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if (TextUtils.isEmpty(notiText)) {
            if (iSuccess)
                notiText = context.getText(R.string.contact_notify_autobackup_success);
            else
                notiText = context.getText(R.string.contact_notify_backup);
        }

        notification.setLatestEventInfo(context,
                context.getText(R.string.contact_sys_title), notiText, pendingIntent);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Returns null when all five counts are 0. Example: countOfAdd 3 and countOfLocalMerge 2 give
     * the success and prefix texts, the insert label with 3, then two newlines (an empty line) and
     * the phone-merge line with 2.
     */
    protected String buildSuccessMessage(Bundle result) {
		int countOfAdd = result.getInt("countOfAdd");
		int countOfUpdate = result.getInt("countOfUpdate");
		int countOfDel = result.getInt("countOfDel");
		int countOfLocalMerge = result.getInt("countOfLocalMerge");
		int countOfCloudMerge = result.getInt("countOfCloudMerge");
		StringBuffer message = new StringBuffer();
		if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
			message.append(context.getString(R.string.tip_auto_backup_contact_success)+context.getString(R.string.tip_auto_backup_contact_prefix));
			if(countOfAdd>0)
        		message.append(context.getString(R.string.tip_insert_first_msg)+ countOfAdd);
			if(countOfUpdate>0)
        		message.append(context.getString(R.string.tip_update_first_msg)+countOfUpdate);
			if(countOfDel>0)
        		message.append(context.getString(R.string.tip_delete_first_msg)+countOfDel);
			
			// Extra newline so the merge lines follow an empty line, since each merge line adds
			// its own newline too.
			if(countOfLocalMerge>0||countOfCloudMerge>0)
				message.append("\n");
			
			if(countOfLocalMerge>0) {
				message.append("\n");
				message.append(context.getString(R.string.tip_merg_contact_phone)+countOfLocalMerge+context.getString(R.string.tip_merg_last_msg));
			}if(countOfCloudMerge>0) {
				message.append("\n");
				message.append(context.getString(R.string.tip_merg_contact_cloud)+countOfCloudMerge+context.getString(R.string.tip_merg_last_msg));
			}
		}else if(countOfLocalMerge>0||countOfCloudMerge>0){//合并提示
			// Merge-only results leave out the prefix and the add, update and delete parts.
			message.append(context.getString(R.string.tip_auto_backup_contact_success));
			
			if(countOfLocalMerge>0||countOfCloudMerge>0)
				message.append("\n");
			
			if(countOfLocalMerge>0) {
				message.append("\n");
				message.append(context.getString(R.string.tip_merg_contact_phone)+countOfLocalMerge+context.getString(R.string.tip_merg_last_msg));
			}if(countOfCloudMerge>0) {
				message.append("\n");
				message.append(context.getString(R.string.tip_merg_contact_cloud)+countOfCloudMerge+context.getString(R.string.tip_merg_last_msg));
			}
		}else {
			return null;
		}
		return message.toString();
	}

    /**
     * Does nothing unless local contacts changed since the saved version; the failure text is the
     * login one when no contact ticket exists and the network one otherwise.
     */
    private void buildLocalContactNotification() {
        if (!ifLocalContactNeedBackup()) {
            return;
        }
        String ticket = ContactUtil.getContactUserTicket(context);
        if (TextUtils.isEmpty(ticket)) {
            showAutoBackupNotification(false,
                    context.getString(R.string.contact_notify_autobackup_failed_login),
                    CONTACT_NOTIFICATION_ID);
        } else {
            showAutoBackupNotification(false,
                    context.getString(R.string.contact_notify_autobackup_failed_network),
                    CONTACT_NOTIFICATION_ID);
        }
        // Resets the contact timer so the next handled broadcast attempts the backup again.
        SettingTools.saveLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", -1L);
    }

    /**
     * Compares with the cloud when a ticket or user name exists and the network is up; otherwise
     * falls back to the local dialog.
     */
    private void buildNotification(Context context) {
        String ticket = ContactUtil.getContactUserTicket(context);
        String currentUser = Utility.getUserName(context);
        Log.d("AutoBackupReceiver", "backup contact notification, username: " + currentUser + ",network :"
                + Utility.isNetworkConnected(context) + ",hasTicket:" + !TextUtils.isEmpty(ticket));
        if ((!TextUtils.isEmpty(ticket) || !TextUtils.isEmpty(currentUser))
                && Utility.isNetworkConnected(context)) {
            buildCloudContactNotification();
        } else {
            buildLocalContactNotificationDialog();

        }
    }
    
    private void showNotification(Context context, String notificationMsg) {
        Intent intentNotification = new Intent(context, NotifyAcitvity.class);
        // NEW_TASK is required because the context here is not an activity.
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentNotification.putExtra("notify_Text", notificationMsg);
        context.startActivity(intentNotification);
    }

    /**
     * Same local-change condition as buildLocalContactNotification, but starts the dialog activity
     * and leaves the contact timer alone.
     */
    private void buildLocalContactNotificationDialog() {
        if (!ifLocalContactNeedBackup()) {
            return;
        }
        String notificationMsg = context.getString(R.string.tip_backup_contact_notification);
        showNotification(context, notificationMsg);
    }

    private boolean ifLocalContactNeedBackup() {
        int localCountVersion = 0;
        int localCountContact = 0;
        // An exception in either query leaves its slot at 0, which makes the check below return
        // false.
        Callable<int[]> call = new Callable<int[]>() {
            public int[] call() {
                int[] result = new int[2];
                try {
                    result[0] = ContactUtil.computeContactVersions(context);
                    result[1] = Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        // shutdown after submit lets the single worker end once the task finishes; future.get then
        // blocks the calling thread until the counts are ready.
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<int[]> future = es.submit(call);
        es.shutdown();
        try {
            int[] taskResult = future.get();
            localCountVersion = taskResult[0];
            localCountContact = taskResult[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        int savedCountVersion = SettingTools.readInt(context, "contact_local_total_version", 0);
        // True only with contacts present, a non-zero version and a version differing from the
        // saved one; e.g. version 57, saved 50 and 12 contacts give true, while 0 contacts give
        // false whatever the version.
        if (localCountContact != 0 && localCountVersion != 0 && localCountVersion != savedCountVersion) {
            return true;
        }
        return false;
    }

    /**
     * Asks the contact manager to compare local and cloud data; differences open the dialog with a
     * summary, a non-zero status falls back to the local dialog, and status 0 with no differences
     * shows nothing.
     */
    private void buildCloudContactNotification() {
        ContactManager contactManager = ContactManagerImpl.getInstance();
        contactManager.checkBackupData(context, new ProgressListener() {
            public void onProgress(int status, int[] progressFactor,
                    Bundle bundle) {
            }
			public void onTransferProgress(int status,int[] progressFactor,Bundle dataBundle){}
            public void onFinish(Bundle result) {
                int resultStatus = result.getInt("result");
                int countOfAdd = result.getInt("countOfAdd");
                int countOfUpdate = result.getInt("countOfUpdate");
                int countOfDel = result.getInt("countOfDel");
                if (resultStatus == 0) {
                    if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
                        StringBuilder sb = new StringBuilder(context.getString(R.string.tip_backup_contact_not_same));
                        // Marks where the count parts start, right after the header.
                        int tmpIndex = sb.length();
                        if (countOfAdd > 0) {
                            sb.append(context.getString(R.string.tip_insert_first_msg))
                                    .append(countOfAdd);
                        }
                        if (countOfUpdate > 0) {
                            sb.append(context.getString(R.string.tip_update_first_msg)).append(countOfUpdate);
                        }
                        if (countOfDel > 0)
                            sb.append(context.getString(R.string.tip_delete_first_msg)).append(countOfDel);
                        sb.append(context.getString(R.string.tip_bakcup_contact_do_msg));
                        // Removes the first character appended after the header, which is the
                        // first character of the first count label added.
                        if (sb.length() > tmpIndex) {
                            sb.deleteCharAt(tmpIndex);
                        }
                        String notificationMsg = sb.toString();
                        showNotification(context, notificationMsg);
                    }
                } else {
                    buildLocalContactNotificationDialog();
                }
            }
        });
    }
    
}
