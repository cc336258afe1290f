/*
 * Cloud-side group sync that restores groups through the inherited doRestore, requesting the ids
 * in the group checksum's C-diff list. It does not override getBackupCount, so the progress total
 * comes from the parent class.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * 云端同步，使用通用算法。必须实现 startSubTask
 *
 */
public class GroupV2SyncCloudPerformer extends GroupV2SyncPerformer {

    public GroupV2SyncCloudPerformer(StepProgressListener stepProgressListener, SyncChecksumResponse groupChecksumResponse,
            SyncChecksumResponse contactChecksumResponse) {
        super(stepProgressListener, groupChecksumResponse, contactChecksumResponse);
    }

    /**
     * 同步开始
     */
    @Override
    protected void startSubTask() throws IOException,  ClientDbException, BusinessException {
        //从服务器恢复分组数据
        doRestore();
    }
    

   
    /**
    * 恢复分组的协议请求json表
    * @param jsonArray
    */
   @Override
   protected void buildSubRestoreRequest(JSONArray jsonArray){
       // Builds the same request content as GroupRestorePerformer: only group C-diff ids.
       appendRestoreSids2Json(groupChecksumResponse.getGroupCDiff(), jsonArray);
   }

}
