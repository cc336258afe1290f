package com.lenovo.leos.cloud.sync.common.service;

import android.content.Context;

import com.syteza.cloudservice.sync.JobSyncService;

public class BgJobServiceHelper {

    /**
     * Schedules the LeCloud background jobs of BgJobService and the sync work of JobSyncService.
     */
    public static void scheduleJob(Context context){
        // JobScheduler exists from Lollipop, but BgJobService schedules only on N and later. On
        // API 21 to 23, only JobSyncService work is scheduled.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BgJobService.scheduleJob(context);
            JobSyncService.Companion.scheduleWork(context);
        }
    }

    /**
     * Scheduler the LeBackup background jobs.
     * The LeBackup background job is scheduled only when the LeBackup background setting is enabled.
     * Once you call this function to schedule a LeBackup job, please make sure to call cancelLeBackupJob
     * when the LeBackup permission is revoked.
     */
    public static void scheduleLeBackupJob(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BgJobService.scheduleLeBackupJob(context);
        }
    }

    /**
     * Cancel current LeBackup background job.
     */
    public static void cancelLeBackupJob(Context context){
        // Cancels only on ZUI version 390 or later and on N or later, matching where scheduling
        // happens.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BgJobService.cancelLeBackupJob(context);
        }
    }

}
