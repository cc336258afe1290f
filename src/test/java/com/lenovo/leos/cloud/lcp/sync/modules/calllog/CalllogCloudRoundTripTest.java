package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lsf.lds.ServerAddressManager;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/**
 * The call-log protocol classes against the cloud-server stand-in, over the LDS lookup (HTTP) and
 * HTTPS with the JVM hosts file: a backup is kept per user, the checksum is computed from what was
 * kept, and a restore answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalllogCloudRoundTripTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static Calllog call(String number, long date, int type) {
        Calllog c = new Calllog();
        c.number = number;
        c.date = date;
        c.type = type;
        c.duration = 30;
        return c;
    }

    private static String month(long date) {
        return new SimpleDateFormat("yyyyMM").format(new Date(date));
    }

    private static String ticket(Context context, String name) {
        assertEquals(null, NormalUserAuth.signIn(context, name, "secret"));
        return NormalUserAuth.getSt(context, name, LcpConstants.CALLLOG_RID);
    }

    private static String post(String[] servers, String path, String st, String body) throws IOException {
        return new HttpRequestMachine().postForText(new BizURIRoller(servers, path, st), body);
    }

    @Test
    public void backupIsKeptPerUserComparedByMonthAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextUtil.init(context);
        TheApp.init(RuntimeEnvironment.getApplication());
        String[] servers = ServerAddressManager.getServerAddresses(context, LcpConstants.CALLLOG_SID);
        assertEquals("https://pimapi.example/smsapi/", servers[0]);
        String alice = ticket(context, "alice");

        long jan = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-10").getTime();
        long feb = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-10").getTime();
        CalllogBackupRequest backup = new CalllogBackupRequest("device-1");
        backup.addCalllog(call("10086", jan, 1));
        backup.addCalllog(call("10010", feb, 2));
        CalllogBackupResponse stored = new CalllogBackupResponse(
                post(servers, LcpConstants.CALLLOG_BACKUP_URL, alice, backup.toString()));
        assertEquals(0, stored.getResult());
        assertEquals(2, stored.getAddNum());

        // The phone now holds the January call (its time a little past the whole second) and a new one.
        CalllogChecksumRequest sums = new CalllogChecksumRequest("device-1");
        sums.addMonthData(month(jan), "10086", 1, jan + 250, null);
        sums.addMonthData(month(jan), "95588", 1, jan + 5000, null);
        CalllogChecksumResponse compared = new CalllogChecksumResponse(
                post(servers, LcpConstants.CALLLOG_CHECKSUM_URL, alice, sums.toString()));
        assertEquals(0, compared.getResult());
        assertEquals(1, compared.countCAdd());
        assertEquals(0, compared.countDiff());
        final List<String> onlyOnPhone = new ArrayList<>();
        compared.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {
            @Override
            public void onVisit(float progress, String month, String... phones) {
                for (String p : phones) onlyOnPhone.add(month + ":" + p);
            }
        });
        assertEquals("[" + month(jan) + ":95588]", onlyOnPhone.toString());

        // Restore what only the server has: the February call.
        CalllogRestoreRequest restore = new CalllogRestoreRequest("device-1");
        restore.addRestoreBody(compared.getSAdd());
        List<Calllog> restored = new CalllogRestoreResponse(
                post(servers, LcpConstants.CALLLOG_RESTORE_URL, alice, restore.toString())).getAllCalllog();
        assertEquals(1, restored.size());
        assertEquals("10010", restored.get(0).number);
        assertEquals(Long.valueOf(feb), restored.get(0).date);
        assertEquals(2, restored.get(0).type);

        // Another user has nothing kept, and a request without a ticket is refused.
        CalllogChecksumResponse bobs = new CalllogChecksumResponse(post(servers, LcpConstants.CALLLOG_CHECKSUM_URL,
                ticket(context, "bob"), new CalllogChecksumRequest("device-2").toString()));
        assertTrue(!bobs.hasSAdd() && !bobs.hasDiff());
        try {
            new HttpRequestMachine().postForText(new BizURIRoller(servers, LcpConstants.CALLLOG_CHECKSUM_URL), "{}");
            fail("unsigned request accepted");
        } catch (IOException expected) {
            // 401
        }
    }
}
