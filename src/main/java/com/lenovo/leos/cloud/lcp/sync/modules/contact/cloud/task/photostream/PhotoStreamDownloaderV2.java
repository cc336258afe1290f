/*
 * Worker that downloads contact portraits from two sources without using the base class's single
 * request: items with a path are fetched one by one over HTTP, and items with an object key are
 * fetched in one batch through the portrait file API. Each image is passed, together with this
 * worker, to an AutoCommitPhotoVisitor, which can queue ContentProviderOperations in ops;
 * commitOperation writes them to the contacts provider afterwards. The pool fills the item lists,
 * calls prepare, runs execute on a background thread and polls isFinish. Cancellation is checked
 * between items and also forwarded to the file API's running batch task.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus404Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.impl.simple.LCPFileAPIImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PhotoStreamDownloaderV2 extends PhotoStreamExecutor {
	private AutoCommitPhotoVisitor autoCommitVisitor;

	private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	/**
	 * Not read here; held for the visitor through its getter and setter.
	 */
	private long opsTransactionCounter = 0;

	private ArrayList<DownloadMimeItem> nfsItems = new ArrayList<DownloadMimeItem>();
	private ArrayList<DownloadMimeItem> pilotItems = new ArrayList<DownloadMimeItem>();
	private LCPFileAPIImpl<Entity<MetaInfo>> fileApi = LCPFileAPIImpl.getInstance("portrait");

	/**
	 * Id of the running file API batch task, 0 when none; volatile so a cancel from another thread
	 * sees the id the progress listener sets.
	 */
	public volatile long currentTaskId;

	public static class DownloadMimeItem {
		private String sid;
		private String path;
		private String objectKey;

		public DownloadMimeItem(String sid, String path, String bucketKey) {
			this.sid = sid;
			this.path = path;
			this.objectKey = bucketKey;
		}

		public String getSid() {
			return sid;
		}

		public String getPath() {
			return path;
		}

		public String getObjectKey() {
			return objectKey;
		}

	}

	@Override
	public void execute() throws BusinessException {
		long t0 = System.currentTimeMillis();
		try {
			// Skips the base request path entirely; isFinish is set in finally so the pool's wait
			// loop ends even when a download fails.
			processResponse(null);
		} catch (IOException e) {
			throw new BusinessException(e);
		} finally {
			isFinish = true;
		}
		LogUtil.d("DEBUG_TAG", "downloadTask.execute:" + (System.currentTimeMillis() - t0));
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller bizUri) throws IOException {

		return null;

	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException, BusinessException {
		// Path items are processed before object-key items, and a UserCancelException from the
		// first group stops the second.
		if (nfsItems.size() > 0)
			processNfsPhoto();

		if (pilotItems.size() > 0)
			processPilotPhoto();
	}

	private class PhotoDownloadProgressListener implements ProgressListener {

		@Override
		public void onStart(Bundle bundle) {
			
			// Records the batch task id so cancel can abort it, and cancels at once if
			// cancellation arrived before the task started.
			currentTaskId = bundle.getLong("taskId");
			if (isCanceled())
				fileApi.cancel(currentTaskId);
		}

		@Override
		public void onFinish(Bundle bundle) {
			currentTaskId = 0;
		}

		@Override
		public void onProgress(long arg0, long arg1, Bundle arg2) {
			
		}

		@Override
		public void onSubProgress(long arg0, long arg1, Bundle arg2) {
			
		}

	}

	private void processPilotPhoto() throws UserCancelException {
		// Builds the requested key list and a key-to-sid map; if two items share an object key,
		// the later sid wins in the map.
		List<String> withOutNfsObjectKeyList = new ArrayList<String>();
		final Map<String, String> key2Sid = new HashMap<String, String>();

		for (DownloadMimeItem item : pilotItems) {
			withOutNfsObjectKeyList.add(item.getObjectKey());
			key2Sid.put(item.getObjectKey(), item.getSid());
			if (isCanceled()) {
				throw new UserCancelException();
			}
		}
		fileApi.batchDownload(withOutNfsObjectKeyList, new PhotoDownloadProgressListener(), new BatchResult.BatchDownloadVisitor() {

			@Override
			public void onVisit(String objectKey, byte[] ins) throws IOException, BusinessException {
				String sid = key2Sid.get(objectKey);
				// Returned keys that were not requested, or whose sid is empty, are skipped.
				if (!TextUtils.isEmpty(sid))
					visitPhoto(sid, ins);
			}
		});
	}

	private void processNfsPhoto() throws IOException, BusinessException {
		for (DownloadMimeItem item : nfsItems) {

			try {
				BizURIRoller bizURI4Download = new BizURIRoller(new String[] { "" }, item.getPath());
				byte[] inputStream = httpMachine.getForBytes(bizURI4Download);

				visitPhoto(item.getSid(), inputStream);
				// Cancellation is checked after each photo, so the current photo is always
				// delivered before stopping.
				if (isCanceled()) {
					throw new UserCancelException();
				}
			} catch (HttpStatus404Exception e) {
				LogUtil.w(item.getPath());
				LogUtil.w(e);
				// just ingore
			}
		}

	}

	public void setVisitor(AutoCommitPhotoVisitor visitor) {
		this.autoCommitVisitor = visitor;
	}

	@Override
	public void visitPhoto(String sid, byte[] imageData) throws IOException, BusinessException {
		// Overrides the base visit so images reach the auto-commit visitor along with this worker,
		// letting it add to this worker's ops; setVisitor must have been called first.
		autoCommitVisitor.onVisit(sid, imageData, this);
	}

	@Override
	protected String getBizUrl() {
		return null;
	}

	public interface AutoCommitPhotoVisitor {
		public void onVisit(String sid, byte[] imageData, PhotoStreamDownloaderV2 downloader);
	}

	public void commitOperation() throws ClientDbException {
		// Nothing is committed when the visitor queued no operations.
		if (ops.size() > 0)
			ContactDButil.commitOperations(context, ops);
	}

	public ArrayList<ContentProviderOperation> getOps() {
		return ops;
	}

	public void setOps(ArrayList<ContentProviderOperation> ops) {
		this.ops = ops;
	}

	public long getOpsTransactionCounter() {
		return opsTransactionCounter;
	}

	public void setOpsTransactionCounter(long opsTransactionCounter) {
		this.opsTransactionCounter = opsTransactionCounter;
	}

	public void addPilotMimeIten(DownloadMimeItem downloadMimeItem) {
		pilotItems.add(downloadMimeItem);

	}

	public void addNfsMimeIten(DownloadMimeItem downloadMimeItem) {
		nfsItems.add(downloadMimeItem);

	}

	@Override
	public void cancel() {
		super.cancel();
		// Besides the flag and HTTP abort from the base, this aborts the running batch download
		// once one has started.
		if (currentTaskId > 0)
			fileApi.cancel(currentTaskId);

	}
}
