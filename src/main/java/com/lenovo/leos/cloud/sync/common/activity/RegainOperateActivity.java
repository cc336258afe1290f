/*
 * Downloads the cloud apps passed in from the restore list and hands each finished file to an
 * automatic installer, showing progress for each app. initViewFromIntent reads the apps from the
 * "data" extra, sums their sizes and fills the list. onButtonClick runs one background task that
 * downloads the apps one after another, waiting on each in turn. The list adapter observes package
 * changes to mark rows installed, and the activity's result 257 carries the number of apps whose
 * download returned a result.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.AutoInstaller;
import com.lenovo.leos.cloud.sync.app.PackageChangeReceiver;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.OperateAppListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RegainOperateActivity extends BaseOperateActivity implements Installer.InstallChangable {
	
	private AutoInstaller installer;
	
	private BaseAdapter adapter;
	
	/**
	 * Sum of the sizes of the apps to restore, passed to updateTips.
	 */
	private long total = 0;
	
	/**
	 * Counts downloads whose file length matched the expected size.
	 */
	private int success = 0;
	
	@Override
	protected int getStatusArray() {
		return R.array.app_regain_states;
	}

	@Override
	protected void setButtonCancelText(Button b) {
		b.setText(R.string.app_operate_btn_text_return);
	}
	
	private Installer.InstallListenner mInstallListenner;
	
    @Override
    public void setInstallListenner(Installer.InstallListenner listenner) {
    	this.mInstallListenner = listenner;
    	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // The base handling runs first; the install listener is told only for request 267.
	    if(mInstallListenner != null && requestCode == 267) {
	    	mInstallListenner.onInstalled(resultCode, data);
	    }
	}
	
	@Override
	protected void initViewFromIntent(Intent intent) {
		installer = new AutoInstaller(this);
		
		// Null entries are skipped, and the list is replaced only when the array is non-empty.
		Parcelable[] data = intent.getParcelableArrayExtra("data");
		if(data != null && data.length > 0) {
			apps = new ArrayList<AppInfo>();
			total = 0;
			for (Parcelable p : data) {
				CloudAppInfo recovery = (CloudAppInfo) p;
				
				if(recovery != null) {
					total += recovery.getSize();
					apps.add(recovery);
				}
			}
			updateTips(total);
			fillData();
		}
	}

	@Override
    protected void onButtonClick(Button button) {
		AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.HttpExecute<AppResult>() {
			
			private long downloadSize = 0;
			
			@Override
			public AppResult execute(Context c) {
				AppResult recoveryResult = new AppResult();
				int count = 0;
				// Each inner download is started and then waited on with get(), so apps download
				// one at a time and a cancel takes effect between apps. Free space is checked per
				// app; the first app that does not fit ends the loop with result 2 and the count
				// so far.
				for(int i = 0; !isCanceled() && i < apps.size(); i++) {
					CloudAppInfo app = (CloudAppInfo) apps.get(i);
					
					if(!Devices.hasEnoughSpace(app.getSize())) {
						recoveryResult.setResult(2);
						recoveryResult.setCount(count);
						return recoveryResult;
					}
					
					DownloadAppInvoke call = new DownloadAppInvoke(app);
					task = AsyncTaskExecuter.execute(c, call);
					try {
						Object result = task.get();
						// An app counts once its task returns non-null, and its size is added to
						// downloadSize for the log. An exception from get is printed and the loop
						// goes on to the next app.
						if(result != null) {
							downloadSize += app.getSize();
							count++;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				recoveryResult.setResult(0);
				recoveryResult.setCount(count);
				return recoveryResult;
			}

			@Override
			protected void onUpdateUI(Context c, AppResult result) {
				// After the loop, refreshes the cloud app count, writes the log and sets result
				// 257 with "install_count". Result 2 also shows the no-space dialog, whose confirm
				// button closes the screen.
				StatisticsInfoDataSource.getInstance(c).loadCloudAppNumber();
				addOperateLog(RegainOperateActivity.this, result.getCount());
				
				RegainOperateActivity ac = RegainOperateActivity.this;
				Intent data = new Intent();
				data.putExtra("install_count", result.getCount());
				ac.setResult(257, data);
				if(result.getResult() == 2) {
					showNoneSpaceDialog();
				}
			}
			
			private void addOperateLog(Context c, Integer count) {
				// The log marks success only when at least one app was downloaded; a null or zero
				// count is a failure.
				boolean isSuccess = count != null && count.intValue() > 0;
				Devices.addOperateLog(c, 
							Devices.getOperateMsg(RegainOperateActivity.this, R.string.app_regain_log, isSuccess), 
							isSuccess, 
							Devices.getResultMsg(RegainOperateActivity.this, R.string.app_download_log, count), 
							downloadSize);
			}
		});
	}

	protected void showNoneSpaceDialog() {
		FinishDialog dialog = new FinishDialog(this);
		dialog.setMessage(R.string.app_none_space);
		dialog.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).show();
	}
	
	@Override
	protected void fillData() {
		// Reuses the adapter already on the list. A new one is created only the first time and
		// registered with PackageChangeReceiver; onDestroy unregisters it.
		adapter = (BaseAdapter) mList.getAdapter();
		if(adapter == null) {
			adapter = new InstallAppListAdapter(this, R.layout.app_operate_list_item, getStatusArray(), apps);
			PackageChangeReceiver.addObserver((Observer) adapter);
			mList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	

	@Override
	protected void onDestroy() {
		if(installer != null) {
			installer.destroy();
		}
		if(adapter instanceof Observer) {
			PackageChangeReceiver.deleteObserver((Observer)adapter);
		}
		super.onDestroy();
	}

	public class InstallAppListAdapter extends OperateAppListAdapter implements Observer {

		public InstallAppListAdapter(Context c, int resourceId,
				int statusArrayId, List<AppInfo> apps) {
			super(c, resourceId, statusArrayId, apps);			
		}

		@Override
		public void update(Observable observable, Object data) {
			// Expects an array of action and package name. The first row with that package is
			// marked INSTALLED on an add or replace, and the list redraws only if the status
			// changed. Any other action stops the search with no change.
			String[] params = (String[]) data;
			if (params != null && params.length == 2) {
				updateAppStatus(params[0],params[1]);
			}
		}
		
		@SuppressWarnings("unchecked")
		private void updateAppStatus(String action, String packageName) {
			int count = getCount();
			
			for(int i = 0; i < count; i++) {
				OperationAppInfo<AppInfo> temp = getItem(i);
				if(TextUtils.equals(temp.data.getPackageName(), packageName)) {
					if(TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
						OperateStatus old = temp.status;
						temp.status = OperateStatus.INSTALLED;
						if(old != temp.status) {
							notifyDataSetChanged();
						}
					}
					break;
				}
			}
		}
	}
	
	public class DownloadAppInvoke extends AsyncTaskExecuter.AppDownloadExecute {

		public DownloadAppInvoke(CloudAppInfo appInfo) {
			super(appInfo);
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// progress[0] is the amount done and progress[1] the maximum. The row is looked up by
			// the app's index, which must equal its adapter position.
			BaseAdapter adapter = (BaseAdapter) mList.getAdapter();
			@SuppressWarnings("unchecked")
			OperateAppListAdapter.OperationAppInfo<AppInfo> p = (OperateAppListAdapter.OperationAppInfo<AppInfo>) adapter.getItem(mAppInfo.getIndex());
			p.status = OperateAppListAdapter.OperateStatus.DOING;
			p.progress = progress[0];
			p.max = progress[1];
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onNoneEnoughSpace(HttpResult result) {
			if (RegainOperateActivity.this != null && !RegainOperateActivity.this.isFinishing()) {
				showNoneSpaceDialog();
			}
		}

		@Override
		protected void onUpdateUI(Context c, AppResult result) {
			BaseAdapter adapter = (BaseAdapter) mList.getAdapter();
			File file = result.getDownloadFile();
			@SuppressWarnings("unchecked")
			OperateAppListAdapter.OperationAppInfo<AppInfo> p = (OperateAppListAdapter.OperationAppInfo<AppInfo>) adapter.getItem(mAppInfo.getIndex());
			// A download succeeds only if the file exists and its length equals the expected size
			// exactly, so a partial file ends as ERROR and is never queued for install.
			if (file != null && file.exists() && file.length() == mAppInfo.getSize()) {
				success++;
				p.status = OperateAppListAdapter.OperateStatus.DONE;
				installer.addPackage(mAppInfo.getPackageName(), file);
			} else {
				p.status = OperateAppListAdapter.OperateStatus.ERROR;
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onUnauthorized(HttpResult result) {
			// An unauthorized reply stops the download task and closes the screen.
			stopTask();
			finish();
		}
		
	}
	
}
