/*
 * Runs only the backup phase, with progress set to 0 before and 100 after. The fast-backup request
 * and the plain backup sid list both take the server-deleted sids first and then the server-diff
 * sids. The backup total also counts client diffs and client adds, while the restore total is held
 * at 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;

import java.io.IOException;
import java.util.List;

public class PhotoSyncLocalPerformer extends PhotoSyncPerformer {
    public PhotoSyncLocalPerformer(StepProgressListener stepProgressListener, PhotoSyncCache syncCache, PhotoChecksumResponse checksumResponse) {
        super(stepProgressListener, syncCache,checksumResponse);
    }


    @Override
    protected void startTask() throws BusinessException, IOException {
        notifyProgress(0);
        doPortraitBackup();
        notifyProgress(100);
    }

    @Override
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest request) {
        // Deleted sids go into the request before diff sids.
        buildExistFastBackpRequest(portraitChecksumResponse.getPortraitSDel(), request);
        buildExistFastBackpRequest(portraitChecksumResponse.getPortraitSDiffList(), request);
    }

    @Override
    protected void buildSubBackupRequest(List<String> sidList) {
        List<String> pDelSids = portraitChecksumResponse.getPortraitSDel();
        // Null or empty lists are skipped, so either list may be absent here.
        if (pDelSids != null && pDelSids.size() > 0) {
            sidList.addAll(pDelSids);
        }

        List<String> pDiffSids = portraitChecksumResponse.getPortraitSDiffList();
        if (pDiffSids != null && pDiffSids.size() > 0) {
            sidList.addAll(pDiffSids);
        }
    }

    /**
     * Unlike buildSubBackupRequest, this has no null checks, so all four lists must be non-null.
     * For example, 1 client diff, 2 client adds, 0 server deletes and 3 server diffs give 6.
     */
    @Override
    protected void computeBackupPortraitCount() {
        backupPortraitCount = portraitChecksumResponse.getPortraitCDiff().size() + portraitChecksumResponse.getPortraitCAdd().size() + portraitChecksumResponse.getPortraitSDel().size() + portraitChecksumResponse.getPortraitSDiffList().size();
    }

    @Override
    protected void computeRestorePortraitCount() {
        restorePortraitCount = 0;
    }
}
