/*
 * Restores cloud photos into a Photo folder under the external storage root: either every photo
 * the server lists, or only those picked through a list of PhotoChooser objects. Both paths page
 * through the cloud 500 items at a time and refill the shared imageList with one page. That page
 * is then downloaded image by image with retries, so each page is fully handled before the next
 * clear. Counters not declared here (totalCount, successCount, failedCount, flow, result) drive
 * progress, early exit and the statistics event. On finish, the folder is media-scanned and the
 * local photo count is reloaded.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.exception.NetIOException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.ImageManager;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads (restores) photos to the local SD card, serially, in the calling thread.
 */
public class ImageBatchDownloadTask extends ImageTaskAdapter {

	
	private static final String TAG = "ImageBatchDownloadTask";
	public static final int STATUS_ONGOING_BACKUP_DOING = 1005;

	/**
	 * True only for the single-argument constructor; makes startImageTask pick restoreAllImages.
	 */
	private boolean isRestoreAll;
	/**
	 * Holds just the current page; each paged query clears and refills it before startDownload
	 * walks it.
	 */
	private List<ImageInfo> imageList;
	private ImageManager imgManager;
	private List<PhotoChooser> choosers;

	public ImageBatchDownloadTask(Context context) {
		super(context);
		// Every download and the final media scan use this folder; it is also stored through
		// saveRootPath2Setting.
		rootPath = ExternalStorage.getStorageRootPath() +"/Photo/";
		ExternalStorage.saveRootPath2Setting(context,rootPath);
		imageList = new ArrayList<ImageInfo>();

		imgManager = CloudImageManagerImpl.getInstance(context);
		isRestoreAll = true;
	}

	public ImageBatchDownloadTask(Context context, List<PhotoChooser> choosers) {
		this(context);
		this.choosers = choosers;
		isRestoreAll = false;
	}

	@Override
	protected void startImageTask() throws Exception {
		if (!isRestoreAll)
			restoreChosenImages();
		else
			restoreAllImages();
	}

	@Override
	protected void onFinishImageTask() {
		sendBroadcast();
	}
	
	/**
	 * The scan runs asynchronously, and the count reload sleeps 2 seconds on its own thread, so
	 * the finishing thread is not blocked.
	 */
	private void sendBroadcast(){
		//scan sd card dir
		MediaScannerConnection.scanFile(context, new String[] { rootPath }, null, null);
		//refresh photo album number	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utility.sleepForSeconds(2);
				StatisticsInfoDataSource.getInstance(context).loadLocalPhotoNumber();
			}
		}).start();
	}

	@Override
	protected void reaperRecord() {
		// Reports user, photo and failure totals, network type, the outcome code and the
		// milliseconds elapsed since startTime.
		ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
		ReaperUtil.setParam(2, "photoNum", String.valueOf(totalCount));
		ReaperUtil.setParam(3, "failNum", String.valueOf(failedCount));
		ReaperUtil.setParam(4, "NetworkType",Networks.getNetworkName(context));
		ReaperUtil.setParam(5, "description", "");
		ReaperUtil.trackEvent("PCMPhoto", "PTR",String.valueOf(result),(int)(System.currentTimeMillis() - startTime));
	}

	/**
	 * Gives each image in imageList up to three attempts, one second apart. A success breaks out
	 * at once; a ResourceNotFoundException counts a failure with no retry.
	 */
	private void startDownload() throws Exception {
		if (imageList != null) {
			for (ImageInfo imageInfo : imageList) {
				final int maxRetryCount = 3;
				for (int retryCount = 0; retryCount < maxRetryCount && !isCancelled(); retryCount++) {
					try {
						startDownload(imageInfo);
						flow += (long)imageInfo.size;
						successCount++;

						// Progress starts at 5% and maps finished images onto the remaining 95.
						// For example, 100 of 200 done gives (int)(0.5*95)+5 = 52.
						notifyProgress((int) (((double) (successCount + failedCount) / totalCount) * 95) + 5);

						break;
					} catch (IOException e) {
						// An out-of-space error or a FileNotFoundException aborts the whole
						// restore without further retries.
						if (hasThrowException(e)){
							throw e;
							
						}
						// Only the third failed attempt counts the image as failed and sets result
						// to 3.
						if (retryCount == 2) {
							failedCount++;
							result = 3;
							Log.e(TAG, "download failed url:" + imageInfo.downUrl);
							ioeFailedCount++;
							// stop the whole restore after too many failed downloads
							int threshold = 10;
							ReaperUtil.traceThrowableLog(e);
							// Once more than 10 images have failed this way, the restore stops by
							// rethrowing.
							if (ioeFailedCount > threshold) {
								throw e;
							}
						}
						Utility.sleepForSeconds(1);
					} catch (ResourceNotFoundException e) {
						failedCount++;
						result = 505;
						break;
					}
				}
				// A cancel during retries ends the attempt loop, and the cancel is raised here.
				if (isCancelled())
					throw new UserCancelException();
			}
		}
	}
	
	private boolean hasThrowException(IOException e) {
		return ExceptionUtils.onNoneSpaceIOException(context, e)||e instanceof FileNotFoundException;
	}

	/**
	 * totalCount is summed from all choosers first, so progress and the early return span every
	 * album.
	 */
	private void restoreChosenImages() throws Exception {

		for (PhotoChooser pc : choosers) {
			totalCount += pc.getChoiceCount();
		}
		notifyProgress(5);

		for (PhotoChooser pc : choosers) {
			if (pc.getChoiceCount() == 0)
				continue;

			if(isCancelled())
				throw new UserCancelException();
			
			int albumImgCount = pc.getAlbumImageCount();

			final int pageSize = 500;
			if (albumImgCount > pageSize) {
				// For example, 1200 album images give 1200/500+1 = 3 pages at offsets 0, 500 and
				// 1000.
				int partitionCount = albumImgCount / pageSize + 1;
				int partitionSize = pageSize;
				for (int i = 0; i < partitionCount; i++) {
					if(isCancelled())
						throw new UserCancelException();
					
					int offset = i * pageSize;
					pagedDownloadImages(pc, offset, partitionSize);
					// Returning here ends the whole method, because totalCount already covers
					// every chooser.
					if (successCount + failedCount >= totalCount)
						return;
				}
			} else
				pagedDownloadImages(pc, 0, pageSize);
		}
	}
	
	private void checkCancelled() throws UserCancelException{
		if(isCancelled())
			throw new UserCancelException();
	}

	/**
	 * Fetches one page of an album and keeps only the images the chooser selected. Cancellation is
	 * checked before the fetch, after it, and per item.
	 */
	public void pagedDownloadImages(PhotoChooser pc, int offset, int limit) throws Exception {
		checkCancelled();
		
		imageList.clear();
		List<ImageInfo> list = imgManager.getImageListByAlbumKey(pc.getAlbumKey(), offset, limit);

		checkCancelled();
		
		if (list != null) {
			for (ImageInfo img : list) {
				checkCancelled();
				if (pc.isChoseImage(img)) {
					imageList.add(img);
				}
			}
		}
		if (imageList.size() > 0) {
			startDownload();
		}
	}

	/**
	 * The first query also sets totalCount from the server's total, which decides how many further
	 * pages are fetched.
	 */
	private void restoreAllImages() throws Exception {

		final int pageSize = 500;
		int offset = 0;
		int limit = pageSize;
		pagedQueryImages(offset, limit);
		
		if(totalCount > pageSize){
			// For example, a total of 1200 gives 3 partitions; the loop starts at 1, so it fetches
			// offsets 500 and 1000.
			int partitionCount = totalCount / pageSize + 1;
			int partitionSize = pageSize;
			for(int i = 1; i < partitionCount; i++){
				if(isCancelled())
					throw new UserCancelException();
				
				offset = i * pageSize;
				pagedQueryImages(offset, partitionSize);
				if (successCount + failedCount >= totalCount)
					return;
			}
		}
	}

	/**
	 * Any nonzero result code becomes an IOException and ends the restore.
	 */
	private void pagedQueryImages(int offset, int limit) throws Exception,
			JSONException {
		if (isCancelled())
			throw new UserCancelException();

		String uri = "v2/photorevert?gzip=true" + "&offset=" + offset
				+ "&limit=" + limit;
		HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context, uri);

		String respStr = BaseNetWorker.doGet(context, uriMaker, true);
		if (isCancelled())
			throw new UserCancelException();

		JSONObject json = new JSONObject(respStr);
		// This local result shadows the task's result field.
		int result = json.getInt("result");
		if (result == 0) {
			// Only the first page sets the total, so later pages cannot change the page count
			// mid-run.
			if (totalCount == 0) {
				totalCount = json.getInt("total");
			}

			JSONArray arr = json.getJSONArray("photolist");
			imageList.clear();

			for (int i = 0; i < arr.length(); i++) {
				ImageInfo info = ImageInfo.fromJson(arr.getString(i));
				imageList.add(info);
			}
			startDownload();
		} else {
			throw new IOException("failed to load download url");
		}
	}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Streams one image into rootPath. On any exception the partial file is removed and the
	 * exception is rethrown, so the caller can retry.
	 */
	private void startDownload(ImageInfo imageInfo) throws Exception {
		HttpResponse resp = BaseNetWorker.doGetResponse(context,
				imageInfo.downUrl, netCancelLister);
		checkCancelled();
		
		// A null response or a non-200 status returns normally without writing a file.
		if (resp != null
				&& resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			FileOutputStream fileOutputStream = null;
			InputStream is = null;
			File targetFile = null;
			try {
				File rootFile = new File(rootPath);
				if (!rootFile.exists()) {
					// Reported as FileNotFoundException so hasThrowException aborts the restore
					// rather than retrying.
					if (!rootFile.mkdirs()) {
						throw new FileNotFoundException();
					}
				}
				String title = PhotoUtils.filterFileName(imageInfo.title);
				targetFile = getTargetFile(title);
				// A name clash inserts "-" plus the current milliseconds before the extension,
				// e.g. a.jpg becomes a-<millis>.jpg.
				if (targetFile.exists()) {
					int extIdx = title.lastIndexOf('.');
					if (extIdx >= 0) {
						title = title.substring(0, extIdx)
								+ "-"
								+ System.currentTimeMillis()
								+ title.substring(extIdx);
					} else {
						title = title + "-" + System.currentTimeMillis();
					}
					targetFile = getTargetFile(title);
				}
				fileOutputStream = new FileOutputStream(targetFile);

				int downloadedSize = 0;
				int totalSize = imageInfo.size;
				byte tmp[] = new byte[BUFFER_SIZE];

				is = AndroidHttpClient.getUngzippedContent(resp.getEntity());

				int curReadSize = 0;
				while ((curReadSize = is.read(tmp, 0, BUFFER_SIZE)) > 0) {
					checkCancelled();
					
					downloadedSize += curReadSize;
					fileOutputStream.write(tmp, 0, curReadSize);
					// Percent of the expected size, e.g. 2048 of 8192 bytes gives 25.
					notifyTransferProgress((int) (((double) downloadedSize / totalSize) * 100));
				}
				fileOutputStream.flush();
				// A byte count differing from the cloud size is treated as a network error, which
				// deletes the file below.
				if (downloadedSize != totalSize) {
					StringBuilder errInfo = new StringBuilder();
					errInfo.append("ImageInfo,id:").append(imageInfo._id)
							.append(",url:").append(imageInfo.downUrl);
					errInfo.append(";download error, cloud size:")
							.append(totalSize).append(",read size:")
							.append(downloadedSize);
					throw new NetIOException(errInfo.toString());
				}

			} catch (Exception e) {
				if (targetFile != null && targetFile.exists()) {
					targetFile.delete();
				}
				ReaperUtil.traceThrowableLog(e);
				throw e;
			} finally {
				StreamUtil.close(fileOutputStream);
				// The input stream is closed asynchronously, while the output stream is closed in
				// place.
				StreamUtil.asynchronousClose(is);
			}
		}
	}

	private File getTargetFile(String title) {
		return new File(new File(rootPath), title);
	}

	@Override
	public void cancel() {
		super.cancel();
	}

}
