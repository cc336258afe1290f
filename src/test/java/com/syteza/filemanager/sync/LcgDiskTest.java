package com.syteza.filemanager.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.syteza.filemanager.sync.impl.LcgFileImpl;
import com.syteza.filemanager.sync.inter.LcgFarBool;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.inter.LcpIProgressEvent;
import com.syteza.filemanager.sync.vo.ProgressEvent;
import com.syteza.net.OkHttpFacade;

import org.json.JSONObject;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The cloud disk client (LcgFS/LcgFileImpl/LcgDiskImpl) against a local server that stands in for
 * the disk API: the client's requests are sent to it instead of the API host.
 */
@RunWith(RobolectricTestRunner.class)
public class LcgDiskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final byte[] data = new byte[300 * 1024 + 7];
    private final Map<String, byte[]> stored = new HashMap<String, byte[]>();
    private String lastInit;
    private int downloadFailures;

    @Before
    public void setUp() throws Exception {
        new Random(3).nextBytes(data);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return answer(request);
            }
        });
        server.start();
        final HttpUrl base = server.url("/");
        OkHttpFacade.getInstance().init(ApplicationProvider.getApplicationContext())
                .setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http").host(base.host()).port(base.port()).build())
                        .build())).build());
        LcgFS.init(ApplicationProvider.getApplicationContext());
    }

    @After
    public void tearDown() throws Exception {
        OkHttpFacade.getInstance().setOkHttpClient(new OkHttpClient());
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.equals("/clouddiskapi/v3/backupInit")) {
                lastInit = request.getBody().readUtf8();
                return json("{\"result\":true,\"data\":{\"uploadUrl\":\"" + server.url("/upload/a.jpg") + "\"}}");
            }
            if (path.startsWith("/upload/")) {
                synchronized (stored) {
                    stored.put(path, request.getBody().readByteArray());
                }
                return json("{\"result\":true}");
            }
            if (path.equals("/clouddiskapi/v1/directory")) {
                String id = request.getRequestUrl().queryParameter("id");
                return json("{\"result\":true,\"data\":[{\"fileId\":\"11\",\"fileName\":\"a.jpg\",\"fileType\":1,"
                        + "\"fileSize\":" + data.length + ",\"absoluteDirectoryPath\":\"/\"},"
                        + "{\"fileId\":\"12\",\"fileName\":\"docs\",\"fileType\":0,\"parentFileId\":\"" + id + "x\"}]}");
            }
            if (path.equals("/files/a.jpg")) {
                if (downloadFailures > 0) {
                    downloadFailures--;
                    return new MockResponse().setResponseCode(500);
                }
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(request.getHeader("Range")));
                if (!m.matches()) {
                    return new MockResponse().setBody(new Buffer().write(data));
                }
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? data.length - 1 : Integer.parseInt(m.group(2));
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(data, from, to - from + 1));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    public void uploadGoesToTheGivenAddressAndTheFolderListsItsFiles() throws Exception {
        File local = tmp.newFile("a.jpg");
        FileOutputStream out = new FileOutputStream(local);
        out.write(data);
        out.close();
        final int[] lastProgress = new int[1];
        LcgFile root = LcgFS.diskInstance.fetchRoot();
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("subDirectoryPath", "/");

        LcgFarBool result = root.syncPush(local.getPath(), extra, new LcpIProgressEvent() {
            @Override
            public void onEvent(ProgressEvent event) {
                lastProgress[0] = event.progress;
            }
        });

        assertTrue(result.getErrCode(), result.isSuccess());
        assertArrayEquals(data, stored.get("/upload/a.jpg"));
        JSONObject init = new JSONObject(lastInit);
        assertEquals("-1", init.getString("baseDirectoryId"));
        assertEquals("a.jpg", init.getString("fileName"));
        assertEquals(100, lastProgress[0]);

        List<? extends LcgFile> children = root.listChildren();
        assertEquals(2, children.size());
        assertEquals("a.jpg", children.get(0).getName());
        assertEquals(LcgFileType.IMAGE, children.get(0).getFileType());
        assertEquals(data.length, children.get(0).getSize());
        assertEquals("-1", children.get(0).getParentFileId());
        assertTrue(children.get(1).isDirectory());
        assertEquals("-1x", children.get(1).getParentFileId());
    }

    @Test
    public void downloadWritesTheRemoteFileAndSkipsAnExistingOne() throws Exception {
        LcgFile remote = LcgFileImpl.Companion.parseFromJson("{\"fileId\":\"11\",\"fileName\":\"a.jpg\",\"fileType\":1,"
                + "\"fileSize\":" + data.length + ",\"downloadUrl\":\"" + server.url("/files/a.jpg") + "\"}");
        File target = new File(tmp.newFolder("down"), "a.jpg");

        LcgFarBool result = remote.syncPull(target.getPath(), null, null);

        assertTrue(result.getErrCode(), result.isSuccess());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        LcgFarBool again = remote.syncPull(target.getPath(), null, null);
        assertEquals("FILE_SKIP", again.getErrCode());
    }

    @Test
    public void downloadRetriedAfterAServerFailureSucceeds() throws Exception {
        LcgFile remote = LcgFileImpl.Companion.parseFromJson("{\"fileId\":\"11\",\"fileName\":\"a.jpg\",\"fileType\":1,"
                + "\"fileSize\":" + data.length + ",\"downloadUrl\":\"" + server.url("/files/a.jpg") + "\"}");
        File target = new File(tmp.newFolder("down"), "a.jpg");
        downloadFailures = 1;

        LcgFarBool failed = remote.syncPull(target.getPath(), null, null);
        LcgFarBool retried = remote.syncPull(target.getPath(), null, null);

        assertEquals("FILE_DOWNLOAD_FAILED", failed.getErrCode());
        assertTrue(retried.getErrCode(), retried.isSuccess());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }
}
