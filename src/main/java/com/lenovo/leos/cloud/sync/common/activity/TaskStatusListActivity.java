/*
 * Lists background sync task records and lets the user cancel them or leave them running. The
 * record list is loaded by DisplayTask off the UI thread on every resume, with a loading view on
 * the first one, and loadTaskStatus then shows either the list or a blank view. The bottom buttons
 * are shown only while TaskHoldersManager reports a running task, and they are rechecked whenever
 * the adapter calls TaskFinishCallBack. While visible the activity hides SyncTaskWindow and shows
 * it again on pause and finish. Leaving through back, the top-left button or the right bottom
 * button first clears finished tasks through clearFinishTask.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.common.view.v4.TaskStatusListAdapter;

import java.util.List;

public class TaskStatusListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "TaskStatusListActivity";
	protected ListView listView;
	protected List<TaskInfo> listTask;
	private TaskStatusListAdapter adapter;
	private View loadingLayout;
	private View blankLayout;
	private TextView blankText;
	protected TaskFinishCallBack callBack;
	/**
	 * True from onCreateBody until the first onResume, which shows the loading view instead of the
	 * list.
	 */
	private boolean first;
	
	@Override
	public void onBackPressed() {
		SyncTaskWindow.setSyncTaskWindowVisible(this, true);
		clearFinishTask();
		super.onBackPressed();
	}

	/**
	 * Uses the "create_app_count" setting as a one-step counter across exits. Trace with no task
	 * running: the first exit finds 0, saves 1 and clears only successful tasks; the next exit
	 * finds 1, removes it and clears all finished tasks. Any exit while a task runs resets the
	 * counter and clears only successful ones.
	 */
	private void clearFinishTask() {
	    if(TaskHoldersManager.isTaskRunning(false)){
	        SettingTools.remove("create_app_count");
            TaskHoldersManager.clearAllTaskIfSuccess();
        }else if(SettingTools.readInt("create_app_count",0) > 0){
            SettingTools.remove("create_app_count");
            TaskHoldersManager.clearAllTaskIfFinish(true);
        } else {
            SettingTools.saveInt("create_app_count",SettingTools.readInt("create_app_count",0)+1);
            TaskHoldersManager.clearAllTaskIfSuccess();
        }
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// Paired with decreaseBackgroundTask in onDestroy, so the count holds for the activity's
		// whole life.
		ApplicationUtil.increaseBackgroundTask();
		SyncTaskWindow.setSyncTaskWindowVisible(this, false);
		setStatusBarBlue();
		setContentView(R.layout.v4_task_status_list);
		first = true;
		initView();
		initListener();
	}

	private void initView() {
		setTitle(R.string.task_list_title);
		listView = (ListView) findViewById(R.id.list);
		loadingLayout = findViewById(R.id.app_loading_tab);
		loadingLayout.setVisibility(View.GONE);
		blankLayout = findViewById(R.id.blank);
		blankText = (TextView) findViewById(R.id.text_blank);

        blankText.setText(R.string.no_task_is_running);
        blankLayout.setVisibility(View.GONE);
		doInitBottomBtn();
		showBottomLayout(false);
	}

	/**
	 * Protected so a subclass can install a different button set; this one wires both buttons to
	 * onClick.
	 */
	protected void doInitBottomBtn() {
		initBottomBtn(getString(R.string.text_cancel),
				TaskStatusListActivity.this, getString(R.string.background_run),
				TaskStatusListActivity.this);
	}

	private void initListener() {
		adapter = new TaskStatusListAdapter(this);
		adapter.setShowArrows(isShowArrows());
		// The adapter calls this when a task finishes, which re-evaluates whether the bottom
		// buttons should stay.
		callBack = new TaskFinishCallBack() {
			
			@Override
			public void onCallBack() {
				checkTaskRunning();
				
			}
		};
		adapter.setTaskFinishCallBack(callBack);
		// The top-left button leaves the same way as back, clearing finished tasks before finish.
		setOnClickTopLeftlistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearFinishTask();
				TaskStatusListActivity.this.finish();
				
			}
		});
		listView.setOnItemClickListener(TaskStatusListActivity.this);
		listView.setAdapter(adapter);
	}

	/**
	 * Posts to the UI thread, so the view change is made there whichever thread calls back.
	 */
	protected void checkTaskRunning() {
		ThreadUtil.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showBottomLayout(TaskHoldersManager.isTaskRunning(false));
				LogHelper.d(TAG, "TaskHoldermanager.isTaskRunning: "+TaskHoldersManager.isTaskRunning(false));
			}
		});
		
	}

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setIsShowing(true);
        if (first) {
            first = false;
            blankLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            // onPause showed the floating window again, so each later resume hides it.
            SyncTaskWindow.setSyncTaskWindowVisible(this,false);
        }
        // Each resume starts a new load on the shared thread pool, so the list is refreshed after
        // returning from a detail screen.
        new DisplayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	protected void onPause() {
		SyncTaskWindow.setSyncTaskWindowVisible(this,true);
		adapter.setIsShowing(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
        // module 1: SMS
        if (!TaskHoldersManager.isTaskRunning(1)) {
            SmsUtil.restoreDefaultSmsApplication(this);
        }
		super.onStop();
	}

	/**
	 * Runs the load off the UI thread; listTask is written in doInBackground and read in
	 * onPostExecute on the UI thread.
	 */
	private class DisplayTask extends AsyncTaskEx<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			TaskInfoManager tim = new TaskInfoManager(
					ApplicationUtil.getAppContext());
			// The last saved task state is restored only once, when TaskHoldersManager reports it
			// has not yet been restored.
			if(!TaskHoldersManager.isRestoreState()){
			    tim.restoreLastTaskState();
            }
			try {
				// A fixed two-second wait before the list is read; an interrupt is only printed
				// and the load continues.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			listTask = tim.getTaskList();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadTaskStatus();
			super.onPostExecute(result);
		}

		
	}

	/**
	 * A non-empty list shows the list view and sets the bottom buttons from the running state;
	 * null or empty shows the blank view with no buttons.
	 */
	public void loadTaskStatus() {
		if (listTask != null && listTask.size() > 0) {
			loadingLayout.setVisibility(View.GONE);
			blankLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showBottomLayout(TaskHoldersManager.isTaskRunning(false));
		} else {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			blankLayout.setVisibility(View.VISIBLE);
			showBottomLayout(false);
		}
		// The adapter gets the list even when it is null or empty.
		adapter.setTaskStatus(listTask);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignored while OperationEnableTimer is disabled; a handled click disables it again at the
		// end to block quick repeats.
		if (OperationEnableTimer.isEnable()) {
			TaskInfo task = adapter.getItem(position);
			if(task == null) return;
			TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getState(task.taskModule);
			if(taskStatus == null) return;
			// task type 1: backup
			boolean isBackup = taskStatus.taskType == 1;
			Intent intent = new Intent();
			Class cls = null;
			// task status 1: running
			if (taskStatus.taskStatus == 1
					|| failedTask(taskStatus)) {
				// Only module 3 and module 4 have detail screens; other modules leave cls null and
				// nothing opens. Example: a failed photo backup opens PhotoSyncStateActivity with
				// data_is_backup true.
				switch (taskStatus.moduleId) {
				case 3: // app
					cls = AppSyncStateActivity.class;
					intent.putExtra("data_is_app_data",
							AppDataV2TaskHolder.getInstance(this).isAppData());
					break;
				case 4: // photo
					cls = PhotoSyncStateActivity.class;
					break;
				}
			}
			if (cls != null) {
				intent.setClass(TaskStatusListActivity.this, cls);
				intent.putExtra("data_is_backup", isBackup);
				startActivity(intent);
				// When the main UI is running, this list closes behind the detail screen.
				if (LeSyncAppInitWork.getInstance(getApplicationContext())
						.isUiRuning()) {
					finish();
				}
			}
			OperationEnableTimer.disableMuiltyClick();
		}
	}
	
	// task status 2 with a non-zero "result" means the task failed
	private boolean failedTask(TaskStatusManager.TaskStatus taskStatus) {
		return taskStatus.taskStatus == 2
				&& taskStatus.bundle != null && taskStatus.bundle.getInt("result") != 0;
	}

	/**
	 * The right button leaves with finished tasks cleared; the left one cancels every task under a
	 * progress dialog.
	 */
	@Override
	public void onClick(View v) {
		if (R.id.bottom_right_btn == v.getId()) {
			clearFinishTask();
			finish();
		} else if (R.id.bottom_left_btn == v.getId()) {
			DialogUtil.showProgressDialog(this, null,
					getResources().getString(R.string.click_sync_cancle_watting_tips), null, null,true);
			doAndWaitCancelAllTask();
		}
	}

    /**
     * The dialog is dismissed as soon as cancelAllTask returns.
     */
    private void doAndWaitCancelAllTask() {
        TaskHoldersManager.cancelAllTask();
        DialogUtil.dismissDialog();
    }


	@Override
	protected void onDestroy() {
		ApplicationUtil.decreaseBackgroundTask(this);
    	super.onDestroy();
    }
	
	/**
	 * Every finish, including the one from super.onBackPressed, runs onFinish first.
	 */
	@Override
	public void finish() {
		onFinish();
		super.finish();
	}
	
	/**
	 * When tasks are still running after the list closes, the user keeps a way back: the floating
	 * window if the main UI is running, otherwise a notification.
	 */
	protected void onFinish() {
		SyncTaskWindow.setSyncTaskWindowVisible(this, true);
		if (TaskHoldersManager.isTaskRunning(false)) {
			if (LeSyncAppInitWork.getInstance(getApplicationContext())
					.isUiRuning()) {
				// show sync task window.
				SyncTaskWindow.openSyncTaskWindow(getApplicationContext());
			} else {
				NotificationUtil.showTaskListNotification(getApplicationContext());
			}
		}
	}
	
	/**
	 * Passed to the adapter in initListener; subclasses return false to hide the arrows.
	 */
	protected boolean isShowArrows() {
		return true;
	};
	/**
	 * Implemented in initListener and set on the adapter; it carries no arguments, so the receiver
	 * rereads the running state itself.
	 */
	public interface TaskFinishCallBack {
		void onCallBack();
	}
	
}
