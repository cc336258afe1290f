/*
 * Shows the APK files loaded into the LOCAL_NOT_INSTALL list and lets the user install one,
 * install all, or delete an APK file with a long press. Installs run on a new thread. A silent
 * install is tried first, and the system installer is used for any package that is still not
 * installed. After that the list statuses are checked again on the UI thread and the preload
 * caches are marked dirty. A delete first stores the long-pressed position, then removes the row
 * when the dialog is confirmed, and DataDeleteTask deletes the file in the background. onResume
 * checks the statuses again, so packages installed outside this screen drop out of the list.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.appv2.listener.AppInstallListener;
import com.lenovo.leos.cloud.sync.appv2.util.Installer;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen for installing locally stored APKs. Its list holds the apps reported as not installed.
 */
@Deprecated
public class AppInstallActivity extends AppBaseActivity implements ISupportPageReport {
    private static final String TAG = "AppInstallActivity";
    protected AdapterView.OnItemLongClickListener longClickListener;
    /**
     * A value of -1 means no long press is pending. The long-click listener sets it, and the
     * positive dialog button uses it and resets it.
     */
    protected int listPosition = -1;//已安装应用详情长按监听器参数
    /**
     * Set when a delete is confirmed, before DataDeleteTask starts, and read by that task's
     * doInBackground.
     */
    protected LocalAppInfo waitForDeleteObject = null;//需要被删除的应用
    protected DialogInterface.OnClickListener onDialogClickedListener;
    /**
     * Created in initListener. The adapter gets whatever value this field holds when
     * showSuccessView runs.
     */
    private AppInstallListener installListener;

    /**
     * Built in onCreateBody only after initOperationStorage has resolved operationStorage.
     */
    protected InstallAppDataUtil installAppDataUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWhiteHeader();
    }

    @Override
    protected int getTitleRes() {
        // Besides returning the title, this clears the base class flag isAppmanage as a side
        // effect.
        isAppmanage = false;
        return R.string.app_install_title;
    }

    @Override
    protected void setBottomBtnText(int stringRes) {
        // The stringRes argument is ignored. The left button always shows getBottomBtnTextRes().
        setBottomLeftBtnText(getString(getBottomBtnTextRes()));
    }

    @Override
    protected void showSuccessView(Map<AppStatus, List<AppInfo>> AppInfoMap) {
        // Only the LOCAL_NOT_INSTALL entry is read; loadPageData puts the loaded list under that
        // key.
        List<AppInfo> allAppList = AppInfoMap.get(AppStatus.LOCAL_NOT_INSTALL);
        AppUtil.sort(allAppList);
        showAppListAdapter(allAppList);
        if (listAdapter != null) {
            listAdapter.setState(1);
            listAdapter.setAppInstallListener(installListener);
            // Every row starts selected.
            listAdapter.selectAll(true);
        }
        // Checks the statuses right after the list is shown, so packages that are already
        // installed and runnable are dropped at once.
        onCheckApkInstallStatus();

    }

    /**
     * Does nothing on this screen. doInstall and doOneKeyInstall call it, but no loading text
     * appears.
     */
    @Override
    public void showLoadingDialog(String text) {
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // The order matters here: the storage path must be set before InstallAppDataUtil is built
        // with it and before the base body is created.
        initOperationStorage();
        installAppDataUtil = new InstallAppDataUtil(operationStorage);
        super.onCreateBody(savedInstanceState);
    }

    @Override
    protected void initListener() {
        super.initListener();
        // A row's install action goes to doInstall.
        installListener = new AppInstallListener() {
            @Override
            public void installApp(AppInfo app) {
                doInstall(app);
            }
        };
        longClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (OperationEnableTimer.isEnable()) {//防止连续快速点击导致错乱
                    listPosition = position;
                    DialogUtil.showTipDialog(AppInstallActivity.this, AppInstallActivity.this.getString(R.string.delete_note),
                            AppInstallActivity.this.getString(R.string.app_install_delete),
                            AppInstallActivity.this.getString(R.string.exit_dialog_confirm),
                            AppInstallActivity.this.getString(R.string.exit_dialog_cancel), true, onDialogClickedListener);
                    // After a dialog is shown, further long presses are ignored for 200 ms.
                    OperationEnableTimer.disableOperation(200L);
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        };
        onDialogClickedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInstance, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {//按下确定按键
                    if (listPosition < 0) {//从未长按过
                        return;
                    }
                    if (listAdapter == null || listAdapter.getValidCount() == 0) {//列表内容被清空
                        return;
                    }
                    // The item is cast to LocalAppInfo, so every row is expected to be one. The
                    // row is removed whether or not the later file delete succeeds.
                    waitForDeleteObject = (LocalAppInfo) listAdapter.getItem(listPosition);
                    listAdapter.removeItem(listPosition);
                    listPosition = -1;
                    if (listAdapter.getValidCount() == 0) {//删除最后一个条目
                        showBlankLayout(getBlankTextResForEmpty());
                    }
                    // The file is deleted off the UI thread.
                    new DataDeleteTask().execute();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {//按下否定按键
                    DialogUtil.dismissDialog();
                }
            }
        };

        // listView comes from the base activity.
        listView.setOnItemLongClickListener(longClickListener);
    }

    @Override
    protected void showListLayout() {
        super.showListLayout();
        showTopRightImageBtn(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d("Appinstallact", "Appinstallact-onResume");
        // Returning from the system installer lands here, so newly installed packages leave the
        // list.
        onCheckApkInstallStatus();
    }

    /**
     * Walks the adapter's full list and gets each status from getAkpInstallStatus. A status of 1
     * removes the item through the iterator and sets the shortened list back on the adapter. Every
     * status is then applied through a UI-thread post. Example: [A installed and runnable, B not
     * installed] leaves [B]; A gets status 1 and B gets 0.
     */
    public void onCheckApkInstallStatus() {
        if (listAdapter != null) {
            final List<AppInfo> appInfoList = listAdapter.getAllAppsList();
            int status;
            Iterator<AppInfo> m = appInfoList.iterator();
            while (m.hasNext()) {
                AppInfo appInfo = m.next();
                status = getAkpInstallStatus(appInfo);
                LogHelper.d("Appinstallact", "Appinstallact-onResume-status=" + status + ",pkname=" + appInfo.getPackageName());
                if (status == 1) {//如果安装成功,从列表中删除该项
                    m.remove();
                    listAdapter.setApps(appInfoList);
                    changeListApkInstallStatus(appInfo, status);
                } else {
                    changeListApkInstallStatus(appInfo, status);
                }
            }
        }
    }

    /**
     * Posts to the UI thread because doInstall and doOneKeyInstall call this from worker threads.
     */
    protected void changeListApkInstallStatus(final AppInfo app, final int status) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setInstallStatus(status);
                listAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Returns 0 when the package is not installed. When it is installed, the status is 1 if
     * Installer.isAppCanRun is true and 7 otherwise. For a LocalAppInfo, the APK file is first
     * passed to LocalAppUtils.recycleAppFileSpace.
     */
    protected int getAkpInstallStatus(AppInfo appInfo) {
        if (isInstallApp(appInfo)) {
            if (appInfo instanceof LocalAppInfo) {
                File file = ((LocalAppInfo) appInfo).asFile();
                LocalAppUtils.recycleAppFileSpace(file);
            }
            if (Installer.isAppCanRun(this, appInfo.getPackageName())) {
                return 1;
            } else {
                return 7;
            }
        } else {
            return 0;
        }
    }

    protected boolean isInstallApp(AppInfo appInfo) {
        return LocalAppUtils.isAppInstalled(ApplicationUtil.getAppContext(), appInfo);
    }

    /**
     * An app that is already installed is just launched. Otherwise the row is marked 6 and work
     * moves to a new thread. If checkSpace passes and the silent install returns 1, the status is
     * refreshed. The finally block then hands the APK to the system installer whenever the package
     * is still not installed, which includes the case where checkSpace returned false. After that
     * it checks the statuses again on the UI thread and marks the caches dirty.
     */
    protected void doInstall(final AppInfo info) {
        if (isInstallApp(info)) {
            Installer.runApp(this, info.getPackageName());
        } else {
            V5TraceEx.INSTANCE.clickEvent("__Page__", "AppList", "Install", null, info.getPackageName(), null);

            showLoadingDialog(getString(R.string.app_installing));
            info.setInstallStatus(6);
            listAdapter.notifyDataSetChanged();

            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cast assumes the item is a LocalAppInfo; the file length decides the
                        // space check.
                        if (checkSpace(((LocalAppInfo) info).asFile().length())) {
                            if (1 == installAppDataUtil.slientInstallApk((LocalAppInfo) info)) {
                                changeListApkInstallStatus(info, getAkpInstallStatus(info));
                            }
                        }
                    } finally {
                        hideLoadingDialogOnUiThread();
                        if (!isInstallApp(info)) {
                            File file = ((LocalAppInfo) info).asFile();
                            installAppDataUtil.systemInstallApk(file);
                        }
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCheckApkInstallStatus();
                            }
                        });

                        onClearCachedData();
                    }
                }
            });
        }

    }

    /**
     * Maps the code from checkSpaceByDataFile. Code 10 returns true. Code 8 shows the no-SD-card
     * toast, 9 the disk-full toast and 11 the file-missing toast, and all three return false. Any
     * other code returns false without a toast.
     */
    protected boolean checkSpace(long fileSize) {
        int availSize = installAppDataUtil.checkSpaceByDataFile(fileSize);
        if (availSize == 8) {
            ToastUtil.showMessage(this, R.string.no_sdcard);
            return false;
        } else if (availSize == 9) {
            ToastUtil.showMessage(this, R.string.app_restore_diskfull_msg);
        } else if (availSize == 11) {
            ToastUtil.showMessage(this, R.string.file_noexist);
        } else if (availSize == 10) {
            return true;
        }
        return false;
    }

    /**
     * Empty hook, called from worker threads after install attempts.
     */
    protected void hideLoadingDialogOnUiThread() {
    }

    /**
     * Walks the valid rows in order and skips packages that are already installed. It stops at the
     * first row that fails checkSpace or whose silent install does not return 1. The finally block
     * then sends every app in getAllApps that is still not installed to the system installer.
     * Example: with rows A, B and C, if B's silent install fails, the loop stops, and B and C go
     * to the system installer.
     */
    protected void doOneKeyInstall() {
        LogUtil.i("AppInstallActivity:doOneKeyInstall");
        showLoadingDialog(getString(R.string.app_installing));//不能直接在子线程调用showDialog

        V5TraceEx.INSTANCE.clickEvent("__Page__", "AppList", "InstallALL", null, null, null);
        if (listAdapter != null) {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getValidCount() is read again on each pass.
                        for (int i = 0; i < listAdapter.getValidCount(); i++) {
                            AppInfo info = (AppInfo) listAdapter.getItem(i);
                            if (!isInstallApp(info)) {//不在系统中
                                long fileSize = ((LocalAppInfo) info).asFile().length();
                                if (!checkSpace(fileSize)) {
                                    break;
                                }
                                changeListApkInstallStatus(info, 6);
                                if (1 == installAppDataUtil.slientInstallApk((LocalAppInfo) info)) {//静默安装
                                    changeListApkInstallStatus(info, getAkpInstallStatus(info));
                                }else{
                                    break;
                                }
                            }
                        }
                    } finally {
                        hideLoadingDialogOnUiThread();
                        // getAllApps() is used here rather than the valid count, so rows the loop
                        // never reached are still covered.
                        AppInfo[] noInstallApps = listAdapter.getAllApps();
                        for (AppInfo info : noInstallApps) {
                            if (!isInstallApp(info)) {
                                File file = ((LocalAppInfo) info).asFile();
                                installAppDataUtil.systemInstallApk(file);
                            }
                        }
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCheckApkInstallStatus();
                            }
                        });

                        onClearCachedData();
                    }
                }
            });
        }
    }

    @Override
    protected void startTask() {
        // The bottom button's task is the one-key install.
        doOneKeyInstall();
    }

    @Override
    protected void loadPageData() {
        // Loading starts only when needShowLoadingLayout() is true. The resulting map goes to
        // loadCallback, which leads to showSuccessView.
        if (needShowLoadingLayout()) {
            PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                @Override
                public Object onPreload() throws IOException, UserCancelException {
                    Map<AppStatus, List<AppInfo>> statusListMap = new HashMap<AppStatus, List<AppInfo>>();
                    List<AppInfo> installApps = InstallAppLoader.getInstallAppList(AppInstallActivity.this, isAppData());
                    statusListMap.put(AppStatus.LOCAL_NOT_INSTALL, installApps);
                    return statusListMap;
                }
            }, loadCallback);
        }
    }


    /**
     * Marks the cloud-app, local-app and install preload ids dirty so their cached lists reload
     * after installs.
     */
    protected void onClearCachedData() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
    }

    @Override
    protected boolean isAppData() {
        return false;
    }

    @Override
    protected boolean isBackUp() {
        return false;
    }

    @Override
    protected void initOperationStorage() {
        // Fills the path only when it is empty, so a preset value is kept.
        if (TextUtils.isEmpty(operationStorage)) {
            operationStorage = ShellUtils.getShellOutputPath();
        }
    }

    /**
     * Runs on DataDeleteTask's background thread and shows a success or failure toast depending on
     * FileUtil.deleteFile's result.
     */
    protected void doDeleteData(LocalAppInfo app) {
        boolean ret = FileUtil.deleteFile(app.asFile());
        if (ret) {
            ToastUtil.showMessage(this, R.string.batch_deleted_success);
        } else {
            ToastUtil.showMessage(this, R.string.batch_deleted_fail);
        }
    }

    @Override
    protected void preloadData() {
        // On this screen, "preloading" only marks the install list dirty.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
    }

    /**
     * Closes the confirm dialog, shows a progress dialog, deletes waitForDeleteObject's file in
     * the background, then closes the progress dialog and marks the install cache dirty.
     */
    class DataDeleteTask extends AsyncTaskEx<Object, Void, Void> {//删除数据异步任务

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.dismissDialog();
            DialogUtil.showProgressDialog(AppInstallActivity.this, null, AppInstallActivity.this.getString(R.string.app_install_deleting), null, null, true);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Skips the delete when no object has been set.
            if (waitForDeleteObject != null) {
                doDeleteData(waitForDeleteObject);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DialogUtil.dismissDialog();
            preloadData();
        }
    }

    @Override
    protected int getBottomBtnTextRes() {
        return R.string.onekey_app_install_btn;
    }

    @Override
    protected int getBlankTextResForEmpty() {
        return R.string.app_not_have_installed_message;
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_APP_INSTALL";
    }

    @Override
    protected String getClickEvent() {
        // An empty click event name is returned for this page.
        return "";
    }

    @Override
    protected String getFinishEvent() {
        return null;
    }

    @Override
    public String pageNameReport() {
        return "AppList";
    }

    @Override
    protected OnCheckListener getOnCheckListener() {
        // No check listener is supplied to the base class.
        return null;
    }
}
