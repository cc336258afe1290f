/*
 * Computes original checksums for local images that lack one. scanLocalAllImage keeps only the
 * images whose originalAdlerKey is empty. start hands them to a checksum compute pool and blocks
 * until the pool finishes. It returns false when no image needs a checksum and true otherwise.
 */
package com.lenovo.leos.cloud.sync.photo.util.checksum;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ImageChecksumComputePool;

import java.util.ArrayList;
import java.util.List;

public class AutoImageComputeChecksumTask {
	
	private static final String TAG = "AutoImageComputeChecksumTask";
	private MediaManager mediaManager = LocalMediaManagerImpl.getInstance();
	private ImageChecksumComputePool checksumPool = new ImageChecksumComputePool(false);
	
	public boolean start(){
		// Only images whose original checksum is still empty are returned, so images that were
		// already computed are not processed again.
		List<ImageInfo> imageLst = scanLocalAllImage();
		if(imageLst == null || imageLst.size() == 0){
			return false;
		}

		long start = System.currentTimeMillis();
		LogUtil.devDebug(TAG, "startCompute");
		checksumPool.compute(imageLst);
		// Blocks the calling thread until the whole batch has been computed, so callers can run
		// the compare right after start returns.
		checksumPool.waitFinish();
		LogUtil.devDebug(TAG, "finishCompute use:"+(System.currentTimeMillis()-start));
		return true;
	}
	
	private List<ImageInfo> scanLocalAllImage(){
		long start = System.currentTimeMillis();
		List<ImageInfo> allImages = mediaManager.getAllMediaList();
		LogUtil.devDebug(TAG, "get media use:"+(System.currentTimeMillis()-start));
		start = System.currentTimeMillis();
		List<ImageInfo> lst = new ArrayList<ImageInfo>();
		// A null media list is treated like an empty one, which makes start return false.
		if (allImages != null) {
			for (ImageInfo imageInfo : allImages) {
				// 判断图片原图校验值是否为空
				if (TextUtils.isEmpty(imageInfo.originalAdlerKey)) {
					lst.add(imageInfo);
				}
			}
		}
		LogUtil.devDebug(TAG, "build media use:"+(System.currentTimeMillis()-start));
		return lst;
	}
}
