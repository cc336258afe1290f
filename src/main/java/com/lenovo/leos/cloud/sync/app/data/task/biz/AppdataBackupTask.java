/*
 * Backs up each listed app to the cloud, one item per call of proccess from the loop in
 * AppdataTaskAbs.start. Each call clears the app's old data file and checks free external storage
 * against the data size. It then builds an upload executor through factoryCreate, runs it and
 * marks the item DONE or ERROR. Authorization and space failures are rethrown so that start ends
 * the batch. The running executor is kept in a field so that cancel can stop the transfer in
 * progress. Its progress reaches listeners through SurroundListenerAdapter as a percentage.
 */
package com.lenovo.leos.cloud.sync.app.data.task.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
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
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;

import java.util.List;

public class AppdataBackupTask extends AppdataTaskAbs<ListItem> {

	/**
	 * Executor for the item currently being processed, replaced on every call of proccess; cancel
	 * reads it to stop the transfer in progress.
	 */
	private AsyncTaskExecuter.AppUploadExecute execute;

	public AppdataBackupTask(Context context, List<ListItem> app) {
		super(context, app);
	}

	/**
	 * Returns true on success and false on an ordinary failure; start turns the boolean into
	 * success and failure counts.
	 */
	@Override
	public boolean proccess(ListItem e, String id, int i) throws Exception {
		// A cancelled task throws before touching any file, so start breaks out of its loop
		// without counting a failure.
		if (isCancelled()) {
			throw new HttpCancelException();
		}
		AppBackupService.getInstance(getContext()).deleteDataFile(e.getPackageName());
		long maxSize = e.getAppDataSize();
		long availableSize = ExternalStorage.getAvailableSize();
		// Free space must be strictly larger than the data size: with 100 bytes free and 100 bytes
		// of data the check throws, and start ends the batch with result 501.
		if (availableSize <= maxSize) {
			throw new AsyncTaskExecuter.NoneEnoughException();
		}
		execute = (AsyncTaskExecuter.AppUploadExecute) factoryCreate(e);

		HttpResult result = execute.execute(getContext());
		boolean isSuc = HttpResult.isSuccessful(result);
		if (isSuc) {
			AppLayoutUtils.setProgressing(e, OperateStatus.DONE);
		} else {

			// Code 401 becomes STAuthorizationException (start reports 4), and code 2 becomes
			// NoneEnoughException (start reports 501); either exception stops the whole batch.
			if (result.getResult() == 401) {
				AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
				throw new STAuthorizationException();
			} else if (result.getResult() == 2) {
				AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
				throw new AsyncTaskExecuter.NoneEnoughException();
			}

			// Any other failure code only marks the item; proccess returns false and start goes on
			// to the next item.
			AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
		}
		return isSuc;
	}

	@Override
	public void cancel() {
		if (execute != null) {
			execute.cancel();
		}
		super.cancel();
	}

	@Override
	public String getItemId(ListItem item) {
		return item.getPackageName();
	}

	/**
	 * Binds a listener to this item so that progress dispatches carry its package name as the item
	 * id.
	 */
	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
		LocalAppInfo appInfo = (LocalAppInfo) item;
		AsyncTaskExecuter.AppUploadExecute uploadExecute;
		// An app already on the server only needs a link, otherwise the apk is uploaded too
		if (appInfo.getStatus() == Status.EXISTS || appInfo.getStatus() == Status.BACKUPED) {
			uploadExecute = new AsyncTaskExecuter.AppLinkExecute(appInfo, true);
		} else
			uploadExecute = new AsyncTaskExecuter.AppUploadExecute(appInfo, true);

		uploadExecute.setListener(new SurroundListenerAdapter(item));
		return uploadExecute;
	}

	/**
	 * Follows the same status test as factoryCreate, so the counted flow matches what is sent: an
	 * app already on the server counts only its data, and otherwise an apk of 20 MB with 5 MB of
	 * data counts 25 MB.
	 */
	@Override
	public long getTransferSize(ListItem item) {
		LocalAppInfo appInfo = (LocalAppInfo) item;
		if (appInfo.getStatus() == Status.EXISTS || appInfo.getStatus() == Status.BACKUPED) {
			return appInfo.getAppDataSize();
		} else
			return (appInfo.getSize() + appInfo.getAppDataSize());
	}

	/**
	 * Every successful item is added to realFlow as well as to flow.
	 */
	@Override
	public boolean isRealFlow(ListItem e) {
		return true;
	}

	@Override
	public Object getItemOperate(ListItem e) {
		return e.getOperateStatus().value;
	}

	/**
	 * Turns the executor's done/total progress into a percentage, stores it on the item and
	 * dispatches it as transfer progress with status 1000.
	 */
	protected class SurroundListenerAdapter extends OnSurroundListenerAdapter {

		/**
		 * Slot 0 carries the percentage; slots 1 and 2 keep the same 0 and 100 as the base class
		 * defaults.
		 */
		private int[] factor = new int[] { -1, 0, 100 };
		private ListItem item;

		public SurroundListenerAdapter(ListItem item) {
			this.item = item;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// progress[0] is the amount done and progress[1] the total; 3 of 8 gives 37.5, which
			// rounds to 38.
			long mid = Math.round((double) progress[0] / (double) progress[1] * 100);
			// Capped so that a done amount above the total still reports 100.
			factor[0] = Math.min(100, (int) mid);
			item.progress = factor[0];
			item.max = 100;
			Bundle bundle = buildBundle(KEY_ITEM_ID, getItemId(item));
			dispatch(METHOD_ON_TRANSFER_PROGRESS, 1000, factor, bundle);
		}
	}

}
