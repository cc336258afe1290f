/*
 * Restores portraits without backing any up. The restore request is built from the portrait
 * checksum's client-diff sids, keeping only those that resolve to a local contact id for the
 * current user. The expected restore count sums server adds, server diffs and client diffs.
 * Progress is set to 0 before the restore and 100 after it.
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

public class PhotoRestorePerformer extends PhotoSyncPerformer {
    public PhotoRestorePerformer(StepProgressListener stepProgressListener, PhotoSyncCache syncCache, PhotoChecksumResponse checksumResponse) {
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

        // A null or empty list adds nothing to pSid2CSidsList.
        if (cDiffSids != null && cDiffSids.size() != 0) {
            for (String sid : cDiffSids) {
                Integer cid = PrivateContactData.getContactCid(sid, getUserName());
                // Sids with no local contact, or with a non-positive id, are logged and skipped;
                // the id itself is not stored.
                if (cid == null || cid <= 0) {
                    LogUtil.d("DEBUG_TAG", "sid:" + sid + "," + "can't find cid");
                    continue;
                }
                // Each kept sid is both the key and the value added to its set, so repeated sids
                // collapse into one entry.
                Set<String> storeSidList = pSid2CSidsList.get(sid);
                if (null == storeSidList) {
                    storeSidList = new HashSet<String>();
                    pSid2CSidsList.put(sid, storeSidList);
                }
                storeSidList.add(sid);
            }
        }
    }

    @Override
    protected void computeBackupPortraitCount() {
        backupPortraitCount = 0;
    }

    /**
     * For example, 4 server adds, 1 server diff and 2 client diffs give 7. Each of the three
     * sources must be non-null.
     */
    @Override
    protected void computeRestorePortraitCount() {
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length() + portraitChecksumResponse.getPortraitSDiffList().size() + portraitChecksumResponse.getPortraitCDiff().size();
    }
}
