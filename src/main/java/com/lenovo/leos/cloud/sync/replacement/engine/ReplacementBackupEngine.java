/*
 * Runs a replacement backup in two stages: selected data types are first backed up to SD-card
 * files through the shared SD-card task holder, with this engine as listener, and then all
 * collected records go out in one transfer task with module id 14. onFinish links the stages: it
 * counts SD-card completions, turns each successful file into a Replacement, and then either
 * starts the transfer or reports the last recorded error. Selecting only apps skips the SD-card
 * stage.
 */
package com.lenovo.leos.cloud.sync.replacement.engine;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.biz.trans.net.InterConfig;
import com.lenovo.leos.cloud.biz.trans.net.PTSession;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.replacement.builder.ReplacementBuilder;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.util.ReplacementUtil;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class ReplacementBackupEngine extends ReplacementEngine {

    public static final String TAG = "ReplacementBackupEngine";

    /**
     * Six "0" entries, passed unchanged as the file names for the SD-card backup task.
     */
    private String[] fileNames = new String[] { "0", "0", "0", "0", "0", "0" };
    /**
     * Stays -1 until startBackup sets it, so currentTaskNum, which only grows from 1, cannot match
     * it before then.
     */
    private int taskNum = -1;
    private int currentTaskNum = 0;
    /**
     * isComplete and errorResult keep failure state across all SD-card completions; errorResult
     * holds the most recent error.
     */
    private boolean isComplete = true;
    private int errorResult = 0;
    private ReplacementBuilder replacementBuilder = new ReplacementBuilder();
    private ProgressComputeEngine progressComputeEngine;

    public ReplacementBackupEngine(Context context) {
        super(context);
    }

    @Override
    public void startBackup(int[] checked, ResourceProvider<String[]> appProvider) {

        boolean avaliable = ReplacementUtil.isAvailable(checked);
        if (!avaliable) {
            LogUtil.d(TAG, "checked is all false");
            return;
        }

        boolean isAppEnable = ReplacementUtil.isContainerLocalApp(checked);
        if (isAppEnable && appProvider == null) {
            throw new IllegalArgumentException("the resource provider" + " can't be empty when backing up the apps");
        }

        if (isAppEnable) {
            // With apps selected and a one-element checked array, the record goes straight to
            // transfer, with no SD-card tasks and no progress engine.
            if (checked.length == 1) {
                startBackupApp(appProvider);
                return;
            } else {
                // The app record is put in the builder before the SD-card tasks run; checked is
                // then replaced by buildNewTaskStack's result, whose length becomes taskNum.
                buildLocalAppReplacement(appProvider);
                checked = ReplacementUtil.buildNewTaskStack(checked);
            }
        }

        int[] taskStack = ReplacementUtil.buildComputeProgressTaskStack(checked);
        progressComputeEngine = new ProgressComputeEngine(masterProgressListener, taskStack);

        boolean[] status = ReplacementUtil.initCheckStatus(checked);

        taskNum = checked.length;
        doStartTask(status);
    }

    public void doStartTask(boolean[] checked) {
        SdcardTaskHolderManager.getSdcardTaskHolder().setChecked(checked);
        this.startTask(null, null);
    }

    protected void startTask(String fileUrl, String mode) {
        WakeLockUtil.acquireWakeLock(context);
        SdcardTaskHolderManager.getSdcardTaskHolder().startBackupTask(context, this, fileNames, null);
    }

    private void startBackupApp(ResourceProvider<String[]> appProvider) {
        buildLocalAppReplacement(appProvider);
        startTransferTask();
    }

    private void buildLocalAppReplacement(ResourceProvider<String[]> appProvider) {
        String[] packStrs = appProvider.get("app");

        replacementBuilder.buildAppReplacement(3, packStrs);
    }

    private void startTransferTask() {

        final List<Replacement> replacements = replacementBuilder.getReplacements();
        final ReplacementBO bo = new ReplacementBO();
        bo.setReplacements(replacements);
        String url = InterConfig.INSTANCE.getBackupUrl();
        bo.setUrl(url);
        bo.setDeviceId(Devices.getDeviceId());
        bo.setTransferid(PTSession.INSTANCE.getTransferId());
        bo.setCver(String.valueOf(Devices.getVersionCode()));
        try {
            // If the path lookup throws, the file URL stays unset and the transfer still starts.
            String path = getWriteObjectFilePath();
            bo.setFileUrl(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The transfer task gets the prepared BO by asking the resolver for
        // "key_problem_replacement"; other keys get null. Module 14 is how onFinish recognises the
        // transfer's end.
        TaskHoldersManager.startBackup(14, this, new ProblemResolver() {

            @Override
            public Object resolve(String key, Map<String, Object> args) {
                if ("key_problem_replacement".equals(key)) {
                    return bo;
                }
                return null;
            }
        });
    }

    /**
     * Returns the first List among the arguments, cast without checking its elements; null when
     * params is null or holds no List.
     */
    public List<Replacement> getReplacementsFromParams(Object... params) {
        List<Replacement> replacements = null;
        if (params != null) {
            for (Object obj : params) {
                if (obj instanceof List<?>) {
                    List<?> list = (List<?>) obj;
                    replacements = (List<Replacement>) list;
                    break;
                }
            }
        }

        return replacements;
    }

    public String getWriteObjectFilePath() throws FileNotFoundException {
        // The current time in milliseconds is part of the name, so separate calls yield separate
        // paths.
        return SDCardBackupUtil.getExportFilePath("ReplacementBackup-", System.currentTimeMillis(), 0, ".txt");
    }

    @Override
    public void onProgress(long progress, long subTotalProgress, Bundle bundle) {
        // Before startBackup creates the engine, and on the apps-only path, progress events are
        // not forwarded at all.
        if (progressComputeEngine != null) {
            progressComputeEngine.computeProgress(progress, subTotalProgress, bundle);
        }
    }

    @Override
    public void onFinish(Bundle bundle) {

        LogUtil.d(TAG, "onFinish=========>bundle file path:" + bundle.getString("key_backup_file_path"));
        LogUtil.d(TAG, "onFinish=========>bundle task id:" + bundle.getInt("taskModIntKey"));
        LogUtil.d(TAG, "onFinish=========>task result:" + bundle.getInt("result"));
        int modId = bundle.getInt("moduleKey");
        // handle transfer data task
        if (modId == 14) {
            // The transfer's end, whatever its result, deletes the backup files and finishes the
            // whole operation.
            replacementBuilder.deleteAll();
            WakeLockUtil.releaseWakeLock();
            super.onFinish(bundle);
            LogUtil.d(TAG, "transfer data task,return");
            return;

        }

        currentTaskNum++;

        int result = bundle.getInt("result");
        // On success the SD-card file becomes a record whose task mode is the module id; a failure
        // to read or hash it counts as error 14.
        if (result == 0) {
            String filePath = bundle.getString("key_backup_file_path");
            try {
                replacementBuilder.buildBackupReplacement(modId, filePath);
            } catch (Exception e) {
                e.printStackTrace();
                isComplete = false;
                errorResult = 14;
            }
        } else {
            isComplete = false;
            errorResult = result;
            LogUtil.d(TAG, "error task:" + modId + ",error result:" + errorResult);
        }
        // Only the last expected completion decides: any earlier failure aborts with cleanup and
        // the error result put in the bundle, otherwise everything collected is transferred.
        if (currentTaskNum == taskNum) {
            if (!isComplete) {
                replacementBuilder.deleteAll();
                WakeLockUtil.releaseWakeLock();
                bundle.putInt("result", errorResult);
                super.onFinish(bundle);
            } else {
                startTransferTask();
            }
        }
    }
}
