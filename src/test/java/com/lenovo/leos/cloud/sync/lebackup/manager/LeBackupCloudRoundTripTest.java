package com.lenovo.leos.cloud.sync.lebackup.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.lebackup.activity.LeBackupManageActivity;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupDeleteDeviceResponse;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupDeviceInfoResponse;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupFileInfoResponse;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupCloudFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupLocalFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.vm.LeBackupModel;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.CloudServer;

/**
 * System backup against the cloud-server stand-in: a package's backup file is uploaded in parts,
 * its device is listed with the package, the device's files list it (read back whole), and the
 * device is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LeBackupCloudRoundTripTest {
    private static final String HOST = "https://api.example";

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

    private static String get(String path) throws Exception {
        return new HttpRequestMachine().getForText(roller(path));
    }

    private static BizURIRoller roller(String path) {
        return new BizURIRoller(new String[]{HOST}, path, LcpConfigHub.init().getLenovoId(), "contact.cloud.lps.lenovo.com");
    }

    @Test
    public void uploadedBackupIsListedByDeviceReadBackAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "frank", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        byte[] data = new byte[6 * 1024 * 1024 + 5];
        new Random(9).nextBytes(data);
        File file = tmp.newFile("settings.bak");
        Files.write(file.toPath(), data);
        BackupLocalFileInfo info = new BackupLocalFileInfo();
        info.filePath = file.getPath();
        info.fileName = "settings.bak";
        info.packageName = "org.example.settings";
        info.md5 = "md5-of-settings";
        info.fileSize = data.length;
        assertTrue(LeBackupUploadAPI.getInstance().upload(HOST, new FileInputPipe(file), LeBackupTaskUtil.buildUploadHeaders(info))
                .get().isOK());

        BackupDeviceInfoResponse devices = new BackupDeviceInfoResponse(get("/zuibakapi/v1/devices"));
        assertEquals(0, devices.getResult());
        List<BackupDeviceInfo> list = devices.parseDeviceInfo();
        assertEquals(1, list.size());
        assertEquals(data.length, list.get(0).totalSize);
        assertEquals("org.example.settings", list.get(0).contentInfoList.get(0).pn);

        Map<String, BackupCloudFileInfo> files = new BackupFileInfoResponse(
                get("/zuibakapi/v1/config/download?deviceId=" + list.get(0).deviceId + "&pkg=org.example.settings")).parseFileInfo();
        BackupCloudFileInfo kept = files.get("org.example.settings");
        assertEquals("settings.bak", kept.fileName);
        assertEquals("md5-of-settings", kept.md5);
        assertArrayEquals(data, new HttpRequestMachine().getForBytes(new BizURIRoller(new String[]{kept.downloadUrl}, "",
                LcpConfigHub.init().getLenovoId(), "contact.cloud.lps.lenovo.com")));

        assertEquals(0, new BackupDeleteDeviceResponse(new HttpRequestMachine()
                .postForText(roller("/zuibakapi/v1/devices/delete/" + list.get(0).id), "")).getResult());
        assertTrue(new BackupDeviceInfoResponse(get("/zuibakapi/v1/devices")).parseDeviceInfo().isEmpty());
    }

    private static BackupDeviceInfo device(String deviceId, String name) {
        BackupDeviceInfo d = new BackupDeviceInfo();
        d.deviceId = deviceId;
        d.deviceName = name;
        d.totalSize = 10;
        return d;
    }

    /** The manage screen lists this phone's backup above the others, and again when it is rebuilt (the screen turned). */
    @Test
    public void managePageKeepsThisPhoneWhenRebuilt() throws Exception {
        stubphone.PhoneStandIns.register();
        ActivityController<LeBackupManageActivity> page = Robolectric.buildActivity(LeBackupManageActivity.class).setup();
        // the screen's own first load (signed out: nothing) ends first
        for (int i = 0; i < 100 && page.get().findViewById(R.id.app_loading_tab).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LeBackupModel model = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), page.get(),
                JvmClassMappingKt.getKotlinClass(LeBackupModel.class), null, null);
        // this phone, a divider, the other phone
        model.getLists().setValue(new ArrayList<>(Arrays.asList(device(LSFUtil.getXimei(), "Mine"), device("other", "Old"))));
        assertEquals(3, ((ListView) page.get().findViewById(R.id.data_list)).getCount());
        page.recreate();
        assertEquals(3, ((ListView) page.get().findViewById(R.id.data_list)).getCount());
    }
}
