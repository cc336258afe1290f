/*
 * Restore-only variant: startTask skips backup and brackets doPortraitRestore with progress 0 and
 * 100. The hook adds the getPortraitCDiff IDs, which the base backup would upload, to the download
 * list, so those portraits are fetched from the server instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;
import java.util.List;

public class PhotoSyncCloudPerformer extends OldPhotoSyncPerformer {

    public PhotoSyncCloudPerformer(Context context,
            StepProgressListener stepProgressListener,
            SyncChecksumResponse contactChecksumResponse,
            SyncChecksumResponse portraitChecksumResponse) {
        super(context, stepProgressListener, contactChecksumResponse,
                portraitChecksumResponse);
    }
    
    @Override
    protected void startTask() throws BusinessException, IOException {
        notifyProgress(0.0f);
        doPortraitRestore();
        notifyProgress(100.0f);
    }

    @Override
    protected void buildSubRestoreRequest(List<Long> contactSidList) {
        // Called by doPortraitRestore before its empty check and page loop, so these IDs are
        // included in its progress and paging.
        contactSidList.addAll(portraitChecksumResponse.getPortraitCDiff());
    }

}
