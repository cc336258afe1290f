/*
 * Talks to the cloud recycle bin for photos and videos over HTTP. It reads the item count and
 * total size, pages through deleted items, and deletes or restores items either by id or all at
 * once with an exclusion list. Every public request method first runs ensureUrl so the relative
 * endpoint paths are set, then builds a URIRoller through PhotoUtils and sends the request with
 * one shared HttpRequestMachine. Listing responses become ImageInfo objects, and one path groups
 * them into Album objects keyed by the day each item was deleted. After a successful per-id delete
 * or restore, local private-database rows found by each item's original adler key get their backup
 * tag rewritten.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存取云端回收站图片及恢复
 */
public class RecycleImageDaoImpl {

	/**
	 * Created lazily by getInstance, so it holds the Context given by the first caller.
	 */
	private static RecycleImageDaoImpl instance = null;
	private DBImageChooserDao dbChooserDao;

	/**
	 * Relative endpoint paths stay null until ensureUrl fills them; every request method calls
	 * ensureUrl before reading them.
	 */
	private String queryAllImageCount = null;
	private String queryRecycleUrl = null;
	private String deleteRecycleSingleUrl = null;
	private String deleteRecycleAllUrl = null;
	private String restoreRecycleSingleUrl = null;
	private String restoreRecycleAllUrl = null;

	private Context context;
	/**
	 * Shared by all requests of this instance; it performs the GET and the JSON POST calls.
	 */
	private HttpRequestMachine httpMachine;
	/**
	 * Local store of backed-up images, searched by adler key when rows are retagged after a delete
	 * or restore.
	 */
	private ImagePrivateDBDao privateDBDao = null;
	private static final String dataformat = "yyyy-MM-dd";

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * context argument and return the existing object.
	 */
	public static synchronized RecycleImageDaoImpl getInstance(Context context) {
		if (instance == null) {
			instance = new RecycleImageDaoImpl(context);
		}
		return instance;
	}

	public RecycleImageDaoImpl(Context context) {
		this.context = context;
		this.privateDBDao = new ImagePrivateDBDao();
		this.httpMachine = new HttpRequestMachine();
		this.dbChooserDao = new DBImageChooserDao();
	}

	/**
	 * Each path is set only while it is still null, so repeated calls change nothing after the
	 * first.
	 */
	private void ensureUrl() {
		if (queryAllImageCount == null)
			queryAllImageCount = "v5/recycle/count";
		if (queryRecycleUrl == null)
			queryRecycleUrl = "v5/recycle/query";
		if (deleteRecycleSingleUrl == null)
			deleteRecycleSingleUrl = "v5/recycle/delete";
		if (restoreRecycleSingleUrl == null)
			restoreRecycleSingleUrl = "v5/recycle/recover";
		if (deleteRecycleAllUrl == null)
			deleteRecycleAllUrl = "v5/recycle/deleteAll";
		if (restoreRecycleAllUrl == null)
			restoreRecycleAllUrl = "v5/recycle/recoverAll";
	}

	private String httpGetForText(URIRoller roller) throws IOException {
		return httpGetForText(roller, false);
	}

	/**
	 * Reads the whole body as bytes, optionally un-gzips it, and decodes it as UTF-8; the
	 * one-argument overload passes useGZip false.
	 */
	private String httpGetForText(URIRoller roller, boolean useGZip)
			throws IOException {
		byte[] bytes = httpMachine.getForBytes(roller);
		if (useGZip)
			bytes = GzipUtil.ungzip(bytes);
		return new String(bytes, "UTF-8");
	}

	private String httpPostForText(URIRoller roller, String jsonStr,
			boolean useGzip) throws IOException {
		byte[] bytes = jsonStr.getBytes();
		if (useGzip)
			bytes = GzipUtil.gzip(bytes);
		byte[] result = httpMachine.postForBytes(roller, bytes);
		if (useGzip)
			result = GzipUtil.ungzip(result);
		return new String(result, "UTF-8");
	}

	/**
	 * 查询云端回收站总数及总容量
	 */
	public HashMap<String, Long> getAllPhotoParams() {
		// Returns a map with keys count and size when the server reports result true, and null
		// when result is false or missing, since optBoolean yields false for an absent key.
		ensureUrl();
		HashMap<String, Long> params = new HashMap<String, Long>();
		URIRoller uriRoller = PhotoUtils.getURIRoller(queryAllImageCount);
		String responseMsg;
		try {
			responseMsg = httpGetForText(uriRoller);
			JSONObject jsonObject = new JSONObject(responseMsg);
			boolean result = jsonObject.optBoolean("result");
			// getJSONObject throws when data is missing or not an object, even if result is false;
			// that failure, like a network or parse error, is rethrown by the catch below as
			// IllegalArgumentException.
			JSONObject data = jsonObject.getJSONObject("data");
			if (result) {
				long count = data.optLong("count");
				long size = data.optLong("size");
				params.put("count", count);
				params.put("size", size);
				return params;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	public Map<String, Object> getFirstPageInfos(int limit) throws JSONException,
			IOException, BusinessException {
		ensureUrl();
		List<Album> albumList = new ArrayList<Album>();
		Map<String, Object> returnMap = new HashMap<String, Object>();
		// Fetches the count first and then asks for exactly that many items from offset 0, so the
		// whole recycle bin comes back in one listing request.
		HashMap<String, Long> params = getAllPhotoParams();
		if (params == null) {
			throw new BusinessException("Query recycle count error");
		}
		// Both keys are present whenever the map is non-null, because getAllPhotoParams puts them
		// together.
		long count = params.get("count");
		long size = params.get("size");
		// With count 0 no listing request is sent and albums is an empty list.
		if (count != 0) {
			albumList = getImageAlbums(0, count);
		}
		returnMap.put("count", count);// 总数
		returnMap.put("size", size);// 容量
		returnMap.put("albums", albumList);// 相册列表
		return returnMap;
	}

	/**
	 * 云端回收站图片列表
	 * 
	 * @param offset
	 *            OffSet
	 * @param limit
	 *            Limit
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public List<Album> getImageAlbums(long offset, long limit)
			throws JSONException, IOException, BusinessException {
		// Sends the same query as getImageList but groups the items into day albums; for example
		// limit 50 and offset 100 give v5/recycle/query?limit=50&offset=100.
		ensureUrl();
		String url = "";
		JSONObject json = new JSONObject();
		// limit 为 0 时请求地址为空串
		if (limit != 0) {
			url = this.queryRecycleUrl + "?limit=" + limit + "&offset=" + offset;
		}
		
		URIRoller uri = PhotoUtils.getURIRoller(url);
		String response = httpGetForText(uri);

		return convert2PhotoList(response);
	}
	
	public List<ImageInfo> getImageList(int offset, int limit)
			throws JSONException, IOException, BusinessException {
		// Returns the items in server order without grouping them into albums.
		ensureUrl();
		String url = "";
		JSONObject json = new JSONObject();
		// limit 为 0 时请求地址为空串
		if (limit != 0) {
			url = this.queryRecycleUrl + "?limit=" + limit + "&offset=" + offset;
		}
		
		URIRoller uri = PhotoUtils.getURIRoller(url);
		String response = httpGetForText(uri);

		return convertPhotoList(response);
	}

	private List<Album> convert2PhotoList(String response)
			throws JSONException, BusinessException {
		
		List<ImageInfo> imagePath = new ArrayList<ImageInfo>();
		List<Album> abulms = new ArrayList<Album>();

		JSONObject jsonObject = new JSONObject(response);
		int errorCode = jsonObject.optInt("result");
		if (errorCode != 0) {
			throw new BusinessException("Query imageList error,errorCode:"
					+ errorCode + ",response:" + jsonObject.toString());
		}

		JSONArray datas = jsonObject.optJSONArray("data");

		int length = datas.length();
		JSONObject data = null;
		
		for (int i = 0; i < length; i++) {
			data = datas.getJSONObject(i);
			if (data == null) {
				continue;
			}
			ImageInfo image = new ImageInfo();
			int type = data.optInt("mediaType");
			if (type == 1) { // video
				image = new VideoImageInfo();
			}
			
			image._id = data.optLong("id");
			image.title = data.optString("name");
			image.deleteTime = data.optLong("deleteTime");
			image.dataPath = data.optString("url");
			image.remainDay = data.optInt("remainDay");
			image.thumbnail = data.optString("thumbnail");
			image.thumail_200_url = data.optString("thumb200"); 
			// size is read only in this converter; convertPhotoList leaves it at its default.
			image.size = data.optLong("size");
			image.originalAdlerKey = data.optString("origin");  //原图adler
			image.thumbnail1080 = data.optString("url1080"); //1080图
			imagePath.add(image);
		}
		List<Album> list = new ArrayList<Album>();
		list = getTimeLineAlbumList(imagePath);
		return list;
	}
	
	private List<ImageInfo> convertPhotoList(String response)
			throws JSONException, BusinessException {
		
		List<ImageInfo> imagePath = new ArrayList<ImageInfo>();

		JSONObject jsonObject = new JSONObject(response);
		int errorCode = jsonObject.optInt("result");
		if (errorCode != 0) {
			throw new BusinessException("Query imageList error,errorCode:"
					+ errorCode + ",response:" + jsonObject.toString());
		}

		JSONArray datas = jsonObject.optJSONArray("data");

		int length = datas.length();
		JSONObject data = null;
		
		for (int i = 0; i < length; i++) {
			data = datas.getJSONObject(i);
			if (data == null) {
				continue;
			}
			ImageInfo image = new ImageInfo();
			int type = data.optInt("mediaType");
			if (type == 1) { // video
				image = new VideoImageInfo();
			}
			
			image._id = data.optLong("id");
			image.title = data.optString("name");
			image.deleteTime = data.optLong("deleteTime");
			image.dataPath = data.optString("url");
			image.remainDay = data.optInt("remainDay");
			image.thumbnail = data.optString("thumbnail");
			image.thumail_200_url = data.optString("thumb200"); 
			image.originalAdlerKey = data.optString("origin");  //原图adler
			image.thumbnail1080 = data.optString("url1080"); //1080图
			imagePath.add(image);
		}
		return imagePath;
	}

	/**
	 * 删除云端回收站图片
	 * 
	 * @param list  List<Long> -- ids
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public Map<String, Object> deleteRecycleSingle(List<Long> list, List<ImageInfo> images)
			throws JSONException, IOException, BusinessException {
		// Posts {"ids":[...]} built from list and returns a map with result, ids, errcode and
		// errmsg. ids holds the server's data array only when result is true; otherwise it is
		// empty.
		ensureUrl();
		String url = this.deleteRecycleSingleUrl;
		Map<String, Object> map = new HashMap<String, Object>();
		JSONArray dataArr;
		String errmsg, errcode;
		List<ImageInfo> imagesPaths = new ArrayList<ImageInfo>();
		List<Long> listsuccess = new ArrayList<Long>();
		JSONObject paramJson = new JSONObject();
		JSONArray jsonIdArray = new JSONArray();
		
		for (Long id : list){
			jsonIdArray.put(id);
		}      
		paramJson.put("ids", jsonIdArray);
		
		URIRoller uriRoller = PhotoUtils.getURIRoller(url);
		String response = httpMachine.postJsonForJson(uriRoller,
				paramJson.toString());

		// Parsed outside the try, so a malformed response surfaces as the declared JSONException,
		// while a failure reading the data entries below is wrapped in IllegalArgumentException.
		JSONObject jsonObject = new JSONObject(response);
		boolean result;
		try {
			result = jsonObject.optBoolean("result");
			dataArr = jsonObject.optJSONArray("data");
			errmsg = jsonObject.optString("errmsg");
			errcode = jsonObject.optString("errcode");
			if (result) {
				int length = dataArr.length();
				for (int i = 0; i < length; i++) {
					listsuccess.add(dataArr.getLong(i));
				}
			}
			map.put("result", result); // 是否删除成功
			map.put("ids", listsuccess); // 删除成功图片id
			map.put("errcode", errcode); // 错误码
			map.put("errmsg", errmsg); // 失败原因
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		
		// 删除缓存数据库中备份图片信息
		if (result) {
			// For each confirmed id, takes the first image in images with that _id; confirmed ids
			// with no match are skipped, so images must carry the requested items for their local
			// rows to change. The cost is confirmed ids times images.
			for (int i=0; i<listsuccess.size(); i++) {			
				for (int j=0; j<images.size(); j++) {
					if (listsuccess.get(i) == images.get(j)._id) {
						imagesPaths.add(images.get(j));
						break;
					}
				}
			}
			// Local rows are retagged only for confirmed ids; a failed request leaves them
			// untouched.
			removeImageBackupInfoFromCache(imagesPaths);
		}			
		return map;
	}

	/**
	 * 删除云端回收站所有图片
	 * 
	 * @param list
	 *            List<Long> -- excludeIds
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public boolean deleteRecycleAll(List<Long> list) 
			throws JSONException, IOException, BusinessException {
		// Deletes everything in the bin except the ids in list, sent as excludeIds; an empty list
		// sends an empty array. Only the result flag comes back, and no local rows are retagged
		// here.
		ensureUrl();
		String url = this.deleteRecycleAllUrl;
		JSONObject paramJson = new JSONObject();
		JSONArray jsonIdArray = new JSONArray();
		
		for (Long id : list){
			jsonIdArray.put(id);
		}		
		paramJson.put("excludeIds", jsonIdArray);

		boolean result ;
		String response;		

		URIRoller uriRoller = PhotoUtils.getURIRoller(url);
		response = httpMachine.postJsonForJson(uriRoller,
				paramJson.toString());

		try {
			JSONObject jsonObject = new JSONObject(response);
			result = jsonObject.optBoolean("result");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

		return result;
	}

	/**
	 * 恢复云端回收站图片
	 * 
	 * @param list  List<Long> -- ids
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public Map<String, Object> restoreSingleRecycle(List<Long> list, List<ImageInfo> images)
			throws JSONException, IOException, BusinessException {
		// Follows the same steps as deleteRecycleSingle against the recover endpoint, with the
		// same map keys, but afterwards sets backup tag 1 instead of 3 on the matching local rows.
		ensureUrl();
		String url = this.restoreRecycleSingleUrl;
		Map<String, Object> map = new HashMap<String, Object>();
		JSONArray dataArr;
		String errmsg, errcode;
		List<ImageInfo> imagesPaths = new ArrayList<ImageInfo>();
		List<Long> listsuccess = new ArrayList<Long>();
		JSONObject paramJson = new JSONObject();
		JSONArray jsonIdArray = new JSONArray();
		
		for (Long id : list){
			jsonIdArray.put(id);
		}      
		paramJson.put("ids", jsonIdArray);
		
		URIRoller uriRoller = PhotoUtils.getURIRoller(url);
		String response = httpMachine.postJsonForJson(uriRoller,
				paramJson.toString());

		JSONObject jsonObject = new JSONObject(response);
		boolean result;
		try {
			result = jsonObject.optBoolean("result");
			dataArr = jsonObject.optJSONArray("data");
			errmsg = jsonObject.optString("errmsg");
			errcode = jsonObject.optString("errcode");
			if (result) {
				int length = dataArr.length();
				for (int i = 0; i < length; i++) {
					listsuccess.add(dataArr.getLong(i));
				}
			}
			map.put("result", result); // 是否恢复成功
			map.put("ids", listsuccess); // 恢复成功图片id
			map.put("errcode", errcode); // 错误码
			map.put("errmsg", errmsg); // 失败原因
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		
		// 更新缓存数据库中备份图片信息
		if (result) {
			for (int i=0; i<listsuccess.size(); i++) {			
				for (int j=0; j<images.size(); j++) {
					if (listsuccess.get(i) == images.get(j)._id) {
						imagesPaths.add(images.get(j));
						break;
					}
				}
			}
			updateImageInfoFromCache(imagesPaths);
		}
		return map;
	}

	/**
	 * 恢复云端回收站所有图片
	 * 
	 * @param list
	 *            List<Long> -- excludeIds
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public Map<String, Object> restoreAllRecycle(List<Long> list) 
			throws JSONException, IOException, BusinessException {
		// Restores everything except the excludeIds. Here data is a single number, the restored
		// count, not an id array.
		ensureUrl();
		String url = this.restoreRecycleAllUrl;
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject paramJson = new JSONObject();
		JSONArray jsonIdArray = new JSONArray();
		
		for (Long id : list){
			jsonIdArray.put(id);
		}		
		paramJson.put("excludeIds", jsonIdArray);

		boolean result ;
		long count ;
		String errcode, errmsg, response;		

		URIRoller uriRoller = PhotoUtils.getURIRoller(url);
		response = httpMachine.postJsonForJson(uriRoller,
				paramJson.toString());

		try {
			JSONObject jsonObject = new JSONObject(response);
			result = jsonObject.optBoolean("result");
			count = jsonObject.optLong("data");
			// On success the map holds result and data, and on failure result, errcode and errmsg,
			// so callers must check result before reading the other keys.
			if (result) {
				map.put("result", result); // 是否恢复成功
				map.put("data", count); // 恢复成功的图片数量
			} else {
				errcode =  jsonObject.optString("errcode");
				errmsg =  jsonObject.optString("errmsg");
				map.put("result", result); // 是否恢复成功
				map.put("errcode", errcode); // 错误码
				map.put("errmsg", errmsg); // 失败原因
			}		
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

		return map;
	}

	/**
	 * 以删除日期分类图片
	 */
	public static List<Album> getTimeLineAlbumList(List<ImageInfo> list) {
		// Groups items by the yyyyMMdd string of deleteTime, one Album per distinct day, with
		// albums ordered by the first item seen for each day and items kept in input order.
		// Finding the album is a linear scan, so n items over d days cost about n times d
		// comparisons. Example: items deleted at 10:00 and 18:00 on one day and one on the next
		// day give two albums with counts 2 and 1.
		List<Album> albumlist = new ArrayList<Album>();
		for (int i = 0; i < list.size(); i++) {
			boolean isExist = false;
			int position = 0;
			String albumId = transferLongToDate(
					list.get(i).deleteTime);
			// The outer size check only skips the scan while no album exists yet; both creating
			// branches do the same work.
			if (albumlist.size() > 0) {
				for (int j = 0; j < albumlist.size(); j++) {
					if (albumlist.get(j).albumId.equalsIgnoreCase(albumId)) {
						isExist = true;
						position = j;
						break;
					}
				}
				if (isExist) {
					albumlist.get(position).imagesList.add(list.get(i));
					// Both counters grow by one for each item added to the album.
					albumlist.get(position).setImagesCount(albumlist.get(position)
							.getImagesCount() + 1);
					albumlist.get(position).setTotalImageCount(albumlist
							.get(position).getTotalImageCount() + 1);
				} else {
					Album bean = new Album();
					bean.albumId = albumId;
					bean.imagesList.add(list.get(i));
					bean.setTotalImageCount(bean.getTotalImageCount() + 1);
					bean.setImagesCount(bean.getImagesCount() + 1);
					albumlist.add(bean);
				}
			} else {
				Album bean = new Album();
				bean.albumId = albumId;
				bean.imagesList.add(list.get(i));
				bean.setImagesCount(bean.getImagesCount() + 1);
				bean.setTotalImageCount(bean.getTotalImageCount() + 1);
				albumlist.add(bean);
			}
		}
		
		return albumlist;
	}

	/**
	 * Formats in the device's default time zone, so the same millisecond value can fall on
	 * different days on different devices; for example 0 gives 19700101 in UTC. A new
	 * SimpleDateFormat per call avoids sharing that class, which is not thread-safe.
	 */
	public static String transferLongToDate(long millSec) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date(millSec);
		String formatDate = sdf.format(date);
		return formatDate;
	}
	
	/**
	 * 取出 data 数组中非空的 adler
	 */
	private List<String> buildDelExistList(JSONObject jsonObj) {
		List<String> existadLers = new ArrayList<String>();
		JSONArray jsonArray = jsonObj.optJSONArray("data");
		if (jsonArray == null || jsonArray.length() == 0)
			return existadLers;

		for (int i = 0; i < jsonArray.length(); i++) {
			String adler = jsonArray.optString(i);
			if (TextUtils.isEmpty(adler))
				continue;
			existadLers.add(adler);
		}

		return existadLers;
	}
	
	/**
	 * 删除备份图片状态
	 */
	private void removeImageBackupInfoFromCache(List<ImageInfo> images) {
		// Each image triggers one lookup by its original adler key; several local rows can share
		// one key, and all of them are retagged.
		for (ImageInfo image: images) {
			removeImageFromPrivateDB(image.originalAdlerKey);
		}
	}
	
	/**
	 * 更新备份图片状态
	 */
	private void updateImageInfoFromCache(List<ImageInfo> images) {
		for (ImageInfo image: images) {
			updateImageFromPrivateDB(image.originalAdlerKey);
		}
	}
	
	private void removeImageFromPrivateDB(String adLer) {

		// Sets backup tag 3 on every local row with this adler key; a null lookup result means
		// there is nothing to change.
		List<PrivateDBImageVO> dbImages = privateDBDao.getByAdler(adLer);
		if (dbImages == null)
			return;

		for (PrivateDBImageVO dbImage : dbImages) {
			privateDBDao.updateBackupTag(dbImage.uid, 3);
		}
	}
	
	private void updateImageFromPrivateDB(String adLer) {

		// Sets backup tag 1 on every local row with this adler key, returning early when the
		// lookup gives null.
		List<PrivateDBImageVO> dbImages = privateDBDao.getByAdler(adLer);
		if (dbImages == null)
			return;

		for (PrivateDBImageVO dbImage : dbImages) {
			privateDBDao.updateBackupTag(dbImage.uid, 1);
		}
	}

}
