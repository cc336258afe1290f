package com.lenovo.leos.cloud.sync.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The client configuration is fetched from the contact server and kept as it came. */
@RunWith(RobolectricTestRunner.class)
public class ServerAppConfigTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void configOfTheContactServerIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        JSONObject config = new JSONObject().put("mobilePortalIndexUrl", "https://pim.portal.example/contact/m.shtml");
        CloudServer.putConfig("getconfig.action", null, config);

        assertNull(NormalUserAuth.signIn(context, "erin", "secret"));
        ServerAppConfig.refreshServerAppConfig(context);
        assertEquals(config.toString(), SettingTools.readString("APP_CONFIG", null));
    }
}
