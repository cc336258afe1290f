/*
 * Moves cloud photos into a target album with one POST and keeps the strings the server returns
 * for the moved items. onTaskExecute calls startMove, which builds a photoId/albumId array from
 * the constructor's ids and posts it. It then reads only the result flag through readMoveResponse
 * and, on success, copies the reply's data entries into cutResult. The task result is set last,
 * after an empty-result check, and callers read cutResult through getCutResult.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoCutTask extends BaseTask {
	private String targetAlbumId;
	private List<String> imageInfos; // 图片列表
	private static final String TAG = "PhotoCutTask";
	private HttpRequestMachine httpMachine;
	/**
	 * Holds the reply's data entries as raw strings without parsing them. It is created with the
	 * object, so getCutResult never returns null.
	 */
	private List<String> cutResult = new ArrayList<String>(); // 剪切结果

	public PhotoCutTask(String targetAlbumId, List<String> imageInfos) {
		super();
		setTaskType(TaskHolder.TaskType.AUTO);
		type(MessageCenter.HolderType.DEFAULT);
		this.imageInfos = imageInfos;
		this.targetAlbumId = targetAlbumId;
		this.httpMachine = new HttpRequestMachine();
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

	public List<String> getCutResult() {
		return cutResult;
	}

	@Override
	public void onWait() { // 等待执行

	}

	@Override
	public void onTaskExecute() throws Exception {
		startMove(targetAlbumId, imageInfos);
	}

	private void startMove(String destAlbum, List<String> imageIds) throws Exception {
		JSONArray photoJsons = new JSONArray();
		for (String kvMap : imageIds) {
			JSONObject json = new JSONObject();
			json.put("photoId", kvMap);
			json.put("albumId", destAlbum);
			photoJsons.put(json);
		}
		checkRunningState();
		String result = httpMachine.postForText(PhotoUtils.getURIRoller("v5/photo/move"), photoJsons.toString());

		int rescode = readMoveResponse(result);
		if (rescode == 0) {
			// cutResult is cleared only when a data array is present. A success without one leaves
			// the list as it was.
			JSONArray imageInfos = new JSONObject(result).optJSONArray("data");
			if (imageInfos != null) {
				int count = imageInfos.length();
				cutResult.clear();
				for (int i = 0; i < count; i++) {
					cutResult.add(imageInfos.getString(i));
				}
			}
		}
		// An empty cutResult replaces the code with 11104, whatever readMoveResponse returned. So
		// a success with no data entries and a -5 failure both end as 11104. setResult runs only
		// after this check.
		if (cutResult.isEmpty()) {
			rescode = 11104;
		}
		LogUtil.d(TAG, " result " + rescode + " cutResult " + cutResult.size());
		setResult(rescode);
	}

	/**
	 * Only the result flag matters here: true gives 0, and false or missing gives -5. Unlike the
	 * copy task, errcode is never read.
	 */
	private int readMoveResponse(String result) throws Exception {
		JSONObject obj = new JSONObject(result);
		boolean success = obj.optBoolean("result");
		if (success) {
			return 0;
		} else {
			return -5;
		}
	}
}
