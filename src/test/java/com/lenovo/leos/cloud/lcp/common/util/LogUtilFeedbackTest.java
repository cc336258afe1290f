package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertEquals;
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

/** A feedback text reaches the feedback address the app names and is kept for its sender. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilFeedbackTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void feedbackIsKeptForTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LogUtil.init(context);
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "fay", "secret"));

        assertTrue(LogUtil.upload("Backups are slow", false));
        assertEquals("Backups are slow",
                CloudServer.feedback(NormalUserAuth.getUserId(context)).get(0).optString("content"));
    }
}
