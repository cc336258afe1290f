package com.lenovo.leos.cloud.sync.lebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupTransport;
import android.app.backup.RestoreDescription;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupCloudManager;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/**
 * The system backup transport against the cloud-server stand-in: a full backup stream goes to the
 * cloud and comes back to the system on restore; a stream over the server's quota is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LeBackupTransportTest {
    private static final String PKG = "org.example.notes";

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "grace", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        // The user allowed background data, so the whitelist and quota may be fetched.
        SettingTools.saveBoolean("system_paramter_get", true);
        SettingTools.saveBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", true);
        CloudServer.putConfig("zuibak/whitelist", null, new JSONObject()
                .put("whitelist", new JSONArray().put(new JSONObject().put("pkg", PKG)))
                .put("space", new JSONObject().put("keyValueQuota", 5242880).put("fullBackQuota", 1048576)));
    }

    private static PackageInfo pkg() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        return info;
    }

    /** The system's end of a full backup socket: the app's stream, read from a file. */
    private ParcelFileDescriptor socketWith(byte[] data) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Test
    public void fullBackupStreamGoesToTheCloudAndComesBackOnRestore() throws Exception {
        byte[] data = new byte[100_000];
        new Random(3).nextBytes(data);
        LeBackupTransport transport = new LeBackupTransport(context);
        assertEquals(BackupTransport.TRANSPORT_OK, transport.performFullBackup(pkg(), socketWith(data)));
        assertEquals(BackupTransport.TRANSPORT_OK, transport.checkFullBackupSize(data.length));
        assertEquals(BackupTransport.TRANSPORT_OK, transport.sendBackupData(60_000));
        assertEquals(BackupTransport.TRANSPORT_OK, transport.sendBackupData(40_000));
        assertEquals(BackupTransport.TRANSPORT_OK, transport.finishBackup());

        List<BackupDeviceInfo> devices = new LeBackupCloudManager().getBackupDevicesInfo();
        assertEquals(1, devices.size());
        SettingTools.saveString("lbs_deviceid", devices.get(0).deviceId);
        LeBackupTransport restore = new LeBackupTransport(context);
        assertEquals(BackupTransport.TRANSPORT_OK, restore.startRestore(restore.getCurrentRestoreSet(), new PackageInfo[]{pkg()}));
        RestoreDescription next = restore.nextRestorePackage();
        assertEquals(PKG, next.getPackageName());
        assertEquals(RestoreDescription.TYPE_FULL_STREAM, next.getDataType());

        File back = tmp.newFile();
        ParcelFileDescriptor socket = ParcelFileDescriptor.open(back, ParcelFileDescriptor.MODE_WRITE_ONLY);
        int n;
        long sent = 0;
        while ((n = restore.getNextFullRestoreDataChunk(socket)) > 0) {
            sent += n;
        }
        socket.close();
        assertEquals(BackupTransport.NO_MORE_DATA, n);
        assertEquals(data.length, sent);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertEquals(RestoreDescription.NO_MORE_PACKAGES, restore.nextRestorePackage());
        restore.finishRestore();
    }

    @Test
    public void fullBackupOverTheQuotaIsRefused() throws Exception {
        SettingTools.saveString("lbs_quota", "5242880,1000");
        LeBackupTransport transport = new LeBackupTransport(context);
        assertEquals(BackupTransport.TRANSPORT_OK, transport.performFullBackup(pkg(), socketWith(new byte[3000])));
        assertEquals(BackupTransport.TRANSPORT_QUOTA_EXCEEDED, transport.checkFullBackupSize(3000));
        assertEquals(BackupTransport.TRANSPORT_OK, transport.sendBackupData(1000));
        assertEquals(BackupTransport.TRANSPORT_QUOTA_EXCEEDED, transport.sendBackupData(1));
        assertEquals(20019, SettingTools.readInt("lbs_errorcode", 0));
        transport.cancelFullBackup();
    }
}
