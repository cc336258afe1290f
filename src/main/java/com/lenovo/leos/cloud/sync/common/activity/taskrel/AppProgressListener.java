/*
 * Forwards task progress callbacks from one shared listener to the screen listener registered
 * last. It holds that listener only weakly, so a closed screen can be collected without
 * unregistering. Every callback is synchronized on the singleton, so registration and forwarding
 * never interleave. After forwarding a finish event, it reads the task status stored under key 3.
 * If that status has taskType 2 and the app-data holder's isAppData is false, it sends
 * APP_RESTORE_FINISH_NOTIFY as a local broadcast. A separate helper preloads the list of backed-up
 * apps and offers a dialog that leads to the install screen.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivity;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppProgressListener implements ProgressListener {
	private static AppProgressListener instance = null;
	/**
	 * Static, so the flag is shared process-wide even though it is set through the instance;
	 * showDialog checks it before preloading and again on the UI thread.
	 */
	private static boolean showRestoreFinishDialog = true;
	/**
	 * Starts as a reference to null rather than null itself, so forwarding before setListener
	 * silently does nothing.
	 */
	protected WeakReference<ProgressListener> progressListenerRef = new WeakReference<ProgressListener>(null);

	public static final String APP_RESTORE_FINISH_NOTIFY = "AppProgressListener.APP_RESTORE_FINISH_NOTIFY";

	private AppProgressListener() {
	}

	public synchronized void setShowRestoreFinishDialog(boolean showRestoreFinishDialog) {
		AppProgressListener.showRestoreFinishDialog = showRestoreFinishDialog;
	}

	/**
	 * Lazily creates the one instance; the class-level lock keeps two threads from creating
	 * separate copies.
	 */
	public static synchronized AppProgressListener getInstance() {
		if (instance == null) {
			instance = new AppProgressListener();
		}
		return instance;
	}

	/**
	 * Replaces any earlier listener, since only one target is forwarded to at a time; passing null
	 * stops forwarding.
	 */
	public synchronized void setListener(ProgressListener progressListener) {
		progressListenerRef = new WeakReference<ProgressListener>(progressListener);
	}

	@Override
	public synchronized void onStart(Bundle state) {
		if (progressListenerRef == null) {
			return;
		}
		// get() returns null once the screen listener has been garbage-collected, so each callback
		// re-reads the reference and checks it.
		ProgressListener progressListener = progressListenerRef.get();
		if (progressListener != null) {
			progressListener.onStart(state);
		}
	}

	@Override
	public synchronized void onProgress(long nDone, long nToatl, Bundle state) {
		if (progressListenerRef == null) {
			return;
		}
		ProgressListener progressListener = progressListenerRef.get();
		if (progressListener != null) {
			progressListener.onProgress(nDone, nToatl, state);
		}
	}

	@Override
	public synchronized void onSubProgress(long nDone, long nToatl, Bundle state) {
		if (progressListenerRef == null) {
			return;
		}
		ProgressListener progressListener = progressListenerRef.get();
		if (progressListener != null) {
			progressListener.onSubProgress(nDone, nToatl, state);
		}
	}

	@Override
	public synchronized void onFinish(Bundle state) {
		if (progressListenerRef != null) {
			ProgressListener progressListener = progressListenerRef.get();
			if (progressListener != null) {
				progressListener.onFinish(state);
			}
		}

		// Runs even when no screen listener is attached, so the restore-finish broadcast does not
		// depend on a registered UI.
		handelAppRestoreFinish();
	}

	private static void handelAppRestoreFinish() {
		Context context = ContextUtil.getContext();
		TaskStatusManager.TaskStatus ts = TaskHoldersManager.getState(3);
		// The broadcast fires only when a status exists, its taskType is 2 and isAppData is false;
		// any other combination finishes quietly.
		if (ts != null && ts.taskType == 2 && !AppDataV2TaskHolder.getInstance(context).isAppData()) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppProgressListener.APP_RESTORE_FINISH_NOTIFY));
		}
	}

	private static void showDialog(final Context context) {
		// Both gates are checked again in the UI-thread callback, because the app may go to the
		// background or the flag may change while the list loads.
		if (!TheApp.isRunningForeground()) {
			return;
		}
		if (!AppProgressListener.showRestoreFinishDialog) {
			return;
		}

		PreloadTask.getInstance().startLoad("PRELOAD_TYPE_APP_INSTALL",
				new PreloadTask.Preloader() {
					@Override
					public Object onPreload() throws IOException, UserCancelException {
						// Wraps the loaded list in a map keyed by the LOCAL_NOT_INSTALL status
						// value.
						Map<Integer, List<AppInfo>> ret = new HashMap<Integer, List<AppInfo>>();

						List<AppInfo> backUpApps = InstallAppLoader.getInstallAppList(context, false);
						ret.put(AppStatus.LOCAL_NOT_INSTALL.value(), backUpApps);

						return ret;
					}
				},
				new PreloadTask.PreloadCallback() {
					@Override
					public void onFinish(final PreloadTask.PreloadData data) {
						ThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-zero result means the preload did not succeed, so no
								// dialog is shown.
								if (data.result != 0) {
									return;
								}
								final Activity activity = TheApp.getCurActivity();
								if (activity == null || activity.isFinishing()) {
									return;
								}
								final List<AppInfo> backUpApps = (List<AppInfo>) data.data;
								if (!TheApp.isRunningForeground() || !showRestoreFinishDialog) {
									return;
								}
								if (backUpApps != null && backUpApps.size() > 0) {
									int spliter = 0;
									StringBuilder backApppkg = new StringBuilder();
									// Names at most the first two apps, joined by the localized
									// separator; for apps A, B and C the message gets A,
									// separator, B and the count 3.
									for (int i = 0; i < 2 && i < backUpApps.size(); i++) {
										if (spliter++ > 0) {
											backApppkg.append(activity.getString(R.string.word_spliter));
										}
										backApppkg.append(backUpApps.get(i).getName());
									}
									// The positive button opens AppInstallActivity; either button
									// then dismisses the dialog through DialogUtil.
									DialogUtil.showTipDialog(activity,
											activity.getString(R.string.dialog_reminder),
											activity.getString(R.string.dialog_app_restore_msg, backApppkg.toString(), String.valueOf(backUpApps.size())),
											activity.getString(R.string.dialog_app_restore_ok),
											activity.getString(R.string.cancel), false,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (DialogInterface.BUTTON_POSITIVE == which) {
														Intent intent = new Intent(activity, AppInstallActivity.class);
														activity.startActivity(intent);
													}
													DialogUtil.dismissDialog();
												}
											}, true);
								}
							}
						});
					}
				});
	}
}
