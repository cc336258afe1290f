/*
 * Restores SMS messages from the server into the local message store. start checks that the server
 * can be reached and runs the inherited comparison (startCompareSms) to get a ChecksumResponse.
 * Only if result is still 0 does it gather that response's s_add and diff arrays into one request,
 * send each of its entries as its own request, and save each successful reply to the database.
 * Progress moves through status codes that notifySubProgress maps onto 0–100. The finally block
 * records the outcome, clears the shared smsUid2Id map, starts SmsUpdateConversations when
 * anything was added, and calls notifyFinish.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreTask extends SmsTaskAdapter {
    
    /**
     * Restore-specific progress statuses, passed to setProgressStatus and translated by
     * notifySubProgress and getStatusDiscription.
     */
    public static final int STATUS_ONGOING_ENCRPYT    = 1000 + 3;
    public static final int STATUS_ONGOING_GZIP       = 1000 + 4;
    public static final int STATUS_ONGOING_RESTORE_NET = 1000 + 5;
    public static final int STATUS_ONGOING_RESTORE_DB  = 1000 + 6;

    /**
     * Counts of inserted and updated messages, reset at the start of each restore pass and
     * reported by addOtherFinishParam and the finally record.
     */
    private int countOfAdd   = 0;
    private int countOfUpdate = 0;
    
    public SmsRestoreTask(Context context){
        super(context);
    }
    
    public SmsRestoreTask(Context context, List<Boolean> selectedList, List<SmsConversation> smsConversation) {
        this(context);
        // Stores the selections in the inherited selectedList and smsConversation fields.
        this.selectedList = selectedList;
        this.smsConversation = smsConversation;
    }

    @Override
    public int start() {
        long start = System.currentTimeMillis();
        Log.d("task_test", "SmsRestoreTask start");
        try{
            // An unreachable server becomes an IOException, so it takes the same result path as
            // other network failures: 1 if cancelled, otherwise -3.
            if (!Utility.isServerReachable(context, this.netCancelLister)){
                throw new IOException();
            }
            this.setProgressStatus(STATUS_START);
            ChecksumResponse pre = this.startCompareSms(false);
            // startCompareSms can leave result non-zero; the restore pass runs only after a
            // successful comparison.
            if (this.result == 0) {
                this.startRestoreSms(pre);
            }
        }catch (STAuthorizationException ste){
            ste.printStackTrace();
            // Authorization failure maps to 4, an unknown host to 6, a user cancel to 1, and any
            // other exception to 2 unless the task was cancelled meanwhile.
            result= 4;
        }catch (UnknownHostException e){
            result= 6;
        }catch (IOException e){
            result = isCancelled() ? 1 : -3;
        } catch (UserCancelException e) {
            result = 1;
        }  catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            result = isCancelled() ? 1 : 2;
        } finally{
        	 String userName = Utility.getUserName(context);
             // This local copy hides the field so that the recorded value is the final result.
             int result = this.result;
             long costtime = System.currentTimeMillis() - start;
             String exttype = "2";
             reaperRecord("PCMSms", "SMR", userName, result, costtime, exttype, countOfAdd + countOfUpdate);
            // The uid map is filled during the comparison; clearing it here drops it after every
            // run, successful or not.
            if (smsUid2Id != null) {
                smsUid2Id.clear();
            }
            Log.d("task_test", "SmsRestoreTask finish");
            // Conversation threads are refreshed only when rows were inserted; updates alone do
            // not trigger SmsUpdateConversations.
            if(countOfAdd != 0) {
                context.startService(new Intent(context, SmsUpdateConversations.class));
            }
            notifyFinish();
        }
        return this.result;
    }
    
    @Override
    protected void addOtherFinishParam(Bundle sb) {
        sb.putInt("countOfAdd", countOfAdd);
        sb.putInt("countOfUpdate", countOfUpdate);
    }

    private void startRestoreSms(ChecksumResponse pre) throws Exception {
        // With nothing to add and no differences, result is set to 0 and no restore request is
        // sent.
        if(pre.hasSAdd() || pre.hasDiff()){
            mockEncrpyt();
            mockGzip();
            this.setProgressStatus(STATUS_ONGOING_RESTORE_NET);
            countOfAdd    = 0;
            countOfUpdate = 0;
        	// The combined request only collects every s_add and diff entry. Each JSON entry in
        	// its data array is then posted as its own SmsRestoreRequest, so one server reply is
        	// saved at a time and sub-progress advances per entry.
        	SmsRestoreRequest allRequestBody = buildRestoreRequest(context, pre);
            JSONArray dataArray = allRequestBody.getDataArray();
            String guid = PsDeviceInfo.getDeviceId(context);
            String pid = Utility.getPID(context);
            // The status is switched before the loop, so progress inside it is 48 + 50·percent;
            // e.g. with 4 entries, after the second one percent is 0.5 and progress is 48 + 25 =
            // 73.
            setProgressStatus(STATUS_ONGOING_RESTORE_DB);
            SmsRestoreResponse resp;
            for (int i = 0, len = dataArray.length(); i < len; i++) {
                JSONObject data = dataArray.getJSONObject(i);
                SmsRestoreRequest body = new SmsRestoreRequest(guid, pid);
                body.getDataArray().put(data);
                resp = doRestoreRequest(context, body);
                // A null reply, returned when the body holds no restore data, ends the pass early
                // without setting STATUS_END.
                if(resp == null){
                    return;
                }
                // A failed entry stores the server error and sets result to -2. Because saving
                // also needs result == 0, no later entry is saved, though the remaining requests
                // are still sent.
                if(resp.getResult() != 0){
                    errorMsg= resp.getError();
                    this.result= -2;
                }
                if(result == 0 &&
                        resp.getResult() == 0) {
                    save(resp);
                }
                notifySubProgress((float) (i + 1) / len);
            }
            this.setProgressStatus(STATUS_END);
        } else {
            this.result = 0;
        }
    }

    /**
     * Inserts messages whose uid is unknown locally or has no local id, and updates known ones
     * whose stored locked value differs. addSms receives the uid map, and the dao batches the
     * inserts.
     */
    private void save(SmsRestoreResponse resp) throws UserCancelException {
        List<Sms> smsAllCloud  = resp.getAllSms();
        int addedInThisSave = 0;
        for(Sms sms : smsAllCloud){
            // Cancellation is checked before every message; the resulting UserCancelException is
            // mapped to result 1 in start.
            if (this.isCancelled()) {
                throw new UserCancelException();
            }
            Integer[] old = smsUid2Id.get(sms.uid());
            // Type 3 messages are skipped whether or not they exist locally.
            if(sms.type == 3) continue;
            if(old == null || old[0] == null){
                smsDao.addSms(context, sms, smsUid2Id);
                countOfAdd++;
                addedInThisSave++;
            }else if(old[1] != sms.locked){
                // Reusing the local row id makes updateSms overwrite the existing message instead
                // of creating one.
                sms.id = old[0];
                smsDao.updateSms(context, sms);
                countOfUpdate++;
            }
        }
        // The closing applyBatch runs only when the adds of this entry are not an exact
        // multiple of SmsDaoImpl.MAX_OPS_IN_ONE_BATCH.
        if(addedInThisSave % SmsDaoImpl.MAX_OPS_IN_ONE_BATCH != 0){
            smsDao.applyBatch(context, smsUid2Id);
        }
    }
    
    private SmsRestoreRequest buildRestoreRequest(Context context, ChecksumResponse pre)
            throws Exception {
        // Builds a fresh request tagged with the device id and PID, then fills it through
        // buildSmsRestoreRequest.
        String guid = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        SmsRestoreRequest body = new SmsRestoreRequest(guid, pid);
        buildSmsRestoreRequest(body, pre);
        return body;
    }
    private SmsRestoreResponse doRestoreRequest(Context context,
            SmsRestoreRequest body) throws Exception {
        // The request is posted over SSL to the revert endpoint, and the reply is read as
        // gzip-compressed text.
        String smsBackUrl = "pcs/v3/revert?gzip=true";
        HttpURIMaker uri = Utility.getSmsURIMaker(context, smsBackUrl);
        uri.setSSL(true);
        SmsRestoreResponse response = null;

        // An empty body is never sent: result is set to 0 and null is returned, which makes
        // startRestoreSms stop.
        if (!body.hasRestoreData()) {
            this.result  = 0;
        } else {
            InputStream is = postRequest(uri, body);
            response = new SmsRestoreResponse(readTextFromGzipStream(is));
        }
        return response;
    }
    
    /**
     * Sets the encrypt status, then pauses 800 ms before the gzip stage; an interrupt is only
     * logged.
     */
    private void mockEncrpyt(){
        try {
            setProgressStatus(STATUS_ONGOING_ENCRPYT);
            Thread.sleep(800);
            boolean cancel = this.cancelled;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the gzip status, then pauses 800 ms; an interrupt is only logged.
     */
    private void mockGzip() {
        try {
            setProgressStatus(STATUS_ONGOING_GZIP);
            Thread.sleep(800);
            boolean cancel = this.cancelled;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends the s_add entries and then the diff entries, with a cancellation check in between.
     * Sub-progress 0.5 and 1.0 is reported under whatever status is current at the time.
     */
    private void buildSmsRestoreRequest(SmsRestoreRequest body, ChecksumResponse pre) throws JSONException, UserCancelException {

        JSONArray sAddJsonArray = pre.get_s_add();
        body.addRestoreBody(sAddJsonArray);
        if (this.isCancelled()) {
            throw new UserCancelException();
        }
        notifySubProgress((float) 0.5);
        addDiffToRestoreRequest(body, pre);
        notifySubProgress((float) 1.0);
    }
    
    private void addDiffToRestoreRequest(SmsRestoreRequest body, ChecksumResponse pre) throws JSONException, UserCancelException {  
        JSONArray diff = pre.get_diff();
        if (this.isCancelled()) {
            throw new UserCancelException();
            }
        body.addRestoreBody(diff);
    }
    
    @Override
    protected void notifySubProgress(float percent) {
        // Maps sub-progress to overall progress by status, e.g. DIFF_DB at 0.5 gives 10, and
        // DIFF_NET at 0.5 gives 20 + (int)3.5 = 23. Statuses not listed leave progress unchanged.
        switch (progressStatus) {
        case STATUS_START:
            this.notifyProgress(0);
            break;
        case STATUS_ONGOING_DIFF_DB:
            notifyProgress((int) (20 * percent));
            break;
        case STATUS_ONGOING_DIFF_NET:
            notifyProgress(20 + (int) (7 * percent));
            break;
        case STATUS_ONGOING_ENCRPYT:
            notifyProgress(28);
            break;
        case STATUS_ONGOING_GZIP:
            notifyProgress(28 + 1);
            break;
        case STATUS_ONGOING_RESTORE_NET:
            notifyProgress(30 + (int) (20 * percent));
            break;
        case STATUS_ONGOING_RESTORE_DB:
            notifyProgress(48 + (int) (50 * percent));
            break;
        case STATUS_END:
            notifyProgress(100);
        }
    }
    
    @Override
    public String  getStatusDiscription(int progress){
        String desc =  "";
        Resources res = context.getResources();
        switch(progress){
        case STATUS_ONGOING_DIFF_DB:
        case STATUS_ONGOING_DIFF_NET:
            desc = res.getString(R.string.progress_sms_restore_check);
            break;
        case STATUS_ONGOING_ENCRPYT:
            desc = res.getString(R.string.progress_sms_restore_encrpty);
            break;
        case STATUS_ONGOING_GZIP:
            desc = res.getString(R.string.progress_sms_restore_gzip);
            break;
        case STATUS_ONGOING_RESTORE_NET:
        case STATUS_ONGOING_RESTORE_DB:
            desc = res.getString(R.string.progress_sms_restore_doing);
            break;
        }
        return desc;
    } 
}
