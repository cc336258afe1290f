package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A queued photo task is stored as JSON and rebuilt when the queue resumes; the photo's metadata
 * must come back unchanged, and a video stays a video.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTaskInfoTest {

    @Test
    public void queuedTaskKeepsPhotoMetadata() {
        ImageInfo photo = new ImageInfo();
        photo._id = 17;
        photo.title = "IMG_0001.jpg";
        photo.downUrl = "https://photo.example/p/17";
        photo.size = 2048;
        photo.originalAdlerKey = "123_456";
        photo.orderTime = 1700000000000L;
        photo.bucketId = "camera";
        photo.tmpUploadFilePath = "/sdcard/DCIM/IMG_0001.jpg";
        PhotoTaskInfo task = new PhotoTaskInfo();
        task.setImageInfo(photo);
        task.setOperateType(PhotoTaskInfo.BACKUP_OPERATE_UPLOAD);
        task.setTargetAlbumId("album-9");
        task.setAlbumName("Camera");
        task.setAuto(true);
        task.setCloudId(77);

        PhotoTaskInfo back = PhotoTaskInfo.getPhotoTaskInfo(task.getJsonInfo());

        assertEquals(PhotoTaskInfo.BACKUP_OPERATE_UPLOAD, back.getOperateType());
        assertEquals("album-9", back.getTargetAlbumId());
        assertEquals("Camera", back.getAlbumName());
        assertTrue(back.isAuto());
        assertEquals(77, back.getCloudId());
        ImageInfo info = back.getImageInfo();
        assertEquals(17, info._id);
        assertEquals("IMG_0001.jpg", info.title);
        assertEquals("https://photo.example/p/17", info.downUrl);
        assertEquals(2048, info.size);
        assertEquals("123_456", info.originalAdlerKey);
        assertEquals(1700000000000L, info.orderTime);
        assertEquals(1700000000000L, info.originalTime);
        assertEquals("camera", info.bucketId);
        assertEquals("/sdcard/DCIM/IMG_0001.jpg", info.tmpUploadFilePath);
    }

    @Test
    public void queuedTaskKeepsALongIdAndALargeSize() {
        ImageInfo video = new VideoImageInfo();
        video._id = 5000000001L;
        video.title = "trip.mp4";
        video.size = 3000000000L;
        PhotoTaskInfo task = new PhotoTaskInfo();
        task.setImageInfo(video);

        ImageInfo info = PhotoTaskInfo.getPhotoTaskInfo(task.getJsonInfo()).getImageInfo();
        assertEquals(5000000001L, info._id);
        assertEquals(3000000000L, info.size);
    }

    @Test
    public void videoStaysVideoAndBrokenRecordIsDropped() throws Exception {
        ImageInfo video = ImageInfo.fromJson("{\"id\":3,\"name\":\"clip.mp4\",\"size\":9,\"mediaType\":"
                + new VideoImageInfo().getMediaType() + "}");
        PhotoTaskInfo task = new PhotoTaskInfo();
        task.setImageInfo(video);

        assertTrue(PhotoTaskInfo.getPhotoTaskInfo(task.getJsonInfo()).getImageInfo() instanceof VideoImageInfo);
        assertNull(PhotoTaskInfo.getPhotoTaskInfo("{\"operateType\":3}"));
    }
}
