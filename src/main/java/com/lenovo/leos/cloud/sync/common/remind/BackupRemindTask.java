/*
 * Runs the periodic reminder job. start raises ApplicationUtil's background-task count and asks
 * VersionUpdateUtil for an update check. Its callback calls executeRemindTask, which works on a
 * new thread. That thread posts an update notification when a new version exists. Then, unless
 * this app's package owns the top activity, it launches at most one reminder screen built by
 * BackupRemindManager. Each run of that thread lowers the background-task count exactly once, on
 * either branch, balancing the increase made in start.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.AutoDownloadUpdate;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.compat.CompatNoti;

import java.util.List;

public class BackupRemindTask{
   private Context context;
   private BackupRemindManager backupRemind;
   
   public BackupRemindTask(Context context){
       this.context = context;
       backupRemind = new BackupRemindManager(context);
   }
   /**
    * The count raised here is lowered only inside the thread that executeRemindTask starts.
    */
   public void start() {
	   ApplicationUtil.increaseBackgroundTask();
	   VersionUpdateUtil.notifyCheckUpdate(context, new VersionUpdateUtil.UpdateVersionListener() {
		@Override
		public void onVersionUpdate(boolean hasNewVersion, String params) {
			executeRemindTask(hasNewVersion, params);
		}
	});
   }
   /**
    * Builds a notification whose tap opens AutoDownloadUpdate with the update "params". The
    * notification is posted under one fixed ID, so a newer one replaces an earlier one.
    */
   private void showUpdateNotification(Context context, String params) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, AutoDownloadUpdate.class);
        intent.putExtra("params", params);
        // An existing matching PendingIntent is reused, so its "params" extra is updated in place,
        // because extras do not count in intent matching.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification notification = CompatNoti.genNotification(context,
                context.getString(R.string.update_notification_title),
                context.getString(R.string.remind_message_new_version), contentIntent);
        // The icon and time are set after CompatNoti builds the notification, overriding whatever
        // it set.
        notification.icon = R.drawable.notification_logo;
        notification.when = System.currentTimeMillis();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(AppConstants.UPDATE_NOTIFICATION_ID, notification);
    }
   /**
    * Looks only at the single most recent running task. It returns false when the list is null or
    * empty, or when the top activity belongs to another package.
    */
   private boolean isTopActivity() {
       String packageName = "com.lenovo.leos.cloud.sync";
       ActivityManager activityManager = (ActivityManager) context
               .getSystemService(Context.ACTIVITY_SERVICE);
       List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
       return tasksInfo != null && tasksInfo.size() > 0 && packageName != null
               && packageName.equals(tasksInfo.get(0).topActivity.getPackageName());
   }

    /**
     * The parameters are final so the anonymous thread can read them.
     */
    private void executeRemindTask(final boolean hasNewVersion, final String param){
       new Thread(){
           @Override
           public void run() {
        	   Intent intent = null;
           		if (hasNewVersion) {
           			showUpdateNotification(context, param);
           		}
               // If the app is already in front, no reminder screen is started. The update
               // notification may still have been posted above.
               if (isTopActivity()) {
                   ApplicationUtil.decreaseBackgroundTask(context);
               } else {
            	   // The reminder is chosen in a fixed priority order, and the first match wins:
            	   // new version (code 1, with version extras), never backed up (0), contacts (2),
            	   // SMS (3), photos (4). Checks after a match are not evaluated.
            	   if(hasNewVersion) {
            		   intent = backupRemind.buildIntent(1);
                       intent.putExtra("hasNewVersion", true);
                       intent.putExtra("Version_param", param);
            	   } else if (backupRemind.checkForNeverBackup()){
                       intent = backupRemind.buildIntent(0);
                   } else if (backupRemind.checkForContactBackup()){
                       intent = backupRemind.buildIntent(2);
                   } else if (backupRemind.checkForSmsBackup()){
                       intent = backupRemind.buildIntent(3);
                   } else if(backupRemind.checkForPhotoBackup()){
                       intent = backupRemind.buildIntent(4);
                   }
                   // intent stays null when no condition matched, and then nothing is launched.
                   if (intent != null){
                    	// The notify-running flag is set before the reminder activity starts.
                    	LeSyncAppInitWork.getInstance(context).setNotifyRuning(true);
                       context.startActivity(intent);
                   }
                   ApplicationUtil.decreaseBackgroundTask(context);
               }
           }
       }.start();
   }
}
