package com.syteza.filemanager.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.clouddisk.ShareEntry;
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskRepository;
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel;
import com.lenovo.leos.cloud.sync.clouddisk.NetworkHelper;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.syteza.filemanager.sync.impl.LcgFileImpl;
import com.syteza.filemanager.sync.inter.LcgFarBool;
import com.syteza.net.OkHttpFacade;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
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
 * The cloud disk client against the cloud-server stand-in: a file pushed into a sub-folder is
 * listed there and pulled back, and a restore unfolds its folder; the same content pushed again is kept without an upload; a
 * rename shows in the listing; a delete moves the file to the recycle bin, from where it is
 * recovered; a search finds it by part of its name; a share gives a link.
 */
@RunWith(RobolectricTestRunner.class)
public class LcgDiskCloudRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
        // Later tests start signed out.
        OkHttpFacade.getInstance().getCommonHeaders().headersMap.clear();
    }

    private static LcgFile child(List<? extends LcgFile> files, String name) {
        for (LcgFile f : files) {
            if (name.equals(f.getName())) return f;
        }
        throw new AssertionError(name + " not in " + files);
    }

    @Test
    public void pushedFileIsListedPulledDeduplicatedRenamedAndBinned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.useTestContext();
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "erin", "secret"));
        OkHttpFacade.getInstance().init(context)
                .addCommonHeaders(NetworkHelper.getHeader(NormalUserAuth.getSt(context, "erin", LcpConstants.CONTACT_RID)));
        LcgFS.init(context);

        byte[] data = new byte[700 * 1024 + 3];
        new Random(5).nextBytes(data);
        File local = tmp.newFile("report.pdf");
        Files.write(local.toPath(), data);
        LcgFile root = LcgFS.diskInstance.fetchRoot();
        Map<String, String> extra = new HashMap<>();
        extra.put("subDirectoryPath", "/work");
        LcgFarBool pushed = root.syncPush(local.getPath(), extra, null);
        assertTrue(pushed.getErrCode(), pushed.isSuccess());

        LcgFile work = child(root.listChildren(), "work");
        assertTrue(work.isDirectory());
        LcgFile report = child(work.listChildren(), "report.pdf");
        assertEquals(data.length, report.getSize());
        File back = new File(tmp.newFolder("down"), "report.pdf");
        LcgFarBool pulled = report.syncPull(back.getPath(), null, null);
        assertTrue(pulled.getErrCode(), pulled.isSuccess());
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));

        // The same content into another folder is kept from what the disk holds already.
        File copy = tmp.newFile("copy.pdf");
        Files.write(copy.toPath(), data);
        extra.put("subDirectoryPath", "/archive");
        assertTrue(root.syncPush(copy.getPath(), extra, null).isSuccess());
        assertEquals(data.length, child(child(root.listChildren(), "archive").listChildren(), "copy.pdf").getSize());

        // A restore unfolds the chosen folder into its files, placed from the folder's parent.
        List<LcgFile> unfolded = LcgFileImpl.Companion.parseHttpJson(OkHttpFacade.post("https://api.example/clouddiskapi/v1/queryDownloadUrls")
                .upJson(new JSONArray().put(work.getFileId())).executeWithStrResponse());
        assertEquals(1, unfolded.size());
        assertEquals("/work/report.pdf", unfolded.get(0).getAbsolutePath());

        assertTrue(report.rename("final.pdf").isSuccess());
        LcgFile renamed = child(work.listChildren(), "final.pdf");
        assertTrue(LcgFS.diskInstance.batchDelete(renamed).isSuccess());
        assertTrue(work.listChildren().isEmpty());
        LcgFile binned = child(LcgFS.diskInstance.fetchRecycleFiles(), "final.pdf");

        // Recovered from the bin, found by a part of its name, and shared by a link with a password.
        assertTrue(LcgFS.diskInstance.batchRecovery(binned).isSuccess());
        assertEquals("final.pdf", child(LcgFS.diskInstance.search("FINAL", root), "final.pdf").getName());
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        LeDiskRepository repository = new LeDiskRepository(RuntimeEnvironment.getApplication());
        Object shared = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> repository.createShareLink(new ShareEntry(List.of(renamed), true, 7, null), cont));
        LeDiskViewModel.ShareLink link = (LeDiskViewModel.ShareLink) ((Result.Success<?>) shared).getData();
        assertTrue(link.getLink(), link.getLink().startsWith("https://share.cloud.example/share/"));
        assertEquals(4, link.getPwd().length());
    }
}
