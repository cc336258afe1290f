package com.lenovo.leos.cloud.sync.verify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** An account that comes back after a long time unused must be verified; one in use need not. */
@RunWith(RobolectricTestRunner.class)
public class VerifyUserHelperTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void longUnusedAccountNeedsVerification() {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "olga", "secret"));

        VerifyUserHelper.INSTANCE.setCacheVerify(null);
        assertFalse(VerifyUserHelper.INSTANCE.syncIsNeedVerify().getNeedVerify());

        CloudServer.makeLongUnused(NormalUserAuth.getUserId(context));
        VerifyUserHelper.INSTANCE.setCacheVerify(null);
        assertTrue(VerifyUserHelper.INSTANCE.syncIsNeedVerify().getNeedVerify());
    }
}
