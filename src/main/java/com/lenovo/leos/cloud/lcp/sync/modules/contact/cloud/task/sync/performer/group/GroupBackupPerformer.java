/*
 * Runs a group backup: startSubTask passes control to the inherited doBackup, and the other two
 * overrides give the parent class the ids to put in the request and the total step count for
 * progress. The request carries only the ids in the group checksum's S-diff list. The progress
 * total also counts the group C-diff and contact C-add lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * 使用通用算法。必须实现 startSubTask 方法。
 *
 */
public class GroupBackupPerformer extends GroupV2SyncPerformer {
    

    public GroupBackupPerformer(StepProgressListener stepProgressListener, SyncChecksumResponse groupChecksumResponse,
            SyncChecksumResponse contactChecksumResponse) {
        super(stepProgressListener, groupChecksumResponse, contactChecksumResponse);
    }



    /**
     * 开始执行备份
     */
    @Override
    protected void startSubTask() throws IOException, BusinessException {
        //会执行跟服务器交互操作，备份分组
        doBackup();
    }
    
   /**
    * 备份分组的协议请求json表
    * @param jsonArray
    */
    @Override
    protected void buildSubBackupRequest(JSONArray jsonArray){
        // Only group S-diff ids are appended here; the other checksum lists are not sent in this
        // request.
        appendSids2Json(groupChecksumResponse.getGroupSDiff(), jsonArray);
    }

    /**
     * 用于更新进度的总步骤数目
     */
    @Override
    protected int getBackupCount() {
        // Example: 2 group C-diff, 3 contact C-add and 1 group S-diff entries give 6 steps;
        // all-empty lists give 0.
        return groupChecksumResponse.getGroupCDiff().size()+
            contactChecksumResponse.getContactCAdd().size()+
            groupChecksumResponse.getGroupSDiff().size();
    }

}
