package com.syteza.cloudservice.sync.common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Base of the services that handle queued work on a background thread (JobScheduler on newer
 * phones); the platform work lives in androidx's JobIntentService.
 */
public abstract class JobIntentService extends androidx.core.app.JobIntentService {

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        androidx.core.app.JobIntentService.enqueueWork(context, cls, jobId, work);
    }

    /**
     * Queues work for the service that runs once the phone has a network; the extras reach
     * onHandleWork as the work intent's extras. Before Android 8 the work is queued at once.
     */
    public static void schedule(Context context, ComponentName component, int jobId, PersistableBundle extras) {
        Intent work = new Intent().setComponent(component);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Integer) {
                work.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                work.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                work.putExtra(key, (Boolean) value);
            } else if (value != null) {
                work.putExtra(key, String.valueOf(value));
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            androidx.core.app.JobIntentService.enqueueWork(context, component, jobId, work);
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = new JobInfo.Builder(jobId, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        scheduler.enqueue(info, new JobWorkItem(work));
    }
}
