package com.syteza.cloudservice.sync.common;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the services that handle queued work on a background thread (JobScheduler on newer
 * phones); the platform work lives in androidx's JobIntentService.
 */
public abstract class JobIntentService extends androidx.core.app.JobIntentService {

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        androidx.core.app.JobIntentService.enqueueWork(context, cls, jobId, work);
    }
}
