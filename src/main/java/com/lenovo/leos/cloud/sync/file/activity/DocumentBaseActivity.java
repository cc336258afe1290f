/*
 * Base screen that lists local documents and backs the selected ones up to the cloud, leaving list
 * loading, space lookup, task start and deletion to empty protected hooks. onCreate builds the
 * views in a fixed order, wires the delete dialog, list adapter and progress drawer, and then
 * loads data. The static DOC_TASK_HOLDER carries a running task across instances: onResume
 * attaches progressListener while a task is active, and onPause detaches it. Pressing backup first
 * checks the server off the UI thread, then starts the task directly on Wi-Fi or after a Wi-Fi
 * warning. buildMessage maps a result Bundle to the text of the finish panel.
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

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentProgressView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentSlidingDrawer;
import com.lenovo.leos.cloud.sync.file.holder.DocTaskHolder;

/**
 * 文档列表与备份的基础界面
 * 
 */
public class DocumentBaseActivity extends SingleTaskActivity {
	public final static String TAG = "DocumentBaseActivity";
	/**
	 * Refers to this activity; the inner listeners and the background task use it as their
	 * Context.
	 */
	protected Activity mContext = this;

	/**
	 * -999 marks the space as unknown and equals CLOUD_SPACE_NOT_AVAILABLE; onCreate hands this
	 * value to the adapter.
	 */
	protected long availableCloudSpace = -999;
	public static final long CLOUD_SPACE_NOT_AVAILABLE = -999;

	protected LinearLayout networkErrorView;

	/**
	 * While this is true, the thread started by onCancelListener keeps calling cancelTask once a
	 * second.
	 */
	protected boolean isCanceled = false;

	/**
	 * Attached to DOC_TASK_HOLDER in onResume, but only while the holder reports an active task.
	 */
	protected ProgressListener progressListener;

	protected DocumentsListAdapter listAdapter;
	protected ListView mListView;
	protected TextView cloudSpaceTotalTextView;
	protected TextView cloudSpaceRemainTextView;
	protected Button backupButton;
	protected Button cancelButton;

	protected OnDocumentSelectedCountChangedListener onDocumentSelectedCountChangedListener;

	/**
	 * Drives both buttons: at zero, backup closes the screen and cancel selects everything; at any
	 * other value, backup starts the network check and cancel clears the selection.
	 */
	protected int selectedCount;

	protected LinearLayout cloudSpaceView;

	protected RelativeLayout blankLayout;

	protected MainTopBar mainTopBar;

	protected DocumentFinishedView finishedView;
	protected DocumentSlidingDrawer progressDrawer;
	protected DocumentProgressView progressView;

	protected View progressDrawerView;

	/**
	 * Because it is static, one task holder outlives each instance of this screen, and a later
	 * instance finds a running backup again in onResume.
	 */
	public static final DocTaskHolder DOC_TASK_HOLDER = new DocTaskHolder();

	protected Dialog deleteDialog;

	protected DocumentEntity waitForDeleteDocument;

	protected View operationLayout;

	protected RelativeLayout progressLayout;

	protected LoginAuthenticator loginAuthenticator;

	protected View.OnClickListener onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoadingDialog(R.string.cancel_dialog_text);
			closeProgressDrawer();

			// The loading dialog appears and the drawer closes first, then cancel is requested
			// once right away, before the retry thread starts.
			DOC_TASK_HOLDER.cancelTask();
			isCanceled = true;
			// keep asking the task to cancel until the flag is cleared
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isCanceled) {
						Utility.sleepForSeconds(1);
						DOC_TASK_HOLDER.cancelTask();
					}
				}
			});
			thread.start();
			ReaperUtil.trackUserAction("docBackupCancel",
					"docBackupSelect");
		}

	};

	public interface OnDocumentSelectedCountChangedListener {
		void onCountChanged(int selectCount);
	}

	protected DialogInterface.OnClickListener onDeleteDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm button deletes; the
			// dialog is dismissed whichever button was pressed.
			if (which == -1) {
				deleteItem(waitForDeleteDocument);
			}
			deleteDialog.dismiss();
		}
	};

	private onDeleteItemListener deleteItemListener = new onDeleteItemListener() {

		@Override
		public void showDeleteDialog(DocumentEntity document) {
			// The document is stored first so the confirm handler knows which entry to delete,
			// then the dialog is shown through ThreadUtil.runOnUiThread.
			waitForDeleteDocument = document;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deleteDialog.show();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The delete dialog is created before the adapter gets deleteItemListener, so
		// showDeleteDialog always has a dialog to show.
		deleteDialog = Dialogs.createDocumentDeleteListItemDialog(mContext,
				onDeleteDialogClickListener,
				R.string.comfirm_delete_item_local_document);

		setContentView(R.layout.document_list);
		progressDrawer = new DocumentSlidingDrawer(
				this, R.id.documentBackupDrawer, R.id.drawer, false);

		// This hook runs before the adapter is built, and the adapter receives
		// onDocumentSelectedCountChangedListener, so a listener set here reaches the list.
		initListeners();

		progressLayout = (RelativeLayout)findViewById(R.id.app_loading_tab);
		operationLayout = findViewById(R.id.operation_layout);
		cloudSpaceView = (LinearLayout) findViewById(R.id.cloud_space_view);
		loginAuthenticator = new LoginAuthenticator(this);

		initBlank();
		initMaintopBar();
		initButton();
		mListView = (ListView) findViewById(R.id.document_list);
		networkErrorView = (LinearLayout) findViewById(R.id.app_group_error_tab);
		networkErrorView.setVisibility(View.GONE);

		listAdapter = new DocumentsListAdapter(mContext,
				onDocumentSelectedCountChangedListener);

		// At this point the value is still -999 unless a hook has already set it; getSpaceInfo
		// runs only later, in initData.
		listAdapter.setAvailableCloudSpace(availableCloudSpace);
		mListView.setAdapter(listAdapter);

		listAdapter.setDeleteItemListener(deleteItemListener);

		progressView = (DocumentProgressView) progressDrawer
				.getContentProgressView();

		progressDrawerView = findViewById(R.id.documentBackupDrawer)
				.findViewById(R.id.drawer);
		// The drawer starts hidden; showProgressDrawer makes it visible again.
		progressDrawerView.setVisibility(View.GONE);
		progressView.setOnCancelListener(onCancelListener);

		finishedView = (DocumentFinishedView) progressDrawer
				.getContentAfterView();
		finishedView.setViewClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the finished panel shows the operation layout again, clears the shared
				// holder's task and restores the top bar's left button.
				closeProgressDrawer();

				operationLayout.setVisibility(View.VISIBLE);
				
				DOC_TASK_HOLDER.clearTask();
				changeMainTopbarTitle();
			}
		});
		
		// Closing the drawer before data loads also shows the operation layout and the top bar's
		// left button.
		closeProgressDrawer();
		initData();

		// Stores the concrete class name under last_activity; every path that finishes this screen
		// removes the key again.
		String className = mContext.getClass().getName();
		SettingTools.saveString(getApplicationContext(), "last_activity",
				className);

		View barView = findViewById(R.id.mainTopBarSawtooth);
		fixMainTopBarBackgroundRepeat(barView);
	}

	protected void changeMainTopbarTitle() {
		mainTopBar.visibilityLeftButton();
	}

	@Override
	protected void onResume() {

		// The listener is attached only when the shared holder's status is not 0, so a returning
		// screen follows the progress of a task that is still running.
		if (DOC_TASK_HOLDER.getCurrentStatus().taskStatus != 0) {
			DOC_TASK_HOLDER.registerListener(progressListener);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detached on each pause so that progress callbacks stop reaching a screen that is not in
		// front.
		DOC_TASK_HOLDER.unRegisterListener();
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		StatisticsInfoDataSource.getInstance(mContext).reloadDocData();
	}

	private void initData() {
		// Space info is requested before the list is refreshed; both are empty hooks in this
		// class.
		getSpaceInfo();
		refreshListData();
	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String userName) {

	}

	@Override
	protected void setCustomContentView() {
	}

	@Override
	protected void initStatisticsData() {

	}

	protected void initListeners() {

	}

	protected void refreshListData() {

	}

	private void initButton() {
		backupButton = (Button) findViewById(R.id.backupButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cloudSpaceTotalTextView = (TextView) this
				.findViewById(R.id.cloud_total_number);
		cloudSpaceRemainTextView = (TextView) this
				.findViewById(R.id.cloud_remain_number);
		backupButton.setOnClickListener(onButtonClickListener);
		cancelButton.setOnClickListener(onButtonClickListener);

	}

	protected void getSpaceInfo() {
	}

	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Both buttons share one listener, and the clicked view decides which branch runs.
			if (view == backupButton) {
				if (selectedCount != 0) {
					new DoBackUpTask().execute();
				} else {
					// With nothing selected, backup acts as close: the task is cleared, the drawer
					// closed, the activity finished and last_activity removed.
					closeDialog();
					finish();
					SettingTools.remove(getApplicationContext(), "last_activity");
				}
			} else if (view == cancelButton) {
				// Cancel toggles the selection: it clears a non-empty selection and selects
				// everything when nothing is selected.
				if (selectedCount != 0) {
					listAdapter.selectAll(false);
				} else {
					listAdapter.selectAll(true);
				}
			}
		}

	};

	protected void finishedAndShowResult() {
		mainTopBar.unvisibilityLeftButton();
		mainTopBar.setTitle(R.string.backup_document);
	}

	protected void finishedAndNoChange() {

		// The task and drawer are cleared before the top bar is reset to show only its left
		// button.
		closeDialog();

		mainTopBar.hiddenButtons();
		mainTopBar.visibilityLeftButton();
	}

	protected void deleteItem(DocumentEntity document) {
	}

	@Override
	protected void initSyncButton() {
	}

	protected void startTask() {
	}

	/**
	 * 关闭对话框
	 */
	protected void closeDialog() {
		// Clears the shared task before closing the drawer; closeProgressDrawer does nothing while
		// progressDrawer is null.
		DOC_TASK_HOLDER.clearTask();
		closeProgressDrawer();
	}

	protected void showProgressDrawer(boolean isProcess) {
		// true shows the progress view and hides the top bar buttons, and false shows the finished
		// view; either way the drawer appears and the operation layout is hidden.
		if(isProcess){
			progressDrawer.progress();
			mainTopBar.hiddenButtons();
		}else{
			progressDrawer.finished();
		}
		progressDrawerView.setVisibility(View.VISIBLE);
		progressDrawer.show();
		operationLayout.setVisibility(View.GONE);
	}

	protected void closeProgressDrawer() {
		// Guards the calls made before onCreate has built the drawer.
		if (progressDrawer != null) {
			progressDrawer.close();
			progressDrawerView.setVisibility(View.GONE);
			mainTopBar.visibilityLeftButton();
			operationLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void fillMessage(DocumentFinishedView.FinishMessage message) {
		// A null message, as buildMessage returns for a cancel with nothing added, leaves the
		// finished view unchanged.
		if (message != null) {
			finishedView.init(message);
		}
	}

	/**
	 * Checks server reachability on a background thread while a loading dialog shows; any
	 * exception counts as unreachable.
	 */
	private class DoBackUpTask extends AsyncTask<Object, Object, Boolean> {

		private boolean isNetWorkReady;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.loading_dialog_text);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				isNetWorkReady=Utility.isServerReachable(mContext);
			} catch (Exception e) {
				return false;
			}
			return isNetWorkReady;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideLoadingDialog();
			// Reachable on Wi-Fi starts the task at once, reachable on another network asks first
			// through WifiDialog, and unreachable shows NetworkTipDialog.
			if (result) {
				if(Networks.isWIFI(mContext)){
					startTask();
				}else{
					showWifiDialog();
				}
			} else {
				NetworkTipDialog netDialog = new NetworkTipDialog(mContext);
				netDialog.show();
			}

		}
	};

	private void showWifiDialog() {
		WifiDialog wifidialog = new WifiDialog(this);
		wifidialog.setTitle(R.string.dialog_coutesy_reminder);
		wifidialog.setOnGoingListener(new WifiDialog.OnGoingListener() {
			@Override
			public void onGoing() {
				// The task starts only if the user chooses to go on in the Wi-Fi dialog.
				startTask();
			}
		});
		wifidialog.show();
	}

	protected DocumentFinishedView.FinishMessage buildMessage(Bundle data) {
		DocumentFinishedView.FinishMessage message = null;

		// Bundle.getInt and getLong return 0 for a missing key, so absent fields read as zero.
		int result = data.getInt("result");

		int total = data.getInt("countOfTotal");
		int countOfAdd = data.getInt("countOfAdd");

		int countOfFailed = data.getInt("failedCount");

		// A failed count of zero is replaced by total minus added: with a total of 10 and 7 added,
		// failedCount becomes 3.
		if (countOfFailed == 0) {
			countOfFailed = total - countOfAdd;
		}
		long flow = data.getLong("flow");
		long costTime = data.getLong("timeCost");

		// Result 0 builds a message with no extra text.
		if (result == 0) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total);
		} else if (result == 1) {
			// Result 1 yields a message only when something was added; with countOfAdd at 0 the
			// method returns null.
			if (countOfAdd > 0) {
				message = new DocumentFinishedView.FinishMessage(countOfAdd,
						flow, costTime, countOfFailed, total,
						getString(R.string.photo_finish_dialog_cancel));
			}
		} else if (result == 4) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_auth_fail));
		} else if (result == 3) {
			// Codes 3 and -3 both use the network-failure text.
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_net_fail));
		} else if (result == -3) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_net_fail));
		} else if (result == 502) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_out_limit));
		} else if (result == 500) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_sys_fail));
		} else if (result == 2) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_sys_fail));
		} else if (result == 504) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_format_fail));
		} else if (result == 505) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_not_exist));
		} else if (result == 501) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_backup_no_space));
		} else if (result == 8) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.no_sdcard));
		} else if (result == 9) {
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.doc_file_not_found));
		} else {
			// Any code not listed here gets the system-failure text, which codes 2 and 500 also
			// use.
			message = new DocumentFinishedView.FinishMessage(countOfAdd, flow,
					costTime, countOfFailed, total,
					getString(R.string.photo_finish_dialog_sys_fail));
		}
		return message;
	}

	public interface onDeleteItemListener {
		void showDeleteDialog(DocumentEntity document);
	}

	protected void initBlank() {
		// The blank view starts hidden, with its background set to the empty-document image.
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.blank_bg))
				.setImageResource(R.drawable.document_emty_bg);
	}

	protected void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater(R.layout.photo_top_bar);
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			public void onClick(View paramView) {
				// Tracks the return, finishes, removes last_activity, then clears the task and
				// hides the operation layout.
				ReaperUtil.trackUserAction(
						"docBackupReturn",
						"docBackupSelect");
				finish();
				SettingTools.remove(getApplicationContext(), "last_activity");
				closeDialog();
				operationLayout.setVisibility(View.GONE);
			}
		}, R.string.lesync_common_top_bar_left_button);

		mainTopBar.visibilityRightButton();
		mainTopBar.unvisibilityRightButton();
	}

	@Override
	public void onBackPressed() {
		// When the drawer shows a finished result, back only dismisses it and clears the task;
		// otherwise the normal back handling runs and last_activity is removed.
		if (progressDrawer.isFinished() && progressDrawer.isShow()) {
			mainTopBar.visibilityLeftButton();
			closeDialog();
			closeProgressDrawer();
			DOC_TASK_HOLDER.clearTask();
		} else {
			super.onBackPressed();
			SettingTools.remove(getApplicationContext(), "last_activity");
		}
	}
}
