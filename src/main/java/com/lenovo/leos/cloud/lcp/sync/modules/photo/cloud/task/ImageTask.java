/*
 * Base for photo cloud tasks. startTask prepares the network executor and saves the chooser
 * selections before handing control to a subclass's startImageTask. It also tracks counts, data
 * flow and per-image progress, which getParams packs into a Bundle for listeners. resolveData
 * picks the target album and restores counts from a previous run through problemResolver.
 * setResult keeps certain result codes from being overwritten. Counters are synchronized so worker
 * threads can update shared totals.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.LastTaskCount;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageChooserDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * 图片 Task 的抽象类 ,封装了 Task 的具体任务实现对外暴露的的调用接口 ,包括初始化 ,如何执行任务 ,完成与失败的回调等
 */
public abstract class ImageTask extends CloudTask {
    /** 图片对应云端bucket name */
    protected static final String IMAGE_BUCKET_NAME = "gallery";
    /** 续传文件信息的根目录 */
    protected String rootPath = "";
    /** 续传文件的文件名 */
    protected String breakFilePath = "";
    /** 当前相册 id */
    protected String albumId;

    protected static final int QUERY_IMAGE_RETRY_TIME = 300;
    private static final String NORMAL_ALBUM_ID = "0";
    
    protected class SingleTaskResult{
        int result = -1;
    };

    private DBImageChooserDao dbChooserDao;
    public static final String TAG = "ImageTaskAdapter";
    protected long startTime;
    protected long endTime;
    protected int progressStatus;
    /**
     * Progress fractions from 0 to 1 of images still in transfer, keyed by the image _id as a
     * string.
     */
    protected Map<String, Float> progressMap = new HashMap<String, Float>();

    protected ChoiceImageProvider imageProvider;
    /** 未备份的图片数量 */
    protected int failedCount;
    protected int curCount;
    protected int fastCount;
    protected Context context;
    protected PilotAPIV5 pilot;
    protected long gzipFlow;
    protected long realFlow;

    public ImageTask(TaskID taskID) {
        super(taskID);
        context = ContextUtil.getContext();
        this.currentUser = LSFUtil.getUserName();
        dbChooserDao = new DBImageChooserDao();
    }

    @Override
    protected void startTask() throws BusinessException, IOException, ClientException {
        // task 开始时间
    	startTime = System.currentTimeMillis();
		// The steps run in this order: reset sub-progress to 0, initialise the executor with the
		// wifi-only photo rule, save the choosers, then run the subclass task. JSONException is
		// rethrown as BusinessException.
		try {
			notifySubProgress(null, 0);
			networkExecutor.init(UploadRuleUtil.justWifi(UploadRuleUtil.PHOTO));
			dbChooserDao.persist(ChooserUtils.getChoosers());
			startImageTask();
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
    }

    protected abstract void startImageTask() throws UserCancelException, JSONException, IOException, AuthenticationException, ClientException, BusinessException;
    
    protected void onFinishImageTask(){}

    @Override
	protected void resolveData() throws UserCancelException, IOException, JSONException {
		final long startTimestamp = System.currentTimeMillis();
		super.resolveData();
		if(problemResolver != null) {
			Object object = problemResolver.resolve(PROBLEM_RESOVLER_ALBUM_ID, null);
			// Falls back to the normal album when the resolver supplies none.
			if (object != null) {
				albumId = (String) object;
			}else {
				Album album = AlbumUtils.getNormalAlbum();
				albumId = album.albumId;
			}
			
			// Looked up by this literal key, not through a constant.
			object = problemResolver.resolve("PROBLEM_RESOVLER_LAST_COUNT", null);
			if(object!=null){
				LastTaskCount lastTaskCount = (LastTaskCount)object;
				countOfTotal = lastTaskCount.getTotalCount();
				countOfAdd = lastTaskCount.getSuccessCount();
				realFlow = lastTaskCount.getFlow();
			}
			
			int totalChoiceCount = ChooserUtils.getTotalChoiceCount();
			// The total only grows toward the current choice count. Example: a restored total of
			// 80 with 100 chosen becomes 100; with 60 chosen it stays 80.
			if(totalChoiceCount > countOfTotal) countOfTotal = totalChoiceCount;
		}
		final long endTimestamp = System.currentTimeMillis();
		LogUtil.devDebug(TAG, "resolveData "+" cost:"+(endTimestamp - startTimestamp));
	}
    
    // 从 dao 中移除对应的选择记录
    protected void updateDBTaskInfo(Album album, ImageInfo imageInfo, boolean isSync) {
        // With no album, the choice record stays in the database.
        if (album == null) {
            return;
        }
        dbChooserDao.removeChoice(album.albumId, imageInfo, isSync);
    }

    /**
     * 累加流量
     * 
     * @param flow
     */
    protected synchronized void increaseFlow(long flow) {
        // Both counters grow by the same amount, but realFlow may start from the previous run's
        // flow restored in resolveData.
        gzipFlow += flow;
        realFlow += flow;
    }

    protected synchronized void increaseSuccessCount() {
        countOfAdd++;
    }

    protected synchronized void increaseFastCount() {
        fastCount++;
    }

    protected synchronized void increaseFailedCount() {
        failedCount++;
    }

    protected synchronized void decreseFailedCount() {
        failedCount--;
    }

    protected boolean notEnoughSpaceException(IOException e) {
        return PhotoUtils.onNoneSpaceIOException(ContextUtil.getContext(), e);
    }
    
    protected void broadcastProgress(ImageInfo imageInfo, float progress) {
		notifyProgress(imageInfo, progress);
	}
    
    protected boolean isInterruptTask() {
        return result == 405 || result == 4;
    }

    protected synchronized void notifyProgress(ImageInfo imageInfo, float progress) {
        // Each image weighs 100/countOfTotal percent. Example: countOfTotal 4 gives 25 per image;
        // one image at 0.5 plus countOfAdd 1 and failedCount 0 gives 12.5 + 25, truncated to 37.
        float totalPercent = 100f / countOfTotal;
        String id = String.valueOf(imageInfo._id);
        // Finished (1.0) and failed (-1.0) images leave the map, so from then on they count only
        // through countOfAdd or failedCount.
        if (progress == 1.0F || progress == -1.0F) {
            progressMap.remove(id);
        } else {
            progressMap.put(id, progress);
        }

        float tempCount = 0f;
        Collection<Float> allFloat = progressMap.values();
        Iterator<Float> iterator = allFloat.iterator();
        while (iterator.hasNext()) {
            tempCount += iterator.next() * totalPercent;
        }

        int p = (int) (tempCount
                + (countOfAdd + failedCount) * (100f / countOfTotal));
        notifyProgress(p);

        // 子进度
        if (progress < 0) {
            notifySubProgress(imageInfo, (int) progress);
        } else {
            notifySubProgress(imageInfo, (int) (progress * 100));
        }
    }

    @Override
    protected void notifyFinish() {
        // Restores the upload rule and releases the executor before sending the final 100 percent.
        UploadRuleUtil.restore(UploadRuleUtil.PHOTO);
		networkExecutor.release();
        progressStatus = Integer.MAX_VALUE;
        notifyProgress(100.0F);

        onFinishImageTask();
        super.notifyFinish();
    }

    @Override
    public void cancel() {
        // The subclass cleanup hook runs on cancel as well as on finish.
        onFinishImageTask();
        super.cancel();
    }

    /**
     * @return 任务执行的结果，一般由库定义，继承自Task的需要定义任务特有的结果。
     */
    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("result", result);
        params.putInt("countOfTotal", countOfTotal);
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfFailed", failedCount);
        params.putInt("countOfFast", fastCount);
        params.putLong("gzip_flow", gzipFlow);
        params.putLong("real_flow", realFlow);
        // Measured at call time, so every progress event carries the time elapsed so far.
        params.putLong("costTime", System.currentTimeMillis() - startTime);
        return params;
    }
    
    public static final String KEY_RESULT_CURRENT_IMAGE = "currentImage";

    public static final String KEY_RESULT_CURRENT_IMAGE_SIZE = "currentImageSize";

    public static final String KEY_RESULT_PROGRESS_MAP = "imageProgressMap";

    protected synchronized void notifySubProgress(ImageInfo currentImageInfo, int progress) {
        // Every sub-progress event carries a full getParams snapshot plus the current image and
        // its size, which is 0 when there is no image.
        Bundle params = getParams();
        params.putParcelable(KEY_RESULT_CURRENT_IMAGE, currentImageInfo);
        params.putLong(KEY_RESULT_CURRENT_IMAGE_SIZE,
                getImageSize(currentImageInfo));
        if (progressListener != null) {
            progressListener.onSubProgress(progress, 100L, params);
        }
    }

    protected long getImageSize(ImageInfo imageInfo) {
        if (imageInfo == null) {
            return 0;
        }
        return imageInfo.size;
    }

    @Override
    public void setResult(int result) {
        // Once the result is 11, 18 or 11009, later results are ignored. A result of 12, 13 or 8
        // is also kept, but only when the task has more than one image, so a single-image task can
        // still replace it.
        if (isHoldResult())
            return;
        if (countOfTotal > 1 && isInvalidImageResult())
            return;
        super.setResult(result);
    }

    protected void deleteChoiceImage(ImageInfo imageInfo) {
        imageProvider.removeChoice(imageInfo);
    }

    private boolean isHoldResult() {
        return result == 11 || result == 18 || result == 11009;
    }

    private boolean isInvalidImageResult() {
        return result == 12 || result == 13 || result == 8;
    }

    @Override
    protected int getChangeNumber() {
        // The change count reported is the number of successful uploads.
        return countOfAdd;
    }

    @Override
    protected boolean isTrackEvent() {
        return true;
    }

    public static final String PROBLEM_RESOVLER_ALBUM_ID = "PROBLEM_RESOVLER_ALBUM_ID";
    public static final String PROBLEM_RESOVLER_PHOTO_CHOOSER = "PROBLEM_RESOVLER_PHOTO_CHOOSER";
    /**
     * Matches the -1.0 progress that notifyProgress treats as finished and drops from progressMap.
     */
    public static final int TASK_FAILED_PROGRESS = -1;

}
