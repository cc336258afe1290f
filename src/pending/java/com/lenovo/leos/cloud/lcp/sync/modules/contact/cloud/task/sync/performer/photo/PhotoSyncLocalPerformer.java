/*
 * Backup-only variant: startTask skips restore and brackets doPortraitBackup with progress 0 and
 * 100. The hook adds the getPortraitSDiff IDs, which the base restore would download, to the
 * upload list, so local portraits are sent for them instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;
import java.util.List;

public class PhotoSyncLocalPerformer extends OldPhotoSyncPerformer {
    public PhotoSyncLocalPerformer(Context context,
            StepProgressListener stepProgressListener,
            SyncChecksumResponse contactChecksumResponse,
            SyncChecksumResponse portraitChecksumResponse) {
        super(context, stepProgressListener, contactChecksumResponse,
                portraitChecksumResponse);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        notifyProgress(0.0f);
        doPortraitBackup();
        notifyProgress(100.0f);
    }

    @Override
    protected void buildSubBackupRequest(List<Long> contactSidList) {
        // Runs before backupTotalCount is computed, so these extra IDs count toward backup
        // progress.
        contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());

    }


}
