/*
 * Backs portraits up without restoring any, feeding the inherited sync flow with lists from the
 * portrait checksum. Fast-backup requests cover the server-diff sids. The plain backup list also
 * adds sids rebuilt from contacts cached as deleted. Progress is set to 0 before the backup and
 * 100 after it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.io.IOException;
import java.util.List;

public class PhotoBackupPerformer extends PhotoSyncPerformer {

    /**
     * The contact checksum is not passed to the parent; it is stored here because
     * buildSubBackupRequest reads its cached deleted ids.
     */
    public PhotoBackupPerformer(StepProgressListener stepProgressListener, PhotoSyncCache syncCache, PhotoChecksumResponse checksumResponse, SyncChecksumResponse contactChecksumResponse) {
        super(stepProgressListener, syncCache,checksumResponse);
        this.contactChecksumResponse = contactChecksumResponse;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        notifyProgress(0);
        doPortraitBackup();
        notifyProgress(100);
    }

    @Override
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest request) {
        buildExistFastBackpRequest(portraitChecksumResponse.getPortraitSDiffList(), request);
    }

    @Override
    protected void buildSubBackupRequest(List<String> sidList) {
        List<String> pDiffSids = portraitChecksumResponse.getPortraitSDiffList();
        if (pDiffSids != null && pDiffSids.size() > 0) {
            sidList.addAll(pDiffSids);
        }

        // There is no null check here, so getCachedSDelCidList must return a list, possibly empty.
        // Each cid is turned back into a sid for the current user.
        List<Integer> delCids = contactChecksumResponse.getCachedSDelCidList();
        for (Integer cid : delCids) {
            sidList.add(PrivateContactData.getContactSid(cid, getUserName()));
        }
    }

    /**
     * Sums client adds, server diffs and client diffs; for example, 2, 3 and 1 give 6. All three
     * lists must be non-null.
     */
    @Override
    protected void computeBackupPortraitCount() {
        backupPortraitCount = portraitChecksumResponse.getPortraitCAdd().size() + portraitChecksumResponse.getPortraitSDiffList().size() + portraitChecksumResponse.getPortraitCDiff().size();
    }

    /**
     * Nothing is restored in this mode.
     */
    @Override
    protected void computeRestorePortraitCount() {
        restorePortraitCount = 0;
    }
}
