/*
 * Queues thumbnail downloads for pending cloud photos. run stops early when no user is logged in
 * or a thumbnail task is already running. Otherwise it clears persisted thumbnail tasks and walks
 * the pending groups, skipping groups of type 1. Ids are collected across groups; each full batch
 * is resolved to ShortImageInfo records and handed to a thumbnail sync, and the remainder is sent
 * after the loop. Any exception is logged and ends the run.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 预缩略图Task
 */
public class ImagePreLoadTask implements Runnable {
    private static final String TAG = "ImagePreLoadTask";
    private Context context;
    public ImagePreLoadTask(Context context) {
        this.context = context;
    }
    @Override
    public void run() {
        try {
            boolean islogin = LsfWrapper.isUserLogin(context);
            if(!islogin) {
                return;
            }
            if(TaskCenterManager.isTaskRunning(new TaskParams.Thumbnail(context))) {
                LogUtil.d(TAG, "task running");
                return;
            }
            TaskPersistentManager.getInstance().clearPersistTasks(MessageCenter.HolderType.THUMBNAIL, null);
            List<ImageGroup> imageGroupList = CloudImageManagerImpl.getInstance(context).getCloudPhotoPedding("");
            if(null == imageGroupList || imageGroupList.size() <= 0) {
                return;
            }
            MediaManager mediaManager = CloudMediaManagerImpl.getInstance();
            // thumbnail infos are requested in batches of 500 ids
            List<String> ids = new ArrayList<String>(500);
            int count = 0;
            List<ShortImageInfo> shortImageInfos = null;
            for(int i = 0; i < imageGroupList.size(); i++ ) {
                ImageGroup imageGroup =imageGroupList.get(i);
                if (imageGroup.getType() != 1) {
                    // Expects getShortImageInfos() to hold at least getCount() entries; a shorter
                    // list throws, and the catch below ends the run with earlier batches already
                    // started.
                    for (int pno=0; pno< imageGroup.getCount(); pno++) {
                        ids.add(String.valueOf(imageGroup.getShortImageInfos().get(pno).get_id()));
                        // A batch is sent as soon as it reaches 500, so 1203 ids go out as 500,
                        // 500 and, after the loop, 203.
                        if (ids.size() ==  500) {
                            shortImageInfos = mediaManager.getCLoudImageInfosV6("", ids);
                            TaskCenterManager.startSync(new TaskParams.Thumbnail(context), shortImageInfos);
                            count += shortImageInfos.size();
                            ids.clear();
                        }
                    }
                }
            }
            // With an exact multiple of 500 the list is already empty here and nothing more is
            // sent.
            if (ids.size() > 0) {
                shortImageInfos = mediaManager.getCLoudImageInfosV6("", ids);
                TaskCenterManager.startSync(new TaskParams.Thumbnail(context), shortImageInfos);
                count += shortImageInfos.size();
                ids.clear();
            }
            // count sums the sizes of the returned info lists, not the number of ids sent.
            LogUtil.d(TAG, "load " + count);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}
