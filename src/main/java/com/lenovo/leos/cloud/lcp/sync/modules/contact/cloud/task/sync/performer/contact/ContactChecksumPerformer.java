/*
 * Checks the device's contacts against the contact cloud server and keeps the server's answer for
 * later sync steps. startTask calls doContactCheckSum. That method builds a checksum for every
 * local contact and sorts each contact into added, unchanged, changed or deleted against the
 * stored server ids and checksums. It then posts that request and parses the reply; onPostChecksum
 * runs only if the reply succeeds. Progress runs in two steps: local checksum building fills 0–35
 * and the server round trip fills 35–100. getChecksumBuilder lets another thread wait for the
 * builder while asyncComputeChecksum is set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are passed into the constructors of the sync performers in this document, which read
 * the checksum response it produced.
 */
public class ContactChecksumPerformer extends CloudTask{

    /**
     * Number of mergeable contact groups found by the last local checksum build; it is 0 when the
     * builder returns no mergeable list.
     */
    private int localMergeGroupCount = 0;
    protected ContactChecksumBuilder.ChecksumResult localChecksumResult;
    private StepProgressListener stepProgressListener;
    /**
     * Volatile so that the polling loop in getChecksumBuilder, running on another thread, sees the
     * builder once buildSyncContactChecksumReqeust assigns it.
     */
    protected volatile ContactChangeVerifyChecksumBuilder checksumBuilder;
    /**
     * While true, getChecksumBuilder keeps waiting for the builder instead of returning null at
     * once.
     */
    private volatile boolean asyncComputeChecksum =false;

    private SyncChecksumRequest checksumRequest;

    protected SyncChecksumResponse checksumResponse;

    /**
     * Progress step ids. notifyStepProgress maps CHECKSUM to 0–35 and CHECK_SERVER to 35–100.
     */
    public static final int ONGOING_C_SYNC_CHECKSUM = 2;
    public static final int ONGOING_C_SYNC_CHECK_SERVER = 3;

    public ContactChecksumPerformer(StepProgressListener progressListener){
        this.stepProgressListener = progressListener;
    }

    @Override
    protected void startTask() throws BusinessException,IOException{
        try {
            doContactCheckSum();
        } catch (JSONException e) {
            // A malformed JSON reply marks the task failed (-2) and is rethrown as a
            // BusinessException.
            result = -2;
            throw new BusinessException(e);
        }

        // Fails the task with -2 if no response was stored or its result code is non-zero, so
        // onPostChecksum never sees a failed reply.
        if(null == checksumResponse || checksumResponse.getResult() != 0){
            result = -2;
            throw new BusinessException("ChecksumResponse：" + checksumResponse);
        }

        onPostChecksum();
    }

    protected void onPostChecksum() throws UserCancelException{
        //记录联系人重复数据
        saveDupContacts(checksumResponse.getContactDup());
    }

    /**
     * Builds the request from the local contacts and posts it to v5/checksum.action. It stores the
     * parsed reply in checksumResponse and throws on a non-zero result code.
     */
    private void doContactCheckSum() throws IOException, JSONException, BusinessException{

        setProgressStep(ONGOING_C_SYNC_CHECKSUM);

        String responseText = null;
        long start = System.currentTimeMillis();
        checksumRequest = buildContactChecksumRequest();
        long end = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "buildContactChecksumRequest:" + (end - start));
        LogUtil.d("doContactCheckSum", "doContactCheckSum  " + System.currentTimeMillis());
        BizURIRoller uriRoller = getURIRoller("v5/checksum.action");

        checkCancelOperation();

        setProgressStep(ONGOING_C_SYNC_CHECK_SERVER);

        // The request is sent as raw bytes; the reply text is parsed into SyncChecksumResponse
        // below.
        responseText = postForText(uriRoller, checksumRequest.toBytes(), true);

        try {
            checksumResponse = new SyncChecksumResponse(responseText);
            int responseCode = checksumResponse.getResult();

            // Any non-zero result code counts as failure; the raw reply text goes into the
            // exception message.
            if(responseCode != 0){
                result = -2;
                throw new BusinessException(responseText);
            }

            // The response's server-deleted contact ids are cached only after the result code
            // passed the check.
            checksumResponse.cacheSDelCid(mContext);
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
        long endResult = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "SyncChecksumResponse:" + (endResult - end));
    }

    private SyncChecksumRequest buildContactChecksumRequest() {
        SyncChecksumRequest checksumRequest = buildSyncContactChecksumReqeust();
        return checksumRequest;
    }
    /**
     * Builds a request from a LocalChange that has already been computed, so only newly added
     * contacts get checksums. For example, caddList [5, 9] becomes ",5,9", then "5,9" once the
     * leading comma is removed.
     */
    private SyncChecksumRequest fastBuildSyncChecksumRequest(LocalChange localChange){
        SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
        long last_server_version = getLastServerVersion();
        checksumRequest.setVersion(last_server_version);
        checksumRequest.checkInitContactReq();
        checksumRequest.addContactLocalNoChangeSID(localChange.sidList);
        checksumRequest.addContactLocalDiff(localChange.diffList);
        checksumRequest.addContactLocalDelete(localChange.delList);
        // The size check is required because deleteCharAt(0) would throw on an empty builder.
        if(localChange.caddList.size() > 0){
            StringBuilder caddCids = new StringBuilder();
            for(Integer cadd:localChange.caddList){
                caddCids.append(",").append(cadd);
            }
            caddCids.deleteCharAt(0);
            ContactChangeVerifyChecksumBuilder checksumBuilder = new ContactChangeVerifyChecksumBuilder(this);
            ContactChecksumBuilder.ChecksumResult resultX = checksumBuilder.buidChecksum(caddCids.toString());
            for(Map.Entry<Integer, CheckSumVO> entry : resultX.allContactChecksumObjectMap.entrySet()){
                checksumRequest.addContactLocalAdd(entry.getKey(), entry.getValue().crc, entry.getValue().alger);
            }
        }

        return checksumRequest;
    }

    /**
     * Stores the builder in the field so that getChecksumBuilder can hand it out. Its listener
     * turns builder progress into the 0–35 band. For example, completeCount 4 of 10 gives 0.5, and
     * 0.5 × 35 is reported as 17.
     */
    private SyncChecksumRequest buildSyncContactChecksumReqeust() {
        checksumBuilder = new ContactChangeVerifyChecksumBuilder(this);
        checksumBuilder.setStepProgressListener(new StepProgressListener() {

            @Override
            public boolean onStepProgress(int completeCount, int totalCount, Bundle bundle) {
                notifyStepProgress((completeCount + 1) * 1.0f / totalCount);
                return false;
            }
        });
        // The merge flag comes from getChecksumMergeFlag, which is false unless a subclass
        // overrides it.
        localChecksumResult = checksumBuilder.buidChecksum(getChecksumMergeFlag());
        localMergeGroupCount = localChecksumResult.canBeMergedContactChecksumList == null ? 0
                : localChecksumResult.canBeMergedContactChecksumList.size();

        return buildExistContactCheckSumRequest(localChecksumResult.allContactChecksumObjectMap);

    }

    /**
     * Sorts each local contact. A contact with no sid is a local add. A contact whose sid is set
     * and whose checksum equals the stored one is unchanged; otherwise it is a diff. Stored sids
     * that no local contact claims become deletes. For example, stored sids {11, 12} with cid 1
     * (sid 11, same checksum) and cid 2 (no sid) give: unchanged 11, add cid 2, delete 12.
     */
    private SyncChecksumRequest buildExistContactCheckSumRequest(Map<Integer, CheckSumVO> allContactChecksumObjectMap) {
        SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
        long last_server_version = getLastServerVersion();
        checksumRequest.setVersion(last_server_version);
        checksumRequest.checkInitContactReq();

        Set<String> serverAllSid = new HashSet<String>();
        // The values of the cloned key map are the server ids already known for this user; a null
        // map means no deletes are reported.
        Map<Integer, String> allSids = PrivateContactData.getClonedContactData(currentUser).keyMap();
        if (allSids != null) {
            for (String sid : allSids.values()) {
                serverAllSid.add(sid);
            }
        }

        for (CheckSumVO entityO : new ArrayList<CheckSumVO>(allContactChecksumObjectMap.values())) {
            Map<Integer, CheckSumVO> contactChecksumMap = PrivateContactData.getContactChecksumMap(getUserName());
            if (TextUtils.isEmpty(entityO.sid)) {
                checksumRequest.addContactLocalAdd(entityO.cid, entityO.crc, entityO.alger);
            } else {
                CheckSumVO dbCheckSum = contactChecksumMap.get(entityO.cid);
                if (dbCheckSum != null && entityO.equals(dbCheckSum)) {
                    // The sid must be numeric, because Long.valueOf throws NumberFormatException
                    // otherwise.
                    checksumRequest.addContactLocalNoChangeSID(Long.valueOf(entityO.sid));
                } else {
                    checksumRequest.addContactLocalDiffSid(Long.valueOf(entityO.sid));
                }
                // Removing each sid seen locally leaves only the server ids that no longer have a
                // local contact.
                serverAllSid.remove(entityO.sid);
            }
        }
        for (String sid : serverAllSid) {
            checksumRequest.addContactLocalDeleteSid(Long.valueOf(sid));
        }

        return checksumRequest;
    }

    protected long getLastServerVersion() {
        return ContactDButil.readLastServerVersion();
    }


    /**
     * Stores the server id the reply gives for each duplicate contact. A null or empty list does
     * nothing. A missing key reads as 0, so the stored sid would be "0".
     */
    private void saveDupContacts(List<JSONObject> cDups) throws UserCancelException {
        if (null == cDups || cDups.size() == 0) {
            return;
        }
        for (JSONObject jcol : cDups) {
            PrivateContactData.setContactSid(jcol.optInt("cid"), String.valueOf(jcol.optLong("sid")), getUserName());
        }
    }


    /**
     * Returns the server's contact count. It returns -1 on any exception or when the reply has no
     * "count" field.
     */
    protected int doFetchServerContactCount() {

        String response;
        try {

            BizURIRoller uriRoller = getURIRoller("v4/count.action");
            response = getHttpMachine().getForText(uriRoller);
            return new JSONObject(response).optInt("count", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getLocalMergeGroupCount() {
        return localMergeGroupCount;
    }

    public void setLocalMergeGroupCount(int localMergeGroupCount) {
        this.localMergeGroupCount = localMergeGroupCount;
    }
    public SyncChecksumResponse getChecksumResponse() {
        return checksumResponse;
    }
    public void setChecksumResponse(SyncChecksumResponse checksumResponse) {
        this.checksumResponse = checksumResponse;
    }

    public SyncChecksumRequest getChecksumRequest() {
        return checksumRequest;
    }

    public boolean isAsyncComputeChecksum() {
        return asyncComputeChecksum;
    }

    public void setAsyncComputeChecksum(boolean asyncComputeChecksum) {
        this.asyncComputeChecksum = asyncComputeChecksum;
    }
    public void setChecksumRequest(SyncChecksumRequest checksumRequest) {
        this.checksumRequest = checksumRequest;
    }
    /**
     * Returns the builder at once if it exists. Otherwise, while asyncComputeChecksum stays true,
     * it checks every 100 ms. An interrupt is printed and the wait goes on. Once the flag is false
     * it returns whatever is stored, which may be null.
     */
    public ContactChangeVerifyChecksumBuilder getChecksumBuilder() {
        if(checksumBuilder != null){
            return checksumBuilder;
        } else {
            while (asyncComputeChecksum) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(checksumBuilder != null){
                    return checksumBuilder;
                }
            }
        }
        return checksumBuilder;
    }

    protected BizURIRoller getURIRoller(String path){
        // Every contact call made through here carries the ys=true query parameter.
        path = path + "?ys=true";

        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        return new BizURIRoller(LDSUtil.getContactServer(), path, lenovoId, "contact.cloud.example");
    }


    /**
     * 有步骤进度监听时,将进度(0-100)转发给监听器,否则走默认处理
     */
    @Override
    public void notifyProgress(float progress) {
        if (stepProgressListener != null) {
            stepProgressListener.onStepProgress((int) progress, 100, null);
        } else {
            super.notifyProgress(progress);
        }
    }

    @Override
    protected void setProgressStep(int progressStep) {
        // Moves only forward. Before switching, it reports 1 for the step being left so that
        // step's band ends at its top; leaving CHECKSUM reports 35. A second report follows only
        // when the new step is Integer.MAX_VALUE.
        if (progressStep > curProgressStep) {
            notifyStepProgress(1);
            curProgressStep = progressStep;
            if (curProgressStep == Integer.MAX_VALUE) {
                notifyStepProgress(1);
            }
        }
    }

    /**
     * Turns a fraction of the current step into overall percent: CHECKSUM gives percent × 35, and
     * CHECK_SERVER gives (int)(percent × 65) + 35. For example, 0.4 in CHECK_SERVER gives 26 + 35
     * = 61. Step 1 reports 0, MAX_VALUE reports 100, and any other step reports nothing.
     */
    public void notifyStepProgress(float percent) {
        int curProgressStep = getProgressStep();
        switch (curProgressStep) {
            default:
                break;
            case ONGOING_C_SYNC_CHECKSUM:
                percent *= 35;
                percent += 0;
                notifyProgress((int) (percent));
                break;

            case ONGOING_C_SYNC_CHECK_SERVER:
                notifyProgress((int) (percent * 65) + 35);
                break;
            case 1:
                notifyProgress(0);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
        }
    }

    /**
     * Passed to buidChecksum. It is false by default; subclasses may override it to ask for merge
     * grouping.
     */
    protected boolean getChecksumMergeFlag() {
        return false;
    }
}
