/*
 * Runs a replacement restore in two stages: a transfer task with module id 14 downloads the
 * Replacement records described by a ReplacementBO, and the records are then restored through the
 * shared SD-card task holder. The app record, if any, is pulled out and its text handed to the
 * ResourceReceiver instead of the SD-card stage. onFinish links the stages and rewrites the module
 * id of every SD-card completion to 14, so the master listener sees a single module.
 */
package com.lenovo.leos.cloud.sync.replacement.engine;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;
import com.lenovo.leos.cloud.sync.replacement.util.ReplacementUtil;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;

import java.util.List;
import java.util.Map;

public class ReplacementRestoreEngine extends ReplacementEngine {

    private static final String TAG = "ReplacementRestoreEngine";
    private ResourceReceiver<String> receiver;
    /**
     * Records from the last successful transfer, minus any app record.
     */
    private List<Replacement> replacementTasks = null;

    public ReplacementRestoreEngine(Context context) {
        super(context);
    }

    @Override
    public void startRestore(Object... params) {

        // A ReplacementBO must be among params; with none, bo is null and the next line throws
        // NullPointerException.
        final ReplacementBO bo = getBoFromParams(params);
        bo.setUrl(TransferConfig.getCachdeConfig().revertFileUrl);
        bo.setTransferid(TransferConfig.getTransferId());
        bo.setDeviceId(LsfWrapper.getDeviceId());
        bo.setCver(String.valueOf(Devices.getVersionCode()));

        // The restore task asks the resolver for "key_problem_replacement_bo" to get the filled
        // BO; other keys return null.
        TaskHoldersManager.startRestore(14, this, new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> args) {
                if ("key_problem_replacement_bo".equals(key)) {
                    return bo;
                }
                return null;
            }
        });
    }

    /**
     * Returns the first ReplacementBO argument, or null when params is null or holds none.
     */
    private ReplacementBO getBoFromParams(Object... params) {
        Object bo = null;
        if (params != null) {
            for (Object obj : params) {
                if (obj instanceof ReplacementBO) {
                    bo = obj;
                    break;
                }
            }
        }
        return (ReplacementBO) bo;
    }

    public void setReceiver(ResourceReceiver<String> receiver) {
        this.receiver = receiver;
    }

    private void startRestoreSDCardTask(List<Replacement> replacements) {
        FileReadFinishMessage readFileFinishMsg = ReplacementUtil.buildFileReadFinishMessage();
        // Check flags and file names are both derived from the same records, and the flags are set
        // on the holder before the restore task is started.
        boolean[] checkStatus = ReplacementUtil.buildRestoreCheckStatus(replacements);

        SdcardTaskHolderManager.getSdcardTaskHolder().setChecked(checkStatus);
        String[] fileNames = ReplacementUtil.buildRestoreFileNames(replacements);
        SdcardTaskHolderManager.getSdcardTaskHolder().startRestoreTask(context, this, readFileFinishMsg, fileNames,
                null, true);
    }

    @Override
    public void onStart(Bundle bundle) {
        LogUtil.d(TAG, "onStart=========>bundle task id:" + bundle.getInt("taskModIntKey"));
        super.onStart(bundle);
    }

    @Override
    public void onProgress(long progress, long subTotalProgress, Bundle bundle) {
        LogUtil.d(TAG, "onProgress=========>bundle task id:" + bundle.getInt("taskModIntKey"));
        LogUtil.d(TAG, "onProgress=========>" + progress);
        // The task result is only logged once a task reports 100.
        if (progress == 100) {
            LogUtil.d(TAG, "onProgress========>task result:" + bundle.getInt("result"));
        }
        super.onProgress(progress, subTotalProgress, bundle);
    }

    @Override
    public void onFinish(Bundle bundle) {
        LogUtil.d(TAG, "onFinish=========>bundle task id:" + bundle.getInt("taskModIntKey"));
        LogUtil.d(TAG, "onFinish=========>task result:" + bundle.getInt("result"));
        int modId = bundle.getInt("taskModIntKey");
        int result = bundle.getInt("result");
        if (modId == 14) {
            // A failed transfer ends the restore here with its own result; no SD-card task starts.
            if (result != 0) {
                super.onFinish(bundle);
                return;
            } else {

                LogUtil.d(TAG, "=====================>start restore to sd card");

                replacementTasks = bundle.getParcelableArrayList("key_result_replacement");
                // Removing the app record first keeps it out of the SD-card check flags and file
                // names; the receiver is optional and the record is dropped either way.
                Replacement app = ReplacementUtil.containerRestoreApp(replacementTasks);
                if (app != null) {
                    replacementTasks.remove(app);
                    if (receiver != null) {
                        receiver.recive(app.getFileBase64());
                    }
                }
                startRestoreSDCardTask(replacementTasks);
            }
        } else {
            // Every SD-card task finish is reported as module 14, keeping its own result.
            bundle.putInt("taskModIntKey", 14);
            super.onFinish(bundle);
        }
    }
}
