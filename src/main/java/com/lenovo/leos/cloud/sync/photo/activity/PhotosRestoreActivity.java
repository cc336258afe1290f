/*
 * Lets the user pick photos from cloud albums and restore them to the device, showing progress and
 * then a report in a sliding drawer. display() asks imageQueryTask for the album list and fills a
 * PhotoListAdapter. The top bar's right button checks the selection, storage, connectivity and
 * Wi-Fi, then restore() verifies login and starts the task through the static photoTaskHolder with
 * progressListener. Because the holder is static, a running or finished task outlives this
 * instance: onResume reads its status to reattach the listener or replay the finish, and onPause
 * detaches it. The listener posts every view update to the UI thread, and cancelling goes through
 * cancel(), which acts only while the holder reports status 1.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog.OnGoingListener;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.holder.PhotoTaskHolder;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask.QueryCallBack;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.util.PhotoLogUtils;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.photo.view.PhotoBackupCompnent;
import com.lenovo.leos.cloud.sync.photo.view.PhotoFinishedView;
import com.lenovo.leos.cloud.sync.photo.view.PhotoFinishedView.FinishMessage;
import com.lenovo.leos.cloud.sync.photo.view.PhotoListAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoProgressView;
import com.lenovo.leos.cloud.sync.photo.view.PopupSlidingDrawer;

import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PhotosRestoreActivity extends SyncReaperActivity implements PagedPhotoHelper.LoadingListener{
	
	public static final String TAG = PhotosRestoreActivity.class.getSimpleName();
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
	 * CANCEL_PROCESS_DIALOG is also dismissed by tryToDismissDialog.
	 */
	public static final int WIFI_DIALOG = 1;
	public static final int NETWORK_TIP_DIALOG = 2;
 
	public static final int CANCEL_PROCESS_DIALOG = 4;

	/**
	 * Static, so one holder is shared by every instance of this activity; a restore started before
	 * the activity is recreated is found again in onResume through getCurrentStatus.
	 */
	private static final PhotoTaskHolder photoTaskHolder = new PhotoTaskHolder();
	private PhotoProgressView progressView;
	private PopupSlidingDrawer progressDialog;
	
	private PhotoFinishedView finishedView;
	
	private ImageLoadTask imageLoadTask;
	private ImageQueryTask imageQueryTask;

	private PhotoBackupCompnent imageList;

	private PhotoListAdapter imagesAdapter;

	/**
	 * Receives restore updates from photoTaskHolder. It is registered when a task starts in
	 * restore() and again in onResume, and removed in onPause.
	 */
	private ProgressListener progressListener = new ProgressListener() {

		@Override
		public void onTransferProgress(int status, final int[] progressFactor, Bundle bundle) {
			// Posting through the view runs the update on the UI thread; only the first entry of
			// progressFactor is shown.
			progressView.post(new Runnable() {
				@Override
				public void run() {
					progressView.setProgressing(progressFactor[0]);
				}
			});
		}

		@Override
		public void onProgress(int status, final int[] progressFactor, Bundle bundle) {
			// The three counts are unboxed from the bundle, so it has to carry all three keys.
			final int totalCount = (Integer) bundle.get("countOfTotal");
			final int successCount = (Integer) bundle.get("countOfAdd");
			final int failedCount = (Integer) bundle.get("failedCount");
			// Skipped while the total is still 0. The remaining count is whatever is neither added
			// nor failed: total 10, added 4 and failed 1 show 4 done and 5 remaining.
			if (totalCount != 0) {
				PhotosRestoreActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressView.initNumber(successCount, totalCount - successCount - failedCount, totalCount);
					}
				});
			}
		}

		@Override
		public void onFinish(final Bundle bundle) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing the flag ends the one-second cancel retry loop started by
					// onCancelListener.
					isCanceled = false;
					PhotoLogUtils.saveRestore(PhotosRestoreActivity.this, bundle, false);
					String finishPath = (String) bundle.get("data");
					finishedView.finishMessage = finishPath;//给最后一个界面设置回传的错误信息
					// A null message (a cancel with nothing restored) closes the drawer and clears
					// the task; any other message switches the drawer to the report view.
					FinishMessage message = buildMessage(bundle);
					fillMessage(message);
					mainTopBar.visibilityLeftButton();
					
					if (message == null) {
						finishedAndNoChange();
					} else {
						finishedAndShowResult();
					}
					// Persists the outcome: restoreFinished goes true (restore() set it false),
					// the recent-shot count resets to 0, the current local image size is stored,
					// and saveFinishedInfo stores the report fields when there is a report.
					StatisticsInfoDataSource.getInstance(PhotosRestoreActivity.this).loadLocalPhotoNumber();
					SettingTools.saveBoolean(PhotosRestoreActivity.this, "restoreFinished", true);
					//重置最近拍照
					SettingTools.saveInt(PhotosRestoreActivity.this, "photo_recent_shot_count", 0);
					SettingTools.saveLong(PhotosRestoreActivity.this, "photo_last_backup_size", PhotoUtils.getImageSizeCount(PhotosRestoreActivity.this.getApplicationContext()));
					saveFinishedInfo(message);
				}
			});
		}
	};

	/**
	 * Maps the task's "result" code to a report. 0 gives a plain report. 1 is a cancel: nothing
	 * added returns null, part of the total added (say 4 of 10) adds the cancel title, and all
	 * added gives a plain report. Each other listed code attaches its own error string, while 2,
	 * 500 and any unlisted code share the system-failure string.
	 */
	private PhotoFinishedView.FinishMessage buildMessage(Bundle params) {
		FinishMessage finishMessage = null;
		int result = params.getInt("result");
		int totalCount = params.getInt("countOfTotal");
		int successCount = params.getInt("countOfAdd");
		int failedCount = params.getInt("failedCount");
		long totalFlux = params.getLong("flow");
		long time = params.getLong("timeCost");
		if (result == 0) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount);
		} else if (result == 1) {
			if(successCount > 0) {
				if(totalCount > successCount) {
					finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_restore_cancel_title));
				}else{
					finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount);
				}
			}
		} else if (result == 4) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_auth_fail_restore) );
		} else if (result == 3) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount, getString(R.string.photo_restore_error_title));
		} else if (result == 502) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_out_limit) );
		} else if (result == 500) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_sys_fail) );
		} else if (result == 2) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_sys_fail) );
		} else if (result == 504) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_format_fail) );			
		} else if (result == 505) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_finish_dialog_not_exist) );					
		} else if (result == 501) {
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,getString(R.string.photo_backup_no_space) );
		} else { 
			finishMessage = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount, getString(R.string.photo_finish_dialog_sys_fail));
		}
		return finishMessage;
	}

	/**
	 * Used when there is nothing to report: shows the top bar buttons, closes the drawer and
	 * clears the holder's task, hides the canceling dialog and unchecks every selection.
	 */
	private void finishedAndNoChange() {
		mainTopBar.showButtons();
		// To prevent a progress Dial keep showing.
		closeDialog();
		tryToDismissDialog();
		if (imagesAdapter != null) {
			imagesAdapter.clearCheckState();
			imagesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Leaves the drawer open in its finished state so the report shows. The task stays in the
	 * holder until the user closes the drawer with the confirm button, back or the left button.
	 */
	private void finishedAndShowResult() {
		progressDialog.finished();
		progressDialog.show();
		tryToDismissDialog();
		if (imagesAdapter != null) {
			imagesAdapter.clearCheckState();
			imagesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * dismissDialog throws IllegalArgumentException when the canceling dialog was never shown with
	 * showDialog, which is the case for a restore that was not cancelled; the exception is
	 * ignored.
	 */
	private void tryToDismissDialog() {
		try {
			dismissDialog(CANCEL_PROCESS_DIALOG);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Does nothing for a null message, so finishedView keeps its earlier contents on the no-change
	 * path.
	 */
	private void fillMessage(PhotoFinishedView.FinishMessage finishMessage) {
		if (finishMessage != null) {
			finishedView.init(finishMessage);
			finishedView.mFinishTitle.setText(R.string.photo_finish_already_restore);
		}
	}
	
	/**
	 * Shows the LoadingDialog that onPrepareDialog makes non-cancelable; it stays until
	 * tryToDismissDialog runs from onFinish.
	 */
	private void displayCancelingView() {
		showDialog(CANCEL_PROCESS_DIALOG);
	}

	private MainTopBar mainTopBar;

	private void initTopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater(R.layout.photo_top_bar);
		mainTopBar.setTitle(R.string.restore_picture);
		// While the drawer is showing, the left button closes it, which also clears the holder's
		// task, and brings back the restore button; otherwise it leaves the activity.
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View clickTarget) {
				if (progressDialog.isShow()) {
					closeDialog();
					mainTopBar.visibilityRightButton();
				} else {
					finish();
				}
			}
		}, R.string.top_bar_left_button);
		mainTopBar.setOnClickRightListener(true, onTopBarRightListener, R.string.photo_top_bar_right_button_restore);
		fixMainTopBarBackgroundRepeat((View) findViewById(R.id.mainTopBarSawtooth));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_backup_main);
		SettingTools.saveBoolean(getBaseContext(), "CHECK_RELOAD_CLOUD_PHOTO", false);
		// Both tasks must exist before display(), which calls imageQueryTask, and before the
		// adapter is built from them.
		imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
		imageQueryTask = TaskFactory.getCloudImageQueryTask(getBaseContext());

		// The top bar is set up before display() because display() may hide its right button.
		initTopBar();
		
		imageList = (PhotoBackupCompnent) findViewById(R.id.photo_backup_compnent);
		ViewGroup networkErrorLayout = imageList.getNetworkErrorLayout();
		TextView set = (TextView) networkErrorLayout.findViewById(R.id.app_list_set);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Networks.opentNetworkSettingActivity(PhotosRestoreActivity.this);
			}
		});
		TextView refresh = (TextView) networkErrorLayout.findViewById(R.id.app_list_refresh);
		// The refresh link reloads the album list through display().
		refresh.setOnClickListener(onDisplayListener);

		// The drawer supplies both the progress view and the report view; restore() and onResume
		// call progress() before show(), and finishedAndShowResult calls finished().
		progressDialog = new PopupSlidingDrawer(this, R.id.photoBackupDrawer, R.id.drawer, false);
		progressView = (PhotoProgressView) progressDialog.getContentProgressView();
		((TextView)progressView.findViewById(R.id.photo_progress_title_id)).setText(R.string.photo_restore_progress_title);
		progressView.setOnCancelListener(onCancelListener);
		progressView.mProgressAlreadyOperate.setText(R.string.photo_finish_already_restore);
		
		progressView.mProgressNeedOperate.setText(R.string.photo_progress_need_restore_number);

		finishedView = (PhotoFinishedView) progressDialog.getContentAfterView();
		//Title更改为恢复相册
		((TextView) finishedView.findViewById(R.id.show_title)).setText(R.string.restroe_report);
		//去云相册按钮不显示
		finishedView.findViewById(R.id.go_cloud_album).setVisibility(View.GONE);
		//查看图片按钮更改为确定
		((Button) finishedView.findViewById(R.id.back_mainActivity_id)).setText(R.string.dialog_confirm);
		finishedView.setViewClickListener(onBackListener);
		finishedView.setGoCloudAlbumListener(goCloudAlbumActivityListener);
		// Loads the album list as soon as the screen is built.
		display();
		super.setActivityName("photoRestoreSelect");
	}
	
	/**
	 * Volatile because the cancel retry thread reads it while the UI thread writes it.
	 */
	private volatile boolean isCanceled = false;

	private OnClickListener onCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
			isCanceled = true;
			new Thread(new Runnable() {// keep retrying the cancel every second until the task reports finish
				@Override
				public void run() {
					// The loop ends only when isCanceled goes false, which onFinish, a new
					// restore or onDestroy does. Repeated cancel() calls are harmless because cancel() acts
					// only while taskStatus is 1.
					while(isCanceled) {
						Utility.sleepForSeconds(1);
						// Once the activity is finishing, the loop stops calling cancel() but
						// keeps sleeping until onDestroy clears the flag.
						if(!isFinishing()) {
							cancel();
						}
					}
				}
			}).start();
			ReaperUtil.trackUserAction("photoRestoreCancel", "photoRestoreSelect");
		}
	};

	/**
	 * Confirm button of the report: restores the top bar buttons, closes the drawer and clears the
	 * holder's task.
	 */
	private OnClickListener onBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mainTopBar.showButtons();
			closeDialog();
		}
	};

	private OnClickListener onTopBarRightListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Checks run in order: at least one photo selected, external storage present, a
			// connection (checkNetwork shows its own tip dialog), then Wi-Fi. On mobile data
			// WIFI_DIALOG asks first, and its onGoing listener calls restore().
			if (imagesAdapter != null && imagesAdapter.getSelectedCount() > 0) {
				if (!ExternalStorage.isStorageExist()) {
					Toast.makeText(PhotosRestoreActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
				} else {
					if (checkNetwork()) {
						if (Networks.isWIFI(PhotosRestoreActivity.this)) {
							// Only the direct Wi-Fi path hides the restore button before
							// restore(); restore() shows it again if login fails or the server is
							// unreachable.
							mainTopBar.unvisibilityRightButton();
							restore();
						} else {
							showDialog(WIFI_DIALOG);
						}
					}
				}
			}else{
				Toast.makeText(PhotosRestoreActivity.this, getString(R.string.photo_restore_select_tip), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Status 1 means a task is running: the drawer shows progress, the last known counts are
		// replayed and the listener is reattached. Status 2 replays onFinish with the stored
		// bundle to show the result. Any other value leaves the album list as it is.
		TaskStatus status = photoTaskHolder.getCurrentStatus();
		switch (status.taskStatus) {
		case 1:
			mainTopBar.hiddenButtons();
			progressDialog.progress();
			progressDialog.show();
			progressListener.onProgress(status.bundleStatus, status.progressFactor, status.bundle);
			photoTaskHolder.registerListener(progressListener);
			break;
		case 2:
			mainTopBar.hiddenButtons();
			progressListener.onFinish(status.bundle);
			break;
		default:
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The framework calls this once per id and caches the dialog; onPrepareDialog configures
		// the canceling dialog before each showing.
		Dialog dialog = null;
		if (id == WIFI_DIALOG) {
			dialog = new WifiDialog(this);
			WifiDialog wifiDialog = (WifiDialog) dialog;
			wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
			wifiDialog.setMessage(R.string.photo_dialog_wifi_model1);
			wifiDialog.setOnGoingListener(onBackupListener);
		} else if (id == NETWORK_TIP_DIALOG) {
			dialog = Dialogs.createNetworkTipsDialog(this);
		} else if (id == CANCEL_PROCESS_DIALOG) {
			dialog = new LoadingDialog(this);
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == CANCEL_PROCESS_DIALOG) {
			LoadingDialog cancelDialog = (LoadingDialog) dialog;
			cancelDialog.setMessage(getString(R.string.cancel_dialog_text));
			// Neither back nor an outside touch can close it, so only tryToDismissDialog removes
			// it.
			cancelDialog.setCancelable(false);
			cancelDialog.setCanceledOnTouchOutside(false);
		} else {
			super.onPrepareDialog(id, dialog);
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Empties the bundle before the superclass saves into it.
		outState.clear();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets a running retry thread exit. The drawer is closed and dropped,
		// but the task in the static holder is left untouched here.
		isCanceled = false;
		if (progressDialog != null) {
			progressDialog.close();
		}
		progressDialog = null;
	}

	private OnGoingListener onBackupListener = new OnGoingListener() {
		@Override
		public void onGoing() {
			// Connectivity is checked again because it can change while the Wi-Fi dialog is open.
			if (checkNetwork()) {
				restore();
			}
		}
	};

	private OnClickListener onDisplayListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			display();
		}
	};
	
	private OnClickListener goCloudAlbumActivityListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PhotosRestoreActivity.this, CloudGridActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// Back closes the report once the restore has finished, leaves the activity when the
		// drawer is hidden, and is ignored while progress is showing.
		if (progressDialog.isFinished()) {
			mainTopBar.showButtons();
			closeDialog();
		} else if (!progressDialog.isShow()) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Refreshes the local photo count and detaches the listener; onResume reattaches it if the
		// task is still running.
		StatisticsInfoDataSource.getInstance(this).loadLocalPhotoNumber();
		photoTaskHolder.unRegisterListener();
	}

	protected void display() {
		// Shows the loading view first. Without a connection it switches to the error view and
		// hides the restore button, while checkNetwork shows the tip dialog.
		imageList.displayLoadingView();
		if (checkNetwork()) {
			imageQueryTask.getAlbumsList(queryAlbumsCallBack);
		} else {
			imageList.displayForException();
			mainTopBar.unvisibilityRightButton();
		}
	}

	private QueryCallBack queryAlbumsCallBack = new QueryCallBack() {
		@Override
		public void onCallBack(final Map<String, Object> result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The map holds "result": 0 is success with the album list under "data", 6
					// shows the unauthorized view, and any other code shows the error view with
					// the restore button hidden.
					int resultCode = (Integer) result.get("result");
					if (resultCode == 0) {
						if (mainTopBar._rightButton.getVisibility() != View.VISIBLE) {
							mainTopBar.visibilityRightButton();
						}

						List<Album> albums = (List<Album>) result.get("data");

						// The adapter is built once and reused on later refreshes, keeping its
						// loading listener; only its group data is replaced.
						if (imagesAdapter == null) {
							imagesAdapter = new PhotoListAdapter(PhotosRestoreActivity.this, imageQueryTask, imageLoadTask, true);
							imagesAdapter.setLoadingListener(PhotosRestoreActivity.this);
						}
						imagesAdapter.setGroupData(albums);
						imageList.setListAdapter(imagesAdapter);
						imageList.setOnScrollListener(imagesAdapter);
						// Reopens the group the adapter reports as expanded, but only if it still
						// exists: with 3 albums a saved position of 3 is skipped.
						int popPosition = imagesAdapter.getExpandedGroupPosition();
						if (imagesAdapter.getGroupCount() > popPosition)
							imageList.expandGroup(popPosition);
						if (albums != null && albums.size() > 0) {
							imageList.displayForHasPhotos();
						} else {
							imageList.displayForNullPhotos();
							mainTopBar.unvisibilityRightButton();
						}
						TextView tip = ((TextView) imageList.findViewById(R.id.blank_info));
						tip.setText(R.string.photo_no_album);
					} else if (resultCode == 6) {
						imageList.displayForUnauthorized();
					} else {
						imageList.displayForException();
						mainTopBar.unvisibilityRightButton();
					}
				}
			});
		}
	};

	protected void restore() {
		LoginAuthenticator loginAuthenticator = new LoginAuthenticator(this);
		// The progress drawer and task start only once login succeeds. Failure and an unreachable
		// server show the restore button again.
		loginAuthenticator.hasLogin("photo.cloud.lps.lenovo.com",
				new LoginAuthenticator.Callback() {
					@Override
					public void onSuccess(String accessToken, String userId) {
						mainTopBar.hiddenButtons();
						// Progress starts at 0 done out of the selected count; onProgress replaces
						// it with the task's real totals.
						progressView.initNumber(0, imagesAdapter.getSelectedCount());
						progressDialog.progress();
						progressDialog.show();
						isCanceled = false;
						photoTaskHolder.startRestoreTask(getApplicationContext(),
								imagesAdapter.getChoosers(), progressListener);
						// restoreFinished stays false until onFinish sets it true.
						SettingTools.saveBoolean(PhotosRestoreActivity.this, "restoreFinished", false);
						ReaperUtil.trackUserAction("photoRestoreStart", "photoRestoreSelect");
						
					}

					@Override
					public void onFail(int errorCode, String errorMsg) {
						mainTopBar.visibilityRightButton();
					}

					@Override
					public void onServerUnReachable() {
						mainTopBar.visibilityRightButton();
					}
				});
	}

	protected void cancel() {
		// Acts only when the holder reports a running task. The view work and cancelTask are
		// pushed to the UI thread because the retry thread also calls this method.
		if (photoTaskHolder.getCurrentStatus().taskStatus == 1) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayCancelingView();
					progressDialog.cancel();
					photoTaskHolder.cancelTask();
				}
			});
		}
	}

	/**
	 * Skipped for a null message, so the values saved by an earlier report stay in settings.
	 */
	private void saveFinishedInfo(FinishMessage finishMessage) {
		if(finishMessage != null) {
			SettingTools.saveInt(this, "successNumber", finishMessage.number);
			SettingTools.saveInt(this, "failNumber", finishMessage.failNumber);
			SettingTools.saveLong(this, "totalSize", finishMessage.size);
			SettingTools.saveLong(this, "time", finishMessage.time);
			SettingTools.saveInt(this, "totalNumber", finishMessage.totalNumber);
			SettingTools.saveString(this, "errorMessage", finishMessage.errorMessage);
		}
	}

	private void closeDialog() {
		// Closing the drawer and clearing the holder's task go together here; onDestroy closes the
		// drawer without clearing the task.
		progressDialog.close();
		photoTaskHolder.clearTask();
	}

	private boolean checkNetwork() {
		// Returns whether a connection exists and, when offline, shows the network tip dialog so
		// callers need no message of their own.
		boolean isConn = Networks.isConnected(this);
		if (!isConn) {
			showDialog(NETWORK_TIP_DIALOG);
		}
		return isConn;
	}

	/**
	 * Callback from the adapter's loading listener: success needs nothing, while onFailed switches
	 * the list to the error view.
	 */
	@Override
	public void onSuccess() {
	}

	@Override
	public void onFailed() {
		imageList.displayForException();
	}

}
