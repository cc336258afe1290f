/*
 * Downloads one photo or video thumbnail into the local image cache, keyed by the image id held in
 * a ShortImageInfo. create rebuilds a task from a PersistentTask whose extra holds that id, and
 * getExtra returns the same id as text. onTaskExecute looks up the full ImageInfo in the photo
 * list cache and builds the thumbnail URL. It skips the download when the cache file already
 * exists; otherwise it downloads through an HttpGet kept in a field, so that cancel and onPause
 * can abort it. The notification and tracking callbacks do nothing.
 */
package com.lenovo.leos.cloud.lcp.task.thumbnail;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.base.lib.cache.CacheManager;
import com.lenovo.base.lib.img.ImageRemoteLoader;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

/**
 * 
 * 下载照片缩略图到本地缓存
 */
public class ThumbnailTask extends BaseTask {
	public static final String TAG = "ThumbnailTask";

	private ShortImageInfo imageInfo;
	private Context context;
	/**
	 * Set just before the download starts; cancel aborts the request if one is present.
	 */
	HttpGet cancelableImgLoader;

	public static ThumbnailTask create(Context context, PersistentTask pt) {
		// Any failure, such as an extra that is not a number, makes create return null instead of
		// throwing.
		try {
			ShortImageInfo info = new ShortImageInfo();
			info.set_id(Long.parseLong(pt.getExtra()));
			ThumbnailTask thumbnailTask = new ThumbnailTask(context, info);
	        // Moves the new task from its initial status to the status that was persisted.
	        thumbnailTask.changeStatus(thumbnailTask.getCurrentStatus(), pt.getCurrentStatus());
			thumbnailTask.setPuuid(pt.getParentUUID());
			thumbnailTask.setTaskId(pt.getTaskId());
			thumbnailTask.setGroup(pt.getGroup());
			return thumbnailTask;
		} catch (Exception e) {
			LogUtil.e(TAG, "create error " + e);
			return null;
		}
	}

	public ThumbnailTask(Context context, ShortImageInfo sImageInfo) {
		super();
		this.imageInfo = sImageInfo;
		this.context = context;
		setTaskType(TaskHolder.TaskType.BACK);
	}

	@Override
	public String getUUID() {
		return String.valueOf(imageInfo.get_id());
	}

	@Override
	public boolean needPersisted() {
		return false;
	}

	@Override
	protected boolean isNeedRetry() {
		return false;
	}

	@Override
	public String getExtra(){
		return getUUID();
	}

	@Override
	public void onTaskExecute() throws Exception {
		ImageInfo image = PhotoListCacheHelper.getInstance(context).getImageInfo("" + imageInfo.get_id());
		// When the id is not in the photo list cache, the task ends without setting a result.
		if (image != null) {
			String url = getImgUrl(image);
			// The cache file name is derived from the full URL, so an existing file means this
			// exact thumbnail was already fetched.
			String fName = CacheManager.getImgFileName(url);
			File f = new File(fName);
			if (f.exists()) {
				LogUtil.w(TAG, "load " + convert(url) + " exist ");
				return;
			}
			cancelableImgLoader = ImageRemoteLoader.prepareGetFromUrl(url);
			boolean ret =  ImageRemoteLoader.downloadFromHttp(cancelableImgLoader, url, false);
			LogUtil.d(TAG, "down " + convert(url) + " ret " + ret);
			// A successful download maps to result 0 and a failed one to 699.
			setResult(ret?0:699);
		}
	}

	/**
	 * When dataPath contains ':' and a thumbnail is set, the thumbnail URL is used with syncCacheKey set to the id. The
	 * separator is '&' if it already has a query. For example, "t?a=1" with id 5 gives
	 * "t?a=1&syncCacheKey=5". Otherwise dataPath gets syncCacheKey and photoId. Videos also get
	 * "&isvideo=true".
	 */
	private static String getImgUrl(ImageInfo image) {
		String link = image.dataPath;
		StringBuilder sb = new StringBuilder();
		if (link.contains(":") && image.thumbnail != null) {
			if (image.thumbnail != null && image.thumbnail.contains("?")) {
				sb.append(image.thumbnail);
				sb.append("&");
				sb.append("syncCacheKey=");
				sb.append(image._id);
			} else {
				sb.append(image.thumbnail);
				sb.append("?");
				sb.append("syncCacheKey=");
				sb.append(image._id);
			}
		} else {
			// For example, dataPath "p" with syncCacheKey "k" and id 5 gives
			// "p?syncCacheKey=k&photoId=5".
			sb.append(image.dataPath);
			sb.append("?");
			sb.append("syncCacheKey=");
			sb.append(image.syncCacheKey);
			sb.append("&");
			sb.append("photoId=");
			sb.append(image._id);
		}
		if (image instanceof VideoImageInfo) {
			sb.append("&");
			sb.append("isvideo=");
			sb.append("true");
		}
		return sb.toString();
	}
	private String convert(String url){
		// Keeps only the part from the last '&' onward for logging, so
		// "p?syncCacheKey=k&photoId=5" becomes "&photoId=5"; a URL with no '&', or an empty one,
		// comes back unchanged.
		if (!TextUtils.isEmpty(url)){
			int index=url.lastIndexOf("&");
			if (index >= 0){
				url=url.substring(index);
			}
		}

		return url;
	}

	@Override
	public void onWait() {}// 不通知

	@Override
	public void onNotify() {// 不通知

	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMobileConnected() {

	}

	@Override
	public void trackEventEnd(TrackEvent e) {
	}

	@Override
	public void trackEventStart(TrackEvent e) {
	}

	@Override
	public void resolveTrackType(TrackEvent event) {
	}

	@Override
	public void onInterceptExecTask() {
	}

	@Override
	public boolean checkNet() {
		return true;
	}

	@Override
	protected boolean isNeedPolicy() {
		// The policy applies only while the task is neither cancelled nor paused.
		return (!isCanceled() && !isPause());
	}


	/**
	 * 取消时中断正在进行的下载
	 */
	@Override
	public void cancel() {
		super.cancel();
		if (cancelableImgLoader != null) {
			cancelableImgLoader.abort();
		}
	}

	@Override
	protected void onPause() {
		// A pause ends the task the same way a cancel does, including aborting a running request.
		cancel();
	}

	@Override
	public boolean alwaysWaiting() {
		return false;
	}

	@Override
	public boolean needWaiting() {
		return false;
	}


}
