/*
 * Matches the checksums of local images against the cloud's record of backed-up photos and stores
 * the result in the private image database. start wraps doStart with the app's background-task
 * counter. doStart scans all local media and moves database rows from each image's old uid to its
 * current uid. If the user is logged in, it posts the checksums to v5/backupedcompare, and the
 * reply's tags are written onto every row with a matching checksum. Cancellation sets a volatile
 * flag, which is checked between steps and throws UserCancelException.
 */
package com.lenovo.leos.cloud.sync.photo.util.checksum;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoImageChecksumTask {
	
	private static final String KEY_IS_COMPUTING = "computing";
	private static final String TAG = "AutoChecksumImageInfo";
	private static final String ORIGINAL_ADLER = "origin";
	private static final String COMPRESS_ADLER = "compressed";
	public static final String ZERO_LENGTH_COMPRESS_PHOTO_ADLER = "1";
	public static final String ORIGINAL_ADLER_PREFIX = "origin_";
	public static final String SETTING_PHOTO_LAST_MODIFY_TIME = "SETTING_PHOTO_LAST_MODIFY_TIME";
	private MediaManager mediaManager = LocalMediaManagerImpl.getInstance();
	/**
	 * Static but reassigned by every constructor, so all instances share the most recently created
	 * DAO.
	 */
	private static ImagePrivateDBDao privateDBDao;
	/**
	 * Volatile because cancel is called from a different thread than the one running start.
	 */
	private volatile boolean isCancel = false;
	private boolean isSuccess;
	private String cloudLastModify;
	private Context context;
	private HttpRequestMachine httpMachine;

	public AutoImageChecksumTask(Context context) {
		privateDBDao = new ImagePrivateDBDao();
		this.context = context;
		httpMachine = new HttpRequestMachine();
	}
	
	public boolean getSuccess(){
		return isSuccess;
	}

	/**
	 * Exceptions from doStart are caught here, so decreaseBackgroundTask still runs after a
	 * failure or a cancel.
	 */
	public void start(){
		ApplicationUtil.increaseBackgroundTask();
		LogUtil.devDebug(TAG, "start image checksum compare");
		long start = System.currentTimeMillis();
		try{
			// Reset so a task that is started again reports false unless that run succeeds.
			isSuccess = false;
			doStart();
		}catch(Exception ex){
			LogUtil.e(ex);
		}
		LogUtil.devDebug(TAG, "finish image checksum compare:" + (System.currentTimeMillis()-start));
		ApplicationUtil.decreaseBackgroundTask(context);
	}
	
	private void doStart() throws UserCancelException, IOException,
			com.lenovo.leos.cloud.sync.common.exception.UserCancelException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException,
			JSONException {
		long start =System.currentTimeMillis();
		List<ImageInfo> imageLst = scanLocalAllImage();
		LogUtil.d(TAG, "scanLocalAllImage:"+(System.currentTimeMillis()-start));
		// With no local media the task returns early, and isSuccess stays false.
		if (imageLst == null || imageLst.size() == 0) {
			return;
		}
		// The uid migration runs before the login check, so it also happens for logged-out users.
		updateOldUid(imageLst);
		if(!LsfWrapper.isUserLogin(context)){
			return;
		}
		validateLastModifyAndRefreshImage(buildCheckRequest(imageLst));
	}

	private void updateOldUid(List<ImageInfo> imageLst) throws UserCancelException {
		for (ImageInfo imageInfo : imageLst) {
			isCancelThrowException();
			String oldUID = PhotoUtils.getOldPhotoLocalUID(imageInfo);
			// Rows stored under the uid from the older scheme get the new uid, so later lookups by
			// the current uid find them.
			PrivateDBImageVO imageDB = privateDBDao.getByUidCached(oldUID);
			if(imageDB != null){
				imageDB.uid = PhotoUtils.getPhotoLocalUID(imageInfo);
				imageDB.save();
			}
		}
	}

	public void validateLastModifyAndRefreshImage(JSONArray array) throws IOException,
				UserCancelException,
				com.lenovo.leos.cloud.sync.common.exception.UserCancelException,
				ServiceException, ResourceNotFoundException,
				BadHttpCodeException, JSONException {
		isCancelThrowException();
		
		JSONObject jsonObject = doBackupChecksum(array);
		// Null means the server reply could not be parsed as JSON, and nothing is updated.
		if(jsonObject == null){
			return;
		}
		isCancelThrowException();
		
		// The last-modify setting is written only when the server reports that its checksum
		// computation has finished and a last_modify has been read.
		boolean finish = refreshImageCache(jsonObject);
		if(finish && cloudLastModify != null){
			SettingTools.saveString(SETTING_PHOTO_LAST_MODIFY_TIME, cloudLastModify);
		}
	}

	private boolean checkLastModifyChange() throws STAuthorizationException,
			com.lenovo.leos.cloud.sync.common.exception.UserCancelException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException,
			IOException, JSONException {
		// Cleared first so a failed or non-zero reply leaves no stale value behind.
		cloudLastModify = null;
		HttpURIMaker countAllURIMaker = Utility.getPhotoURIMaker(context, "v2/countall");
		String text =BaseNetWorker.doGet(context, countAllURIMaker);
		JSONObject jo = new JSONObject(text);
		if(jo.optInt("result") == 0){
			cloudLastModify = jo.optString("last_modify");
			// The default is an empty string, so on first use any value the cloud reports counts
			// as a change.
			String settingLastModify = SettingTools.readString(SETTING_PHOTO_LAST_MODIFY_TIME, "");
			if(!settingLastModify.equals(cloudLastModify)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新本地校验值缓存中“已备份”标签
	 * @return 返回云端是否已计算完成，如果仍在计算，返回false
	 */
	private boolean refreshImageCache(JSONObject jsonObject) throws UserCancelException, JSONException {
		int result = jsonObject.optInt("result", -1);
		// An unsuccessful reply throws IllegalArgumentException, which aborts the pass and is
		// logged by start.
		if (!HttpUtils.isSuccessBoolean(jsonObject)) {
			throw new IllegalArgumentException("云端返回result错误:" + jsonObject.toString());
		} 
		JSONObject data = jsonObject.getJSONObject("data");
		// A missing "computing" field defaults to 1, so the server is treated as still computing
		// and false is returned.
		int isComputing = data.optInt(KEY_IS_COMPUTING, 1);
		//刷新备份缓存
		long start = System.currentTimeMillis();
		refreshBackupedCacheNew(data);
		LogUtil.d(TAG, "refreshImageCache:"+(System.currentTimeMillis()-start));
		return isComputing == 0;
	}
	
	/**
	 * Updates backup tags one row at a time for each checksum in the reply, then passes the pass's
	 * mark to clearBackupTag.
	 */
	private void refreshBackupedCache(JSONObject data)throws UserCancelException, JSONException{
		JSONArray checksumLst = data.optJSONArray("checksumList");
		if (checksumLst != null) {
			long mark = SystemClock.uptimeMillis();
			for (int i = 0; i < checksumLst.length(); i++) {
				isCancelThrowException();
				JSONObject colorItem = (JSONObject) checksumLst.opt(i);
				if (colorItem != null) {
					findAdlerUpdateImageBackuped(colorItem, String.valueOf(mark));
				}
			}
			privateDBDao.clearBackupTag(String.valueOf(mark));
		}
		isCancelThrowException();
	}
	
	/**
	 * Batches the update by grouping checksums by their "value" tag, then runs one update per tag.
	 * For example, items {origin:a, compressed:b, value:1} and {origin:c, value:2} give {1:{a,b},
	 * 2:{c}}. Rows matching a or b get isBackup 1 and rows matching c get 2. Synchronized on the
	 * instance, so two threads cannot refresh through it at once.
	 */
	private synchronized void refreshBackupedCacheNew(JSONObject data)throws UserCancelException, JSONException{
		JSONArray checksumLst = data.optJSONArray("checksumList");
		if (checksumLst != null) {
			// Every row updated in this pass is stamped with the same uptime value, which is then
			// handed to clearBackupTag.
			long mark = SystemClock.uptimeMillis();
			Map<Integer, Set<String>> map = new HashMap<Integer, Set<String>>();
			for (int i = 0; i < checksumLst.length(); i++) {
				isCancelThrowException();
				JSONObject colorItem =  (JSONObject)checksumLst.opt(i);
				if(colorItem != null){
					// getInt throws if "value" is missing, which aborts the whole refresh before
					// any row is written.
					int backupTag = colorItem.getInt("value");
					Set<String> adlers = map.get(backupTag);
					if(adlers == null){
						// A set is used so a checksum listed twice under one tag is looked up only
						// once.
						adlers = new HashSet<String>();
						map.put(backupTag, adlers);
					}
					String origin = colorItem.optString(ORIGINAL_ADLER);
					if(!TextUtils.isEmpty(origin)){
						adlers.add(origin);
					}
					String compressed = colorItem.optString(COMPRESS_ADLER);
					if(!TextUtils.isEmpty(compressed)){
						adlers.add(compressed);
					}
				}
			}
			
			for(Map.Entry<Integer, Set<String>> items : map.entrySet()){
				int backupTag = items.getKey();
				List<PrivateDBImageVO> imageList = new ArrayList<PrivateDBImageVO>();
				for(String adler: items.getValue()){
					List<PrivateDBImageVO> imageListSub = privateDBDao.getByAdler(adler);
					imageList.addAll(imageListSub);
				}
				
				for(PrivateDBImageVO imageInfo : imageList){
					imageInfo.isBackup = backupTag;
					imageInfo.mark = mark;
				}
				privateDBDao.update(imageList);
			}
			
			privateDBDao.clearBackupTag(String.valueOf(mark));
			// Success requires only that checksumList was present. An empty list still counts.
			isSuccess = true;
		}
		isCancelThrowException();
	}

	private void findAdlerUpdateImageBackuped(JSONObject colorItem, String mark)
			throws JSONException {
		String originalAdler = colorItem.optString(ORIGINAL_ADLER);
		int backupTag = colorItem.getInt("value");
		if (!TextUtils.isEmpty(originalAdler)) {
			setImageBackupedCache(originalAdler, mark, backupTag);
		}
		String compressAdler = colorItem.optString(COMPRESS_ADLER);
		if (!TextUtils.isEmpty(compressAdler)) {
			setImageBackupedCache(compressAdler, mark, backupTag);
		}
	}

	private void setImageBackupedCache(String checksum, String mark, int backupTag){
		// A null result means no row has this checksum, so nothing is changed.
		List<PrivateDBImageVO> imageList = privateDBDao.getByAdler(checksum);
		if(imageList == null){
			return;
		}
		for(PrivateDBImageVO imageInfo : imageList){
			privateDBDao.updateBackupTag(imageInfo.uid, backupTag, mark);
		}
	}
	
	/**
	 * Authenticates with a token fetched for the photo service. A reply that is not valid JSON is
	 * logged and returned as null.
	 */
	private JSONObject doBackupChecksum(JSONArray array) throws IOException{
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getPhotoServer(),"v5/backupedcompare", lenovoId.getSt("photo.cloud.lps.lenovo.com"));
		long start = System.currentTimeMillis();
		String backupedChecksumJson = httpMachine.postJsonForJson(roller, array.toString());
		LogUtil.d(TAG, "doBackupChecksum:"+(System.currentTimeMillis()-start));
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(backupedChecksumJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * When isGzip is set, the request body is compressed and the reply is decompressed before it
	 * is decoded as UTF-8.
	 */
	private String postForText(URIRoller baseRoller, byte[] entity, boolean isGzip)
	        throws IOException {
		if (isGzip) {
			entity = GzipUtil.gzip(entity);
		}
		byte[] jpeg = httpMachine.postForBytes(baseRoller, entity);
		if (isGzip) {
			jpeg = GzipUtil.ungzip(jpeg);
		}
		String text = new String(jpeg, "UTF-8");
		return text;
	}

	private JSONArray buildCheckRequest(List<ImageInfo> imageLst) throws UserCancelException {
		JSONArray checkChecksumArr = new JSONArray();
		for (ImageInfo imageInfo : imageLst) {
			isCancelThrowException();
			buildRequestItem(checkChecksumArr, imageInfo);
		}
		return checkChecksumArr;
	}

	/**
	 * 生成请求项
	 */
	private void buildRequestItem(JSONArray checkChecksumArr, ImageInfo imageInfo) {
		// Images with no original checksum yet are left out of the request, because the compare
		// can only match on checksums.
		if(imageInfo == null || TextUtils.isEmpty(imageInfo.originalAdlerKey)){
			return;
		}
		JSONObject item = new JSONObject();
		try {
			item.put(ORIGINAL_ADLER, imageInfo.originalAdlerKey);
			item.put(COMPRESS_ADLER, imageInfo.originalAdlerKey);
			checkChecksumArr.put(item);
		} catch (JSONException e) {
			LogUtil.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * The cache key is prefixed with "origin_", for example "origin_" followed by the value of
	 * PhotoUtils.getLocalCacheKey.
	 */
	public static String getOriginalNameSizeKey(ImageInfo imageInfo){
		return ORIGINAL_ADLER_PREFIX + PhotoUtils.getLocalCacheKey(imageInfo);
	}
	
	private List<ImageInfo> scanLocalAllImage(){
		return mediaManager.getAllMediaList();
	}
	
	private void isCancelThrowException() throws UserCancelException {
		if(isCancel){
			throw new UserCancelException();
		}
	}
	
	/**
	 * Sets the flag checked between steps, and turns off HTTP requests registered under the
	 * calling thread's id.
	 */
	public void cancel(){
		isCancel = true;
		HttpRequestMachine.turnOffRequest(Thread.currentThread().getId());
	}
	
	public boolean isCancelled(){
		return isCancel;
	}
	
	/**
	 * Fetches v2/countall and stores its last_modify in settings only when result is 0. All errors
	 * are logged and swallowed.
	 */
	public static void saveLastModify2Setting(Context context){
		try{
			HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context, "v2/countall");
			String text = BaseNetWorker.doGet(context, uriMaker);
			JSONObject jo = new JSONObject(text);
			if (jo.optInt("result") == 0) {
				String lastModifyText = jo.optString("last_modify");
				SettingTools.saveString(SETTING_PHOTO_LAST_MODIFY_TIME, lastModifyText);
			}
		}catch(Exception ex){
			LogUtil.e(ex);
		}
	}
}
