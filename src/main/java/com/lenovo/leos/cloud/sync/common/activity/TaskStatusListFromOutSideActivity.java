/*
 * A variant of the task list that reports task results back through setResult and opens no detail
 * screens. Back is ignored while any task runs, and with the "isStartByAction" extra the top-left
 * button stays disabled until the tasks finish. When the adapter's finish callback finds nothing
 * running, it hides the bottom bar, enables the top-left button and stores the result.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;

/**
 * The same as TaskStatusListActivity but don't show arrow to SyncState Activity.
 */
public class TaskStatusListFromOutSideActivity extends TaskStatusListActivity {

	/**
	 * Read from the launching intent in onCreateBody.
	 */
	private boolean isStartByAction = false;

	@Override
	public void onBackPressed() {
		// While a task runs the back key does nothing at all.
		if(!TaskHoldersManager.isTaskRunning(false)){
			TaskHoldersManager.clearAllTaskIfSuccess();
			SyncTaskWindow.setSyncTaskWindowVisible(this, true);
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		isStartByAction = getIntent().getBooleanExtra("isStartByAction", false);
		if (isStartByAction) {
			enableTopLeftButton(false);
		}
	}

	/**
	 * Only a cancel button here, so there is no option to leave tasks running in the background.
	 */
	@Override
	protected void doInitBottomBtn() {
		initBottomBtn(getString(R.string.text_cancel),
				TaskStatusListFromOutSideActivity.this);
	}

	@Override
	protected void checkTaskRunning() {
		ThreadUtil.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Once no task is running, the result is set so the caller gets it whenever this
				// activity finishes.
				if (TaskHoldersManager.isTaskRunning(false)) {
					showBottomLayout(true);
				} else {
					showBottomLayout(false);
					enableTopLeftButton(true);
					sendResultMessage();
				}
				
			}
		});
		
	}
	
	/**
	 * Builds a bundle of result codes keyed by module name and sets the activity result. Example:
	 * contact 0 and sms 7 give the bundle contact=0, sms=7 with result 0; an empty or null list
	 * gives -1 with an empty bundle.
	 */
	private void sendResultMessage() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// -1 (RESULT_OK) unless some task failed, then 0 (RESULT_CANCELED)
		int resultCode = -1;
        if (listTask != null && listTask.size() != 0) {
			// prepare for last task list.
	        for (TaskInfo taskInfo : listTask) {
	            // A failing task in a module with no key below still turns the result to 0.
	            if (!isTaskOk(taskInfo.resultCode))
	                resultCode = 0;
	            switch (taskInfo.taskModule) {
				case 0:
					bundle.putInt("contact", taskInfo.resultCode);
					break;
				case 1:
					bundle.putInt("sms", taskInfo.resultCode);
					break;
				case 2:
					bundle.putInt("calllog", taskInfo.resultCode);
					break;
				case 3:
					bundle.putInt("app", taskInfo.resultCode);
					break;
				case 4:
					bundle.putInt("photo", taskInfo.resultCode);
					break;
                case 11:
                    bundle.putInt("contactSync",taskInfo.resultCode);
                    break;
				default:
					break;
				}

	        }
        }
        intent.putExtras(bundle);
        setResult(resultCode, intent);
    }

    /**
     * Only 0, 100 and 110 count as success.
     */
    private boolean isTaskOk(int taskCode) {
        return taskCode == 0 || taskCode == 100 || taskCode == 110;
    }
	
	/**
	 * Left empty so taps on list items open nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	protected boolean isShowArrows() {
		return false;
	};
	
}
