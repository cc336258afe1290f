package com.lenovo.leos.cloud.lcp.sync.modules.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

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
 * The photo client against the cloud-server stand-in: an album is made, a photo uploaded into it
 * as an object (its details riding as callback fields), listed (by album, by day, in the time
 * album) and downloaded back, then deleted into the recycle bin and recovered from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCloudRoundTripTest {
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
    public void uploadedPhotoIsListedInItsAlbumDownloadedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared context of an earlier test would not see this test's sign-in.
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        assertEquals(null, NormalUserAuth.signIn(context, "carol", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());

        NetWorkImageDaoImpl dao = new NetWorkImageDaoImpl();
        Album trip = new Album();
        trip.albumName = "Trip";
        String albumId = dao.createAlbum(trip);
        assertTrue(albumId != null && !albumId.isEmpty());

        byte[] jpeg = "not really a jpeg, but bytes to keep".getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile("beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        SimpleMetaInfo meta = new SimpleMetaInfo();
        meta.set("callbackAlbumId", albumId);
        meta.set("callbackEncodePhoto", "beach.jpg");
        meta.set("callbackOriginAdlerKey", "adler-beach");
        meta.set("callbackMediaType", "0");
        FileEntity<SimpleMetaInfo> entity = new FileEntity<SimpleMetaInfo>(file, meta, "image/jpeg");
        PilotFuture.PilotResult sent = PilotAPIV5.newInstance().upload(new EntityInputPipe(entity), meta.getData()).get();
        assertTrue(String.valueOf(sent.getExceptions()), sent.isOK());

        List<ImageInfo> listed = dao.getImageListByAlbumKeySorted(albumId, 0, 10);
        assertEquals(1, listed.size());
        ImageInfo photo = listed.get(0);
        assertEquals("beach.jpg", photo.title);
        assertEquals("adler-beach", photo.originalAdlerKey);
        assertEquals(jpeg.length, photo.size);
        assertEquals(1, dao.getAlbumList().get(0).get(0).getTotalImageCount());
        assertEquals(1, dao.getAlbumListV5().get(0).get(0).getTotalImageCount());
        // The restore's view of the album: the same photo, with where to download it.
        List<ImageInfo> toRestore = dao.getImageInfosV6(albumId, 0, 20);
        assertEquals(1, toRestore.size());
        assertEquals(photo.downUrl, toRestore.get(0).downUrl);
        assertEquals("adler-beach", toRestore.get(0).originalAdlerKey);
        assertArrayEquals(jpeg, new HttpRequestMachine().getForBytes(PhotoUtils.getURIRoller(photo.downUrl)));

        // An upload into an album that does not exist is refused.
        meta.set("callbackAlbumId", "999999");
        assertFalse(PilotAPIV5.newInstance().upload(new EntityInputPipe(entity), meta.getData()).get().isOK());

        // The cloud list by day, the time album and the details the list asks for by id.
        List<ImageGroup> days = dao.getCloudPhotoPedding("");
        assertEquals(1, days.size());
        assertEquals(photo._id, days.get(0).getShortImageInfos().get(0).get_id());
        assertEquals(1, dao.getTimeImageList().getCount());
        assertEquals(1, dao.getCloudPhotosV6("", Collections.singletonList(String.valueOf(photo._id))).size());

        // A deleted photo waits in the recycle bin and comes back into its album when recovered.
        assertTrue(dao.deleteImages(listed));
        assertTrue(dao.getImageListByAlbumKeySorted(albumId, 0, 10).isEmpty());
        assertEquals(0, dao.getAlbumStatistics()[1]);
        RecycleImageDaoImpl bin = RecycleImageDaoImpl.getInstance(context);
        assertEquals(Long.valueOf(1), bin.getAllPhotoParams().get("count"));
        List<ImageInfo> binned = bin.getImageList(0, 10);
        assertEquals(photo._id, binned.get(0)._id);
        assertEquals(Collections.singletonList(photo._id),
                bin.restoreSingleRecycle(Collections.singletonList(photo._id), binned).get("ids"));
        assertEquals(1, dao.getImageListByAlbumKeySorted(albumId, 0, 10).size());
        assertEquals(Long.valueOf(0), bin.getAllPhotoParams().get("count"));
    }
}
