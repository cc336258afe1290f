/*
 * Task center for thumbnail jobs. startSync makes one ThumbnailTask for each ShortImageInfo in its
 * first argument, and persisted tasks are rebuilt through ThumbnailTask.create. An automatic pause
 * clears the tasks instead of holding them, and the persisted tasks of this type are cleared once
 * all tasks finish. Listener and tracking hooks do nothing here.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.thumbnail.ThumbnailTask;
import com.lenovo.leos.cloud.lcp.taskcenter.TaskCenter;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.util.List;

public class ThumbnailTaskCenter extends TaskCenter
{

    public static final String TAG = "ThumbnailTaskCenter";

    public ThumbnailTaskCenter(Context context)
    {
        super(context);
    }

    @Override
    public BaseTask restoreTask(PersistentTask task)
    {
        return ThumbnailTask.create(mContext, task);
    }

    @Override
    public void registerListener(ProcessListener processListener)
    {

    }

    @Override
    public void unRegisterListener()
    {

    }

    @Override
    public MessageCenter.HolderType type()
    {
        return MessageCenter.HolderType.THUMBNAIL;
    }
    
    @Override
    protected int getMaxThreadCount()
    {
        // Allows three threads more than the base center's maximum.
        return super.getMaxThreadCount() + 3;
        
    }
    
    @Override
    protected int getCoreThreadCount()
    {
        // Keeps a single core thread.
        return 1;
    }

    @Override
    protected void autoPause()
    {
        LogUtil.d(TAG, "autoPause");
        // Queued thumbnail tasks are dropped instead of paused.
        clearTask();
    }

    @Override
    public String getTrackEvent()
    {
        return null;
    }

    @Override
    protected void onAllTaskFinish(int result,int finishCount)
    {
        super.onAllTaskFinish(result,finishCount);
        // 清除数据库
        dbManager.clearPersistTasks(type(), null);
    }

    @Override
    public void trackEventStart(TrackEvent trackEvent)
    {

    }

    @Override
    public void resolveTrackType(TrackEvent trackEvent)
    {

    }

    @Override
    public void trackEventEnd(TrackEvent trackEvent)
    {

    }

    @Override
    public void forceContinue()
    {

    }

    @Override
    public BaseTask[] startSync(TaskParams params, Object... objects)
    {
        BaseTask[] baseTasks = null;
        // Null or empty arguments give null. Otherwise the first argument must be a List of
        // ShortImageInfo, because the cast is not checked, and any further arguments are ignored.
        if(objects != null && objects.length > 0){
            List<ShortImageInfo> shortImageInfos = (List<ShortImageInfo>) objects[0];
            int size = shortImageInfos.size();
            baseTasks = new ThumbnailTask[size];
            for(int i = 0;i < size;i++){
                baseTasks[i] = new ThumbnailTask(mContext,shortImageInfos.get(i));
            }
        }
        return baseTasks;
    }
}
