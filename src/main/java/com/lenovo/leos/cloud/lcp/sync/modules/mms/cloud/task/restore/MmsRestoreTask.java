/*
 * Restores MMS from the cloud. On newer Android versions it first checks permission, then runs a
 * checksum comparison. It updates local messages named in the diff, then downloads, unzips and
 * inserts each server-added message that is not already on the device. startRestoreMms runs the
 * diff pass and then builds one MmsRestoreRequest per matching entity; SingleMmsDownloader fetches
 * each one and save stores it. When no selection was given, the list comes from the cloud
 * phonelist endpoint and is kept in selectedMmsEntities for both passes. localMmsEntities is
 * loaded up front and used for every existence check.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.os.Build;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreTask extends MmsTask {
    private static final String TAG = "MmsRestoreTask";
    
    private static final int MOCK_SLEEP_TIME = 800;
    
    public MmsRestoreTask() {
        super(TaskID.RestoreTaskID.MMS);
        MmsFileUtil.setApplicationContext(ContextUtil.getContext());
    }
    
    /**
     * Limits both passes to these entities; without it, the cloud list is fetched on first use.
     */
    public MmsRestoreTask(List<RequestMmsEntity> selectedMmsEntities) {
        this();
        this.selectedMmsEntities = selectedMmsEntities;
    }
    
    @Override
    public void startTaskWithSmoothProgress() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        if (problemResolver != null) {
            getRequestEntityFromResover();
        }
        // Loaded before the try, so an exception here skips the cleanup in finally.
        localMmsEntities = mmsDao.getMmsEntities(mContext);
        try {
            setProgressStep(1);
            // On KitKat and later, a missing SMS write permission ends the run with result 10
            // without any comparison.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
                    && !SmsUtil.checkWriteSmsPermission()) {
                this.result = 10;
            } else {
                notifySubProgress(1);
                ChecksumResponse response = startCompareMms(false);
                
                if (result == 0) {
                    startRestoreMms(response);
                }
            }
        } finally {
            if(mmsUid2Id != null) {
                mmsUid2Id.clear();
            }
            setProgressStatus(Integer.MAX_VALUE);
            notifySubProgress(1);    
            cost = System.currentTimeMillis() - start;
        }
    }
    
    /**
     * Skips messages already on the device. An IOException removes partial data and aborts the
     * run.
     */
    private void save(RequestMmsEntity entity) throws IOException {
        try {
            if(!mmsDao.exists(mContext, entity, localMmsEntities)) {
                // Unzips to a path made by appending "1", so cache/a.zip becomes cache/a.zip1, and
                // builds the message from that file.
                String newTmpFilepath = entity.getTmpFilepath() + "1";
                ZipManager zipManager = new ZipManager();
                zipManager.releaseZipToFile(entity.getTmpFilepath(), newTmpFilepath);
                mmsDao.createMms(mContext, entity, new File(newTmpFilepath));
                countOfAdd++;
            }
        } catch (IOException e) {
            mmsDao.removeDamagedDataAfterException(mContext, entity);
            throw e;
        } finally {
            MmsFileUtil.deleteMmsCacheDir();
        }
    }
    
    /**
     * Writes the date, type and address of the matching diff entry through updateMms and counts
     * one update; entities with no match are left alone.
     */
    private void restoreDifferentMms(RequestMmsEntity entity, ChecksumResponse response) throws JSONException {
        JSONObject diffObject = needUpdate(entity, response);
        if(diffObject != null) {
            long date = diffObject.getLong("date");
            int type = diffObject.getInt("type");
            String address = diffObject.getString("address");
            mmsDao.updateMms(mContext, date, type, address);
            countOfUpdate++;
        }
    }
    
    /**
     * Downloads one server-added message and saves it; any IOException ends the whole restore.
     */
    private void doAddRestoreMms(MmsRestoreRequest request) throws IOException {
        SingleMmsDownloader downloader = new SingleMmsDownloader(request.getRequestBody(), getHttpMachine());
        RequestMmsEntity entity = downloader.revert();
        save(entity);
    }
    
    private void startRestoreMms(ChecksumResponse response) throws UserCancelException, IOException {
        // Neither server additions nor a diff means the run succeeds with nothing to do.
        if(!response.hasSAdd() && !response.hasDiff()) {
            this.result = 0;
            return;
        }
        /* Check point: Encrypt */
        mockEncrpyt();
        mockGzip();
        /* Do update restore */
        if(response.hasDiff()) {
            setProgressStep(107);
            int diffCount = response.getDiff().length();
            // Fetched once and kept, so buildMmsRestoreRequests reuses this list instead of
            // fetching again.
            if(selectedMmsEntities == null) {
                selectedMmsEntities = getCloudMmsList();
            }
            // countOfUpdate grows only for selected entities that matched a diff entry.
            for(RequestMmsEntity entity : selectedMmsEntities) {
                try{
                    // Reported before each entity and based on updates, not entities: with 4 diff
                    // entries and 2 applied it shows (int)(0.5*20)+30 = 40, however many entities
                    // remain.
                    notifySubProgress((float) countOfUpdate / diffCount);
                    /* Checkpoint: Save to database */
                    restoreDifferentMms(entity, response);
                /* Checkpoint: Judge if the task has been canceled yet */
                    if(isCancelled()) {
                        throw new UserCancelException();
                    }  
                } catch(JSONException e) {
                    LogUtil.e(e);
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
            }
        }
        /* Do add restore */
        if(response.hasSAdd()) {
            // Built before step 105 is set, so progress during the build is mapped by the earlier
            // step: 107 after a diff pass, 104 otherwise.
            List<MmsRestoreRequest> mmsRestoreList = buildMmsRestoreRequests(response);
            setProgressStep(105);
            int total = mmsRestoreList.size();
            for(MmsRestoreRequest httpRequest : mmsRestoreList) {
                checkCancelOperation();
                // countOfAdd does not grow for messages already present, so skipped ones do not
                // move the bar; with 6 requests and 3 saved it shows (int)(0.5*48)+50 = 74.
                notifySubProgress((float) countOfAdd / total);
                doAddRestoreMms(httpRequest);
            }
        }
    }
  
    /**
     * Returns the server-add entry that matches the entity's address, date and type, but only if
     * the entity is not already stored locally; otherwise null.
     */
    private JSONObject needRestore(RequestMmsEntity entity, ChecksumResponse response) {
        JSONArray diffArray = response.getServerAdd();
        for (int i = 0; i < diffArray.length(); i++) {
            try {
                JSONObject diffObject = diffArray.getJSONObject(i);
                if (entity.getAddress().equals(diffObject.getString("address"))
                        && (entity.getDate() == diffObject.getLong("date"))
                        && (entity.getType() == diffObject.getInt("type")) && !mmsDao.exists(mContext, entity, localMmsEntities)) {
                    return diffObject;
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e); 
            }
        }
        return null;
    }
    
    /**
     * Same address, date and type match against the diff array; JSON errors go to the caller,
     * which wraps them.
     */
    private JSONObject needUpdate(RequestMmsEntity entity, ChecksumResponse response) throws JSONException {
        JSONArray diffArray = response.getDiff();
        for (int i = 0; i < diffArray.length(); i++) {
            JSONObject diffObject = diffArray.getJSONObject(i);
            if (entity.getAddress().equals(diffObject.getString("address"))
                    && (entity.getDate() == diffObject.getLong("date"))
                    && (entity.getType() == diffObject.getInt("type"))) {
                return diffObject;
            }
        }
        return null;
    }
    
    /**
     * Reports step 103 (28%), waits 800 ms, then checks for cancel; an interrupt is logged and
     * skips that cancel check.
     */
    private void mockEncrpyt() throws UserCancelException {
        try {
            setProgressStep(103);
            notifySubProgress(1);
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            LogUtil.w(TAG, "mockEncrpyt InterruptedException", e);
        }
    }
    
    /**
     * Same as mockEncrpyt, but at step 104 (29%).
     */
    private void mockGzip() throws UserCancelException {
        try {
            setProgressStep(104);
            notifySubProgress(1);
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            LogUtil.w(TAG, "mockGzip InterruptedException", e);
        }
    }
    
    /**
     * Makes one restore request for each selected entity that needRestore accepts; cancel is
     * checked after each added request and once more at the end.
     */
    private List<MmsRestoreRequest> buildMmsRestoreRequests(ChecksumResponse response) throws UserCancelException, IOException {
        if(selectedMmsEntities == null) {
            selectedMmsEntities = getCloudMmsList();
        }
        String deviceId = LsfWrapper.getDeviceId();
        List<MmsRestoreRequest> result = new ArrayList<MmsRestoreRequest>();
        JSONObject restorePart = null;
        int i = 1;
        int total = selectedMmsEntities.size();
        for(RequestMmsEntity entity : selectedMmsEntities) {
            restorePart = needRestore(entity, response);
            if (restorePart != null) {
                MmsRestoreRequest request = new MmsRestoreRequest(deviceId, "-1");
                try {
                    request.addRestoreBody(restorePart);
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
                result.add(request);
                if (isCancelled()) {
                    throw new UserCancelException();
                }
            }
            // i counts every entity scanned, matched or not, so the fraction reaches 1 at the last
            // one.
            notifySubProgress((float) i / total);
            i++;
        }
        if(isCancelled()) {
            throw new UserCancelException();
        }
        return result;
    }
    
    /**
     * Fetches the account's message list from the phonelist endpoint and hands the text to
     * wapperResult.
     */
    private List<RequestMmsEntity> getCloudMmsList() throws IOException {
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(), "phonelist",
                lenovoId, "sync-service.example");
        String jsonStr = this.getForText(roller, false);
        return wapperResult(jsonStr);
    }
    
    /**
     * Entries parsed before a JSON error are kept, so a malformed reply yields a partial or empty
     * list, never null.
     */
    private List<RequestMmsEntity> wapperResult(String jsonStr) {
        List<RequestMmsEntity> list = new ArrayList<RequestMmsEntity>();
        try{
            JSONObject result = new JSONObject(jsonStr);
            JSONArray dataArray = result.getJSONArray("data");
            for(int i=0; i<dataArray.length(); i++) {
                RequestMmsEntity entity = new RequestMmsEntity();
                entity.parseFromPhoneList(dataArray.getJSONObject(i));
                list.add(entity);
            }
        } catch(JSONException e) {
            /* Cloud returned data without the expected list */
            LogUtil.w(TAG, "wapperResult unexcepted JSONException", e);
        }
        return list;
    }

    @Override
    protected void notifySubProgress(float old) {
        // Restore mapping: 103 → 28, 104 → 29, 107 → 30–50, 105 → 50–98, MAX_VALUE → 100. For
        // example, step 105 with old = 1 gives 98, so only MAX_VALUE reaches 100.
        switch(getProgressStep()) {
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
        case 107:
            notifyProgress((int) (old * 20) + 30);
            break;
        case 105:
            notifyProgress((int) (old * 48) + 50);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            LogUtil.e(TAG, "MmsRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
            break;
        }
    }
}
