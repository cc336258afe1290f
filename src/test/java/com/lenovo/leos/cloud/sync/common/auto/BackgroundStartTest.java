package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.BgStartupActivity;
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The background start: the wake-ups the manifest routes, and what a wake-up starts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {

    @Test
    public void wakeUpIntentsReachTheStartupComponents() {
        Application app = ApplicationProvider.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        Intent activity = new Intent("com.lenovo.leos.cloud.sync.STARTUP_BGACTIVITY").setPackage(app.getPackageName());
        ResolveInfo ri = pm.resolveActivity(activity, 0);
        assertEquals(BgStartupActivity.class.getName(), ri.activityInfo.name);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                new Intent("com.lenovo.leos.cloud.sync.action.STARTUP_NOTIFY").setPackage(app.getPackageName()), 0);
        assertEquals(StartNotiReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void aWakeUpStartsPhotoUploadOnlyWhenItIsOnAndMarksAStoreStart() {
        Application app = ApplicationProvider.getApplicationContext();
        StartBghelper.startFromLestore = false;
        SettingTools.saveBoolean("AUTO_PHOTO_UPLOAD", false);
        new StartNotiReceiver().onReceive(app, new Intent().putExtra("from", "filemanager"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(StartBghelper.startFromLestore);

        SettingTools.saveBoolean("AUTO_PHOTO_UPLOAD", true);
        new StartNotiReceiver().onReceive(app, new Intent().putExtra("from", "lestore"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoSyncService.class.getName(), started.getComponent().getClassName());
        assertTrue(StartBghelper.startFromLestore);
    }

    /** The icon job (id 108) is scheduled with the other background jobs. */
    @Test
    public void scheduledJobsIncludeTheIconJob() {
        Application app = ApplicationProvider.getApplicationContext();
        BgJobServiceHelper.scheduleJob(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(108));
    }
}
