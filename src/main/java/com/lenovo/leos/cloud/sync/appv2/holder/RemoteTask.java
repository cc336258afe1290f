/*
 * Base AsyncTask for one remote request, whose subclass supplies the background call and the UI
 * handling. The background step runs execute with a null token and stores the returned JSON, or
 * maps the thrown exception to a code and message, in one shared RemoteResult. The UI step passes
 * that result to runOnUi only if the task was not cancelled, and any exception there is logged.
 */
package com.lenovo.leos.cloud.sync.appv2.holder;

import android.content.Context;
import android.os.AsyncTask;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.appv2.util.ExceptionUtils;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.IOException;

import org.json.JSONException;

public abstract class RemoteTask extends AsyncTask<Void, Long, RemoteResult> {

	private Context mContext;
	/**
	 * One result object per task, filled in doInBackground and handed to onPostExecute.
	 */
	protected RemoteResult result = new RemoteResult();

	public Context getContext() {
		return mContext;
	}

	public RemoteTask(Context context) {
		mContext = context;
	}

	public void cancel() {
		cancel(true);
	}

	protected abstract String execute(Context context, String token) throws JSONException, IOException,
			UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException;

	protected abstract void runOnUi(RemoteResult result) throws JSONException;

	@Override
	protected RemoteResult doInBackground(Void... params) {
		try {
			// A task cancelled before it starts skips the request and returns the empty result.
			if (!isCancelled()) {
				String json = execute(mContext, null);
				result.setResult(json);
			}
		} catch (STAuthorizationException e) {
			LogUtil.w(e);
			result.setResult(3L, "");
		} catch (JSONException e) {
			LogUtil.w(e);
			result.setResult(4L, "");
		} catch (IOException e) {
			LogUtil.w(e);
			// ExceptionUtils decides whether this IO failure means no storage space, which selects
			// code 7 instead of the network message.
			if(ExceptionUtils.onNoneSpaceIOException(mContext,e)){
				result.setResult(7L, mContext.getString(R.string.app_none_space));
			} else {
                result.setResult(4L, mContext.getString(R.string.net_not_connect));
			}
		} catch (ServiceException e) {
			LogUtil.w(e);
			result.setResult(-1L, "");
		} catch (Exception e) {
			LogUtil.w(e);
			result.setResult(6L, "");
		}
		return result;
	}

	@Override
	protected void onPostExecute(RemoteResult result) {
		try {
			if (!isCancelled()) {
				runOnUi(result);
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	public boolean isRunning() {
		// Counts as running only while the status is RUNNING and cancel has not been requested.
		return !isCancelled() && getStatus() == AsyncTask.Status.RUNNING;
	}

}
