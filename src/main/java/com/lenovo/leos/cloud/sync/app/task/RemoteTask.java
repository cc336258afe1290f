/*
 * Runs a server request off the UI thread and passes its outcome to a subclass on the UI thread.
 * doInBackground checks that the server is reachable, fetches a service ticket and passes it to
 * the subclass's execute. It stores the returned JSON string in the shared RemoteResult and turns
 * each failure into a numeric code. onPostExecute hands that result to runOnUi unless the task was
 * cancelled. The nested DownloadTask is an execute that streams an HTTP body into a file,
 * publishing progress and checking the written length against the expected size.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.http.result.RecommendAppResult;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * 通过Asyntask异步的方式请求服务器数据，并根据结果刷新UI
 * 
 */
public abstract class RemoteTask extends AsyncTask<Void, Long, RemoteResult> {
	/**
	 * Filled in doInBackground and passed to onPostExecute. If the task is cancelled before
	 * execute runs, the result is returned in its initial state.
	 */
	protected RemoteResult result = new RemoteResult();
	private Context mContext;

	public RemoteTask(Context context) {
		super();
		this.mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 取消Task
	 */
	public void cancel() {
		// Passes true, so a running worker thread is interrupted; the isCancelled checks in
		// doInBackground and in the download loop then stop the work.
		cancel(true);
	}

	@Override
	protected RemoteResult doInBackground(Void... params) {
		try {
			// An unreachable server is raised as an IOException, so it reaches the network-error
			// branch below with code 4, unless the no-space text matches.
			if (!Utility.isServerReachable(mContext))
				throw new IOException("server is unreachable!");
			String ticket = Utility.getServiceTicket(mContext, "contact.cloud.lps.lenovo.com", true);
			// A cancel arriving while the ticket is fetched skips the request entirely.
			if (!isCancelled()) {
				String responseData = execute(mContext, ticket);
				result.setResult(responseData);
			}
		} catch (STAuthorizationException ae) {
			ae.printStackTrace();
			result.setResult(3L, "");
		} catch (JSONException jsone) {
			jsone.printStackTrace();
			result.setResult(4L, "");
		} catch (IOException ioe) {
			// Exceptions rethrown by DownloadTask land here too. A disk-full message gives code 7
			// with the no-space text instead of the network text.
			if (ExceptionUtils.onNoneSpaceIOException(mContext, ioe))
				result.setResult(7L, mContext.getString(R.string.app_none_space));
			else
				result.setResult(4L, mContext.getString(R.string.net_not_connect));
			ioe.printStackTrace();
		} catch (ServiceException se) {
			se.printStackTrace();
			result.setResult(-1L, "");
		} catch (Exception e) {
			e.printStackTrace();
			result.setResult(6L, "");
		}
		return result;
	}

	@Override
	protected void onPostExecute(RemoteResult result) {
		try {
			// An exception thrown by runOnUi is printed and swallowed, so a failing UI update does
			// not propagate.
			if (!isCancelled())
				runOnUi(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isRunning() {
		// False for both PENDING and FINISHED, and also false after a cancel.
		return !isCancelled() && getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * 执行具体的联网操作并返回json格式的数据。
	 */
	protected abstract String execute(Context context, String ticket) throws Exception;

	/**
	 * 根据请求返回的数据更新UI
	 * 
	 * @param msg 请求结果
	 */
	protected abstract void runOnUi(RemoteResult msg) throws Exception;

	/**
	 * execute is implemented as a file download. Subclasses supply the HTTP response, the expected
	 * byte count and the target file.
	 */
	public static abstract class DownloadTask extends RemoteTask {
		private static final String TAG = "DownloadTask";

		public DownloadTask(Context context) {
			super(context);
		}

		@Override
		protected String execute(Context context, String ticket) throws Exception {
			// Used to report the elapsed download time in the result.
			long start = System.currentTimeMillis();
			RecommendAppResult result = new RecommendAppResult();
			HttpResponse response = executeDownload(context, ticket);
			String s = null;
			File temp = getDownloadFile();
			// An existing file counts as a finished download and the response body is discarded.
			// This is why incomplete files are deleted below.
			if (temp.exists()) {
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				result.setResult(0L, context.getString(R.string.app_recommend_download_ok));
				s = result.toJsonResult();
			} else {
				InputStream in = null;
				FileOutputStream out = null;
				// A non-200 response has its body consumed and leaves the result in its initial
				// state, which is then serialized and returned.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						HttpEntity entity = response.getEntity();
						in = AndroidHttpClient.getUngzippedContent(entity);
						out = getOutputStream(temp);
						// Progress lags the write by one chunk. For a 20 KB body read in 8 KB
						// chunks, the values published are 0, 8192 and 16384.
						byte[] buf = new byte[8 * 1024];
						int len;
						long writeLen = 0;
						while ((len = in.read(buf)) > -1) {
							// Checked once per chunk. The partial file is deleted so that a later
							// run does not treat it as a finished download.
							if (isCancelled()) {
								temp.delete();
								throw new HttpCancelException();
							}
							publishProgress(writeLen); // 发布进度
							out.write(buf, 0, len);
							writeLen += len;
						}
						out.flush();
						// The sizes must match exactly. For example, an expected size of 1000 with
						// 900 bytes written gives code 6 and deletes the file.
						if (getFileSize() == writeLen) {
							result.setResult(0L,
									context.getString(R.string.app_recommend_download_ok), System.currentTimeMillis()
											- start);
						} else {
							Log.e(TAG, "软件下载失败,服务器返回的大小与实际大小不一致." + "服务器返回的大小:" + getFileSize() + ";实际大小:" + writeLen);
							result.setResult(6L,
									context.getString(R.string.app_recommend_download_error),
									System.currentTimeMillis() - start);
							temp.delete();
						}
					} catch (Exception e) {
						// On any failure the no-space code is set if it applies and the partial
						// file is removed. The exception is then rethrown, so doInBackground's
						// catches decide the task's code.
						if (ExceptionUtils.onNoneSpaceIOException(context, e))
							result.setResult(7L, context.getString(R.string.app_none_space), System.currentTimeMillis()
									- start);
						e.printStackTrace();
						temp.delete();
						throw e;
					} finally {
						// Closes both streams on success, on mismatch and on exception.
						IOUtils.cleanup(out, in);
					}
				} else if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				s = result.toJsonResult();
			}
			return s;
		}

		private FileOutputStream getOutputStream(File temp) throws FileNotFoundException {
			// Creates the file, or truncates it if it already exists.
			FileOutputStream out = new FileOutputStream(temp);
			return out;
		}

		protected abstract HttpResponse executeDownload(Context context, String ticket) throws Exception;

		protected abstract long getFileSize();

		protected abstract File getDownloadFile();
	}
}
