/*
 * Prepares removal of apps from the cloud backup. getAppContext lazily binds the shared regain
 * context, and onStartRestoreTask hands the chosen items to a DeleteTaskAdapter aimed at one of
 * two server paths. loadData runs a recovery check on a background executor and refreshes both the
 * app list and the app-data list in the context before signalling the Handler.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppDeleteTaskHolder extends AppTaskHolder {
	
	private ProgressProxy proxy = new ProgressProxy();
	/**
	 * Null until getAppContext runs; onStartRestoreTask reads it directly, so that call must come
	 * first.
	 */
	private AppRegainContext regainContext;
	
	@Override
	public AppContext getAppContext() {
		if(regainContext==null){
			this.regainContext = AppRegainContext.getInstance();
		}
		return regainContext;
	}
	
	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		List<ListItem> restoreList = getParams(params);
		// The regain context is given the selected items before the delete task is built.
		regainContext.intoRegaining(restoreList);
		
		String url ;
		String taskMod = getTaskModle(params);
		// Only "APP_DATA_BACKUP_MOD" picks the data-link removal path; any other mode, including
		// null or empty, removes app links.
		if(!TextUtils.isEmpty(taskMod) && "APP_DATA_BACKUP_MOD".equals(taskMod)){
            url = "v3/removedatalink";
        }else{
            url = "v3/removelink";
        }
		ProgressableTask task = new DeleteTaskAdapter(context, url, restoreList);
		task.setProgressListener(proxy);
		return task;
	}


	@Override
	public AsyncTaskExecuter loadData(final Context context,
			final Handler handler) {
		AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {

			@Override
			protected RecoveryCheckResult newResult() {
				return new RecoveryCheckResult();
			}

			@Override
			protected RecoveryCheckResult exetuce(AppBackupService service)
					throws IOException, STAuthorizationException {
				return service.recoveryCheck(true);
			}

			@Override
			protected void onUnauthorized(HttpResult result) {
				handler.sendEmptyMessage(401);
			}

			@Override
			protected void onUpdateUI(Context context,
					RecoveryCheckResult result) {
				super.onUpdateUI(context, result);
				// Both lists are stored before message 0 is sent, so a handler reacting to 0 sees
				// the refreshed context. Any unsuccessful result sends 1.
				if (HttpResult.isSuccessful(result)) {
					List<AppInfo> baklist = result.getBaklist();
					getRegainContext().updateRecoveryCheck(context, baklist,true);
					List<AppInfo> dataBaklist = result.getDataBaklist();
					getRegainContext().updateDataRecoveryCheck(context, dataBaklist);
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void cancel() {
			}
		};
		return AsyncTaskExecuter.execute(context, invoke);
	}


}
