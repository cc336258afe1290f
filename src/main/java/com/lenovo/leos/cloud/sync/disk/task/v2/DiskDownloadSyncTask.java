/*
 * Downloads one cloud-disk item into local storage as a single pipeline job step, resuming from
 * any partial file, then renames the finished file into the storage directory. start() begins the
 * job at most once. The step runs download() through the network executor, which receives an
 * IOException only when a failure's result code counts as a network error. processResult() then
 * records the outcome, moves the item to the finished list on the UI thread and notifies the
 * listener. stop() sets isCancel, cancels the executor and job, and turns off requests for the
 * worker thread held in threadId.
 */
package com.lenovo.leos.cloud.sync.disk.task.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.protocol.Protocol;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class DiskDownloadSyncTask extends DiskSyncTask {

	/**
	 * Minimum gap between media scans after successful downloads: 5,000 ms.
	 */
	private static final long REFRESH_PIC_DURATION = 5 * 1000;

	/**
	 * Outcome read by processResult: 0 is success, 1 is cancelled, and any other value is stored
	 * as the item's state.
	 */
	private int result;

	/**
	 * Partial download file; saveData appends to it and download() renames it once complete.
	 */
	private File file;

	private Boolean isRunning = false;
	/**
	 * Id of the worker thread inside the request window, or -1 when there is none; stop() uses it
	 * to turn off that thread's requests.
	 */
	private long threadId = -1;

	private boolean isStarted = false;

	/**
	 * Bytes already on disk plus bytes received so far; it is both the Range start and the saved
	 * progress.
	 */
	private long offsetInPipe = 0;

	private long lastSingleDownload = 0;

	public DiskDownloadSyncTask(SyncItem syncItem,
			ProgressListener progressListener) {
		super(syncItem, progressListener);

		initJob();
	}

	@Override
	public void start() {
		// Holding the isCancel lock keeps a start that races a stop from beginning a cancelled
		// job; isStarted makes repeat calls no-ops.
		synchronized (isCancel) {
			if (!this.isCancel && !isStarted) {
				isStarted = true;
				job.beginJob();
			}

		}
	}

	@Override
	public void stop() {
		synchronized (this.isCancel) {
			// Only the first stop does the cancellation work; threadId > 0 means the step has
			// registered its thread for requests.
			if (!this.isCancel) {
				this.isCancel = true;
				this.networkExecutor.cancel();
				this.job.cancelJob();
				if (threadId > 0) {
					HttpRequestMachine.turnOffRequest(threadId);
				}
			}
		}
	}

	private void initJob() {
		job = new Job();
		job.setPriority(this.syncItem.taskIndex);

		job.addFirstSetp(new DiskDownloadIoJobStep<Void, Void>() {

			@Override
			public Void execute(Void xVal) {
				isRunning = true;

				networkExecutor.init(true, true);

				// Cancel is checked and the thread registered under the same lock as stop(), so
				// either stop sees threadId and turns the request off, or this step sees isCancel
				// and finishes at once.
				synchronized (isCancel) {
					if (isCancel) {
						processResult();
						return null;
					}

					Thread thr = Thread.currentThread();
					threadId = thr.getId();
					HttpRequestMachine.turnOnRequest(threadId);

					// Reset to success before the attempt; any failure overwrites it.
					setResult(0);
				}

				try {
					boolean isSuccess = (Boolean) networkExecutor
							.execute(new NetworkTaskExecutor.Executer() {
								@Override
								public Object execute() throws IOException,
										UserCancelException,
										AuthenticationException,
										BusinessException, JSONException {
									// Exceptions from download() become result codes here rather
									// than propagating, so the executor only sees the IOException
									// thrown for network errors.
									boolean executeTmp = false;
									try {
										executeTmp = download();
									} catch (Exception e) {
										LogUtil.e(e);
										setResult(ResultCodeUtil
												.parseResultCode(e));
									}
									// a network error is rethrown so the executor can handle it
									if (!executeTmp
											&& ResultCodeUtil
													.isResultNetErr(result)) {
										if (!isCancel) {
											throw new IOException(
													"Network error,result="
															+ result);
										}
									}
									return executeTmp;
								}
							});

					if (isSuccess) {
						checkAndRefreshPic(syncItem);
					}
				} catch (UserCancelException e) {

					// A user cancel gives result 1, so processResult leaves the item's database
					// rows untouched.
					setResult(1);
				} catch (FileNotFoundException e) {
					setResult(8);
				} catch (Exception e) {
					LogUtil.e(e);
				} finally {
					processResult();
				}

				return null;
			}
		}, null);

	}

	/**
	 * Cancellation overrides any other result. For any result except 1, the item is moved from the
	 * download table to the finished table with state -100 on success or the error code. The
	 * running state and executor are always released before notifyFinish.
	 */
	private void processResult() {
		if (isCancel) {
			this.setResult(1);
		}

		if (result != 1) {
			if (result == 0) {
				this.syncItem.state = -100;
			} else {
				this.syncItem.state = result;
			}

			DiskDownloadItemDBUtil.getInstance().delDownloadItem(this.syncItem);
			DiskDownloadItemDBUtil.getInstance().insertFinish(this.syncItem);

			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DiskSyncDataChooser.moveDownloadToFinish(syncItem);
					syncItem.isFinish = true;

					notifyProgressInThisThread(true);
				}
			});

		}

		isRunning = false;
		threadId = -1;
		this.networkExecutor.release();

		notifyFinish();
	}

	private void setResult(int res) {
		this.result = res;
	}

	/**
	 * Returns true on success and throws on every failure; the caller turns those exceptions into
	 * result codes.
	 */
	private boolean download() throws Exception {
		this.syncItem.state = -101;

		// Empty only when both path and name are empty strings.
		String url = this.syncItem.path + this.syncItem.name;

		if (TextUtils.isEmpty(url)) {
			throw new FileNotFoundException("url not found:" + url);
		}

		String dirPath = DiskStorageUtil.getStoragePath();
		File dir = new File(dirPath);
		// The result of mkdirs is ignored, so existence is checked again below.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.exists()) {
			throw new FileNotFoundException("download file not created");
		}

		InputStream is = null;

		boolean result = true;
		try {
			this.file = new File(syncItem.getDownloadPath());
			if (this.file.exists()) {
				// Existing bytes become the resume point; a 1,000-byte partial file sends
				// "bytes=1000-".
				offsetInPipe = this.file.length();
			}
			this.syncItem.progress = offsetInPipe;
			this.syncItem.updateProgressPercent();
			notifyProgress(true);

			url = CloudDiskMgrImpl.encodeURI("/dl_router/databox" + url);
			HttpRequestMachine hrm = new HttpRequestMachine();
			BizDiskURIRoller uRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
					url);

			hrm.setRequestIntercepter(new ReadRequestIntercepter());

			// resume from the bytes already written to the partial file
			List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair headerRange = new BasicNameValuePair("Range",
					"bytes=" + offsetInPipe + "-");
			headers.add(headerRange);
			HttpResponse response = hrm.get(uRoller, headers);
			is = AndroidHttpClient.getUngzippedContent(response.getEntity());
			saveData(is);

			String newDesName = DiskStorageUtil.getStoragePath()
					+ syncItem.name;

			// The extension is removed before truncation so it survives; for "a.jpg" the base
			// becomes "a", and ".jpg" is added back afterwards.
			String ext = StringUtils.getFileExtension(newDesName);
			if(!TextUtils.isEmpty(ext))
			{
				newDesName = newDesName.substring(0, newDesName.length() - ext.length() -1);
			}

			// keep the base name within 240 bytes
			while (newDesName.getBytes().length > 240) {
				newDesName = newDesName.substring(0, newDesName.length() - 1);
			}

			if (!TextUtils.isEmpty(ext)) {
				newDesName = newDesName + "." + ext;
			}
			File newDesF = new File(newDesName);
			// The first alternative name uses index 2.
			int i = 1;
			while (newDesF.exists()) {
				i++;
				newDesF = new File(StringUtils.appendFileName(newDesName, i));
			}
			// Comparing canonical paths rejects names whose parts, such as "..", would resolve
			// outside the storage directory.
			if (!isInsideDir(dir, newDesF)) {
				throw new FileNotFoundException("invalid file name:" + syncItem.name);
			}
			// A failed rename becomes a result code through parseResultCode in the executor block.
			boolean isOK = this.file.renameTo(newDesF);
			if (!isOK) {
				throw new FileNotFoundException("rename:ENAMETOOLONG");
			} else {
				syncItem.desDir = newDesF.getAbsolutePath();
				SessionHelper.removeDownloadSyncItemProgress(this.syncItem);
            }
		} finally {
			IOUtil.close(is);
		}
		return result;
	}

	/**
	 * The trailing separator stops a sibling path from matching; without it, base /a/b would
	 * accept /a/bc/x.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void saveData(InputStream is) throws IOException,
			InterruptedException {
		// Opened in append mode so new bytes follow the data already in the partial file.
		OutputStream os = new FileOutputStream(this.file, true);
		final long senseInterval = 1000;
		long startTime = System.currentTimeMillis();
		try {
			byte[] b = new byte[32768];
			int len;
			while ((len = is.read(b, 0, 32768)) != -1) {
				// Checked once per chunk; the RuntimeException becomes a result code, and
				// processResult then sets 1 because isCancel is true.
				if (isCancel) {
					throw new RuntimeException("User cancelled");
				}

				os.write(b, 0, len);

				offsetInPipe += len;
				this.syncItem.progress = offsetInPipe;
				this.syncItem.updateProgressPercent();

				// The listener is notified at most about once per second, while progress is saved
				// to the session after every chunk.
				if (senseInterval < (System.currentTimeMillis() - startTime)) {
					startTime = System.currentTimeMillis();
					notifyProgress(false);
				}

				SessionHelper.writeDownloadSyncItemProgress(this.syncItem, offsetInPipe);
			}
		} finally {
			os.close();
		}
	}

	/**
	 * beforeRequest returns true only for an HttpStatusXXXException and false for any other
	 * exception or null.
	 */
	class ReadRequestIntercepter implements HttpRequestMachine.RequestIntercepter {

		@Override
		public void afterRequest(HttpRequestBase httpRequestBase,
				HttpResponse httpResponse) {
		}

		@Override
		public boolean beforeRequest(HttpRequestBase httpRequestBase,
				Exception e) {
			if (e instanceof HttpStatusXXXException) {
				return true;
			}
			return false;
		}
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	private void checkAndRefreshPic(SyncItem syncItem) {
		long now = System.currentTimeMillis();
		// A second success within 5,000 ms of the last scan skips scanning; the scan covers the
		// whole storage directory, not only the new file.
		if ((now - lastSingleDownload) > REFRESH_PIC_DURATION) {
			lastSingleDownload = now;

			if (isPic(syncItem.type)) {
				scanFile4Pic();
			}
		}
	}

	private boolean isPic(String type) {
		if ("pic".equals(DiskExtensionUtil.getPreviewType(type))) {
			return true;
		}
		return false;
	}

	private void scanFile4Pic() {
		Context ctx = ContextUtil.getContext();
		if (null == ctx) {
			return;
		}
		int sdkVersion = ApplicationUtil.getSDKVersion();
		// From API 19 the storage directory is scanned with MediaScanner; older versions broadcast
		// ACTION_MEDIA_MOUNTED for the external storage root.
		if (sdkVersion >= 19) {
			MediaScanner mMediaScanner = new MediaScanner(ctx);
			mMediaScanner.scan(new File(DiskStorageUtil.getStoragePath()));
		} else {
			ctx.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
	}
}
