/*
 * Shared base for the SD-card MMS backup and restore tasks. It holds the MMS DAO, the application
 * context taken at construction, and timing fields that subclasses fill in. setProgressStep closes
 * the old step by reporting fraction 1, switches, then opens the new step at fraction 0. The
 * subclass's notifyStepProgress turns each fraction into an overall percentage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;

/**
 * An abstract Task act as a super class of all SDcard mms task.
 */
public abstract class MmsSDCardTask extends SDCardLocalTask {

    protected MmsDao mmsDao                     = new MmsDaoImpl();
    protected Context context;
    protected long    start;
    protected long    cost;

    public MmsSDCardTask(TaskID id) {
        super(id);
        context = ContextUtil.getContext();
    }

    @Override
    protected void setProgressStep(int progressStep) {
        LogUtil.d(TAG, "change progress status : " + progressStep);
        // A lower step is only logged as a warning; it is still applied below.
        if (progressStep < this.progressStep) {
            LogUtil.w(TAG, "The current progressStep( " + progressStep + ") should bigger than this.progerssStep( "
                    + this.progressStep + ")");
        }
        // Order matters: this call still sees the old progressStep, so the finished step is pushed
        // to its full share before the switch.
        notifyStepProgress(1F);
        this.progressStep = progressStep;
        notifyStepProgress(0F);
    }

    protected abstract void notifyStepProgress(float f);

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // countOfAdd is added only once start holds a nonzero time.
        if (start == 0) {
            return params;
        }
        params.putInt("countOfAdd", countOfAdd);
        return params;
    }
    
    /**
     * Default is a no-op; both subclasses override it to check for temporary files before they
     * run.
     */
    @Override
    protected void beforeTask() throws IOException {
    }
    
    
    private static final String TAG            = "MmsSDCardTask";
    public static final String MODE_NAME       = "MMS-";
    public static final String CATOGARY        = "mms";
    public static final String TMP_EXPORT_FORMAT = "-tmp";
    // 增加获取备份文件路径的语义
    public static final String PROBLEM_NAME_GET_PACKAGE_PATH  = "GET_PACKAGE_PATH";

    
}
