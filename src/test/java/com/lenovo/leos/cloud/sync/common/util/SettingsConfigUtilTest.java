package com.lenovo.leos.cloud.sync.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.CloudServer;

/** The app's settings go to the cloud when changed and come back from it on a restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsConfigUtilTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void changedSettingIsBackedUpAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.register();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "hana", "secret"));
        SyncSwitcherManager.setBridgeInterface(SettingsConfigUtil.INSTANCE);
        // The user accepted the privacy notice, which lets the app go online.
        SettingTools.saveString("ALLOW_SYNCit_BACKGROUND_DATA", "true");

        // The cloud copy is read first (none yet); after it, a change is uploaded.
        SettingsConfigUtil.INSTANCE.asyncRestoreSettings(context);
        waitFor(() -> NormalUserAuth.getUserId(context).equals(SyncSwitcherManager.readString("LAST_ACCOUNT_SYNC", "")));
        SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", true);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", false, true);
        SyncSwitcherManager.saveString("LAST_ACCOUNT_SYNC", "");
        SettingsConfigUtil.INSTANCE.asyncRestoreSettings(context);
        waitFor(() -> SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false));
    }

    /** After the app restarts, a user whose settings were restored before still has each change kept in the cloud. */
    @Test
    public void changeAfterRestartIsBackedUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.register();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "kai", "secret"));
        SyncSwitcherManager.setBridgeInterface(SettingsConfigUtil.INSTANCE);
        SettingTools.saveString("ALLOW_SYNCit_BACKGROUND_DATA", "true");

        // A new process: nothing read from the cloud in it yet, but this user's restore is recorded.
        Field restored = SettingsConfigUtil.class.getDeclaredField("hasRestored");
        restored.setAccessible(true);
        restored.setBoolean(null, false);
        SyncSwitcherManager.saveString("LAST_ACCOUNT_SYNC", NormalUserAuth.getUserId(context), true);
        // The app's start asks for the restore, then the user changes a setting.
        SettingsConfigUtil.INSTANCE.asyncRestoreSettings(context);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", true);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", false, true);
        SyncSwitcherManager.saveString("LAST_ACCOUNT_SYNC", "");
        SettingsConfigUtil.INSTANCE.asyncRestoreSettings(context);
        waitFor(() -> SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false));
    }
}
