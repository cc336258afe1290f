package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.NetSmsManagerImpl;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/** The restore-by-contact page: each backed-up number with its count and latest message, and its restore. */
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

    /** Signs the user in and backs up two messages of 10086 and one of 95588. */
    private static HttpRequestMachine backUpThree(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared context of an earlier test would not see this test's sign-in.
        java.lang.reflect.Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, user, "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        SmsBackupRequest backup = new SmsBackupRequest("device-1", "-1");
        backup.addSms(sms(1, "10086", 1704844800000L, "balance"));
        backup.addSms(sms(2, "10086", 1707523200000L, "bill"));
        backup.addSms(sms(3, "95588", 1704931200000L, "code 1234"));
        HttpRequestMachine http = new HttpRequestMachine();
        http.postForText(SmsUtil.getSmsURIRoller("pcs/v4/backup"), backup.toBytes());
        return http;
    }


    @Test
    public void eachBackedUpNumberIsListedWithItsLatestMessage() throws Exception {
        HttpRequestMachine http = backUpThree("dora");
        List<SmsConversation> list = new SmsRestoreManageImpl(http).queryConversation(-1, 0);

        assertEquals(2, list.size());
        assertEquals("10086", list.get(0).getAddress());
        assertEquals(2, list.get(0).getCount());
        assertEquals("bill", list.get(0).getContent());
        assertEquals("code 1234", list.get(1).getContent());
    }

    /** The contact page's restore (task type 1 with the chosen conversations) asks only for their numbers. */
    @Test
    public void restoreByOneContactBringsBackOnlyItsMessages() throws Exception {
        PhoneStandIns.register();
        backUpThree("eve");
        SmsConversation chosen = new SmsConversation();
        chosen.setAddress("95588");
        CountDownLatch done = new CountDownLatch(1);
        NetSmsManagerImpl.getInstance().startRestore(RuntimeEnvironment.getApplication(), new ProgressListener() {
            public void onStart(Bundle bundle) {
            }

            public void onProgress(long current, long total, Bundle bundle) {
            }

            public void onSubProgress(long current, long total, Bundle bundle) {
            }

            public void onFinish(Bundle bundle) {
                done.countDown();
            }
        }, Integer.valueOf(1), Collections.singletonList(chosen));
        assertTrue(done.await(30, TimeUnit.SECONDS));

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[] { "address", "body" }, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("code 1234", c.getString(1));
        c.close();
    }

    /** The older restore screen puts the numbers without a contact on its right page. */
    @Test
    public void restoreScreenListsTheBackedUpNumbers() throws Exception {
        PhoneStandIns.register();
        backUpThree("fay");
        android.app.Activity screen = Robolectric.buildActivity(
                com.lenovo.leos.cloud.sync.sms.activity.SmsRestoreActivityV2.class).setup().get();
        ListView right = (ListView) screen.findViewById(R.id.smslist_right);
        for (int i = 0; i < 100 && right.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, right.getCount());
    }
}
