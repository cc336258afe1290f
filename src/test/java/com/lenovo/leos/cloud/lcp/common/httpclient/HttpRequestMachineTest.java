package com.lenovo.leos.cloud.lcp.common.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus404Exception;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestMachineTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<String>();
    private int port;

    /** An account whose cached ticket is ST-old and whose refreshed ticket is ST-new. */
    static class FakeLenovoId implements LenovoId {
        @Override
        public String getSt(String serviceId) {
            return "ST-old";
        }

        @Override
        public String getSt(String serviceId, boolean forceRefresh) {
            return forceRefresh ? "ST-new" : "ST-old";
        }

        @Override
        public String getUsername() {
            return "user@example";
        }
    }

    @Before
    public void setUp() throws IOException {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        TheApp.init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                synchronized (seen) {
                    seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth + " "
                            + ex.getRequestHeaders().getFirst("X-Lenovows-Authorization"));
                }
                byte[] body;
                int code;
                if (ex.getRequestURI().getPath().endsWith("missing.action")) {
                    code = 404;
                    body = "no such".getBytes("UTF-8");
                } else if (!"LenovoAuth LPSUST=\"ST-new\"".equals(auth)) {
                    code = 401;
                    body = "ticket expired".getBytes("UTF-8");
                } else {
                    code = 200;
                    body = "{\"result\":true}".getBytes("UTF-8");
                }
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
                ex.sendResponseHeaders(code, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void rollerJoinsServerAndPathAndSignsWithTheRealmTicket() {
        BizURIRoller roller = new BizURIRoller(new String[]{"http://127.0.0.1:" + port + "/pimapi/"},
                "/v4/count.action", new FakeLenovoId(), "contact.cloud.example");
        roller.setSsl(true);
        HttpGet get = new HttpGet();
        roller.rollHttpRequest(get, null);
        assertEquals(URI.create("https://127.0.0.1:" + port + "/pimapi/v4/count.action"), get.getURI());
        assertEquals("LenovoAuth LPSUST=\"ST-old\"", get.getFirstHeader("Authorization").getValue());
        assertEquals("LenovoAuth LPSUST=\"ST-old\"", get.getFirstHeader("X-Lenovows-Authorization").getValue());

        BizURIRoller unsigned = new BizURIRoller(new String[]{"http://h.example"}, "v1/query?dir=/a");
        HttpGet plain = new HttpGet();
        unsigned.rollHttpRequest(plain, null);
        assertEquals("http://h.example/v1/query?dir=/a", plain.getURI().toString());
        assertNull(plain.getFirstHeader("Authorization"));
    }

    @Test
    public void refusedTicketIsRefreshedOnTheRetry() throws IOException {
        BizURIRoller roller = new BizURIRoller(new String[]{"http://127.0.0.1:" + port + "/smsapi/"},
                "pcs/v3/total", new FakeLenovoId(), "sms.cloud.example");
        String text = new HttpRequestMachine().postForText(roller, "{}");

        assertEquals("{\"result\":true}", text);
        assertEquals(2, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("POST /smsapi/pcs/v3/total LenovoAuth LPSUST=\"ST-old\""));
        assertEquals("POST /smsapi/pcs/v3/total LenovoAuth LPSUST=\"ST-new\" LenovoAuth LPSUST=\"ST-new\"", seen.get(1));
    }

    @Test
    public void errorStatusBecomesItsException() throws IOException {
        BizURIRoller roller = new BizURIRoller(new String[]{"http://127.0.0.1:" + port + "/pimapi/"},
                "missing.action", new FakeLenovoId(), "contact.cloud.example");
        try {
            new HttpRequestMachine().getForText(roller);
            fail("404 must fail");
        } catch (HttpStatus404Exception e) {
            assertTrue(e.getMessage().contains("no such"));
        }
    }
}
