package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller.DefaultURIRoller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HostURIRoller;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object store client signs in with the account ticket, creates objects in a bucket, writes
 * them whole and reads them back, renewing an expired session on the way. The server here is a
 * small in-test store speaking the client's protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class PilotBatchTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final List<String> credentials = new ArrayList<String>();
    private volatile String session = "s1";
    private volatile boolean expireOnce = false;
    private int created;

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private boolean authorized(HttpExchange ex) {
        return session.equals(ex.getRequestHeaders().getFirst("X-Lenovows-Authorization"));
    }

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        TheApp.init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/v1/app/connector", ex -> {
            JSONObject body;
            try {
                body = new JSONObject(new String(read(ex.getRequestBody()), "UTF-8"));
            } catch (Exception e) {
                answer(ex, 400, new byte[0]);
                return;
            }
            String credential = body.optString("user_credential");
            credentials.add(credential);
            if (!credential.endsWith(":st-ok")) {
                answer(ex, 401, new byte[0]);
                return;
            }
            answer(ex, 200, ("{\"connector\":\"c1\",\"session\":\"" + session + "\"}").getBytes("UTF-8"));
        });
        server.createContext("/v1/app/session", ex -> {
            read(ex.getRequestBody());
            session = "s2";
            ex.getResponseHeaders().add("Location", session);
            answer(ex, 201, new byte[0]);
        });
        server.createContext("/v2/bucket/", ex -> {
            read(ex.getRequestBody());
            if (expireOnce) {
                expireOnce = false;
                session = "expired";
            }
            if (!authorized(ex)) {
                answer(ex, 401, new byte[0]);
                return;
            }
            String bucket = ex.getRequestURI().getPath().substring("/v2/bucket/".length());
            String location = base + "/v2/object/" + bucket + "/" + (++created);
            answer(ex, 200, ("{\"location\":\"" + location + "\",\"upload_id\":\"u" + created + "\"}").getBytes("UTF-8"));
        });
        server.createContext("/v2/object/", ex -> {
            if (!authorized(ex)) {
                answer(ex, 401, new byte[0]);
                return;
            }
            String key = ex.getRequestURI().getPath();
            if ("PUT".equals(ex.getRequestMethod())) {
                objects.put(key, read(ex.getRequestBody()));
                answer(ex, 200, "{\"result\":true}".getBytes("UTF-8"));
            } else {
                byte[] data = objects.get(key);
                answer(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            }
        });
        server.start();
        saved = new DefaultURIRoller[] {Config.DEFAULT.getAirURIRoller(), Config.DEFAULT.getCosURIRoller(),
                Config.DEFAULT.getIocosURIRoller()};
        Config.DEFAULT.setDeveloperKid("kid");
        Config.DEFAULT.setDeveloperKey("key");
        Config.DEFAULT.setAppId("app");
        Config.DEFAULT.setAirURIRoller(new HostURIRoller(base));
        Config.DEFAULT.setCosURIRoller(new HostURIRoller(base));
        Config.DEFAULT.setIocosURIRoller(new HostURIRoller(base));
    }

    /** The process-wide pilot addresses before this test pointed them at its server; put back after. */
    private DefaultURIRoller[] saved;

    @After
    public void tearDown() {
        server.stop(0);
        Config.DEFAULT.setAirURIRoller(saved[0]);
        Config.DEFAULT.setCosURIRoller(saved[1]);
        Config.DEFAULT.setIocosURIRoller(saved[2]);
    }

    private InputPipe pipe(String name, byte[] content) throws IOException {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return new FileInputPipe(file, "application/octet-stream");
    }

    @Test
    public void batchUploadThenDownloadRoundTripsAcrossSessionRenewal() throws Exception {
        PilotAPI api = PilotAPI.getInstance("photos");
        api.ensureLogin("photo.realm", "st-ok");
        assertEquals("lpsust photo.realm:st-ok", credentials.get(0));
        expireOnce = true;

        List<InputPipe> pipes = new ArrayList<InputPipe>();
        pipes.add(pipe("a.jpg", "first photo".getBytes("UTF-8")));
        pipes.add(pipe("b.jpg", "second photo".getBytes("UTF-8")));
        List<CosObject> written = api.batchUpload(pipes);

        assertEquals(2, written.size());
        assertTrue(written.get(0).isWritten());
        assertTrue(written.get(1).isWritten());
        assertEquals("u1", written.get(0).getUploadId());
        assertEquals("s2", session);

        final Map<String, byte[]> back = new HashMap<String, byte[]>();
        List<String> keys = new ArrayList<String>();
        keys.add(written.get(1).getLocation());
        keys.add("1");
        api.batchDownload(keys, null, new BatchResult.BatchDownloadVisitor() {
            @Override
            public void onVisit(String objectKey, byte[] data) throws IOException, BusinessException {
                back.put(objectKey, data);
            }
        });
        assertArrayEquals("second photo".getBytes("UTF-8"), back.get(written.get(1).getLocation()));
        assertArrayEquals("first photo".getBytes("UTF-8"), back.get("1"));
    }

    @Test
    public void refusedTicketAndMissingLoginFailAsAuthentication() throws Exception {
        PilotAPI api = PilotAPI.getInstance("photos");
        try {
            api.batchCreateObject(1);
            fail("no login yet");
        } catch (AuthenticationException expected) {
            // create needs a session
        }
        try {
            api.ensureLogin("photo.realm", "st-stale");
            fail("the stand-in refuses this ticket");
        } catch (AuthenticationException expected) {
            assertFalse(credentials.isEmpty());
        }
        PilotFuture future = api.upload(pipe("c.jpg", new byte[] {1, 2, 3}), null);
        assertFalse(future.get().isOK());
    }
}
