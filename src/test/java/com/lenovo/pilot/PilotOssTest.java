package com.lenovo.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sign-in, object creation and transfer rules of the object-storage client, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PilotOssTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int createStatus = 200;
    private String host;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        OssManager.setBaseUrl(host, host);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
                + " auth=" + ex.getRequestHeaders().getFirst("X-Lenovows-Authorization"));
        String body;
        int status = 200;
        if (path.equals("/v1/app/connector")) {
            body = "{\"connector\":\"c1\",\"session\":\"s1\"}";
        } else if (path.startsWith("/v2/bucket/")) {
            status = createStatus;
            body = "{\"location\":\"http://127.0.0.1/v2/object/document/k1\",\"bucket_name\":\"document\",\"key\":\"k1\"}";
        } else if (path.startsWith("/v2/object/")) {
            body = "12345";
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    public void createObjectNeedsSignInThenPostsTheEncodedKeyWithTheSession() throws Exception {
        PilotOss oss = PilotOss.newInstance();
        try {
            oss.createObject("document", "a b/c", null);
            fail("created without signing in");
        } catch (PilotException e) {
            assertTrue(requests.isEmpty());
        }

        oss.loginByLenovoST("dev", "appId", "appKey", "user", "token", "android", "sync");
        PilotOssObjectBase object = oss.createObject("document", "a b/c", null);

        assertEquals("document", object.getBucketID());
        assertEquals("k1", object.getKeyID());
        assertEquals("http://127.0.0.1/v2/object/document/k1", object.getUrl());
        assertEquals("POST /v2/bucket/document?object_key=a+b%2Fc auth=s1", requests.get(requests.size() - 1));
    }

    @Test
    public void httpFailureBecomesThePilotErrorCode() throws Exception {
        createStatus = 403;
        PilotOss oss = PilotOss.newInstance();
        oss.loginByLenovoST("dev", "appId", "appKey", "user", "token", "android", "sync");
        try {
            oss.createObject("document", null, null);
            fail("403 accepted");
        } catch (PilotException e) {
            assertEquals(403, e.getErrCode());
        }
    }

    @Test
    public void streamCopyReportsProgressAndStopsWhenRefusedOrShort() throws Exception {
        OssManager manager = new OssManager();
        byte[] data = new byte[10000];
        final long[] last = new long[2];
        OssManagerListener accepting = new OssManagerListener() {
            @Override
            public boolean onProgress(long completed, long total, Object userInfo) {
                last[0] = completed;
                last[1] = total;
                return true;
            }

            @Override
            public long getProgressInterval() {
                return 0;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.writeStreamToOutput(new ByteArrayInputStream(data), out, data.length, accepting, null);
        assertEquals(data.length, out.size());
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);

        try {
            manager.writeStreamToOutput(new ByteArrayInputStream(data), new ByteArrayOutputStream(),
                    data.length + 1, accepting, null);
            fail("short stream accepted");
        } catch (IOException e) {
            assertFalse(e instanceof HttpAbortException);
        }

        OssManagerListener refusing = new OssManagerListener() {
            @Override
            public boolean onProgress(long completed, long total, Object userInfo) {
                return false;
            }

            @Override
            public long getProgressInterval() {
                return 0;
            }
        };
        try {
            manager.writeStreamToOutput(new ByteArrayInputStream(data), new ByteArrayOutputStream(),
                    data.length, refusing, null);
            fail("refused transfer went on");
        } catch (HttpAbortException e) {
            assertEquals("user abort", e.getMessage());
        }
    }

    @Test
    public void downloadEndingShortOfTheLengthFails() throws Exception {
        OssManager manager = new OssManager();
        manager.logintByLenovoId("user", "token", "dev", "appKey", "appId", "android", "sync");
        OssManagerListener accepting = new OssManagerListener() {
            @Override
            public boolean onProgress(long completed, long total, Object userInfo) {
                return true;
            }

            @Override
            public long getProgressInterval() {
                return 0;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            manager.readObject(host + "/v2/object/document/k1", out, 10, null, accepting, null);
            fail("5 of 10 bytes accepted as the whole object");
        } catch (IOException e) {
            assertEquals(5, out.size());
        }
    }
}
