/*
 * Talks to the remote photo service and maps its JSON onto the app's photo domain types. Each
 * request method builds a relative endpoint path and sends a GET or a JSON POST through one
 * HttpRequestMachine, sometimes gzipping the request body and the response. It then parses the
 * reply into Album, ImageInfo, ShortImageInfo, ImageGroup and related objects. Endpoint paths are
 * lazy fields filled by ensureUrl, which most request methods call first. Listings over 500 items
 * are fetched in pages of at most 500: full records of each page go to PhotoListCacheHelper, while
 * callers get lightweight ShortImageInfo items grouped into per-day albums. Deletes post photo
 * ids, then update local ImagePrivateDBDao records for checksums the server's reply does not list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import android.content.ContentProviderOperation;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimeAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoCover;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only state is the lazily filled endpoint paths plus three collaborators made in the
 * constructor, so separate instances share nothing here beyond static helpers such as
 * PhotoListCacheHelper and ChooserUtils.
 */
public class NetWorkImageDaoImpl implements ImageDao {

	// number of cover photos collected for the cloud cover
	private static final int PHOTO_CLOUD_COVER_NUMBER = 3;

	/**
	 * Each path field below stays null until the first ensureUrl call, then keeps a fixed relative
	 * path that PhotoUtils.getURIRoller turns into a full request target. A method that reads one
	 * of these fields without calling ensureUrl first would pass null into getURIRoller.
	 */
	private String queryAlbumUrl = null;
	
	private String queryAlbumUrlV5 = null;
	
	private String queryPhotoUrl = null;
	
	private String queryFailedPhotoUrl =  null;
	
	private String queryStatisticsUrl =  null;

	private String deletePhotoUrl = null;
	
	private String queryAllPhotoUrl = null;
	
	private String photoDetailUrl = null;
	
	private String queryTimePhotoUrl = null;
	
	private String queryIntelligentAlbumsUrl = null;
	
	private String queryPhotoPeddingUrlV6 = null;
	
	private String queryPhotoInfosV6 = null;
	
	private String queryPhotoVideoUrlV6 = null;
	
	/**
	 * Read only by removeImageFromPrivateDB, which looks up local records by checksum after a
	 * successful delete and rewrites their backup tag.
	 */
	private ImagePrivateDBDao privateDBDao = null;
	
	/**
	 * Every network call in this class goes through this one instance. getForBytes and
	 * postForBytes return raw bytes that the httpGetForText and httpPostForText helpers decode.
	 * postJsonForJson and postJsonForJsonWithCharset return JSON text directly.
	 */
	private HttpRequestMachine httpMachine;
	
	/**
	 * Used only by getFailedAlbumList, to drop stale chooser rows from the local database.
	 */
	private DBImageChooserDao dbChooserDao;
	
	/**
	 * Each instance builds its own DAO and HTTP machine, so nothing here is shared between
	 * NetWorkImageDaoImpl objects.
	 */
	public NetWorkImageDaoImpl() {
		privateDBDao = new ImagePrivateDBDao();
		httpMachine = new HttpRequestMachine();
		dbChooserDao = new DBImageChooserDao();
	}
	
	/**
	 * Each null check assigns its path once, so calling this at the top of every request method
	 * costs only the comparisons after the first call. updateAlbum, createAlbum, deleteAlbum and
	 * the id-list getCloudPhotosV6 use literal paths instead and do not depend on it.
	 */
	private void ensureUrl() {
		if(queryAlbumUrlV5 == null) {
			queryAlbumUrlV5 = "v5/albumquery";
		}
		
		if(queryAlbumUrl == null) {
			queryAlbumUrl = "v3/albumquery";
		}
		
		if(queryPhotoUrl == null) {
			queryPhotoUrl = "v4/photoquery";
		}
		
		if(queryStatisticsUrl == null) {
			queryStatisticsUrl = "v2/countall";
		}
		
		if(deletePhotoUrl == null) {
			deletePhotoUrl = "v5/photodel";
		}
		
		if(queryFailedPhotoUrl == null) {
			queryFailedPhotoUrl = "v3/queryrevertphotoinfo";
		}
		if(queryAllPhotoUrl == null) {
			queryAllPhotoUrl = "v5/photo";
		}
		if(photoDetailUrl == null){
			photoDetailUrl = "v5/photoDetails";
		}

		if(queryTimePhotoUrl == null){
			queryTimePhotoUrl = "v5/timeAlbum";
		}
		if (queryIntelligentAlbumsUrl == null){
			queryIntelligentAlbumsUrl = "v5/smartAlbumsHomePage";
		}
		if (queryPhotoInfosV6 == null){
			queryPhotoInfosV6 = "v6/photo/timeQuery";
		}
		if (queryPhotoPeddingUrlV6 == null){
			queryPhotoPeddingUrlV6 = "v6/photo/pcAggs";
		}
		if(queryPhotoVideoUrlV6 == null){
			queryPhotoVideoUrlV6 = "v6/videoAlbum";
		}
	}

	@Override
	public List<Album> getAlbumVideo()throws UserCancelException, IOException, JSONException {
		ensureUrl();
		// The reply is read as plain UTF-8 with no gzip step; convert2VideoList yields at most one
		// album, so the returned list has zero or one entry.
		String response=httpGetForText(PhotoUtils.getURIRoller(queryPhotoVideoUrlV6));
		List<Album> albumList = new ArrayList<Album>();
		albumList.addAll(convert2VideoList(response));
		return albumList;	
	}

	@Override 
	public List<List<Album>> getAlbumList()throws UserCancelException, IOException {
		ensureUrl();
		// This is the only GET here that passes gzip true, so the response bytes are ungzipped
		// before UTF-8 decoding. The V5 album query below sends the same ys=true flag but reads
		// the reply as plain text.
		String response = httpGetForText(PhotoUtils.getURIRoller(queryAlbumUrl + "?ys=true"), true);
		List<Album> albumList = convert2AlbumList(response);
		List<List<Album>> listList = new ArrayList<List<Album>>();
		listList.add(albumList);
		return listList;
	}
	
	@Override 
	public List<List<Album>> getAlbumListV5()throws UserCancelException, IOException, JSONException {
		ensureUrl();
		// Unlike the v3 query, the reply is not ungzipped, and a JSONException from parsing is
		// passed to the caller rather than wrapped.
		String response = httpGetForText(PhotoUtils.getURIRoller(queryAlbumUrlV5 + "?ys=true"));
		List<Album> albumList = convert2AlbumListV5(response);
		List<List<Album>> albumListV5 = new ArrayList<List<Album>>();
		albumListV5.add(albumList);
		return albumListV5;
	}
	
	@Override
	public ImageDetail getPhotoDetail(String pheotId) throws UserCancelException, IOException {
		ensureUrl();
		// The id is concatenated into the query without encoding, and the language parameter is
		// fixed to zh-CN.
		String response = httpGetForText(PhotoUtils.getURIRoller(photoDetailUrl + "?id=" + pheotId + "&language=zh-CN"));
		ImageDetail detail = convert2ImageDetail(response);
		// convert2ImageDetail returns null when result is non-zero or data is missing, and null is
		// then returned as is. Otherwise the id comes from the argument, because the detail JSON's
		// own fields do not include it.
		if(detail != null) {
			detail.id = JavaTypeUtils.convertLong(pheotId, 0L);
		}
		return detail;
	}
	
	private String httpGetForText(URIRoller roller) throws IOException {
		return httpGetForText(roller, false);
	}
	
	/**
	 * With gzip false the bytes are decoded directly. With true the whole body is ungzipped first,
	 * so a reply that is not gzip data would fail inside GzipUtil.
	 */
	private String httpGetForText(URIRoller roller, boolean gzip) throws IOException {
		byte[] data = httpMachine.getForBytes(roller);
		if(gzip) {
			data = GzipUtil.ungzip(data);
		}
		return new String(data, "UTF-8");
	}
	
	/**
	 * Reads the v3 format, where an integer result of 0 means success. A JSONException is rethrown
	 * as the unchecked IllegalArgumentException, so getAlbumList's callers see it without a
	 * checked exception. A non-zero result gives an empty list.
	 */
	private List<Album> convert2AlbumList(String jsonStr) {
		List<Album> list = new ArrayList<Album>();
		try {
			JSONObject data = new JSONObject(jsonStr);
			int errorCode = data.optInt("result");
			if(errorCode == 0) {
				JSONArray array = data.optJSONArray("albumlist");
				int count = array.length();
				for(int i = 0; i < count; i++) {
					JSONObject obj = array.getJSONObject(i);
					if(obj == null) {
						continue;
					}
					Album album = new Album();
					album.albumId = obj.optString("id");
					album.albumName = obj.optString("name");
					album.indexImagePath = obj.optString("cover");
					int mediaType = obj.optInt("mediaType");
					// The cover entry is a VideoImageInfo when mediaType is 1 and a plain
					// ImageInfo otherwise. Only dataPath and thumbnail are set, both to the cover
					// string.
					ImageInfo image = new ImageInfo();
					if(mediaType == 1) {
						image = new VideoImageInfo();
					}
					image.dataPath = album.indexImagePath;
					// 缩略图使用封面路径
					image.thumbnail = album.indexImagePath;
					album.coverImage = image;
					// The v3 format gives a single count, so the total count and the loaded-images
					// count both start equal.
					album.setTotalImageCount(obj.optInt("count"));
					album.setImagesCount(obj.optInt("count"));
					list.add(album);
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return list;
	}
	
	/**
	 * The v5 format uses a boolean result; false or missing yields an empty list rather than an
	 * exception. Each album can carry several covers in the covers array.
	 */
	private List<Album> convert2AlbumListV5(String jsonStr) throws JSONException {
		List<Album> list = new ArrayList<Album>();
		JSONObject data;
		data = new JSONObject(jsonStr);
		boolean errorCode = data.optBoolean("result");
		if (errorCode) {
			JSONArray array = data.optJSONArray("data");
			int count = array.length();
			for (int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj == null) {
					continue;
				}
				Album album = new Album();
				album.albumId = obj.optString("id");
				album.albumName = obj.optString("name");
				album.setTotalImageCount(obj.optInt("count"));
				album.setImagesCount(obj.optInt("count"));
				JSONArray coverObjJA = obj.optJSONArray("covers");
				if (coverObjJA != null && coverObjJA.length() > 0) {
					int length = coverObjJA.length();
					for (int k = 0; k < length; k++) {
						JSONObject item = coverObjJA.getJSONObject(k);
						if (item == null) {
							continue;
						}
						int mediaType = item.optInt("mediaType");
						ImageInfo image = new ImageInfo();
						if (mediaType == 1) {// 视频
							image = new VideoImageInfo();
						}
						image.isCover = true;
						// coverOrder is the array index k, so a skipped entry still uses up its
						// index. image.dataPath holds the thumbnail URL, the same value as
						// image.thumbnail.
						image.coverOrder = k;
						image.bucketId = album.albumId;
						image.dataPath = item.optString("thumbnail");
						image.supportRange = item.optBoolean("supportRange", true);
						image.thumbnail = item.optString("thumbnail");
						image._id = item.optLong("photoId");
						album.coverImageList.add(image);
					}
				}
				// The first cover becomes the main cover and its path becomes indexImagePath. An
				// album with no covers gets null for both.
				album.coverImage = album.coverImageList == null
						|| album.coverImageList.size() == 0 ? null : album.coverImageList.get(0);
				album.indexImagePath = album.coverImage == null ? null
						: album.coverImage.dataPath;
				list.add(album);
			}
		}
		return list;
	}
	
	/**
	 * The reply's data is a single object, not an array, so this builds exactly one album when
	 * result is true and returns an empty list when it is false.
	 */
	private List<Album> convert2VideoList(String jsonStr) throws JSONException {
		List<Album> list = new ArrayList<Album>();
		JSONObject data;
		data = new JSONObject(jsonStr);
		boolean errorCode = data.optBoolean("result");
		if (errorCode) {
				JSONObject albumInfo = data.optJSONObject("data");
				Album album = new Album();
				album.albumId = albumInfo.optString("albumId");
				album.albumName = albumInfo.optString("title");
				album.setTotalImageCount(albumInfo.optInt("total"));
				album.setImagesCount(albumInfo.optInt("total"));
				VideoImageInfo imageInfo = new VideoImageInfo();
				imageInfo._id=albumInfo.optLong("photoId");
				imageInfo.dataPath=albumInfo.optString("coverUrl");
				imageInfo.thumbnail=albumInfo.optString("coverUrl");
				album.coverImage = imageInfo;
				// The same VideoImageInfo serves as coverImage and as the only entry in
				// coverImageList, so a change to one is visible through the other.
				album.coverImageList.add(imageInfo);
				album.indexImagePath = imageInfo.dataPath;
				list.add(album);
		}
		return list;
	}
	
	/**
	 * Returns an ImageDetail only when result is 0 and a data object exists; every other case
	 * falls through to null. Missing string fields become empty strings and missing numbers become
	 * 0, following org.json's opt getters.
	 */
	private ImageDetail convert2ImageDetail(String jsonStr) {
		try {
			JSONObject data = new JSONObject(jsonStr);
			int errorCode = data.optInt("result");
			if(errorCode == 0) {
				JSONObject detail = data.optJSONObject("data");
				if(detail != null) {
					ImageDetail imageDetail = new ImageDetail();
					imageDetail.photoTime = detail.optLong("photoTime");
					imageDetail.make = detail.optString("make");
					imageDetail.model = detail.optString("model");
					imageDetail.width = detail.optLong("width");
					imageDetail.height = detail.optLong("height");
					imageDetail.size = detail.optLong("size");
					imageDetail.detectedFileTypeName = detail.optString("detectedFileTypeName");
					imageDetail.focalLength = detail.optString("focalLength");
					imageDetail.shutterSpeedValue = detail.optString("shutterSpeedValue");
					imageDetail.fNumber = detail.optString("fNumber");
					imageDetail.isoSpeedRatings = detail.optString("isoSpeedRatings");
					imageDetail.location = detail.optString("location");
					return imageDetail;
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	/**
	 * Passing 0 for the limit makes the request body carry only albumid, so the server alone
	 * decides how many photos come back.
	 */
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String bucketId)
			throws JSONException, IOException, BusinessException {
		ensureUrl();
		return getImageListByAlbumKey(bucketId, 0, 0);
	}
	
	/**
	 * Unlike convert2AlbumList, a non-zero result throws BusinessException carrying the whole
	 * response text. Every item gets the caller's albumId as bucketId, because the v4 photo
	 * entries are not read for an album id.
	 */
	private List<ImageInfo> convert2PhotoList(String albumId, String jsonStr)
			throws JSONException, BusinessException {
		ensureUrl();
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		int errorCode = data.optInt("result");
		if(errorCode != 0) {
            throw new BusinessException("Query imageList error,errorCode:" + errorCode + ",response:" + data.toString());
        }
        JSONArray array = data.optJSONArray("photolist");
        int count = array.length();
		int mediaType;
        for(int i = 0; i < count; i++) {
        	JSONObject obj = array.getJSONObject(i);
        	if(obj != null) {
        		mediaType = obj.optInt("mediaType");
        		ImageInfo imageInfo = new ImageInfo();
        		if(mediaType == 1) {// 视频
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("id");
				imageInfo.bucketId = albumId;
				imageInfo.title = obj.optString("name");
				imageInfo.dataPath = obj.optString("url");
				imageInfo.thumbnail = obj.optString("thumbnail");
				imageInfo.size = obj.optLong("size");
				imageInfo.downUrl = obj.optString("downurl");
				// Here supportRange defaults to true when absent, whereas convertPhotosList and
				// the v6 parsers default it to false.
				imageInfo.supportRange = obj.optBoolean("supportRange", true);
				imageInfo.storageType = obj.optString("type");
				imageInfo.cacheKey = obj.optString("cacheKey");
				imageInfo.originalAdlerKey = obj.optString("origin");
				imageInfo.realAdlerKey = obj.optString("compressed");
				imageInfo.updateTime = obj.optLong("updateTime");
				imageInfo.orderTime = obj.optLong("originalTime");
				imageInfo.width = obj.optLong("width");
				imageInfo.height = obj.optLong("height");
				imageInfo.thumbnail1080 = obj.optString("url1080");
				list.add(imageInfo);
			}
		}
		return list;
	}

	/**
	 * Both the request and the response go through gzip. offset and limit are added only when
	 * datLimit is non-zero, so (0, 0) asks for the server's default range.
	 */
	@Override
	public List<ImageInfo> getImageListByAlbumKeySorted(String bucketId, int start, int datLimit)
			throws JSONException, IOException, BusinessException {
		ensureUrl();
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(queryPhotoUrl + "?ys=true");
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("albumid", bucketId);
		if(datLimit != 0) {
			jsonBody.put("offset", start);
			jsonBody.put("limit", datLimit);
		}
		String result = httpPostForText(uriRoller, jsonBody.toString(), true);
		return convert2PhotoList(bucketId, result);
	}
	
	/**
	 * Up to 500 items, start and datLimit are forwarded to a single request and the full ImageInfo
	 * records are grouped by day. Above 500, start is not used, and only id and order time reach
	 * the returned albums.
	 */
	@Override
	public List<Album> getAlbumListByPaged(String bucketId, int start, int datLimit) throws JSONException, IOException, BusinessException {
		ensureUrl();
		List<ShortImageInfo> shortImageInfos = new ArrayList<ShortImageInfo>();
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(queryPhotoUrl + "?ys=true"); 
		if(datLimit > 500) {
			// Over 500 items the range is fetched in pages of at most 500 starting at offset 0,
			// with turns = datLimit / 500, plus one when there is a remainder. For example, datLimit
			// 1200 gives 3 turns and the pairs (0, 500), (500, 500) and (1000, 200). When datLimit
			// is an exact multiple of 500, no turn has a limit of 0.
			long turns = datLimit % 500 == 0 ? datLimit / 500 : datLimit / 500 + 1;
			long posi_start = 0;
			int count;
			JSONObject jsonBody =null;
			String result = null;
			for(int i = 0; i < turns; i++) {
				posi_start  = i * 500;
				count = (int)(datLimit - posi_start > 500 ? 500 : datLimit - posi_start);
				jsonBody = buildJSONReq(bucketId, (int) posi_start, count);
				result = httpPostForText(uriRoller, jsonBody.toString(), true);
				// The page index i is passed so the full records of each page are cached under
				// that index. Results are appended in page order, so day albums keep the server's
				// order across pages.
				List<ShortImageInfo> _currentImageInfos = covertCloudPagedPhotoList(bucketId, result, i);
				shortImageInfos.addAll(_currentImageInfos);
			}
			return getPhotosTimeLineAlbumListByShortImageInfo(shortImageInfos);
		}
		List<ImageInfo> infos = getImageListByAlbumKeySorted(bucketId, start, datLimit); 
		return getPhotosTimeLineAlbumList(infos);
	}
	/**
	 * Mirrors convert2PhotoList's field mapping, but each entry also yields a ShortImageInfo
	 * holding only the id and orderTime. The full ImageInfo list is not returned; it is handed to
	 * the cache.
	 */
	private List<ShortImageInfo> covertCloudPagedPhotoList(String albumId, String jsonStr, int page) throws JSONException, BusinessException {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ShortImageInfo> _shortlist = new ArrayList<ShortImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		int errorCode = data.optInt("result");
		if(errorCode != 0) {
            throw new BusinessException("Query imageList error,errorCode:" + errorCode + ",response:" + data.toString());
        }
        JSONArray array = data.optJSONArray("photolist");
        int count = array.length();
		int mediaType;
        for(int i = 0; i < count; i++) {
        	JSONObject obj = array.getJSONObject(i);
        	if(obj != null) {
        		mediaType = obj.optInt("mediaType");
        		ImageInfo imageInfo = new ImageInfo();
        		ShortImageInfo _shortInfo = new ShortImageInfo();
        		if(mediaType == 1) {// 视频
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("id");
				imageInfo.bucketId = albumId;
				imageInfo.title = obj.optString("name");
				imageInfo.dataPath = obj.optString("url");
				imageInfo.thumbnail = obj.optString("thumbnail");
				imageInfo.size = obj.optLong("size");
				imageInfo.downUrl = obj.optString("downurl");
				imageInfo.supportRange = obj.optBoolean("supportRange", true);
				imageInfo.storageType = obj.optString("type");
				imageInfo.cacheKey = obj.optString("cacheKey");
				imageInfo.originalAdlerKey = obj.optString("origin");
				imageInfo.realAdlerKey = obj.optString("compressed");
				imageInfo.updateTime = obj.optLong("updateTime");
				imageInfo.orderTime = obj.optLong("originalTime");
				imageInfo.width = obj.optLong("width");
				imageInfo.height = obj.optLong("height");
				imageInfo.thumbnail1080 = obj.optString("url1080");
				
				//_shortinfo data
				_shortInfo.set_id(imageInfo._id);
				_shortInfo.setData(imageInfo.orderTime);
				_shortlist.add(_shortInfo);
				list.add(imageInfo);
			}
		}
		
		// Runs only after every item of the page is parsed. A BusinessException or JSONException
		// earlier leaves this page out of the cache.
		PhotoListCacheHelper.getInstance(TheApp.getApp()).putImageInfo(list, page);
		return _shortlist;
	}
	
	/**
	 * Builds the same body as getImageListByAlbumKeySorted: a limit of 0 omits both paging fields.
	 */
	private JSONObject buildJSONReq(String albumid,int start, int limit) throws JSONException {
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("albumid", albumid);
		if(limit != 0) {
			jsonBody.put("offset", start);
			jsonBody.put("limit", limit);
		}
		return jsonBody;
	}
	
	private String httpPostForText(URIRoller roller, String body) throws IOException {
		return httpPostForText(roller, body, false);
	}

	/**
	 * With gzip true, both the outgoing bytes and the response are gzipped, so the server must
	 * accept a gzipped body on that endpoint. Only the v4 photo queries pass true.
	 */
	private String httpPostForText(URIRoller roller, String body, boolean gzip) throws IOException {
		// getBytes with no argument uses the platform default charset, while the response is
		// always decoded as UTF-8.
		byte[] requestBytes = body.getBytes();
		if(gzip) {
			requestBytes = GzipUtil.gzip(requestBytes);
		}
		byte[] data = httpMachine.postForBytes(roller, requestBytes);
		if(gzip) {
			data = GzipUtil.ungzip(data);
		}
		return new String(data, "UTF-8");
	}

	@Override
	public List<ImageInfo> getImageListByIds(String ids) {
		// Only fills the endpoint paths; no request is made and callers receive null.
		ensureUrl();
		return null;
	}

	/**
	 * Slot 0 holds album_count and slot 1 holds photo_count. A non-zero result leaves both at 0,
	 * so a failed call and an empty account give the same array.
	 */
	@Override
	public int[] getAlbumStatistics() throws UserCancelException, IOException, JSONException {
		ensureUrl();
		int[] values = new int[2];
		String result = httpGetForText(PhotoUtils.getURIRoller(queryStatisticsUrl));
		JSONObject jsonobj = new JSONObject(result);
		int errorcode = jsonobj.optInt("result");
		if(errorcode == 0) {
			values[0] = jsonobj.optInt("album_count");
			values[1] = jsonobj.optInt("photo_count");
		}
		return values;
	}

	@Override
	public boolean deleteAlbum(String bucketId) throws UserCancelException,
			IOException, JSONException {
		ensureUrl();
		BizURIRoller uriRoller = PhotoUtils.getURIRoller("v5/albumdel");
		JSONObject body = new JSONObject();
		// Long.parseLong throws NumberFormatException for a non-numeric bucketId before any
		// request is sent.
		body.put("id", Long.parseLong(bucketId));
		String strResult = httpMachine.postJsonForJson(uriRoller, body.toString());
		JSONObject resultJson = new JSONObject(strResult);
		// On failure the response is passed to HttpUtils.trace and false is returned, so a caller
		// sees a failed delete only as false.
		if(HttpUtils.isSuccessBoolean(resultJson)) {
			return true;
		}
		HttpUtils.trace(resultJson);
		return false;
	}
	
	/**
	 * Returns false only for a null or empty list. Otherwise it returns true once every album has
	 * been sent, whatever each single delete returned. An exception from one album stops the loop
	 * and leaves the later albums untouched.
	 */
	@Override
	public boolean deleteAlbum(List<Album> albumList)
			throws UserCancelException, IOException, JSONException {
		if (albumList == null || albumList.size() == 0) {
			return false;
		}
		
		for (Album a : albumList) {
			deleteAlbum(a.albumId);
		}
		
		return true;
	}

	@Override
	public boolean deleteImage(ImageInfo image) throws UserCancelException,
			IOException, JSONException {
		ensureUrl();
		// The v5 delete takes an array of ids even for one photo; the same endpoint serves
		// deleteImages and deleteShortImages.
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(deletePhotoUrl);
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		array.put(image._id);
		body.put("photoid", array);
		String strResult = httpMachine.postJsonForJson(uriRoller, body.toString());
		JSONObject jsonResult = new JSONObject(strResult);
		boolean result = HttpUtils.isSuccessBoolean(jsonResult);
		if(result) {
			// Local records are touched only after the server reports success. The image's
			// checksum is checked against the strings in the reply's data array.
			List<String> delExistAdlerList = buildDelExistList(jsonResult);
			List<ImageInfo> deletes = new ArrayList<ImageInfo>();
			deletes.add(image);
			removeImageBackupInfoFromCache(delExistAdlerList, deletes);
		}
		return result;
	}
	
	/**
	 * Collects every non-empty string from the reply's data array; a missing or empty array gives
	 * an empty list, so every deleted image's checksum then counts as absent.
	 */
	private List<String> buildDelExistList(JSONObject response) {
		List<String> delNotExistList = new ArrayList<String>();
		JSONArray jsn = response.optJSONArray("data");
		if(jsn != null && jsn.length() != 0) {
			String checkSum;
			for (int i = 0; i < jsn.length(); i++) {
				checkSum = jsn.optString(i);
				if(!TextUtils.isEmpty(checkSum)) {
					delNotExistList.add(checkSum);
				}
			}
		}
		return delNotExistList;
	}
	
	/**
	 * Unlike the ImageInfo variant below, entries whose originalAdlerKey is null are skipped
	 * before any database lookup.
	 */
	private void removeShortImageBackupInfoFromCache(List<String> delExistAdlerList, List<ShortImageInfo> deletes) {
		String originalAdlerKey;
		for (ShortImageInfo image : deletes) {
			originalAdlerKey = image.getOriginalAdlerKey();;
			if(originalAdlerKey != null) {
				if(!delExistAdlerList.contains(originalAdlerKey)) {
					removeImageFromPrivateDB(originalAdlerKey);
				}
			}
		}
	}
	
	/**
	 * A checksum listed in the reply is left alone. Any other checksum, including null, goes to
	 * removeImageFromPrivateDB.
	 */
	private void removeImageBackupInfoFromCache(List<String> delExistAdlerList, List<ImageInfo> deletes) {
		String originalAdlerKey;
		for (ImageInfo image : deletes) {
			originalAdlerKey = image.originalAdlerKey;
			if(!delExistAdlerList.contains(originalAdlerKey)) {
				removeImageFromPrivateDB(originalAdlerKey);
			}
		}
	}
	
	/**
	 * Every local record returned for the checksum has its backup tag set to 2; a null lookup
	 * result leaves the database unchanged.
	 */
	private void removeImageFromPrivateDB(String originalAdlerKey) {
		List<PrivateDBImageVO> list = privateDBDao.getByAdler(originalAdlerKey);
		if(list == null) {
			return;
		}
		for (PrivateDBImageVO p : list) {
			privateDBDao.updateBackupTag(p.uid, 2);
		}
	}

	@Override
	public boolean deleteImages(List<ImageInfo> images) throws JSONException,
			IOException {
		// All ids go into one request, so the whole list succeeds or fails together. An empty list
		// still sends a request with an empty photoid array.
		ensureUrl();
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		for (ImageInfo image : images) {
			array.put(image._id);
		}
		body.put("photoid", array);

		BizURIRoller uriRoller = PhotoUtils.getURIRoller(deletePhotoUrl);
		String reString = httpMachine.postJsonForJson(uriRoller, body.toString());
		JSONObject jsonResult = new JSONObject(reString);
		boolean result = HttpUtils.isSuccessBoolean(jsonResult);
		if(result) {
			List<String> delNotExistList = buildDelExistList(jsonResult);
			removeImageBackupInfoFromCache(delNotExistList, images);
		}
		return result;
	}

	@Override
	public Map<Long, String> getImageThumbnailMap() {
		// Only fills the endpoint paths; no thumbnails are loaded and callers receive null.
		ensureUrl();
		return null;
	}

	@Override
	public String getImageThumbnailPath(Long uid) {
		ensureUrl();
		return null;
	}

	/**
	 * Uses the integer-result check HttpUtils.isSuccess rather than the boolean one used by the v5
	 * deletes. desc joins the device model name and the album name with a hash sign.
	 */
	@Override
	public boolean updateAlbum(Album album) throws JSONException,
			UserCancelException, IOException {
		BizURIRoller uriRoller = PhotoUtils.getURIRoller("v3/albumupdate");
		JSONObject body = new JSONObject();
		body.put("id", album.albumId);
		body.put("name",album.albumName);
		body.put("desc", Build.MODEL + "#" + album.albumName);
		// Sent without gzip through the default httpPostForText overload.
		String result = httpPostForText(uriRoller, body.toString());
		JSONObject jsonobj = new JSONObject(result);
		boolean isSuccess = HttpUtils.isSuccess(jsonobj);
		//如果此时修改了一般照片相册，那么要将修改的信息存本地
		if(isSuccess && AlbumUtils.getNormalAlbum().albumId.equals(album.albumId)){
			AlbumUtils.saveNormalAlbum(album);
		}
		return isSuccess;
	}

	/**
	 * Returns the new album's id from albumid on success; on failure the response is traced and
	 * null is returned, so callers must check for null.
	 */
	@Override
	public String createAlbum(Album album)
			throws JSONException, UserCancelException, IOException {
		BizURIRoller uriRoller = PhotoUtils.getURIRoller("v3/albumadd");
		JSONObject body = new JSONObject();
		body.put("title", album.albumName);
		body.put("summary", Build.MODEL + "#" + album.albumName);
		String result = httpPostForText(uriRoller, body.toString());
		JSONObject jsonobj = new JSONObject(result);
		if(HttpUtils.isSuccess(jsonobj)) {
			return jsonobj.optString("albumid");
		}
		HttpUtils.trace(jsonobj);
		return null;
	}
	
	/**
	 * Chooses per album between the paged short-info path (over 500 images) and a single 500-item
	 * fetch. deleteCount sums the sizes of the per-album lists sent in successful deletes.
	 * Albums with no choice are skipped before any request.
	 */
	@Override
	public int batchDeleteImage(List<ImageChooser> choosers) throws JSONException, IOException, BusinessException {
		List<ImageInfo> images = new ArrayList<ImageInfo>();
		List<ShortImageInfo> shortImages = new ArrayList<ShortImageInfo>();
		int deleteCount = 0;
		for (ImageChooser choosed : choosers) {
			if (choosed.getChoiceCount() == 0) {
				continue;
			}
			// The two lists are reused across choosers, so they are cleared here. Each album's
			// delete request then carries only that album's chosen images.
			images.clear();
			shortImages.clear();
			int count = choosed.getAlbumImageCount();
			if(count > 500) {
				// For example, 1001 images give turns = 3 and the pages (0, 500), (500, 500) and
				// (1000, 1), each filtered through the chooser before its ids are kept.
				long turns = count % 500 == 0 ? count / 500 : count / 500 + 1;
				long start;
				int datLimit;
				for(int i = 0; i < turns; i++) {
					start = i * 500;
					datLimit = (int) (count - start > 500 ? 500 : count - start);
					pagedDeleteShortImages(choosed, (int) start, datLimit, deleteCount, shortImages);
					// Stops fetching further pages when the chooser's choice count reads 0 after a
					// page; the ids already collected are still deleted below.
					if (choosed.getChoiceCount() == 0) {
						break;
					}
				}
				if (deleteShortImages(shortImages)) {
					deleteCount += shortImages.size();
				}
			} else {
				// Up to 500 images, a single page of up to 500 from offset 0 is fetched, which
				// covers the whole album.
				pagedDeleteImages(choosed, 0, 500, deleteCount, images);
			
				if (deleteImages(images)) {
					deleteCount += images.size();
				}
			}
		}
		return deleteCount;
	}

	/**
	 * Same request as deleteImages(List), built from ShortImageInfo ids. The local cleanup then
	 * skips entries with no checksum.
	 */
	private boolean deleteShortImages(List<ShortImageInfo> images) throws JSONException, IOException {
		ensureUrl();
		JSONObject body = new JSONObject();
		JSONArray array = new JSONArray();
		for (ShortImageInfo image : images) {
			array.put(image.get_id());
		}
		body.put("photoid", array);

		BizURIRoller uriRoller = PhotoUtils.getURIRoller(deletePhotoUrl);
		String reString = httpMachine.postJsonForJson(uriRoller, body.toString());
		JSONObject jsonResult = new JSONObject(reString);
		boolean result = HttpUtils.isSuccessBoolean(jsonResult);
		if(result) {
			List<String> delNotExistList = buildDelExistList(jsonResult);
			removeShortImageBackupInfoFromCache(delNotExistList, images);
		}
		return result;
	}
	
	/**
	 * 分页收集待删除的照片
	 */
	public void pagedDeleteImages(ImageChooser choosed, int start, int datLimit, long deleteCount, List<ImageInfo> allImages) throws JSONException, IOException, BusinessException{
		// Fetches the requested album range and keeps only the images the chooser marks as chosen,
		// appending them to the caller's list in server order.
		List<ImageInfo> cloudImages = getImageListByAlbumKey(choosed.getAlbumKey(), start, datLimit);
		for (ImageInfo image : cloudImages) {
			if (choosed.isChoseImage(image)) {
				allImages.add(image);
			}
		}
	}

	/**
	 * Copies id, order time and checksum into a ShortImageInfo, which is all deleteShortImages and
	 * the local cleanup need.
	 */
	public void pagedDeleteShortImages(ImageChooser choosed, int start, int datLimit, long deleteCount, List<ShortImageInfo> allImages) throws JSONException, IOException, BusinessException {
		List<ImageInfo> cloudImages = getImageListByAlbumKey(choosed.getAlbumKey(), start, datLimit);
		for (ImageInfo image : cloudImages) {
			if (choosed.isChoseImage(image)) {
				ShortImageInfo _shortImageInfo = new ShortImageInfo();
				_shortImageInfo.set_id(image._id);
				_shortImageInfo.setData(image.orderTime);
				_shortImageInfo.setOriginalAdlerKey(image.originalAdlerKey);
				allImages.add(_shortImageInfo);
				
			}
		}
	}
	
	/**
	 * Same filter as the album variant, but the page comes from the all-photos listing through
	 * getCloudPhotosImageInfos instead of one album.
	 */
	public void pagedDeleteImages(CloudImageChoose cloudImageChoose, int start, int datLimit, long deleteCount, List<ImageInfo> allImages) throws JSONException, IOException, BusinessException{
		List<ImageInfo> cloudImages = getCloudPhotosImageInfos(start, datLimit);
		for (ImageInfo image : cloudImages) {
			if (cloudImageChoose.isChoseImage(image)) {
				allImages.add(image);
			}
		}
	}
	
	
	public void pagedDeleteShortImages(CloudImageChoose cloudImageChoose, int start, int datLimit, long deleteCount, List<ShortImageInfo> allImages) throws JSONException, IOException, BusinessException{
		List<ImageInfo> cloudImages = getCloudPhotosImageInfos(start, datLimit);
		for (ImageInfo image : cloudImages) {
			if (cloudImageChoose.isChoseImage(image)) {
				ShortImageInfo _shortImageinfo = new ShortImageInfo();
				_shortImageinfo.set_id(image._id);
				_shortImageinfo.setData(image.orderTime);
				_shortImageinfo.setOriginalAdlerKey(image.originalAdlerKey);
				allImages.add(_shortImageinfo);
			}
		}
	}
	
	/**
	 * The v6 listing already returns ShortImageInfo items with checksums, so they are filtered and
	 * appended directly. The id is boxed because this overload of isChoseImage takes a Long.
	 */
	public void pagedDeleteImagesV6(String albumId, CloudImageChoose cloudImageChoose, int start, int datLimit, long deleteCount, List<ShortImageInfo> allImages) throws JSONException, IOException, BusinessException{
		List<ShortImageInfo> cloudImages = getCloudPhotosV6(albumId, start, datLimit);
		for (ShortImageInfo shortimage : cloudImages) {
			if (cloudImageChoose.isChoseImage(Long.valueOf(shortimage.get_id()))) {
				allImages.add(shortimage);
			}
		}
	}
	
	/**
	 * 获取已选择的照片失败列表
	 */
	@Override
	public List<Album> getFailedAlbumList() {
		List<ImageChooser> choosers = ChooserUtils.getChoosers();
		List<Album> rs = new ArrayList<Album>();
		for (ImageChooser chooser : choosers) {
			
			// Stale images are dropped from the in-memory chooser and from its database rows
			// before getChoiceCount is read, so the count reflects only images still present.
			chooser.clearUselessImages();
			dbChooserDao.clearUselessImage(chooser.getAlbumKey() );
			
			
			if(chooser.getChoiceCount() > 0) {
				Album album = chooser.getAlbum();
				if(album == null) {
					continue;
				}
				// The album object is reused with its image count set to the number of chosen
				// images, and its loaded images are cleared.
				album.setImagesCount(chooser.getChoiceCount());
				album.cleanImage();
				rs.add(album);
			} else {
				// A chooser with nothing left is removed from the database and marked for removal;
				// removals are announced together by notifyRemove after the loop.
				dbChooserDao.delete(chooser.getAlbumKey());
				ChooserUtils.signRemove(chooser.getAlbumKey());
			}
		}
		ChooserUtils.notifyRemove();
		return rs;
	}
	
	/**
	 * Returns null when bucketId is empty or no chooser exists for it, before any path setup or
	 * request.
	 */
	@Override
	public List<ImageInfo> getFailedImageListByAlbumKey(String bucketId, boolean isSave, int start, int datLimit)
			throws JSONException, IOException, BusinessException {
		if(TextUtils.isEmpty(bucketId)) {
			return null;
		}

		ImageChooser choosed = ChooserUtils.getChooser(bucketId);
		if(choosed == null) {
			return null;
		}
		ensureUrl();
		// The op field tells the server which id list is sent. Unchosen ids go with op 0; if there
		// are none, chosen ids go with op 1. If both are null, op stays 0 and no correct array is
		// sent.
		List<Long> correctID = choosed.getUnchoiceImageIds();
		int opType = 0;
		if(correctID == null) {
			correctID = choosed.getChoiceImageIds();
			if(correctID != null) {
				opType = 1;
			}
		}
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(queryFailedPhotoUrl);
		JSONObject body = new JSONObject();
		body.put("album", bucketId);
		body.put("op", opType);
		if(0 != datLimit) {
			body.put("offset", start);
			body.put("limit", datLimit);
		}
		if(correctID != null) {
			JSONArray correct = new JSONArray();
			for (int i = 0; i < correctID.size(); i++) {
				// Puts by explicit index, so the JSON array keeps the chooser's order.
				correct.put(i, correctID.get(i));
			}
			body.put("correct", correct);
		}
		
		// Sent without gzip, and the reply is parsed by convert2PhotoList, so a non-zero result
		// throws BusinessException.
		String reString = httpPostForText(uriRoller, body.toString());
		return convert2PhotoList(bucketId, reString);
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String bucketId, int start, int datLimit) throws JSONException, IOException, BusinessException {
		// Every album-key listing in this class goes through the sorted v4 query, so both names
		// return the same data.
		return getImageListByAlbumKeySorted(bucketId, start, datLimit);
	}
	
	@Override
	public NewMediaObject getNewMediaObject(){
		// Returns a new empty object on every call; no request is made.
		NewMediaObject newMediaObject = new NewMediaObject();
		return newMediaObject;
	}
	
	
	/**
	 * The map always has count (the photo_count from the statistics call) and data. data is an
	 * empty ImageInfo list when the count is 0, and a list of per-day albums otherwise. A failed
	 * statistics call reads as 0 photos.
	 */
	@Override
	public HashMap<String, Object> getCloudPhotosAlbum(boolean isAll) throws IOException, JSONException, BusinessException {
		ensureUrl();
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<ImageInfo> cloudInfos = new ArrayList<ImageInfo>();
		List<ShortImageInfo> shortImageInfos = new ArrayList<ShortImageInfo>();
		List<Album> albumList;
		String strResult = httpGetForText(PhotoUtils.getURIRoller(queryStatisticsUrl));
		JSONObject jsonobj = new JSONObject(strResult);
		int errorcode = jsonobj.optInt("result");
		int photo_count = 0;
		if(errorcode == 0) {
			photo_count = jsonobj.optInt("photo_count");
		}
		String uri = queryAllPhotoUrl;
		if ( photo_count == 0) {
			List<ImageInfo> data = new ArrayList<ImageInfo>();
			map.put("count", photo_count);
			map.put("data", data);
			return map;
		}
		LogUtil.e("TESTTIme", "start getCloudPhotsAlbum:" + System.currentTimeMillis());
		if(isAll) {
			if(photo_count > 500) {
				// For example, 1200 photos give turns = 1200 / 500 + 1 = 3 and the pages (0, 500),
				// (500, 500) and (1000, 200), each cached under its page index.
				long turns = photo_count / 500 + 1;
				long start;
				int datLimit;
				for(int i = 0; i < turns; i++) {
					start = i * 500;
					datLimit = (int) (photo_count - start > 500 ? 500 : photo_count - start);
					String strResult2 = httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + datLimit + "&offset=" + start));
					List<ShortImageInfo> _currentImageInfos = convertShortPhotosList(strResult2, i);
					shortImageInfos.addAll(_currentImageInfos);
				}
				
			} else {
				cloudInfos = convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + photo_count + "&offset=0")));
			}
			
		} else {
			// Without isAll, only the first 150 items are fetched, so a large library yields day
			// albums covering just its newest page.
			if(photo_count > 150) {
				cloudInfos = convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + 150 + "&offset=0")));
				
			}else{
				cloudInfos = convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + photo_count + "&offset=0")));
			}
		}
		// Only the over-500 path fills shortImageInfos. Its albums then hold ShortImageInfo items,
		// while the other paths give albums holding full ImageInfo records.
		if(shortImageInfos.size() > 0) {
			albumList = getPhotosTimeLineAlbumListByShortImageInfo(shortImageInfos);
		}else{
			LogUtil.e("devuserdebug", "getallInfos time:" + System.currentTimeMillis());
			albumList = getPhotosTimeLineAlbumList(cloudInfos);
		}
		
		LogUtil.e("devuserdebug", "info to AlbumList time:" + System.currentTimeMillis());
		
		LogUtil.e("TESTTIme", "end getCloudPhotsAlbum:" + System.currentTimeMillis());
		map.put("count", photo_count);
		
		map.put("data", albumList);
		
		return map;
	}
	
	/**
	 * Parses the v5 all-photos listing. A non-zero integer result throws BusinessException with
	 * the response text, and each entry maps to an ImageInfo, or a VideoImageInfo when mediaType
	 * is 1.
	 */
	private List<ImageInfo> convertPhotosList(String jsonStr)
			throws JSONException, BusinessException {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		int errorCode = data.optInt("result");
		if(errorCode != 0) {
            throw new BusinessException("Query imageList error,errorCode:" + errorCode + ",response:" + data.toString());
        }
        JSONArray array = data.optJSONArray("data");
        int count = array.length();
		int mediaType;
        for(int i = 0; i < count; i++) {
        	JSONObject obj = array.getJSONObject(i);
        	if(obj != null) {
        		
        		mediaType = obj.optInt("mediaType");
        		
        		ImageInfo imageInfo = new ImageInfo();
        		
        		if(mediaType == 1) {// 视频
					
					imageInfo = new VideoImageInfo();
				}
        		imageInfo._id = obj.optLong("id");
        		imageInfo.title = obj.optString("name");
        		imageInfo.width = obj.optLong("width");
        		imageInfo.height = obj.optLong("height");
        		imageInfo.storageType = obj.optString("type");
        		imageInfo.orderTime = obj.optLong("orderTime");
        		imageInfo.dataPath = obj.optString("url");
				imageInfo.thumbnail = obj.optString("thumbnail");
				imageInfo.originalTime = obj.optLong("originalTime");
				imageInfo.thumail_200_url = obj.optString("thumb200");
				imageInfo.originalAdlerKey = obj.optString("origin");
				// supportRange defaults to false here when absent.
				imageInfo.supportRange = obj.optBoolean("supportRange");
        		// Falls back from albumid to albumId, so either key spelling fills bucketId; if
        		// both are missing it is an empty string.
        		imageInfo.bucketId = obj.optString("albumid", obj.optString("albumId"));
        		imageInfo.bucketDisplayName = obj.optString("albumName");
        		imageInfo.updateTime = obj.optLong("updateTime");
        		// mimeType stores the mediaType value as a string, for example "1" for an entry
        		// whose numeric mediaType is 1.
        		imageInfo.mimeType = obj.optString("mediaType");
				imageInfo.size = obj.optLong("size");
				imageInfo.cacheKey = obj.optString("cacheKey");
				imageInfo.downUrl = obj.optString("downurl");
				imageInfo.thumbnail1080 = obj.optString("url1080");
				list.add(imageInfo);
				LogUtil.e("devuserImageInfo:", "mediaType is :" + mediaType + "cachekey:" + imageInfo.cacheKey + "mimeType:" + imageInfo.mimeType + "bucketId:" + imageInfo.bucketId);
			}
		}
		return list;
	}
	
	/**
	 * Same field mapping as convertPhotosList minus width, height and originalTime. It returns
	 * only id and orderTime per item and caches the full records under the given page index.
	 */
	private List<ShortImageInfo> convertShortPhotosList(String jsonStr , int page)
			throws JSONException, BusinessException {
		LogUtil.e("TESTTIme", "convertShortPhotosList start");
		List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
		List<ImageInfo> list1 = new ArrayList<ImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		int errorCode = data.optInt("result");
		if(errorCode != 0) {
            throw new BusinessException("Query imageList error,errorCode:" + errorCode + ",response:" + data.toString());
        }
        JSONArray array = data.optJSONArray("data");
        int count = array.length();
        int mediaType;
        for(int i = 0; i < count; i++) {
        	JSONObject obj = array.getJSONObject(i);
        	if(obj != null) {
        		
        		
                mediaType = obj.optInt("mediaType");
        		ImageInfo imageInfo = new ImageInfo();
        		ShortImageInfo shortImageInfo = new ShortImageInfo();
        		
                if(mediaType == 1) {// 视频
					
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("id");
				imageInfo.title = obj.optString("name");
				imageInfo.orderTime = obj.optLong("orderTime");
				imageInfo.dataPath = obj.optString("url");
				imageInfo.thumbnail = obj.optString("thumbnail");
				imageInfo.thumail_200_url = obj.optString("thumb200");
				imageInfo.originalAdlerKey = obj.optString("origin");
				imageInfo.supportRange = obj.optBoolean("supportRange");
        		imageInfo.bucketId = obj.optString("albumid");
        		imageInfo.bucketDisplayName = obj.optString("albumName");
        		imageInfo.updateTime = obj.optLong("updateTime");
				imageInfo.mimeType = obj.optString("mediaType");
				imageInfo.size = obj.optLong("size");
				imageInfo.cacheKey = obj.optString("cacheKey");
				imageInfo.thumbnail = obj.optString("thumbnail");
				imageInfo.downUrl = obj.optString("downurl");
				imageInfo.thumbnail1080 = obj.optString("url1080");
				
				//short image info
				shortImageInfo.set_id(obj.optLong("id"));
				shortImageInfo.setData(obj.optLong("orderTime"));
				list.add(shortImageInfo);
				list1.add(imageInfo);
			}
		}
		LogUtil.e("TESTTIme", "convertShortPhotosList end");
		PhotoListCacheHelper.getInstance(TheApp.getApp()).putImageInfo(list1 , page);
		return list;
	}
	/**
	 * Groups images into albums keyed by the day of orderTime; the albumId is the eight-digit day
	 * key from transferLongToDate.
	 */
	private List<Album> getPhotosTimeLineAlbumList(List<ImageInfo> shortInfos) {
		
		List<Album> albumList = new ArrayList<Album>();
		// Each image is compared against every album built so far, so time grows with images times
		// days. For day keys D1, D2, D1 the result is album D1 with 2 images followed by album D2
		// with 1, in first-seen order.
		for(int i = 0 ; i < shortInfos.size(); i++) {
			String timeLine = transferLongToDate(shortInfos.get(i).orderTime);
			if(albumList.size() > 0) {
				boolean isExist = false;
				for(int j = 0; j < albumList.size(); j++) {
					if(albumList.get(j).albumId.equalsIgnoreCase(timeLine)) {
						isExist = true;
						albumList.get(j).imagesList.add(shortInfos.get(i));
						albumList.get(j).setImagesCount(albumList.get(j).getImagesCount() + 1);
						albumList.get(j).setTotalImageCount(albumList.get(j).getTotalImageCount() + 1);
						break;
					}
				}
				if(!isExist) {
					Album album = new Album();
					album.albumId = timeLine;
					album.imagesList.add(shortInfos.get(i));
					album.setTotalImageCount(album.getTotalImageCount() + 1);
					album.setImagesCount(album.getImagesCount() + 1);
					albumList.add(album);
				}
			}else{
				Album album = new Album();
				album.albumId = timeLine;
				album.imagesList.add(shortInfos.get(i));
				album.setImagesCount(album.getImagesCount() + 1);
				album.setTotalImageCount(album.getTotalImageCount() + 1);
				albumList.add(album);
			}
		}
		return albumList;
	}
	/**
	 * Same grouping as getPhotosTimeLineAlbumList, but reads the time from getData and fills each
	 * album's short-info list instead of imagesList.
	 */
	private List<Album> getPhotosTimeLineAlbumListByShortImageInfo(List<ShortImageInfo> shortInfos) {
		
		List<Album> albumList = new ArrayList<Album>();
		for(int i = 0 ; i < shortInfos.size(); i++) {
			String timeLine = transferLongToDate(shortInfos.get(i).getData());
			if(albumList.size() > 0) {
				boolean isExist = false;
				for(int j = 0; j < albumList.size(); j++) {
					if(albumList.get(j).albumId.equalsIgnoreCase(timeLine)) {
						isExist = true;
						albumList.get(j).getShortImageInfos().add(shortInfos.get(i));
						albumList.get(j).setImagesCount(albumList.get(j).getImagesCount() + 1);
						albumList.get(j).setTotalImageCount(albumList.get(j).getTotalImageCount() + 1);
						break;
					}
				}
				if(!isExist) {
					Album album = new Album();
					album.albumId = timeLine;
					album.getShortImageInfos().add(shortInfos.get(i));
					album.setTotalImageCount(album.getTotalImageCount() + 1);
					album.setImagesCount(album.getImagesCount() + 1);
					albumList.add(album);
				}
			}else{
				Album album = new Album();
				album.albumId = timeLine;
				album.getShortImageInfos().add(shortInfos.get(i));
				album.setImagesCount(album.getImagesCount() + 1);
				album.setTotalImageCount(album.getTotalImageCount() + 1);
				albumList.add(album);
			}
		}
		return albumList;
	}
	
	/**
	 * Formats in the device's default time zone and locale, so one timestamp can fall on different
	 * day keys on devices set to different zones. A new formatter per call avoids sharing
	 * SimpleDateFormat, which is not thread-safe.
	 */
	private String transferLongToDate(long millSec){ 
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); 
	    Date date= new Date(millSec); 
	    return sdf.format(date); 
	 }
	/**
	 * With datLimit 0 the plain path is requested with no limit or offset parameters, leaving the
	 * range to the server.
	 */
	@Override
	public List<ImageInfo> getCloudPhotosImageInfos(long start, long datLimit)
			throws JSONException, BusinessException, IOException {
		ensureUrl();
		String uri = queryAllPhotoUrl;
		return convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(datLimit != 0
				? uri + "?limit=" + datLimit + "&offset=" + start : uri)));
	}
	
	/**
	 * Returns the number of ids sent when the delete succeeds, and 0 when it fails or nothing was
	 * chosen.
	 */
	@Override
	public int deleteImages(CloudImageChoose choosed)
			throws JSONException, IOException, BusinessException {

		List<ImageInfo> images = new ArrayList<ImageInfo>();
		int deleteCount = 0;
		List<ShortImageInfo> shortImages = new ArrayList<ShortImageInfo>();
		long start = 0;
		int count = choosed.getAllCount();
		// Pages use the same split as batchDeleteImage; all chosen ids from every page go out in
		// one delete request at the end.
		if(count > 500) {
				long turns = count % 500 == 0 ? count / 500 : count / 500 + 1;
				for(int i = 0; i < turns; i++) {
					start = i * 500;
					int datLimit = (int) (count - start > 500 ? 500 : count - start);
					pagedDeleteShortImages(choosed, (int) start, datLimit, 0, shortImages);
				}
				if (deleteShortImages(shortImages)) {
					deleteCount = shortImages.size();
				}
		} else {
				// Fetches the first 500 items of the whole listing from offset 0, which covers the
				// account when getAllCount is at most 500.
				pagedDeleteImages(choosed, (int) start, 500, 0, images);
				if (deleteImages(images)) {
					deleteCount = images.size();
				}
		}
		return deleteCount;
	}
	
	
	/**
	 * Both branches collect ShortImageInfo items from the v6 album listing, so deletion always
	 * goes through deleteShortImages, whatever the count.
	 */
	@Override
	public int deleteImagesV6(String cloudAlbumKey, CloudImageChoose choosed) throws JSONException, IOException, BusinessException {
		List <ShortImageInfo> images = new ArrayList<ShortImageInfo>();
		int deleteCount = 0;
		long start = 0;
		int count = choosed.getAllCount();
		if(count >500){
			int turns = count % 500 == 0 ? count / 500 : count / 500 + 1;
			for(int i=0; i<turns; i++){
				start = i * 500;
				int datLimit = (int) (count - start > 500 ? 500 : count - start);
				// getShortImages throws BusinessException when the echoed offset or limit differs
				// from this page's, which stops the loop before any delete is sent.
				pagedDeleteImagesV6(cloudAlbumKey ,choosed, (int) start, datLimit, 0, images);
			}
			if(deleteShortImages(images)){
				deleteCount = images.size();
			}
		}else{
			pagedDeleteImagesV6(cloudAlbumKey, choosed , (int)start, 500, 0, images);
			if(deleteShortImages(images)){
				deleteCount = images.size();
			}
		}
		return deleteCount;
	}

	
	@Override 
	public List<Album>getCloudPhotosAlbumPaged(long start, long datLimit) throws JSONException, IOException, BusinessException {
		ensureUrl();
		String uri = queryAllPhotoUrl;
		// With datLimit non-zero, the limit and offset are passed as query parameters and the
		// parsed images are grouped into per-day albums.
		List<ImageInfo> cloudInfos = convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(datLimit != 0
				? uri + "?limit=" + datLimit + "&offset=" + start : "")));
		
		List<Album> albumList = getPhotosTimeLineAlbumList(cloudInfos);
		return albumList;
	}
	@Override
	public TimePhotoInfo getTimeImageList()throws JSONException, 
	IOException, BusinessException {
		ensureUrl();
		String uri = queryTimePhotoUrl;		
		// Requests only the first time album (offset 0, limit 1), while the returned count is the
		// server's total.
		String strResult = httpGetForText(PhotoUtils.getURIRoller(uri + "?offset=0&limit=1"));
		TimePhotoInfo info = converTimePhotosList(strResult);
		return info;
	}
	/**
	 * A false or missing boolean result throws BusinessException. A missing data object yields a
	 * TimePhotoInfo with count 0 and an empty album list.
	 */
	private TimePhotoInfo converTimePhotosList(String jsonStr)
			throws JSONException, IOException, BusinessException {
		TimePhotoInfo photoInfo = new TimePhotoInfo();
		List<TimeAlbum> albumlist = new ArrayList<TimeAlbum>();
		JSONObject data = new JSONObject(jsonStr);
		boolean results = data.optBoolean("result");
		if(!results) {
            throw new BusinessException("Query TimeImageList error,errorCode:" + results + ",response:" + data.toString());
        }
		JSONObject datas = data.optJSONObject("data");
		if(datas != null){
			photoInfo.setCount(datas.optInt("total"));
			JSONArray array = datas.optJSONArray("albums");
			if(array != null && array.length() > 0){
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					if(obj != null)
					{
						TimeAlbum album = new TimeAlbum();
						album.setMainTitle(obj.optString("customTitle"));
						album.setLocation(obj.optString("location"));
						album.setOriginTime(obj.optString("originTime"));
						album.setFirstTitle(obj.optString("mainTitle"));
						album.setSecondTitle(obj.optString("subTitle"));
						JSONArray thumbnails = obj.optJSONArray("thumbnails");
						if(thumbnails != null && thumbnails.length() > 0 ){
							List<TimePhotoCover> thumbnail = new ArrayList<TimePhotoCover>();
							for (int j = 0; j < thumbnails.length(); j++) {
								JSONObject albumcover = thumbnails.optJSONObject(j);
								if(albumcover != null)
								{
									TimePhotoCover cover = new TimePhotoCover();
									cover.setThumbnail_600_url(albumcover.optString("url640"));
									cover.setMediaType(albumcover.optInt("mediaType"));
									// shape HORIZONTAL in any letter case maps to direction 1;
									// every other value, including a missing shape, maps to 2.
									if(albumcover.optString("shape").equalsIgnoreCase("HORIZONTAL"))
									{
										cover.setDirectionType(1);
									}else{
										cover.setDirectionType(2);
									}
									thumbnail.add(cover);
									
								}
							}
							// An album without thumbnails never gets setThumbnails, so it keeps
							// TimeAlbum's default for that field.
							album.setThumbnails(thumbnail);
						}
						albumlist.add(album);
					}
				}
			}
		}
		photoInfo.setTimeAlbums(albumlist);
		return photoInfo;
	}
	
	@Override
	public IntelligentAlbums getIntelligentAlbums() throws JSONException, IOException, BusinessException{
		ensureUrl();
		String uri = queryIntelligentAlbumsUrl;		
		// Asks for the first three smart albums; total, offset, limit and allAlbumUrl come back as
		// the server reports them.
		String strResult = httpGetForText(PhotoUtils.getURIRoller(uri + "?offset=0&limit=3"));
		IntelligentAlbums intelligentAlbumsList = convertToIntelligentAlbums(strResult);
		return intelligentAlbumsList;
	}
	
	private IntelligentAlbums convertToIntelligentAlbums(String jsonStr) throws JSONException, IOException, BusinessException{
		
		IntelligentAlbums intelligentAlbums = new IntelligentAlbums();
		List<IntelligentAlbums.IntelligentAlbum> intelligentAlbumList = new ArrayList<IntelligentAlbums.IntelligentAlbum>();
		JSONObject data = new JSONObject(jsonStr);
		boolean result = data.optBoolean("result");
		if(!result){
			throw new BusinessException("Query intelligent album error , response : " + data.toString());
		}
		JSONObject datas = data.optJSONObject("data");
		if(datas != null){
			intelligentAlbums.setTotal(datas.optLong("total"));
			intelligentAlbums.setOffset(datas.optInt("offset"));
			intelligentAlbums.setLimit(datas.optInt("limit"));
			intelligentAlbums.setAllAlbumUrl(datas.optString("allAlbumUrl"));
			JSONArray albums = datas.optJSONArray("albums");
			// This early return skips setAlbums, so an empty albums array leaves the
			// IntelligentAlbums list at its default, unlike the normal path, which sets a list.
			if(albums == null || albums.length() <= 0){
				return intelligentAlbums;
			}
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.optJSONObject(i);
				if(album != null){
					IntelligentAlbums.IntelligentAlbum _intelligentAlbum = new IntelligentAlbums.IntelligentAlbum();
					_intelligentAlbum.setTitle(album.optString("title"));
					_intelligentAlbum.setId(album.optString("id"));
					_intelligentAlbum.setAlbumUrl(album.optString("albumUrl"));
					JSONArray thumbnails = album.optJSONArray("thumbnails");
					if(thumbnails != null && thumbnails.length() > 0){
						List<IntelligentAlbums.IntelligentAlbum.AlbumThumbnail> thumbnailsList = new ArrayList<IntelligentAlbums.IntelligentAlbum.AlbumThumbnail>();
						for (int j = 0; j < thumbnails.length(); j++) {
							JSONObject thumbnail = thumbnails.optJSONObject(j);
							if(thumbnail != null){
								IntelligentAlbums.IntelligentAlbum.AlbumThumbnail cover = new IntelligentAlbums.IntelligentAlbum.AlbumThumbnail();
								cover.setPhotoId(thumbnail.optLong("photoId"));
								cover.setCoverUrl(thumbnail.optString("coverUrl"));
								thumbnailsList.add(cover);
							}
						}
						_intelligentAlbum.setThumbnails(thumbnailsList);
					}
					intelligentAlbumList.add(_intelligentAlbum);
				}
			}
		}
		intelligentAlbums.setAlbums(intelligentAlbumList);
		return intelligentAlbums;
	}

	
	@Override
	public List<ImageGroup> getCloudPhotoPedding(String albumName) throws JSONException,IOException{
		ensureUrl();
		String uri = queryPhotoPeddingUrlV6;
		// albumName is sent as the albumId query value, unencoded.
		String strResult = httpGetForText(PhotoUtils.getURIRoller(uri + "?albumId=" + albumName));
		List<ImageGroup> groupList = getImageGroupByResponse(strResult);
		return groupList;
	}
	
	/**
	 * A missing or false result gives an empty list rather than an exception. Each data entry
	 * becomes one group with its photos as ShortImageInfo items holding id and sourceType.
	 */
	private List<ImageGroup> getImageGroupByResponse(String jsonStr) throws JSONException{
		
		List<ImageGroup> groupList = new ArrayList<ImageGroup>();
		JSONObject data = new JSONObject(jsonStr);
		boolean result = data.optBoolean("result", false);
		if(!result){
			return groupList; 
		}else{
			JSONArray datas = data.optJSONArray("data");
			int length = datas.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = datas.getJSONObject(i);
				if(obj != null){
					ImageGroup group = new ImageGroup();
					group.setCount(obj.optInt("total"));
					String type = obj.optString("type");
					// PHOTO in any case maps to type 2 and AD to type 1; any other type string
					// leaves the group's type unset.
					if(type.equalsIgnoreCase("PHOTO")){
						group.setType(2);
					}else if(type.equalsIgnoreCase("AD")){
						group.setType(1);
					}
					group.setTime(obj.optLong("date"));
					// The group is added before its photos are attached; since the list holds the
					// same object, the photos added below still appear in it.
					groupList.add(group);
					JSONArray photoArray = obj.optJSONArray("photos");
					int count = photoArray == null ? 0 : photoArray.length();
					for (int j = 0; j < count; j++) {
						JSONObject photo = photoArray.optJSONObject(j);
						if(photo != null){
							ShortImageInfo shortImageInfo = new ShortImageInfo();
							shortImageInfo.set_id(photo.optLong("id"));
							shortImageInfo.setSourceType(photo.optInt("sourceType"));
							group.addImgeInfo(shortImageInfo);
						}
					}
				}
			}
		}
		return groupList;
	}
	
	@Override
	public List<ShortImageInfo> getCloudPhotosV6(String albumId,
			int offset, int limit) throws JSONException, IOException,
			BusinessException {
		
		// Posts through postJsonForJsonWithCharset rather than the gzip helpers. Paging fields are
		// sent only when limit is non-zero, and getShortImages then checks that the reply echoes
		// the same offset and limit.
		ensureUrl();
		String uri = queryPhotoInfosV6;
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(uri);
		JSONObject body = new JSONObject();
		body.put("albumId", albumId);
		if (limit != 0) {
			body.put("offset", offset);
			body.put("limit", limit);
		}
		String strResult = httpMachine.postJsonForJsonWithCharset(uriRoller,body.toString());
		List<ShortImageInfo> shortInfoList = getShortImages(strResult , offset , limit);
		return shortInfoList;
	}
	

	@Override
	public List<ShortImageInfo> getCloudPhotosV6(String albuIid, List<String> photoIds) throws JSONException,
			IOException, BusinessException {
		// Returns the shared immutable empty list, so callers must not add to the result of a null
		// or empty id list. No request is sent in that case.
		if(photoIds == null || photoIds.isEmpty()){
			return Collections.emptyList();
		}
		JSONObject body = new JSONObject();
		BizURIRoller uriRoller = PhotoUtils.getURIRoller("v6/photo/queryById");
		body.put("albumId", albuIid);
		body.put("gzip", false);
		JSONArray photoArray = new JSONArray();
		// org.json keeps the JSONArray reference, so ids put into photoArray after this line still
		// appear when the body is serialized.
		body.put("photoIds", photoArray);
		for (int i = 0; i < photoIds.size(); i++) {
			photoArray.put(photoIds.get(i));
		}
		String result = httpMachine.postJsonForJsonWithCharset(uriRoller, body.toString());
		List<ShortImageInfo> data = getShortImages(result);
		return data;
	}

	@Override
	public List<ImageInfo> getImageInfosV6(String albumId, int offset,
			int limit) throws JSONException, IOException, BusinessException {
		
		// Same request as the paged getCloudPhotosV6 but returns full ImageInfo records; the reply
		// is not written to the cache.
		ensureUrl();
		String uri = queryPhotoInfosV6;
		BizURIRoller uriRoller = PhotoUtils.getURIRoller(uri);
		JSONObject body = new JSONObject();
		body.put("albumId", albumId);
		if (limit != 0) {
			body.put("offset", offset);
			body.put("limit", limit);
		}
		String strResult = httpMachine.postJsonForJsonWithCharset(uriRoller,body.toString());
		List<ImageInfo> shortInfoList = getcloudImageInfos(strResult , offset , limit);
		return shortInfoList;
	}
	
	/**
	 * Parses the v6 queryById reply, where result is a boolean and data is a flat array. Full
	 * records go to the cache without a page index and short items come back to the caller.
	 */
	private List<ShortImageInfo> getShortImages(String jsonStr)
			throws JSONException, BusinessException {
		List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
		List<ImageInfo> list1 = new ArrayList<ImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		boolean results = data.optBoolean("result");
		if (!results) {
			throw new BusinessException("Query getShortImages error,errorCode:"
					+ results + ",response:" + data.toString());
		}
		JSONArray datas = data.optJSONArray("data");
		int length = datas.length();
		for (int i = 0; i < length; i++) {
			JSONObject obj = datas.getJSONObject(i);
			if (obj != null) {
				ImageInfo imageInfo = new ImageInfo();
				ShortImageInfo shortImageInfo = new ShortImageInfo();
				int mediaType = obj.optInt("mediaType");
				if(mediaType == 1) {// 视频
					
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("photoId");
				imageInfo.dataPath = obj.optString("largeUrl");
				imageInfo.title = obj.optString("photoName");
				imageInfo.orderTime = obj.optLong("sortTime");
				imageInfo.thumbnail = obj.optString("smallUrl");
				imageInfo.originalAdlerKey = obj.optString("checksum");
				imageInfo.supportRange = obj.optBoolean("supportRange");
				imageInfo.bucketDisplayName = obj.optString("albumName");
				imageInfo.mimeType = obj.optString("mediaType");
				imageInfo.size = obj.optLong("size");
				imageInfo.downUrl = obj.optString("downloadUrl");
				imageInfo.playUrl = obj.optString("playUrl");
				imageInfo.duration = obj.optLong("duration");
				imageInfo.thumbnail1080 = obj.optString("largeUrl");
				shortImageInfo.set_id(obj.optLong("photoId"));
				shortImageInfo.setData(obj.optLong("sortTime"));
				// groupKey is the same eight-digit day key used for the timeline albums, derived
				// from sortTime.
				shortImageInfo.setGroupKey(transferLongToDate(shortImageInfo.getData()));
				shortImageInfo.setOriginalAdlerKey(obj.optString("checksum"));
				list.add(shortImageInfo);
				list1.add(imageInfo);
			}
		}
		PhotoListCacheHelper.getInstance(TheApp.getApp()).putImageInfo(list1);
		return list;
	}
	
	/**
	 * Parses the v6 timeQuery reply, where result is an integer with 0 for success and the items
	 * sit under data.thumbnails, unlike the flat data array of the id-based query.
	 */
	private List<ShortImageInfo> getShortImages(String jsonString, int offset, int limit) throws JSONException, BusinessException {
		List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
		List<ImageInfo> list1 = new ArrayList<ImageInfo>();
		JSONObject jsonData = new JSONObject(jsonString);
		int error = jsonData.optInt("result");
		if (error != 0){
			throw new BusinessException("Query getShortImages error,errorCode:"
					+ error + ",response:" + jsonData.toString());
		}
		JSONObject datas = jsonData.optJSONObject("data");
		int datOffset = datas.optInt("offset");
		int datLimit = datas.optInt("limit");
		datas.optInt("total");
		// Paging is checked against the request. For example, asking for offset 500 and limit 500
		// when the server echoes limit 300 throws BusinessException, and nothing from that reply
		// is cached.
		if ((datOffset != offset) || ((datLimit != limit))){
			throw new BusinessException("Query getShortImages error" + "dataOffset != offset || datLimit != limit");
		}
		JSONArray shortImages = datas.optJSONArray("thumbnails");
		int length = shortImages.length();
		for (int i = 0; i < length ; i++){
			JSONObject obj = shortImages.getJSONObject(i);
			if (obj != null){
				ImageInfo imageInfo = new ImageInfo();
				ShortImageInfo shortImageInfo = new ShortImageInfo();
				int mediaType = obj.optInt("mediaType");
				if(mediaType == 1) {// 视频
					
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("photoId");
				imageInfo.dataPath = obj.optString("largeUrl");
				imageInfo.title = obj.optString("photoName");
				imageInfo.orderTime = obj.optLong("sortTime");
				imageInfo.thumbnail = obj.optString("smallUrl");
				imageInfo.originalAdlerKey = obj.optString("checksum");
				imageInfo.supportRange = obj.optBoolean("supportRange");
				imageInfo.bucketDisplayName = obj.optString("albumName");
				imageInfo.mimeType = obj.optString("mediaType");
				imageInfo.size = obj.optLong("size");
				imageInfo.downUrl = obj.optString("downloadUrl");
				imageInfo.playUrl = obj.optString("playUrl");
				imageInfo.duration = obj.optLong("duration");
				imageInfo.thumbnail1080 = obj.optString("largeUrl");
				shortImageInfo.set_id(obj.optLong("photoId"));
				shortImageInfo.setData(obj.optLong("sortTime"));
				shortImageInfo.setGroupKey(transferLongToDate(shortImageInfo.getData()));
				shortImageInfo.setOriginalAdlerKey(obj.optString("checksum"));
				list.add(shortImageInfo);
				list1.add(imageInfo);
			}
		}
		PhotoListCacheHelper.getInstance(TheApp.getApp()).putImageInfo(list1);
		return list;
	}
	
	/**
	 * Uses the same format and echo check as getShortImages with paging. Unlike it, this leaves
	 * the cache untouched and leaves playUrl and duration unset.
	 */
	private List<ImageInfo> getcloudImageInfos(String jsonString, int offset, int limit) throws JSONException, BusinessException {
		List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
		List<ImageInfo> list1 = new ArrayList<ImageInfo>();
		JSONObject jsonData = new JSONObject(jsonString);
		int error = jsonData.optInt("result");
		if (error != 0){
			throw new BusinessException("Query getcloudImageInfos error,errorCode:"
					+ error + ",response:" + jsonData.toString());
		}
		JSONObject datas = jsonData.optJSONObject("data");
		int datOffset = datas.optInt("offset");
		int datLimit = datas.optInt("limit");
		datas.optInt("total");
		if ((datOffset != offset) || ((datLimit != limit))){
			throw new BusinessException("Query getcloudImageInfos error" + "dataOffset != offset || datLimit != limit");
		}
		JSONArray shortImages = datas.optJSONArray("thumbnails");
		int length = shortImages.length();
		for (int i = 0; i < length ; i++){
			JSONObject obj = shortImages.getJSONObject(i);
			if (obj != null){
				ImageInfo imageInfo = new ImageInfo();
				ShortImageInfo shortImageInfo = new ShortImageInfo();
				int mediaType = obj.optInt("mediaType");
				if(mediaType == 1) {// 视频
					
					imageInfo = new VideoImageInfo();
				}
				imageInfo._id = obj.optLong("photoId");
				imageInfo.dataPath = obj.optString("largeUrl");
				imageInfo.title = obj.optString("photoName");
				imageInfo.orderTime = obj.optLong("sortTime");
				imageInfo.thumbnail = obj.optString("smallUrl");
				imageInfo.originalAdlerKey = obj.optString("checksum");
				imageInfo.supportRange = obj.optBoolean("supportRange");
				imageInfo.bucketDisplayName = obj.optString("albumName");
				imageInfo.mimeType = obj.optString("mediaType");
				imageInfo.size = obj.optLong("size");
				imageInfo.downUrl = obj.optString("downloadUrl");
				imageInfo.thumbnail1080 = obj.optString("largeUrl");
				shortImageInfo.set_id(obj.optLong("photoId"));
				shortImageInfo.setData(obj.optLong("sortTime"));
				shortImageInfo.setGroupKey(transferLongToDate(shortImageInfo.getData()));
				list.add(shortImageInfo);
				list1.add(imageInfo);
			}
		}
		return list1 ;
	}
	

	/**
	 * The map has count and data, like getCloudPhotosAlbum, but data is always a list of at most
	 * three non-video ImageInfo covers.
	 */
	@Override 
	public HashMap<String, Object> getCloudPhotoCover() throws IOException, JSONException {
		ensureUrl();
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<ImageInfo> cloudInfos = new ArrayList<ImageInfo>();
		String strResult = httpGetForText(PhotoUtils.getURIRoller(queryStatisticsUrl));
		JSONObject jsonobj = new JSONObject(strResult);
		int errorcode = jsonobj.optInt("result");
		int photo_count = 0;
		if(errorcode == 0) {
			photo_count = jsonobj.optInt("photo_count");
		}
		String uri = queryAllPhotoUrl;
		if ( photo_count == 0) {
			map.put("count", photo_count);
			map.put("data", cloudInfos);
			return map;
		}
		if(photo_count > 500) {
			// For 1200 photos the loop allows three pages, (0, 500), (500, 500) and (1000, 200),
			// but usually ends on the first page once three covers are found.
			long turns = photo_count / 500 + 1;
			long start;
			int datLimit;
			for(int i = 0; i < turns; i++) {
				start = i * 500;
				datLimit = (int) (photo_count - start > 500 ? 500 : photo_count - start);
				List<ImageInfo> temp = convertPhotoCloudCover(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + datLimit + "&offset=" + start)));
				// Takes only what is still missing. If the first page gave 2 covers, a second
				// page's 3 contribute 1, since subList takes min(3, 3 - 2) items.
				cloudInfos.addAll(temp.subList(0, Math.min(temp.size(), PHOTO_CLOUD_COVER_NUMBER - cloudInfos.size())));
				// The loop breaks once the collected size reaches PHOTO_CLOUD_COVER_NUMBER. Only
				// the covers still needed are taken from a page, so a page that adds fewer keeps the walk going.
				if (cloudInfos.size() >= PHOTO_CLOUD_COVER_NUMBER) {
					break;
				}
			}
		} else {
			// Up to 500 photos, one request covers the library, and convertPhotoCloudCover itself
			// caps the result at three.
			List<ImageInfo> temp = convertPhotoCloudCover(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + photo_count + "&offset=0")));
			cloudInfos.addAll(temp);
		}
		map.put("count", photo_count);
		map.put("data", cloudInfos);
		return map;
	}
	
	@Override 
	public int getCloudPhotoCount() throws IOException, JSONException {
		ensureUrl();
		// Same statistics call as getAlbumStatistics; a non-zero result reads as 0 photos.
		String strResult = httpGetForText(PhotoUtils.getURIRoller(queryStatisticsUrl));
		JSONObject jsonobj = new JSONObject(strResult); 
		int errorcode = jsonobj.optInt("result");
		int photo_count = 0;
		if(errorcode == 0) {
			photo_count = jsonobj.optInt("photo_count");
		}
		
		
		return photo_count;
	}
	
	
	
	@Override
	public List<Album> getCloudPhotoInfos(long start, long datLimit)
			throws IOException, JSONException, BusinessException {
		
		ensureUrl();
		
		List<ImageInfo> cloudInfos = new ArrayList<ImageInfo>();
		
		List<Album> albumList = new ArrayList<Album>();
		
		String uri = queryAllPhotoUrl;
		// start and datLimit go straight into the query, so datLimit 0 asks the server for a limit
		// of 0. The items are then grouped by album name rather than by day.
		cloudInfos = convertPhotosList(httpGetForText(PhotoUtils.getURIRoller(uri + "?limit=" + datLimit + "&offset=" + start)));
		
		albumList = getAlbumList(cloudInfos);
		return albumList;
	}

	/**
	 * Groups by bucketDisplayName. The first image seen for a name supplies that album's albumId.
	 * A null list gives an empty result.
	 */
	private List<Album> getAlbumList(List<ImageInfo> dataList) {
		
		List<Album> rs = new ArrayList<Album>();
		
		if ( dataList == null ) {
			return rs;
		}
		
		Map<String, Album> albumListMap = new HashMap<String, Album>();
		
		Album album = null;
		
		for ( ImageInfo temp : dataList ) {
			album = albumListMap.get(temp.bucketDisplayName);
			
			if ( album == null ) {
				album = new Album();
				album.albumName = temp.bucketDisplayName;
				album.albumId = temp.bucketId;
				
				albumListMap.put(temp.bucketDisplayName, album);
			}
			
			album.imagesList.add(temp);
		}
		
		Collection<Album> albums = albumListMap.values();
		
		// Counts are set from the final list sizes. HashMap value order is not defined, so albums
		// can come back in a different order from the images.
		for ( Album temp : albums ){
			temp.setImagesCount(temp.imagesList.size());
			temp.setTotalImageCount(temp.imagesList.size());
			
			rs.add(temp);
		}
				
		return rs;
	}

	/**
	 * Collects at most three non-video entries from one page; entries with mediaType 1 get a fresh
	 * VideoImageInfo that is never added. A non-zero result gives an empty list.
	 */
	private List<ImageInfo> convertPhotoCloudCover(String jsonStr) throws JSONException {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		JSONObject data = new JSONObject(jsonStr);
		int errorCode = data.optInt("result");
		if(errorCode == 0) {
			JSONArray array = data.optJSONArray("data");
			int count = array.length();
			for(int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				if(obj != null) {
					ImageInfo imageInfo = new ImageInfo();
					int mediaType = obj.optInt("mediaType");
	        		if(mediaType == 1) {// 视频
					
						imageInfo = new VideoImageInfo();
					}else {
						imageInfo._id = obj.optLong("id");
		        		imageInfo.title = obj.optString("name");
		        		imageInfo.orderTime = obj.optLong("orderTime");
		        		imageInfo.dataPath = obj.optString("url");
						imageInfo.thumbnail = obj.optString("thumbnail");
						imageInfo.thumail_200_url = obj.optString("thumb200");
						imageInfo.originalAdlerKey = obj.optString("origin");
						imageInfo.supportRange = obj.optBoolean("supportRange");
		        		imageInfo.bucketId = obj.optString("albumid");
		        		imageInfo.bucketDisplayName = obj.optString("albumName");
		        		imageInfo.updateTime = obj.optLong("updateTime");
		        		imageInfo.mimeType = obj.optString("mediaType");
						imageInfo.size = obj.optLong("size");
						imageInfo.cacheKey = obj.optString("cacheKey");
						imageInfo.downUrl = obj.optString("downurl");
						
						// The size check comes before add, so the fourth qualifying entry triggers
						// the return and the list holds exactly three.
						if ( list.size() >= 3 ) {
							return list;
						}
						
						list.add(imageInfo);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Answers 0 for any bucketId without a request; nothing in this class counts media per album.
	 */
	@Override
	public int getMediaCountByAlbum(String bucketId) {
		return 0;
	}
	
	@Override
	public List<ImageInfo> getImageListByTimelineSorted(String timeline, int start, int datLimit) {
		return null;
	}
	
	@Override
	public List<Album> getTimelineAlbumList() {
		return null;
	}
	
	@Override
	public List<ImageInfo> getImageListByTimeline(String timeline, int start, int datLimit) {
		return null;
	}
	
	@Override
	public Album getAlbumByTimeline(String timeline) {
		return null;
	}
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String bucketId, int start,
			int datLimit, boolean fromMedia) {
		return null;
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String bucketId, int start,
			int datLimit, boolean fromMedia,
			Map<String, PrivateDBImageVO> privateDBImageInfos) {
		return null;
	}

	@Override
	public List<ImageInfo> getImageListByAlbumAndTimeline(String bucketId,
			String timeline, int start, int limit, boolean isByTimeline,
			String type, Map<String, PrivateDBImageVO> privateDBImageInfos) {
		return null;
	}
	
	@Override
	public Album getAlbumByAlbumKey(String bucketId) {
		return null;
	}

	@Override
	public List<ImageInfo> getAllImageList() {
		return null;
	}
	
	@Override
	public List<ImageInfo> getAllImageList(int limit, int lastid) {
		return null;
	}
	
	/**
	 * Accepts the operations and applies none of them; ContentProvider batches have no effect on
	 * this remote DAO.
	 */
	@Override
	public void batchUpdateImage(ArrayList<ContentProviderOperation> operations) {
	}

	@Override
	public List<Album> getHotAlbumList() {
		return null;
	}

	@Override
	public List<ImageInfo> getInvalidModifiedDateImageList() {
		return null;
	}

	@Override
	public List<ImageInfo> getNewImageByTimeLine(String lastId) {
		return null;
	}

	@Override
	public List<Album> getNewTimelineAlbumList() {
		return null;
	}

	@Override
	public List<List<Album>> getSimpleAlbumList() {
		return null;
	}

	@Override
	public List<Album> getTimelineAlbumListByAlbumKey(String albumKey) {
		return null;
	}

	@Override
	public List<Album> getBaseAlbumList() {
		return null;
	}

	@Override
	public Album getAlbumByAlbumKeyAndTimeLine(String bucketId, String lastId) {
		return null;
	}

	/**
	 * Reports 0 without querying the server.
	 */
	@Override
	public long getImageSizeCount() {
		return 0;
	}

}
