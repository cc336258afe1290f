/*
 * Local-side group sync that backs up groups through the inherited doBackup. Its request ids and
 * progress total match GroupBackupPerformer: it sends the group S-diff ids, and progress counts
 * the group C-diff, contact C-add and group S-diff entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * 版本2的备份算法
 * 
 *
 */
public class GroupV2SyncLocalPerformer extends GroupV2SyncPerformer {
    

    public GroupV2SyncLocalPerformer(StepProgressListener stepProgressListener,
            SyncChecksumResponse groupChecksumResponse,SyncChecksumResponse contactChecksumResponse) {
        super(stepProgressListener,groupChecksumResponse,contactChecksumResponse);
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
        // Only group S-diff ids go into the backup request.
        appendSids2Json(groupChecksumResponse.getGroupSDiff(), jsonArray);
    }

    /**
     * 用于更新进度的总步骤数目
     */
    @Override
    protected int getBackupCount() {
        // Example: 0 group C-diff, 5 contact C-add and 2 group S-diff entries give 7 steps.
        return groupChecksumResponse.getGroupCDiff().size()+
            contactChecksumResponse.getContactCAdd().size()+
            groupChecksumResponse.getGroupSDiff().size();
    }
}
