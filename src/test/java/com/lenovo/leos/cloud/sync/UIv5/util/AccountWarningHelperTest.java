package com.lenovo.leos.cloud.sync.UIv5.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** A second account on a phone is warned of the change once; the phone's first account is not. */
@RunWith(RobolectricTestRunner.class)
public class AccountWarningHelperTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void secondAccountOnThePhoneIsWarnedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "ann@example.com", "secret"));
        assertFalse(AccountWarningHelper.INSTANCE.syncCheckAccount().isSameAccount());

        assertNull(NormalUserAuth.signIn(context, "ben@example.com", "secret"));
        AccountWarningHelper.AcctInfo info = AccountWarningHelper.INSTANCE.syncCheckAccount();
        assertTrue(info.isSameAccount());
        assertEquals("ann@example.com", info.getLastacctname());
        assertEquals("ben@example.com", info.getCuracctname());
        assertFalse(AccountWarningHelper.INSTANCE.syncCheckAccount().isSameAccount());
    }

    @Test
    public void changeListenerSeesTheFinishedBackup() {
        BackupInfoData.BackupItemInfo info = new BackupInfoData.BackupItemInfo();
        boolean[] finished = new boolean[1];
        new MainBackupHelper.BackupProgressListener(() -> finished[0] = info.backupFinished, info).onFinish(null);
        assertTrue(finished[0]);
    }
}
