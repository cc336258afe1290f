/*
 * Screen for backing up local app data. It extends AppBaseActivity, not the V52 base. On create it
 * may start root setup and runs a background check that warns when cloud space is low. Loading
 * runs on a worker thread and continues only on a rooted device: one thread fetches per-app data
 * sizes while PreloadTask fetches the cloud checksum list. The sizes return through
 * doDataSizeCallbacks, which stores them in dataSizeMap, and startTask refuses to run until that
 * map is set. When a device is not rooted, a blank layout with the no-root message is shown
 * instead.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppDataBackupActivity extends AppBaseActivity {

	private static final String TAG = "AppDataBackupActivity";

	private Map<String, Long> dataSizeMap;

	public class RefreshCloudSpaceTask extends AsyncTask<Void, Void, long[]> {
		/**
		 * The threshold is 10 * 1024 * 1024 = 10485760 bytes.
		 */
		private static final int SPACE_TIP_THRESHOLD = 10 * 1024 * 1024;// 10M
		// 判断是否是备份操作
		boolean isBackup = false;
		long possibleSize = 0;

		@Override
		protected long[] doInBackground(Void... params) {
			// If the query throws, both slots are set to -1, which onPostExecute takes as
			// "unknown" and skips.
			long[] spaceAndRemain = new long[2];
			try {
				spaceAndRemain = UserSpaceUtil.queryCloudUserSpaceAndRemain();
			} catch (Exception e) {
				e.printStackTrace();
				spaceAndRemain[0] = -1;
				spaceAndRemain[1] = -1;
			}
			return spaceAndRemain;
		}

		@Override
		protected void onPostExecute(long[] spaceAndRemain) {
			super.onPostExecute(spaceAndRemain);
			if (spaceAndRemain[0] == -1) {
				return;
			}
			long llRemain = 0;
			// A remaining value of zero or less counts as 0 and so always triggers the warning. A
			// remaining 5 MB (5242880 bytes) is under 10485760 and also shows the toast.
			if (spaceAndRemain[1] > 0) {
				llRemain = spaceAndRemain[1];
			}
			// remain小于10M
			if (llRemain < SPACE_TIP_THRESHOLD) {
				ToastUtil.showMessage(getApplicationContext(),
						R.string.photo_backup_tip_space_not_enough);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Root setup starts only when the memory check passes, the same check loadPageData uses.
		if (AppUtil.checkMemorySize()) {
			RootUtils.getInstance().initRoot();
		}

		new RefreshCloudSpaceTask().execute();
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		AppUtil.updateAppDataDir(AppDataBackupActivity.this);
	}

	@Override
	protected void showSuccessView(Map<AppStatus, List<AppInfo>> result) {
		// Lists are merged in the order backed-up, existing, not-existing, with absent keys
		// skipped, and then re-sorted by AppUtil.sort.
		List<AppInfo> backuped = result.get(AppStatus.BACKUPED);
		List<AppInfo> unBakups = result.get(AppStatus.EXISTS);
		List<AppInfo> uninstalls = result.get(AppStatus.NOT_EXISTS);

		List<AppInfo> allApps = new ArrayList<AppInfo>();
		if (backuped != null) {
			allApps.addAll(backuped);
		}
		if (unBakups != null) {
			allApps.addAll(unBakups);
		}
		if (uninstalls != null) {
			allApps.addAll(uninstalls);
		}
		AppUtil.sort(allApps);
		// dataSizeMap can still be null here if the size thread has not finished.
		// doDataSizeCallbacks fills appInfos again once it does.
		fillDataSize2AppInfo(allApps, dataSizeMap);
		showAppListAdapter(allApps);
	}

	@Override
	protected AppListAdapter newAppListAdapter() {
		return new AppListAdapter(this, appInfos, countChangeListener);
	}

	@Override
	protected OnCheckListener getOnCheckListener() {
		// Only warns and never blocks selection. The estimate doubles each selected app's data
		// size, so apps of 30 MB and 50 MB count as 160 MB.
		return new OnCheckListener() {
			@Override
			public void onCheck() {
				List<AppInfo> selectedApps = listAdapter.getSelectedApps();
				// 备份逻辑，备份的时候无法判断实际备份包的大小，先按应用数据大小的两倍处理
				// 以免出现sdcard被填满的情况
				if (selectedApps != null) {
					long tmpTotalDataSize = 0;
					for (AppInfo appInfo : selectedApps) {
						tmpTotalDataSize += 2L * appInfo.getAppDataSize();
					}
					// The estimate plus the SDCARD_SIZE_20M margin is compared with the storage
					// size at operationStorage. Any total equal to it or above triggers the
					// disk-full toast.
					if (tmpTotalDataSize + SDCARD_SIZE_20M >= ExternalStorage
							.getStorageSize(operationStorage)) {
						ToastUtil
								.showMessage(
										AppDataBackupActivity.this,
										R.string.app_backup_diskfull_msg);
					}
				}
			}
		};
	}

	@Override
	protected void startTask() {
		LogUtil.i("AppDataBackupActivity:startTask");
		// A null map means the sizes have not arrived or their load failed, so the user is asked
		// to wait instead of starting the task.
		if (dataSizeMap == null) {
			ToastUtil
					.showMessage(
							getApplication(),
							R.string.app_data_wait);
		} else {
			super.startTask();
		}
	}

	@Override
	protected void loadPageData() {
		// This override replaces the base load entirely: nothing is fetched unless the memory
		// check passes and needShowLoadingLayout returns true.
		if (!AppUtil.checkMemorySize()) {
			showNoneEnoughSpaceLayout();
			return;
		}

		// 未获取root权限，不查询应用数据列表
		if (needShowLoadingLayout()) {
			ThreadUtil.runOnNewThread(new Runnable() {
				@Override
				public void run() {
					// The root check runs on a worker thread. Only on a rooted device do the size
					// query and the cloud list query start, in parallel.
					if (RootUtils.getInstance().isRooted()) {
						new Thread(new LoadDataSizeRunnable()).start();
						// Uses the same preload id as getPreloadTaskId, so its results go to
						// loadCallback under this screen's entry.
						PreloadTask.getInstance().startLoad(getPreloadTaskId(),
								new PreloadTask.Preloader() {
									@Override
									public Object onPreload()
											throws IOException,
											UserCancelException {
										CloudAppManagerImpl appManager = new CloudAppManagerImpl(
												new HttpRequestMachine());
										return appManager
												.queryCheksumAppList(isAppData());
									}
								}, loadCallback);
					} else {
						// View changes for the no-root case are posted back to the UI thread.
						ThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoadingLayout();
								showBlankLayout(R.string.no_root_right);
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected void initOperationStorage() {
		if (TextUtils.isEmpty(operationStorage) ) {
			operationStorage = ShellUtils.getShellOutputPath();
		}	
	}

	/**
	 * Fetches per-app data sizes on its own thread and always reports through doDataSizeCallbacks,
	 * on failure as well as success.
	 */
	class LoadDataSizeRunnable implements Runnable {

		private Map<String, Long> tempDataSizeMap;
		private AppManager appManager;

		private int resultCode;

		public LoadDataSizeRunnable() {
			this.appManager = new AppManagerImpl(new HttpRequestMachine());
			this.resultCode = 0;
		}

		@Override
		public void run() {
			try {
				asyncLoadAppDataSize();// 获取应用数据大小
			} catch (IOException e1) {
				LogUtil.w(e1);
				ToastUtil.showMessage(
						AppDataBackupActivity.this,
						R.string.load_app_data_size_failed);
				// On an IOException tempDataSizeMap stays null, so the callback stores null and
				// startTask keeps refusing.
				resultCode = 699;
			}

			doDataSizeCallbacks(resultCode, tempDataSizeMap);
		}

		/**
		 * 异步加载应用数据大小
		 * 
		 * @throws IOException
		 */
		private void asyncLoadAppDataSize() throws IOException {
			tempDataSizeMap = appManager.queryAppDataSpaceSize();
		}
	}

	public void doDataSizeCallbacks(int resultCode,
			final Map<String, Long> tempDataSizeMap) {
		// This is called on the loader thread and hands the work to the UI thread. appInfos is
		// filled before dataSizeMap is published, which is what unblocks startTask.
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillDataSize2AppInfo(appInfos, tempDataSizeMap);

				dataSizeMap = tempDataSizeMap;

				if (listAdapter != null) {
					int selectCount = listAdapter.getSelectCount();
					// The adapter is rebuilt over the refilled appInfos, and the previous select
					// count and check listener are copied onto it so the selection count shown
					// does not reset.
					listAdapter = new AppListAdapter(
							AppDataBackupActivity.this, appInfos,
							countChangeListener);
					listAdapter.setOnCheckListener(getOnCheckListener());
					listAdapter.setSelectCountChange(selectCount);
					listView.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected int getBlankTextResForEmpty() {
		return R.string.app_not_unbackup_data_message;
	}

	@Override
	protected int getTitleRes() {
		return R.string.appdata_backup_title;
	}

	@Override
	protected int getBottomBtnTextRes() {
		return R.string.action_backup;
	}

	@Override
	protected boolean isBackUp() {
		return true;
	}

	@Override
	protected boolean isAppData() {
		return true;
	}

	@Override
	protected String getPreloadTaskId() {
		return "PRELOAD_TYPE_LOCAL_APP_DATA";
	}

	@Override
	protected String getClickEvent() {
		return "V1_APP_DATA_BACKUP_MAINPAGE_CLICK";
	}

	@Override
	protected String getFinishEvent() {
		return "V1_APP_DATA_BACKUP_MAINPAGE_FINISH";
	}

}
