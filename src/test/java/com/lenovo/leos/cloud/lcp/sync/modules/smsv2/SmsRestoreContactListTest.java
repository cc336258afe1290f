package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The restore-by-contact list: each backed-up number with its count and latest message. */
@RunWith(RobolectricTestRunner.class)
public class SmsRestoreContactListTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static Sms sms(int id, String address, long date, String body) {
        Sms s = new Sms();
        s.setId(id);
        s.setAddress(address);
        s.setDate(date);
        s.setType(1);
        s.setBody(body);
        return s;
    }

    @Test
    public void eachBackedUpNumberIsListedWithItsLatestMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared context of an earlier test would not see this test's sign-in.
        java.lang.reflect.Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "dora", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        SmsBackupRequest backup = new SmsBackupRequest("device-1", "-1");
        backup.addSms(sms(1, "10086", 1704844800000L, "balance"));
        backup.addSms(sms(2, "10086", 1707523200000L, "bill"));
        backup.addSms(sms(3, "95588", 1704931200000L, "code 1234"));
        HttpRequestMachine http = new HttpRequestMachine();
        http.postForText(SmsUtil.getSmsURIRoller("pcs/v4/backup"), backup.toBytes());

        List<SmsConversation> list = new SmsRestoreManageImpl(http).queryConversation(-1, 0);

        assertEquals(2, list.size());
        assertEquals("10086", list.get(0).getAddress());
        assertEquals(2, list.get(0).getCount());
        assertEquals("bill", list.get(0).getContent());
        assertEquals("code 1234", list.get(1).getContent());
    }
}
