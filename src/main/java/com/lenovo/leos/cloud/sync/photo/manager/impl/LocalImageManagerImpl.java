/*
 * Serves photos stored on the device to the view layer, passing album and image-list calls to a
 * database-backed dao and producing bitmaps itself. getImage checks ImageCacheProxy first; on a
 * miss it builds either an image of at most 640x640 or a 200x200 thumbnail made square, rotates it
 * to match the file at the path, and caches it. The thumbnail path prefers the media store's
 * thumbnail file, asks the system to make one when none is recorded, and falls back to the photo
 * file itself. A single shared instance is built on first request, and a successful single-image
 * delete reloads the local photo count.
 */
package com.lenovo.leos.cloud.sync.photo.manager.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.sync.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.sync.photo.dao.ImageDao;
import com.lenovo.leos.cloud.sync.photo.dao.impl.DBImageDaoImpl;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.ImageManager;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;

import java.util.List;

/**
 * for 视图层展示本地图片使用
 *
 */
public class LocalImageManagerImpl implements ImageManager {

    private Context context = null;
    private ImageDao dao = null;

    /**
     * Created on the first getInstance call; the context from that first call is kept for all
     * later use.
     */
    private static LocalImageManagerImpl instance = null;
    private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

    static {
        sBitmapOptions.inPurgeable = true;
    }

    private LocalImageManagerImpl(Context context) {
        this.context = context;
        dao = new DBImageDaoImpl(context);
    }

    public static synchronized LocalImageManagerImpl getInstance(Context context) {
        if (instance == null)
            instance = new LocalImageManagerImpl(context);
        return instance;
    }

    @Override
    public Bitmap getSquareScaledImage(String uri) {
        // The raw uri serves both as the cache key and as the source given to ScalingUtilities,
        // unlike getImage, which derives its key through PhotoUtils.getCacheKey.
        Bitmap thumbnail = ImageCacheProxy.getBitmap(context, uri);
        if (thumbnail == null) {
            try {
                // Failures are logged and leave thumbnail null, and nothing is cached in that
                // case.
                thumbnail = ScalingUtilities.createSquareScaledThumbnail(uri, ScalingUtilities.ScalingLogic.FIT,
                        144, 144);
                if (thumbnail != null) {
                    ImageCacheProxy.putBitmap(context, uri, thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "create thumbnail error");
            }
        }
        return thumbnail;
    }

    @Override
    public List<Album> getAlbumList() throws Exception {
        return this.dao.getAlbumList();
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumKey) throws Exception {
        return this.dao.getImageListByAlbumKey(albumKey);
    }

    @Override
    public int[] getAlbumStatistics() throws Exception {
        return this.dao.getAlbumStatistics();
    }
    
    @Override
    public List<ImageInfo> getImageListByIds(String ids) throws Exception {
        return this.dao.getImageListByIds(ids);
    }

    /**
     * The uri carries the file path, a format parameter and a photoId parameter. Any exception,
     * including a failed cache lookup, ends in a null result.
     */
    @Override
    public Bitmap getImage(String uri) {
        Bitmap thumbnail = null;
        try {
            String key = PhotoUtils.getCacheKey(context, uri);
            thumbnail = ImageCacheProxy.getBitmap(context, key);
            if (thumbnail == null) {
                String format = PhotoUtils.getRequestParameter(uri, "format=");
                String path = PhotoUtils.getRequestPath(uri);
                // 图片原始大小
                if ("original".equalsIgnoreCase(format)) {
                    thumbnail = getImageOriginalBitmap(path, key);
                } else {
                    // A missing or non-numeric photoId makes Long.valueOf throw, which the catch
                    // below turns into a null result.
                    long uid = Long.valueOf(PhotoUtils.getRequestParameter(uri, "photoId="));
                    thumbnail = getImageThumbnailBitmap(path, key, uid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Tries three sources in order: the recorded thumbnail file, a thumbnail the system is asked
     * to generate, then the photo file itself, each scaled to fit 200x200.
     */
    private Bitmap getImageThumbnailBitmap(String path, String key, long uid) {
        try {
            String thumbPath = dao.getImageThumbnailPath(uid);
            if (thumbPath == null) {
                // 图片无缩略图
                decodeFromSystemThumbnail(uid);
                thumbPath = dao.getImageThumbnailPath(uid);
            }
            Bitmap thumbnail;
            if (thumbPath == null) {
                thumbnail = ScalingUtilities.createThumbnailScaledBitmap(path, ScalingUtilities.ScalingLogic.FIT, 200,
                        200);
            } else {
                thumbnail = ScalingUtilities.createThumbnailScaledBitmap(thumbPath, ScalingUtilities.ScalingLogic.FIT,
                        200, 200);
                // A recorded thumbnail path can still fail to decode, so the original file is
                // tried as well.
                if (thumbnail == null) {
                    thumbnail = ScalingUtilities.createThumbnailScaledBitmap(path, ScalingUtilities.ScalingLogic.FIT,
                            200, 200);
                }
            }
            if (thumbnail != null) {
                Bitmap bitmap = ScalingUtilities.createSquareBitmap(thumbnail);
                // createSquareBitmap may return its input unchanged; the source is recycled only
                // when a new bitmap was made, so the returned one is never recycled.
                if (bitmap != thumbnail) {
                    thumbnail.recycle();
                }
                // Orientation is read from the original path, since the thumbnail file may be the
                // one that was decoded.
                bitmap = PhotoUtils.checkAndRotateImage(path, bitmap);
                ImageCacheProxy.putBitmap(context, key, bitmap);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "create thumbnail error");
        }
        return null;
    }

    private Bitmap decodeFromSystemThumbnail(long uid) {
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), uid,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        return bitmap;
    }

    private Bitmap getImageOriginalBitmap(String path, String key) {
        try {
            // Even for the original format the bitmap is scaled down to fit 640x640 before
            // rotation and caching.
            Bitmap thumbnail = ScalingUtilities.createThumbnailScaledBitmap(path, ScalingUtilities.ScalingLogic.FIT,
                    640, 640);
            if (thumbnail != null) {
                Bitmap bitmap = PhotoUtils.checkAndRotateImage(path, thumbnail);
                ImageCacheProxy.putBitmap(context, key, bitmap);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "create thumbnail error");
        }
        return null;
    }

    @Override
    public boolean deleteAlbum(String albumKey) throws Exception {
        return dao.deleteAlbum(albumKey);
    }

    @Override
    public boolean deleteImage(Long id) throws Exception {
        // The local photo count is reloaded only after a successful delete.
        boolean isuccess = this.dao.deleteImage(id);
        if(isuccess){
            StatisticsInfoDataSource.getInstance(context).loadLocalPhotoNumber();
        }
        return isuccess;
    }

    @Override
    public List<ImageInfo> getAllImageList() throws Exception {
        return this.dao.getAllImageList();
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset, int limit) throws Exception {
        return this.dao.getImageListByAlbumKey(albumKey, offset, limit);
    }

    @Override
    public List<ImageInfo> getAllImageList(int offset, int limit) throws Exception {
        return this.dao.getAllImageList(offset, limit);
    }

    @Override
    public boolean updateAlbum(Album album) throws Exception {
        return this.dao.updateAlbum(album);
    }

    @Override
    public String createAlbum(Album album) throws Exception {
        return this.dao.createAlbum(album);
    }

    @Override
    public int deleteImage(List<PhotoChooser> chooser) throws Exception {
        return -1;
    }
}
