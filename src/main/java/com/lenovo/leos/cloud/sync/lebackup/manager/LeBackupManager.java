/*
 * Runs Android system backup and restore of packages through this app's own backup transport,
 * keeping one operation at a time. Each public request sets the shared volatile working flag, then
 * posts its steps to the LeBackup handler thread. There it checks network, login, the backup
 * permission and that backup is enabled, selects the own transport, and loads the package
 * whitelist from the cloud config. Backups then go to BackupManager.requestBackup with an
 * observer, which reports through a listener or broadcasts and clears working when backupFinished
 * arrives. Restore lists cloud files and runs the bmgr shell command, and each path records
 * results in settings and trace events.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import android.app.backup.BackupManager;
import android.app.backup.BackupObserver;
import android.app.backup.BackupProgress;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.base.lib.util.CloseHelper;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.lebackup.LeBackupTransport;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupCloudFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupConfigInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. The working flag is per instance, so callers must go through getInstance
 * for the one-at-a-time guard to hold across callers.
 */
public class LeBackupManager {
	private static final String TAG = "LeBackupManager";
	/**
	 * Set on the calling thread before work is posted, and cleared on every early exit, in catch
	 * blocks, in an observer's backupFinished, by cancelBackup, or in the restore's finally block.
	 * A request that finds it true is refused, so a success path holds it until the system reports
	 * the end of the backup.
	 */
	private volatile boolean working = false;
	/**
	 * Created lazily on first use in getInstance.
	 */
	private static LeBackupManager instance;

	private LeBackupManager() {
	}

	/**
	 * Double-checked creation. The class lock is taken only while instance is still null, so later
	 * calls return the existing object without locking.
	 */
	public static LeBackupManager getInstance() {
		if (instance == null) {
			synchronized (LeBackupManager.class) {
				if (instance == null) {
					instance = new LeBackupManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns true only when all three hold: API level is at least O, the BACKUP permission is
	 * granted, and some registered transport name contains this app's package name. Any other
	 * case, including a null transport list, gives false.
	 */
	public static boolean hasBackupPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& PermissionM.isGranted(context, "android.permission.BACKUP")) {
			final BackupManager backupManager = new BackupManager(context);
			// Transport names can include a component path, so a substring test on the package
			// name is used rather than equality.
			String[] transports = backupManager.listAllTransports();
			if (transports != null) {
				for (String transport : transports) {
					if (transport.contains(context.getPackageName())) { // find
																		// own
																		// transport
																		// name
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Callbacks for the foreground backup. onStart runs on the caller's thread, while onProgress
	 * and onFinish run on the handler thread or from the BackupObserver. onReject is called
	 * instead of all three when another operation is running.
	 */
	public interface LeBackupProgressListener {

		public void onStart(Bundle extra);

		public void onProgress(long progress, long total, Bundle extra);

		public void onFinish(Bundle extra);

		public void onReject();

	}

	/**
	 * Reads the volatile flag, so a caller on any thread sees the latest set or clear.
	 */
	public boolean isWorking() {
		return working;
	}

	/**
	 * Backs up the whitelisted packages through BackupManager.
	 **/
	public void requestBackup(final Context context,
			final LeBackupProgressListener listener) {
		// Foreground backup driven by a listener. A busy manager rejects at once. Otherwise
		// onStart fires synchronously, and every failure ends with onFinish carrying result -1 and
		// an errorMsg string. Success gives result 0 once the system finishes the backup, and
		// requestBackup's return code is only logged.
		if (working) {
			listener.onReject();
			return;
		}
		// One Bundle is shared by onStart, every onProgress and onFinish, so keys put here
		// (result, errorMsg) reach the listener in the same object.
		final Bundle extra = new Bundle();
		working = true;
		listener.onStart(extra);
		// Work runs on the LeBackup handler, so the network, config and BackupManager calls never
		// block the caller's thread.
		HandlerHelper.getLeBackupHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					// Each early exit below must clear working itself. Otherwise the flag would
					// stay set and every later request would be rejected.
					if (!NetworksUtil.isNetworkAvailable(context)) {
						LogUtil.w(TAG, " no network");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_network));
						listener.onFinish(extra);
						return;
					}
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.w(TAG, " not login");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_login));
						listener.onFinish(extra);
						return;
					}
					if (!hasBackupPermission(context)) {
						LogUtil.w(TAG, "no permission");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_permission));
						listener.onFinish(extra);
						return;
					}

					final BackupManager backupManager = new BackupManager(
							context);
					// Enabling is tried once, and the state is read again below because
					// setBackupEnabled may not take effect, for example without the needed
					// privilege.
					if (!backupManager.isBackupEnabled()) {
						backupManager.setBackupEnabled(true);
					}
					// A second false read means enabling failed, and the request ends here.
					if (!backupManager.isBackupEnabled()) {
						LogUtil.w(TAG, " backup not enabled");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_disabled));
						listener.onFinish(extra);
						return;
					}

					// Makes the own transport current before requestBackup, so the packages go to
					// this app's transport.
					selectBackupTransport(backupManager);
					Set<String> whiteList = new HashSet<String>();
					// checkConfig fills whiteList only when the fetched config reports a change.
					// When it does not, the set stays empty and the next check fails with the
					// whitelist error.
					if (!checkConfig(whiteList)) {
						LogUtil.w(TAG, "get checkConfig failed");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_config));
						listener.onFinish(extra);
						return;
					}

					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, " whitelist empty");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_whitelist));
						listener.onFinish(extra);
						return;
					}
					// Removes packages that the local per-package enable status turns off. The
					// list can shrink to empty here, which is checked again.
					filterPackageByLocalSetting(context, whiteList);
					if (whiteList.isEmpty()) {
						LogUtil.w(TAG,
								" whitelist empty after filter by local setting");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_backup_error_whitelist));
						listener.onFinish(extra);
						return;
					}

					// Integer share of 100 per package. With 3 packages it is 33, so three results
					// give 99. With 1 package it is 100, capped to 99 by onResult. With more than
					// 100 packages it is 0, so progress stays at 0 until backupFinished sends 100.
					final int perProgress = 100 / whiteList.size();
					final long startTime = System.currentTimeMillis();
					// The system calls this observer after requestBackup returns. It holds the
					// per-run state (the failure flag and the running progress) and is the only
					// place the success path clears working.
					BackupObserver observer = new BackupObserver() {

						private boolean hasChildFailed = false; // whether any
																// child package's
																// backup failed

						private int progress = 0;

						@Override
						public void onUpdate(String currentPackage,
								BackupProgress backupProgress) {
						}

						@Override
						public void onResult(String target, int status) {
							LogUtil.i(TAG, "observer.onResult:" + target + ","
									+ status);
							// Any one non-SUCCESS package result makes the whole run report -1 in
							// the broadcast below, even if backupFinished reports SUCCESS.
							hasChildFailed |= (status != BackupManager.SUCCESS);
							progress += perProgress;
							// Held at 99 so that 100 is sent only from backupFinished after the
							// system reports success.
							if (progress > 99) {
								progress = 99;
							}
							listener.onProgress(progress, 100, extra);
						}

						@Override
						public void backupFinished(int status) {
							LogUtil.i(TAG, "observer.backupFinished:" + status);
							// Time and result are saved before listeners run, so code reacting to
							// onFinish or the broadcasts reads the new values.
							saveBackupFinish(status == BackupManager.SUCCESS);
							if (status == BackupManager.SUCCESS) {
								listener.onProgress(100, 100, extra);
								extra.putInt("result", 0);
								listener.onFinish(extra);
								notifyBackupFinish(context);
							} else {
								extra.putInt("result", -1);
								listener.onFinish(extra);
							}
							// Status 2 only when every package and the whole run succeeded,
							// otherwise -1. This broadcast also clears the ignore flag in
							// LeBackupHelper.
							notifyBackupFinish(context,
									!hasChildFailed && status == BackupManager.SUCCESS ? 2
											: -1);
							// Cleared only after the listener and broadcasts, so a new request
							// started from onFinish is still refused.
							working = false;
							LeBackupTransport.resetCheckSentinelFile();
							trackBackupEnd(startTime,
									"ZsystemSet", false,
									whiteList, status, System.currentTimeMillis()
											- startTime);
						}
					};

					trackBackupStart(startTime, "ZsystemSet",
							false, whiteList);

					// Reset just before requestBackup, and again in backupFinished, so each run
					// starts and ends with the transport's sentinel check state cleared.
					LeBackupTransport.resetCheckSentinelFile();
					// The whitelist is copied to an array. The int result is only logged, and
					// failures reach the observer callbacks.
					int ret = backupManager.requestBackup(
							whiteList.toArray(new String[0]), observer);

					LogUtil.w(TAG, "requestBackup ret:" + ret);

				} catch (Exception e) {
					// Any exception on the handler thread ends the run as failed and frees the
					// manager. An Error does the same but is then rethrown.
					LogUtil.w(e);
					working = false;
					extra.putInt("result", -1);
					listener.onFinish(extra);
					return;
				} catch (Error e) {
					working = false;
					extra.putInt("result", -1);
					listener.onFinish(extra);
					throw e;
				}

			}

		});

	}

	/**
	 * Removes, in place, each package whose local enable status is false. All statuses are loaded
	 * once into a map and passed to each lookup, so the loop reads settings only once.
	 */
	private static void filterPackageByLocalSetting(Context context,
			Set<String> whiteList) {
		Iterator<String> iterator = whiteList.iterator();

		// load all status
		Map<String, Boolean> allPackageEnableStatusMap = LeBackupHelper
				.getAllPackageUserEnableStatusMap();

		// Iterator.remove is used because removing from the set inside a for-each loop would throw
		// ConcurrentModificationException.
		while (iterator.hasNext()) {
			String packageName = iterator.next();
			if (!LeBackupHelper.getLocalEnableStatus(context, packageName,
					allPackageEnableStatusMap)) {
				iterator.remove();
			}
		}

	}

	/**
	 * Keeps only packages that appear in both the whitelist set and the given list. For example,
	 * {a,b,c} with [b,d] leaves {b}. A null list leaves the set unchanged, and an empty list
	 * removes every package.
	 */
	private static void filterPackageByWhiteList(Context context,
			Set<String> whiteList, List<String> backlist) {
		Iterator<String> iterator = whiteList.iterator();

		// List.contains is a linear scan, so the cost is the product of both sizes.
		if (backlist != null) {
			while (iterator.hasNext()) {
				String packageName = iterator.next();
				if (!backlist.contains(packageName)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Public entry for choosing the own transport without starting a backup. It returns true only
	 * if the permission holds, backup can be enabled, and no exception occurred. Exceptions are
	 * logged and give false.
	 */
	public boolean selectBackupTransport(Context context) {
		boolean ret = false;
		try {
			if (!hasBackupPermission(context)) {
				LogUtil.w(TAG, "selectBackupTransport no permission");
				return ret;
			}
			final BackupManager backupManager = new BackupManager(context);
			if (!backupManager.isBackupEnabled()) {
				backupManager.setBackupEnabled(true);
			}
			if (!backupManager.isBackupEnabled()) {
				LogUtil.w(TAG, "selectBackupTransport backup not enabled");
				return ret;
			}
			selectBackupTransport(backupManager);
			ret = true;
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return ret;
	}

	/**
	 * Cancels running backups by running the bmgr command on a new thread, since waitFor blocks
	 * until it exits.
	 */
	public void cancelBackup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The exit code is only logged. working is cleared whatever it is, but an
					// exception skips both the reset and the broadcast.
					Process p = Runtime.getRuntime().exec(
							"bmgr cancel backups");
					int ret = p.waitFor();
					p.destroy();
					// Cleared before the broadcast, so receivers of status 3 can start a new
					// request at once.
					working = false;
					LogUtil.d(TAG, "cancel result:" + ret);
					// The broadcast is posted to the main handler with the application context,
					// because this thread has no caller context.
					HandlerHelper.getMainHandler().post(new Runnable() {

						@Override
						public void run() {
							notifyBackupFinish(TheApp.getApp(), 3);
						}
					});

				} catch (Exception e) {
					LogUtil.w(e);
				}
			}
		}).start();
	}

	/**
	 * Same as the two-argument form with auto set to true.
	 */
	public void requestBackupBackgound(final Context context) {
		requestBackupBackgound(context, true);
	}

	/**
	 * Sets LeBackupHelper to ignore user enable status, then sends a local start broadcast.
	 * notifyBackupFinish(context, int) undoes the flag, so each start needs a matching finish.
	 */
	private static void notifyBackupStart(Context context) {
		// Paired with ignoredUserEnableStatus(false) in notifyBackupFinish(context, status). Every
		// exit of the list-based request sends that finish.
		LeBackupHelper.ignoredUserEnableStatus(true);
		Intent broadcast = new Intent(
				LeBackupConstants.getExBackupStartAction(context));
		broadcast.setPackage(context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	/**
	 * Silent background backup with no listener. Refusal when busy only logs, and progress and
	 * results go out as broadcasts. It runs only when the lbs_bgenabled setting is true, and the
	 * setting defaults to false when absent.
	 */
	public void requestBackupBackgound(final Context context,
			final boolean auto) {
		LogUtil.i(TAG, "requestBackupBackgound enter");
		if (working) {
			LogUtil.w(TAG, "requestBackupBackgound working, return");
			return;
		}
		working = true;
		HandlerHelper.getLeBackupHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					// Checked first, so a disabled setting ends the run before network, login or
					// config calls.
					if (!SettingTools.readBoolean("lbs_bgenabled", false)) {
						LogUtil.w(TAG, "requestBackupBackgound setting not enabled");
						working = false;
						return;
					}
					if (!NetworksUtil.isNetworkAvailable(context)) {
						LogUtil.w(TAG, "requestBackupBackgound no network");
						working = false;
						return;
					}
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.w(TAG, "requestBackupBackgound not login");
						working = false;
						return;
					}
					if (!hasBackupPermission(context)) {
						LogUtil.w(TAG, "requestBackupBackgound no permission");
						working = false;
						return;
					}

					final BackupManager backupManager = new BackupManager(
							context);
					if (!backupManager.isBackupEnabled()) {
						backupManager.setBackupEnabled(true);
					}
					if (!backupManager.isBackupEnabled()) {
						LogUtil.w(TAG,
								"requestBackupBackgound backup not enabled");
						working = false;
						return;
					}

					selectBackupTransport(backupManager);
					Set<String> whiteList = new HashSet<String>();
					if (!checkConfig(whiteList)) {
						LogUtil.w(TAG, "requestBackupBackgound checkConfig failed");
						working = false;
						return;
					}

					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, "requestBackupBackgound whitelist empty");
						working = false;
						return;
					}
					filterPackageByLocalSetting(context, whiteList);
					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, "requestBackupBackgound whitelist empty after filter by local setting");
						working = false;
						return;
					}

					final long startTime = System.currentTimeMillis();
					// Same end handling as the foreground observer, but per-package progress and
					// results go out as local broadcasts instead of listener calls.
					BackupObserver observer = new BackupObserver() {

						private boolean hasChildFailed = false; // whether any
																// child package's
																// backup failed

						@Override
						public void onUpdate(String currentPackage,
								BackupProgress backupProgress) {
							// Forwards raw byte counts, and notifyBackupProgress turns them into a
							// 0–100 percentage.
							notifyBackupProgress(context, currentPackage,
									backupProgress);
						}

						@Override
						public void onResult(String pkgName, int status) {
							LogUtil.i(TAG, "observer.onResult:" + pkgName + ","
									+ status);
							hasChildFailed |= (status != BackupManager.SUCCESS);
							// One broadcast per package with its own success flag, so receivers
							// can mark items one by one.
							notifyBackupItemFinish(context, pkgName, status == BackupManager.SUCCESS);
						}

						@Override
						public void backupFinished(int status) {
							LogUtil.i(TAG, "observer.backupFinished:" + status);
							saveBackupFinish(status == BackupManager.SUCCESS);
							if (status == BackupManager.SUCCESS) {
								// The global finish broadcast is sent only on success, while the
								// local status broadcast below is always sent.
								notifyBackupFinish(context);
							}
							
							notifyBackupFinish(context,
									!hasChildFailed && status == BackupManager.SUCCESS ? 2
											: -1);
							
							working = false;
							LeBackupTransport.resetCheckSentinelFile();
							trackBackupEnd(startTime, null,
									true, whiteList, status, System.currentTimeMillis()
											- startTime);
						}
					};

					trackBackupStart(startTime, null, true, whiteList);

					LeBackupTransport.resetCheckSentinelFile();
					int ret = backupManager.requestBackup(
							whiteList.toArray(new String[0]), observer);

					LogUtil.w(TAG, "requestBackup ret:" + ret);
				} catch (Exception e) {
					LogUtil.w(TAG, "", e);
					working = false;
				} catch (Error e) {
					working = false;
					throw e;
				}
			}
		});
	}

	/**
	 * Both prefs keys are cleared at the start so that trackBackupEnd reads only the size and
	 * error code written during this run. The autoSync flag is sent as "0" for automatic and "1"
	 * for manual, and the whitelist is joined with commas.
	 */
	private static void trackBackupStart(long startTime, String currentPkg,
			boolean autoSync, Set<String> whiteList) {
		SettingTools.remove("lbs_backsize"); // reset space
		SettingTools.remove("lbs_errorcode"); // reset error
												// code
		V5TraceEx.INSTANCE.performanceEvent(currentPkg, "Start_Back", null, "systemset",
				autoSync ? "0" : "1", null,
				TextUtils.join(",", whiteList),
				null, null, null, String.valueOf(startTime), null);
	}
	
	/**
	 * Same as the overload above, with one extra trailing field set to "1" for a retry and "0"
	 * otherwise.
	 */
	private static void trackBackupStart(long startTime, String currentPkg,
			boolean autoSync, Set<String> whiteList, boolean isRetry) {
		SettingTools.remove("lbs_backsize"); // reset space
		SettingTools.remove("lbs_errorcode"); // reset error
												// code
		V5TraceEx.INSTANCE.performanceEvent(currentPkg, "Start_Back", null, "systemset",
				autoSync ? "0" : "1", null,
				TextUtils.join(",", whiteList),
				null, null, null, String.valueOf(startTime), null, isRetry ? "1" : "0");
	}

	/**
	 * Sends End_Back with result "1" or "0", the error code, the elapsed time, the size and the
	 * start timestamp.
	 */
	private static void trackBackupEnd(long timeStamp, String currentPkg,
			boolean autoSync, Set<String> whiteList, int status, long costTime) {
		int actualErrorCode = 0; // on failure, the real error code is read from prefs
		// A nonzero stored error code replaces the raw status in the event. A failed run with
		// stored code 0 reports the status itself, and a successful run always reports status.
		if (status != BackupManager.SUCCESS)
			actualErrorCode = SettingTools.readInt(
					"lbs_errorcode", 0);
		// Defaults to 0 when nothing stored a size during the run.
		long size = SettingTools.readLong("lbs_backsize",
				0);
		V5TraceEx.INSTANCE.performanceEvent(
				currentPkg,
				"End_Back",
				null,
				"systemset",
				autoSync ? "0" : "1",
				status == BackupManager.SUCCESS ? "1"
						: "0"/* success | fail */,
				TextUtils.join(",", whiteList),
				String.valueOf(actualErrorCode != 0 ? actualErrorCode : status),
				String.valueOf(costTime),
				String.valueOf(size), String.valueOf(timeStamp), null);
	}
	
	/**
	 * Same as the overload above, with the retry field added at the end.
	 */
	private static void trackBackupEnd(long timeStamp, String currentPkg,
			boolean autoSync, Set<String> whiteList, int status, long costTime, boolean isRetry) {
		int actualErrorCode = 0; // on failure, the real error code is read from prefs
		if (status != BackupManager.SUCCESS)
			actualErrorCode = SettingTools.readInt(
					"lbs_errorcode", 0);
		long size = SettingTools.readLong("lbs_backsize",
				0);
		V5TraceEx.INSTANCE.performanceEvent(
				currentPkg,
				"End_Back",
				null,
				"systemset",
				autoSync ? "0" : "1",
				status == BackupManager.SUCCESS ? "1"
						: "0"/* success | fail */,
				TextUtils.join(",", whiteList),
				String.valueOf(actualErrorCode != 0 ? actualErrorCode : status),
				String.valueOf(costTime),
				String.valueOf(size), String.valueOf(timeStamp), null, isRetry ? "1" : "0");
	}

	/**
	 * Plain system broadcast, unlike the local ones below. setPackage limits delivery to this
	 * app's own receivers.
	 */
	private static void notifyBackupFinish(Context context) {
		Intent backupFinishBroadcast = new Intent(
				LeBackupConstants.getLeBackupFinishAction(context));
		backupFinishBroadcast.setPackage(context.getPackageName());
		// Sent through Context, so manifest receivers in this package can receive it, which
		// LocalBroadcastManager would not reach.
		context.sendBroadcast(backupFinishBroadcast);
	}

	/**
	 * Local broadcast per package result, with extras "package" and boolean "status".
	 */
	private static void notifyBackupItemFinish(Context context,
			String currentPackage, boolean ret) {
		Intent backupItemFinishBroadcast = new Intent(
				LeBackupConstants.getLeBackupItemFinishAction(context));
		backupItemFinishBroadcast.setPackage(context.getPackageName());
		backupItemFinishBroadcast.putExtra("package",
				currentPackage);
		backupItemFinishBroadcast.putExtra("status", ret);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				backupItemFinishBroadcast);
	}

	/**
	 * Local progress broadcast. A null BackupProgress sends 0 for all three numbers.
	 */
	private static void notifyBackupProgress(Context context,
			String currentPackage, BackupProgress backupProgress) {
		Intent broadcast = new Intent(
				LeBackupConstants.getLeBackupProgressAction(context));
		// Float math avoids long overflow and integer truncation before the multiply. For example,
		// 512 of 2048 bytes gives 25, and bytesExpected 0 gives 0 with no division.
		int progress = backupProgress == null
				|| backupProgress.bytesExpected == 0 ? 0
				: (int) (backupProgress.bytesTransferred * 100.0f / backupProgress.bytesExpected);
		// Capped because bytesTransferred can exceed the expected count.
		if (progress > 100)
			progress = 100;
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra("package", currentPackage);
		broadcast.putExtra("progress", progress);
		broadcast.putExtra("bytesExpected",
				backupProgress == null ? 0 : backupProgress.bytesExpected);
		broadcast.putExtra("bytesTransferred",
				backupProgress == null ? 0 : backupProgress.bytesTransferred);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	/**
	 * End of a run as a local broadcast with an int "status". Callers here send 2 for full
	 * success, -1 for failure and 3 for cancel. It also lifts the ignore flag set by
	 * notifyBackupStart.
	 */
	private static void notifyBackupFinish(Context context, int status) {
		// Reset first, so receivers of the broadcast already see normal user enable status.
		LeBackupHelper.ignoredUserEnableStatus(false);
		Intent broadcast = new Intent(
				LeBackupConstants.getExBackupFinishAction(context));
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra("status", status);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	/**
	 * Background backup limited to the given apps, with trace events carrying currentPackage and
	 * the retry flag. The start broadcast is sent before any check, so every failure path sends a
	 * -1 finish broadcast to close it.
	 */
	public void requestBackupBackgound(final Context context,
			final List<String> backupApps, final boolean isManual,
			final boolean isRetry, final String currentPackage) {
		LogUtil.i(TAG, "requestBackupBackgound enter");
		if (working) {
			LogUtil.w(TAG, "requestBackupBackgound working, return");
			return;
		}
		working = true;
		HandlerHelper.getLeBackupHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// Sent on the handler thread before the checks. The matching finish comes from
					// an early exit, the catch, or the observer. An Error thrown here is rethrown
					// without one.
					notifyBackupStart(context);
					if (!NetworksUtil.isNetworkAvailable(context)) {
						LogUtil.w(TAG, "requestBackupBackgound no network");
						// Each early exit pairs the start broadcast with a -1 finish and frees the
						// manager.
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.w(TAG, "requestBackupBackgound not login");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}
					if (!hasBackupPermission(context)) {
						LogUtil.w(TAG, "requestBackupBackgound no permission");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}

					final BackupManager backupManager = new BackupManager(
							context);
					if (!backupManager.isBackupEnabled()) {
						backupManager.setBackupEnabled(true);
					}
					if (!backupManager.isBackupEnabled()) {
						LogUtil.w(TAG,
								"requestBackupBackgound backup not enabled");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}

					selectBackupTransport(backupManager);
					Set<String> whiteList = new HashSet<String>();
					if (!checkConfig(whiteList)) {
						LogUtil.w(TAG, "requestBackupBackgound checkConfig failed");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}

					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, "requestBackupBackgound whitelist empty");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}
					// The local enable setting is not applied here. Only the intersection with
					// backupApps decides what is backed up.
					filterPackageByWhiteList(context, whiteList, backupApps);
					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, "requestBackupBackgound whitelist empty after filter by whiteList");
						notifyBackupFinish(context, -1);
						working = false;
						return;
					}

					final long startTime = System.currentTimeMillis();
					BackupObserver observer = new BackupObserver() {

						private boolean hasChildFailed = false; // whether any
																// child package's
																// backup failed

						@Override
						public void onUpdate(String currentPackage,
								BackupProgress backupProgress) {
							notifyBackupProgress(context, currentPackage,
									backupProgress);
						}

						@Override
						public void onResult(String pkgName, int status) {
							LogUtil.i(TAG, "observer.onResult:" + pkgName + ","
									+ status);
							hasChildFailed |= (status != BackupManager.SUCCESS);
							notifyBackupItemFinish(context, pkgName, status == BackupManager.SUCCESS);
						}

						@Override
						public void backupFinished(int status) {
							LogUtil.i(TAG, "observer.backupFinished:" + status);
							saveBackupFinish(status == BackupManager.SUCCESS);
							if (status == BackupManager.SUCCESS) {
								notifyBackupFinish(context);
							}
							
							notifyBackupFinish(context,
									!hasChildFailed && status == BackupManager.SUCCESS ? 2
											: -1);
							
							working = false;
							LeBackupTransport.resetCheckSentinelFile();
							// currentPackage and isRetry are captured from the request, so the end
							// event matches the start event of the same run.
							trackBackupEnd(startTime,
									currentPackage, true, whiteList, status,
									System.currentTimeMillis() - startTime, isRetry);
						}
					};

					trackBackupStart(startTime, currentPackage, true, whiteList, isRetry);

					LeBackupTransport.resetCheckSentinelFile();
					int ret = backupManager.requestBackup(
							whiteList.toArray(new String[0]), observer);

					LogUtil.w(TAG, "requestBackup ret:" + ret);

				} catch (Exception e) {
					LogUtil.w(TAG, "", e);
					notifyBackupFinish(context, -1);
					working = false;
				} catch (Error e) {
					working = false;
					throw e;
				}

			}
		});
	}

	/**
	 * Stores the finish time and result of the last backup in settings. It is called from each
	 * observer's backupFinished.
	 */
	private static void saveBackupFinish(boolean success) {
		SettingTools.saveLong("lbs_lastbacktime",
				System.currentTimeMillis());
		SettingTools.saveBoolean("lbs_lastbackret", success);
	}

	/**
	 * Same pair for restore, written after the listener has been told the result.
	 */
	private static void saveRestoreFinish(boolean success) {
		SettingTools.saveLong("lbs_lastrestoretime",
				System.currentTimeMillis());
		SettingTools.saveBoolean("lbs_lastrestoreret",
				success);
	}

	/**
	 * Uses false for isManual.
	 */
	private static boolean checkConfig(Set<String> whiteset) {
		return checkConfig(whiteset, false);
	}

	/**
	 * Fetches the cloud config through LeBackupCloudManager. It returns false when the refresh
	 * fails, leaving the set untouched. When the config reports dataChanged, the set is replaced
	 * by the comma-split whiteListString, so "a,b,a" becomes {a,b}. Otherwise the set keeps what
	 * it had.
	 */
	public static boolean checkConfig(Set<String> whiteset, boolean isManual) {
		boolean ret = false;
		LeBackupCloudManager operate = new LeBackupCloudManager();
		BackupConfigInfo resultconfig = new BackupConfigInfo();
		// refreshConfig fills resultconfig in place and reports success in its boolean result.
		ret = operate.refreshConfig(resultconfig, isManual);
		if (!ret) {
			return ret;
		}
		// Without a change flag the caller's set is not filled, and callers passing a new set then
		// see it empty.
		if (resultconfig.dataChanged) {
			// split drops trailing empty strings, but an empty entry in the middle ends up as an
			// empty package name in the set.
			String[] array = resultconfig.whiteListString.split(",");
			whiteset.clear();
			Collections.addAll(whiteset, array);
		}
		return ret;
	}

	/**
	 * Restores from a chosen cloud device through the listener. A busy manager shows a toast and
	 * returns, without calling the listener. Progress steps are 10, 20, then 80 or 90, then 100.
	 * Every finish also sends traceRestoreEnd, and the finally block clears working on every exit.
	 */
	public void requestRestore(final Context context,
			final BackupDeviceInfo deviceInfo,
			final ProgressListener listener) {
		// Unlike requestBackup, a busy manager is reported by a toast, not a listener reject.
		if (working) {
			ToastUtil.showMessage(context, R.string.lebackup_restore_working);
			return;
		}
		final Bundle extra = new Bundle();
		working = true;
		// onStart and the start trace run on the caller's thread before any check.
		listener.onStart(extra);

		// The device name and package list are recorded before the network and login checks, so
		// failed attempts are traced too.
		traceRestoreStart(deviceInfo);

		HandlerHelper.getLeBackupHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!NetworksUtil.isNetworkAvailable(context)) {
						LogUtil.w(TAG, "restore: no network");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_network));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.w(TAG, "restore: not login");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_login));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}
					if (!hasBackupPermission(context)) {
						LogUtil.w(TAG, "restore:no permission");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_permission));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}

					final BackupManager backupManager = new BackupManager(
							context);
					if (!backupManager.isBackupEnabled()) {
						backupManager.setBackupEnabled(true);
					}
					if (!backupManager.isBackupEnabled()) {
						LogUtil.w(TAG, "restore: restore not enabled");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_disabled));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}

					selectBackupTransport(backupManager);
					// 10% marks the device checks and transport selection as done.
					listener.onProgress(10, 100, extra);

					Set<String> whiteList = new HashSet<String>();
					if (!checkConfig(whiteList)) {
						LogUtil.w(TAG, "restore:get checkConfig failed");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_config));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}

					if (whiteList.isEmpty()) {
						LogUtil.w(TAG, "restore: whitelist empty");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_whitelist));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}

					// set device id
					if (TextUtils.isEmpty(deviceInfo.deviceId)) {
						// A device id is required because it is saved below as lbs_deviceid before
						// the file list is fetched.
						LogUtil.w(TAG, "restore: deviceId empty");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_deviceid));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}
					// Stored in settings for the cloud calls that follow.
					SettingTools.saveString("lbs_deviceid",
							deviceInfo.deviceId);
					listener.onProgress(20, 100, extra);

					// Filled with cloud file keys in sorted order by getServerFilesInfo.
					List<String> cloudFilesList = new ArrayList<String>();
					// get device info
					if (!getServerFilesInfo(cloudFilesList)) {
						LogUtil.w(TAG, "restore:getServerFilesInfo failed");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_config));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}
					if (cloudFilesList.isEmpty()) {
						LogUtil.w(TAG, "restore: cloudFilesList empty");
						working = false;
						extra.putInt("result", -1);
						extra.putString("errorMsg",
								context.getString(R.string.lebackup_restore_error_whitelist));
						listener.onFinish(extra);
						traceRestoreEnd(deviceInfo, extra);
						return;
					}

					// filter with app installed
					for (Iterator<String> iterator = cloudFilesList.iterator(); iterator
							.hasNext();) {
						String pkg = iterator.next();
						// Keeps a key only if it is whitelisted, is not "@pm@", and is installed
						// locally. Any other key is removed in place.
						if (!whiteList.contains(pkg)
								|| "@pm@".equals(pkg)
								|| !LocalAppUtils.isAppInstalled(context, pkg)) {
							iterator.remove();
						}
					}

					LogUtil.w(TAG, "restore: cloudFilesList filtered size:" + cloudFilesList.size());

					// Stays true when nothing is left to restore, so that case ends with result 0.
					boolean doRestoreOK = true;

					// The filtered list decides only whether the restore command runs. doRestore
					// itself takes no list.
					if (!cloudFilesList.isEmpty()) {
						// do restore
						listener.onProgress(80, 100, extra);

						// Blocks the handler thread until the bmgr process exits.
						doRestoreOK = doRestore();
						LogUtil.i(TAG, "restore: doRestore ret:" + doRestoreOK);

					} else {
						// Nothing to restore: progress is set to 90, and the thread sleeps two
						// seconds before the final 100.
						listener.onProgress(90, 100, extra);
						// short sleep to finish progress naturally
						try {
							// Interruption is only logged, and the restore still reports success.
							TimeUnit.SECONDS.sleep(2);
						} catch (InterruptedException e) {
							LogUtil.w(e);
						}
					}

					// result 0 with progress 100 on success. On failure result is -1, with no
					// errorMsg added.
					if (doRestoreOK) {
						listener.onProgress(100, 100, extra);
						extra.putInt("result", 0);
						listener.onFinish(extra);
					} else {
						extra.putInt("result", -1);
						listener.onFinish(extra);
					}
					// Sent after onFinish, so it reads the result the listener got.
					traceRestoreEnd(deviceInfo, extra);

					saveRestoreFinish(doRestoreOK);

				} catch (Exception e) {
					LogUtil.w(e);
					working = false;
					extra.putInt("result", -1);
					listener.onFinish(extra);
					traceRestoreEnd(deviceInfo, extra);
					return;
				} catch (Error e) {
					working = false;
					extra.putInt("result", -1);
					listener.onFinish(extra);
					traceRestoreEnd(deviceInfo, extra);
					throw e;
				} finally {
					// Runs on every exit, including the early returns above, so working is always
					// cleared once this runnable ends.
					working = false;
				}

			}
		});
	}

	/**
	 * Runs the bmgr restore command and returns true only if any output line shows restoreFinished
	 * with status 0. An exception gives false, after the readers are closed.
	 */
	private boolean doRestore() {
		boolean found = false;
		BufferedReader reader = null;
		BufferedReader readerError = null;
		try {
			// The same check is applied to standard output and to the error stream.
			Process p = Runtime.getRuntime().exec("bmgr restore 1");
			reader = new BufferedReader(new InputStreamReader(
					p.getInputStream(), "UTF-8"));
			readerError = new BufferedReader(new InputStreamReader(
					p.getErrorStream(), "UTF-8"));
			String line = null;
			// Standard output is read to its end before the error stream is read.
			while ((line = reader.readLine()) != null) {
				LogUtil.w(TAG, "restoreSetting console out:" + line);
				// The first contains test is implied by the second, so a line counts only with the
				// exact "restoreFinished: 0" text.
				if (line.contains("restoreFinished") && line.contains("restoreFinished: 0")) {
					found = true;
				}
			}
			// Read after stdout has closed, so error lines are logged after all output lines.
			while ((line = readerError.readLine()) != null) {
				LogUtil.w(TAG, "restoreSetting console error:" + line);
				if (line.contains("restoreFinished") && line.contains("restoreFinished: 0")) {
					found = true;
				}
			}
			// Waits for the exit code, which is ignored. Only the parsed output decides the
			// result.
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
			LogUtil.w(TAG, e);
		} finally {
			// Both readers are closed in finally, including when exec or reading throws. Readers
			// never opened stay null and are skipped.
			if (reader != null)
				CloseHelper.close(TAG, reader);
			if (readerError != null)
				CloseHelper.close(TAG, readerError);
		}
		return found;
	}

	/**
	 * Returns false if the cloud call fails, leaving the list untouched. Otherwise it appends
	 * every file key.
	 */
	private static boolean getServerFilesInfo(List<String> cloudFilesList) {
		// A TreeMap, so the keys reach the list in natural string order.
		Map<String, BackupCloudFileInfo> cloudFilesMap = new TreeMap<String, BackupCloudFileInfo>();
		if (!new LeBackupCloudManager().getServerFilesInfo(null, cloudFilesMap))
			return false;
		// Only the keys are used. The BackupCloudFileInfo values are dropped.
		for (Map.Entry<String, BackupCloudFileInfo> entry : cloudFilesMap
				.entrySet())
			cloudFilesList.add(entry.getKey());
		return true;
	}

	/**
	 * Makes the own transport current. A null manager does nothing.
	 */
	private void selectBackupTransport(BackupManager backupManager) {
		if (backupManager != null) {
			// The returned previous transport lets the earlier choice be saved.
			String transport = backupManager
					.selectBackupTransport("com.lenovo.leos.cloud.sync/.lebackup.LeBackupTransport"); // returns the previous transport
																						
			// An empty result, or one equal to the own transport, leaves lbs_prevtransport as it
			// was. Repeated calls therefore do not overwrite the saved earlier transport with this
			// app's own.
			if (!TextUtils.isEmpty(transport)) {
				if (!TextUtils.equals(
						"com.lenovo.leos.cloud.sync/.lebackup.LeBackupTransport", transport)) {
					SettingTools.saveString(
							"lbs_prevtransport", transport);
				}
			}
		}
	}

	/**
	 * Builds "deviceName:pn1;pn2" from the device info. For example, device X with packages a and
	 * b gives "X:a;b". A null device gives an empty string, and a null content list gives "X:".
	 */
	private void traceRestoreStart(BackupDeviceInfo backupDeviceInfo) {
		StringBuilder name = new StringBuilder();
		if (backupDeviceInfo != null) {
			name.append(backupDeviceInfo.deviceName);
			name.append(":");
			if (backupDeviceInfo.contentInfoList != null) {
				for (int i = 0; i < backupDeviceInfo.contentInfoList.size(); i++) {
					name.append(backupDeviceInfo.contentInfoList.get(i).pn);
					if(i != backupDeviceInfo.contentInfoList.size() - 1)
						name.append(";");
				}
			}
		}
		// Start_recover event, with the device string as its detail field.
		V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__", "deviceManagement", "Start_recover", null, "devicedata", "1",
                                                            null, name.toString(),null,null,null , null, null);
	}

	/**
	 * Builds the same device string as traceRestoreStart and adds the outcome taken from the
	 * shared Bundle.
	 */
	private void traceRestoreEnd(BackupDeviceInfo backupDeviceInfo,
			Bundle extra) {
		StringBuilder name = new StringBuilder();
		if (backupDeviceInfo != null) {
			name.append(backupDeviceInfo.deviceName);
			name.append(":");
			if (backupDeviceInfo.contentInfoList != null) {
				for (int i = 0; i < backupDeviceInfo.contentInfoList.size(); i++) {
					name.append(backupDeviceInfo.contentInfoList.get(i).pn);
					if (i != backupDeviceInfo.contentInfoList.size() - 1)
						name.append(";");
				}
			}
		}
		// Sends "1" when result is 0 and "0" otherwise, with errorMsg, which is null on paths that
		// set none. getInt returns 0 if result was never put.
		V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__", "deviceManagement", "End_recover", null, "devicedata", "1",
                                                    extra.getInt("result")==0?"1":"0", name.toString(),extra.getString("errorMsg"),null,null, null,null);
	}

}
