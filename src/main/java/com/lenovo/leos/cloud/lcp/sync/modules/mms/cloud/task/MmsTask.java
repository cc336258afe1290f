/*
 * Base for MMS cloud tasks. It runs the local-versus-cloud comparison and reports progress.
 * startCompareMms reads local messages through MmsDao, packs them into a ChecksumRequest, posts it
 * to the checksum endpoint and parses the reply. A failing result code is recorded as -2.
 * startTask wraps the subclass's work in a smoothed progress run. Subclasses supply
 * notifySubProgress and startTaskWithSmoothProgress, and getParams reports step, counts and
 * result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class MmsTask extends CloudTask{

    public static final String MODE_NAME = "MMS-";

    public static final String PROBLEM_MMS_REQUEST_ENTITY="mmsRequestEntity";
    public static final boolean BACK_FLAG = true;
    public static final String DFT_EXPORT_FORMAT = ".zip";

    public static final int STATUS_ONGOING = 100;

    public static final int STATUS_ONGOING_DIFF_DB=101;
    public static final int STATUS_ONGOING_DIFF_NET=102;
    //备份
    public static final int STATUS_ONGOING_ENCRPYT=103;
    public static final int STATUS_ONGOING_GZIP=104;
    public static final int STATUS_ONGOING_BACKUP_DB=105;
    public static final int STATUS_ONGOING_BACKUP_ZIP=106;
    public static final int STATUS_ONGOING_BACKUP_NET=107;
    //恢复
    public static final int STATUS_ONGOING_RESTORE_DB=105;
    public static final int STATUS_ONGOING_RESTORE_ZIP=106;
    public static final int STATUS_ONGOING_RESTORE_NET=107;

    

    /**
     * Each task instance creates its own DAO instance.
     */
    protected MmsDao mmsDao = new MmsDaoImpl();
    /**统计任务耗时*/
    protected long start, cost;
    /**
     * Messages chosen for backup. They are loaded from the DAO only when nothing was passed in or
     * resolved.
     */
    protected List<RequestMmsEntity> selectedMmsEntities;
    /**
     * Local messages used to build the restore-side comparison. They are loaded lazily once and
     * then reused.
     */
    protected List<RequestMmsEntity> localMmsEntities;
    /**
     * Reset to an empty map at the start of each comparison.
     */
    protected Map<String, Integer[]> mmsUid2Id;   
    /**用于记录每一统计的进度*/
    protected int progressStatus ;
    
    public MmsTask(TaskID taskId) {
        super(taskId);
    }

    public MmsTask(TaskID taskId,List<RequestMmsEntity> selectedMmsEntities){
        this(taskId);
        this.selectedMmsEntities=selectedMmsEntities;
    }

    /**
     * Returns the response whether or not it succeeded; callers must check getResult themselves. A
     * malformed reply throws IllegalStateException from the ChecksumResponse constructor.
     */
    public ChecksumResponse startCompareMms(boolean forceBackup) throws UserCancelException, IOException {
        mmsUid2Id = new HashMap<String, Integer[]>();
        ChecksumResponse compareResult = doMmsCompare(forceBackup);

        // Any non-zero code, including -1 for a missing result key, marks the task result as -2.
        if (compareResult.getResult() != 0) {
            result = -2;
            return compareResult;
        }

        return compareResult;
    } 
    
    
    /**
     * 比较是否有差异
     * 1. 初始化备份请求
     * 2. 返回差异结果
     *
     */
    protected  ChecksumResponse doMmsCompare(boolean forceBackup) throws UserCancelException ,IOException  {
        setProgressStep(STATUS_ONGOING_DIFF_DB);
        notifySubProgress(1.0f);
        // forceBackup true compares the selected messages; false compares all local messages.
        ChecksumRequest request = forceBackup ? buildGroupCheckSumRequest(mContext) : buildGroupRestoreCheckSumRequest(mContext);
        URIRoller checksumURI = getURIRoller("checksum");
        
        setProgressStep(STATUS_ONGOING_DIFF_NET);
        notifySubProgress(1.0f);
        
        // The cancel check comes after the post, so a cancel during the network call takes effect
        // only once the reply arrives.
        String jsonString = postForText(checksumURI,request.toBytes(),true);
        if (this.isCancelled())	throw new UserCancelException();
        
        ChecksumResponse checksumResponse = new ChecksumResponse(jsonString);
        return checksumResponse;
    }

    protected URIRoller getURIRoller(String operation){
        // For example, "checksum" becomes "checksum?ys=true".
        String requestURI = operation + "?ys=true";
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        return new BizURIRoller(LDSUtil.getMmsServer(), requestURI, lenovoId,"contact.cloud.lps.lenovo.com");
    }
    
    /**
     * 备份
     * @param context
     * @return
     * @throws UserCancelException 
     */
    protected ChecksumRequest buildGroupCheckSumRequest(Context context) throws UserCancelException {
        String deviceId = LsfWrapper.getDeviceId();
        // Uses "-1" as the pid for both backup and restore comparisons.
        ChecksumRequest checksum = new ChecksumRequest(deviceId, "-1");
        // 获取本地数据
        if (selectedMmsEntities == null) {
            // An explicit selection from the constructor or the problem resolver takes priority
            // over loading every message.
            selectedMmsEntities = mmsDao.getMmsEntities(context);
        }
        
        // A null list from the DAO is treated as zero messages, which still produces a request
        // with an empty data array.
        int len = selectedMmsEntities == null ? 0 : selectedMmsEntities.size();
        for (int i = 0; i < len; i++) {
            RequestMmsEntity mms = selectedMmsEntities.get(i);
            try {
                checksum.addMmsData(mms);
            } catch (JSONException e) {
                // JSON errors are rethrown unchecked, so the whole comparison fails instead of
                // skipping a message.
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        // Cancellation is checked only after the whole list has been added.
        if (this.isCancelled())	throw new UserCancelException();
        return checksum;
    }

    /**
     * 恢复
     * @param context
     * @return
     * @throws UserCancelException 
     */
    protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context) throws UserCancelException {
        String deviceId = LsfWrapper.getDeviceId();
        ChecksumRequest checksum = new ChecksumRequest(deviceId, "-1");
        // 获取本地数据
        if (localMmsEntities == null) {
            // The list is cached in the field, so a later comparison in the same task skips the
            // DAO read.
            localMmsEntities = mmsDao.getMmsEntities(context);
        }
        if(localMmsEntities !=null){
            int len = localMmsEntities.size();
            for (int i = 0; i < len; i++) {
                RequestMmsEntity mms = localMmsEntities.get(i);
                try {
                    checksum.addMmsData(mms);
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
            }
        }
        if (this.isCancelled())	throw new UserCancelException();
        return checksum;
    }
    
    protected void getRequestEntityFromResover(){
        // This unchecked cast assumes the resolver returns a list of RequestMmsEntity for this
        // key.
        selectedMmsEntities = (List<RequestMmsEntity>)problemResolver.resolve(PROBLEM_MMS_REQUEST_ENTITY, null);
    }
    
    /** <p>change the progress status.</p>
     * @param progressStatus the new progress status
     */
    protected void setProgressStatus(int progressStatus){
        // Closes out the old status at full progress before switching, then starts the new status
        // at zero.
        LogUtil.d("MmsTaskAdapter.java","change progress status : " + progressStatus);
        notifySubProgress(1.0f);
        this.progressStatus = progressStatus;
        notifySubProgress(0.0f);
    }
    
    protected abstract void notifySubProgress(float newProgress);
    
    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Reports the current step together with the add and update counts and the result code.
        bundle.putInt("progressstate", getProgressStep());

        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        bundle.putInt("result", result);
        return bundle;
    }

    @Override
    protected void startTask() throws BusinessException,IOException {
        // Smoothing runs around the subclass's work. waitingForFinish lets the displayed progress
        // catch up, and the finally block stops smoothing even when the work throws.
        smoothProgress.start();
        try{
            startTaskWithSmoothProgress();
            smoothProgress.waitingForFinish();
        }finally{
            smoothProgress.stop();
        }

    }

    @Override
    protected void notifyProgress(float newProgress) {
        // Truncates the float to an int, so 42.9 becomes 42.
        smoothProgress.setRealProgress((int)newProgress);
    }

    /**
     * if not override this method,it should override startTask().
     */
    protected abstract void startTaskWithSmoothProgress() throws BusinessException,IOException;

}
