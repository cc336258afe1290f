/*
 * Runs only the restore phase, with progress set to 0 before and 100 after. Its restore request
 * and counts are built in the same steps as PhotoRestorePerformer. Client-diff sids that map to a
 * local contact are grouped in pSid2CSidsList, and the restore total adds server adds, server
 * diffs and client diffs. The backup total is held at 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoSyncCloudPerformer extends PhotoSyncPerformer {
    public PhotoSyncCloudPerformer(StepProgressListener stepProgressListener, PhotoSyncCache syncCache, PhotoChecksumResponse checksumResponse) {
        super(stepProgressListener, syncCache,checksumResponse);
    }


    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        notifyProgress(0);
        doPortraitRestore();
        notifyProgress(100);
    }

    @Override
    protected void buildSubRestoreRequest() {
        List<String> cDiffSids = portraitChecksumResponse.getPortraitCDiff();

        // The loop is skipped when the client-diff list is null or empty.
        if (cDiffSids != null && cDiffSids.size() != 0) {
            for (String sid : cDiffSids) {
                // The contact id is looked up only as a filter; a null or non-positive result logs
                // the sid and moves on to the next one.
                Integer cid = PrivateContactData.getContactCid(sid, getUserName());
                if (cid == null || cid <= 0) {
                    LogUtil.d("DEBUG_TAG", "sid:" + sid + "," + "can't find cid");
                    continue;
                }
                // The set is created the first time a sid appears, and adding the same sid again
                // leaves the set unchanged.
                Set<String> storeSidList = pSid2CSidsList.get(sid);
                if (null == storeSidList) {
                    storeSidList = new HashSet<String>();
                    pSid2CSidsList.put(sid, storeSidList);
                }
                storeSidList.add(sid);
            }
        }
    }

    /**
     * Nothing is backed up in this mode.
     */
    @Override
    protected void computeBackupPortraitCount() {
        backupPortraitCount = 0;
    }

    /**
     * For example, 3 server adds, 0 server diffs and 2 client diffs give 5. All three sources must
     * be non-null.
     */
    @Override
    protected void computeRestorePortraitCount() {
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length() + portraitChecksumResponse.getPortraitSDiffList().size() + portraitChecksumResponse.getPortraitCDiff().size();
    }
}
