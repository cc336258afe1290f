/*
 * Backs up a list of apps one at a time as a task built on AppTaskAbs. For each item, proccess
 * creates an action through factoryCreate: a link-only action for apps the server already has, a
 * full upload otherwise. It runs the action and turns the HttpResult into DONE or ERROR on the
 * item, throwing a distinct exception for each failure code. Upload progress reaches the item and
 * the task's listeners through SurroundListenerAdapter. cancel stops the running action as well as
 * the task.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.OnSurroundListenerAdapter;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;

import java.io.IOException;
import java.util.List;

public class AppBackupTask extends AppTaskAbs<ListItem> {

	/**
	 * The last action created, kept so cancel can stop it; it is replaced for each item.
	 */
	private AsyncTaskExecuter.AppUploadExecute execute;
	
	public AppBackupTask(Context context, List<ListItem> requests) {
		super(context, requests);
	}

	@Override
	public boolean proccess(ListItem item, String itemId, int index) throws Exception {
		// Checked before each item, so a cancel stops the run before the next action starts.
		if (this.isCancelled()) {
			throw new HttpCancelException();
		}
		execute = (AsyncTaskExecuter.AppUploadExecute) factoryCreate(item);
		HttpResult result = execute.execute(getContext());
		boolean successful = HttpResult.isSuccessful(result);
		if (successful) {
			AppLayoutUtils.setProgressing(item, OperateStatus.DONE);
		}
		else if (result.getResult() == 401) {
			AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
			throw new STAuthorizationException();
		}
		else if (result.getResult() == 2) {
			// 空间不足
			AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
			throw new AsyncTaskExecuter.NoneEnoughException();
		} 
		else {
			AppLayoutUtils.setProgressing(item, OperateStatus.ERROR);
			throw new IOException();
		}
		return successful;
	}
	
	@Override
	public void cancel() {
		// Null until the first item has been processed.
		if (execute != null) {
			execute.cancel();
		}
		super.cancel();
	}
	
	@Override
	public String getItemId(ListItem item) {
		return item.getPackageName();
	}

	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
		// The cast requires every request to be a LocalAppInfo. Each action gets its own listener
		// bound to its item.
		LocalAppInfo appInfo = (LocalAppInfo) item;
        AsyncTaskExecuter.AppUploadExecute appUploadExecute;
        // 服务端已存在的应用只做关联，不重新上传
        if (appInfo.getStatus() == Status.EXISTS){
            appUploadExecute = new AsyncTaskExecuter.AppLinkExecute(appInfo);
        }else{
            appUploadExecute = new AsyncTaskExecuter.AppUploadExecute(appInfo);
        }
        appUploadExecute.setListener(new SurroundListenerAdapter(item));
		return appUploadExecute;
	}

	@Override
	public long getTransferSize(ListItem item) {
		// Used as the item's transfer size.
		return item.getSize();
	}

	@Override
	public boolean isRealFlow(ListItem item) {
		LocalAppInfo ai = (LocalAppInfo) item;
		Status status = ai.getStatus();
		if(status.equals(Status.NOT_EXISTS)){
			return true;
		}
		return false;
	}

	@Override
	public Object getItemOperate(ListItem item) {
		return item.getOperateStatus().value;
	}
	
	protected class SurroundListenerAdapter extends OnSurroundListenerAdapter {
		private ListItem item;
		/**
		 * The first slot is overwritten with the percent on each update; the other two stay 0 and
		 * 100.
		 */
		private int[] factor = {-1, 0, 100};
		public SurroundListenerAdapter(ListItem listItem) {
			this.item = listItem;
		}
        @Override
        public void onProgressUpdate(Integer... values) {
        	// values[0] is the amount done and values[1] the total: 512 of 2048 gives 0.25 * 100 =
        	// 25. The result is capped at 100.
        	long percent = Math.round(values[0] * 1D  / values[1] * 100 ); 
        	factor[0] = Math.min(100, (int)percent);
        	item.progress = factor[0];
        	item.max = 100;
        	// The bundle carries the package name under item_id so receivers can match the update
        	// to a row.
        	Bundle bundle = buildBundle("item_id", getItemId(item));
        	dispatch(2, 1000, factor, bundle);
        }
	}
	
}
