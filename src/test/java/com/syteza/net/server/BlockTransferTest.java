package com.syteza.net.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.server.download.DownloadListener;
import com.syteza.net.server.download.DownloadBlockTask;
import com.syteza.net.server.upload.UploadListener;
import com.syteza.net.server.upload.UploadTaskDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Uploads a file in pieces and downloads one in blocks against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        OkHttpFacade.getInstance().init(ApplicationProvider.getApplicationContext())
                .setOkHttpClient(new okhttp3.OkHttpClient());
        data = new byte[21 * 1024 * 1024 + 123];
        new Random(7).nextBytes(data);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadSendsEveryPieceAndCommitsWithTheLast() throws Throwable {
        final Map<Integer, byte[]> pieces = new TreeMap<Integer, byte[]>();
        final String[] commitHeaders = new String[2];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                int part = Integer.parseInt(request.getHeader("X-Lenovows-Part-Number"));
                synchronized (pieces) {
                    pieces.put(part, request.getBody().readByteArray());
                }
                if ("true".equals(request.getHeader("X-Lenovows-Commit"))) {
                    commitHeaders[0] = request.getHeader("X-Lenovows-File-CRC");
                    commitHeaders[1] = request.getHeader("X-Lenovows-Part-Count");
                }
                return new MockResponse().setBody("{\"result\":true,\"part\":" + part + "}");
            }
        });
        server.start();
        File file = tmp.newFile("big.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();

        final float[] lastFraction = new float[1];
        HttpProgress result = OkHttpUpload.<String>request(file.getPath(), server.url("/up").toString(), 1L, file)
                .save()
                .register(new UploadListener<String>("t") {
                    @Override
                    public void onProgress(HttpProgress progress) {
                        lastFraction[0] = progress.fraction;
                    }
                })
                .start();

        assertEquals(5, result.status);
        assertEquals(3, pieces.size());
        Buffer all = new Buffer();
        for (byte[] piece : pieces.values()) {
            all.write(piece);
        }
        assertArrayEquals(data, all.readByteArray());
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(String.valueOf(crc.getValue()), commitHeaders[0]);
        assertEquals("3", commitHeaders[1]);
        assertTrue(String.valueOf(result.extra1).contains("\"part\":3"));
        assertTrue(lastFraction[0] > 0.99f);
    }

    @Test
    public void downloadInBlocksRebuildsTheFile() throws Throwable {
        final Pattern range = Pattern.compile("bytes=(\\d+)-(\\d*)");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Matcher m = range.matcher(String.valueOf(request.getHeader("Range")));
                if (!m.matches()) {
                    return new MockResponse().setBody(new Buffer().write(data));
                }
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? data.length - 1 : Integer.parseInt(m.group(2));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                        .setBody(new Buffer().write(data, from, to - from + 1));
            }
        });
        server.start();
        File folder = tmp.newFolder("down");
        String url = server.url("/files/big.bin").toString();

        HttpProgress result = OkHttpBlockDownload.request(url, OkHttpFacade.<File>get(url))
                .folder(folder.getPath())
                .fileName("copy.bin")
                .save()
                .register(new DownloadListener(url) {
                })
                .start();

        assertEquals(5, result.status);
        File copy = new File(folder, "copy.bin");
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertTrue(server.getRequestCount() >= 6);
    }

    /** Answers each request after a pause, counting how many are in flight at once. */
    private Dispatcher slowCounting(final AtomicInteger most, final CountDownLatch arrived, final byte[] content) {
        final AtomicInteger inFlight = new AtomicInteger();
        final Pattern range = Pattern.compile("bytes=(\\d+)-(\\d*)");
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                int now = inFlight.incrementAndGet();
                synchronized (most) {
                    most.set(Math.max(most.get(), now));
                }
                arrived.countDown();
                Thread.sleep(500);
                inFlight.decrementAndGet();
                Matcher m = range.matcher(String.valueOf(request.getHeader("Range")));
                if ("POST".equals(request.getMethod()) || !m.matches()) {
                    return new MockResponse().setBody("{\"result\":true}");
                }
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? content.length - 1 : Integer.parseInt(m.group(2));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + content.length)
                        .setBody(new Buffer().write(content, from, to - from + 1));
            }
        };
    }

    @Test
    public void uploadRestartedWhileRunningSendsAgainOnlyAfterTheRunningUpload() throws Throwable {
        AtomicInteger most = new AtomicInteger();
        CountDownLatch arrived = new CountDownLatch(1);
        server.setDispatcher(slowCounting(most, arrived, new byte[0]));
        server.start();
        File file = tmp.newFile("small.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data, 0, 1000);
        out.close();
        final UploadTaskDispatcher<String> task = OkHttpUpload.<String>request(file.getPath(), server.url("/up").toString(), 1L, file).save();
        Thread running = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.start();
                } catch (Throwable ignored) {
                }
            }
        });
        running.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        task.restart();
        running.join(10000);

        assertEquals(1, most.get());
        assertEquals(2, server.getRequestCount());
        assertEquals(5, task.progress.status);
    }

    @Test
    public void downloadRestartedWhileRunningFetchesAgainOnlyAfterTheRunningDownload() throws Throwable {
        byte[] content = java.util.Arrays.copyOf(data, 1000);
        AtomicInteger most = new AtomicInteger();
        CountDownLatch arrived = new CountDownLatch(1);
        server.setDispatcher(slowCounting(most, arrived, content));
        server.start();
        File folder = tmp.newFolder("again");
        String url = server.url("/files/again.bin").toString();
        final DownloadBlockTask task = OkHttpBlockDownload.request(url, OkHttpFacade.<File>get(url))
                .folder(folder.getPath())
                .fileName("again.bin")
                .save();
        Thread running = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.start();
                } catch (Throwable ignored) {
                }
            }
        });
        running.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        task.restart();
        running.join(10000);

        assertEquals(1, most.get());
        assertEquals(5, task.getProgress().status);
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "again.bin").toPath()));
    }
}
