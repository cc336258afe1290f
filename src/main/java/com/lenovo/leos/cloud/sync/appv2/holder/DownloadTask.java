/*
 * Downloads recommended apps in the background, one after another, reporting start, percent
 * progress and finish to an optional listener under a fixed key. Each app is first checked for
 * free space, then downloaded through the PilotAPI with breakpoint support, unless a file of the
 * same package and size already exists. The download runs inside a NetworkTaskExecutor whose
 * callbacks cancel the task when the network drops, or when mobile data is not allowed.
 * Cancellation stops the AsyncTaskEx and every registered PilotFuture, and the shared result field
 * carries the final code, where 0 is success, 1 is cancel and 7 is low space, into the finish
 * bundle. The task is removed from ApkDownloadTaskManager when it completes or is cancelled.
 */
package com.lenovo.leos.cloud.sync.appv2.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppDownloadFileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppRestoretaskUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.sync.appv2.manager.ApkDownloadTaskManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DownloadTask extends AsyncTaskEx<RecommendAppInfo, Long, Integer> implements NetworkTaskExecutor.ExecuteListener {
	/**
	 * Spare space that must remain after the app is written: 100 MiB.
	 */
	private static final long SDCARD_LOW_SIZE_100M = 100 * 1024 * 1024;
	private String tab = "rapp";
	private ProgressListener listener;
	private File apkZip;
	/**
	 * Both the space check and BackupUtils work on this output path.
	 */
	private String operationStorage = ShellUtils.getShellOutputPath();
	private Context mContext;
	private NetworkTaskExecutor networkExecutor = new NetworkTaskExecutor(this);
	/**
	 * Set when mobile data cancels the task; it is reported as netChange so the listener can tell
	 * a retry case from a user cancel.
	 */
	private boolean needRetry = false;
	/**
	 * Futures still running, guarded by the synchronized add, remove and cancel methods so a
	 * cancel can reach them.
	 */
	private List<PilotFuture> pilotFutureList = new ArrayList<PilotFuture>();
	private boolean canDownloadOnMobileConnected = false;
	private BackupUtils backupUtil;
	private PilotAPI pilot;
	private String breakFilePath;
	private String key;
	/**
	 * Shared result code, written by the download, cancel and space checks; -1 until one of them
	 * sets it.
	 */
	private int result = -1;

    private ApkDownloadTaskManager taskManager = ApkDownloadTaskManager.getInstance();

	public DownloadTask(Context context, String key) {
		this.mContext = context.getApplicationContext();
		this.key = key;
		backupUtil = new BackupUtils(operationStorage);
		// Breakpoint state files go in a download folder inside the app module's breakpoint
		// directory.
		breakFilePath = BreakpointFileUtil.getBreakFilePath("app") + "download" + File.separator;
		pilot = PilotAPI.getInstance(null);
	}

	public DownloadTask(Context context, String key, String tab) {
		this(context, key);
		this.tab = tab;
	}

	public void setCanDownloadOnMobileConnected(boolean canDownloadOnMobileConnected) {
		this.canDownloadOnMobileConnected = canDownloadOnMobileConnected;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		networkExecutor.init(true);
		if (listener != null) {
			Bundle b = new Bundle();
			b.putString("key", key);
			listener.onStart(b);
		}
	}

	/**
	 * Cancels the AsyncTaskEx first so any future registered afterwards is cancelled by
	 * addPilotFuture, then stops current futures and aborts BackupUtils.
	 */
	public void cancelTask(boolean mayInterruptIfRunning) {
		super.cancel(mayInterruptIfRunning);
		cancelAllPilotFuture();
		backupUtil.abort();
	}

	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled(result);
		networkExecutor.release();
		if (listener != null) {
			Bundle b = new Bundle();
			b.putString("key", key);
			// The Integer result is unboxed here, and netChange shows whether the cancel came from
			// a mobile-data switch.
			b.putInt("result", result);
			b.putBoolean("netChange", needRetry);
			listener.onFinish(b);
		}
		taskManager.removeTask(key);
	}

	@Override
	public void onNotify() {

	}

	@Override
	public void onDisconnected() {
		cancelTask(true);
	}

	@Override
	public void onWait() {

	}

	@Override
	public void onMobileConnected() {
		// When mobile data is not allowed, needRetry is marked before cancelling so onCancelled
		// reports the network change.
		if (!canDownloadOnMobileConnected) {
			needRetry = true;
			cancelTask(true);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// A successful download makes the install-list preload stale.
		if (result == 0) {
			PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
		}
		networkExecutor.release();
		if (listener != null) {
			Bundle b = new Bundle();
			b.putString("key", key);
			b.putInt("result", result);
			if (apkZip != null) {
				b.putString("apkZip", apkZip.getAbsolutePath());
			}
			listener.onFinish(b);
		}
		taskManager.removeTask(key);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			Bundle b = new Bundle();
			b.putString("key", key);
			// Only a percent value is sent; the total argument is always 0.
			listener.onProgress(values[0], 0, b);
		}
	}

	@Override
	protected Integer doInBackground(RecommendAppInfo... params) {
		long start = System.currentTimeMillis();
		// Emits a start event with the first app's package and start time; the end event below
		// reports success as "1" or "0", a reason text when the task failed, the elapsed time and
		// the app size.
		V5TraceEx.INSTANCE.performanceEventC("__GUSPRO__", "App",
		        "Start_dl", null, null, null, null,
		        params != null && params.length > 0 ? params[0].getPackageName() : null, null, null, null,
		        String.valueOf(start), tab);
		int ret = startTask(params);
		V5TraceEx.INSTANCE.performanceEventC("__GUSPRO__", "App",
		        "End_dl", null, null, null, ret == 0 ? "1" : "0",
		        params != null && params.length > 0 ? params[0].getPackageName() : null,
		        (ret == 0) ? null : ResultCodeUtil.isResultNetErr(ret) ? ("Network error:result=" + ret) : "cancel",
		        String.valueOf(System.currentTimeMillis() - start),
		        params != null && params.length > 0 ? String.valueOf(params[0].getSize()) : null,
		        String.valueOf(start), tab);
		return ret;
	}

	/**
	 * Stops at the first app that lacks space and returns 7. A cancel throws after setting result
	 * to 1, and that 1 is returned; other exceptions turn a 0 into -1. When no download is needed,
	 * result is left unchanged.
	 */
	private Integer startTask(RecommendAppInfo[] appInfos) {
		try {
			for (RecommendAppInfo appInfo : appInfos) {
				this.publishProgress(0L);
				if (!checkHasEnoughMemory(operationStorage, appInfo)) {
					result = 7;
					return 7;
				}
				singleDownAndInstallAppData(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (result == 0) {
				result = -1;
			}
		}
		return result;
	}

	private void singleDownAndInstallAppData(RecommendAppInfo item) throws IOException, BusinessException,
	        JSONException {
		// The download is skipped when AppRestoretaskUtil decides it is not needed; cancellation
		// is checked on both sides of it.
		boolean needDownload = AppRestoretaskUtil.needDownlaodApp(mContext, item);
		if (needDownload) {
			checkCancelOperation();
			apkZip = appDownload(item);
			checkCancelOperation();
		}
	}

	private File appDownload(final RecommendAppInfo appItem) throws IOException, BusinessException, JSONException {
		// A file already downloaded with the same package and size is reused, and it counts as
		// success without any network work.
		File file = LocalAppUtils.findDownloadFileApp(appItem.getPackageName(), appItem.getSize());
		if (file != null) {
			result = 0;
			return file;
		}
		long start = System.currentTimeMillis();
		LogUtil.i("app_down_task:app down start");
		// buildDownAppFile deletes any old file at the target path, so the download starts from an
		// empty file.
		final String downFileName = buildDownAppFile(appItem).getAbsolutePath();
		Integer ret = (Integer)networkExecutor.execute(new NetworkTaskExecutor.Executer() {
			@Override
			public Object execute() throws IOException, UserCancelException, AuthenticationException {
				int result = appDownloadExecutor(appItem, downFileName);
				// A network-error result also cancels the executor, so the attempt is not kept
				// waiting for the network.
				if(ResultCodeUtil.isResultNetErr(result)) {
					networkExecutor.cancel();
				}
				return result;}
		});
		result = ret;
		// The file is returned only when the code is 0; any other code yields null, and the code
		// is kept in result.
		file = ret == 0 ? new File(downFileName) : null;
		LogUtil.i("app_restore_task:app down, time=" + (System.currentTimeMillis() - start) + ",result=" + result);
		return file;
	}

	private int appDownloadExecutor(RecommendAppInfo filesItem, String downFileName) throws UserCancelException {
		String url = filesItem.getDldurl();
		checkCancelOperation();
		String breakpointFileUrl = AppRestoretaskUtil.getAppBreakpointFile(breakFilePath, filesItem, false);
		// The download URL is set as the current rolled URI before the pipe is built.
		URIRollerUtil.setCurrentRolledUri(url);
		FileBaseBreakpointSupport stateHelper = new FileBaseBreakpointSupport(breakpointFileUrl);
		AppDownloadFileOutputPipe outputPipe = new AppDownloadFileOutputPipe(url, filesItem.getSize(), downFileName,
		        stateHelper, new AppProgressListener(filesItem));
		PilotFuture future = pilot.download(outputPipe);
		addPilotFuture(future);
		// Blocks until the download ends; the future is registered beforehand so
		// cancelAllPilotFuture can stop it while waiting.
		PilotFuture.PilotResult pilotResult = future.get();
		removePilotFuture(future);// 任务完成后，将future移除列表
		if (pilotResult.isOK()) {
			return 0;
		} else {
			return resolveFailedResult(pilotResult);
		}
	}

	private int resolveFailedResult(PilotFuture.PilotResult pilotResult) {
		int result = PilotResultCodeUtil.parsePilotResult(pilotResult);
		// A parsed code of 1 stays a cancel only if this task was really cancelled; otherwise it
		// becomes 699, so 1 keeps meaning a user cancel.
		if (result == 1) {
			if (!isCancelled()) {
				result = 699;
			}
		}
		return result;
	}

	private synchronized void addPilotFuture(PilotFuture future) {
		pilotFutureList.add(future);
		LogUtil.d("download", "addFuture:" + future + "," + isCancelled());
		// Covers a cancel that ran before this future was listed: the future is cancelled as soon
		// as it is added.
		if (isCancelled()) {
			cancelAllPilotFuture();
		}
	}

	private synchronized void cancelAllPilotFuture() {
		try {
			LogUtil.d("download", "size:" + pilotFutureList.size());
			// Iterating over a copy keeps later add or remove calls from changing the list during
			// the loop.
			List<PilotFuture> futureList = new ArrayList<PilotFuture>(pilotFutureList);
			for (final PilotFuture future : futureList) {
				// Each cancel runs on its own thread, so this method returns without waiting on
				// any future.cancel call while it holds the lock.
				new Thread() {

					@Override
					public void run() {
						try {
							future.cancel(true);
							LogUtil.d("download", "future:" + future + ",");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void removePilotFuture(PilotFuture future) {
		pilotFutureList.remove(future);
		LogUtil.d("download", "remove:" + future + "," + isCancelled());
	}

	private File buildDownAppFile(RecommendAppInfo filesItem) {
		File downFile = backupUtil.getApkFile(filesItem.getPackageName());
		FileUtil.deleteFile(downFile);
		return downFile;
	}

	/**
	 * Needs free space above the app size plus 100 MiB: a 30 MiB app needs more than 130 MiB, and
	 * exactly 130 MiB fails. Both branches apply the same rule.
	 */
	private static boolean checkHasEnoughMemory(String operatorLocation, RecommendAppInfo recommendAppInfo) {
		long appSize = recommendAppInfo.getSize();
		String defaultSDcardLocation = ExternalStorage.getSystemDefaultStorage();
		if (null != defaultSDcardLocation && defaultSDcardLocation.equals(operatorLocation)) {
			if (ExternalStorage.getStorageSize(operatorLocation) > (appSize + SDCARD_LOW_SIZE_100M)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (ExternalStorage.getStorageSize(operatorLocation) > (appSize + SDCARD_LOW_SIZE_100M)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void notifyFileDownloadProgress(long doneDataSize) {
		publishProgress(doneDataSize);
	}

	private void checkCancelOperation() throws UserCancelException {
		if (isCancelled()) {
			// Sets result to 1 before throwing, so startTask returns the cancel code.
			result = 1;
			throw new UserCancelException();
		}
	}

	private class AppProgressListener implements ProgressListener {
		private AppInfo curApp;

		AppProgressListener(AppInfo curApp) {
			this.curApp = curApp;
		}

		@Override
		public void onProgress(long curPro, long totalPro, Bundle bundle) {
			// Multiplies before dividing to keep integer precision: 512 of 2048 bytes gives
			// 51200/2048 = 25, while dividing first would give 0.
			notifyFileDownloadProgress(curPro * 100 / totalPro);
		}

		@Override
		public void onStart(Bundle arg0) {
		}

		@Override
		public void onFinish(Bundle arg0) {
		}

		@Override
		public void onSubProgress(long arg0, long arg1, Bundle arg2) {
		}
	}
}
