/*
 * Uploads pending backup items one after another: startTask runs the base setup, then startUpload
 * takes items from DiskSyncDataChooser until it returns null. uploadOne runs upload inside
 * networkExecutor and turns its outcome into a result code. It then either moves the item to the
 * finished list and database on the UI thread or, after a cancel, only updates its stored state.
 * The shared counters and flags (mCancelled, mSyncItem, flow, successCount, mPilot) come from
 * DiskTask.
 */
package com.lenovo.leos.cloud.sync.disk.task;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class DiskBackupTask extends DiskTask {
	private static final String TAG = "DiskBackupTask";
	public static String YP_REGION;

	@Override
	protected void startTask() throws IOException, BusinessException, JSONException {
		super.startTask();
		startUpload();
	}

	private void startUpload() throws IOException, BusinessException, JSONException {
		// get one unstarted sync item
		while (true) {
			SyncItem item = DiskSyncDataChooser.getNextBackupItem();
			if (item == null) {
				// no item and quit
				LogUtil.e(TAG, "no item,quit.");
				break;
			}
			LogUtil.e(TAG, "begin upload:" + item.name);
			// The cancel flag and the executor's cancel state are reset for each item, so a cancel
			// of the previous item does not stop this one.
			mCancelled = false;
			networkExecutor.quitCancel();
			mSyncItem = item;
			uploadOne(item);
		}
	}

	@Override
	protected void notifyFinish() {
		super.notifyFinish();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	private void uploadOne(final SyncItem syncItem) throws IOException, BusinessException, JSONException {

		try {
			checkCancel();
			// execute returns whatever the Executer returned, here the Boolean from upload.
			boolean result = (Boolean) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
				@Override
				public Object execute() throws IOException, UserCancelException, AuthenticationException,
						BusinessException, JSONException {
					boolean suc = upload(syncItem);
					LogUtil.i("jdoe", "result " + getResult());
					if (!suc && ResultCodeUtil.isResultNetErr(getResult())) {// if failed and network error
						// throw so the network executor handles it
						throw new IOException("Network error,result=" + getResult());
					}
					return suc;
				}
			});
			// successCount grows only when upload returned true.
			if (result) {
				successCount++;
			}
		} catch (final UserCancelException e) {
			setResult(1);
		} catch (FileNotFoundException e) {
			setResult(8);
			LogUtil.w(e);
		} catch (Exception e) {
			setResult(2);
			LogUtil.e(e);
		} finally {
			// Result 1 keeps the item in the upload table with state -102. Any other result
			// finishes it: state -100 when the result is 0, otherwise the result code itself, then
			// it moves to the finish lists on the UI thread.
			if (getResult() != 1) {
				Runnable run = new Runnable() {

					@Override
					public void run() {
						if (getResult() == 0) {
							syncItem.state = -100;
						} else {
							syncItem.state = getResult();
						}
						DiskSyncDataChooser.moveBackupToFinish(syncItem);
						DiskUploadItemDBUtil.getInstance().delUploadItem(syncItem);
						DiskUploadItemDBUtil.getInstance().insertFinish(syncItem);
						syncItem.isFinish = true;
						notifySubProgress(-1234);
					}
				};
				ThreadUtil.runOnUiThread(run);
			} else {
				syncItem.state = -102;
				DiskUploadItemDBUtil.getInstance().updateUploaddItemSate(syncItem);
				notifySubProgress(100);
			}
		}

	}

	private boolean upload(SyncItem syncItem) throws FileNotFoundException, UserCancelException {
		// The state and progress are set before the existence check, so an item with a missing
		// file still passes through state -101.
		syncItem.state = -101;
		notifySubProgress(100);
		// Path and name are joined with the platform separator, so "/sdcard/a" and "b.jpg" give
		// "/sdcard/a/b.jpg".
		File file = new File(syncItem.path + File.separator + syncItem.name);
		// if file is destory when near uploading
		if (!file.exists()) {
			throw new FileNotFoundException("file not found:" + file.getPath());
		}

		long begin = System.currentTimeMillis();
		LogUtil.i(TAG, " start " + syncItem.name);
		FileProgressListener listener = new FileProgressListener();
		checkCancel();
		PilotFuture.PilotResult ret = startFuture(mPilot.uploadUseFile(syncItem, listener));
		LogUtil.i(TAG, " end " + syncItem.name + " cost " + (System.currentTimeMillis() - begin) + " : " + ret.isOK());

		// user cancel should always be cancel
		if (isCancelled() && listener.isFinish()) {
			setResult(1);
			return false;
		} else {
			if (ret.isOK()) {
				// flow grows by the local file length only on success.
				flow += file.length();
				setResult(0);
				return true;
			} else {
				// If the parsed code is a network error, the Executer in uploadOne throws
				// IOException so the executor can handle it.
				setResult(PilotResultCodeUtil.parsePilotResult(ret));
			}
		}
		return false;
	}

}
