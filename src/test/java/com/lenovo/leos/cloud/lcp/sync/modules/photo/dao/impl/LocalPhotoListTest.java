package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore.Images.Media;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock.PrivateDBProviderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateTableV2;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * The photos offered for backup are the phone's camera photos from the media store, with their
 * metadata; empty files and photos the app itself downloaded from the cloud are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotoListTest {

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        TheApp.init(RuntimeEnvironment.getApplication());
        stubphone.PhoneStandIns.register();
        photo("IMG_1", "/sdcard/DCIM/Camera/IMG_1.jpg", "Camera", "cam", 2048, 90);
        photo("IMG_2", "/sdcard/DCIM/Camera/IMG_2.jpg", "Camera", "cam", 4096, 0);
        photo("EMPTY", "/sdcard/DCIM/Camera/EMPTY.jpg", "Camera", "cam", 0, 0);
        photo("BACK", "/sdcard/LeCloudDownload/BACK.jpg", "Camera", "cam", 100, 0);
        photo("SHOT", "/sdcard/Pictures/Screenshots/SHOT.png", "Screenshots", "shots", 512, 0);
    }

    private static void photo(String title, String path, String bucket, String bucketId, long size, int orientation) {
        ContentValues v = new ContentValues();
        v.put(Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(Media.TITLE, title);
        v.put(Media.DATA, path);
        v.put(Media.DATE_TAKEN, 1700000000000L);
        v.put(Media.BUCKET_DISPLAY_NAME, bucket);
        v.put(Media.BUCKET_ID, bucketId);
        v.put(Media.DATE_MODIFIED, 1700000000L);
        v.put(Media.ORIENTATION, orientation);
        v.put(Media.SIZE, size);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void cameraPhotosAreListedWithTheirMetadata() throws Exception {
        List<ImageInfo> camera = new DBImageDaoImpl().getImageInfosV6(null, 0, 10);

        assertEquals(2, camera.size());
        ImageInfo first = camera.get(0).title.equals("IMG_1") ? camera.get(0) : camera.get(1);
        assertEquals("/sdcard/DCIM/Camera/IMG_1.jpg", first.dataPath);
        assertEquals("cam", first.bucketId);
        assertEquals("Camera", first.bucketDisplayName);
        assertEquals("image/jpeg", first.mimeType);
        assertEquals(2048, first.size);
        assertEquals(90, first.orientation);
        assertEquals(1700000000000L, first.dateTaken);
        assertEquals(PhotoUtils.buildUniqueCode("/sdcard/DCIM/Camera/IMG_1.jpg"), first.syncCacheKey);

        List<ImageInfo> shots = new DBImageDaoImpl().getImageInfosV6("shots", 0, 10);
        assertEquals(1, shots.size());
        assertEquals("SHOT", shots.get(0).title);
    }

    @Test
    public void aDeletedBackupMarkStaysDeletedAfterAUserSwitch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrivateDBProviderV2.getBackupedImageCache(app, "IMG_1", "bob");
        PrivateTableV2 table = new PrivateTableV2("alice");
        table.backuped.put("IMG_1", true);
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("v2alice", 0))) {
            out.writeObject(table);
        }

        PrivateDBProviderV2.delBackupedImage(app, "IMG_1", "alice");
        PrivateDBProviderV2.getBackupedImageCache(app, "IMG_1", "bob");

        assertNull(PrivateDBProviderV2.getBackupedImageCache(app, "IMG_1", "alice"));
    }
}
