/*
 * Runs a group restore: startSubTask calls the inherited doRestore, and the two overrides give the
 * parent class the ids to request and the total step count for progress. Request ids come from the
 * group checksum's C-diff list. The step count uses only group lists, not contact lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * 使用通用算法。只需要实现 startSubTask 方法
 *
 */
public class GroupRestorePerformer extends GroupV2SyncPerformer {

    public GroupRestorePerformer(StepProgressListener stepProgressListener, SyncChecksumResponse groupChecksumResponse,
            SyncChecksumResponse contactChecksumResponse) {
        super(stepProgressListener, groupChecksumResponse, contactChecksumResponse);
    }

    /**
     * 开始执行恢复
     */
    @Override
    protected void startSubTask() throws IOException, ClientDbException, BusinessException {
        doRestore();
    }

    /**
     * 恢复分组的协议请求json表
     * @param jsonArray
     */
    @Override
    protected void buildSubRestoreRequest(JSONArray jsonArray) {
        // Only group C-diff ids are written into the restore request.
        appendRestoreSids2Json(groupChecksumResponse.getGroupCDiff(), jsonArray);
    }

    /**
     * 用于更新进度的总步骤数目
     */
    @Override
    protected int getBackupCount() {
        // Unlike the backup performers, this counts no contact C-add entries; for example, 1
        // C-diff, 2 S-diff and 4 S-add entries give 7 steps.
        return groupChecksumResponse.getGroupCDiff().size()+
                groupChecksumResponse.getGroupSDiff().size()+
                groupChecksumResponse.getGroupSAdd().size();                
    }


}
