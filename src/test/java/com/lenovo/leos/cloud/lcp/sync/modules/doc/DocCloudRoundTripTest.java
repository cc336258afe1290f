package com.lenovo.leos.cloud.lcp.sync.modules.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.FileUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/**
 * Document backup against the cloud-server stand-in: the object storage's parameters come from
 * the photo server, a document written there with its callback fields is listed by the document
 * server's query of its folder and read back from the address listed.
 */
@RunWith(RobolectricTestRunner.class)
public class DocCloudRoundTripTest {
    private static final String FOLDER = "/.system_lenovo_default/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void backedUpDocumentIsListedInItsFolderAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "grace", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        byte[] text = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File doc = tmp.newFile("minutes.txt");
        Files.write(doc.toPath(), text);
        PilotUtils.loadPilotParameter();
        PilotAPI pilot = PilotAPI.getInstance(null);
        pilot.ensureLogin("contact.cloud.lps.lenovo.com",
                LcpConfigHub.init().getLenovoId().getSt("contact.cloud.lps.lenovo.com"));
        Map<String, String> args = new HashMap<>();
        args.put("callback_name", "minutes.txt");
        args.put("callback_size", String.valueOf(text.length));
        args.put("callback_folder", FOLDER);
        args.put("callback_lastModify", "1700000000000");
        args.put("callback_type", "3");
        assertTrue(pilot.upload(new FileInputPipe(doc), args).get().isOK());

        List<DocumentEntity> listed = new DocQueryAllResponse(new JSONObject(new HttpRequestMachine()
                .getForText(FileUtil.getDocURIRoller("v1/query?dir=" + FOLDER)))).getResponseDocs();
        assertEquals(1, listed.size());
        DocumentEntity kept = listed.get(0);
        assertEquals("minutes.txt", kept.getName());
        assertEquals(Long.valueOf(text.length), kept.getSize());
        assertEquals(Long.valueOf(1700000000000L), kept.getLastModif());

        File back = new File(tmp.newFolder("restore"), "minutes.txt");
        assertTrue(pilot.download(new FileOutputPipe(kept.getUrl(), kept.getSize(), back.getPath(), null, null)).get().isOK());
        assertArrayEquals(text, Files.readAllBytes(back.toPath()));
    }
}
