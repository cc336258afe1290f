/*
 * Base for the app backup, restore and delete holders, which exist as three static singletons. It
 * gets the restore list, mode and activity listener out of untyped params, starts the built task
 * on a worker thread after a one-second pause, and records progress in taskStatus. Its inner
 * ProgressProxy sits between a task and the caller's listener: it forwards events to the app
 * context and, on finish, saves an operation log, stops the lifecycle listener, runs a root check
 * that can save restore records and post a notification, then clears the task and releases the
 * wake lock. It also copies and chmods the busybox binary in the app's private files for root
 * work.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.RestoreAppReportActivity;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public abstract class AppTaskHolder extends ProgressableTaskHolder {
    
    public static final String APP_BACKUP_MOD="APP_BACKUP_MOD"; //备份
    public static final String APP_DATA_BACKUP_MOD="APP_DATA_BACKUP_MOD"; //数据备份
    /**
     * The restore mode strings equal the backup mode strings, so a mode only tells app from
     * app-data; backup versus restore is set by which start method is called.
     */
    public static final String APP_REGAIN_MOD="APP_BACKUP_MOD"; //恢复
    public static final String APP_DATA_REGAIN_MOD="APP_DATA_BACKUP_MOD"; //数据恢复

    /**
     * Built once when the class loads and shared by all callers.
     */
    private static AppTaskHolder backupHolder = new AppBackupTaskHolder();

    private static AppTaskHolder regainHolder = new AppRegainTaskHolder();

    private static AppTaskHolder deleteHolder = new AppDeleteTaskHolder();

    public static AppTaskHolder getBackupTaskHolder() {
        return backupHolder;
    }

    public static AppTaskHolder getRegainTaskHolder() {
        return regainHolder;
    }

    public static AppTaskHolder getDeleteTaskHolder() {
        return deleteHolder;
    }

    /**
     * The cast succeeds only on a holder whose getAppContext returns an AppBackupContext;
     * otherwise it throws ClassCastException.
     */
    public AppBackupContext getBackupContext() {
        return (AppBackupContext) getAppContext();
    }

    public AppRegainContext getRegainContext() {
        return (AppRegainContext) getAppContext();
    }

    public abstract AppContext getAppContext();

    @Override
    protected String getTaskModule() {
        return "app";
    }

    @Override
    public int getTaskModuleId() {
        return 3;
    }

    public abstract AsyncTaskExecuter loadData(Context context, Handler handler);

    /**
     * Reads the mode only when exactly three params are given; any other count returns null, and a
     * non-String third param throws ClassCastException.
     */
    protected final String getTaskModle(Object... params) {
        String appModle = null;
        if(null != params && params.length == 3){
            appModle = (String) params[2];
        }

        return appModle;
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        return null;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        return null;
    }

    /**
     * params[0] is cast without a check; with no params an immutable empty list is returned.
     */
    public List<ListItem> getParams(Object[] params) {
        List<ListItem> restoreList = Collections.emptyList();
        if(null != params && params.length > 0){
            restoreList = (List<ListItem>) params[0];
        }
        return restoreList;
    }

    /**
     * Returns the first ProgressListener among params, or null if none is present.
     */
    @Override
    protected final ProgressListener getActivtiyListener(Object... params) {
        for (Object param : params) {
            if (param instanceof ProgressListener) {
                return (ProgressListener) param;
            }
        }
        return null;
    }

    @Override
    public void startBackupTask(Context ctx, Object... params) {
        super.startBackupTask(ctx, params);
        // parentTask is the superclass field; it is run on a worker thread by executeTask.
        executeTask(parentTask);
    }

    @Override
    public void startRestoreTask(Context ctx, Object... params) {
        super.startRestoreTask(ctx, params);
        executeTask(parentTask);
    }

    /**
     * onTaskStart runs on the calling thread before the worker exists. The worker waits one second
     * before task.start(); if interrupted it logs and starts anyway.
     */
    void executeTask(final ProgressableTask task) {
        if (lifeCircleListener != null) {
            lifeCircleListener.onTaskStart();
        }
        Thread t = new Thread("ExecuteTask") {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                task.start();
            }
        };
        t.start();
    }

    /**
     * Progress is saved in taskStatus even with no activity listener, so it can be read later.
     * factor[0] is read only when a listener exists, so factor must then have at least one
     * element.
     */
    @Override
    protected void onProgressAction(int status, int factor[], Bundle bundle) {
        taskStatus.bundleStatus = status;
        taskStatus.progressFactor = factor;
        taskStatus.bundle = bundle;
        if (activityListener != null) {
            activityListener.onProgress(status, factor, bundle);
            oldProgress = factor[0];
        }
        taskStatus.taskStatus = 1;
    }

    /**
     * Uses the fixed id 123, so a newer notification replaces an older one. The text combines
     * countOfAdd with the installed-success count, and that count is then cleared so the next
     * restore starts from zero.
     */
    private void notifyTaskFinish(int countOfAdd) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, RestoreAppReportActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 16);
        Notification notification = new Notification();
        notification.icon = R.drawable.notification_logo;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = context.getText(R.string.regain_app_finish_notify_title);
        notification.setLatestEventInfo(context, context.getString(R.string.regain_app_finish_notify_title), context.getString(
                R.string.regain_app_finish_notify_content, countOfAdd, InstalledSuccessAppNameUtil.getCount()), contentIntent);
        notificationManager.notify(123, notification);

        InstalledSuccessAppNameUtil.clear();
    }

    private AppLifeCircleListener lifeCircleListener;

    public void setLifeCircleListener(AppLifeCircleListener listener) {
        this.lifeCircleListener = listener;
    }

    /**
     * onTaskStart is called from executeTask and onTaskStop from ProgressProxy.onFinish.
     */
    public static interface AppLifeCircleListener {
        void onTaskStart();

        void onTaskStop();
    }

    public class ProgressProxy implements ProgressListener {

        /**
         * Captures progressListener once, when the proxy is constructed; later changes to that
         * field do not reach this proxy.
         */
        private ProgressListener delegate = progressListener;

        public ProgressProxy() {
        }

        @Override
        public void onTransferProgress(int status, int[] progress, Bundle bundle) {
            // The app context is updated before the delegate, so it already has the new state when
            // the caller's listener runs.
            getAppContext().onTransferProgress(status, progress, bundle);
            delegate.onTransferProgress(status, progress, bundle);
        }

        @Override
        public void onFinish(Bundle bundle) {
            // A null bundle ends the call here, so none of the finish steps below run.
            if (null == bundle) {
                Log.w("AppTaskHolder", "Bundle is null");
                return;
            }  	
			// A logging failure is caught so the rest of the finish sequence still runs.
			try{
				recordOperateLog(bundle);
			}catch(Exception e){
				Log.e("AppTaskHolder", "recordUserlogError:" + e.getMessage());
			}
            
            getAppContext().onFinish(bundle);
            if (lifeCircleListener != null) {
                lifeCircleListener.onTaskStop();
            }

            // Bundle getters return 0 when a key is missing, so no count or time gives 0.
            int countOfAdd = bundle.getInt("countOfAdd");
            long account = bundle.getLong("restoredTime");
            // The argument order (count, time, task type) must match the casts in doInBackground.
            new IsRootedTask().execute(countOfAdd, account, taskStatus.taskType);
            
            delegate.onFinish(bundle);
            // The caller's listener is notified before the task is cleared and the wake lock
            // released.
            clearTask();
            WakeLockUtil.releaseWakeLock();
        }

        public void recordOperateLog(Bundle bundle){

            // Builds the log entry from the bundle and the current module and task type; it is
            // saved only when the builder returns an entry.
            TaskInfo taskInfo = TaskInfoBuilder.build(bundle,taskStatus.moduleId, taskStatus.taskType);
            TaskMessageBuilder builder = new TaskMessageBuilder(taskStatus.taskType);
            UserLog userLog = builder.buildUserLog(taskInfo,null);
            if (userLog != null) {
                OperateLogTools.save(context,userLog);
            }
        }

        @Override
        public void onProgress(int status, int[] progress, Bundle bundle) {
            getAppContext().onProgress(status, progress, bundle);
            delegate.onProgress(status, progress, bundle);
        }

        class IsRootedTask extends AsyncTask<Object, Void, Boolean> {

            private int count = 0;
            private int taskType = -1;
            private long account = 0;
            @Override
            protected Boolean doInBackground(Object... params) {
                count = (Integer) params[0];
                account = (Long) params[1];
                taskType = (Integer)params[2];
                return RootUtils.isRooted();
                
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Restore records are saved only on a rooted device. The restored time and
                // notification are added only for task type 2 with a non-zero count, e.g. count 5
                // and type 2 on a rooted device saves, stamps and notifies, while count 0 only
                // saves.
                if (result) {
                    RegainAppDBUtil.getInstance(context).save();
                    if (count != 0 && taskType == 2) {
                        RegainAppDBUtil.getInstance(context).setRestoredTime(account);
                        notifyTaskFinish(count); // 后台恢复给出通知提示
                    }
                }
            }
            
        }
    }
    
    /**
     * An existing copy is only chmod-ed again; otherwise it is copied from assets, which also
     * applies the permission.
     */
    protected void checkIfBusyboxExists(Context mContext) throws IOException {
        String[] files = mContext.fileList();
        for(String f : files){
            if(f.equals("busybox")){
                changeBusyboxPermission(mContext);
                return;//busybox本地环境如存在,返回，不再复制文件
            }
        }
        prepareBusybox(mContext);
    }

    private void changeBusyboxPermission(Context mContext) throws IOException {
        String filePath = mContext.getFilesDir() + "/busybox";
        String chmod = "chmod 755 " + filePath;//改变busybox权限
        // Needs root; a failure is thrown as IOException to the caller.
        RootUtils.runRootCommand(chmod);
    }

    private void prepareBusybox(Context mContext) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = mContext.getAssets().open("busybox");//从assets读取busybox
                fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int count;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);//保存busybox到应用文件目录
                }
                is.close();
                fos.close();
                changeBusyboxPermission(mContext);
            } catch (IOException e) {
                e.printStackTrace();
                IOUtils.cleanup(is, fos);
                String filePath = mContext.getFilesDir() + "/busybox";
                File software = new File(filePath);
                // Removes a partial or unusable file, so the next check copies it again instead of
                // just chmod-ing it.
                software.delete();
            }
    }
}
