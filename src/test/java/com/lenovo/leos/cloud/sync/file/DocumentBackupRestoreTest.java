package com.lenovo.leos.cloud.sync.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.file.activity.DocumentsListAdapterV2;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;
import com.lenovo.leos.cloud.sync.file.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.sync.file.service.DocumentServiceImp;
import com.lenovo.leos.cloud.sync.file.task.DocDownloadTask;
import com.lenovo.leos.cloud.sync.file.task.DocUploadTask;
import com.lenovo.leos.cloud.sync.file.util.SearchSDCard;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.CloudServer;

/**
 * The documents job: the phone's documents found by the document scan are backed up to the
 * object storage, deleted on the phone, listed from the document server and restored.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentBackupRestoreTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void scannedDocumentsBackedUpDeletedAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        Devices.checkOrInit(context);
        assertNull(NormalUserAuth.signIn(context, "dora", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        byte[] r1 = "first report".getBytes(StandardCharsets.UTF_8);
        byte[] r2 = "%PDF-1.4 second".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "r1.txt").toPath(), r1);
        Files.write(new File(dir, "r2.pdf").toPath(), r2);

        List<DocumentEntity> found = new ArrayList<>();
        for (List<DocumentEntity> docs : DocCacheManager.getInstance().getAllFile(context).values()) found.addAll(docs);
        assertEquals(2, found.size());
        assertEquals(0, new DocUploadTask(context, found).start());
        assertTrue(new File(dir, "r1.txt").delete() && new File(dir, "r2.pdf").delete());

        String listed = BaseNetWorker.doGet(context, Utility.getDocURIMaker(context, "v1/query?gzip=false&dir=/.system_lenovo_default/"));
        List<DocumentEntity> kept = new DocQueryAllResponse(new JSONObject(listed)).buildAllDocumentEntity();
        assertEquals(2, kept.size());
        assertEquals(0, new DocDownloadTask(context, kept).start());
        File restored = new File(SearchSDCard.getInstance().getRootPath());
        assertArrayEquals(r1, Files.readAllBytes(new File(restored, "r1.txt").toPath()));
        assertArrayEquals(r2, Files.readAllBytes(new File(restored, "r2.pdf").toPath()));
    }

    @Test
    public void backupWhenTheServerAsksForHttpUploadIsNotReportedAsDone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TheApp.init(RuntimeEnvironment.getApplication());
        assertNull(NormalUserAuth.signIn(context, "hana", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        DocumentEntity doc = new DocumentEntity();
        doc.setName("r1.txt");
        doc.setPath("/sdcard/Documents");
        doc.setSize(12L);
        doc.setLastModif(1700000000000L);
        doc.setType(DocumentTypeEnum.TXT);
        List<DocumentEntity> docs = new ArrayList<>();
        docs.add(doc);
        DocUploadTask task = new DocUploadTask(context, docs) {{
            serverConfig = new JSONObject().put("upload_type", UPLOAD_TYPE_HTTP);
        }};
        assertEquals(2, task.start());
    }

    @Test
    public void documentWithoutExtensionRestoredBesideTheLocalFileOfItsName() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(SearchSDCard.getInstance().getRootPath());
        assertTrue(root.mkdirs() || root.isDirectory());
        byte[] local = "kept on the phone".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "notes").toPath(), local);
        byte[] cloud = "from the cloud".getBytes(StandardCharsets.UTF_8);
        DocumentEntity doc = new DocumentEntity();
        doc.setName("notes");
        doc.setSize((long) cloud.length);

        assertTrue(new DocumentServiceImp().writeFile(new ByteArrayInputStream(cloud), doc, progress -> false));
        assertArrayEquals(local, Files.readAllBytes(new File(root, "notes").toPath()));
        File[] copies = root.listFiles((d, name) -> name.startsWith("notes("));
        assertEquals(1, copies.length);
        assertArrayEquals(cloud, Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void selectAllAfterOneCheckedDocumentTakesTheOthersWithinTheSpace() {
        Context context = RuntimeEnvironment.getApplication();
        List<DocumentEntity> docs = new ArrayList<>();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            DocumentEntity doc = new DocumentEntity();
            doc.setName(name);
            doc.setPath("/sdcard/Documents");
            doc.setSize(400L);
            doc.setLastModif(1700000000000L);
            doc.setType(DocumentTypeEnum.TXT);
            docs.add(doc);
        }
        int[] count = new int[1];
        DocumentsListAdapterV2 adapter = new DocumentsListAdapterV2(context, selected -> count[0] = selected, false);
        adapter.setBackup(true);
        adapter.setDocumentInfos(docs);
        adapter.setAvailableCloudSpace(1000);

        adapter.getView(0, null, new FrameLayout(context)).performClick();
        assertEquals(1, count[0]);
        adapter.selectAll(true);
        assertEquals(2, count[0]);
        assertEquals(docs, adapter.getSelectedDocuments());
    }

    @Test
    public void mobileDataReminderShownFromAWorkerWaitsForTheUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiDialog dialog = new WifiDialog(activity);
        boolean[] went = {false};
        dialog.setOnGoingListener(() -> went[0] = true);
        Thread worker = new Thread(dialog::show);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(went[0]);
        assertTrue(dialog.isShowing());
    }
}
