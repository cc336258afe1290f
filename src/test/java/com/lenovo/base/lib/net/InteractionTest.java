package com.lenovo.base.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The request/response path the app's small server calls go through, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest {
    private HttpServer server;
    private String host;
    private volatile String lastBody;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        lastBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestURI().getPath().equals("/missing")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        byte[] plain = ("{\"ok\":\"yes\",\"echo\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(plain);
        }
        ex.getResponseHeaders().add("Content-Encoding", "gzip");
        ex.sendResponseHeaders(200, zipped.size());
        try (OutputStream os = ex.getResponseBody()) {
            zipped.writeTo(os);
        }
    }

    public static class EchoResponse extends IInteraction.InterResponse {
        boolean ok;
        String echo;

        @Override
        public void fromJson(JSONObject data) {
            ok = "yes".equals(data.optString("ok"));
            echo = data.optString("echo");
        }
    }

    private class EchoRequest extends IInteraction.InterPostRequest
            implements IInteraction.IKnowReponseType, IInteraction.IReqeustEx {
        private final String path;

        EchoRequest(String path) {
            this.path = path;
        }

        @Override public String getHost() { return host; }
        @Override public String getApiPath() { return path; }
        @Override public String getParams() { return "a=1"; }
        @Override public String toData() { return "name=value"; }
        @Override public boolean needGzip() { return true; }
        @Override public boolean isGzipFile() { return false; }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends IInteraction.InterResponse> Class<T> expectResponseType() {
            return (Class<T>) EchoResponse.class;
        }
    }

    @Test
    public void postSendsGzippedBodyAndParsesTheGzippedJsonAnswer() {
        EchoResponse response = IInteraction.Interaction.HTTP(new EchoRequest("/echo?x=2"));

        assertTrue(response.isHttpSuccess());
        assertTrue(response.ok);
        assertEquals("x=2&a=1", response.echo);
        assertEquals("name=value", lastBody);
        assertTrue(response.webTimeCost() >= 0);
    }

    @Test
    public void failedCallsGiveNoResponseAndTheirCodes() {
        assertNull(IInteraction.Interaction.HTTP(new EchoRequest("/missing")));

        HttpResult notFound = HTTPRequest.GET(host + "/missing", null);
        assertEquals(404, notFound.getCode());
        assertNull(notFound.bytes);

        assertEquals(400, HTTPRequest.GET("http://bad host/", null).getCode());
    }
}
