/*
 * Runs one image sync job in a fixed sequence that subclasses fill in. start resets the counters
 * and flags, checks that the server is reachable, calls startImageTask, and turns any thrown
 * exception into a numeric result code. In its finally block it records the end time, lets
 * cancellation override the result, notifies finish and calls reaperRecord. Progress is reported
 * only as 0 while the status is 1 and as 100 once it is 10000, and the finish bundle carries the
 * counts, the flow, the time cost and the Photo folder path.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.manager.ImageManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public abstract class ImageTaskAdapter extends TaskAdapter {

	private static final String TAG = "ImageTaskAdapter";
	protected int totalCount;
	protected int successCount;
	protected int failedCount;
	protected int curCount;
	protected int ioeFailedCount;

	protected String rootPath = "";

	protected String currentUser;

	protected ImageManager imgManager;

	protected long startTime;
	protected long endTime;

	public ImageTaskAdapter(Context context) {
		super(context);
	}

	@Override
	public int start() {
		try {
			// resetStatus must come first so that counters, result and cancelled left over from an
			// earlier run do not carry into this one.
			resetStatus();
			startTime = System.currentTimeMillis();
			// An unreachable server is raised as a bare IOException, so it ends in the IOException
			// branch below and usually yields result 3.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			startImageTask();
		} catch (UserCancelException e) {
			result = 1;
		} catch (STAuthorizationException e) {
			result = 4;
		} catch (ResourceNotFoundException e) {
			result = 505;
		} catch (JSONException jsone) {
			ReaperUtil.traceThrowableLog(jsone);
			result = 3;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			ReaperUtil.traceThrowableLog(ioe);
			// The no-space check runs before the FileNotFoundException test, so a no-space
			// condition gives 501 even when the exception is a FileNotFoundException.
			if (hasThrowException(ioe)) {
				result = 501;
			} else if (ioe instanceof FileNotFoundException) {
				result = 505;
			} else {
				result = 3;
			}
		} catch (ServiceException e) {
			result = 500;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			result = 2;
		} finally {
			endTime = System.currentTimeMillis();
			// Cancellation wins over any error, so a cancel followed by a JSONException gives 1
			// instead of 3.
			result = isCancelled() ? 1 : result;
			notifyFinish();
			reaperRecord();
		}

		// The return value is always 0, and callers read result to learn the outcome.
		return 0;
	}

	/**
	 * A true answer from ExceptionUtils means the IOException counts as a no-space failure, which
	 * maps to result 501.
	 */
	private boolean hasThrowException(IOException ioe) {
		return ExceptionUtils.onNoneSpaceIOException(context, ioe);
	}

	protected abstract void startImageTask() throws Exception;

	protected abstract void reaperRecord();

	protected void resetStatus() {
		totalCount = 0;
		successCount = 0;
		failedCount = 0;
		realFlow = 0;
		flow = 0;
		result = 0;
		ioeFailedCount = 0;
		endTime = 0;
		// Clearing cancelled here lets a task that was cancelled be started again.
		cancelled = false;
		progressStatus = 1;
		currentUser = Utility.getUserName(context);
		setProgressStatus(1);
	}

	@Override
	public String getStatusDiscription(int status) {
		return "";
	}

	protected void setProgressStatus(int progressStatus) {
		notifySubProgress(1f);
		this.progressStatus = progressStatus;
		if (progressStatus == 10000) {
			notifySubProgress(1f);
		}
	}

	/**
	 * The progress argument is ignored: only status 1 reports 0, status 10000 reports 100, and any
	 * other status reports nothing.
	 */
	protected void notifySubProgress(float progress) {
		switch (progressStatus) {
		case 1:
		    notifyProgress(0);
			break;
		case 10000:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	
	 @Override
	     protected void notifyFinish() {
	         // The status is set before notifySubProgress, so finish always reports 100 before the
	         // subclass hook and super.notifyFinish run.
	         progressStatus = 10000;
	         notifySubProgress(1);
	         onFinishImageTask();
	         super.notifyFinish();
	     }

	protected void onFinishImageTask() {
	}

	 @Override
	     public void cancel() {
	         // Running work stops only where it checks isCancelled or cancelled, and start then
	         // keeps result 1.
	         cancelled = true;
	         result = 1;
	     }

	@Override
	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putInt("countOfTotal", totalCount);
		bundle.putInt("countOfAdd", successCount);
		bundle.putInt("failedCount", failedCount);
		bundle.putLong("flow", flow);
		bundle.putLong("realFlow", flow);
		// The time cost is measured when the bundle is built, not from endTime.
		bundle.putLong("timeCost", System.currentTimeMillis() - startTime);

		String tempPath = BackupLocationHelper.getWrappedStorage(context) + "/Photo/";

		bundle.putString("data", tempPath);
		Log.d(TAG, "finish, cancel:" + cancelled + ",success:" + successCount + ",failed:" + failedCount + ",flux:" + realFlow + ",time:" + (endTime - startTime));

	}
}
