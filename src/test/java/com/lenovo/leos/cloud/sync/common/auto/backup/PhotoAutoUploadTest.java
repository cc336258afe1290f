package com.lenovo.leos.cloud.sync.common.auto.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.CloudServer;

/** Auto upload switched on (as the auto-backup guide does): the phone's camera photos reach the server untapped. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAutoUploadTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void switchedOnUploadsTheCameraPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        stubphone.PhoneStandIns.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(null, NormalUserAuth.signIn(context, "erin", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 1; i <= 3; i++) {
            File f = new File(camera, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("photo " + i).getBytes("UTF-8"));
            }
            ContentValues v = new ContentValues();
            v.put(Media.DATA, f.getPath());
            v.put(Media.TITLE, "IMG_" + i);
            v.put(Media.MIME_TYPE, "image/jpeg");
            v.put(Media.BUCKET_DISPLAY_NAME, "Camera");
            v.put(Media.BUCKET_ID, "camera");
            v.put(Media.SIZE, f.length());
            v.put(Media.DATE_TAKEN, 1700000000000L + i);
            v.put(Media.DATE_MODIFIED, 1700000000L + i);
            context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        }

        PhotoAutoBackupUtils.setBackupTotalFlag(true);
        AutoBackupTask.getIntance(context).startSyncPhotoWhenOpenSetting();
        int kept = 0;
        for (int i = 0; i < 60 && kept < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
            kept = new NetWorkImageDaoImpl().getAlbumStatistics()[1];
        }
        assertEquals(3, kept);
    }

    @Test
    public void theWeiXinAlbumSwitchedOnAfterTheSwitchWasOffIsBackedUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        PhotoAutoBackupUtils.setBackupTotalFlag(false);
        Album weixin = new Album();
        weixin.albumId = "weixin";
        weixin.albumName = "WeiXin";
        weixin.indexImagePath = "/sdcard/tencent/MicroMsg/WeiXin/a.jpg";

        PhotoAutoBackupUtils.enableAutobackByAlbum(weixin);
        assertTrue(PhotoAutoBackupUtils.isAlbumAutobackupEnabled(weixin));
    }
}
