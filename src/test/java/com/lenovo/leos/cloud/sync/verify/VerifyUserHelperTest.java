package com.lenovo.leos.cloud.sync.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.verify.vm.VerityRepository;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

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

    @Test
    public void aFailedCheckDoesNotSkipALaterNeededVerification() {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        CloudServer.stop();
        VerifyUserHelper.INSTANCE.setCacheVerify(null);
        assertFalse(VerifyUserHelper.INSTANCE.syncIsNeedVerify().getNeedVerify());

        CloudServer.start();
        assertNull(NormalUserAuth.signIn(context, "quinn", "secret"));
        CloudServer.makeLongUnused(NormalUserAuth.getUserId(context));
        assertTrue(VerifyUserHelper.INSTANCE.syncIsNeedVerify().getNeedVerify());
    }

    @Test
    public void manualVerificationListsTheBackedUpCallsAsReal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        assertNull(NormalUserAuth.signIn(context, "pia", "secret"));
        Calllog call = new Calllog();
        call.number = "10086";
        call.date = 1700000000000L;
        CalllogBackupRequest backup = new CalllogBackupRequest("device-1");
        backup.addCalllog(call);
        new HttpRequestMachine().postForText(new BizURIRoller(new String[] {"https://pimapi.example/smsapi/"},
                LcpConstants.CALLLOG_BACKUP_URL, NormalUserAuth.getSt(context, "pia", LcpConstants.CALLLOG_RID)), backup.toString());

        VerityRepository repository = new VerityRepository(RuntimeEnvironment.getApplication());
        List<VerifyUserHelper.VerifyInfo> infos = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> repository.syncGetVerifyInfoArray(cont));
        int real = 0;
        for (VerifyUserHelper.VerifyInfo info : infos) {
            assertEquals(info.getPhone().equals("10086"), info.isReal());
            real += info.isReal() ? 1 : 0;
        }
        assertEquals(1, real);
        assertTrue(infos.size() > 1);
    }
}
