/*
 * Runs a contact-portrait sync as a cloud task that first backs portraits up and then restores
 * them, leaving both phases to subclasses. It holds the contact and portrait checksum responses, a
 * portrait info list, a sid-to-field-id map and a raw contact DAO for subclasses to share.
 * Progress is mapped from step ids onto one 0–100 scale, with backup filling the lower half and
 * restore the upper. It goes either to an optional step listener or to the base task. getParams
 * exposes four photo counters alongside the base task parameters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PortraitInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePhotoSyncPerformer extends CloudTask {
    protected static final int BATCH_COMMIT_SIZE = 50;

    public static final String PHOTO_LOCAL_DIFF = "PHOTO_LOCAL_DIFF";
    public static final String PHOTO_LOCAL_ADD = "PHOTO_LOCAL_ADD";
    public static final String PHOTO_CLOUD_DIFF = "PHOTO_CLOUD_DIFF";
    public static final String PHOTO_CLOUD_ADD = "PHOTO_CLOUD_ADD";
    public static final int ONGOING_BACKUP_UPLOAD_PHOTO = 2;
    public static final int ONGOING_RESTORE_BATCH_DOWNLOAD = 3;
    protected static final String PORTRAIT_BUCKET_NAME = "portrait";

    /**
     * Optional; when null, progress goes through the base task's own notifyProgress instead.
     */
    protected StepProgressListener stepProgressListener;

    /**
     * Reported by getParams; they stay 0 unless a subclass assigns them.
     */
    protected int localDiffCount;
    protected int localAddCount;
    protected int cloudDiffCount;
    protected int cloudAddCount;

    protected SyncChecksumResponse portraitChecksumResponse;
    protected SyncChecksumResponse contactChecksumResponse;

    protected List<PortraitInfo> portraitInfoList;
    protected Map<String, Integer> sid2fieldIdMap;

    /**
     * Created once per performer when the instance is built.
     */
    protected RawContactDao contactDao = BizFactory.newRawContactDao();

    public BasePhotoSyncPerformer(StepProgressListener stepProgressListener, SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
        portraitInfoList = new ArrayList<PortraitInfo>();
        sid2fieldIdMap = new HashMap<String, Integer>();
        this.stepProgressListener = stepProgressListener;
        this.contactChecksumResponse = contactChecksumResponse;
        this.portraitChecksumResponse = portraitChecksumResponse;
    }


    /**
     * Backup always runs before restore, and an exception from the backup phase ends the task
     * before restore starts.
     */
    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        doPortraitBackup();
        doPortraitRestore();
    }


    protected abstract void doPortraitBackup() throws BusinessException, IOException;

    protected abstract void doPortraitRestore() throws IOException, ClientDbException, BusinessException;

    /**
     * Translates the current step into an overall percent: step 1 gives 0, Integer.MAX_VALUE gives
     * 100, step 2 scales stepProgress into 0–50 and step 3 into 50–100. For example, stepProgress
     * 0.5 gives 25 in step 2 and 75 in step 3. Any other step id reports nothing.
     */
    public void notifyStepProgress(float stepProgress) {
        int stepId = getProgressStep();
        switch (stepId) {
            case 1:
                notifyProgress(0);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
            case ONGOING_BACKUP_UPLOAD_PHOTO:
                notifyProgress((int) (stepProgress * 50));
                break;
            case ONGOING_RESTORE_BATCH_DOWNLOAD:
                notifyProgress((int) (stepProgress * 50) + 50);
                break;
            default:
                break;
        }
    }

    /**
     * With a step listener set, the value is truncated to an int percent out of 100.
     */
    @Override
    protected void notifyProgress(float progress) {
        if (stepProgressListener == null) {
            super.notifyProgress(progress);
        } else {
            stepProgressListener.onStepProgress((int) progress, 100, null);
        }
    }

    /**
     * Steps only move forward, so an equal or lower step is ignored. The first notification is
     * made before curProgressStep is updated, so it reflects the step being left when
     * getProgressStep reads that field. Entering Integer.MAX_VALUE sends a second one, which
     * reports 100.
     */
    @Override
    protected void setProgressStep(int curProgressStep) {
        if (curProgressStep > this.curProgressStep) {
            notifyStepProgress(1);
            this.curProgressStep = curProgressStep;
            if (this.curProgressStep == Integer.MAX_VALUE) {
                notifyStepProgress(1);
            }
        }
    }


    /**
     * Adds the four photo counters to the base task's bundle under the PHOTO_* keys.
     */
    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt(PHOTO_LOCAL_DIFF, localDiffCount);
        bundle.putInt(PHOTO_LOCAL_ADD, localAddCount);
        bundle.putInt(PHOTO_CLOUD_DIFF, cloudDiffCount);
        bundle.putInt(PHOTO_CLOUD_ADD, cloudAddCount);

        return bundle;
    }


}
