/*
 * Serves cloud photos to the view layer, passing album and image-list calls through to a
 * network-backed dao and handling image loading itself. Images are first looked up in
 * ImageCacheProxy under a key from PhotoUtils.getCacheKey; on a miss, getImageFromNetWork fetches
 * the URI with its syncCacheKey part removed, decodes it either as a 144x144 square thumbnail or
 * at full size, and stores the result in the cache. Successful deletes trigger a reload of the
 * cloud photo count in StatisticsInfoDataSource. A single shared instance is built on first
 * request.
 */
package com.lenovo.leos.cloud.sync.photo.manager.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.sync.photo.dao.ImageDao;
import com.lenovo.leos.cloud.sync.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.ImageManager;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * for 视图层展示云端图片使用
 *
 */
public class CloudImageManagerImpl implements ImageManager {

    /**
     * Used for cache access, the network request and the statistics refresh.
     */
    private Context context = null;

    private ImageDao dao = null;

    /**
     * Created on the first getInstance call; the context from that first call is kept, and later
     * callers' contexts are ignored.
     */
    private static CloudImageManagerImpl instance = null;

    private CloudImageManagerImpl(Context context) {
        this.context = context;
        dao = new NetWorkImageDaoImpl(context);
    }

    public static synchronized CloudImageManagerImpl getInstance(Context context) {
        if (instance == null)
            instance = new CloudImageManagerImpl(context);
        return instance;
    }

    /**
     * A fetched thumbnail is stored in the cache, not returned, so a miss returns null and a later
     * call for the same uri finds the bitmap in the cache. An empty cache key skips both cache and
     * network.
     */
    @Override
    public Bitmap getSquareScaledImage(String uri) {
        Bitmap thumbnail = null;
        String key = PhotoUtils.getCacheKey(context, uri);
        if (!TextUtils.isEmpty(key)) {
            thumbnail = ImageCacheProxy.getBitmap(context, key);
            if (thumbnail == null) {
                this.getImageFromNetWork(uri, key, true);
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
    public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset, int limit) throws Exception {
        return this.dao.getImageListByAlbumKey(albumKey, offset, limit);
    }

    @Override
    public int[] getAlbumStatistics() throws Exception {
        // Without a token from the account service, statistics are not requested and the caller
        // gets null instead of an array.
        String lpsust = PsAuthenServiceL.getStData(context, "contact.cloud.lps.lenovo.com");
        if (TextUtils.isEmpty(lpsust)) {
            return null;
        } else {
            return this.dao.getAlbumStatistics();
        }
    }
    
    @Override
    public List<ImageInfo> getImageListByIds(String ids) throws Exception {
        return this.dao.getImageListByIds(ids);
    }

    /**
     * Unlike getSquareScaledImage, a miss here returns the bitmap fetched from the network. A
     * format parameter of "original", in any case, decodes at full size; any other or absent
     * format yields a 144x144 square thumbnail.
     */
    @Override
    public Bitmap getImage(String uri) {
        Bitmap thumbnail = null;
        String key = PhotoUtils.getCacheKey(context, uri);
        if (!TextUtils.isEmpty(key)) {
            thumbnail = ImageCacheProxy.getBitmap(context, key);
            if (thumbnail == null) {
                String format = PhotoUtils.getRequestParameter(uri, "format=");
                boolean size = false;
                // 图片原始大小
                if ("original".equalsIgnoreCase(format)) {
                    size = false;
                } else {
                    size = true;
                }
                thumbnail = getImageFromNetWork(uri, key, size);
            }
        }
        return thumbnail;
    }

    /**
     * Returns null on a null response, a non-200 status, a failed decode or any exception. The
     * format recorded with the cached bitmap is parsed from the downloaded bytes, not from the
     * uri.
     */
    private Bitmap getImageFromNetWork(String uri, String key, boolean size) {
        try {
            Log.d(TAG, "prepare getImageFromNetWork...");
            // 去掉本地缓存用的 syncCacheKey 参数后再请求
            String oriUri = decodeOriginalURI(uri);
            HttpResponse response = BaseNetWorker.doGetResponse(context, oriUri);
            if (response == null) {
                return null;
            }
            StatusLine statusLine = response.getStatusLine();
            Log.d(TAG, "getImageFromNetWork..." + statusLine.getStatusCode());
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // The entity may be gzip-encoded, so it is unwrapped before the bytes are read.
                byte[] imageBytes = StreamUtil.readBytes(AndroidHttpClient.getUngzippedContent(response.getEntity()));
                Bitmap bitmap = null;
                if (size) {
                     // When size is true the image becomes a square thumbnail fitted to 144x144;
                     // otherwise it is decoded at full size.
                     bitmap = ScalingUtilities.createSquareScaledThumbnail(imageBytes,
                             ScalingUtilities.ScalingLogic.FIT, 144, 144);
                } else {
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
                String format = PhotoUtils.parseImageFormat(imageBytes);
                if (bitmap != null) {
                    ImageCacheProxy.putBitmap(context, key, bitmap, format);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "create thumbnail error");
        }
        Log.d(TAG, "create thumbnail error ,return");
        return null;
    }

    /**
     * Cuts the uri just before the character that precedes "syncCacheKey=", dropping that
     * parameter and everything after it. For example, "h/p?a=1&syncCacheKey=x" becomes "h/p?a=1".
     */
    private String decodeOriginalURI(String uri) {
        int j = uri.indexOf("syncCacheKey=");
        int k = 0; 
        // A marker at index 0, or no marker at all, leaves the uri unchanged.
        if (j > 0) {
            k = j -1;
            return uri.substring(0, k);
        }
        return uri;
    }

    /**
     * 删除相册，成功后刷新云端图片统计信息
     * @param albumKey
     * @return
     */
    @Override
    public boolean deleteAlbum(String albumKey) throws Exception {
        boolean isSuccess = this.dao.deleteAlbum(albumKey);
        if (isSuccess) {
            StatisticsInfoDataSource.getInstance(context).loadCloudPhotoNumber();
        }
        return isSuccess;
    }

    @Override
    public boolean deleteImage(Long id) throws Exception {
        // The cloud photo count is reloaded only when the dao reports success.
        boolean isuccess = this.dao.deleteImage(id);
        if (isuccess) {
            StatisticsInfoDataSource.getInstance(context).loadCloudPhotoNumber();
        }
        return isuccess;
    }

    @Override
    public List<ImageInfo> getAllImageList() throws Exception {
        return null;
    }

    @Override
    public List<ImageInfo> getAllImageList(int offset, int limit) throws Exception {
        return null;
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
        // The count is reloaded when at least one image was deleted, so a partial batch still
        // refreshes it.
        int successNumber = dao.batchDeleteImage(chooser);
        if (successNumber > 0) {
            StatisticsInfoDataSource.getInstance(context).loadCloudPhotoNumber();
        }
        return successNumber;
    }
    

}
