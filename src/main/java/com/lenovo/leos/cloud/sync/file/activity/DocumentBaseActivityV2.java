/*
 * Drives a two-pane document list screen and the backup or restore task started from it. Two list
 * views sit on a scroll layout and a tab toggle. Their adapters report selection counts and delete
 * requests back here, and the operation buttons read those counts. A start request goes through
 * executeTask, whose DoBackUpTask checks that the server can be reached, then calls the startTask
 * hook, at once on Wi-Fi or after a WifiDialog. Task state lives in the static docTaskHolder,
 * which shows it in a progress drawer that ends in a finished view. Most protected methods here
 * are empty hooks for subclasses, called in a fixed order from onCreate.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ScrollLayout;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView.FinishMessage;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentProgressView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentSlidingDrawer;
import com.lenovo.leos.cloud.sync.file.holder.DocTaskHolder;

import java.io.File;

public class DocumentBaseActivityV2 extends SingleTaskActivity {
	protected DocumentSlidingDrawer progressDrawer;
	protected MainTopBar mainTopBar;
	protected DocumentFinishedView finishedView;
	protected ScrollLayout mScrollLayout;
	protected TextView cloudSpaceTotalTextView;
	protected TextView cloudSpaceRemainTextView;
	/**
	 * Starts at the -999 sentinel and is passed to both adapters in onCreate; a later change
	 * reaches an adapter only if it is set on it again.
	 */
	protected long availableCloudSpace = CLOUD_SPACE_NOT_AVAILABLE;
	public static final String TAG = "DocumentBaseActivity";
	public static final long CLOUD_SPACE_NOT_AVAILABLE = -999;

	/**
	 * Static, so the running task and its status outlive any one activity instance; each instance
	 * attaches its progressListener in onResume and detaches it in onPause.
	 */
	public static final DocTaskHolder docTaskHolder = new DocTaskHolder();

	protected Activity mContext = this;
	protected DocumentsListAdapterV2 listAdapterLeft;
	protected DocumentsListAdapterV2 listAdapterRight;
	protected ListView mListViewLeft, mListViewRight;
	protected TabToggleButton mToggleButton;
	protected boolean isLocalDoc = true;
	/**
	 * Kept in step with the visible screen by the tab toggle and the scroll listener: screen 0
	 * sets it false, any other screen sets it true.
	 */
	protected boolean isRightView = true;
	/**
	 * Selects the result texts in buildMessage, the Wi-Fi dialog message, and where deleted
	 * entries are removed; nothing in this class changes it, so setMode, which runs first in
	 * onCreate, is where a subclass can set it.
	 */
	protected boolean isBackup = true;
	protected RelativeLayout docListLayout;
	protected LinearLayout networkErrorViewLeft, networkErrorViewRight,cloudSpaceView;
	protected RelativeLayout blankLayoutLeft, blankLayoutRight, progressLayoutLeft, progressLayoutRight;
	/**
	 * Cleared while DoBackUpTask runs and set again on its failure and non-Wi-Fi paths; on the
	 * Wi-Fi path it stays false until enableBackPress is called.
	 */
	private boolean backPressEnable = true;
	/**
	 * Keeps the background cancel loop in onCancelListener alive; the loop ends by break once the
	 * task status is no longer 1.
	 */
	protected boolean isCanceled = false;
	protected ProgressListener progressListener;
	protected View rootView;
	protected Button backupButtonLeft, cancelButtonLeft, cancelButtonRight, backupButtonRight;
	/**
	 * Read by onButtonClickListener: a nonzero count for the current side means start a task or
	 * deselect all, and zero means leave the screen or select all.
	 */
	protected int leftSelectedCount, rightSelectCount;

	protected LoginAuthenticator loginAuthenticator;

	protected View progressDrawerView;
	protected View operationLayoutLeft, operationLayoutRight;

	/**
	 * Checks server reachability off the UI thread before any task is started, and shows a loading
	 * dialog with back presses blocked in the meantime.
	 */
	private class DoBackUpTask extends AsyncTask<Object, Object, Boolean> {
		private boolean isNetWorkReady;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			backPressEnable = false;
			showLoadingDialog(R.string.loading_dialog_text);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// An exception is treated the same as an unreachable server, so onPostExecute
				// shows the network tip dialog.
				isNetWorkReady = Utility.isServerReachable(mContext);
			} catch (Exception e) {
				return false;
			}
			return isNetWorkReady;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideLoadingDialog();
			// Off Wi-Fi the task starts only if the user goes on in WifiDialog, so back is enabled
			// again here in case the dialog is declined.
			if (result) {
				if (Networks.isWIFI(mContext)) {
					startTask();
				} else {
					showWifiDialog();
					backPressEnable = true;
				}
			} else {
				backPressEnable = true;
				NetworkTipDialog netDialog = new NetworkTipDialog(mContext);
				netDialog.show();
			}
		}

	}

	/**
	 * Passed to both adapters when they are built in onCreate; initListeners runs before that, so
	 * assigning it there is what gets it to the adapters.
	 */
	protected OnDocumentSelectedCountChangedListener onDocumentSelectedCountChangedListener;

	public interface OnDocumentSelectedCountChangedListener {
		void onCountChanged(int count);
	}

	public interface onDeleteItemListener {
		void showDeleteDialog(DocumentEntity documentEntity);
	}


	/**
	 * Attached to the progress view's cancel control in onCreate; it acts only while the holder
	 * reports status 1.
	 */
	protected View.OnClickListener onCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TaskStatus taskStatus = docTaskHolder.getCurrentStatus();
			if (taskStatus.taskStatus == 1) {
				showLoadingDialog(R.string.cancel_dialog_text);
				System.out.println("docTaskHolder:" + docTaskHolder);
				closeProgressDrawer();
				// One cancel request may not stop the task, so the thread below repeats it once a
				// second until the status leaves 1.
				docTaskHolder.cancelTask();
				isCanceled = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						// keep cancelling until the running task has actually stopped
						while (isCanceled) {
							TaskStatus taskStatus = docTaskHolder.getCurrentStatus();
							if (taskStatus.taskStatus == 1) {
								Utility.sleepForSeconds(1);
								docTaskHolder.cancelTask();
							} else {
								break;
							}
						}
					}
				}).start();
				ReaperUtil.trackUserAction("docBackupCancel", "docBackupSelect");
			}
		}

	};

	protected Dialog deleteDialog;

	protected DialogInterface.OnClickListener onDeleteDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int clickIndex) {
			// -1 is DialogInterface.BUTTON_POSITIVE; any other button only dismisses the dialog
			// and leaves waitForDeleteDocument as it was.
			if (clickIndex == -1) {
				deleteItem(waitForDeleteDocument);
			}
			deleteDialog.dismiss();
		}

	};

	/**
	 * Adapters call this to ask for a delete; the entity is stored first so
	 * onDeleteDialogClickListener can find it, and the dialog is posted to the UI thread so the
	 * call may come from any thread.
	 */
	protected onDeleteItemListener deleteItemListener = new onDeleteItemListener() {
		@Override
		public void showDeleteDialog(DocumentEntity documentEntity) {
			waitForDeleteDocument = documentEntity;
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					deleteDialog.show();
				}

			});
		}
	};

	protected DocumentEntity waitForDeleteDocument;

	/**
	 * Empty hook; it receives waitForDeleteDocument when the delete dialog's positive button is
	 * pressed.
	 */
	protected void deleteItem(DocumentEntity document) {

	}

	protected void executeTask() {
		new DoBackUpTask().execute();
	}

	/**
	 * true shows the running state and hides the top bar buttons; false shows the finished state.
	 * Either way the drawer view is made visible and the drawer opened.
	 */
	protected void showProgressDrawer(boolean progress) {
		if (progress) {
			progressDrawer.progress();
			mainTopBar.hiddenButtons();
		} else {
			progressDrawer.finished();
		}
		progressDrawerView.setVisibility(View.VISIBLE);
		progressDrawer.show();
	}

	/**
	 * Does nothing until onCreate has built the drawer; otherwise it hides the drawer view and
	 * brings back the top bar's left button.
	 */
	protected void closeProgressDrawer() {
		if (progressDrawer != null) {
			progressDrawer.close();
			progressDrawerView.setVisibility(View.GONE);
			mainTopBar.visibilityLeftButton();
		}
	}

	protected void fillMessage(FinishMessage message) {
		// buildMessage can return null, in which case the finished view keeps its previous
		// content.
		if (message != null) {
			finishedView.init(message);
		}
	}

	protected void finishedAndNoChange() {
		closeDialog();
		mainTopBar.hiddenButtons();
		mainTopBar.visibilityLeftButton();
	}

	protected void closeDialog() {
		// Clears the shared task before closing the drawer, so the buttons and onResume see no
		// task afterwards.
		docTaskHolder.clearTask();
		closeProgressDrawer();
	}

	protected void finishedAndShowResult() {
		mainTopBar.unvisibilityLeftButton();
		mainTopBar.setTitle(R.string.backup_document);
	}

	/**
	 * Turns a result bundle into the finished-view message; result 0 gets no extra text, and each
	 * other code picks a string resource.
	 */
	protected FinishMessage buildMessage(Bundle bundle) {
		FinishMessage msg = null;

		int result = bundle.getInt("result");

		int totalCount = bundle.getInt("countOfTotal");
		int successCount = bundle.getInt("countOfAdd");
		int failedCount = bundle.getInt("failedCount");
		// A zero failedCount is replaced by total minus added: countOfTotal 10 and countOfAdd 7
		// give 3, while an explicit failedCount of 2 stays 2.
		if (failedCount == 0) {
			failedCount = totalCount - successCount;
		}
		long totalFlux = bundle.getLong("flow");
		long time = bundle.getLong("timeCost");
		if (result == 0) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount);
		} else if (result == 1) {
			// With no successful items, result 1 yields null, so fillMessage leaves the finished
			// view unchanged.
			if (successCount > 0) {
				msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
						getString(R.string.photo_finish_dialog_cancel));
			}
		} else if (result == 4) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_auth_fail));
		} else if (result == 3) {
			// Codes 3 and -3 both get the network-failure text; 500, 2 and unlisted codes share
			// the system-failure text.
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_net_fail));
		} else if (result == -3) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_net_fail));
		} else if (result == 502) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_out_limit));
		} else if (result == 500) {

			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_sys_fail));
		} else if (result == 2) {

			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_sys_fail));
		} else if (result == 504) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_format_fail));
		} else if (result == 505) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_not_exist));
		} else if (result == 501) {
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_backup_no_space));
		}else if(result == 8){
			msg = new FinishMessage(successCount, totalFlux, time, failedCount,
					totalCount, getString(R.string.no_sdcard));
		} else if(result == 9){
            // Code 9 uses one of two file-not-found texts depending on isBackup.
            if(!isBackup){
                msg = new FinishMessage(successCount, totalFlux, time, failedCount,
                        totalCount, getString(R.string.doc_file_not_found));
            } else {
                msg = new FinishMessage(successCount, totalFlux, time, failedCount,
                        totalCount, getString(R.string.doc_file_not_found_new));
            }
        }else {
			// Any code not matched above falls here.
			msg = new FinishMessage(successCount, totalFlux, time, failedCount, totalCount,
					getString(R.string.photo_finish_dialog_sys_fail));
		}
		return msg;

	}

	/**
	 * The order matters: setMode runs before any view exists, initListeners before the adapters
	 * take onDocumentSelectedCountChangedListener, and initOperationLayout before initButton reads
	 * the operation layouts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMode();
		deleteDialog = Dialogs.createDocumentDeleteListItemDialog(mContext, onDeleteDialogClickListener,
				R.string.comfirm_delete_item_local_document);
		setContentView(R.layout.doc_layout);
		mScrollLayout = (ScrollLayout) findViewById(R.id.doc_view_pager);
		docListLayout = (RelativeLayout) findViewById(R.id.doc_list_layout);
		progressDrawer = new DocumentSlidingDrawer(this, R.id.documentBackupDrawer, R.id.drawer, false);
		initListeners();
		cloudSpaceView = (LinearLayout) findViewById(R.id.cloud_space_view);
		loginAuthenticator = new LoginAuthenticator(this);
		initBlank();
		initMaintopBar();
		initNetworkErrorView();
		initOperationLayout();
		initProgressLayout();
		initButton();
		mListViewLeft = (ListView) findViewById(R.id.document_list_left);
		mListViewRight = (ListView) findViewById(R.id.document_list_right);

		listAdapterLeft = new DocumentsListAdapterV2(mContext, onDocumentSelectedCountChangedListener, false);
		listAdapterRight = new DocumentsListAdapterV2(mContext, onDocumentSelectedCountChangedListener, true);
		// Both adapters get the value as it stands at this point, which is the sentinel unless
		// setMode or initListeners changed it.
		listAdapterLeft.setAvailableCloudSpace(availableCloudSpace);
		listAdapterRight.setAvailableCloudSpace(availableCloudSpace);
		mListViewLeft.setAdapter(listAdapterLeft);
		mListViewRight.setAdapter(listAdapterRight);

		listAdapterLeft.setDeleteItemListener(deleteItemListener);
		listAdapterRight.setDeleteItemListener(deleteItemListener);

		mToggleButton = (TabToggleButton) findViewById(R.id.doc_tab);
		// The left tab snaps to screen 0; any other id snaps to screen 1 and marks the right side
		// as current.
		mToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mScrollLayout != null) {
					if (v.getId() == R.id.tab_toggle_left) {
						mScrollLayout.snapToScreen(0);
						isRightView = false;
					} else {
						mScrollLayout.snapToScreen(1);
						isRightView = true;
					}
				}
			}
		});
		// Swiping updates the toggle and isRightView the same way a tab tap does, so both stay in
		// step.
		mScrollLayout.setOnScrollToScreen(new ScrollLayout.OnScrollToScreenListener() {

			@Override
			public void doAction(int which) {
				mToggleButton.setButtonSelected(which);
				isRightView = which == 0 ? false : true;
			}
		});
		setToggleButtonText();
		// Runs after both adapters are attached, so the getSpaceInfo and refreshListData hooks can
		// use them.
		initData();
		progressView = (DocumentProgressView) progressDrawer.getContentProgressView();
		// The drawer view is looked up inside its container and kept hidden until
		// showProgressDrawer runs.
		progressDrawerView = findViewById(R.id.documentBackupDrawer).findViewById(R.id.drawer);
		progressDrawerView.setVisibility(View.GONE);
		progressView.setOnCancelListener(onCancelListener);
		finishedView = (DocumentFinishedView) progressDrawer.getContentAfterView();
		// Dismissing the finished view brings back the current side's operation layout and clears
		// the task, so the buttons accept a new task.
		finishedView.setViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeProgressDrawer();
				if (isRightView) {
					operationLayoutRight.setVisibility(View.VISIBLE);
				} else {
					operationLayoutLeft.setVisibility(View.VISIBLE);
					if (!isBackup) {
						// In non-backup mode a dismiss from the left side moves the pager to
						// screen 1.
						mScrollLayout.setToScreen(1);
					}
				}
				docTaskHolder.clearTask();
				changeMainTopbarTitle();
			}
		});
		closeProgressDrawer();
		String lastActivityName = mContext.getClass().getName();
		// Records this class name under last_activity; each leave path in this class (finish from
		// a button, the top bar, or back) removes it again.
		SettingTools.saveString(getApplicationContext(), "last_activity", lastActivityName);
		fixMainTopBarBackgroundRepeat(findViewById(R.id.mainTopBarSawtooth));
	}

	protected void initListeners() {

	}

	protected void setMode() {

	}

	protected void changeMainTopbarTitle() {
		mainTopBar.visibilityLeftButton();
	}

	protected void setToggleButtonText() {

	}

	/**
	 * progressListener is registered only when a task exists, so returning to the screen picks up
	 * progress of a task started earlier.
	 */
	@Override
	protected void onResume() {
		if (docTaskHolder.getCurrentStatus().taskStatus != 0) {
			System.out.println("this:" + this + ";registerListener:" + progressListener);
			docTaskHolder.registerListener(progressListener);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detached on every pause so the static holder does not report into an activity that is
		// not in the foreground.
		docTaskHolder.unRegisterListener();
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private void initData() {
		getSpaceInfo();
		refreshListData();
	}

	protected void refreshListData() {

	}

	private void initButton() {
		cloudSpaceTotalTextView = ((TextView) findViewById(R.id.cloud_total_number));

		cloudSpaceRemainTextView = ((TextView) findViewById(R.id.cloud_remain_number));
		initLeftOperationButton();
		initRightOperationButton();
	}


	private void initLeftOperationButton() {
		backupButtonLeft = (Button) operationLayoutLeft.findViewById(R.id.backupButton);
		cancelButtonLeft = (Button) operationLayoutLeft.findViewById(R.id.cancelButton);
		backupButtonLeft.setOnClickListener(onButtonClickListener);
		cancelButtonLeft.setOnClickListener(onButtonClickListener);
		initLeftOperationButtonText();
	}

	/**
	 * Default labels: the backupButton view shows the cancel string and the cancelButton view
	 * shows select all; subclasses can override to relabel.
	 */
	protected void initLeftOperationButtonText() {
		backupButtonLeft.setText(R.string.cancel);
		cancelButtonLeft.setText(R.string.app_selectall_button_text);
	}

	protected void initRightOperationButtonText() {
		backupButtonRight.setText(R.string.cancel);
		cancelButtonRight.setText(R.string.app_selectall_button_text);
	}

	private void initRightOperationButton() {
		backupButtonRight = (Button) operationLayoutRight.findViewById(R.id.backupButton);
		cancelButtonRight = (Button) operationLayoutRight.findViewById(R.id.cancelButton);
		backupButtonRight.setOnClickListener(onButtonClickListener);
		cancelButtonRight.setOnClickListener(onButtonClickListener);
		initRightOperationButtonText();
	}

	/**
	 * Shared by all four operation buttons. While any task status is nonzero it only shows a wait
	 * toast. The branch is chosen by isRightView, so a button of the other side matches nothing
	 * and does nothing.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TaskStatus currentStatus = docTaskHolder.getCurrentStatus();
			if (currentStatus.taskStatus != 0) {
				Toast.makeText(mContext, R.string.tip_auto_backup_doing_pls_wait, Toast.LENGTH_SHORT).show();
				return;
			}
 			if (!isRightView) {
				if (v == backupButtonLeft) {
					// With items selected a task is started; with none the task is cleared, the
					// activity finishes and last_activity is removed.
					if (leftSelectedCount != 0) {
						executeTask();
					} else {
						closeDialog();
						DocumentBaseActivityV2.this.finish();
						SettingTools.remove(getApplicationContext(), "last_activity");
					}
				}else if(v == cancelButtonLeft){
                // Toggles selection: deselects all when anything is selected and selects all when
                // nothing is.
                if(leftSelectedCount != 0)
                    listAdapterLeft.selectAll(false);
                else{
                    listAdapterLeft.selectAll(true);
                }
				}
			}else{
            if(v == backupButtonRight){
                if(rightSelectCount != 0){
                    executeTask();

                } else {
                    closeDialog();
                    DocumentBaseActivityV2.this.finish();
                    SettingTools.remove(getApplicationContext(), "last_activity");
                }
            }else if(v == cancelButtonRight){
                if(rightSelectCount != 0)
                    listAdapterRight.selectAll(false);
                else{
                    listAdapterRight.selectAll(true);
                }
            }
			}
		}
	};

	private void showWifiDialog() {
		final WifiDialog dialog = new WifiDialog(this);
		dialog.setTitle(R.string.dialog_coutesy_reminder);
        // In backup mode the dialog keeps its own default message.
        if(!isBackup){
            dialog.setMessage(getString(R.string.photo_dialog_wifi_model1));
        }
		dialog.setOnGoingListener(new WifiDialog.OnGoingListener() {
			@Override
			public void onGoing() {
				startTask();

			}
		});
		dialog.show();
	}

	/**
	 * Finished drawer shown: close it and clear the task, staying here. Drawer hidden: leave only
	 * if back is enabled. Drawer shown while running: back is ignored.
	 */
	@Override
	public void onBackPressed() {
		if (progressDrawer.isFinished() && progressDrawer.isShow()) {
			mainTopBar.visibilityLeftButton();
			closeDialog();
			closeProgressDrawer();
			docTaskHolder.clearTask();
		} else if (!progressDrawer.isShow()) {
			if (backPressEnable) {
				super.onBackPressed();
				SettingTools.remove(getApplicationContext(), "last_activity");
			}
		}
	}

	protected DocumentProgressView progressView;

	protected void initBlank() {
		initBlankLeft();
		initBlankRight();
	}

	protected void initBlankLeft() {
		blankLayoutLeft = (RelativeLayout) findViewById(R.id.app_blank_left);
		blankLayoutLeft.setVisibility(View.GONE);
		ImageView bgview = (ImageView) blankLayoutLeft.findViewById(R.id.blank_bg);
		bgview.setImageResource(R.drawable.document_emty_bg);
	}

	protected void initBlankRight() {
		blankLayoutRight = (RelativeLayout) findViewById(R.id.app_blank_right);
		blankLayoutRight.setVisibility(View.GONE);
		ImageView bgview = (ImageView) blankLayoutRight.findViewById(R.id.blank_bg);
		bgview.setImageResource(R.drawable.document_emty_bg);
	}

	/**
	 * Unlike the blank and error views, these loading layouts keep their layout-file visibility.
	 */
	protected void initProgressLayout() {
		progressLayoutLeft = (RelativeLayout) findViewById(R.id.network_loading_left);
		progressLayoutRight = (RelativeLayout) findViewById(R.id.network_loading_right);
	}

	protected void initNetworkErrorView() {
		networkErrorViewLeft = (LinearLayout) findViewById(R.id.network_error_left);
		networkErrorViewRight = (LinearLayout) findViewById(R.id.network_error_right);
		networkErrorViewLeft.setVisibility(View.GONE);
		networkErrorViewRight.setVisibility(View.GONE);
	}

	protected void initOperationLayout() {
		operationLayoutLeft = findViewById(R.id.operation_layout_left);
		operationLayoutRight = findViewById(R.id.operation_layout_right);
	}

	protected void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater(R.layout.photo_top_bar);
		// The left top bar button always leaves: it finishes, drops last_activity, clears the task
		// and hides the current side's operation layout.
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReaperUtil.trackUserAction("docBackupReturn", "docBackupSelect");
				DocumentBaseActivityV2.this.finish();
				SettingTools.remove(getApplicationContext(), "last_activity");
				closeDialog();
				if (isRightView) {
					operationLayoutRight.setVisibility(View.GONE);
				} else {
					operationLayoutLeft.setVisibility(View.GONE);
				}
			}
		}, R.string.lesync_common_top_bar_left_button);
		mainTopBar.visibilityRightButton();
		mainTopBar.unvisibilityRightButton();
	}

	/**
	 * Empty overrides of parent hooks, so the parent's versions do nothing on this screen.
	 */
	@Override
	protected void initSyncButton() {

	}

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String accountName) {

	}

	@Override
	protected void setCustomContentView() {

	}

	/**
	 * Empty hook, called from initData and again after every local delete attempt.
	 */
	protected void getSpaceInfo() {


	}

	/**
	 * Lets subclasses allow back again after the Wi-Fi path of DoBackUpTask leaves it disabled.
	 */
	protected void enableBackPress() {
		backPressEnable = true;
	}

	protected void startTask() {

	}

	/**
	 * Deletes one local file off the UI thread and then removes waitForDeleteDocument, the entity
	 * stored by deleteItemListener, from an adapter; the flag picks the adapter when not in backup
	 * mode.
	 */
	protected class DeleteLocalDocumentTask extends AsyncTask<DocumentEntity, Void, String> {
		private boolean isRestoredDocFlag = false;

		public DeleteLocalDocumentTask(boolean isRestoredDocFlag) {
			this.isRestoredDocFlag = isRestoredDocFlag;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(R.string.deleting_local_document);
			super.onPreExecute();
		}

		// returns "0" when the file was deleted, "1" otherwise
		@Override
		protected String doInBackground(DocumentEntity... documentEntities) {
			// Only the first entity is used; further arguments are ignored.
			DocumentEntity document = documentEntities[0];
			try {
				// The file is found by joining the entity's path and name with the platform
				// separator.
				String deleteFilePath = document.getPath() + File.separator + document.getName();
				File deleteFile = new File(deleteFilePath);
				// File.delete returns false both for a missing file and for a failed delete, and
				// both end as "1".
				if (deleteFile.delete()) {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "1";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.contains("0")) {
				// In backup mode the entry leaves the adapter of the visible side; otherwise the
				// flag chooses right when true and left when false.
				if (isBackup) {
					if (isRightView) {
						listAdapterRight.removeDocument(waitForDeleteDocument);
					} else {
						listAdapterLeft.removeDocument(waitForDeleteDocument);
					}
				} else if (isRestoredDocFlag) {
					listAdapterRight.removeDocument(waitForDeleteDocument);
				} else {
					listAdapterLeft.removeDocument(waitForDeleteDocument);
				}
				waitForDeleteDocument = null;
				// Only the visible side is checked: an empty list shows its blank layout and hides
				// its operation layout.
				if (isRightView) {
					if (listAdapterRight.getCount() == 0) {
						blankLayoutRight.setVisibility(View.VISIBLE);
						operationLayoutRight.setVisibility(View.GONE);
					}
				} else if (listAdapterLeft.getCount() == 0) {
					blankLayoutLeft.setVisibility(View.VISIBLE);
					operationLayoutLeft.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(mContext, R.string.delete_local_document_failed, Toast.LENGTH_SHORT).show();
			}
			// Runs after success and failure alike, so the loading dialog always closes and space
			// info is refreshed.
			hideLoadingDialog();
			getSpaceInfo();
			super.onPostExecute(result);
		}
	}
}
