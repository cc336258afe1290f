/*
 * Restores one backed-up cloud app per proccess call: it checks for cancellation and free space,
 * downloads the APK through an AsyncTaskExecuter download job, tries a silent install and records
 * the restored APK in the restore database. Failures are turned into exceptions rather than a
 * false return, and AppTaskAbs.start maps those exception types to its result codes. The download
 * job is kept in a field so that cancel can stop a transfer in flight.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * App::恢复::任务
 */
public class AppRegainTask extends AppBackupTask {

    private RegainAppDBUtil regainAppDBUtil;
    private RestoredAppInfo restoredAppInfo;
    private AppInstallerProxy installer = new AppInstallerProxy();
    private AsyncTaskExecuter.AppDownloadExecute execute;
    private Context context;

    /**
     * 任务构造函数
     * @param context 上下文
     * @param args 参数集合
     */
    public AppRegainTask(Context context, List<ListItem> args) {
        super(context, args);
        regainAppDBUtil = RegainAppDBUtil.getInstance(context);
        this.context = context;
    }

    @Override
    public boolean proccess(ListItem param, String itemId, int index) throws Exception {
        // Cancellation is raised as HttpCancelException, which AppTaskAbs.start treats as a stop
        // without counting a failure; low free space becomes NoneEnoughException, which it reports
        // as 501.
        File apk = null;
        if (this.isCancelled()) {
            throw new HttpCancelException();
        }
        if (!Devices.hasEnoughSpace(param.getSize())) {
            throw new AsyncTaskExecuter.NoneEnoughException();
        }
        execute = (AsyncTaskExecuter.AppDownloadExecute) factoryCreate(param);
        AppResult result = execute.execute(getContext());
        boolean successful = HttpResult.isSuccessful(result);
        if (successful) {
            // The restore record is written whether or not the silent install succeeded; a return
            // of 1 marks the item installed, and any other value sets it to DONE instead.
            int s = installer.slientInstallApk(getContext(), result.getDownloadFile());
            apk = result.getDownloadFile();
            addInstalledApkInfo(apk, param);
            if(s == 1) {  //静安成功
                InstalledSuccessAppNameUtil.addName(param.getName());
                AppLayoutUtils.setInstalled(param);
            } else {      //user-mode
                AppLayoutUtils.setProgressing(param, OperateStatus.DONE);
            }
        } else {
            // Server code 401 becomes an authorization exception (result 4 in start), code 2 a
            // space exception (501) and every other code an IOException (-3), each after the item
            // is set to ERROR.
            if (result.getResult() == 401) { // 需要给用户登录的提示
                AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                throw new STAuthorizationException();
            } else if (result.getResult() == 2) {
                AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                throw new AsyncTaskExecuter.NoneEnoughException();
            } else { // 统一当做连接服务器失败看待
                AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                throw new IOException();
            }
        }
       // Every failing path throws, so a value returned here is always true.
       return successful;
    }

    @Override
    public void cancel() {
        // Stops the running download first; execute is null until the first item has started.
        if (execute != null) {
            execute.cancel();
        }
        super.cancel();
    }

    @Override
    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem param) {
        // The cast requires every item to be a CloudAppInfo.
        CloudAppInfo item = (CloudAppInfo) param;
        AsyncTaskExecuter.AppDownloadExecute out = new AsyncTaskExecuter.AppDownloadExecute(item);
        out.setListener(new SurroundListenerAdapter(param));
        return out;
    }

    @Override
    public boolean isRealFlow(ListItem param) {
        // Every successful item's size is added to realFlow as well as to flow.
        return true;
    }

    private void addInstalledApkInfo(File apk ,ListItem param) {
        // The time is stored in epoch milliseconds; package, version and name come from the list
        // item, and the path comes from the downloaded file.
        restoredAppInfo = new RestoredAppInfo();
        String filePath = apk.getPath();
        restoredAppInfo.setPacageName(param.getPackageName());
        restoredAppInfo.setVersionCode(param.getVersionCode());
        restoredAppInfo.setApkPath(filePath);
        restoredAppInfo.setAppName(param.getName());
        restoredAppInfo.setRestoredTime(new Date().getTime());
        regainAppDBUtil.addRestoredAppInfo(restoredAppInfo);
    }
}
