/*
 * Spreads photo download items over a fixed set of PhotoStreamDownloaderV2 workers, runs each
 * worker on its own LeRunnable, polls until all report finished, then commits the contact
 * operations each worker collected. Call setVisitor and setPortraitList before execute. execute
 * returns 0 on success, 699 if a worker raised BusinessException, or 2 for any other exception,
 * and a later failure overwrites an earlier one.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import android.text.TextUtils;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderV2.DownloadMimeItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoStreamDownloaderPool {
	private static final int DEFAULT_POOL_SIZE = 3;

	private List<PhotoStreamDownloaderV2> pool;
	private int result = 0;

	public PhotoStreamDownloaderPool(int size) {
		pool = new ArrayList<PhotoStreamDownloaderV2>(size);
		for (int i = 0; i < size; i++) {
			pool.add(new PhotoStreamDownloaderV2());
		}
	}

	public PhotoStreamDownloaderPool() {
		this(DEFAULT_POOL_SIZE);
	}

	public void setPortraitList(List<DownloadMimeItem> downloadMimeItems) {
		for (int i = 0; i < downloadMimeItems.size(); i++) {
			
			DownloadMimeItem downloadMimeItem = downloadMimeItems.get(i);
			// Round-robin assignment: with 3 workers, items 0 to 4 go to workers 0, 1, 2, 0, 1; an
			// item with both a path and an object key is queued on both lists of the same worker.
			int currentIndex = i % pool.size();
			PhotoStreamDownloaderV2 currentPortrait = pool.get(currentIndex);
			if (!TextUtils.isEmpty(downloadMimeItem.getPath())) {
				currentPortrait.addNfsMimeIten(downloadMimeItem);
			} 
			if (!TextUtils.isEmpty(downloadMimeItem.getObjectKey())) {
				currentPortrait.addPilotMimeIten(downloadMimeItem);
			}
		}
	}

	public int execute() throws ClientDbException {
		for (final PhotoStreamDownloaderV2 downloder : pool) {
			// prepare marks the worker unfinished before its thread starts, so the wait loop below
			// cannot see the initial finished flag and return early.
			downloder.prepare();
			LeRunnable lr = new LeRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						downloder.execute();
					} catch (BusinessException e) {
						LogUtil.e(e);
						result = 699;
					} catch (Exception e) {
						LogUtil.e(e);
						result = 2;
					}
				}
			}, "photoDownloader");
			lr.start(2);
		}

		// Operations are committed only after every worker has stopped, and on this calling
		// thread, so commits run after all downloads have ended.
		waitDownloadFinish();
		flushOperations();
		return result;
	}

	private void waitDownloadFinish() {
		boolean isFinish = true;
		while (true) {
			isFinish = true;
			for (PhotoStreamDownloaderV2 downloader : pool) {
				if (downloader.isFinish() == false) {
					isFinish = false;
					break;
				}
			}

			// Polls every 500 ms; an interruption is printed and polling continues, so this
			// returns only once every worker is finished.
			if (isFinish == false)
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			else
				break;
		}
	}

	private void flushOperations() throws ClientDbException {
		for (PhotoStreamDownloaderV2 downloader : pool) {
			downloader.commitOperation();
		}

	}

	/**
	 * cancel all thread
	 */
	public void cancel() {
		// Finished workers are skipped; cancelling sets a worker's flag, aborts its in-flight HTTP
		// request and cancels any running batch download.
		for (PhotoStreamDownloaderV2 downloader : pool) {
			if (downloader.isFinish() == false) {
				downloader.cancel();
			}
		}
	}

	public void setVisitor(PhotoStreamDownloaderV2.AutoCommitPhotoVisitor visitor) {
		for (PhotoStreamDownloaderV2 downloder : pool) {
			downloder.setVisitor(visitor);
		}
	}

}
