/*
 * Lists the apps backed up to the cloud so the user can pick some and delete them, on top of a
 * legacy base activity that handles loading and list display. loadPageData fetches the status map
 * through PreloadTask and the inherited loadCallback, and showSuccessView merges the returned
 * lists into one sorted list. The bottom button calls startTask, which builds the dialog listeners
 * and asks for confirmation. Confirming runs DeleteTask, which deletes the selected apps, marks
 * cached lists dirty, reports the outcome in a toast and reloads the page on success.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.DialogInterface;
import android.text.Html;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppDeleteResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppManageActivity extends AppBaseActivity implements ISupportPageReport {
    protected DialogInterface.OnClickListener delConfirmDialogClickListener;
    protected DialogInterface.OnClickListener delDialogClickListener;

    @Override
    protected int getTitleRes() {
        // Besides returning the title, this assigns the inherited curpage and isAppmanage fields,
        // so this getter also marks the page as the manage page.
        curpage = "AppAlreadyBackup";
        isAppmanage = true;
        return R.string.app_manage_title;
    }

    @Override
    protected int getBottomBtnTextRes() {
        return R.string.deleted;
    }

    @Override
    protected OnCheckListener getOnCheckListener() {
        return null;
    }

    @Override
    protected boolean getInitSelectStatus() {
        return false;
    }

    @Override
    protected String getClickEvent() {
        return null;
    }

    @Override
    protected String getFinishEvent() {
        return null;
    }

    @Override
    protected void initOperationStorage() {
    }

    @Override
    protected int getBlankTextResForEmpty() {
        return isAppData() ? R.string.no_app_data_need_manage : R.string.no_app_need_manage;
    }

    /**
     * Merges five status lists in a fixed order: new version, not installed, not existing, not
     * compatible, newly incompatible. Any list the map lacks is skipped, and a null map gives an
     * empty list. The merged list is sorted before display, so all statuses appear mixed in one
     * list rather than grouped.
     */
    @Override
    protected void showSuccessView(Map<AppStatus, List<AppInfo>> result) {

        List<AppInfo> apps = new ArrayList<AppInfo>();
        if(result != null) {
            List<AppInfo> newVersionApps = result.get(AppStatus.NEW_VERSION);
            List<AppInfo> noInstallApps = result.get(AppStatus.NOT_INSTALL);
            List<AppInfo> invalidApps = result.get(AppStatus.NOT_EXISTS);
            List<AppInfo> incompatibleApps = result.get(AppStatus.NOT_COMPATIBLE);
            List<AppInfo> newIncompatibleApps = result.get(AppStatus.NOT_COMPATIBLE_NEW);
            if(newVersionApps != null) {
                apps.addAll(newVersionApps);
            }
            if(noInstallApps != null) {
                apps.addAll(noInstallApps);
            }

            if(invalidApps != null) {
                apps.addAll(invalidApps);
            }
            if (incompatibleApps != null) {
                apps.addAll(incompatibleApps);
            }
            if(newIncompatibleApps != null){
                apps.addAll(newIncompatibleApps);
            }
        }

        AppUtil.sort(apps);
        showAppListAdapter(apps);
    }

    /**
     * The bottom button's task on this screen is deletion, which first needs the user's
     * confirmation.
     */
    @Override
    protected void startTask() {
        doDeleteBtnOnClick();
    }

    /**
     * Always false here, so DeleteTask takes the app branches rather than the app-data ones, and
     * the blank text is no_app_need_manage. Overriding this switches all of them at once.
     */
    @Override
    protected boolean isAppData() {
        return false;
    }

    @Override
    protected boolean isBackUp() {
        return false;
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_CLOUD_APP";
    }

    /**
     * Starts a load only when needShowLoadingLayout() allows it. The preloader builds a fresh
     * HttpRequestMachine and CloudAppManagerImpl for each load and returns the status map. The
     * load is keyed by getPreloadTaskId, and loadCallback is passed along to receive the result.
     */
    @Override
    protected void loadPageData() {
        if(needShowLoadingLayout()) {
            PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                        @Override
                        public Object onPreload() throws IOException, UserCancelException {
                            HttpRequestMachine machine = new HttpRequestMachine();
                            CloudAppManagerImpl appManager = new CloudAppManagerImpl(machine);
                            Map<AppStatus, List<AppInfo>> result = appManager.queryRestoreAppList(isAppData());
                            return result;
                        }
                    }, loadCallback
            );
        }
    }

    /**
     * Rebuilt on every delete click. Only BUTTON_POSITIVE starts a new DeleteTask; any other
     * button does nothing.
     */
    protected void initDeleteListener(){
        delConfirmDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadPageData();
            }
        };

        delDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DeleteTask deleteTask = new DeleteTask();
                    deleteTask.execute();
                }
            }
        };
    }

    /**
     * The listeners are created first because the tip dialog is given delDialogClickListener,
     * which would still be null on the first click otherwise. Html.fromHtml renders any markup in
     * the message resource.
     */
    protected void doDeleteBtnOnClick() {
        initDeleteListener();
        String title = getString(R.string.deleted);
        String message = getString(R.string.operate_batch_delete_message);
        String ok = getString(R.string.text_ok);
        String cancel = getString(R.string.text_cancel);
        DialogUtil.showTipDialog(this, title, Html.fromHtml(message), ok, cancel, false,
                delDialogClickListener);
    }

    /**
     * Runs one batch delete. onPreExecute shows a loading dialog, doInBackground calls the server
     * and stores the outcome in resultCode, and onPostExecute hides the dialog and reports the
     * outcome. resultCode is 0 on success, -2 when the server answers with a non-zero result, and
     * 699 on an IOException.
     */
    class DeleteTask extends AsyncTaskEx<Void, Void, Void> {
        /**
         * Server response from the delete call. onPostExecute's parameter of the same name is the
         * Void argument, not this field.
         */
        private AppDeleteResponse result;
        private int resultCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAppData()) {
                showLoadingDialog(getString(R.string.deleting_cloud_app_data));
            } else {
                showLoadingDialog(getString(R.string.deleting_cloud_app));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideLoadingDialog();

            // Both the cloud and local lists of the affected kind are marked dirty whether or not
            // the delete succeeded, so neither cached result is taken as current.
            if (isAppData()) {
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_DATA");
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP_DATA");
            } else {
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
            }

            String msg = null;
            // On success the adapter is emptied before loadPageData, so deleted apps don't stay
            // visible while the list reloads. Otherwise, codes ResultCodeUtil judges to be network
            // errors get the network message, and any other code is shown inside the
            // unknown-failure text.
            if (resultCode == 0) {
                msg = getString(R.string.batch_deleted_success);
                listAdapter.clear();
                loadPageData();
            } else {
                // result code 4 is reported as a network failure as well
                if (ResultCodeUtil.isResultNetErr(resultCode) || 4 == resultCode) {
                    msg = getString(R.string.batch_deleted_fail_network);
                } else {
                    msg = getString(R.string.batch_deleted_fail_unknow, resultCode);
                }
            }

            ToastUtil.showMessage(AppManageActivity.this, msg);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts at 0 and is overwritten only on failure, so success needs no separate
            // assignment.
            resultCode = 0;
            try {
                // The selection is read from the adapter at the moment the task runs.
                List<AppInfo> selectedApps = listAdapter.getSelectedApps();
                CloudAppManager appManager = new CloudAppManagerImpl(new HttpRequestMachine());
                if (isAppData()) {
                    result = appManager.deleteAppDataList((ArrayList<AppInfo>) selectedApps);
                } else {
                    result = appManager.deleteAppList((ArrayList<AppInfo>) selectedApps);
                }

                // Any non-zero server result is logged and folded into the single code -2, so the
                // toast never shows the server's own number.
                if (result.getResult() != 0) {
                    LogUtil.i("Delapp result:" + result.getResult());
                    resultCode = -2;
                } else {
                    // The cloud statistics are recounted only after a successful delete.
                    aysnUpdateState();
                }
            } catch (IOException e) {
                LogUtil.e(e);
                resultCode = 699;
            }
            return null;
        }

        /**
         * Runs the statistics reload on its own thread, so doInBackground returns without waiting
         * for it. isAppData picks whether the app-data count or the app count is reloaded.
         */
        private void aysnUpdateState() {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    if (isAppData()) {
                        StatisticsInfoDataSource.getInstance(AppManageActivity.this).loadCloudAppDataNumber();
                    } else {
                        StatisticsInfoDataSource.getInstance(AppManageActivity.this).loadCloudAppNumber();
                    }
                }
            });
        }
    }

    @Override
    public String pageNameReport() {
        return "View_webapp";
    }
}
