/*
 * Implements ImageManager for cloud photos: most album and image operations pass straight to one
 * network-backed ImageDao, and a few return the first inner list of a list-of-lists result. Bitmap
 * retrieval builds a cache key from the URL and key, tries the cache, then downloads over HTTP,
 * decodes either a 200x200 square thumbnail or the full image, and writes the bitmap to the
 * file-system cache. The single instance is created on the first getInstance call and shares its
 * DAO and HttpRequestMachine across all callers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl;

import android.content.Context;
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
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.ImageManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;

public final class CloudImageManagerImpl implements ImageManager {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static CloudImageManagerImpl instance;
    private Context context = null;
    private ImageDao dao = null;
    private HttpRequestMachine httpMachine;

    private CloudImageManagerImpl(Context context) {
        this.context = context;
        dao = new NetWorkImageDaoImpl();
        httpMachine = new HttpRequestMachine();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context argument
     * is never used; ContextUtil.getContext() is stored instead, so the stored context is the same
     * whichever caller arrives first.
     */
    public static synchronized CloudImageManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new CloudImageManagerImpl(ContextUtil.getContext());
        }
        return instance;
    }

    @Override
    public Bitmap getSquareScaledImage(String url, String key) {
        // A null or empty cache key makes the method return null without touching the cache or the
        // network.
        String cacheKey = PhotoUtils.getCacheKey(context, url, key);
        if (TextUtils.isEmpty(cacheKey)) {
            return null;
        }
        // 1.从缓存中获取图片
        Bitmap bm = ImageCacheProxy.getBitmap(cacheKey);
        if (bm != null) {
            return bm;
        }
        // 2.从网络上获取图片并写入文件缓存，本次调用不返回结果
        getImageFromNetWork(url, cacheKey, true);
        // The download runs synchronously on the calling thread, yet its bitmap is dropped here,
        // so this call returns null even on success and a later call has to find the image through
        // ImageCacheProxy.
        return null;
    }

    @Override
    public List<Album> getAlbumList() throws UserCancelException, IOException {
        // Only the first element of the DAO result is used. The DAO result must have at least
        // one element.
        return dao.getAlbumList().get(0);
    }

    @Override
    public List<Album> getAlbumListV5() throws UserCancelException, IOException,
            JSONException {
        // Like getAlbumList, only the first inner list is returned, so an empty outer list throws
        // IndexOutOfBoundsException.
        return dao.getAlbumListV5().get(0);
    }

    @Override
    public List<Album> getAlbumVideo() throws UserCancelException, IOException,
            JSONException {
        return dao.getAlbumVideo();
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumkey)
            throws JSONException, IOException, BusinessException {
        return dao.getImageListByAlbumKey(albumkey);
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumkey, int start,
                                                  int count) throws JSONException, IOException, BusinessException {
        return dao.getImageListByAlbumKey(albumkey, start, count);
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKeySorted(String albumkey, int start,
                                                        int count) throws JSONException, IOException,
            BusinessException {
        // Delegates to the unsorted paged query, so the order is whatever the DAO returns for that
        // page.
        return getImageListByAlbumKey(albumkey, start, count);
    }

    @Override
    public int[] getAlbumStatistics() throws UserCancelException, IOException,
            JSONException {
        return dao.getAlbumStatistics();
    }

    @Override
    public List<ImageInfo> getImageListByIds(String ids) {
        return dao.getImageListByIds(ids);
    }

    @Override
    public Bitmap getImage(String url, String key) {
        // Same key check as getSquareScaledImage, but the lookup below reads only the file cache,
        // and a successful download is returned to the caller instead of being dropped.
        String cacheKey = PhotoUtils.getCacheKey(context, url, key);
        if (TextUtils.isEmpty(cacheKey)) {
            return null;
        }
        // 1.从文件缓存中获取图片
        Bitmap bm = ImageCacheProxy.getFileCachedBitmap(cacheKey);
        if (bm != null) {
            return bm;
        }
        // 2.从网络上获取图片
        String format = PhotoUtils.getRequestParameter(url, "format=");
        // Only a format= value equal to original, in any case, decodes the full image. Any other
        // value, or no parameter at all, gives a 200x200 square thumbnail: format=ORIGINAL takes
        // the full path and format=thumb takes the square one.
        if ("original".equalsIgnoreCase(format)) {
            bm = getImageFromNetWork(url, cacheKey, false);
        } else {
            bm = getImageFromNetWork(url, cacheKey, true);
        }
        return bm;
    }

    /**
     * 从网络获取图片
     *
     * @param url 图片的URL
     * @return Bitmap
     */
	private Bitmap getImageFromNetWork(String url, String cacheKey, boolean isSquare) {
		HttpResponse resp = null;
		// The syncCacheKey part of the URL is cut off before the request is sent.
		String decodedUrl = decodeOriginalURI(url);
		long begin = System.currentTimeMillis();
		try {
			URIRoller.DefaultURIRoller roller = new URIRoller.DefaultURIRoller(decodedUrl);
			resp = httpMachine.get(roller);
			StatusLine sl = resp.getStatusLine();
			long resptime = System.currentTimeMillis();
			LogUtil.d(TAG, "getImageFromNetWork response time :"
					+ (resptime - begin) + ", url:" + decodedUrl);
			// Any status other than 200 skips reading the body and falls through to the null
			// return.
			if (sl.getStatusCode() == HttpStatus.SC_OK) {
				// getUngzippedContent unwraps a gzip-encoded entity, so the bytes read are the
				// image data itself.
				InputStream ins = AndroidHttpClient.getUngzippedContent(resp
						.getEntity());
				// The whole body is held in memory because the decoder and parseImageFormat both
				// need the full byte array.
				byte[] data = IOUtil.readBytes(ins);
				long readtime = System.currentTimeMillis();
				LogUtil.d(TAG, "getImageFromNetWork read time :"
						+ (readtime - resptime));
				Bitmap bitmap = null;
				// The square path scales with FIT logic into a 200x200 thumbnail; the other path
				// decodes at the image's own resolution, so large originals cost far more memory.
				if (isSquare) {
					bitmap = ScalingUtilities.createSquareScaledThumbnail(data,
							ScalingUtilities.ScalingLogic.FIT, 200, 200);
				} else  {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				// The format detected from the raw bytes is handed to the file cache together with
				// the bitmap.
				String format = PhotoUtils.parseImageFormat(data);
				// Bytes that fail to decode give a null bitmap, which skips caching and falls
				// through to return null.
				if (bitmap != null) {
					// Stored under the caller's cacheKey, the same key that getImage and
					// getSquareScaledImage look up before downloading.
					ImageFileSystemCache.getInstance().putBitmap(cacheKey,
							bitmap, format);
					return bitmap;
				}
			}
		} catch (Exception e) {
			// Every exception, including network, read and decode failures, is logged and
			// swallowed, so callers only ever see null.
			LogUtil.e(e);
		} finally {
			// Runs on both the success and the failure path and logs the time elapsed since before
			// the request.
			LogUtil.d(TAG, "getImageFromNetWork total time :"
					+ (System.currentTimeMillis() - begin));
		}
		LogUtil.d(TAG, "getImageFromNetWork error ,return");
		return null;
	}

    /**
     * Cuts the URL one character before syncCacheKey=, dropping that separator, the parameter and
     * everything after it: a?format=thumb&syncCacheKey=abc becomes a?format=thumb. When there is
     * no match, or the match is at index 0, the URL is returned unchanged.
     */
    private String decodeOriginalURI(String url) {
        int idx = url.indexOf("syncCacheKey=");
        if (idx > 0) {
            url = url.substring(0, idx - 1);
        }
        return url;
    }

    @Override
    public boolean deleteAlbum(String albumID) throws UserCancelException,
            IOException, JSONException {
        return dao.deleteAlbum(albumID);

    }

    @Override
    public boolean deleteAlbum(List<Album> albums)
            throws UserCancelException, IOException, JSONException {
        return dao.deleteAlbum(albums);
    }

    @Override
    public boolean deleteImage(ImageInfo image) throws UserCancelException,
            IOException, JSONException {
        return dao.deleteImage(image);
    }

    @Override
    public boolean updateAlbum(Album toAlter) throws IOException,
            JSONException, UserCancelException {
        return dao.updateAlbum(toAlter);
    }

    @Override
    public String createAlbum(Album album) throws IOException,
            JSONException, UserCancelException {
        return dao.createAlbum(album);
    }

    @Override
    public int deleteImage(List<ImageChooser> imageChoosers) throws JSONException, IOException, BusinessException {
        // The list overload maps to the DAO's batch delete and returns the count that the DAO
        // reports.
        return dao.batchDeleteImage(imageChoosers);
    }

    @Override
    public List<Album> getFailedAlbumList() {
        return dao.getFailedAlbumList();
    }

    @Override
    public List<ImageInfo> getFailedImageListByAlbumKey(String albumkey, boolean isSquare, int start, int count)
            throws JSONException, IOException, BusinessException {
        return dao.getFailedImageListByAlbumKey(albumkey, isSquare, start, count);
    }

    @Override
    public List<Album> getBaseAlbumList() {
        return dao.getBaseAlbumList();
    }

    @Override
    public List<Album> getTimelineAlbumList() {
        return dao.getTimelineAlbumList();
    }

    @Override
    public List<ImageInfo> getImageListByTimeline(String timeline, int start, int count) {
        return dao.getImageListByTimeline(timeline, start, count);
    }

    @Override
    public List<Album> getSimpleAlbumList() {
        // Unlike getAlbumList, this checks for a null or empty outer list and returns null instead
        // of throwing.
        List<List<Album>> temp = dao.getSimpleAlbumList();
        if (temp != null && temp.size() > 0) {
            return temp.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<ImageInfo> getImageListByTimelineSorted(String timeline, int start, int count) {
        return dao.getImageListByTimelineSorted(timeline, start, count);
    }

    @Override
    public HashMap<String, Object> getCloudPhotosAlbum(boolean isDeleteTimeLine) throws IOException, JSONException,
            BusinessException {
        // The flag goes to the DAO unchanged; how the timeline data is handled depends on the DAO.
        return dao.getCloudPhotosAlbum(isDeleteTimeLine);
    }

    @Override
    public int deleteImages(CloudImageChoose c) throws JSONException, IOException, BusinessException {
        return dao.deleteImages(c);
    }

    @Override
    public TimePhotoInfo getTimeImageList() throws JSONException, IOException, BusinessException {
        return dao.getTimeImageList();
    }


    @Override
    public int getCloudPhotoCount()throws IOException, JSONException {
        return dao.getCloudPhotoCount();
    }

    @Override
    public HashMap<String, Object> getCloudPhotoCover()throws IOException, JSONException {
        return dao.getCloudPhotoCover();
    }

    @Override
    public IntelligentAlbums getIntelligentAlbums() throws BusinessException, IOException, JSONException {
        return dao.getIntelligentAlbums();
    }

    @Override
    public List<Album> getAlbumListByPaged(String type, int pageNo, int pageSize) throws JSONException, IOException, BusinessException {
        return dao.getAlbumListByPaged(type, pageNo, pageSize);
    }

    @Override
    public List<ImageInfo> getAllImageList() {
        // Callers get null rather than an empty list and must check before iterating.
        return null;
    }

    @Override
    public List<ImageInfo> getAllImageList(int start, int count) {
        // The paging arguments are ignored and null is returned, as in the overload without
        // arguments.
        return null;
    }

    @Override
    public List<ImageGroup> getCloudPhotoPedding(String tag) throws JSONException, IOException, BusinessException {
        return dao.getCloudPhotoPedding(tag);
    }

    @Override
    public List<ShortImageInfo> getCloudPhotosV6(String tag, int start, int limit) throws JSONException, IOException, BusinessException {
        return dao.getCloudPhotosV6(tag, start, limit);
    }

    @Override
    public int deleteImagesV6(String tag, CloudImageChoose cloudImageChoose) throws JSONException, IOException, BusinessException {
        return dao.deleteImagesV6(tag, cloudImageChoose);
    }

    @Override
    public List<Album> getCloudPhotoInfos(long startTime,long endTime)throws IOException, JSONException, BusinessException {
        // The time bounds go to the DAO unchanged; their unit and range rules are set there.
        return dao.getCloudPhotoInfos(startTime,endTime);
    }
}
