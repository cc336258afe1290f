/*
 * Downloads one cloud file into a partial file, resuming from that file's current length with an
 * HTTP Range request, then renames it into the storage folder. TaskExecutor submits it, and call
 * runs on a pool thread. cancel may come from another thread: it sets the volatile flag checked in
 * the copy loop, stops the request for the recorded thread id, and cancels the future. Progress
 * goes to the listener at most about once per NOTIFY_INTERVAL milliseconds, and it is saved to
 * SessionHelper after every chunk.
 */
package com.lenovo.leos.cloud.sync.disk.pilot.thread;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.protocol.Protocol;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class Read4FileTask implements ThreadTask {

	private static long NOTIFY_INTERVAL = 1000;

	private static final String TAG = "Read4FileTask";

	/**
	 * Volatile because cancel writes it on another thread while saveData reads it in its loop.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until call starts, so cancel only turns off a request once one exists.
	 */
	private Long threadId ;
	private Future<String> future ;
	private SyncItem syncItem;

	private ProgressListener progressListener;
	private  String taskUrl;
	public Future<String> getFuture() {
		return future;
	}

	public void setFuture(Future<String> future) {
		this.future = future;
	}

	/**
	 * Bytes in the partial file so far: its starting length plus every chunk written since.
	 */
	long offsetInPipe = 0;
	File file ;

	public Read4FileTask(SyncItem syncItem, ProgressListener progressListener){
		cancelled = false;
		this.syncItem = syncItem;
		this.progressListener = progressListener;
	}

	@Override
	public String call() throws Exception{
		// The id is recorded before turnOnRequest so that cancel can switch off the request for
		// this thread.
		threadId = Thread.currentThread().getId();
		HttpRequestMachine.turnOnRequest(threadId);//初始化 
		startDownload();
		// The URL comes from the roller's current URI after the download, or "" if it has none.
		taskUrl = URIRollerUtil.currentRolledUri() == null ? "" : URIRollerUtil.currentRolledUri().toString();
		return taskUrl;
	}
	
	private void startDownload() throws Exception {
		InputStream inputStream = null;
		try {
			file = new File(syncItem.getDownloadPath());
			if (file.exists()){
				// An existing partial file sets the resume point, so a 1048576-byte file leads to
				// the header "bytes=1048576-".
				offsetInPipe = file.length();
			}
			syncItem.progress = offsetInPipe;
			syncItem.updateProgressPercent();
			progressListener.onStart(null);
			
			String urlPath = syncItem.path + syncItem.name ;
			final String decodePath = CloudDiskMgrImpl.encodeURI("/dl_router/databox" + urlPath);
			HttpRequestMachine hrm = new HttpRequestMachine();
			URIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, decodePath);
			LogUtil.i(TAG, "uriRoller " + uriRoller.toString());
			hrm.setRequestIntercepter(new ReadRequestIntercepter());
			List<BasicNameValuePair> reqHeaders = new ArrayList<BasicNameValuePair>();
			reqHeaders.add(new BasicNameValuePair("Range","bytes="+ offsetInPipe +"-"));
			HttpResponse httpResponse = hrm.get(uriRoller, reqHeaders);
			LogUtil.i(TAG, "request " + uriRoller.roll(null) + " :  " + "ResponseLength:" + String.valueOf(httpResponse.getFirstHeader("Content-Length")));
			// Unzips the body if the response is gzip-encoded before it is written to disk.
			inputStream = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
			saveData(inputStream);
			//文件名超过240个字节时截断，保留后缀名
			String storagePath = DiskStorageUtil.getStoragePath();
			String name = storagePath+syncItem.name;
			String postfix = StringUtils.getFileExtension(name);
			// The extension is removed before trimming so that it survives: for "x.txt", "x" is
			// trimmed until it fits in 240 bytes and then ".txt" is added back.
			if (!TextUtils.isEmpty(postfix)){
				name = name.substring(0, name.length()-postfix.length()-1);
			}
			// Counts bytes in the default charset, so multibyte characters are removed one at a
			// time until the byte length is 240 or less.
			while (name.getBytes().length > 240){
				name = name.substring(0, name.length()-1);
			}
			if (!TextUtils.isEmpty(postfix)){
				name = name + "." +postfix;
			}
			File newFile = new File(name);
			// Starts at 1 and pre-increments, so the first alternative name tried uses 2.
			int id = 1;
			//重名时从序号2开始追加
			while (newFile.exists()) {
				newFile = new File(StringUtils.appendFileName(name, ++id));
			}
			// Canonical paths resolve ".." and links, so a name that leads out of the storage
			// folder is rejected before the rename.
			if (!isInsideFolder(new File(storagePath), newFile)) {
				throw new IOException("Invalid file name: " + syncItem.name);
			}
			// The rename can fail, for example when the name is still too long for the file
			// system, and this is reported as an exception.
			boolean success = file.renameTo(newFile);
			if(!success){
				throw new FileNotFoundException("rename:ENAMETOOLONG");
			}
			syncItem.desDir = newFile.getAbsolutePath();
			progressListener.onFinish(null);
			// The saved progress is cleared only after the final rename succeeds, so a failed run
			// can still resume.
			SessionHelper.removeDownloadSyncItemProgress(syncItem);
		} catch (Exception e) {
			LogUtil.w(e);
			// The exception is logged and rethrown, so the future fails with it.
			throw e;
		}finally {
			IOUtil.close(inputStream);
		}
	}

	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops "/a/Disk" from matching "/a/DiskOther/f".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	class ReadRequestIntercepter implements HttpRequestMachine.RequestIntercepter {

		@Override
		public boolean beforeRequest(HttpRequestBase request, Exception e) {
			// Returns true only for an HttpStatusXXXException; any other exception, or null, gives
			// false.
			if (e instanceof HttpStatusXXXException) {
				return true;
			} else
				return false;
		}

		@Override
		public void afterRequest(HttpRequestBase request, HttpResponse response) {
		}

	}

	
	private void saveData(InputStream inputStream) throws IOException, InterruptedException {
		// Opens in append mode so new bytes follow the bytes already in the partial file.
		FileOutputStream fout = new FileOutputStream(file, true);
		long time = System.currentTimeMillis();
		int len = 0;
 
		try {
			byte[] data = new byte[32768];
			while ((len = inputStream.read(data, 0, 32768)) != -1) {
				fout.write(data, 0, len);
				// The check comes after the write, so the chunk just read is kept on disk when a
				// cancel stops the loop.
				if (cancelled)
					throw new InterruptedException("User cancelled");
				offsetInPipe += len;
				syncItem.progress = offsetInPipe;
				syncItem.updateProgressPercent();
				// Throttles listener calls to about one per second; the session write below still
				// happens on every chunk.
				if (NOTIFY_INTERVAL < (System.currentTimeMillis() - time)) {
					progressListener.onProgress(offsetInPipe, syncItem.size, null);
					time = System.currentTimeMillis();
				}
				SessionHelper.writeDownloadSyncItemProgress(syncItem, offsetInPipe);
			}
		} finally {
			fout.close();
		}
	}

	@Override
	public Long getThreadId() {
		return threadId;
	}

	@Override
	public boolean isDone() {
		return future.isDone() ;
	}


	@Override
	public String get()  throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public  void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (getThreadId() != null) {
			HttpRequestMachine.turnOffRequest(getThreadId());
		}
		// The flag and turnOffRequest act inside the running download, and the future cancel marks
		// the task cancelled.
		future.cancel(mayInterruptIfRunning);
	}

	@Override
	public  String getTaskUrl(){
		return taskUrl;
	}

}
