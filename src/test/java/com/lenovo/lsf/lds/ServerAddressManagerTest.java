package com.lenovo.lsf.lds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.uss.push.PsPushHttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerAddressManagerTest {
    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private volatile int status = 200;
    private volatile String ttl = "3600";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = ("<Services><SID>russ001</SID><TTL>" + ttl + "</TTL>"
                    + "<Address>http://a.test/</Address><Address>http://b.test/</Address></Services>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ServerAddressManager.setCachedLds(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void queriesLdsByMappedSidAndAnswersFromCacheUntilExpired() {
        String[] first = ServerAddressManager.getServerAddresses(context, "uss", Locale.CHINA);
        assertArrayEquals(new String[] {"http://a.test/", "http://b.test/"}, first);
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("sid=russ001&"));
        assertTrue(queries.get(0), queries.get(0).endsWith("&locale=zh_CN"));

        assertEquals("http://a.test/", ServerAddressManager.getServerAddress(context, "uss", Locale.CHINA));
        assertEquals(1, queries.size());

        // Another locale is another cache entry; a TTL of 0 expires at once.
        ttl = "0";
        ServerAddressManager.getServerAddresses(context, "uss");
        ServerAddressManager.getServerAddresses(context, "uss");
        assertEquals(3, queries.size());
    }

    @Test
    public void badRequestFallsBackToDefaultAddressOfSid() {
        status = 400;
        assertArrayEquals(new String[] {"https://uss.vendor.example/"},
                ServerAddressManager.getServerAddresses(context, "uss"));
        assertEquals(1, queries.size());
        assertEquals(null, ServerAddressManager.getServerAddresses(context, "unknown-sid"));
    }

    @Test
    public void pushRequestLogsNoBodyInANormalBuild() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/addr/1.0/query?sid=russ001";
        assertEquals(200, new PsPushHttpRequest(false).executeHttpsPost(context, url, "did=1", "text/plain").code);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RK_PUSHSDK")) {
            assertFalse(item.msg, item.msg.startsWith("POST: ") || item.msg.startsWith("Responsebody: "));
        }
    }
}
