/*
 * Copies a set of cloud photos into a target album with one JSON POST and turns the server reply
 * into ImageInfo objects. The constructor stores the album id and photo ids and creates the HTTP
 * client. When the task framework calls onTaskExecute, startMove builds the request body, posts it
 * and maps the reply to a result code with readMoveResponse. Only when that code is 0 does it fill
 * copyResult from the reply's data array, which callers then read through getCopyResult. The wait,
 * notify, network and tracking callbacks here do nothing.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCopyTask extends BaseTask {
	private String targetAlbumId;
	private List<String> imageInfos; // 图片列表
	private static final String TAG = "PhotoCopyTask";
	private HttpRequestMachine httpMachine;
	/**
	 * Holds the entries from the last successful copy. It is cleared and refilled only when the
	 * reply code is 0, so after a failure it stays empty.
	 */
	private List<ImageInfo> copyResult;

	public PhotoCopyTask(String targetAlbumId, List<String> imageInfos) {
		super();
		setTaskType(TaskHolder.TaskType.AUTO);
		type(MessageCenter.HolderType.DEFAULT);
		this.imageInfos = imageInfos;
		this.targetAlbumId = targetAlbumId;
		this.httpMachine = new HttpRequestMachine();
		this.copyResult = new ArrayList<ImageInfo>();
	}

	/**
	 * Builds one ImageInfo from one JSON item of the reply. A mediaType of 1 selects the
	 * VideoImageInfo subclass; any other value, or no mediaType at all, gives a plain ImageInfo.
	 * Optional fields fall back to 0, false or an empty string. thumb200 is read with getString,
	 * so when it is missing a JSONException is thrown, logged, and the method returns null.
	 */
	private static ImageInfo parseJson(String json) {
		ImageInfo imageInfo = null;
		try {
			JSONObject item = new JSONObject(json);
			if (item.optInt("mediaType") == 1) {
				imageInfo = new VideoImageInfo();
			} else {
				imageInfo = new ImageInfo();
			}
			imageInfo._id = item.optLong("id");
			// Reads "albumid" first and falls back to "albumId", so either spelling fills
			// bucketId. When both are absent, bucketId is an empty string.
			imageInfo.bucketId = item.optString("albumid", item.optString("albumId"));
			imageInfo.title = item.optString("name");
			imageInfo.dataPath = item.optString("url");

			imageInfo.orderTime = item.optLong("orderTime");
			imageInfo.thumbnail = item.optString("thumbnail");
			imageInfo.size = item.optLong("size");
			imageInfo.downUrl = item.optString("downurl");
			imageInfo.supportRange = item.optBoolean("supportRange", true); // 没有字段时默认为支持断点续传.
			imageInfo.storageType = item.optString("type");
			imageInfo.cacheKey = item.optString("cacheKey");
			imageInfo.originalAdlerKey = item.optString("origin");
			imageInfo.realAdlerKey = item.optString("compressed");
			imageInfo.updateTime = item.optLong("updateTime");
			imageInfo.originalTime = item.optLong("originalTime");
			imageInfo.width = item.optLong("width");
			imageInfo.height = item.optLong("height");
			imageInfo.thumail_200_url = item.getString("thumb200");
			return imageInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.e("AlbumUtils", "parseJson " + e);
			return null;
		}
	}

	@Override
	public void onWait() { // 等待执行
	}

	@Override
	public void onNotify() { // 恢复执行
	}

	@Override
	public void onInterceptExecTask() { // 取消时回调
	}

	@Override
	public String getUUID() {
		return null;
	}

	@Override
	public String getExtra() {
		return null;
	}

	@Override
	public boolean needWaiting() {
		return false;
	}

	@Override
	public boolean checkNet() {
		return false;
	}

	@Override
	public void resolveTrackType(TrackEvent event) {

	}

	@Override
	public void onMobileConnected() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void trackEventStart(TrackEvent event) {

	}

	@Override
	public void trackEventEnd(TrackEvent event) {

	}

	@Override
	protected void notifyStart() {

	}

	@Override
	protected void notifyProcess(int process) {

	}

	@Override
	protected void notifyFinish() {

	}

	@Override
	public boolean needPersisted() {
		return false;
	}

	public List<ImageInfo> getCopyResult() {
		return copyResult;
	}

	/**
	 * Each id becomes one object holding photoId and the destination albumId. For example, ids "a"
	 * and "b" with album "x" give a two-element array, both elements carrying albumId "x". An
	 * empty id list posts an empty array.
	 */
	private void startMove(String destAlbum, List<String> imageIds) throws Exception {
		JSONArray photoJsons = new JSONArray();
		for (String kvMap : imageIds) {
			JSONObject json = new JSONObject();
			json.put("photoId", kvMap);
			json.put("albumId", destAlbum);
			photoJsons.put(json);
		}
		checkRunningState();
		String result = httpMachine.postForText(PhotoUtils.getURIRoller("v5/photo/copy"), photoJsons.toString());
		int rescode = readMoveResponse(result);
		// The code is recorded before the data array is parsed, so if that parsing throws, the
		// task already carries the code from readMoveResponse.
		setResult(rescode);
		if (rescode == 0) {
			JSONArray array = new JSONObject(result).optJSONArray("data");
			// A missing data array counts as zero entries. Each entry is parsed on its own, and
			// one that fails to parse is added as null, which keeps the list size equal to the
			// array length.
			int count = array == null ? 0 : array.length();
			copyResult.clear();
			for (int i = 0; i < count; i++) {
				copyResult.add(parseJson(array.getString(i)));
			}
		}
		LogUtil.d(TAG, " result " + rescode + " copyResult " + copyResult.size());
	}

	/**
	 * The errcode USERSPACE_NO_ENOUGH yields 11 whatever the result flag says. Otherwise a true
	 * flag yields 0, and a false or missing flag yields -5. For example,
	 * {"result":true,"errcode":"USERSPACE_NO_ENOUGH"} gives 11, so copyResult is left untouched.
	 */
	private int readMoveResponse(String result) throws Exception {
		JSONObject obj = new JSONObject(result);
		boolean success = obj.optBoolean("result");
		String errorCode = obj.optString("errcode");
		if (success) {
			if ("USERSPACE_NO_ENOUGH".equals(errorCode)) {
				return 11;
			}
			return 0;
		} else {
			if ("USERSPACE_NO_ENOUGH".equals(errorCode)) {
				return 11;
			}
			return -5;
		}
	}

	/**
	 * Uses the album and ids given to the constructor. Exceptions from building the JSON or from
	 * the HTTP call propagate to the task framework.
	 */
	@Override
	public void onTaskExecute() throws Exception {
		startMove(targetAlbumId, imageInfos);
	}
}
