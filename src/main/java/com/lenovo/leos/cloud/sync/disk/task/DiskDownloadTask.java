/*
 * Downloads pending items one at a time, in the same shape as the backup task: startDownload takes
 * items from DiskSyncDataChooser until none remain. downloadOne runs download inside
 * networkExecutor and then records the outcome on the UI thread or, after a cancel, only updates
 * the item's stored state. Successful picture downloads trigger a media scan of the storage path
 * at most once per five seconds. notifyFinish requests one more scan when the task ends.
 */
package com.lenovo.leos.cloud.sync.disk.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class DiskDownloadTask extends DiskTask {

	public DiskDownloadTask() {
		super();
	}

	@Override
	protected void startTask() throws IOException, BusinessException, JSONException {
		super.startTask();
		startDownload();
	}

	private void startDownload() throws IOException, BusinessException, JSONException {

		while (true) {
			SyncItem item = DiskSyncDataChooser.getNextDownloadItem();
			if (item == null) {
				// no item and quit
				LogUtil.e("DiskDownloadTask", "no item,quit.");
				break;
			}
			LogUtil.e("DiskDownloadTask", "begin download:" + item.name);
			// Resets the cancel state per item so an earlier cancel does not stop this download.
			mCancelled = false;
			networkExecutor.quitCancel();
			mSyncItem = item;
			downloadOne(item);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	protected void notifyFinish() {
		super.notifyFinish();
		scanFile4Pic();
	}

	private void downloadOne(final SyncItem syncItem) throws IOException, BusinessException, JSONException {

		try {
			checkCancel();
			boolean result = (Boolean) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
				@Override
				public Object execute() throws IOException, UserCancelException, AuthenticationException,
						BusinessException, JSONException {
					boolean result = download(syncItem);
					if (!result && ResultCodeUtil.isResultNetErr(getResult())) {// if failed and network error
						// throw so the network executor handles it
						throw new IOException("Network error,result=" + getResult());
					}
					return result;
				}
			});
			// A picture rescan is considered only for successful downloads.
			if (result) {
				checkAndRefreshPic(syncItem);
				successCount++;
			}
		} catch (final UserCancelException e) {
			setResult(1);
		} catch (FileNotFoundException e) {
			setResult(8);
		} finally {
			// Result 1 keeps the item in the download table with state -102; any other result
			// moves it to the finish lists, with state -100 when the result is 0.
			if (getResult() != 1) {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						if (getResult() == 0) {
							syncItem.state = -100;
						} else {
							syncItem.state = getResult();
						}
						DiskSyncDataChooser.moveDownloadToFinish(syncItem);
						DiskDownloadItemDBUtil.getInstance().delDownloadItem(syncItem);
						DiskDownloadItemDBUtil.getInstance().insertFinish(syncItem);
						syncItem.isFinish = true;
						notifySubProgress(-1234);
					}
				};
				ThreadUtil.runOnUiThread(run);
			} else {
				syncItem.state = -102;
				DiskDownloadItemDBUtil.getInstance().updateDownloadItemSate(syncItem);
				notifySubProgress(100);
			}
		}

	}

	/**
	 * Throttles picture rescans. mLastSingleDownload starts at 0, so the first success always
	 * passes; successes 3000 ms apart leave the second one skipped because 3000 is not above 5000.
	 */
	private static final long REFRESH_PIC_DURATION = 5 * 1000;
	private long mLastSingleDownload = 0;

	private void checkAndRefreshPic(SyncItem item) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - mLastSingleDownload > REFRESH_PIC_DURATION) {
			// The timestamp is updated before the picture check, so a non-picture download also
			// delays the next picture scan by five seconds.
			mLastSingleDownload = currentTime;
			if (isPic(item.type)) {
				scanFile4Pic();
			}
		}
	}

	private boolean isPic(String fileType) {
		// Only the preview type "pic" counts as a picture.
		String type = DiskExtensionUtil.getPreviewType(fileType);
		if ("pic".equals(type)) {
			return true;
		}
		return false;
	}

	private void scanFile4Pic() {
		Context context = ContextUtil.getContext();
		// Without a context no scan is attempted.
		if (context == null) {
			return;
		}
		// From API level 19 the storage path is scanned with MediaScanner; older versions
		// broadcast ACTION_MEDIA_MOUNTED for the whole external storage root.
		if (ApplicationUtil.getSDKVersion() >= 19) {
			MediaScanner ms = new MediaScanner(context);
			File file = new File(DiskStorageUtil.getStoragePath());
			ms.scan(file);
		} else {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	private boolean download(SyncItem syncItem) throws UserCancelException, FileNotFoundException {
		syncItem.state = -101;
		notifySubProgress(100);
		// Path and name are concatenated with no separator, so path is expected to end with one.
		String url = syncItem.path + syncItem.name;
		if (TextUtils.isEmpty(url)) {
			throw new FileNotFoundException("url not found:" + url);
		}

		checkCancel();
		String path = DiskStorageUtil.getStoragePath();
		File storeFile = new File(path);
		// The result of mkdirs is not checked directly; the second existence check decides, and a
		// failure throws, which sets result 8.
		if (!storeFile.exists()) {
			storeFile.mkdirs();
		}
		if (!storeFile.exists()) {
			throw new FileNotFoundException("download file not created");
		}

		FileProgressListener listener = new FileProgressListener();
		PilotFuture.PilotResult ret = startFuture(mPilot.downloadUserFile(syncItem, listener));

		// user cancel should always be cancel
		if (isCancelled() && listener.isFinish()) {
			setResult(1);
			return false;
		} else {
			if (ret.isOK()) {
				// flow grows by the item's recorded size, not by a measured file length.
				flow += syncItem.size;
				setResult(0);
				return true;
			} else {
				setResult(PilotResultCodeUtil.parsePilotResult(ret));
			}
		}
		return false;
	}

}
