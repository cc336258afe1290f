/*
 * Answers photo queries against the cloud service and loads single images from it, using one
 * shared instance. Album, timeline and image-list calls go straight to a network image DAO created
 * once in the private constructor. getImage first checks the file cache by a derived key. On a
 * miss it downloads the image through the shared HttpRequestMachine and decodes it either full
 * size or as a 200x200 thumbnail. It stores the bitmap in the file-system cache and returns it in
 * a map under the key "bitmap".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageFileSystemCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;

public class CloudMediaManagerImpl implements MediaManager {

    /**
     * Created lazily by getInstance; every caller shares its DAO and HTTP machine.
     */
    private static CloudMediaManagerImpl instance;
    private ImageDao imageDao = null;
    private HttpRequestMachine httpMachine;

    private CloudMediaManagerImpl() {
        imageDao = new NetWorkImageDaoImpl();
        httpMachine = new HttpRequestMachine();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance with
     * its own DAO and HTTP machine.
     */
    public synchronized static CloudMediaManagerImpl getInstance() {
        if (instance == null) {
            instance = new CloudMediaManagerImpl();
        }
        return instance;
    }

    @Override
    public List<ImageInfo> getAllMediaList() {
        return imageDao.getAllImageList();
    }

    @Override
    public int[] getMediaCount() throws UserCancelException, IOException,
            JSONException {
        return imageDao.getAlbumStatistics();
    }

    @Override
    public List<Album> getAllAlbumList() throws UserCancelException,
            IOException {
        return null;
    }

    @Override
    public List<Album> getTimelineAlbumList() {
        return imageDao.getTimelineAlbumList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Album> getAlbumList() throws UserCancelException, IOException {
        // The DAO returns a mixed list whose first element holds the albums; an empty list would
        // make get(0) throw IndexOutOfBoundsException.
        List<?> results = imageDao.getAlbumList();
        List<Album> albums = (List<Album>) results.get(0);
        return albums;
    }
    
    @Override
    public List<Album> getHotAlbumList() throws UserCancelException,
	    IOException {
	return imageDao.getHotAlbumList();
    }
    
    

    @Override
    public ImageDetail getImageDetail(String photoId)
            throws UserCancelException, IOException {
        return imageDao.getPhotoDetail(photoId);
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumId, int pageSize,
                                                  int pageNo, boolean descendingOrder, boolean sort) {
        return null;
    }

    @Override
    public List<ImageInfo> getMediaListByTimeline(String timeline,
                                                  int pageSize, int pageNo, boolean sorted) {
        // The flag only picks which DAO query runs; paging arguments pass through unchanged.
        if (sorted) {
            return this.imageDao.getImageListByTimelineSorted(timeline,
                    pageSize, pageNo);
        }
        return this.imageDao.getImageListByTimeline(timeline, pageSize, pageNo);
    }

    @Override
    public int getMediaCountByAlbum() {
        return 0;
    }

    @Override
    public List<ImageInfo> getMediaListByAlbum(Album album, int pageSize,
                                               int pageNo) throws JSONException, IOException, BusinessException {
        // Pages by the album's albumId with the unsorted DAO query, so a null album throws
        // NullPointerException here.
        return getMediaListByAlbumKey(album.albumId, pageSize, pageNo, false);
    }

    @Override
    public List<ImageInfo> getMediaListByAlbum(Album album, int pageSize,
                                               int pageNo, String sort, Map<String, PrivateDBImageVO> privateDbMap) {
        return null;
    }

    @Override
    public List<ImageInfo> getMediaListByAlbumKey(String albumId, int pageSize,
                                                  int pageNo, boolean sort) throws JSONException, IOException, BusinessException {
        if (sort) {
            return imageDao.getImageListByAlbumKeySorted(albumId, pageSize,
                    pageNo);
        }

        return imageDao.getImageListByAlbumKey(albumId, pageSize, pageNo);
    }

    @Override
    public List<ImageInfo> getMediaListByAlbumKey(String albumId, int pageSize,
                                                  int pageNo, boolean descendingOrder,
                                                  Map<String, PrivateDBImageVO> privateDbMap) {
        return null;
    }

    @Override
    public List<ImageInfo> getImageListByAlbumAndTimeline(String albumId,
                                                          String timeline, int pageSize, int pageNo,
                                                          boolean descendingOrder, boolean sort) {
        // Forwards to the eight-argument overload with null for the extra sort string and the
        // private-DB map.
        return this.getImageListByAlbumAndTimeline(albumId, timeline,
                pageSize, pageNo, descendingOrder, sort, null, null);
    }

    @Override
    public List<ImageInfo> getImageListByAlbumAndTimeline(String albumId,
                                                          String timeline, int pageSize, int pageNo,
                                                          boolean descendingOrder, boolean sort, String sort2,
                                                          Map<String, PrivateDBImageVO> privateDbMap) {
        return null;
    }

    @Override
    public List<ImageInfo> getMediaListByModifiedDate(int modifiedDate) {
        return null;
    }

    @Override
    public List<ImageInfo> getNewMediaByTimeLine(String timeline, int pageSize,
                                                 int pageNo) {
        return null;
    }

    @Override
    public List<Album> getNewTimelineAlbumList() {
        return null;
    }

    
    @Override
    public List<Album> getFailedAlbumList() {
	return this.imageDao.getFailedAlbumList();
    }

    @Override
    public List<ImageInfo> getFailedMediaListByAlbumKey(String albumKey,
		    boolean sort, int pageSize, int pageNo) throws JSONException, IOException, BusinessException {
		// The argument order (key, sort, pageSize, pageNo) differs from the other album-key
		// queries and is passed through as is.
		return this.imageDao.getFailedImageListByAlbumKey(albumKey, sort,
                pageSize, pageNo);
    }
    
    @Override
    public Map<String, Object> getImage(String url, final String syncCacheKey,
                                        ImageInfo info) {
        Map<String, Object> result = new HashMap<String, Object>();
        Bitmap bitmap = null;
        // The key combines the URL with syncCacheKey; an empty key returns null rather than a map,
        // so callers must handle both a null result and a map.
        final String cacheKey = PhotoUtils.getCacheKey(ContextUtil.getContext(), url,
                syncCacheKey);

        if (TextUtils.isEmpty(cacheKey)) {
            return null;
        }

        // A file-cache hit returns at once with no network request.
        bitmap = ImageCacheProxy.getFileCachedBitmap(cacheKey);
        if (bitmap != null) {
            result.put("bitmap", bitmap);
            return result;
        }
        // Only a format value of "original", in any case, loads the full image; any other value,
        // or none, loads a thumbnail.
        final String format = PhotoUtils.getRequestParameter(url, "format=");
        if ("original".equalsIgnoreCase(format)) {
            // 拉取原图
            return getImageFromNetWork(url, cacheKey, false, info);
        } else {
            // 拉取缩略图
            return getImageFromNetWork(url, cacheKey, true, info);
        }
    }

    /**
     * 从网络取图片
     */
    private Map<String, Object> getImageFromNetWork(String url,
                                                    final String cacheKey, boolean thumber, ImageInfo imageInfo) {
        // Strips the syncCacheKey suffix so that the local cache parameter is not sent to the
        // server.
        url = decodeOriginalURI(url);
        Map<String, Object> result = new HashMap<String, Object>();
        Bitmap bitmap = null;
        long start = System.currentTimeMillis();
        // Load timing is traced only for full-size images with known info; thumbnails are not
        // traced.
        if (imageInfo != null && !thumber) V5TraceEx.INSTANCE.photoLoadStart("Start_sireq", imageInfo._id, imageInfo.size);
        
        boolean failed = false;

        try {

            // The roller wraps the single URL, and the HTTP machine issues the GET through it.
            URIRoller.DefaultURIRoller roller = new URIRoller.DefaultURIRoller(url);
            HttpResponse httpResponse = httpMachine.get(roller);
            StatusLine statusCode = httpResponse.getStatusLine();

            long mid = System.currentTimeMillis();
            LogUtil.d("MediaManager", "getImageFromNetWork response time :"
                    + (mid - start) + ", url:" + url);
            // Only status 200 counts as success; any other code, redirects included, takes the
            // failure branch.
            if (statusCode.getStatusCode() == HttpStatus.SC_OK) {
                InputStream imageIs = null;
                // Unwraps a gzip-encoded body if present, so the decoders below always see raw
                // image bytes.
                imageIs = AndroidHttpClient.getUngzippedContent(httpResponse
                        .getEntity());

                byte[] data = IOUtil.readBytes(imageIs);
                LogUtil.d("MediaManager", "getImageFromNetWork read time :"
                        + (System.currentTimeMillis() - mid));

                // FIT scaling keeps the aspect ratio within a 200x200 square.
                if (thumber) {
                    bitmap = ScalingUtilities.createSquareScaledThumbnail(data,
                            ScalingUtilities.ScalingLogic.FIT, 200, 200);

                } else {
                    bitmap = BitmapFactory
                            .decodeByteArray(data, 0, data.length);

                }

                // The format comes from the raw bytes rather than the URL, so the cache writes the
                // file in the format that was actually received.
                String format = PhotoUtils.parseImageFormat(data);

                if (imageInfo != null && !thumber) V5TraceEx.INSTANCE.photoLoadEnd("End_sireq", true, imageInfo._id, imageInfo.size, start, null);
                
                // A decode failure returns an empty map with no "bitmap" entry, while a non-200
                // status stores an explicit null under the key. Callers see a missing key in the
                // first case and a null value in the second.
                if (bitmap != null) {
                    ImageFileSystemCache.getInstance().putBitmap(cacheKey,
                            bitmap, format);
                } else {
                    failed = true;
                    return result;
                }

                result.put("bitmap", bitmap);
            } else {
                result.put("bitmap", null);
                // The HTTP status code is recorded as the failure reason, for example "404".
                if (imageInfo != null && !thumber) V5TraceEx.INSTANCE.photoLoadEnd("End_sireq", false, imageInfo._id, imageInfo.size, start, String.valueOf(statusCode.getStatusCode()));
                failed = true;
            }

        } catch (Exception e) {
            // A "not supported format" error puts the String "no support" under the same key, so
            // the value of "bitmap" is not always a Bitmap and callers must check its type.
            if (e.getMessage() != null && e.getMessage().contains("not supported format")) {
                result.put("bitmap", "no support");
            }
            LogUtil.e(e);
            failed = true;
        } finally {
            // Runs on every exit, including the early return after a failed decode, so the total
            // time is always logged.
            LogUtil.d("MediaManager", "getImageFromNetWork total time :"
                    + (System.currentTimeMillis() - start));
            if (failed) {
                LogUtil.d("MediaManager", "getImageFromNetWork error ,return");
            }
        }

        return result;
    }

    private String decodeOriginalURI(String url) {
        final int i = url.indexOf("syncCacheKey=");
        if (i > 0) {
            url = url.substring(0, i - 1);
        }
        return url;
    }

    @Override
    public List<ImageInfo> getAllMediaList(int pageSize, int pageNo) {
        // Paged variant of getAllMediaList; the DAO handles pageSize and pageNo.
        return imageDao.getAllImageList(pageSize, pageNo);
    }

    @Override
    public Album getAlbumByTimeline(String albumId) {
        return imageDao.getAlbumByTimeline(albumId);
    }

    @Override
    public Album getAlbumByAlbumKey(String albumId) {
        return imageDao.getAlbumByAlbumKey(albumId);
    }

    @Override
    public Album getAlbumByAlbumKeyAndTimeline(String id, String timelineInfo) {

        return null;
    }

    @Override
    public List<Album> getCloudPhotosAlbum(long pageSizes, long pageNum)
            throws JSONException, IOException, BusinessException {
        // Long paging values pass unchanged to the DAO's paged album query.
        return imageDao.getCloudPhotosAlbumPaged(pageSizes, pageNum);
    }

    @Override
    public List<ImageInfo> getCloudPhotosImageInfos(long pageSize, long pageNo)
            throws JSONException, IOException, BusinessException {
        return imageDao.getCloudPhotosImageInfos(pageSize, pageNo);
    }

    @Override
    public List<ShortImageInfo> getCLoudImageInfosV6(String albumId,
                                                     int pageSize, int pageNo) throws JSONException, IOException,
            BusinessException {
        // Fetches short image records for one album page by page.
        return imageDao.getCloudPhotosV6(albumId, pageSize, pageNo);
    }

    @Override
    public List<ShortImageInfo> getCLoudImageInfosV6(String albumId,
                                                     List<String> cids) throws JSONException, IOException,
            BusinessException {
        // Fetches short image records for specific cloud ids instead of by page.
        return imageDao.getCloudPhotosV6(albumId, cids);
    }

    @Override
    public List<ImageInfo> getImageInfosV6(String albumId, int pageSize,
                                           int pageNo) throws JSONException, IOException, BusinessException {
        // Returns full ImageInfo records, unlike the two ShortImageInfo queries above.
        return imageDao.getImageInfosV6(albumId, pageSize, pageNo);
    }

}
