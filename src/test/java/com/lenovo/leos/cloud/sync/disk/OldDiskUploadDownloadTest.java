package com.lenovo.leos.cloud.sync.disk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5ProcessKt;
import com.lenovo.leos.cloud.sync.disk.activity.DiskMainActivity;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.impl.LocalDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
 * The older network disk: a local file chosen for upload goes up in blocks through the task
 * holder, the cloud listing shows it with its size, and a download brings the same bytes back.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDiskUploadDownloadTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static FileItem named(DiskManager.Result<DiskFileInfo> listed, String name) {
        for (FileItem f : listed.result.getFileList()) {
            if (name.equals(f.getName())) return f;
        }
        return null;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void localFileUploadedListedAndDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertNull(NormalUserAuth.signIn(context, "olga", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        byte[] data = new byte[5 * 1024 * 1024 + 7];
        new Random(3).nextBytes(data);
        Files.write(new File(dir, "movie.bin").toPath(), data);
        // The upload page's local listing: the storages first, then a folder under the phone's one.
        DiskManager local = LocalDiskMgrImpl.getInstance();
        assertEquals(0, local.getFileList("", 0, 10, 0).resultCode);
        String phone = "/" + context.getString(R.string.disk_internal_sdcard_name);
        List<FileItem> chosen = new ArrayList<>(local.getFileList(phone + "/Download", 0, 10, 0).result.getFileList());
        assertEquals(1, chosen.size());
        DiskStorageUtil.initUploadPath();
        chosen.get(0).setUploadDir(DiskStorageUtil.getUploadPath());
        DiskTaskHolder.getInstance().startBackupTask(context, chosen);

        CloudDiskMgrImpl cloud = CloudDiskMgrImpl.getInstance();
        await(() -> named(cloud.getFileList("/", 0, 0), "movie.bin") != null);
        DiskManager.Result<DiskFileInfo> listed = cloud.getFileList("/", 0, 0);
        assertEquals(0, listed.resultCode);
        FileItem kept = named(listed, "movie.bin");
        assertEquals(data.length, kept.getSize());

        List<FileItem> pick = new ArrayList<>();
        pick.add(kept);
        DiskTaskHolder.getInstance().startRestoreTask(context, pick);
        File back = new File(DiskStorageUtil.getStoragePath(), "movie.bin");
        await(back::exists);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    /** The splash's check before it opens the disk (EXTRA_REDIRECT_TO_DISK_MAIN): a signed-in user has a disk account. */
    @Test
    public void signedInUserIsFoundAsADiskAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TheApp.init(RuntimeEnvironment.getApplication());
        assertNull(NormalUserAuth.signIn(context, "pia", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        Boolean[] found = new Boolean[1];
        V5ProcessKt.loginUserIsYunpanAccount(has -> {
            found[0] = has;
            return kotlin.Unit.INSTANCE;
        });
        await(() -> found[0] != null);
        assertTrue(found[0]);
    }

    /** A volume key pressed on the disk's main screen is left to the phone; only Back is the screen's. */
    @Test
    public void volumeKeyOnTheDiskScreenIsNotSwallowed() {
        TheApp.init(RuntimeEnvironment.getApplication());
        DiskMainActivity activity = Robolectric.buildActivity(DiskMainActivity.class).setup().get();
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
