/*
 * Screen where the user picks MMS messages to back up. onCreate shows a loading panel and starts
 * PageTask, which loads messages off the main thread and then binds them to MmsListAdapter or
 * shows a blank panel. The adapter reports the selected count through onMmsCountChangedListener,
 * which stores mmsCount and relabels both buttons; the click handlers branch on that count. Backup
 * starts through TaskHoldersManager, and onResume reattaches progressListeners to a task already
 * running.
 */
package com.lenovo.leos.cloud.sync.mms.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDao;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.MmsUtil;
import com.lenovo.leos.cloud.sync.mms.view.MmsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MmsBackupActivity extends SingleTaskActivity implements View.OnClickListener {

	private MainTopBar mainTopBar;
	private Button backupButton;
	private Button cancelButton;
	private RelativeLayout progressLayout;
	private RelativeLayout blankLayout;
	private MmsDao mmsDao;
	private List<RequestMmsEntity> mmsList;
	private MmsListAdapter adapter;
	protected LoginAuthenticator loginAuthenticator;
	private int mmsCount;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("mmsBackupSelect");
		loginAuthenticator = new LoginAuthenticator(this);
		setContentView(R.layout.mms_list);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		initBlank();
		initMmsDao();
		initMaintopBar();
		initButton();
		mmsList = new ArrayList<RequestMmsEntity>();
		// PageTask delivers its result later on the main thread, after onCreate returns, so
		// listView assigned below is set before onPostExecute uses it.
		initdata();

		listView = (ListView) findViewById(R.id.mmslist);
		listView.setVisibility(View.GONE);
		findViewById(R.id.app_group_error_tab).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (TaskHoldersManager.getCurrent() != null) {
			TaskStatus status = TaskHoldersManager.getCurrent()
					.getCurrentStatus();
			// Status 2 only reattaches the listener; status 1 also reopens the progress dialog
			// first.
			if (status.taskStatus == 2) {
				TaskHoldersManager.getCurrent().registerListener(progressListeners);
			} else if (status.taskStatus == 1) {
				showProgressDialog();
				TaskHoldersManager.getCurrent().registerListener(progressListeners);
			}
		}
	}

	private void initMmsDao() {
		mmsDao = new MmsDaoImpl();

	}

	private void initBlank() {
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		TextView blankText = (TextView) findViewById(R.id.blank_info);
		ImageView blankBg = (ImageView) findViewById(R.id.blank_bg);
		blankBg.setImageResource(R.drawable.no_mms_bg);
		blankText.setText(R.string.no_mms_to_backup);
	}

	private void initButton() {
		backupButton = (Button) findViewById(R.id.backupButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.choice_mms_to_backup);
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReaperUtil.trackUserAction("mmsBackupReturn", "mmsBackupSelect");
				MmsBackupActivity.this.finish();
				TaskHoldersManager.clearCurrentTask();
			}
		}, R.string.top_bar_left_button);
	}

	private void initdata() {
		this.progressLayout.setVisibility(View.VISIBLE);
		PageTask pageTask = new PageTask(this);
		pageTask.execute((String) null);
	}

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
	protected void showAccountName(String userName) {
	}

	@Override
	protected void setCustomContentView() {
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backupButton)) {
			doBackupAction();
		} else if (v.equals(cancelButton)) {
			doCancelAction();
		}
	}

	// toggles between select none and select all
	private void doCancelAction() {
		if (adapter != null) {
			// mmsCount mirrors the label set in onCountChanged: with any selection the button
			// reads select none and clears; with none it selects all.
			if (mmsCount != 0) {
				adapter.selectByStatus(false);
			} else {
				adapter.selectByStatus(true);
			}
		}
	}

	private void doBackupAction() {
		// With nothing selected the backup button shows the cancel text, so pressing it leaves the
		// screen instead.
		if (mmsCount != 0 && adapter != null) {
			startBackup();
			// Clears the list selection once the task has been handed its entities.
			adapter.selectByStatus(false);
		} else {
			ReaperUtil.trackUserAction("mmsBackupReturn", "mmsBackupSelect");
			TaskHoldersManager.clearCurrentTask();
			MmsBackupActivity.this.finish();
		}
	}

	private void startBackup() {
		// These values must match the init arguments below so the base activity and the task
		// holder describe the same task.
		this.taskTypeValue = 1;
		this.taskModuleValue = 6;
		TaskHoldersManager.init(1, 6);
		// Uses the same progressListeners that onResume registers, so progress reaches this screen
		// either way.
		TaskHoldersManager.start(MmsBackupActivity.this.getApplicationContext(), progressListeners, adapter.getSelectEntities());
		showProgressDialog();
	}

	/**
	 * Loads MMS entries in the background and swaps the loading panel for the list or the blank
	 * panel.
	 */
	class PageTask extends AsyncTask<String, Integer, List<RequestMmsEntity>> {
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<RequestMmsEntity> doInBackground(String... params) {
			// Writes the activity field from the background thread; onPostExecute then reads that
			// field rather than its result argument, which is the same list.
			mmsList = mmsDao.getMmsEntities(MmsBackupActivity.this);
			// Address-to-name caching runs here as well, keeping it off the main thread.
			MmsUtil.cacheAddressToPhoneName(context, mmsList);
			return mmsList;
		}

		@Override
		protected void onPostExecute(List<RequestMmsEntity> result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// On an empty list the adapter stays null, so select toggling does nothing and the
			// backup button just closes the screen.
			if (mmsList.size() > 0) {
				adapter = new MmsListAdapter(getApplicationContext(), mmsList, onMmsCountChangedListener);
				listView.setAdapter(adapter);
			} else {
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}

	/**
	 * Callback the list adapter uses to report how many messages are selected.
	 */
	public interface OnMmsCountChangedListener {
		public void onCountChanged(int count);
	}

	private OnMmsCountChangedListener onMmsCountChangedListener = new OnMmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			mmsCount = count;
			if (mmsCount != 0) {
				// For 3 selected, the label is the action_backup text followed by "(3)".
				backupButton.setText(getResources().getString(R.string.action_backup) + "(" + mmsCount + ")");
				cancelButton.setText(getResources().getString(R.string.select_none));
			} else {
				backupButton.setText(getResources().getString(R.string.cancel));
				cancelButton.setText(getResources().getString(R.string.app_selectall_button_text));
			}
		}
	};

}
