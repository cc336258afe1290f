/*
 * Backs up the apps chosen on the previous screen, which arrive as a BackupStatus array under the
 * "data" extra. initViewFromIntent queues NOT_EXISTS apps for upload and links EXISTS apps on the
 * server in one request, filling the list only once that request returns. The button runs a
 * background loop that uploads the queued apps one after another through BackupAppUploadExecute.
 * Each upload updates its list row and adds to the success and uploadSize fields, which the
 * closing log and dialog then report together with the linked-app count.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.HttpAuthorizationException;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.OperateAppListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * 备份操作界面
 * 
 */
public class BackupOperateActivity extends BaseOperateActivity {

	private static final String TAG = BackupOperateActivity.class.getSimpleName();

	/**
	 * Set to the number of linked apps only when the link request succeeds; otherwise it stays 0.
	 */
	private int backupCloudCount = 0;
	/**
	 * Adds up the size of every EXISTS app found in the cache, whether or not the link request
	 * succeeds.
	 */
	private long backupCloudSize = 0;
	/**
	 * Adds the size of each app whose upload result is 0.
	 */
	private long uploadSize = 0;
	/**
	 * Counts the uploads whose result is 0.
	 */
	private int success = 0;

	@Override
	protected int getStatusArray() {
		return R.array.app_backup_states;
	}

	@Override
	protected void initViewFromIntent(Intent intent) {
		Parcelable[] data = intent.getParcelableArrayExtra("data");
		if (data != null && data.length > 0) {
			long size = 0;
			apps = new ArrayList<>();
			List<LocalAppInfo> linkApps = new ArrayList<LocalAppInfo>();
			Devices.localAppList(this,false);
			for (Parcelable p : data) {
				BackupStatus bs = (BackupStatus) p;
				LocalAppInfo appInfo = Devices.getAppInfoFromCache(this,bs.getPackageName());
				// Packages missing from the local cache are dropped, and statuses other than
				// NOT_EXISTS and EXISTS are ignored.
				if (appInfo != null) {
					Status s = bs.getStatus();
					if (s == Status.NOT_EXISTS) {
						size += appInfo.getSize();
						apps.add(appInfo);
					}
					if (s == Status.EXISTS) {
						linkApps.add(appInfo);
						backupCloudSize += appInfo.getSize();
					}
				}
			}
			// 上传到LeCloud
			updateTips(size);
			// With no EXISTS apps the list is filled at once; otherwise fillData runs after the
			// link request returns, whether it succeeded or not.
			if (linkApps.size() > 0) {
				AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.AppExecute<HttpResult>() {
					@Override
					protected HttpResult newResult() {
						return new HttpResult();
					}

					@Override
					protected void onUpdateUI(Context context, HttpResult result) {
						// The linked apps count only when the link succeeded.
						if (HttpResult.isSuccessful(result)) {
							backupCloudCount = linkApps.size();
						}
						fillData();
					}

					@Override
					protected HttpResult exetuce(AppBackupService service) throws IOException {
						return service.uploadExistApp(linkApps);
					}
				});
			}
			else
				fillData();
		} else {
			// A null or empty array only shows a toast; apps is left untouched and the list is not
			// filled.
			Toasts.toast(this,"Empty");
		}
	}

	@Override
	protected void onButtonClick(Button b) {
		AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.HttpExecute<Integer>() {

			@Override
			protected Integer exetuce(AppBackupService service) throws HttpAuthorizationException {
				return null;
			}

			// All the work is done in this execute override; exetuce here only returns null.
			@Override
			public Integer execute(Context context) {
				int i = 0;
				// Cancellation is checked before each app, and each upload is waited on for up to
				// 600 seconds before the next one starts. A cancelled upload is ignored, and a
				// timeout or any other exception is printed, and then the loop moves on.
				while (!isCanceled() && i < apps.size()) {
					LocalAppInfo all = (LocalAppInfo) apps.get(i);
					BackupAppUploadExecute bu = new BackupAppUploadExecute(all);
					task = AsyncTaskExecuter.execute(context, bu);
					try {
						task.get(600, TimeUnit.SECONDS);
					} catch (CancellationException e) {
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
				}
				// Returns the number of apps attempted rather than the number that succeeded, so
				// onUpdateUI reads success instead of this result.
				return i;
			}

			@Override
			protected void onUpdateUI(Context context, Integer result) {
				// Reloads the cloud app count before the result is logged and shown.
				StatisticsInfoDataSource.getInstance(context).loadCloudAppNumber();
				// The log and the dialog below both use the succeeded count plus linked apps.
				addOperateLog(BackupOperateActivity.this, success + backupCloudCount);
				FinishDialog dialog = new FinishDialog(BackupOperateActivity.this);
				dialog.setMessageGravity(Gravity.CENTER_VERTICAL);
				StringBuffer message = new StringBuffer();
				// For example, two linked apps and three successful uploads give a count of 5.
				message.append(BackupOperateActivity.this.getString(R.string.app_operate_backuped_message, backupCloudCount + success));
				message.append("\n\n").append(SyncConstants.appendRealFluxMessage(BackupOperateActivity.this, "BACKUP_OPERATION", BackupOperateActivity.this.backupCloudSize, BackupOperateActivity.this.uploadSize));
				dialog.setMessage(message);
				dialog.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						BackupOperateActivity.this.finish();
					}
				});
				// The dialog is skipped while the activity is finishing, and a failure in show is
				// printed rather than thrown.
				if (!BackupOperateActivity.this.isFinishing()) {
					try {
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			private void addOperateLog(Context context, Integer result) {
				// A null or zero total is logged as a failure.
				boolean isSuccess = (result != null && result > 0) ? true : false;
				Devices.addOperateLog(context, Devices.getOperateMsg(BackupOperateActivity.this, R.string.app_backup_log, isSuccess), isSuccess,
						Devices.getResultMsg(BackupOperateActivity.this, R.string.app_upload_log, result), BackupOperateActivity.this.uploadSize);
			}
		});
	}

	/***
	 * 上传应用
	 * 
	 */
	class BackupAppUploadExecute extends AsyncTaskExecuter.AppUploadExecute {
		public BackupAppUploadExecute(LocalAppInfo appInfo) {
			super(appInfo);
		}

		/**
		 * Finds the row by the app's index and marks it DOING, with values[0] as the progress and
		 * values[1] as the maximum.
		 */
		@Override
		public void onProgressUpdate(Integer... values) {
			// 更新列表对应按钮状态
			BaseAdapter adapter = (BaseAdapter) mList.getAdapter();
			if (adapter != null) {
				OperateAppListAdapter.OperationAppInfo<AppInfo> op = (OperateAppListAdapter.OperationAppInfo<AppInfo>) adapter.getItem(mAppInfo.getIndex());
				op.status = OperateAppListAdapter.OperateStatus.DOING;
				op.progress = values[0];
				op.max = values[1];
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onUpdateUI(Context context, HttpResult result) {
			// 更新列表对应按钮状态
			BaseAdapter adapter = (BaseAdapter) mList.getAdapter();
			if (adapter != null && mAppInfo != null) {
				OperateAppListAdapter.OperationAppInfo<AppInfo> op = (OperateAppListAdapter.OperationAppInfo<AppInfo>) adapter.getItem(mAppInfo.getIndex());
				// Only a result of 0 counts as a success: it adds the app's size and increments
				// success for the closing dialog. A null result or any other result marks the row
				// ERROR.
				if (result != null && result.getResult() == 0) {
					uploadSize += mAppInfo.getSize();
					success++;
					op.status = OperateAppListAdapter.OperateStatus.DONE;
				} else {
					op.status = OperateAppListAdapter.OperateStatus.ERROR;
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onUnauthorized(HttpResult r) {
			stopTask();
			finish();
		}
	}
}
