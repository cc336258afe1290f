package com.lenovo.leos.cloud.sync.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.PendingImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestoreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoRecycleActivity;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumTask;
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridAdapter;
import com.lenovo.leos.cloud.sync.photo.view.StatablePhotoListAdapterV2;
import com.lenovo.leos.cloud.sync.photo.video.view.VideoPlayActivity;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/**
 * Photos kept in the cloud: restored from the cloud list into the phone's download folder, recovered
 * from the recycle bin's screen, and a video played from the cloud list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotoJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NetWorkImageDaoImpl dao;
    private String albumId;

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Before
    public void signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        stubphone.PhoneStandIns.register();
        assertEquals(null, NormalUserAuth.signIn(context, "dora", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        dao = new NetWorkImageDaoImpl();
        Album camera = new Album();
        camera.albumName = "Camera";
        albumId = dao.createAlbum(camera);
    }

    /** Uploads a file into the album as the backup does; answers its bytes. */
    private byte[] upload(String name, String mediaType) throws Exception {
        File file = tmp.newFile(name);
        byte[] bytes = ("the bytes of " + name).getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        SimpleMetaInfo meta = new SimpleMetaInfo();
        meta.set("callbackAlbumId", albumId);
        meta.set("callbackEncodePhoto", name);
        meta.set("callbackMediaType", mediaType);
        meta.set("callbackOriginAdlerKey", "adler-" + name);
        assertTrue(PilotAPIV5.newInstance().upload(new EntityInputPipe(new FileEntity<SimpleMetaInfo>(file, meta,
                "1".equals(mediaType) ? "video/mp4" : "image/jpeg")), meta.getData()).get().isOK());
        return bytes;
    }

    @Test
    public void theChecksumCompareMarksThePhonesPhotosTheCloudKeepsAsBackedUp() throws Exception {
        upload("kept.jpg", "0");
        ImagePrivateDBDao cache = new ImagePrivateDBDao();
        for (String name : new String[] {"kept.jpg", "gone.jpg"}) {
            PrivateDBImageVO row = new PrivateDBImageVO();
            row.uid = name;
            row.originalAdler = "adler-" + name;
            row.isBackup = name.equals("gone.jpg") ? 1 : 0;
            row.save();
        }
        AutoImageChecksumTask task = new AutoImageChecksumTask(RuntimeEnvironment.getApplication());
        task.validateLastModifyAndRefreshImage(new JSONArray("[{origin:'adler-kept.jpg',compressed:'adler-kept.jpg'},"
                + "{origin:'adler-gone.jpg',compressed:'adler-gone.jpg'}]"));
        assertTrue(task.getSuccess());
        assertTrue(cache.isBackuped("kept.jpg"));
        assertTrue(!cache.isBackuped("gone.jpg"));
    }

    @Test
    public void allChosenInTheCloudListAreDownloadedIntoTheAlbumsFolder() throws Exception {
        byte[] photo = upload("beach.jpg", "0");
        List<PhotoTaskInfo> tasks = restoreTasksOfAllChosen();
        assertEquals(1, tasks.size());
        new PhotoRestoreTask(RuntimeEnvironment.getApplication(), tasks.get(0)).onTaskExecute();
        File restored = new File(tasks.get(0).getImageInfo().tmpUploadFilePath);
        assertEquals(new File(ExternalStorage.getBiggestStorageRootPath(), "Photo"), restored.getParentFile().getParentFile());
        assertTrue(restored.getParentFile().getName().startsWith("Camera"));
        assertArrayEquals(photo, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void aPhotoLeftPartlyWrittenByAnInterruptedRestoreIsDownloadedAgain() throws Exception {
        byte[] photo = upload("beach.jpg", "0");
        PhotoTaskInfo task = restoreTasksOfAllChosen().get(0);
        new PhotoRestoreTask(RuntimeEnvironment.getApplication(), task).onTaskExecute();
        Files.write(new File(task.getImageInfo().tmpUploadFilePath).toPath(), Arrays.copyOf(photo, 5));

        new PhotoRestoreTask(RuntimeEnvironment.getApplication(), task).onTaskExecute();
        assertArrayEquals(photo, Files.readAllBytes(new File(task.getImageInfo().tmpUploadFilePath).toPath()));
    }

    private static List<PhotoTaskInfo> restoreTasksOfAllChosen() throws Exception {
        CloudImageChoose all = new CloudImageChoose();
        all.setChooserMode(CloudImageChoose.CHOICE_MODE_ALL);
        all.setAllCount(1);
        return new PhotoRestorePreTask(RuntimeEnvironment.getApplication(), "", null, null, all,
                null, "restore", PhotoRestorePreTask.RESTORE_ALL_PHOTOS_BATCH).getSyncResult();
    }

    @Test
    public void cloudVideoOpensInThePlayerWithItsTitle() throws Exception {
        upload("v.mp4", "1");
        long id = dao.getCloudPhotoPedding("").get(0).getShortImageInfos().get(0).get_id();
        dao.getCloudPhotosV6("", Collections.singletonList(String.valueOf(id)));
        ImageInfo video = PhotoListCacheHelper.getInstance(RuntimeEnvironment.getApplication()).getImageInfo(String.valueOf(id));
        assertTrue(video instanceof VideoImageInfo);
        assertTrue(video.playUrl.contains("/photoapi/v5/file/" + id));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("imageinfo", (java.io.Serializable) video)).setup().get();
        assertTrue(shows(player.getWindow().getDecorView(), "v.mp4"));
    }

    @Test
    public void backLeavesTheRecycleBinAfterALoadFailsInSelectionMode() throws Exception {
        upload("beach.jpg", "0");
        assertTrue(dao.deleteImages(dao.getImageListByAlbumKeySorted(albumId, 0, 10)));
        stubphone.PhoneStandIns.setWifi(true);
        PhotoRecycleActivity bin = Robolectric.buildActivity(PhotoRecycleActivity.class).setup().get();
        View photo = null;
        for (int i = 0; i < 40 && (photo == null || !photo.isShown()); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
            photo = bin.findViewById(R.id.item_image);
        }
        ((View) photo.getParent()).performLongClick();
        bin.onFailed();
        bin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        bin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(bin.isFinishing());
    }

    @Test
    public void longPressedPhotoInTheRecycleBinIsRecoveredByItsButton() throws Exception {
        upload("beach.jpg", "0");
        assertTrue(dao.deleteImages(dao.getImageListByAlbumKeySorted(albumId, 0, 10)));
        stubphone.PhoneStandIns.setWifi(true);
        PhotoRecycleActivity bin = Robolectric.buildActivity(PhotoRecycleActivity.class).setup().get();
        View photo = null;
        for (int i = 0; i < 40 && (photo == null || !photo.isShown()); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
            photo = bin.findViewById(R.id.item_image);
        }
        ((View) photo.getParent()).performLongClick();
        bin.findViewById(R.id.bottom_left_btn_wrap).performClick();
        for (int i = 0; i < 80 && dao.getImageListByAlbumKeySorted(albumId, 0, 10).isEmpty(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, dao.getImageListByAlbumKeySorted(albumId, 0, 10).size());
    }

    @Test
    public void aPageThatFailedToLoadShowsItsPhotosAsFailed() {
        Album album = new Album();
        album.setImagesCount(2);
        for (int i = 0; i < 2; i++) {
            album.imagesList.add(new PendingImageInfo());
            album.pendingCount++;
        }
        PagedPhotoHelper helper = new PagedPhotoHelper(TaskFactory.getCloudMediaQueryTask(RuntimeEnvironment.getApplication()),
                new Handler(Looper.getMainLooper()));

        helper.addFailedImage(album);
        assertTrue(helper.getImage(album, 0) instanceof ErrorImageInfo);
        assertTrue(helper.getImage(album, 1) instanceof ErrorImageInfo);
    }

    @Test
    public void aPageOfAnAlbumWhoseIdPassesTheIntRangeIsDeliveredByEitherQuery() throws Exception {
        final List<Integer> delivered = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                delivered.add(msg.what);
            }
        };
        Album album = new Album();
        album.albumId = "3000000000";
        for (PagedPhotoHelper helper : Arrays.asList(
                new PagedPhotoHelper(TaskFactory.getCloudMediaQueryTask(RuntimeEnvironment.getApplication()), handler),
                new PagedPhotoHelper(TaskFactory.getCloudImageQueryTask(RuntimeEnvironment.getApplication()), handler))) {
            delivered.clear();
            helper.loadImageinfos(album, 0, 1, PagedPhotoHelper.ADD_TYPE_LAST);
            for (int i = 0; i < 40 && delivered.isEmpty(); i++) {
                Thread.sleep(250);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(PagedPhotoHelper.REQUEST_REFRESH), delivered);
        }
    }

    @Test
    public void theLocalPhotoGridLoadsTheThumbnailOfARow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageInfo image = new ImageInfo();
        image._id = 7;
        image.dataPath = "/sdcard/DCIM/Camera/a.jpg";
        Album album = new Album();
        album.albumId = "1";
        album.imagesList.add(image);
        album.setImagesCount(1);
        album.setTotalImageCount(1);
        PhotoGridAdapter adapter = new PhotoGridAdapter(host, TaskFactory.getLocalMediaQueryTask(host),
                LocalMediaManagerImpl.getInstance());
        adapter.setAlbum(album);
        RecyclerView grid = new RecyclerView(host);
        grid.setLayoutManager(new GridLayoutManager(host, 3));
        grid.setAdapter(adapter);
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 900);
        assertEquals(7L, grid.getChildAt(0).findViewById(R.id.item_image).getTag());
    }

    @Test
    public void theLocalPhotoListLoadsTheThumbnailOfARow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageInfo image = new ImageInfo();
        image._id = 7;
        image.dataPath = "/sdcard/DCIM/Camera/a.jpg";
        Album album = new Album();
        album.albumId = "1";
        album.imagesList.add(image);
        album.setImagesCount(1);
        album.setTotalImageCount(1);
        StatablePhotoListAdapterV2 adapter = new StatablePhotoListAdapterV2(host,
                TaskFactory.getLocalMediaQueryTask(host), LocalMediaManagerImpl.getInstance());
        adapter.setAlbum(album);
        View row = adapter.getView(0, null, new FrameLayout(host));
        assertEquals(7L, row.findViewById(R.id.item_image).getTag());
    }

    @Test
    public void anEmptyCloudListGivesTheScrollHandleNoTimeLabel() {
        Context context = RuntimeEnvironment.getApplication();
        CloudPhotoAdapter adapter = new CloudPhotoAdapter(context, TaskFactory.getCloudImageLoadTask(context),
                TaskFactory.getCloudMediaQueryTask(context), albumId);
        adapter.setGroupData(new ArrayList<ImageGroup>());
        assertEquals("", adapter.getGroupTime(0));
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
