package com.lenovo.leos.cloud.sync.photo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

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
 * The photo manager's album jobs against the cloud-server stand-in: an album made, a backed-up photo
 * moved into it (the backup's move of a photo the cloud already holds), renamed and deleted, each
 * change seen in the album list the manager shows; the deleted album's photo lies in the recycle bin.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumEditTest {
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

    private static Map<String, Integer> listed(ImageQueryTask albums) throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Album a : albums.syncGetAlbums()) counts.put(a.albumName, a.getTotalImageCount());
        return counts;
    }

    @Test
    public void albumMadeFilledRenamedAndDeletedShowsInTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "dave", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        ImageQueryTask albums = TaskFactory.getCloudImageQueryTask(context);

        Album camera = new Album();
        camera.albumName = "Camera";
        String cameraId = albums.createAlbum(camera);
        File file = tmp.newFile("sea.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("the sea, as bytes".getBytes(StandardCharsets.UTF_8));
        }
        SimpleMetaInfo meta = new SimpleMetaInfo();
        meta.set("callbackAlbumId", cameraId);
        meta.set("callbackEncodePhoto", "sea.jpg");
        meta.set("callbackOriginAdlerKey", "adler-sea");
        meta.set("callbackMediaType", "0");
        assertTrue(PilotAPIV5.newInstance().upload(new EntityInputPipe(
                new FileEntity<SimpleMetaInfo>(file, meta, "image/jpeg")), meta.getData()).get().isOK());

        Album trip = new Album();
        trip.albumName = "Trip";
        trip.albumId = albums.createAlbum(trip);
        ImageInfo sea = new ImageInfo();
        sea.originalAdlerKey = "adler-sea";
        PhotoBackupTask move = new PhotoBackupTask(context,
                new PhotoTaskInfo(sea, trip.albumId, PhotoTaskInfo.BACKUP_OPERATE_MOVE, false));
        move.onTaskExecute();
        assertEquals(0, move.getResult());
        assertEquals("{Videos=0, Camera=0, Trip=1}", listed(albums).toString());

        trip.albumName = "Holiday";
        assertTrue(albums.updateAlbum(trip));
        assertEquals("{Videos=0, Camera=0, Holiday=1}", listed(albums).toString());

        assertTrue(albums.deleteAlbum(trip.albumId));
        assertEquals("{Videos=0, Camera=0}", listed(albums).toString());
        assertEquals(Long.valueOf(1), RecycleImageDaoImpl.getInstance(context).getAllPhotoParams().get("count"));
    }
}
