package com.lenovo.leos.cloud.biz.trans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.base.lib.TheApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/**
 * The phone-transfer configuration against the cloud-server stand-in: the addresses it keeps are read.
 */
@RunWith(RobolectricTestRunner.class)
public class InterConfigCloudTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void configKeptByTheServerIsRead() throws Exception {
        TheApp.init(RuntimeEnvironment.getApplication());
        InterConfig.INSTANCE.setResponse(null);
        CloudServer.putConfig("onekeymigt", "backup", new JSONObject()
                .put("reporturl", "https://pimapi.example/transfer/report").put("backupurl", "https://pimapi.example/transfer/backup"));
        InterConfig.INSTANCE.syncFetch();
        assertTrue(InterConfig.INSTANCE.hasConfig());
        assertEquals("https://pimapi.example/transfer/backup", InterConfig.INSTANCE.getBackupUrl());
        assertEquals("https://pimapi.example/transfer/report", InterConfig.INSTANCE.getReportUrl());
    }
}
