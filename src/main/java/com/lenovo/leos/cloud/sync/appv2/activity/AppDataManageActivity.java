/*
 * Cloud management screen for app-data backups. It reuses the parent management screen and changes
 * only the title, the preload id and the isAppData flag. Its list comes from the cloud restore
 * query, run inside PreloadTask.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.DialogInterface;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;

import java.io.IOException;

@Deprecated
public class AppDataManageActivity extends AppManageActivity {

    protected DialogInterface.OnClickListener delDialogClickListener;
    protected DialogInterface.OnClickListener delConfirmDialogClickListener;


    @Override
    protected int getTitleRes() {
        return R.string.appdata_manage_title;
    }

    @Override
    protected void loadPageData() {
        // The query runs inside the preloader and its result goes to the inherited loadCallback,
        // under the same preload id that AppDataRestoreActivity uses.
        if (needShowLoadingLayout()) {
            PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                @Override
                public Object onPreload() throws IOException, UserCancelException {
                    return new CloudAppManagerImpl(new HttpRequestMachine()).queryRestoreAppList(isAppData());
                }
            }, loadCallback);
        }
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_CLOUD_APP_DATA";
    }

    @Override
    protected boolean isAppData() {
        return true;
    }
}
