/*
 * Lists local apps grouped by their cloud backup status and lets the user back up the selected
 * ones. loadListData asks the service for each package's status, and fillData sorts the apps found
 * in the local cache into a selectable, preselected "needs backup" group (NOT_EXISTS or EXISTS)
 * and a locked "backed up" group (BACKUPED), updating the two counters. executeOperation then
 * reads the selection. When every selected app is EXISTS, they are linked on the server in one
 * request and a finish dialog is shown. Otherwise all the selected statuses are passed to the
 * backup screen, after a confirm dialog for large uploads off Wi-Fi.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.Intents;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.HttpAuthorizationException;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Lists;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.common.view.ExpandableAppListAdapter;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;

import java.io.IOException;
import java.util.List;

/**
 * 应用备份Activity，显示所有应用，并提供备份按钮
 * 
 */
public class BackupAppActivity extends BaseAppListActivity {

	@Override
	protected void updateButtonText(Button b, int c) {
		b.setText(getString(R.string.backup_app_button_text, c));
	}

	@Override
	protected int getChildViewId() {
		return R.layout.backup_app_list;
	}

	@Override
	protected void loadListData() {
		AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {
			@Override
			protected void onUnauthorized(HttpResult r) {
				showAuthenticationDialog();
				super.onUnauthorized(r);
			}

			@Override
			protected BackupCheckResult newResult() {
				return new BackupCheckResult();
			}

			@Override
			protected void onUpdateUI(Context context, BackupCheckResult result) {
				// On success the list is filled and view mode 0 is shown; on failure both counters
				// are set to 0 and view mode 2 is shown.
				if (HttpResult.isSuccessful(result)) {
					fillData(result);
					setViewMode(0);
				} else {
					updateAppNumber(0, 0);
					setViewMode(2);
				}
			}

			@Override
			protected BackupCheckResult exetuce(AppBackupService service)
					throws IOException {
				return service.backupCheck();
			}
		});
	}

	/**
	 * The first argument is the not-backed-up count and the second is the backed-up count, which
	 * is the reverse of the order of the views below.
	 */
	private void updateAppNumber(int wb, int b) {
		TextView tv1 = (TextView) this.findViewById(R.id.backuped_number);
		tv1.setText(Integer.toString(b));
		TextView tv2 = (TextView) this.findViewById(R.id.not_backuped_number);
		tv2.setText(Integer.toString(wb));
	}

	/**
	 * This hook leaves every app unselected; fillData then sets the selection again from the
	 * status.
	 */
	protected void setAppSelectedByStatus(LocalAppInfo appInfo, Status status) {
		appInfo.setSelected(false);
	}

	@Override
	protected void fillData(HttpResult result) {

		setOperationEnabled(true);
		BackupCheckResult r = (BackupCheckResult) result;
		List<BackupStatus> list = r.getAppstatus();
		int wb = 0;
		int b = 0;
		List<SelectableAppInfo> data = Lists.newList();
		List<SelectableAppInfo> backuped = Lists.newList();
		// A null or empty list hides the operation bar but still falls through, so the counters
		// become 0 and an empty adapter is bound.
		if (list == null || list.size() <= 0) {
			setVisibility(R.id.operation_layout, View.GONE);
		} else {
			for (BackupStatus bs : list) {
				Status s = bs.getStatus();
				// Packages missing from the local cache are skipped entirely, so the counters can
				// be lower than the size of the server list.
				LocalAppInfo appInfo = Devices.getAppInfoFromCache(this,bs.getPackageName());
				if (appInfo != null) {
					appInfo.setSelected(false);
					appInfo.setSelectable(false);
					appInfo.setStatus(s);
					// 设置应用是否可以备份到LeCloud
					setAppSelectedByStatus(appInfo, s);
					// For example, statuses [NOT_EXISTS, EXISTS, BACKUPED] give wb=2 and b=1. Any
					// other status leaves the app in neither group and uncounted, although it
					// still gets the select listener.
					if (s == Status.NOT_EXISTS || s == Status.EXISTS) {
						wb++;
						appInfo.setSelectable(true);
						appInfo.setSelected(true);
						data.add(appInfo);
					} else if (s == Status.BACKUPED) {
						b++;
						appInfo.setSelectable(false);
						backuped.add(appInfo);
					}
					appInfo.setAppSelectListener(this);
				}
			}
		}
		updateAppNumber(wb, b);
		// The adapter is kept across reloads; init() runs before the two groups are added again.
		if (adapter == null) {
			adapter = new ExpandableAppListAdapter(this);
		}
		adapter.init();
		adapter.addBindDataToList(data, R.string.backup_app_group_text_need_flow);
		adapter.addBindDataToList(backuped,R.string.backup_app_group_text_backuped);
		lv_applist.setAdapter(adapter);
		// Selection starts from the size of the "needs backup" group, whose apps were all
		// preselected above.
		selectAllApp(data.size());
		// 展开所有group,实现被分组包裹的数据全部显示
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			lv_applist.expandGroup(i);
		}
	}

	@Override
	protected void executeOperation() {
		List<SelectableAppInfo> list = adapter.getSelectedData();
		if (list != null && list.size() > 0) {
			List<LocalAppInfo> linkApps = Lists.newList();
			List<BackupStatus> status = Lists.newList();
			// Sums only the apps that are not EXISTS, which are the ones whose data would be
			// uploaded; this is the total checked against the Wi-Fi limit.
			long size = 0;
			for (SelectableAppInfo l : list) {
				Status s = l.getStatus();
				if (s == Status.EXISTS) {
					linkApps.add((LocalAppInfo) l);
					status.add(new BackupStatus(l.getPackageName(), s));
				} else {
					size += l.getSize();
					status.add(new BackupStatus(l.getPackageName(), s));
				}
			}
			// 判断是否备份到LeCloud
			if (linkApps.size() == status.size()) {
				// Taken only when every selected app is EXISTS. For example, three EXISTS apps are
				// linked here, while two EXISTS apps and one NOT_EXISTS app send all three
				// statuses to the backup screen.
				AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.AppExecute<HttpResult>() {
					@Override
					protected HttpResult newResult() {
						return new HttpResult();
					}

					@Override
					protected void onUpdateUI(Context context, HttpResult result) {
						// A failed request is logged with a count of 0, so it is recorded as a
						// failure and no dialog is shown.
						if (!HttpResult.isSuccessful(result)) {
							addOperateLog(context, 0);
							return;
						}
						// The cloud app count is reloaded before the success is logged with the
						// number of linked apps.
						StatisticsInfoDataSource.getInstance(context).loadCloudAppNumber();
						addOperateLog(context, linkApps.size());
						showFinishCloadDialog(linkApps, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// After the dialog is dismissed the list is reloaded and the
								// operation stays disabled until fillData turns it back on.
								reLoadListData();
								setOperationEnabled(false);
							}
						});
					}
					
					private void addOperateLog(Context context, Integer result) {
						// A null or zero count is logged as a failure.
						boolean isSuccess = (result != null && result > 0) ? true : false;
						Devices.addOperateLog(context, Devices.getOperateMsg(BackupAppActivity.this, R.string.app_backup_log, isSuccess), isSuccess, Devices.getResultMsg(BackupAppActivity.this, R.string.app_upload_log, result), 0);
					}
					
					@Override
					protected HttpResult exetuce(AppBackupService service)
							throws IOException {
						return service.uploadExistApp(linkApps);
					}
				});
			}
			// 如果需要备份，进入备份界面
			else if (status != null && status.size() > 0) {
				// An upload total above 12582912 (12 × 1024 × 1024) while not on Wi-Fi asks for
				// confirmation first; otherwise the backup screen opens straight away.
				if (size > 12582912L
						&& !Networks.isWIFI(this)) {
					showContinueDialog(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intents.showBackupActivity(BackupAppActivity.this, status);
						}
					});
				} else {
					Intents.showBackupActivity(BackupAppActivity.this, status);
				}
			}
		}
	}

	/**
	 * The message gives the number of linked apps and adds the flux text for BACKUP_OPERATION.
	 */
	private void showFinishCloadDialog(List<LocalAppInfo> linkApps, DialogInterface.OnClickListener listener) {
		FinishDialog dialog = new FinishDialog(this);
		StringBuffer message = new StringBuffer();
		message.append(this.getString(R.string.app_cloud_backup_message, linkApps.size()));
		message.append("\n\n").append(SyncConstants.appendRealFluxMessage(this, "BACKUP_OPERATION", 1024, 0));
		dialog.setMessage(message.toString());
		dialog.setTitle(R.string.app_cloud_backup_title);
		dialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
		dialog.show();
	}
	
}
