/*
 * Shared base for the SD card import and export tasks built on ContactTaskAdapter. It answers the
 * network-oriented hooks with empty bodies, nulls and zeros. It also keeps the state both tasks
 * use: the id-to-group map, start and end times, and the progress scale. Progress is split so that
 * sub-progress fills 0..20 and the main phase fills 20..100.
 */
package com.lenovo.leos.cloud.sync.contact.sdcard;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.task.ContactTaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SDCardTaskAdapter extends ContactTaskAdapter{

    protected static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
        
    protected static final int PHOTO_PAGE_NUMBER = 50;
    
    protected static final String MODE_NAME = "contact-";
    
    protected static final String DFT_EXPORT_FORMAT = ".zip";

    /**
     * Filled by the export task's group traversal and read when resolving group ids on contacts.
     */
    protected Map<Integer, Group> groupMap = new HashMap<Integer, Group>();
    
    protected long startTime = 0;
    
    protected long endTime = 0;
    
    public SDCardTaskAdapter(Context context) {
        super(context);
    }
    
    @Override
    protected void addOtherFinishParam(Bundle params) {
        super.addOtherFinishParam(params);
        // Cost is end minus start in milliseconds, both set by the subclass start methods.
        params.putLong("costTime", (endTime - startTime));
    }
    
    @Override
    protected List<Long> seperateGroupIds(List<Field> field) {
        // Always returns a new empty list, whatever fields are passed.
        List<Long> groupIds = new ArrayList<Long>();
        return groupIds;
    }
    
    @Override
    protected int queryBackupType() {
        return 0;
    }

    @Override
    protected CommonSyncResponse onStartContactTask(
            ChecksumResponse checksumResponse) throws Exception {
        return null;
    }

    @Override
    protected void onSuccess() {
        
    }

    @Override
    protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
        
    }

    @Override
    protected void onStartGroupTask() {
        
    }

    @Override
    protected void onStartPhotoTask() {
        
    }

    @Override
    protected void initExtraTask(Context context) {
        
    }

    @Override
    protected void startNoChecksumVirtualTask() {
        
    }

    @Override
    protected String getTaskTypeString() {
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
    
    protected void buildContactChecksum(Context context) throws UserCancelException {
        // Checksum preparation runs before the repeat-contact step; both tasks call this before
        // reading or writing contacts.
        prepareChecksumRequest();
        deleteRepeatContactsV3();
    }

    @Override
    protected void notifySubProgress(float percent) {
        // Sub-progress takes the first 20 points; a percent of 0.5 gives 10.
        super.notifyProgress((int)(percent * 20));
    }
    
    protected void notifyMainProgress(int total){
        // Maps 0..100 to 20..100; for example, 50 gives (int)40.0 + 20 = 60.
        int totalProgress = (int)(total * 0.8) + 20;
        super.notifyProgress(totalProgress);
    }

    @Override
    protected String getActionDescription() {
        return null;
    }
    
    protected void reaperRecord(String category, String action, String user, int contactResult, long time) {
        // Sends the user and the sum of add, delete and update counts as parameters, then one
        // event keyed by action, with the result code as label and the elapsed milliseconds cast
        // to int.
        ReaperUtil.setParam(1, "userName", user);
        ReaperUtil.setParam(2, "contactNum", String.valueOf(opAddCount + opDeleteCount + opUpdateCount));
        ReaperUtil.trackEvent("PCMContact", action, String.valueOf(contactResult), (int)time);
    }
    
}
