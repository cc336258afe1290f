package com.lenovo.lps.sus.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {
    private static final byte[] APK = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private final List<String> ranges = new ArrayList<>();
    private volatile boolean missing;
    private Context context;
    private File dir;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        dir = new File(context.getFilesDir(), "sus");
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (missing) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            byte[] body = Arrays.copyOfRange(APK, from, APK.length);
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        new DownloadThread(context, 0, "test", url, APK.length, dir, "app.apk", null, new DownloadListener2() {
            @Override
            public void onDownloadProgress(long downloadedBytes, long fileSize, String downloadType) {
            }

            @Override
            public void onDownloadSuccess(String filePath, int failCount, long elapsedTime, long readBytes,
                                          String downloadType, long startFileSize) {
                events.add("ok " + downloadType + " " + startFileSize + " " + new File(filePath).getName());
            }

            @Override
            public void onDownloadFailed(boolean cancelled) {
                events.add("failed " + cancelled);
            }
        }).run();
    }

    @Test
    public void resumesPartialFileWithRangeAndSkipsCompleteFile() throws Exception {
        Files.write(new File(dir, "app.apk").toPath(), Arrays.copyOf(APK, 4));
        download();
        assertEquals(Arrays.asList("bytes=4-"), ranges);
        assertEquals(Arrays.asList("ok CONTINUEDL 4 app.apk"), events);
        assertTrue(Arrays.equals(APK, Files.readAllBytes(new File(dir, "app.apk").toPath())));

        download();
        assertEquals(1, ranges.size());
        assertEquals("ok CONTINUEDL " + APK.length + " app.apk", events.get(1));
    }

    @Test
    public void missingFileOnServerReportsFailure() {
        missing = true;
        download();
        assertEquals(Arrays.asList("null"), ranges);
        assertEquals(Arrays.asList("failed false"), events);
        assertFalse(new File(dir, "app.apk").exists());
    }
}
