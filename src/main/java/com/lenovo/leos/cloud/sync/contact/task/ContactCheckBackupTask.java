/*
 * Works out how much a contact backup would change without uploading any contacts. It checks that
 * the server is reachable and runs the group backup sub-task. If that sub-task returns 0, it
 * requests a contact checksum comparison and turns the response into add and update counts. It
 * then counts delete candidates from invisible local contacts. Every failure becomes an integer
 * code in result, and start reports finish before returning that code.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

public class ContactCheckBackupTask extends ContactTaskAdapter{

    public ContactCheckBackupTask(Context context) {
        super(context);
    }

    @Override
    protected int queryBackupType() {
        return 0;
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        return null;
    }

    @Override
    public synchronized int start() {
        buildBackupRequest();
        notifyFinish();
        return result;
    }
    
    private void buildBackupRequest() {
        try {
            // An unreachable server is turned into a plain IOException so the IOException handler
            // maps it to 1 when cancelled and -3 otherwise.
            if(!Utility.isServerReachable(this.context, netCancelLister)) {
                throw new IOException();
            }
            setProgressStatus(1);
            // startGroupTask overwrites result with the group task's return value, and the
            // checksum step runs only when that value is 0.
            startGroupTask();
            if(result == 0) {
                startCheckSum();
            }
        } catch (STAuthorizationException e) {
            e.printStackTrace();
            result = 4;
        } catch(UserCancelException e) {
            result = 1;
        } catch(UnknownHostException e) {
            result = 6;
        } catch (IOException e) {
            result = isCancelled() ?  1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
            if(isCancelled()) {
                result = 1;
            } else {
                // For other failures, result is 2 when the network is connected and 3 when it is
                // not, and error feedback is sent only when the task was not cancelled.
                result = Utility.isNetworkConnected(this.context) ? 2 : 3;
                Utility.errorFeedBack(context, e, getTaskTypeString());
            }
        }
        
    }
    
    private void startGroupTask() {
        // groupTask is assigned in initExtraTask, so that method has to run before start.
        this.result = groupTask.start();
    }
    
    private void startCheckSum() throws Exception {
        ChecksumResponse checksumBody = doContactCompare();
        // A server result of 2 maps to -3 and any other non-zero result maps to -2; errorMsg keeps
        // the server's error text.
        if (checksumBody.getResult() != 0) {
            this.errorMsg = checksumBody.getError();
            if(checksumBody.getResult() == 2) {
                result = -3;
            } else {
                result = -2;
            }
            return;
        } else {
            buildContactBackupRequest(context, checksumBody);
        }
        
    }
    
    private void buildContactBackupRequest(Context context, ChecksumResponse checksumBody) {
        // Adds are the client-side additions plus the contacts deleted on the server, for example
        // 3 + 2 = 5, and updates are the diff size.
        this.opAddCount = checksumBody.contact_c_add_size() + checksumBody.contact_s_delete_size();
        this.opUpdateCount = checksumBody.contact_diff_size();

        buildDelContacts(context);
        result = 0;
    }
    
    private void buildDelContacts( Context context) {
        contactDao.traverseAllInvisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, List<Data> dataList,
                    int contactProgress, int contactTotalCount) {
                String sid = contact.sourceid;
                // Only invisible contacts that carry a sourceid count as deletions; those without
                // one are skipped.
                if(sid != null) {
                    opDeleteCount++;
                }
                // Returning true keeps the traversal going over every invisible contact.
                return true;
            }
        });
    }
    
    @Override
    public void initExtraTask(Context context) {
        groupTask = new GroupBackupTask(context);
        // Registering this task as the listener routes the group task's progress through this
        // task.
        groupTask.setProgressListener(this);
    }

    @Override
    protected void notifySubProgress(float progressRatio) {
        
    }

    @Override
    protected void onStartPhotoTask() {
        
    }

    @Override
    protected String getActionDescription() {
        return null;
    }

    @Override
    protected int getCompareNetActionValue() {
        return 0;
    }

    @Override
    protected int getCompareDiffDBActionValue() {
        return 0;
    }

    @Override
    protected void onStartGroupTask() {
        
    }

    @Override
    protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumBody) throws Exception {
        return null;
    }

    @Override
    protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
        
    }

    @Override
    protected String getTaskTypeString() {
        return null;
    }

    @Override
    protected String getTrackActionName() {
        return "";
    }

    @Override
    protected void onSuccess() {
        
    }
    
    @Override
    protected void startNoChecksumVirtualTask() {
    }
    
    @Override
    protected void getUserActionCancel() {
    }

    @Override
    protected void getUserActionFinish() {
    }
}
