/*
 * Base class for SMS backup tasks that turns the task's progress step and a fraction into one
 * overall percentage. Simulated steps pause briefly so the user sees each stage. Queued messages
 * are uploaded to the pcs backup endpoint in batches of MAX_UPLOAD_SMS_SIZE. After each upload the
 * add and update counts are recorded, along with the last backup time and, when a whole batch
 * succeeds, the incremental backup state. Subclasses fill a request from getDefSmsBackupRequest,
 * call batchUploadSms after each added message, and finish with singleBackup.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.IOException;

public abstract class SmsBackupTaskAdapter extends AbsSmsChecksumTask {
    protected static final String TAG = "SmsBackupTaskAdapter";

    public static final int SMS_TYPE_NO_OPERATE = 0;
    public static final int SMS_TYPE_NO_CHECKSUM = 1;
    public static final int SMS_TYPE_CHECKSUM = 2;

    //per backup size
    public static final int MAX_UPLOAD_SMS_SIZE = 1000;

    /**
     * In notifyStepProgress this step covers 44 to 99 percent and ONGOING_BACKUP_AFT covers 95 to
     * 99, both plus virtualTaskProgressNumber.
     */
    public static final int ONGOING_BACKUP_NET = 105;//正在进行网络操作
    public static final int ONGOING_BACKUP_AFT = 106;

    private static final int MOCK_SLEEP_TIME = 800;

    /**
     * When true, the first batch that fully succeeds clears all incremental backup records once,
     * and the flag is then reset.
     */
    protected boolean isCheckAll = false;
    protected int backupType;

    protected long start;
    protected long cost;

    //虚拟任务对应的实际值(用于完整任务中修改进度百分比)
    protected int virtualTaskProgressNumber = 0;

    public SmsBackupTaskAdapter(TaskID id) {
        super(id);
    }

    @Override
    protected void setProgressStep(int step) {
        LogUtil.d("SmsTaskAdapter.java", "change progress status : " + step);
        if (step < curProgressStep) {
            LogUtil.w("SmsTaskAdapter.java", "The current progressStep( " + step + ") should bigger than this.progerssStep( " + curProgressStep + ")");
        }
        // Completes the old step's range before switching and then starts the new one at zero; a
        // lower step is logged but still applied.
        notifyStepProgress(1F);
        curProgressStep = step;
        notifyStepProgress(0F);
    }

    protected void mockProgressStep(int progressStep) throws UserCancelException {
        try {
            setProgressStep(progressStep);
            // An interrupt ends the pause early; it is logged and the cancel check in the try is
            // not reached.
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            LogUtil.d(TAG, e.getMessage());
        }
    }

    protected SmsBackupRequest getDefSmsBackupRequest() {
        String deviceId = LsfWrapper.getDeviceId();
        return new SmsBackupRequest(deviceId, "-1");
    }

    protected SmsRestoreRequest getDefSmsRestoreRequest() {
        String deviceId = LsfWrapper.getDeviceId();
        return new SmsRestoreRequest(deviceId, "-1");
    }

    //mock progress status
    protected void mockProgress() throws UserCancelException {
        mockProgressStep(103);

        checkCancelOperation();
        mockProgressStep(104);

        checkCancelOperation();
        setProgressStep(ONGOING_BACKUP_NET);
    }

    @Override
    protected void notifyStepProgress(float progress) {
        int step = this.curProgressStep;
        // Maps the fraction into the current step's range, e.g. step 105 at 0.5 gives 44 +
        // (int)(27.5) = 71 plus the offset; step 101 spans 1 to 41 and unlisted steps report
        // nothing.
        switch (step) {
            case 1:
                notifyProgress(0f);//0%
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100f);//100%
                break;

            case 101:
                notifyProgress(virtualTaskProgressNumber + 1 + (int) (progress * 40));//1% - 40%
                break;
            case 102:
                notifyProgress(virtualTaskProgressNumber + 41 + (int) (progress * 1));
                break;
            case 103:
                notifyProgress(virtualTaskProgressNumber + 42 + (int) (progress * 1));
                break;
            case 104:
                notifyProgress(virtualTaskProgressNumber + 43 + (int) (progress * 1));
                break;

            case ONGOING_BACKUP_NET:
                notifyProgress(virtualTaskProgressNumber + 44 + (int) (progress * 55));//44% - 99%
                break;
            case ONGOING_BACKUP_AFT:
                notifyProgress(virtualTaskProgressNumber + 95 + (int) (progress * 4));//95% - 99%
                break;

            case 100:
                notifyProgress(1f);
                break;
            default:
                break;
        }
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        return bundle;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_SMS_BACKUP_DEFAULT_FINISH";
    }


    /**
     * 保存短信到pcs
     */
    protected boolean singleBackup(SmsBackupRequest request) throws IOException {
        try {
            // An empty request returns true without a network call.
            if (request.getDataArray().length() == 0) {
                LogUtil.d(TAG, "requestBody里面没有data数据，直接返回true");
                return true;//如果没有数据需要备份,直接返回
            }
            long cost = System.currentTimeMillis();
            SmsBackupResponse response = doSmsBackup(request);
            LogUtil.d(TAG, "想要上传：" + request.getDataArray().length() + "个,实际备份了：" + response.getAddNum() + "个，" + request);
            LogUtil.devDebug(TAG, "singleBackup cost:" + (System.currentTimeMillis() - cost));
            int result = response.getResult();
            // A non-zero server result marks the task with -2 and returns false, which stops
            // batching in the callers; the finally block still clears the request.
            if (result != 0) {
                this.result = -2;
                return false;
            }

            countOfAdd += response.getAddNum();
            countOfUpdate += response.getUpdateNum();
            //最后备份时间
            SettingTools.saveLong("SMS_AUTO_BACKUP_LAST_TIME", System.currentTimeMillis());
            // State is saved only when added plus updated equals the number sent, e.g. 998 + 2 of
            // 1000 counts, 995 + 2 does not, though the counts are added either way.
            if (response.getAddNum() + response.getUpdateNum() == request.getRequestSmsList().size()) {
                //全部成功了,此批次记入已备份中
                if (isCheckAll) {
                    LogUtil.d(TAG, "手动 全选 清除短信备份标记");
                    SmsIncrementalBackupManage.getInstance().clearAll();
                    isCheckAll = false;
                }
                SmsIncrementalBackupManage.getInstance().batchSaveSmsState(request.getRequestSmsList());
            }
        } finally {
            // Runs on success, failure and exception alike, so a request is empty again after
            // every send attempt.
            request.removeDate();
        }//释放内存
        return true;
    }

    private SmsBackupResponse doSmsBackup(SmsBackupRequest request) throws IOException {
        // autoback is true only for an auto task whose incremental manager reports an earlier
        // backup.
        BizURIRoller uri = SmsUtil.getSmsURIRoller("pcs/v4/backup?ys=true&autoback=" + (isAutoTask && SmsIncrementalBackupManage.getInstance().isNotFirst()));
        return new SmsBackupResponse(postForText(uri, request.toBytes(), true));
    }


    /**
     * 分批上传短信
     */
    protected boolean batchUploadSms(SmsBackupRequest requestBody) throws IOException {
        // With 999 queued this returns true and sends nothing; at 1000 it uploads through
        // singleBackup and returns that result.
        return requestBody.getDataArray().length() < MAX_UPLOAD_SMS_SIZE || singleBackup(requestBody);
    }

}
