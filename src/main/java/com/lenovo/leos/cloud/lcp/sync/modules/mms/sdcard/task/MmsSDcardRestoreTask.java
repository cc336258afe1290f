/*
 * Restores MMS messages from an SD-card backup package into the device store. On API 19 and above
 * it first requires SMS write permission, setting result 10 and skipping the restore when that is
 * missing. It then loads the local messages once and walks the package's message list, matching
 * each entry against them by address, type and date. A match is skipped, and is also updated and
 * counted when its locked flag differs. Any other entry has its zip extracted from the package's
 * MMS folder and is inserted as a new message. The package reader comes from the constructor path
 * or, on first use, from the problem resolver.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MmsSDcardRestoreTask extends MmsSDCardTask {

    /**
     * Progress for this step covers 20–100 percent in notifyStepProgress.
     */
    public static final int STEP_ONGOING_RESTOREING = 101;
    private static final String TAG = "MmsSDcardRestoreTask";

    private long startTime;
    private MmsPackageFileReader reader;
    /**
     * This snapshot is taken once before import, and messages inserted during this run are not
     * added to it.
     */
    private List<RequestMmsEntity> localEntities;

    public MmsSDcardRestoreTask() {
        super(TaskID.RestoreTaskID.MMS);
    }
    
    public MmsSDcardRestoreTask(String filePath) {
        super(TaskID.RestoreTaskID.MMS);
        // A null or empty path leaves reader null, so getPackageReader resolves it later.
        if (!TextUtils.isEmpty(filePath)) {
            reader = new MmsPackageFileReader(filePath);
        }
    }
    
    @Override
    public void startLeSyncTask() throws UserCancelException, FileNotFoundException{
        try{
            startTime = System.currentTimeMillis();
            MmsFileUtil.setApplicationContext(context);
            try {
                setProgressStep(1);
                if (Build.VERSION.SDK_INT >= 19 && !SmsUtil.checkWriteSmsPermission()) {
                    result = 10;
                } else {
                    beforeTask();
                    startSDcardRestore();
                }
                // Reached also when permission was missing, so progress still ends at 100.
                setProgressStep(Integer.MAX_VALUE);
                
            } catch (FileNotFoundException e) {
                LogUtil.w(e);
                // A missing package file is rethrown to the caller instead of becoming a result
                // code.
                throw e;
            } catch (IOException e) {
                LogUtil.e(TAG, "MmsSDcardRestoreTask IOException", e);
                // Result 1 when the IOException followed a cancellation, otherwise 7.
                result = isCancelled() ? 1 : 7;
            }
        }finally{
            cost = System.currentTimeMillis() - start;
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        if (start == 0 || cost == 0) {
            return params;
        }
        params.putInt("progressstate", getProgressStep());
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
        // Unlike the backup task, costTime is measured at the time of this call from startTime.
        params.putLong("costTime", System.currentTimeMillis() - startTime);
        params.putInt("result", result);
        return params;
    }

    /*
     * -------------------------private method----------------------------
     */
    private void startSDcardRestore() throws UserCancelException, IOException {
        setProgressStep(STEP_ONGOING_RESTOREING);
        // Must be loaded before import, because existAndUpdate compares every package entry
        // against this list.
        localEntities = mmsDao.getMmsEntities(context);
        importMMSFromJson();
    }

	private void importMMSFromJson() throws UserCancelException, IOException {
        List<RequestMmsEntity> entities = getPackageReader().readMmsList(mContext);
        int total = entities.size();
        for (int i = 0; i < total; i++) {
            // Progress is reported before each save. Example: with 4 entries the last gives 20 +
            // 80 × 0.75 = 80 percent, and 100 arrives only with the final step.
            notifyStepProgress(i / (float)total);
            save(entities.get(i));
        }
    }
    
    private MmsPackageFileReader getPackageReader() throws FileNotFoundException {
        // The reader is resolved at most once; the constructor path takes priority over the
        // resolver.
        if (reader == null && problemResolver != null) {
            String filePath = (String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH, null);
            if (filePath != null) {
                reader = new MmsPackageFileReader(filePath);
            }
        }
        // Throws when no reader could be built or its file is missing, which ends the task with
        // FileNotFoundException.
        if (reader == null || !reader.existsFile()) {
            throw new FileNotFoundException("Cant find import file, can't do restore task!");
        }
        return reader;
    }

    private void save(RequestMmsEntity restoreMms) throws IOException, UserCancelException {
        try {
            if (existAndUpdate(restoreMms)) {
                return;
            }

            File mmsDir = getPackageReader().getMmsDir();
            File zipFile = new File(mmsDir, restoreMms.getTmpFilepath());
            // Only zips whose canonical path lies under the package's MMS folder are used. A name
            // such as "../x.zip" resolves outside it and is skipped, as is a missing file; neither
            // is counted.
            if (isInsideDir(mmsDir, zipFile) && zipFile.exists()) {
                // The extraction folder is named after the message date inside the temporary MMS
                // path.
                String path = MmsFileUtil.getTmpFilePath() + restoreMms.date;
                ZipManager zipManager = new ZipManager();
                zipManager.releaseZipToFile(zipFile.getAbsolutePath(), path);
                mmsDao.createMms(mContext, restoreMms, new File(path));
                countOfAdd++;
                // Cancellation is checked after the insert, so the current message is kept and
                // counted.
                if (isCancelled()) throw new UserCancelException();
            }
        } catch (IOException e) {
            // On any IOException the partly written message is removed before the error is
            // rethrown.
            mmsDao.removeDamagedDataAfterException(mContext, restoreMms);
            throw e;
        } finally {
            MmsFileUtil.deleteMmsCacheDir();
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // A null dir falls back to the canonical current directory.
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/a/mmsX/f" from matching base
            // "/a/mms".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            LogUtil.w(e);
            return false;
        }
    }

    private boolean existAndUpdate(RequestMmsEntity restoreMms) {
        boolean exist = false;
        for (RequestMmsEntity entity : localEntities) {
            // A message counts as already present when address, type and date all equal those of a
            // local one.
            if (restoreMms.getAddress().equals(entity.getAddress()) && restoreMms.getType() == entity.getType() && restoreMms.getDate() == entity.getDate()) {
                // Only a differing locked flag triggers an update; the date, type and address are
                // passed to updateMms.
                if (restoreMms.locked != entity.locked) {
                    long date = restoreMms.date;
                    int type = restoreMms.type;
                    String address = restoreMms.address;
                    try {
                        mmsDao.updateMms(mContext, date, type, address);
                    } catch (JSONException e) {
                        throw new IllegalStateException("Unexcepted JSONException occured", e);
                    }
                    countOfUpdate++;
                }
                exist = true;
                break;
            }
        }
        return exist;
    }

    @Override
    protected void beforeTask() throws IOException{
        if (problemResolver != null) {
            // The resolved path is passed as is, even when it is null.
            String path = (String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH ,null);
            SDCardBackupUtil.detectTmpFile(path);
        } else {
            SDCardBackupUtil.detectTmpFile(null);
        }
    }
    
    protected void addOtherFinishParam(Bundle data) {
        data.putInt("countOfAdd", countOfAdd);
        data.putInt("countOfupadte", countOfUpdate);
        data.putLong("costTime", System.currentTimeMillis() - startTime);
    }

    @Override
    protected void notifyStepProgress(float f) {
        int offset;
        switch (progressStep) {
        case 1:
            offset = 0;
            notifyProgress(offset);
            break;
        case STEP_ONGOING_RESTOREING:
            offset = 20;
            int total = 80;
            notifyProgress(offset + total * f);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            LogUtil.e(TAG,
                    "MmsSDcardRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }
    
    @Override
    protected int getChangeNumber() {
        // Both newly inserted and updated messages count as changes.
        return countOfAdd + countOfUpdate;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_MMS_SDCARD_RESTORE_DEFAULT_FINISH";
    }
}
