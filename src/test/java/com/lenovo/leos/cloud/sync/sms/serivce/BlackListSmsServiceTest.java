package com.lenovo.leos.cloud.sync.sms.serivce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The SMS blacklist is kept in the cloud: numbers added and removed there are what a query lists. */
@RunWith(RobolectricTestRunner.class)
public class BlackListSmsServiceTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void addedNumbersAreListedUntilRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "gil", "secret"));
        BlackListSmsService service = new BlackListSmsService(context);

        assertEquals(0, service.add(Arrays.asList("13800000001", "13800000002")).getResult());
        assertEquals(Arrays.asList("13800000001", "13800000002"), service.query().getAllData());
        assertEquals(0, service.delete(Collections.singletonList("13800000001")).getResult());
        assertEquals(Collections.singletonList("13800000002"), service.query().getAllData());
    }
}
