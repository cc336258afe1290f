/*
 * Lists the apps backed up in the cloud, grouped, so the user can pick some and start a restore.
 * Loading runs through PreloadTask in doLoadPageData, and loadCallback moves the result to the UI
 * thread, where doOnDataLoaded and onLoadSuccess fill listAdapter. The restore button goes through
 * these steps in order: onClickOpBtn checks storage permission, doRestore checks for running tasks
 * and a selection, startTask checks the network, checkNetworkResult may warn about mobile data,
 * and showRestoreVersionTips asks for new or old versions. Finally doStartTask hands the selection
 * to AppChooserUtils, opens AppSyncStateActivity and drops the chosen apps from this screen.
 * mCloudAppGroupInfoList, listAdapter and selectAll are shared across these steps.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppV5ListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class AppRestoreActivityV52 extends AppBaseActivityV52 {
	private static final String TAG = "AppRestoreActivityV52";
	/**
	 * 52428800 bytes is 50 × 1024 × 1024. tipBySelectLargeSize warns when a selection goes over
	 * this size.
	 */
	protected long SDCARD_SIZE_50M = 52428800;
	/**
	 * Set to this activity in onCreate, so every dialog, toast and startActivity call below runs
	 * against the activity itself.
	 */
	private Context mContext;
	private List<CloudAppGroupInfo> mCloudAppGroupInfoList;
	private AppV5ListAdapter listAdapter;
	/**
	 * Decides whether showAppsView selects every item and what the header checkbox starts as. It
	 * stays true until a restore has been started, and removeSelectedAndRefreshList then sets it
	 * to false.
	 */
	private boolean selectAll = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public String pageNameReport() {
		return "AppRestore";
	}

	@Override
	protected boolean onRightCheckChange(boolean isChecked) {
		// Returns false, so the change is not handled, while the data view is not shown or there
		// are no groups. Otherwise the new checkbox state is applied to every item in the adapter.
		if (!isDataView() || null == mCloudAppGroupInfoList || mCloudAppGroupInfoList.isEmpty()) {
			return false;
		}
		listAdapter.selectAll(isChecked);
		return true;
	}

	@Override
	protected boolean initRightChecked() {
		return selectAll;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter and the button may not exist yet, so this skips rather than dereferencing
		// null. The button is enabled only while at least one app is selected.
		if (null == listAdapter || null == opBtn)
			return;
		opBtn.setEnabled(listAdapter.getSelectCount() > 0);
	}

	@Override
	protected int getTitleRes() {
		return R.string.v52_app_restore_title;
	}

	@Override
	protected int getBottomBtnTextRes() {
		return R.string.restore_rightnow;
	}

	@Override
	protected int getBlankTextRes(int errorCode) {
		return R.string.app_restore_no_data;
	}

	@Override
	protected void setupListView(Bundle savedInstanceState) {
		// The list passed here is whatever has loaded so far. showAppsView later replaces it
		// through setData.
		listAdapter = new AppV5ListAdapter(this, mCloudAppGroupInfoList, getSelectCountChangeListener(), 1);
		listAdapter.setOnCheckListener(getOnCheckListener());
		listAdapter.checkSelectCount();
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void doLoadPageData() {
		// The loaded list, or an error code, comes back to loadCallback under the id from
		// getPreloadTaskId.
		PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {

            @Override
            public Object onPreload() throws IOException, UserCancelException {
                CloudAppManagerImpl manager = new CloudAppManagerImpl(new HttpRequestMachine());
                boolean refreshCache = true;
                return manager.queryRestoreAppListV4(refreshCache);
            }
        }, loadCallback);
	}

	@Override
	protected String getPreloadTaskId() {
		return "PRELOAD_TYPE_CLOUD_APP_V5";
	}

	private PreloadTask.PreloadCallback loadCallback = new PreloadTask.PreloadCallback() {
		@Override
		public void onFinish(final PreloadTask.PreloadData data) {
			// The result drives view changes, so it is handled on the UI thread.
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogHelper.d(TAG, "BACKUP--loadPageData-data.result=" + data.result);
					doOnDataLoaded(data.result, data.data);
				}
			});
		}
	};

	private void doOnDataLoaded(int result, Object data) {
		// Zero means success. Any other code is passed unchanged to showErrorView.
		if (result == 0) {
			onLoadSuccess(data);
		} else {
			showErrorView(result);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onLoadSuccess(Object data) {
		// A null result keeps the current list. removeSelectedAndRefreshList depends on this
		// because it passes the same list back in to redraw.
		if (data != null)
			mCloudAppGroupInfoList = (List<CloudAppGroupInfo>) data;
		if (mCloudAppGroupInfoList != null && mCloudAppGroupInfoList.size() > 0)
			showAppsView(mCloudAppGroupInfoList);
		else
			showEmptyView();
	}

	private void showAppsView(List<CloudAppGroupInfo> appInfos) {
		showDataView();
		// Sorts the groups in place before the adapter sees them.
		AppUtil.sortAppGroup(appInfos);
		listAdapter.setData(appInfos);
		listAdapter.selectAll(selectAll);
		listAdapter.notifyDataSetChanged();
        V5TraceEx.INSTANCE.contentShowEvent("App", "Item", "app", collectGroupApps(appInfos));
	}

    /**
     * Joins each group's package names into one string. For example, groups [a, b] and [c] give
     * "a;b;c". A separator is added after a group only if that group produced text and is not the
     * last one, so [a] followed by an empty group gives "a;".
     */
    private String collectGroupApps(List<CloudAppGroupInfo> appInfos) {
        StringBuilder sb = new StringBuilder();
        if(appInfos != null) {
            int size =appInfos.size();
            for (int i = 0; i < size; i++) {
                CloudAppGroupInfo infoGroup = appInfos.get(i);
                String apps = collectCloudApps(infoGroup.getAppList());
                sb.append(apps);
                if (!TextUtils.isEmpty(apps) && i < size -1) {
                    sb.append(";");
                }
            }

        }

        return sb.toString();
    }

    /**
     * Joins package names with ";" and adds none after the last one. A null or empty list gives
     * "".
     */
    private String collectApps(List<AppInfo> appInfos) {
        StringBuilder sb = new StringBuilder();
        if(appInfos != null) {
            if(appInfos.size()>0) {
                for (int i = 0; i < appInfos.size(); i++) {
                    AppInfo info = appInfos.get(i);
                    sb.append(info.getPackageName());
                    if(i < appInfos.size() -1) {
                        sb.append(";");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Does the same as collectApps, but for CloudAppInfo items, which are read through their
     * AppInfo type.
     */
    private String collectCloudApps(List<CloudAppInfo> appInfos) {
        StringBuilder sb = new StringBuilder();
        if(appInfos != null) {
            if(appInfos.size()>0) {
                for (int i = 0; i < appInfos.size(); i++) {
                    AppInfo info = appInfos.get(i);
                    sb.append(info.getPackageName());
                    if(i < appInfos.size() -1) {
                        sb.append(";");
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
	protected void onClickOpBtn() {
        // Both read and write storage permissions must be granted. Otherwise an explanation dialog
        // is shown, and only onGetPermission continues on to doRestore.
        if (!PermissionM.isAllGrantedEx(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.showPermission(this, getResources().getString(R.string.v52_photo_permission_dialog_title), getResources().getString(R.string.v53_app_restore_permisssion_dilog_content), 5, new PermissionHelper.PermissionDialogInterface() {
                @Override
                public void onCancleAppDialog() {
                    //APP对话框，取消按钮事件
                    V5TraceEx.INSTANCE.clickEventWindow("App", "Give_Up", "App", "NO_Authority", null);
                }

                @Override
                public void onCancleSystemDialog() {
                    //系统对话框，取消按钮事件
                    V5TraceEx.INSTANCE.clickEventWindow("App", "To_Authorize", "App", "NO_Authority",null);
                }

                @Override
                public void onGetPermission() {
                    V5TraceEx.INSTANCE.clickEventWindow("App", "To_Authorize", "App", "NO_Authority",null);
                    V5TraceEx.INSTANCE.clickEvent("__Page__", "App", "Down", null, null, null);
                    doRestore();
                }
            });

            //APP对话框展现埋点
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "App", "NO_Authority", "App", null);
        } else {
            doRestore();
        }

	}

	private void startTask() {
		// With no network the flow stops here with a toast. Otherwise it goes on to the Wi‑Fi
		// check.
		boolean isHasNet = NetworksUtil.isNetworkAvailable(mContext);
		if (isHasNet) {
			checkNetworkResult(true);
		} else {
			ToastUtil.showMessage(mContext, R.string.net_work_unconnected);
		}

	}

	/**
	 * This warning is advisory only and does not block the restore. For example, two apps of 30 MB
	 * each total 62914560 bytes, which is more than 52428800, so the toast is shown.
	 */
	protected void tipBySelectLargeSize(List<AppInfo> installList) {
		long installSize = 0;
		for (AppInfo appInfo : installList) {
			installSize += appInfo.getSize();
		}
		if (installSize > SDCARD_SIZE_50M) {
			ToastUtil.showMessage(mContext, R.string.select_large_size_tip);
		}
	}

	protected OnCheckListener getOnCheckListener() {
		return new OnCheckListener() {
			@Override
			public void onCheck() {
				// Runs on every check change and recomputes the total size and the largest size
				// from the current selection.
				List<AppInfo> list = listAdapter.getSelectedApps();
				if (list != null) {
					long maxSize = 0;
					long installSize = 0;
					for (AppInfo appInfo : list) {
						if (maxSize < appInfo.getSize()) {
							maxSize = appInfo.getSize();
						}
						installSize += appInfo.getSize();
					}
					// 20 MB of extra room on top of the selection and its largest app
					if (installSize + maxSize + 20971520L >= ExternalStorage.getStorageSize(operationStorage)) {
						ToastUtil.showMessage(mContext, R.string.app_restore_diskfull_msg);
					}
				}
			}
		};
	}

	private void checkNetworkResult(boolean result) {
		if (result == true) {
			// On Wi‑Fi the flow goes straight to the version prompt. On any other network the user
			// must first confirm in a mobile-data warning dialog.
			if (Networks.isWIFI(mContext)) {
				showRestoreVersionTips();
			} else {
				DialogUtil.showTipDialog(mContext, mContext.getString(R.string.dialog_reminder), mContext
						.getString(R.string.app_restore_dialog_wifi_model), mContext
						.getString(R.string.app_restore_dialog_wifi_model_continue), mContext
						.getString(R.string.app_restore_dialog_wifi_model_cancel), false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 and -2 are DialogInterface.BUTTON_POSITIVE and
								// BUTTON_NEGATIVE.
								if (-1 == which) {
									V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Continue", "Recover", "Remind_flow", null);
									DialogUtil.dismissDialog();
									// Continuing turns off the Wi‑Fi-only rule for apps in
									// UploadRuleUtil before the version prompt appears.
									UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
									showRestoreVersionTips();
								} else if (-2 == which) {
									DialogUtil.dismissDialog();
									V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Cancel", "Recover", "Remind_flow", null);
								}
							}
						}, true);
				V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_flow", "Recover", null);
			}
		} else if (!((Activity) mContext).isFinishing()) {
			DialogUtil.showTipDialog(mContext, mContext.getString(R.string.net_title), mContext
					.getString(R.string.net_not_connect), mContext.getString(R.string.netsetting), mContext
					.getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (-1 == which) {
						NetworksUtil.opentNetworkSettingActivity(mContext);
					}
					DialogUtil.dismissDialog();
				}
			});
		}
	}

	private void showRestoreVersionTips() {
		String strNewVersion = getResources().getString(R.string.app_restore_dialog_version_new);
		SpannableStringBuilder style = new SpannableStringBuilder(strNewVersion);
		// Colors the whole label of the positive ("new version") button.
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0, strNewVersion
				.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        DialogUtil.showTipDialog(mContext, mContext.getString(R.string.dialog_version_reminder), mContext
                        .getString(R.string.app_restore_dialog_version_model), style, mContext
                        .getString(R.string.app_restore_dialog_version_old), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button restores the newer versions and the negative button
                        // restores the versions that were backed up.
                        if (-1 == which) {
                            V5TraceEx.INSTANCE.clickEventWindow("AppRecovery", "Go_New", null, "Remind_Oldversion");
                            DialogUtil.dismissDialog();
                            doStartTask(true);

                        } else if (-2 == which) {
                            V5TraceEx.INSTANCE.clickEventWindow("AppRecovery", "Go_Old", null, "Remind_Oldversion");
                            DialogUtil.dismissDialog();
                            doStartTask(false);
                        }
                    }
                }, false);
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_Oldversion",null,null);
	}

	protected void doStartTask(boolean newVersion) {
        LogUtil.i(TAG, "doStartTask-newVersion="+newVersion);

		// Repeats the task guards from doRestore at the point of starting. A task running locally
		// or one reported by TaskStatusManager shows a toast and stops here.
		if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
			ToastUtil.showMessage(mContext, R.string.onekey_running_msg, Toast.LENGTH_LONG);
			return;
		}

		if (TaskStatusManager.getTaskStatus(getBaseContext(), getTaskMode())) {
			ToastUtil.showMessage(getBaseContext(), R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
			return;
		}
		List<AppInfo> appInfos = listAdapter.getSelectedApps();
		if (appInfos.size() <= 0) {
			ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
			return;
		}
		// For the new-version choice, an app whose upgrade info is complete (non-empty URL,
		// version code and size both > 0) has its URL, version code and size replaced by the
		// upgrade values and is marked as a store app. Apps without upgrade info stay in the list
		// unchanged. The same objects the adapter holds are changed, not copies.
		if(newVersion) {
			List<AppInfo> newAppList = new ArrayList<AppInfo>();
			for (AppInfo info : appInfos) {
				// Relies on every selected item being a CloudAppInfo, or the cast throws.
				CloudAppInfo app = (CloudAppInfo) info;
				String urlUp = app.getVersion().getUrlUp();
				int vcUp = app.getVersion().getVersionCodeUp();
				long sizeUp = app.getVersion().getSizeUp();
				LogUtil.i(TAG, "doStartTask-urlUp="+urlUp+",vcUp="+vcUp+",sizeUp="+sizeUp);
				if (!TextUtils.isEmpty(urlUp) && vcUp > 0 && sizeUp > 0) {
					app.getVersion().setUrl(urlUp);
					app.getVersion().setVersionCode(vcUp);
					app.getVersion().setSize(sizeUp);
					app.setIsstoreapp(true);
				}
				newAppList.add(app);
			}
			appInfos = newAppList;
		}

		// Clears the earlier task state for this mode before the new list is handed over.
		TaskHoldersManager.clearTask(getTaskMode(), true);

		// The selection is handed over through AppChooserUtils, not through the intent extras
		// below.
		AppChooserUtils.setAppList(appInfos);
		tipBySelectLargeSize(appInfos);
        Intent intent = new Intent(mContext, AppSyncStateActivity.class);
        if (!TextUtils.isEmpty(operationStorage))
            intent.putExtra("operation_storage", operationStorage);
        intent.putExtra("data_is_app_data", false);
        intent.putExtra("data_is_backup", false);
        intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", getFinishEvent());
        intent.putExtra("TRACK_CLICK_EVENT", getClickEvent());
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
		// Runs after the sync screen is launched, so the apps just sent to restore disappear from
		// this list.
		removeSelectedAndRefreshList();
	}

	private void removeSelectedAndRefreshList() {

		// Removes through the iterators so the list can shrink while it is walked. Each selected
		// app is dropped first, then any group left with no apps.
		Iterator<CloudAppGroupInfo> groupInfos = mCloudAppGroupInfoList.iterator();
		while(groupInfos.hasNext()) {
			CloudAppGroupInfo groupInfo = groupInfos.next();
			Iterator<CloudAppInfo> appInfos = groupInfo.getAppList().iterator();
			while(appInfos.hasNext()) {
				CloudAppInfo appInfo = appInfos.next();
				if(appInfo.isSelected()) {
					appInfos.remove();
				}
			}
			if(groupInfo.getAppList().size() <= 0) {
				groupInfos.remove();
			}
		}
		//remove selection and select all even if actual remove only part of it
		selectAll = false;
		// Redraws with the trimmed list. This shows the empty view if no groups remain and,
		// because selectAll is now false, leaves nothing selected.
		onLoadSuccess(mCloudAppGroupInfoList);
	}

	private void doRestore() {
        // The trace value is "on" when the selected count equals the adapter's item count. The
        // selected package names are sent as one ";"-joined string.
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App", "Recover", listAdapter != null &&
                listAdapter.getSelectCount() == listAdapter.getCount() ? "on" : "off", collectApps(listAdapter != null ? listAdapter.getSelectedApps() : null), null);
		if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
			ToastUtil.showMessage(mContext, R.string.onekey_running_msg, Toast.LENGTH_LONG);
			return;
		}
		if (TaskStatusManager.getTaskStatus(getBaseContext(), getTaskMode())) {
			ToastUtil.showMessage(mContext, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
			return;
		}
		// Write storage is checked or requested again. Only a grant continues to startTask, and a
		// denial ends the flow silently.
		if (listAdapter != null && listAdapter.getSelectCount() > 0) {
            PermissionM.checkGranted_OrRequest(mContext, new PermissionM.PermissionCallBack() {
				@Override
				public void onGranted() {
					startTask();
				}

				@Override
				public void onDenied() {

				}
			}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
		}
	}

	protected String getClickEvent() {
		return "V1_APP_RESTORE_MAINPAGE_CLICK";
	}

	protected String getFinishEvent() {
		return "V1_APP_RESTORE_MAINPAGE_FINISH";
	}
}
