/*
 * Runs an MMS backup. It counts the local messages and runs a checksum comparison. It then sends
 * all changed entries as one diff request, and zips and uploads each newly added message one at a
 * time. startTaskWithSmoothProgress drives the flow: doMmsBackup sends the diff and picks the
 * entities to add, and startBackupMms uploads them through one SingleMmsUploader. The inherited
 * result field gates each stage, so any nonzero value after startCompareMms skips uploading.
 * Progress moves through numbered steps that notifySubProgress maps onto a 0–100 scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupTask extends MmsTask {
    private static final String TAG = "MmsBackupTask";
    
    public MmsBackupTask() {
        super(TaskID.BackupTaskID.MMS);
        MmsFileUtil.setApplicationContext(ContextUtil.getContext());
    }

    /**
     * Restricts the run to the given messages; buildMmsBackupEnties only uploads entries from this
     * list that also appear in the server's client-add array.
     */
    public MmsBackupTask(List<RequestMmsEntity> selectedMmsEntities) {
        this();
        this.selectedMmsEntities = selectedMmsEntities;
    }
    
    public Integer doQueryLocalMmsNumber(Context context) {
        return mmsDao.doQueryLocalMmsNumber(context);
    }
    
    @Override
    public void startTaskWithSmoothProgress() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        if (problemResolver != null) {
            getRequestEntityFromResover();
        }
        try {
            setProgressStep(1);
            notifySubProgress(1);
            Integer localMmsCount = doQueryLocalMmsNumber(mContext);
            // A null or zero local count skips the comparison and upload entirely and sets result
            // 110, which the check below still treats as a finished run.
            if(localMmsCount == null || localMmsCount == 0) {
                result = 110;
            } else {
                ChecksumResponse response = startCompareMms(true);
                if (result == 0) {
                    startBackupMms(response);
                }
            }
            // Only these two codes drive the bar to 100; any other code leaves it at its last
            // reported value.
            if(result == 0 || result == 110) {
                setProgressStep(Integer.MAX_VALUE);    
                notifySubProgress(1);
            }
        } finally {
            if(mmsUid2Id != null) {
                mmsUid2Id.clear();
            }
            cost = System.currentTimeMillis() - start;
        }
    }
    
    /**
     * Uploads each chosen entity and counts successes in countOfAdd; a null list from doMmsBackup
     * means there is nothing to add.
     */
    private void startBackupMms(ChecksumResponse response) throws UserCancelException, IOException {
        List<RequestMmsEntity> backupEntities = doMmsBackup(response);
        if(backupEntities == null) {
            return;
        }
        setProgressStep(107);    
        notifySubProgress(1);
        int total = backupEntities.size();
        SingleMmsUploader uploader = new SingleMmsUploader(getHttpMachine());
        // Progress advances only on a successful upload: with 4 entities and the first failing,
        // the bar tops out at (int)(0.75*7)+60 = 65.
        int progress = 1;
        for(RequestMmsEntity entity : backupEntities) {
            try{
                // The cache directory is cleared before each zip and again in finally, so it is
                // emptied even when zipping or uploading throws.
                MmsFileUtil.deleteMmsCacheDir();
                String tmpFilepath = mmsDao.doZipSelectedEntityByPduId(mContext, entity.getPduId());
                // An empty zip path skips the entity without uploading it and without checking for
                // cancel.
                if(!TextUtils.isEmpty(tmpFilepath)) {
                    entity.setTmpFilepath(tmpFilepath);
                    if(uploader.backup(entity)) {
                        countOfAdd++;
                        notifySubProgress((float) progress / total);
                        progress++;
                    }
                    /* Checkpoint: Judge if the task has been canceled yet */
                    checkCancelOperation();
                }
            } finally {
                MmsFileUtil.deleteMmsCacheDir();
            }
        }
    }
    
    /**
     * @param response
     * @throws IOException
     * @throws UserCancelException
     */
    private List<RequestMmsEntity> doMmsBackup(ChecksumResponse response) throws IOException, UserCancelException {
        List<RequestMmsEntity> result = null;
        // With neither client additions nor a diff the run succeeds with nothing to send; the null
        // return tells startBackupMms to stop.
        if (!response.hasCAdd() && !response.hasDiff()) {
            this.result = 0;
            return result;
        }
        /* TODO mock encrypt the files which will be upload */
        mockEncrpyt();
        if (response.hasDiff()) {
            backupDifferentMms(mContext, response);
        }
        /* TODO mock zip the files which will be upload */
        mockGzip();
        setProgressStep(105);
        notifySubProgress(1);
        /* Do add backup */
        if (response.hasCAdd()) {
            // Without client additions the list stays null even after a diff was sent, so
            // startBackupMms stops there.
            result = buildMmsBackupEnties(response);
        }
        return result;
    }
    
    /**
     * Only reports step 103 (28%) and pauses 800 ms; an interrupt is logged and the run goes on.
     */
    private void mockEncrpyt() {
        try {
            setProgressStep(103);
            notifySubProgress(1);
            Thread.sleep(800L);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, " mockEncrpyt InterruptedException", e);
        }
    }
    
    /**
     * Same as mockEncrpyt, also at step 103, so the bar stays at 28%.
     */
    private void mockGzip() {
        try {
            setProgressStep(103);
            notifySubProgress(1);
            Thread.sleep(800L);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, " mockGzip InterruptedException", e);
        } 
    }
    
    /**
     * Keeps the selected entities that match a client-added entry; cancellation is checked once
     * after the whole scan, not per entity.
     */
    private List<RequestMmsEntity> buildMmsBackupEnties(ChecksumResponse response) throws UserCancelException {
        List<RequestMmsEntity> result = new ArrayList<RequestMmsEntity>();
        for (RequestMmsEntity entity : selectedMmsEntities) {
            if (needBackup(entity, response)) {
                result.add(entity);
            }
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
        notifySubProgress(1);
        return result;
    }
    
    /**
     * Posts all diff entries in one request; on a zero result it sets countOfUpdate to the number
     * of diff entries rather than adding to it.
     */
    private void backupDifferentMms(Context context, ChecksumResponse response) throws IOException {
        String deviceId = LsfWrapper.getDeviceId();
        ChecksumRequest request = new ChecksumRequest(deviceId, "-1");
        String respStr = this.doDiffMms(request, response);
        try {
            JSONObject responseJSON = new JSONObject(respStr);
            final int RESPONSE_SUCCESS_CODE = 0;
            // optInt returns 0 when the key is absent, so a reply without "result" also counts the
            // diff as applied.
            if (responseJSON.optInt("result") == RESPONSE_SUCCESS_CODE) {
                countOfUpdate = response.getDiff().length();
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Linear scan of the client-add array; a match needs equal address, date and type, so n
     * selected entities against m entries cost up to n*m comparisons.
     */
    private boolean needBackup(RequestMmsEntity entity, ChecksumResponse response) {
        JSONArray addedArray = response.getClientAdd();
        for (int i = 0; i < addedArray.length(); i++) {
            try {
                JSONObject addedObject = addedArray.getJSONObject(i);
                if (equalsString(entity.getAddress(), addedObject.getString("address"))
                        && (entity.getDate() == addedObject.getLong("date"))
                        && (entity.getType() == addedObject.getInt("type"))) {
                    return true;
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return false;
    }
    
    /**
     * A null on either side never matches, not even two nulls.
     */
    private boolean equalsString(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
    
    /**
     * Adds the diff array to the request body and posts it to the changelocked URI, returning the
     * raw reply text.
     */
    public String doDiffMms(ChecksumRequest request, ChecksumResponse response) throws IOException {
        URIRoller roller = getURIRoller("changelocked");
        JSONArray diffObjectArray = response.getDiff();
        try {
            request.putData(diffObjectArray);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        return postForText(roller, request.toBytes(), true);
    }
    
    @Override
    protected void notifySubProgress(float old) {
        // Step to percent: 101 → 0–20, 102 → 20–27, 103 → 28, 104 → 29, 105 → 30–60, 107 → 60–67,
        // MAX_VALUE → 100. For example, step 107 with old = 0.5 gives (int)3.5 + 60 = 63.
        switch (getProgressStep()) {
        case 1:
            notifyProgress(0);
            break;
        case 101:
            notifyProgress((int) (old * 20));
            break;
        case 102:
            notifyProgress((int) (old * 7) + 20);
            break;
        case 103:
            notifyProgress(28);
            break;
        case 104:
            notifyProgress(29);
            break;
        case 105:
            notifyProgress((int) (old * 30) + 30);
            break;
        case 107:
            notifyProgress((int) (old * 7) + 60);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            LogUtil.e(TAG, "MmsBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
            break;
        }
    }
}
