package com.lenovo.leos.cloud.lcp.sync.modules.appv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.query.AppCloudQueryAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.LeSyncPilotApi;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppBackupTaskUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppUploadAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppDBUtil;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.UIv5.repository.MainRepository;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppInstallData;
import com.lenovo.leos.cloud.sync.appv2.activity.NotificationAppReportActivity;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import stubserver.CloudServer;

/**
 * App backup against the cloud-server stand-in: the check asks for an app's installer, which is
 * uploaded in parts and its data written to the object storage, then listed for restore (with a
 * download address giving it back and its data's address), counted, found on a second check with
 * its data backed up, and unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCloudRoundTripTest {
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

    private static AppChecksumResponse check(LocalAppInfo app) throws Exception {
        JSONObject body = new JSONObject().put("applist", new JSONArray().put(app.asJson()))
                .put("datalist", false).put("datadir", false);
        return new AppChecksumResponse(new HttpRequestMachine().postForText(AppUtil.getAppURIRoller("v3/backupcheck"),
                body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> names(AppChecksumResponse response, boolean exist) {
        final List<String> names = new ArrayList<>();
        AppChecksumResponse.Visitor visitor = new AppChecksumResponse.Visitor() {
            @Override
            public void onVisitPkname(float progress, String pkname) {
                names.add(pkname);
            }

            @Override
            public void onVisitDataDir(float progress, String pn, int vc, String pk, String dir, String exclude) {
            }

            @Override
            public void onVisitBackuped(float progress, String pn, String dbt) {
            }
        };
        if (exist) {
            response.traverseAppExist(visitor);
        } else {
            response.traverseAppNotExist(visitor);
        }
        return names;
    }

    private static Context signIn(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, user, "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        return context;
    }

    @Test
    public void checkedAppIsUploadedListedForRestoreAndUnlinked() throws Exception {
        Context context = signIn("dave");

        LocalAppInfo app = new LocalAppInfo();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "org.example.notes";
        packageInfo.versionCode = 7;
        packageInfo.versionName = "1.7";
        app.setPackageInfo(packageInfo);
        app.setPackageName("org.example.notes");
        app.setVersionName("1.7");
        app.setName("Notes");
        app.setPKMD5("0123456789abcdef");

        assertEquals(Collections.singletonList("org.example.notes"), names(check(app), false));

        byte[] apk = new byte[3 * 1024 * 1024 + 17];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        File file = tmp.newFile("notes.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        assertTrue(AppUploadAPI.getInstance().upload(new FileInputPipe(file), AppBackupTaskUtil.buildUploadHeaders(app)).get().isOK());

        // The app's data goes to the object storage, named by the callback fields.
        File zip = tmp.newFile("notes-data.zip");
        Files.write(zip.toPath(), "zipped data".getBytes(StandardCharsets.UTF_8));
        assertTrue(LeSyncPilotApi.getIntance().createPilotApi("appdata")
                .upload(new FileInputPipe(zip), AppBackupTaskUtil.buildCallbackArgs(app)).get().isOK());

        CloudAppManagerImpl manager = new CloudAppManagerImpl();
        List<CloudAppGroupInfo> groups = manager.queryRestoreAppListV4(false);
        assertEquals(1, groups.size());
        CloudAppInfo kept = groups.get(0).getAppList().get(0);
        assertEquals("org.example.notes", kept.getPackageName());
        assertEquals("Notes", kept.getName());
        assertEquals(7, kept.getVersionCode());
        assertEquals(apk.length, kept.getSize());
        assertArrayEquals(apk, new HttpRequestMachine().getForBytes(new BizURIRoller(new String[]{kept.getVersion().getUrl()}, "",
                LcpConfigHub.init().getLenovoId(), "contact.cloud.example")));
        assertEquals(Long.valueOf("zipped data".length()), kept.getZipedAppDataSize());
        assertTrue(kept.getDataurl().startsWith("https://"));
        assertEquals(1, manager.getCloudAppCount());
        assertEquals(1, manager.getCloudAppDataCount());
        assertTrue(manager.queryRestoreAppBackupTime() > 0);
        // The phone lacks it, so it is among the often-used apps to bring back.
        assertEquals("org.example.notes", manager.queryRecentAppGroup().get(0).getAppList().get(0).getPackageName());

        // The installer now kept, a second check only needs a link; its data shows as backed up.
        AppChecksumResponse again = check(app);
        assertEquals(Collections.singletonList("org.example.notes"), names(again, true));
        final List<String> backuped = new ArrayList<>();
        again.traverseAppBackuped(new AppChecksumResponse.Visitor() {
            @Override
            public void onVisitPkname(float progress, String pkname) {
            }

            @Override
            public void onVisitDataDir(float progress, String pn, int vc, String pk, String dir, String exclude) {
            }

            @Override
            public void onVisitBackuped(float progress, String pn, String dbt) {
                backuped.add(pn);
            }
        });
        assertEquals(Collections.singletonList("org.example.notes"), backuped);

        List<AppInfo> unlink = new ArrayList<>();
        unlink.add(kept);
        assertEquals(1, manager.deleteAppList(unlink).getCount());
        assertEquals(0, manager.getCloudAppCount());
        assertTrue(manager.queryRestoreAppListV4(false).isEmpty());
        assertTrue(manager.queryRecentAppGroup().isEmpty());
    }

    /** The query API's check sends the phone's apps, so the statuses answered are those of its own apps. */
    @Test
    public void theQueryApisCheckSendsThePhonesAppsAndGetsTheirStatuses() throws Exception {
        signIn("fay");
        stubphone.PhoneApps.install("com.example.maps", "Maps", 5, false);

        List<String> notKept = new ArrayList<>();
        for (BackupStatus status : AppCloudQueryAPI.getInstance().backupCheck().getAppstatus()) {
            if (status.getStatus() == Status.NOT_EXISTS) {
                notKept.add(status.getPackageName());
            }
        }
        assertEquals(Collections.singletonList("com.example.maps"), notKept);
    }

    /**
     * Restore of an app the phone lacks: its installer comes down from the address the list gave
     * into the download folder and goes to the system installer; the often-used list names the
     * app, the install card lists the installer and the report screen the restored app.
     * apps/notes.apk is a minimal installer (a manifest compiled with aapt: com.example.notes,
     * version 3, a launcher activity).
     */
    @Test
    public void restoredInstallerLandsInTheDownloadFolderAndGoesToTheInstaller() throws Exception {
        Context context = signIn("erin");
        byte[] apk = Files.readAllBytes(new File(getClass().getResource("/apps/notes.apk").toURI()).toPath());
        LocalAppInfo app = new LocalAppInfo();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.notes";
        packageInfo.versionCode = 3;
        app.setPackageInfo(packageInfo);
        app.setPackageName("com.example.notes");
        app.setName("Notes");
        app.setPKMD5("fedcba9876543210");
        check(app);
        File file = tmp.newFile("notes.apk");
        Files.write(file.toPath(), apk);
        assertTrue(AppUploadAPI.getInstance().upload(new FileInputPipe(file), AppBackupTaskUtil.buildUploadHeaders(app)).get().isOK());

        CloudAppManagerImpl manager = new CloudAppManagerImpl();
        assertEquals("com.example.notes", manager.queryRecentAppList().get(0).getPackageName());
        CloudAppInfo kept = manager.queryRestoreAppListV4(false).get(0).getAppList().get(0);
        stubphone.PhoneStandIns.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TaskParams.App restore = new TaskParams.App(context);
        restore.setTaskType(TaskHolder.TaskType.RESTORE);
        restore.setNetworkEnv(0);
        TaskCenterManager.startSync(restore, kept);
        Intent handed = null;
        for (int i = 0; i < 600 && (handed == null || !"application/vnd.android.package-archive".equals(handed.getType())); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            handed = next != null ? next : handed;
        }

        File downloaded = LocalAppUtils.findDownloadFileApp("com.example.notes", apk.length);
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertEquals("application/vnd.android.package-archive", handed.getType());
        AppInstallData card = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, next) -> new MainRepository(RuntimeEnvironment.getApplication()).loadAppNeedInstall(next));
        assertEquals("com.example.notes", card.appInfos.get(0).getPkgname());

        // The restore's end keeps its record, which the report screen lists, and its notice counts
        // the installed apps of the restored ones.
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && (NotificationAppDBUtil.getInstance(context).getNotificationAppInfos(100) == null
                || shadowOf(notices).getNotification(100) == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0 of 1 apps installed", shadowOf(notices).getNotification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ListView report = Robolectric.buildActivity(NotificationAppReportActivity.class).setup().get()
                .findViewById(com.lenovo.leos.cloud.sync.R.id.restore_report_list);
        for (int i = 0; i < 100 && report.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, report.getAdapter().getCount());
        assertEquals("com.example.notes", ((NotificationAppInfo) report.getAdapter().getItem(0)).getPackageName());
    }
}
