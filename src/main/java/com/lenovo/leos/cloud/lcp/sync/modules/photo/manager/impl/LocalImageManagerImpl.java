/*
 * Local-device implementation of ImageManager that reads albums and images from the device media
 * store through an image DAO and a video DAO, merging their album lists into one. It also turns
 * image files into display bitmaps of fixed maximum sizes, caching each result. A single instance
 * is created lazily by getInstance and holds the DAOs and an application context. getImage
 * resolves a cache key, checks the file cache, then builds either an original-size bitmap (up to
 * 1024 pixels) or a 200x200 thumbnail, rotating and caching it. Many interface methods, including
 * the cloud ones, return fixed values (null, 0 or -1) without any lookup.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageFileSystemCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBVideoDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.ImageManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ImageThumbnailUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public final class LocalImageManagerImpl implements ImageManager {
    /**
     * The shared instance, assigned once inside the synchronized getInstance and never replaced
     * afterwards.
     */
    private static LocalImageManagerImpl instance;
    
    /**
     * Queries image records; videoDao below answers the same album queries for videos so the two
     * result sets can be merged.
     */
    private ImageDao dao = null;
    private ImageDao videoDao = null;
    /**
     * Keyed by the value PhotoUtils.getPhotoLocalUID derives from an image; deleteImage removes
     * the matching row before deleting the image itself.
     */
    private ImagePrivateDBDao privateDBDao = null;
    private Context context = null;
    
    private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
    static {
        sBitmapOptions.inPurgeable = true;
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private LocalImageManagerImpl(Context context) {
        this.context = context;
        dao = new DBImageDaoImpl();
        videoDao = new DBVideoDaoImpl();
        privateDBDao = new ImagePrivateDBDao();
    }

    /**
     * The caller's context is discarded and replaced by ContextUtil.getContext(), and later calls
     * return the first instance whatever context they pass. Synchronization stops two threads from
     * both seeing null and building separate instances.
     */
    public static synchronized LocalImageManagerImpl getInstance(Context context) {
        if (instance == null) {
            context = ContextUtil.getContext();
            instance = new LocalImageManagerImpl(context);
        }
        
        return instance;
    }
    
    /**
     * Looks up and stores the bitmap under imagePath, not cacheKey. A cache miss decodes a 200x200
     * square with FIT scaling. A null decode or any exception returns null and leaves nothing in
     * the cache, so a later call tries the decode again.
     */
    @Override
    public Bitmap getSquareScaledImage(String imagePath, String cacheKey) {
        
        Bitmap cachedBitmap = ImageCacheProxy.getBitmap(imagePath);
        
        if (cachedBitmap != null) {
            return cachedBitmap;
        } else {
            
            Bitmap bitmap = null;
            
            try {
                bitmap = ScalingUtilities.createSquareScaledThumbnail(imagePath, 
                        ScalingUtilities.ScalingLogic.FIT, 200, 200);
            
                if (bitmap != null) {
                    ImageCacheProxy.putBitmap(imagePath, bitmap);
                    
                    return bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d("ImageManager", "create thumbnail error");
            }
            
            return null;
        }
    }

    /**
     * Each DAO returns a list of album groups. Group 0 of the images is merged with group 0 of the
     * videos, and group 1 with group 1. Both DAOs must return at least two groups, or get throws
     * IndexOutOfBoundsException.
     */
    @Override
    public List<Album> getAlbumList() throws UserCancelException, IOException {
        List<List<Album>> picList = dao.getAlbumList();
        List<List<Album>> videoList = videoDao.getAlbumList();
        List<Album> systemList = LocalMediaManagerImpl.mergeAlbumList(picList.get(0), videoList.get(0));
        List<Album> customList = LocalMediaManagerImpl.mergeAlbumList(picList.get(1), videoList.get(1));
        // The custom albums are appended to the list returned by the first merge, so that list is
        // both modified and returned.
        systemList.addAll(customList);
        return systemList;
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumKey) throws JSONException, IOException, BusinessException {
        return dao.getImageListByAlbumKey(albumKey);
    }

    @Override
    public int[] getAlbumStatistics() throws UserCancelException, IOException, JSONException {
        return dao.getAlbumStatistics();
    }

    @Override
    public List<ImageInfo> getImageListByIds(String imageIDs) {
        return dao.getImageListByIds(imageIDs);
    }
    
    /**
     * imageKey is parsed as a request string. Its "format=" parameter picks the decode path and
     * its "photoId=" parameter names the media row. An empty cache key returns null at once. Every
     * exception is caught and turns into a null result.
     */
    @Override
    public Bitmap getImage(String imageKey, String account) {
        
        try {
            String picHashKey = PhotoUtils.getCacheKey(context, imageKey, account);
            
            if (TextUtils.isEmpty(picHashKey)) {
                return null;
            }
            
            // Reads only the file-system cache, which is where the thumbnail path stores its
            // results.
            Bitmap cachedBitmap = ImageCacheProxy.getFileCachedBitmap(picHashKey);
            
            if (cachedBitmap != null) {
                return cachedBitmap;
            } else {
                String format = PhotoUtils.getRequestParameter(imageKey, "format=");
                
                String imagePath = PhotoUtils.getRequestPath(imageKey);
                
                // Only "original", in any letter case, takes the large-bitmap path. Any other
                // value, or none at all, takes the thumbnail path.
                if ("original".equalsIgnoreCase(format)) {
                    return getImageOriginalBitmap(imagePath, picHashKey);
                } else {
                    // Long.valueOf throws NumberFormatException when photoId is absent or not
                    // numeric. The catch below turns that into null.
                    long photoId = Long.valueOf(PhotoUtils.getRequestParameter(imageKey, "photoId="));
                    return getImageThumbnailBitmap(imagePath, picHashKey, photoId);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Builds a thumbnail of at most 200x200. It uses the thumbnail file the DAO records for
     * photoId and falls back to decoding the full image at imagePath. Whichever file is decoded,
     * the result is rotated by checkAndRotateImage using imagePath and then stored in the
     * file-system cache. The next getImage call with the same key is then served without decoding.
     */
    private Bitmap getImageThumbnailBitmap(String imagePath, String picHashKey, long photoId) {
        try {
            long start = System.currentTimeMillis();
            String thumbnailPath = dao.getImageThumbnailPath(photoId);
            // Repeats the same query once when the first one finds no thumbnail path. Only if both
            // return null is the full image decoded.
            if(thumbnailPath == null)
            	thumbnailPath = dao.getImageThumbnailPath(photoId);
            LogUtil.d("ImageLoadTask", thumbnailPath + ", queryThumbnailPath:" + (System.currentTimeMillis() - start));
            Bitmap bitmap = null;
            if (thumbnailPath == null) {
                bitmap = ImageThumbnailUtils.createThumbnailScaledBitmapWithSpecialSize(imagePath, 
                        ScalingUtilities.ScalingLogic.FIT, 200, 200);
            } else {
                bitmap = ImageThumbnailUtils.createThumbnailScaledBitmapWithSpecialSize(thumbnailPath, 
                        ScalingUtilities.ScalingLogic.FIT, 200, 200);
                // A recorded thumbnail path whose file decodes to null also falls back to the full
                // image, so a stale thumbnail entry does not end in a null result.
                if(bitmap == null)
                    bitmap = ImageThumbnailUtils.createThumbnailScaledBitmapWithSpecialSize(imagePath, 
                        ScalingUtilities.ScalingLogic.FIT, 200, 200);
            }
			
            if (bitmap != null) {
                // Rotation is always checked against the original image path, even when the pixels
                // came from the thumbnail file.
                Bitmap matrixBitmap = PhotoUtils.checkAndRotateImage(imagePath, bitmap);
                
                // Written straight to ImageFileSystemCache, the same store that
                // getFileCachedBitmap reads in getImage.
                ImageFileSystemCache.getInstance().putBitmap(picHashKey, matrixBitmap);
                LogUtil.d("ImageLoadTask", "createSquareBitmap:" + (System.currentTimeMillis() - start));
                return matrixBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("ImageManager", "create thumbnail error");
        }
        
        return null;
    }

    /**
     * Scales the full image to fit within 1024x1024 and rotates it. Unlike the thumbnail path, it
     * stores the result through ImageCacheProxy.putBitmap under picHashKey. Returns null on a
     * failed decode or any exception.
     */
    private Bitmap getImageOriginalBitmap(String imagePath, String picHashKey) {
        try {
            Bitmap bitmap = ScalingUtilities.createThumbnailScaledBitmap(imagePath, ScalingUtilities.ScalingLogic.FIT, 1024, 1024);
            if (bitmap != null) {
                Bitmap matrixBitmap = PhotoUtils.checkAndRotateImage(imagePath, bitmap);
                ImageCacheProxy.putBitmap(picHashKey, matrixBitmap);
                return matrixBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("ImageManager", "create thumbnail error");
        }
        
        return null;
    }

    @Override
    public boolean deleteAlbum(String albumKey) throws UserCancelException, IOException, JSONException {
        return dao.deleteAlbum(albumKey);
    }
    
    @Override
    public boolean deleteAlbum(List<Album> albums) throws UserCancelException, IOException, JSONException {
        return dao.deleteAlbum(albums);
    }

    @Override
    public boolean deleteImage(ImageInfo img) throws UserCancelException, IOException, JSONException {
        
        // The private entry is removed before the DAO delete runs. It is gone even when
        // dao.deleteImage then returns false or throws.
        delBackupedImageCache(img);
        
        return dao.deleteImage(img);
    }

    private void delBackupedImageCache(ImageInfo img) {
        privateDBDao.delete(PhotoUtils.getPhotoLocalUID(img));
    }

    @Override
    public List<ImageInfo> getAllImageList() {
        return dao.getAllImageList();
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumKey, int start, int maxPage) throws JSONException, IOException, BusinessException {
        return dao.getImageListByAlbumKey(albumKey, start, maxPage);
    }
    
    @Override
    public List<ImageInfo> getImageListByAlbumKeySorted(String albumKey, int start, int maxPage) throws JSONException, IOException, BusinessException {
        return dao.getImageListByAlbumKeySorted(albumKey, start, maxPage); 
    }
    
    @Override
    public List<ImageInfo> getAllImageList(int start, int maxPage) {
        return dao.getAllImageList(start, maxPage);
    }

    @Override
    public boolean updateAlbum(Album album) throws IOException, JSONException, UserCancelException {
        return dao.updateAlbum(album);
    }

    @Override
    public String createAlbum(Album album) throws IOException, JSONException, UserCancelException {
        return dao.createAlbum(album);
    }

    @Override
    public List<Album> getFailedAlbumList() {
        return dao.getFailedAlbumList();
    }

    @Override
    public List<ImageInfo> getFailedImageListByAlbumKey(String albumKey, boolean failed, int start, int maxPage) throws JSONException, IOException, BusinessException {
        return dao.getFailedImageListByAlbumKey(albumKey, failed, start, maxPage);
    }
    
    /**
     * The DAOs return flat lists here, so one merge of images with videos gives the result.
     */
    @Override
    public List<Album> getBaseAlbumList() {
        List<Album> picList = dao.getBaseAlbumList();
        List<Album> videoList = videoDao.getBaseAlbumList();
        return LocalMediaManagerImpl.mergeAlbumList(picList, videoList);
    }

    @Override
    public List<Album> getTimelineAlbumList() {
        return dao.getTimelineAlbumList();
    }

    @Override
    public List<ImageInfo> getImageListByTimeline(String timelineKey, int start, int page) {
        return dao.getImageListByTimeline(timelineKey, start, page);
    }
    
    @Override
    public List<ImageInfo> getImageListByTimelineSorted(String timelineKey, int start, int page) {
        return dao.getImageListByTimelineSorted(timelineKey, start, page);
    }

    /**
     * Like getAlbumList, but with a third group (index 2) merged and appended last. The order is
     * system, then custom, then internal custom. Each DAO must return at least three groups.
     */
    @Override
    public List<Album> getSimpleAlbumList() {
        List<List<Album>> picList = dao.getSimpleAlbumList();
        List<List<Album>> videoList = videoDao.getSimpleAlbumList();
        List<Album> systemList = LocalMediaManagerImpl.mergeAlbumList(picList.get(0), videoList.get(0));
        List<Album> customList = LocalMediaManagerImpl.mergeAlbumList(picList.get(1), videoList.get(1));
        List<Album> internalCustomAlbum = LocalMediaManagerImpl.mergeAlbumList(picList.get(2), videoList.get(2));
        systemList.addAll(customList);
        systemList.addAll(internalCustomAlbum);
        return systemList;
    }

    /**
     * Returns null without querying.
     */
    @Override
    public TimePhotoInfo getTimeImageList() {
        return null;
    }

    /**
     * Always reports zero cloud photos.
     */
    @Override
    public int getCloudPhotoCount() throws IOException, JSONException {
        return 0;
    }

    @Override
    public HashMap<String, Object> getCloudPhotosAlbum(boolean isRefresh) {
        return null;
    }

    @Override
    public HashMap<String, Object> getCloudPhotoCover() throws IOException, JSONException {
        return null;
    }

    @Override
    public List<Album> getCloudPhotoInfos(long startDate, long endDate) throws IOException, JSONException, BusinessException {
        return null;
    }

    @Override
    public List<Album> getAlbumVideo() throws UserCancelException, IOException, JSONException {
        return null;
    }

    @Override
    public List<ImageGroup> getCloudPhotoPedding(String versionNo) throws JSONException, IOException, BusinessException {
        return null;
    }

    @Override
    public List<ShortImageInfo> getCloudPhotosV6(String cloudVersionNo, int start, int maxPage) throws JSONException, IOException, BusinessException {
        return null;
    }

    @Override
    public List<Album> getAlbumListV5() {
        return null;
    }

    /**
     * Returns -1 without deleting anything. deleteImages and deleteImagesV6 below return 0
     * instead.
     */
    @Override
    public int deleteImage(List<ImageChooser> images) {
        return -1;
    }

    @Override
    public int deleteImages(CloudImageChoose cloudImageChoose) throws JSONException, IOException, BusinessException {
        return 0;
    }

    @Override
    public int deleteImagesV6(String cloudVersionNo, CloudImageChoose cloudImageChoose) throws JSONException, IOException,
            BusinessException {
        return 0;
    }
    
    /**
     * Returns null without building any albums.
     */
    @Override
    public IntelligentAlbums getIntelligentAlbums() {
        return null;
    }

    /**
     * Returns null whatever the arguments.
     */
    @Override
    public List<Album> getAlbumListByPaged(String human, int start, int maxPage) throws JSONException, IOException, BusinessException {
        return null;
    }

}
