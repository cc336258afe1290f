/*
 * Backs up local photos to the cloud photo service, sending one image per multipart HTTP POST.
 * startImageTask either walks every local image or only the images picked through a list of
 * PhotoChooser objects. It fetches them in pages of 500 and hands each page to pagedUpload, which
 * calls upload per image, updates the success and failure counters and broadcasts progress.
 * prepareUpload must run before any upload to set up the HTTP client, the cached server config,
 * the upload URI, the quality setting and a per-thread temp file used for recompressed images. The
 * shared result code records the outcome and at some values stops the loops early;
 * startImageTask's finally block always persists the private DB and deletes the temp file.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.dao.mock.PrivateDBProvider;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageFileBody;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.manager.impl.LocalImageManagerImpl;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量上传图片任务
 * 
 */
public class ImageBatchUploadTask extends ImageTaskAdapter implements
		ImageFileBody.TransferProgressListener {

	private static final String TAG = "ImageBatchUploadTask";
	public static final int UPLOAD_TYPE_HTTP = 1;
	public static final int UPLOAD_TYPE_PILOT = 2;

	public static final int RETRY_TIMES = 2;

	/**
	 * Read from the AUTO_PHOTO_QUALITY setting in prepareUpload (default 10); only the value 6
	 * turns on recompression in validateImageInfo.
	 */
	private int uploadQuality = 0;

	/**
	 * Reused for every page: pagedBackupImages clears and refills it, while the backup-all path
	 * replaces it with the list returned by the image manager.
	 */
	private List<ImageInfo> uploadImageQueue = null;
	private List<PhotoChooser> photoChoosers = null;

	private HttpClient client = null;
	private HttpPost httpPost = null;
	/**
	 * One temp JPEG path per task, overwritten by each recompressed image and deleted in onFinish;
	 * it stays null when prepareUpload never ran.
	 */
	private String tmpFileName = null;
	private boolean isBackupAll = false;
	private HttpURIMaker uriMaker = null; 
	/**
	 * Fetched once and kept; a failed fetch leaves it null so the next prepareServerConfig tries
	 * again.
	 */
	protected JSONObject serverConfig = null;

	/**
	 * Used on its own, this constructor puts the task in backup-all mode; the chooser constructor
	 * switches the flag back off.
	 */
	public ImageBatchUploadTask(Context ctx) {
		super(ctx);
		imgManager = LocalImageManagerImpl.getInstance(ctx);
		isBackupAll = true;
	}

	public ImageBatchUploadTask(Context ctx, List<PhotoChooser> photoChoosers) {
		this(ctx);
		this.photoChoosers = photoChoosers;
		isBackupAll = false;
	}

	@Override
	protected void startImageTask() throws Exception {
		// The finally block runs even when an upload throws, so the DB is persisted and the temp
		// file removed on every exit path.
		try {
			if (!isBackupAll) {
				backupImagesByChoice();
			} else {
				backupAllImages();
			}
		} finally {
			PrivateDBProvider.persist(context);
			if (this.successCount > 0) {
				StatisticsInfoDataSource.getInstance(context)
						.loadCloudPhotoNumber();
			}
			// When no image was counted at all, the run is reported as 505.
			if (this.totalCount + this.successCount + this.failedCount == 0) {
				this.result = 505;
			}
			onFinish();
		}

	}
	
	private void backupImagesByChoice() throws Exception {

		// Summing the chosen counts first gives broadcastProgress its denominator before any image
		// is sent.
		for (PhotoChooser choose : this.photoChoosers) {
			totalCount = totalCount + choose.getChoiceCount();
		}
		prepareUpload();
		uploadImageQueue = new ArrayList<ImageInfo>();
		for (PhotoChooser choose : this.photoChoosers) {
			if (choose.getChoiceCount() == 0) {
				continue;
			}

			if (result == 405 || cancelled
					|| result == 501) {
				break;
			}

			// Albums over 500 images are read in pages; e.g. 1200 images gives times = 3 and
			// offsets 0, 500, 1000.
			int count = choose.getAlbumImageCount();
			if (count > 500) {
				int times = count / 500 + 1;
				int limit = 500;
				for (int i = 0; i < times; i++) {
					if (cancelled) {
						break;
					}
					int offset = i * 500;
					pagedBackupImages(choose, offset, limit);
					// This return leaves every remaining album as well, once the handled count
					// reaches the chosen total.
					if (successCount + failedCount >= totalCount) {
						return;
					}
				}
			} else {
				pagedBackupImages(choose, 0, 500);
			}
		}
	}

	/**
	 * Keeps only the images on this page that the chooser marks as selected, then uploads them.
	 */
	public void pagedBackupImages(PhotoChooser choose, int offset, int limit)
			throws Exception {
		uploadImageQueue.clear();
		List<ImageInfo> tmpList = this.imgManager.getImageListByAlbumKey(
				choose.getAlbumKey(), offset, limit);
		if (tmpList != null) {
			for (ImageInfo imgInfo : tmpList) {
				if (choose.isChoseImage(imgInfo)) {
					uploadImageQueue.add(imgInfo);
				}
			}
		}
		if (uploadImageQueue.size() > 0) {
			this.pagedUpload(choose);
		}
	}

	public void pagedUpload(PhotoChooser choose) throws Exception {
		int uploadCount = 0;
		for (ImageInfo info : uploadImageQueue) {
			// A failure sets result to 2 only while it is still 0, so a more specific code from
			// validateImageInfo or checkResponse is kept.
			if (!upload(info)) {
				failedCount++;
				result = result == 0 ? 2
						: result;
			} else {
				successCount++;
				uploadCount++;
				info.isBackup = 1;
			}
			this.broadcastProgress();
			// 405, 501 and cancellation end the page early; images left in the queue are not
			// counted as failed.
			if (result == 405 || cancelled || result == 501) {
				break;
			}
		}
		// The album's backup count grows only by the images that actually succeeded in this page.
		if (choose != null) {
			Album album = choose.getAlbum();
			if (album != null) {
				album.setBackupImagesCount(
						choose.getAlbum().getBackupImagesCount() + uploadCount);
			}
		}
	}

	private void backupAllImages() throws Exception {
		try {
			// Index 1 of the statistics array is used as the total number of images to back up.
			int[] statis = this.imgManager.getAlbumStatistics();
			totalCount = statis[1];
			// Returning here skips prepareUpload, so tmpFileName stays null and onFinish has
			// nothing to delete.
			if (totalCount == 0) {
				result = 110;
				return;
			}
			// Clears any earlier code so pagedUpload's failure rule can set 2 on the first
			// failure.
			result = 0;
		} catch (Exception e) {
			ReaperUtil.traceThrowableLog(e);
			this.result = 110;
			return;
		}

		prepareUpload();
		if (totalCount > 500) {
			int times = totalCount / 500 + 1;
			int limit = 500;
			for (int i = 0; i < times; i++) {
				if (cancelled) {
					break;
				}
				int offset = i * 500;
				pagedBackupAllImages(offset, limit);
				if (successCount + failedCount >= totalCount) {
					break;
				}
			}
		} else {
			// At 500 images or fewer the whole list is fetched in one call; a null list from a
			// failed query counts as nothing to upload.
			uploadImageQueue = this.queryBackupImageList();

			if (uploadImageQueue == null || uploadImageQueue.size() == 0) {
				return;
			}

			this.pagedUpload(null);
		}
	}

	private void pagedBackupAllImages(int offset, int limit) throws Exception {
		uploadImageQueue = this.imgManager.getAllImageList(offset, limit);
		if (uploadImageQueue == null || uploadImageQueue.size() == 0) {
			return;
		}
		this.pagedUpload(null);
	}

	protected void prepareUpload() throws Exception {
		// A 3 left by upload's final retry of a protocol or null-pointer error makes a later
		// preparation fail at once.
		if (this.result == 3) {
			throw new IOException();
		}
		prepareHttpClient();
		prepareServerConfig();
		uriMaker = Utility.getPhotoURIMaker(context, "v2/photoupload");		
		uploadQuality = SettingTools.readInt(context,
				"AUTO_PHOTO_QUALITY",
				10);
		// The thread id in the name keeps tasks on different threads from writing the same temp
		// file.
		tmpFileName = ExternalStorage.getStorageRootPath()
				+ "/data/com.lenovo.leos.cloud.sync/images" + File.separator
				+ "tmpUpload" + Thread.currentThread().getId() + ".jpg";
	}
	
	private void prepareServerConfig() throws Exception {
		if (serverConfig == null) {
			try {
				HttpURIMaker tmp = Utility.getPhotoURIMaker(context, "v2/netdisk/config");
				String content = BaseNetWorker.doGet(context, tmp);
				serverConfig = new JSONObject(content);
			} catch (Exception e) {
				serverConfig = null;
				throw e;
			}

		}
	}
	
	protected void prepareHttpClient() {
		client = AndroidHttpClientFactory.getAndroidHttpClient(context);
	}

	/**
	 * Builds one POST whose multipart body streams the file at tmpUploadFilePath, reporting bytes
	 * through onTransferProgress. It then tries at most RETRY_TIMES (2) times. A 200 is settled by
	 * checkResponse, a 401 refreshes the token and retries once, and any other status throws
	 * ServiceException.
	 */
	protected boolean upload(ImageInfo info) throws Exception {
		if (!validateImageInfo(info)) {
			return false;
		}
		File file = new File(info.tmpUploadFilePath);

		Log.d(TAG, "Upload image:" + info.dataPath);
		
		httpPost = new HttpPost(uriMaker.make());
		
		Charset charset = Charset.forName("UTF-8");
		MultipartEntity requestEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		ImageFileBody fileBody = new ImageFileBody(file, "UTF-8", 0L, file
				.length());
		fileBody.setListener(this);
		requestEntity.addPart(buildPartKey(info), fileBody);
		httpPost.setEntity(requestEntity);

		try {
			int counter = 0;
			for (; counter < RETRY_TIMES; counter++) {
				if (cancelled) {
					break;
				}
				try {
					HttpResponse resp = client.execute(httpPost);
					StatusLine status = resp.getStatusLine();
					int code = status.getStatusCode();
					if (code == 200) {
						return checkResponse(info, file, resp);
					} else if (code == 401) { // token失效RESPONSE
						uriMaker.resetLpsust();
						httpPost.setURI(uriMaker.make());
						if (counter >= RETRY_TIMES - 1) {
							Log.e(TAG, "upload image failed, reponse code:401");
							throw new STAuthorizationException();
						}
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						continue;
					} else {
						Log.e(TAG, "upload image failed, reponse code:403");
						throw new ServiceException();
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (counter == RETRY_TIMES - 1) {
						result = 3;
					}
				} catch (UnknownHostException e) {
					// The host lookup failed, so the address is re-resolved and the URI rebuilt;
					// the second failure is rethrown.
					uriMaker.resetAddress();
					httpPost.setURI(uriMaker.make());
					if (counter >= RETRY_TIMES - 1) {
						throw e;
					}
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					if (counter == RETRY_TIMES - 1) {
						// ioeFailedCount is not reset per image, so the eleventh image whose last
						// attempt ends in an IOException aborts the whole task.
						ioeFailedCount++;
						ReaperUtil.traceThrowableLog(e);
						if (ioeFailedCount > 10) {
							throw e;
						}
					}
					Utility.sleepForSeconds(1);
					continue;
				}catch(NullPointerException e){
					e.printStackTrace();
					if (counter == RETRY_TIMES - 1) {
						result = 3;
					}
				}
			}
			Log.d(TAG, "upload image failed, retry 3 times failed");
			return false;
		} finally {
			// Aborting releases the connection whether upload returned or threw, and makes a later
			// cancel a no-op for this request.
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}

	/**
	 * Sets tmpUploadFilePath to the path to send and checks that the file can be uploaded. Missing
	 * paths give 505, and files over 10485760 bytes (10 MiB) give 502 and false. GIFs go as they
	 * are; with quality 6, files over 102400 bytes are recompressed, and anything else only has
	 * its bounds checked.
	 */
	protected boolean validateImageInfo(ImageInfo info) {

		if (TextUtils.isEmpty(info.dataPath)) {
			Log.e(TAG, "upload image failed, path is empty:");
			this.result = 505;
			return false;
		}
		File file = new File(info.dataPath);
		if (!file.exists() || !file.isFile()) {
			Log.e(TAG, "upload image failed, file not exist:");
			this.result = 505;
			return false;
		}

		if (file.length() > 10 * 1024 * 1024) { // 大于10兆
			this.result = 502;
		} else {
			info.tmpUploadFilePath = info.dataPath;
			String format = PhotoUtils.getImageFormat(file);
			if ("GIF".equals(format)) {
				return true;
			}
			if (uploadQuality == 6
					&& file.length() > 100 * 1024) {
				return compressAndRotateImage(info);
			}
			return touchAndRotateImage(info);
		}
		return false;

	}

	/**
	 * Samples the image down until it fits 1280x1280, writes it as JPEG to the temp file and
	 * rotates it by its stored orientation. It returns true even when a step fails; if the first
	 * write did not succeed, tmpUploadFilePath still points at the original file.
	 */
	private boolean compressAndRotateImage(ImageInfo info) {
		Bitmap bmp = null;
		try{
			String filepath = info.dataPath;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, opts);
			// E.g. 4000x3000 fits by width, so calculateSampleSize gives 4000 / 1280 = 3.
			if (opts.outWidth > 1280 || opts.outHeight > 1280) {
				opts.inSampleSize = calculateSampleSize(opts.outWidth, opts.outHeight, 1280, 1280, ScalingUtilities.ScalingLogic.FIT);
			}
			opts.inJustDecodeBounds = false;
			// inSampleSize stays 0 when the image already fits, and then a plain full decode is
			// used.
			if (opts.inSampleSize > 0) {
				bmp = BitmapFactory.decodeFile(filepath, opts);
			} else {
				bmp = BitmapFactory.decodeFile(filepath);
			}
			boolean success = compressToFile(bmp, tmpFileName);
			if (success) {
				info.tmpUploadFilePath = tmpFileName;
			}
			bmp.recycle();
			bmp = null;
			// A sampled decode can still exceed 1280, so the temp file is scaled again to fit
			// before the rotation check.
			if (opts.outWidth > 1280 || opts.outHeight > 1280) {
				bmp = ScalingUtilities.createThumbnailScaledBitmap(tmpFileName,
						ScalingUtilities.ScalingLogic.FIT, 1280, 1280);
				if (PhotoUtils.getImageOrietation(filepath) > 0) {
					bmp = PhotoUtils.checkAndRotateImage(filepath, bmp);
				}
				compressToFile(bmp, tmpFileName);
			} else {
				if (PhotoUtils.getImageOrietation(filepath) > 0) {
					bmp = BitmapFactory.decodeFile(tmpFileName);
					bmp = PhotoUtils.checkAndRotateImage(filepath, bmp);
					compressToFile(bmp, tmpFileName);
				}
			}
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		} catch (Exception e) {
			ReaperUtil.traceThrowableLog(e);
		} catch (Error e) {
			ReaperUtil.traceThrowableLog(e);
		} finally {
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
		return true;
	}

	/**
	 * Writes the bitmap as JPEG at quality 80, closing the stream even if compress throws.
	 */
	private boolean compressToFile(Bitmap bmp, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			return bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Decodes only the bounds; a width or height below 1 marks the image unreadable with 504. An
	 * Error is logged and still returns true.
	 */
	private boolean touchAndRotateImage(ImageInfo info) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(info.dataPath, opts);
			if(opts.outWidth < 1 || opts.outHeight < 1) {
				result = 504;
				return false;
			}
		} catch (Exception e) {
			ReaperUtil.traceThrowableLog(e);
			result = 504;
			return false;
		} catch (Error e) {
			ReaperUtil.traceThrowableLog(e);
		} 
		return true;
	}
	
	/**
	 * Integer division of the governing side: FIT uses the side that overflows most, the other
	 * mode uses the side that overflows least; e.g. FIT 3000x4000 to 1280x1280 gives 4000 / 1280 =
	 * 3.
	 */
	private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingUtilities.ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingUtilities.ScalingLogic.FIT) {
			final float srcAspect = (float)srcWidth / (float)srcHeight;
			final float dstAspect = (float)dstWidth / (float)dstHeight;

			return srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
		} else {
			final float srcAspect = (float)srcWidth / (float)srcHeight;
			final float dstAspect = (float)dstWidth / (float)dstHeight;

			return srcAspect > dstAspect ? srcHeight / dstHeight : srcWidth / dstWidth; 
		}
	}

	/**
	 * A server result of 0 counts as success even when photolist is empty. A JSONException from an
	 * unparsable body is not caught by upload and propagates out of the task.
	 */
	private boolean checkResponse(ImageInfo info, File file, HttpResponse resp)
			throws JSONException {
		InputStream content = null;
		try {
			content = resp.getEntity().getContent();
			String respStr = StreamUtil.read(content);
			JSONObject respJson = new JSONObject(respStr);
			int resultVal = respJson.optInt("result");
			if (resultVal == 0) {
				JSONArray arr = respJson.optJSONArray("photolist");
				if (arr != null && arr.length() > 0) {
					JSONObject obj = arr.getJSONObject(0);
					// The server id is stored under the key "<_id>$<size>" for the current user.
					Long sid = obj.optLong("id");
					PrivateDBProvider
							.setImageSid(context, info._id + "$" + info.size,
									sid, currentUser);

				}
				// file is the one actually sent, so after recompression the flow counters grow by
				// the smaller temp file's size.
				flow = flow + file.length(); // record flow
				realFlow = realFlow + file.length();
				return true;
			}else if (resultVal == 2){
				result = 504;
			}else if (resultVal == 3){
				// 501 also stops pagedUpload and the chooser loop, ending the batch.
				result = 501;
			}


		} catch (IllegalStateException e) {
			ReaperUtil.traceThrowableLog(e);
		} catch (IOException e) {
			ReaperUtil.traceThrowableLog(e);
		}
		Log.d(TAG, "upload image failed, service error");
		return false;
	}

	private String buildPartKey(ImageInfo info) {
		StringBuilder sb = new StringBuilder();
		sb.append(encoding("NAME")).append(":").append(
				encoding(info.dataPath
						.substring(info.dataPath.lastIndexOf("/") + 1)));
		sb.append(";");
		// , ;, 转义
		sb.append(encoding("ALBUM")).append(":").append(encoding("手机相册"));

		return sb.toString();
	}

	/**
	 * Each value is passed through filterFileName and then URL-encoded as UTF-8, so any ':' or ';'
	 * that survives the filter becomes %3A or %3B and cannot break the key's separators.
	 */
	private String encoding(String val) {
		try {
			val= PhotoUtils.filterFileName(val);
			val = URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return val;
	}

	@Override
	public void cancel() {
		this.cancelled = true;
		if (httpPost != null && !httpPost.isAborted()) {
			httpPost.abort();
		}
	}

	private void onFinish() {
		if (tmpFileName != null) {
			File tmp = new File(tmpFileName);
			if (tmp.exists()) {
				if (tmp.delete()) {
					Log.d(TAG, "delete tmp file success");
				}
			}
		}
	}

	@Override
	protected void reaperRecord() {
		// Reports user name, total, failed count and network type; the event carries the result
		// code and the elapsed endTime - startTime.
		ReaperUtil.setParam(1, "userName", Utility
				.getUserName(context));
		ReaperUtil.setParam(2, "photoNum", String
				.valueOf(totalCount));
		ReaperUtil.setParam(3, "failNum", String
				.valueOf(failedCount));
		ReaperUtil.setParam(4, "NetworkType", Networks
				.getNetworkName(context));
		ReaperUtil.setParam(5, "description", "");
		ReaperUtil.trackEvent("PCMPhoto", "PTB",
				String.valueOf(result), (int) (endTime - startTime));
	}

	/**
	 * Returns null when the query throws, which backupAllImages treats as an empty list.
	 */
	private List<ImageInfo> queryBackupImageList() {
		List<ImageInfo> backupList;
		try {
			backupList = this.imgManager.getAllImageList();
		} catch (Exception e) {
			e.printStackTrace();
			backupList = null;
		}
		return backupList;
	}

	private void broadcastProgress() {
		// Percent of images handled so far, e.g. 3 of 8 done gives 300 / 8 = 37.
		int progress = (this.successCount + this.failedCount) * 100 / this.totalCount;
		notifyProgress(progress);
	}

	@Override
	public void onTransferProgress(int currSize, int totalSize) {
		// E.g. 512 of 2048 bytes sent gives 25.
		int percent = (int) (((double) currSize / (double) totalSize) * 100);
		notifyTransferProgress(percent);

	}

	@Override
	public boolean isCanceled() {
		return this.cancelled;
	}

}
