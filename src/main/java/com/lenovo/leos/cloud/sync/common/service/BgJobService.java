/*
 * Schedules a fixed set of periodic, persisted JobScheduler jobs that all target this service, and
 * runs whichever one the system starts. Each schedule method builds a JobInfo with its own ID,
 * interval and constraints, but only on Android N or later and only when checkJobOk finds no
 * pending job under that ID. When a job fires, onStartJob raises the ApplicationUtil
 * background-task count and hands the parameters to a BgWorker on AsyncTask's serial executor. The
 * worker dispatches on the job ID in startBackgorundWork, then calls jobFinished and lowers the
 * count again on the main thread.
 */
package com.lenovo.leos.cloud.sync.common.service;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.common.receiver.PermissionTrackReceiver;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImagePreLoadTask;

public class BgJobService extends JobService {

    private static final String TAG = "BgJobService";

    /**
     * 12 hours, 43,200,000 ms; the image preload job reuses this period because it has no interval
     * constant of its own.
     */
    private static final long JOB_INTERVAL_CONNECTIVITY = AlarmManager.INTERVAL_HOUR * 12;
    /**
     * Job IDs are the only link between scheduling and dispatch: each schedule method registers
     * under one of them and startBackgorundWork switches on the same values, so changing one here
     * changes both sides.
     */
    private static final int JOB_ID_CONNECTIVITY = 101;

    private static final int JOB_ID_CONNECTIVITY_WIFI = 105;
    /**
     * 6 hours, 21,600,000 ms.
     */
    private static final long JOB_INTERVAL_CONNECTIVITY_WIFI = AlarmManager.INTERVAL_HOUR * 6;

    /**
     * Same 6-hour period as the Wi-Fi job but under a separate ID, which lets cancelLeBackupJob
     * remove it without touching the Wi-Fi job.
     */
    private static final long JOB_INTERVAL_LEBACKUP = AlarmManager.INTERVAL_HOUR * 6;
    private static final int JOB_ID_LEBACKUP = 104;
    private static final int JOB_ID_COSETTING = 106;
    /**
     * Public, unlike the other intervals; one day, 86,400,000 ms.
     */
    public static final long JOB_INTERVAL_COSETTING = AlarmManager.INTERVAL_DAY;
    private static final int JOB_ID_CHANGE_ICON = 108;
    /**
     * One hour, 3,600,000 ms, the shortest period of the six jobs.
     */
    private static final long JOB_INTERVAL_CHANGE_ICON = AlarmManager.INTERVAL_HOUR;
    //jobid for preload image
    private static final int JOB_ID_PRELOAD_IMAGE = 107;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Applies only if the service is also started through startService: after the process is
        // killed the system won't recreate it to redeliver a command. Jobs arrive through
        // onStartJob instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "Service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        LogUtil.d(TAG, "onStartJob");
        // Paired with decreaseBackgroundTask in BgWorker.onPostExecute, so the count stays raised
        // for the whole time the job is in flight.
        ApplicationUtil.increaseBackgroundTask();

        BgWorker worker = new BgWorker(this, jobParameters, getApplicationContext());
        // The serial executor runs the app's AsyncTasks one at a time, so two jobs firing together
        // are handled in sequence, not in parallel.
        worker.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // True tells the scheduler the work continues on another thread; the job stays active
        // until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogUtil.d(TAG, "onStopJob");
        // Returning true asks the scheduler to reschedule a job that it stops before jobFinished
        // has been called.
        return true;
    }

    /**
     * Carries one job's parameters off the main thread, keeping the service to report completion
     * and the application context for the actual work.
     */
    private static class BgWorker extends AsyncTask<Void, Void, Boolean> {

        private final JobService mJobService;
        private final JobParameters mJobParams;
        private final Context mContext;

        public BgWorker(JobService service, JobParameters jobParams, Context context) {
            mContext = context;
            mJobService = service;
            mJobParams = jobParams;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try{
                // Any exception from the dispatch is printed and swallowed, so onPostExecute and
                // the counter decrement still run.
                startBackgorundWork(mContext, mJobParams);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Always false; the reschedule decision is taken from the job ID in onPostExecute
            // instead.
            return false;
        }

        @Override
        public void onPostExecute(Boolean needsReschedule) {
            // Runs on the main thread. needsReschedule is true only for the image preload and icon
            // change jobs (IDs 107 and 108); every other ID reports false.
            mJobService.jobFinished(mJobParams, mJobParams.getJobId()==JOB_ID_PRELOAD_IMAGE||mJobParams.getJobId()==JOB_ID_CHANGE_ICON);
            LogUtil.d(TAG, "jobFinished");
            
            ApplicationUtil.decreaseBackgroundTask(mContext);
        }
    }
    
    /**
     * Registers all six jobs in a fixed order; each call does its own checks and catches its own
     * build and schedule exceptions, so one being skipped or failing doesn't stop the rest.
     */
    static void scheduleJob(Context context) {
        scheduleConnectivityJob(context);
        scheduleLeBackupJob(context);
        scheduleConnectivityWifiJob(context);
        scheduleTrackJob(context);
        scheduleImagePreload(context);
        scheduleChangeIcon(context);
    }
    
    /**
     * Hourly job that runs only when the device is idle, charging and on an unmetered network.
     * Like the other schedulers, it follows the same steps: version gate, pending check, cancel,
     * then build and schedule.
     */
    private static void scheduleChangeIcon(Context context){
        if (!SdkVersionOK()) {
            return;
        }
        if (checkJobOk(context, JOB_ID_CHANGE_ICON)) {
            return;
        }
        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_CHANGE_ICON, serviceName)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL_CHANGE_ICON)
                .setRequiresDeviceIdle(true)
                .setRequiresCharging(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        // setRequiresStorageNotLow exists only from API 26, so older devices schedule without the
        // storage constraint.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setRequiresStorageNotLow(true);
        }

        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Clears any job registered under this ID so the schedule call below installs exactly this
        // JobInfo.
        scheduler.cancel(JOB_ID_CHANGE_ICON);
        try {
            // build or schedule can throw if the system rejects the JobInfo; the exception is
            // logged and the job stays unscheduled until scheduleJob is called again.
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            // schedule returns RESULT_SUCCESS or RESULT_FAILURE; the outcome is only logged, not
            // retried.
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_CHANGE_ICON + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }
    
    /**
     * Same steps as scheduleChangeIcon, but with the 12-hour connectivity period.
     */
    private static void scheduleImagePreload(Context context){
        if (!SdkVersionOK()) {
            return;
        }
        if (checkJobOk(context, JOB_ID_PRELOAD_IMAGE)) {
            return;
        }
        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_PRELOAD_IMAGE, serviceName)
                .setPersisted(true)
                .setRequiresDeviceIdle(true)
                .setPeriodic(JOB_INTERVAL_CONNECTIVITY)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(true);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setRequiresStorageNotLow(true);
        }

        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(JOB_ID_PRELOAD_IMAGE);
        try {
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_PRELOAD_IMAGE + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    /**
     * Maps a job ID to its work; an ID not listed in the switch does nothing, and the job still
     * finishes through onPostExecute.
     */
    private static void startBackgorundWork(final Context context, JobParameters param) {
        final Context appContext = context.getApplicationContext();
        int jobId = param.getJobId();
        LogUtil.d(TAG, "startBackgorundWork:" + jobId);
        // Declared final outside the branch so the anonymous Runnable below can capture it.
        final Intent intent;
        switch (jobId) {
            case JOB_ID_CONNECTIVITY:
                // Any network suffices here; the Wi-Fi jobs below check isWIFIConnected instead.
                if (NetworksUtil.isNetworkAvailable(appContext)) {
                    intent = new Intent("com.lenovo.leos.cloud.sync.intent.action.BACKGROUND_WORK");
                    intent.setPackage(appContext.getPackageName());
                    // The receiver logic is posted to the main thread, where a broadcast receiver
                    // would run; the job may be reported finished before it executes.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FirstNotifyBroadcastReceiver.handleOnReceive(appContext, intent);
                        }
                    });
                }
                break;
            // Two IDs share one branch: both need Wi-Fi at run time, not just any network, on top
            // of the unmetered constraint they were scheduled with.
            case JOB_ID_CONNECTIVITY_WIFI:
            case JOB_ID_LEBACKUP:
                if (NetworksUtil.isWIFIConnected(appContext)) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(
                                    "com.lenovo.leos.cloud.sync.intent.action.BACKGROUND_WORK");
                            intent.setPackage(appContext.getPackageName());
                            FirstNotifyBroadcastReceiver.handleOnReceive(appContext, intent);
                        }
                    });
                }
                break;
            case JOB_ID_COSETTING:
                // Gate shared with the preload case: the stored flag must be true (false when
                // absent) and BackgroundDataTools must not need confirmation.
                boolean paramOk = SettingTools.readBoolean("system_paramter_get", false);
                if (!BackgroundDataTools.isNeedConfirm()&&paramOk ) {
                        PermissionTrackReceiver.reportTrackEvent(appContext);
                }
                break;
            case JOB_ID_PRELOAD_IMAGE:
                boolean isAllow = SettingTools.readBoolean("system_paramter_get", false);
                if(!BackgroundDataTools.isNeedConfirm()&&isAllow) {
                    // run() is called on this worker thread rather than handed to a new one.
                    new ImagePreLoadTask(appContext).run();
                }
                break;
            case JOB_ID_CHANGE_ICON:
                // No network or setting check here; the idle, charging and unmetered constraints
                // from scheduleChangeIcon are the only gates.
                PlatformUtil.changeIconIfNeed(appContext);
                break;
        }
    }

    /**
     * The only job allowed on any network type; its failures retry with linear backoff from the
     * default initial delay.
     */
    private static void scheduleConnectivityJob(Context context) {
        if (!SdkVersionOK()) {
            return;
        }
        if (checkJobOk(context, JOB_ID_CONNECTIVITY)) {
            return;
        }

        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_CONNECTIVITY, serviceName)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL_CONNECTIVITY)
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(JOB_ID_CONNECTIVITY);
        try {
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_CONNECTIVITY + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(e);
        }

    }

    /**
     * Like scheduleConnectivityJob, but every 6 hours and only on an unmetered network.
     */
    private static void scheduleConnectivityWifiJob(Context context) {
        if (!SdkVersionOK()) {
            return;
        }
        if (checkJobOk(context, JOB_ID_CONNECTIVITY_WIFI)) {
            return;
        }
        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_CONNECTIVITY_WIFI, serviceName)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL_CONNECTIVITY_WIFI)
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(JOB_ID_CONNECTIVITY_WIFI);
        try {
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_CONNECTIVITY_WIFI + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }

    }

    /**
     * Adds two gates: a ZUI version of at least 390 and the lbs_bgenabled setting, which defaults
     * to false. The pending check comes before the setting check, so turning the setting off does
     * not remove an already scheduled job; cancelLeBackupJob does that.
     */
    static void scheduleLeBackupJob(Context context) {
        if (!SdkVersionOK()) {
            return;
        }

        if (Devices.getZuiVersion() < 390) {
            return;
        }
        if (checkJobOk(context, JOB_ID_LEBACKUP)) {
            return;
        }

        if (!SettingTools.readBoolean("lbs_bgenabled", false)) {
            return;
        }

        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        // Requires charging as well as an unmetered network, unlike the Wi-Fi job with the same
        // period.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_LEBACKUP, serviceName)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL_LEBACKUP)
                .setRequiresCharging(true)
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(JOB_ID_LEBACKUP);
        try {
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_LEBACKUP + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Daily job whose run reports PermissionTrackReceiver.reportTrackEvent, provided the setting
     * gate in startBackgorundWork passes.
     */
    public static void scheduleTrackJob(Context context) {
        if (!SdkVersionOK()) {
            return;
        }
        if (checkJobOk(context, JOB_ID_COSETTING)) {
            return;
        }
        ComponentName serviceName = new ComponentName(context,
                BgJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_COSETTING, serviceName)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL_COSETTING)
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        JobInfo jobInfo = null;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(JOB_ID_COSETTING);
        try {
            jobInfo = builder.build();
            int result = scheduler.schedule(jobInfo);
            boolean success = (result == JobScheduler.RESULT_SUCCESS);
            LogUtil.d(TAG, "schedule job " + JOB_ID_COSETTING + " ret:" + success);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }

    }

    /**
     * Uses the same version threshold as scheduleLeBackupJob, so nothing is cancelled on lower
     * versions, where the job is never scheduled.
     */
    static void cancelLeBackupJob(Context context) {
        if(Devices.getZuiVersion()>=390){
            cancelJob(context, JOB_ID_LEBACKUP);
        }
    }

    /**
     * Does nothing below Android N or when the scheduler service is unavailable; cancelling an ID
     * with no job is harmless.
     */
    private static void cancelJob(Context context, int jobId) {
        if (!SdkVersionOK()) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(jobId);
    }

    /**
     * True means skip scheduling: below N, with no scheduler, or when a job under this ID is
     * already pending. Only on N or later with nothing pending does it return false and let the
     * caller schedule. Example: after a reboot the persisted job is still pending, so scheduleJob
     * leaves it with its existing timing.
     */
    private static boolean checkJobOk(Context context, int jobId) {
        if (!SdkVersionOK()) {
            return true;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return true;
        }
        // getPendingJob needs API 24, the same level SdkVersionOK demands.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return scheduler.getPendingJob(jobId) == null ? false : true;
        }
        return true;
    }

    /**
     * Android N is API 24; every schedule, cancel and check method here returns early below it, so
     * on API 21 to 23 the helper's LOLLIPOP gate passes but no BgJobService job is registered.
     */
    private static boolean SdkVersionOK() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

}
