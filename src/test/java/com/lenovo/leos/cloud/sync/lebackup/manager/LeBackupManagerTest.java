package com.lenovo.leos.cloud.sync.lebackup.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.BackupManagerStandIn;
import stubphone.LauncherStandIn;
import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/**
 * System backup as the backup settings run it: the server's whitelist names the launcher, the
 * backup manager runs its backup through the app's transport to the cloud, the device is listed
 * with it, and a restore of that device brings the launcher's data back through bmgr.
 */
@RunWith(RobolectricTestRunner.class)
public class LeBackupManagerTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    /** Runs one request and waits for its finish, the main thread taking the observer's calls. */
    private static Bundle run(Consumer<Listener> request) throws Exception {
        Listener listener = new Listener();
        request.accept(listener);
        for (int i = 0; i < 1200 && !listener.done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listener.result;
    }

    private static final class Listener implements ProgressListener, LeBackupManager.LeBackupProgressListener {
        final CountDownLatch done = new CountDownLatch(1);
        Bundle result;

        public void onStart(Bundle extra) {
        }

        public void onProgress(long progress, long total, Bundle extra) {
        }

        public void onSubProgress(long current, long total, Bundle extra) {
        }

        public void onFinish(Bundle extra) {
            result = extra;
            done.countDown();
        }

        public void onReject() {
        }
    }

    @Test
    public void whitelistedAppIsBackedUpThroughTheTransportAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIns.register();
        TheApp.init(app);
        assertNull(NormalUserAuth.signIn(app, "heidi", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        shadowOf(app).grantPermissions(Manifest.permission.BACKUP, Manifest.permission.READ_PHONE_STATE);
        SettingTools.saveBoolean("system_paramter_get", true);
        SettingTools.saveBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", true);
        // The user turns the launcher's switch on under More, Backup settings.
        LeBackupHelper.saveUserEnableStatus(LauncherStandIn.PACKAGE, true, null, true);
        File layout = BackupManagerStandIn.dataOf(LauncherStandIn.PACKAGE);
        byte[] before = Files.readAllBytes(layout.toPath());

        Bundle b = run(l -> LeBackupManager.getInstance().requestBackup(app, l));
        assertEquals(String.valueOf(b.getString("errorMsg")), 0, b.getInt("result"));
        List<BackupDeviceInfo> devices = new LeBackupCloudManager().getBackupDevicesInfo();
        assertEquals(1, devices.size());
        assertEquals(LauncherStandIn.PACKAGE, devices.get(0).contentInfoList.get(0).pn);
        assertTrue(devices.get(0).updateTime > 0);

        Files.write(layout.toPath(), new byte[]{1, 2, 3});
        assertEquals(0, run(l -> LeBackupManager.getInstance().requestRestore(app, devices.get(0), l)).getInt("result"));
        assertArrayEquals(before, Files.readAllBytes(layout.toPath()));
    }
}
