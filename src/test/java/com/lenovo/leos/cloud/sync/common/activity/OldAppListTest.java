package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupTask;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.data.task.biz.AppdataRegainTask;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.CloudServer;

/** What the older app lists group and select for the server's answers (the app itself is the one installed app). */
@RunWith(RobolectricTestRunner.class)
public class OldAppListTest {

    private static CloudAppInfo cloud(String pn, int vc) throws Exception {
        return CloudAppInfo.fromJson(new JSONObject().put("pn", pn).put("an", pn).put("vc", vc).put("vn", vc + ".0"));
    }

    @Test
    public void restoreOffersNewerAndMissingAppsSelectedAndListsTheSameVersionAsInstalled() throws Exception {
        RegainAppActivity a = Robolectric.buildActivity(RegainAppActivity.class).create().get();
        String self = a.getPackageName();
        int installed = a.getPackageManager().getPackageInfo(self, 0).versionCode;
        List<AppInfo> baklist = new ArrayList<>(Arrays.asList(
                cloud(self, installed + 1), cloud(self, installed), cloud("com.example.absent", 3)));
        RecoveryCheckResult result = new RecoveryCheckResult();
        result.setBaklist(baklist);

        a.fillData(result);

        assertEquals(2, a.adapter.getGroupCount());
        assertEquals(2, a.adapter.getChildrenCount(0));
        for (int i = 0; i < 2; i++) {
            SelectableAppInfo app = a.adapter.getChild(0, i);
            assertEquals(Status.NEW_VERSION, app.getStatus());
            assertTrue(app.isSelected());
        }
        SelectableAppInfo same = a.adapter.getChild(1, 0);
        assertEquals(Status.INSTALLED, same.getStatus());
        assertFalse(same.isSelectable());
        assertEquals(a.getString(R.string.regain_app_button_text, 2), a.operationButton.getText().toString());

        // Unticking one app recounts through the select listener.
        a.adapter.getChild(0, 0).setSelected(false);
        assertEquals(a.getString(R.string.regain_app_button_text, 1), a.operationButton.getText().toString());
    }

    @Test
    public void backupSelectsAppsTheCloudLacksAndSkipsUnknownPackages() {
        BackupAppActivity a = Robolectric.buildActivity(BackupAppActivity.class).create().get();
        BackupCheckResult result = new BackupCheckResult();
        result.setAppstatus(new ArrayList<>(Arrays.asList(
                new BackupStatus(a.getPackageName(), Status.EXISTS), new BackupStatus("com.example.absent", Status.NOT_EXISTS))));

        a.fillData(result);

        assertEquals(1, a.adapter.getGroupCount());
        assertTrue(a.adapter.getChild(0, 0).isSelected());
        assertEquals(1, a.adapter.getSelectedCount());

        result.setAppstatus(new ArrayList<>(Arrays.asList(new BackupStatus(a.getPackageName(), Status.BACKUPED))));
        a.fillData(result);
        assertEquals(0, a.adapter.getSelectedCount());
        assertFalse(a.adapter.getChild(0, 0).isSelectable());
    }

    private static Bundle finish(ProgressableTask task) {
        final Bundle[] finish = new Bundle[1];
        task.setProgressListener(new ProgressListener() {
            public void onProgress(int status, int[] factor, Bundle bundle) { }
            public void onFinish(Bundle bundle) { finish[0] = bundle; }
            public void onTransferProgress(int status, int[] factor, Bundle bundle) { }
        });
        task.start();
        return finish[0];
    }

    @Test
    public void aBackupRunThatCannotReachTheServerEndsWithTheNetworkResult() {
        Context c = RuntimeEnvironment.getApplication();
        List<ListItem> apps = new ArrayList<>();
        apps.add(new LocalAppInfo(c, c.getApplicationInfo()));

        // No server stand-in runs here, so the reachability check fails before the upload.
        Bundle end = finish(new AppBackupTask(c, apps));

        assertEquals(-3, end.getInt("result"));
        assertEquals(0, end.getInt("countOfAdd"));
    }

    @Test
    public void aDataRestoreGoesOnPastAnAppWhoseDataCannotBeDownloaded() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        int installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        List<ListItem> apps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The installed version, so only the data is fetched; the server keeps no data there.
            apps.add(CloudAppInfo.fromJson(new JSONObject().put("pn", c.getPackageName()).put("vc", installed)
                    .put("dataurl", "https://api.sync.example/none").put("datasize", 10)));
        }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
        CloudServer.start();
        try {
            Bundle end = finish(new AppdataRegainTask(c, apps));
            assertEquals(0, end.getInt("result"));
            assertEquals(2, end.getInt("failedCount"));
        } finally {
            CloudServer.stop();
        }
    }

    @Test
    public void anLteConnectionCountsAsFast() {
        assertTrue(Networks.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(NetworkStrategyEnum.NW3G,
                Networks.isConnectionFastByNetworkStrategy(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
    }

    @Test
    public void installingADownloadThatIsNoApkDoesNotThrow() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File apk = new File(c.getCacheDir(), "notes.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("not an apk".getBytes());
        }
        Installer.install(c, apk);
    }
}
