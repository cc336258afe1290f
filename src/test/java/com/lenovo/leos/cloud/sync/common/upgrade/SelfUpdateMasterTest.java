package com.lenovo.leos.cloud.sync.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The app's update check asks the update server the LDS names and reads its answer. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateMasterTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void checkSaysUpToDateUntilANewerReleaseIsPublished() {
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        SelfUpgradeInfo none = SelfUpdateMaster.queryUpdate(4);
        assertNotNull(none);
        assertFalse(SelfUpdateMaster.hasNewVersion(none));

        CloudServer.publishRelease(pkg, Integer.MAX_VALUE, "9.9", new byte[] {1, 2, 3});
        SelfUpgradeInfo offered = SelfUpdateMaster.queryUpdate(4);
        assertTrue(SelfUpdateMaster.hasNewVersion(offered));
        assertEquals("9.9", offered.getAppVersionName());
        assertTrue(SelfUpdateMaster.canShowUpgradeCondition(offered, 4));
    }

    @Test
    public void anOfferWithoutDownloadAddressEndsItsDownload() throws Exception {
        TheApp.init(RuntimeEnvironment.getApplication());
        SelfUpgradeInfo info = new SelfUpgradeInfo();
        info.setApkUrl("");
        SelfUpdateDownloader.download(4, info, null);
        CountDownLatch done = new CountDownLatch(1);
        HandlerHelper.getUpgradeDownloaderHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(SelfUpdateDownloader.isDownloading);
    }
}
